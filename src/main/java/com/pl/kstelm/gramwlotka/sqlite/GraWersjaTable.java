/*
 * Creates and migrates the SQLite table gra_wersja, where each row records a game's draw days,
 * draw hours and coupon prices valid from the data_zmiany timestamp. Each row is tied to a gra row
 * by a foreign key declared with ON DELETE CASCADE.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

public class GraWersjaTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE gra_wersja(" +
                "_id integer not null primary key ON CONFLICT REPLACE," +
                " gra_id integer not null CONSTRAINT fk_gra_id REFERENCES gra(_id) ON DELETE CASCADE," +
                " jakie_dni text not null," +
                " godzina_losowania text not null," +
                " kupon_cena integer default 0," +
                " kupon_cena_plus integer default 0," +
                " data_zmiany integer not null" + // timestamp when config changed
                " );");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreates the table empty when newVersion is 1 or less; otherwise creates it only for an
        // oldVersion from 2 to 7, and makes no change for any other oldVersion.
        if (newVersion <= 1) {
            // dropping table to recreate it
            db.execSQL("DROP TABLE IF EXISTS gra_wersja");
            createTable(db);
            return;
        }
        switch (oldVersion) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Repeats the createTable statement, so both must be edited together to keep new
                // and upgraded databases identical.
                db.execSQL("CREATE TABLE gra_wersja(" +
                        "_id integer not null primary key ON CONFLICT REPLACE," +
                        " gra_id integer not null CONSTRAINT fk_gra_id REFERENCES gra(_id) ON DELETE CASCADE," +
                        " jakie_dni text not null," +
                        " godzina_losowania text not null," +
                        " kupon_cena integer default 0," +
                        " kupon_cena_plus integer default 0," +
                        " data_zmiany integer not null" + // timestamp when config changed
                        " );");
        }
    }
}
