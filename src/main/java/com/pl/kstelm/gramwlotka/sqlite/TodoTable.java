package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Klasa pomagajaca w obsludze tabeli TODO.
 *
 */
public class TodoTable {
	public static void createTable(SQLiteDatabase db){
        // Indexes on typ and data_utworzenia support lookups by task kind and by creation time.
        db.execSQL("CREATE TABLE todo(_id integer not null primary key autoincrement, typ text not null, wartosc text not null, wartosc2 text default null, data_utworzenia int default null, proba int default 0 );");
        db.execSQL("CREATE INDEX todo_typ_index ON todo(typ);");
        db.execSQL("CREATE INDEX todo_data_utworzenia_index ON todo(data_utworzenia);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion <= 1) {
            db.execSQL("DROP TABLE IF EXISTS todo");
            createTable(db);
        } else {
            switch (oldVersion) {
                case 2:
                case 3:
                case 4:
                case 5:
                    // Only stored versions 2 to 5 get the two columns added; other versions skip
                    // the step.
                    db.execSQL("ALTER TABLE todo ADD COLUMN wartosc2 text default null;");
                    db.execSQL("ALTER TABLE todo ADD COLUMN proba int default 0;");
            }
        }
    }
}
