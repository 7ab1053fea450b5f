/*
 * Defines and migrates the wynik_zaklad table, which stores, for each kupon_zaklad row and wynik
 * row pair, the trafione and stopien values, their plus and second variants, and wygrana_kwota. It
 * also manages an index and the wynik_zaklad_view, which adds termin from wynik. createTable
 * builds all three on an empty database. upgradeTable rebuilds from scratch when newVersion is 1
 * or lower; otherwise it falls through the switch from oldVersion and then recreates the view. Two
 * of its deletions remove rows for the same wynik ids that WynikTable.upgradeTable deletes from
 * wynik.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class WynikZakladTable {

    public static void createTable(SQLiteDatabase db) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE wynik_zaklad(");
        stringBuilder.append("_id integer not null primary key autoincrement, ");
        // Deleting a kupon_zaklad row deletes its wynik_zaklad rows. SQLite enforces this only
        // while foreign key support is on for the connection.
        stringBuilder.append("kupon_zaklad_id integer not null CONSTRAINT fk_kupon_zaklad_id REFERENCES kupon_zaklad(_id) ON DELETE CASCADE, ");
        // wynik_id has no foreign key constraint, so a row can point at a missing wynik row. The
        // view then shows null termin for it.
        stringBuilder.append("wynik_id integer not null, ");
        stringBuilder.append("trafione text default null, ");
        stringBuilder.append("trafione_plus text default null, ");
        stringBuilder.append("trafione2 text default null, ");
        stringBuilder.append("trafione2_plus text default null, ");
        stringBuilder.append("stopien integer default null, ");
        stringBuilder.append("stopien_plus integer default null, ");
        stringBuilder.append("stopien2 integer default null, ");
        stringBuilder.append("stopien2_plus integer default null, ");
        // SQLite gives decimal(16,2) numeric affinity only. Neither precision nor scale is
        // enforced on stored values.
        stringBuilder.append("wygrana_kwota decimal(16,2) default null, ");
        // A second row for the same kupon_zaklad_id and wynik_id deletes the earlier one and is
        // inserted in its place. Inserting the same pair twice leaves one row, and it gets a new
        // autoincrement _id unless one is supplied.
        stringBuilder.append("UNIQUE (kupon_zaklad_id, wynik_id) ON CONFLICT REPLACE ");
        stringBuilder.append(");");
        db.execSQL(stringBuilder.toString());

        stringBuilder = new StringBuilder();
        // The UNIQUE constraint already makes SQLite build an automatic index on the same two
        // columns in the same order.
        stringBuilder.append("CREATE INDEX wynik_zaklad_kupon_zaklad_id_index ON wynik_zaklad(");
        stringBuilder.append("kupon_zaklad_id, wynik_id");
        stringBuilder.append(");");
        db.execSQL(stringBuilder.toString());

        stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE VIEW wynik_zaklad_view AS ");
        stringBuilder.append("SELECT a._id, ");
        stringBuilder.append("b.termin, ");
        stringBuilder.append("a.kupon_zaklad_id, ");
        stringBuilder.append("a.wynik_id, ");
        stringBuilder.append("a.trafione, ");
        stringBuilder.append("a.trafione_plus, ");
        stringBuilder.append("a.trafione2, ");
        stringBuilder.append("a.trafione2_plus, ");
        stringBuilder.append("a.stopien, ");
        stringBuilder.append("a.stopien_plus, ");
        stringBuilder.append("a.stopien2, ");
        stringBuilder.append("a.stopien2_plus, ");
        stringBuilder.append("a.wygrana_kwota ");
        // LEFT JOIN keeps rows whose wynik_id has no wynik row; their termin is null.
        stringBuilder.append("FROM wynik_zaklad a LEFT JOIN wynik b ON (a.wynik_id=b._id)");
        db.execSQL(stringBuilder.toString());
    }

    /**
     * oldVersion picks the first step to run. newVersion only chooses between a full rebuild and
     * stepwise migration.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion <= 1) {
            // The full rebuild drops every stored row before createTable recreates the table,
            // index and view.
            db.execSQL("DROP TABLE IF EXISTS wynik_zaklad");
            db.execSQL("DROP VIEW IF EXISTS wynik_zaklad_view");
            createTable(db);
        } else {
            // Cases fall through with no break until the one after the last block. oldVersion 17,
            // for example, runs the 17–18 and 19–64 blocks. Versions outside 1–64 match no case
            // and only rebuild the view.
            switch(oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // WynikTable.upgradeTable deletes the wynik rows with these ids for versions
                    // 12–16.
                    db.execSQL("DELETE FROM wynik_zaklad WHERE wynik_id IN (6319, 6322)");
                }
                case 17:
                case 18: {
                    db.execSQL("DELETE FROM wynik_zaklad WHERE wynik_id IN (6335)");
                }
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64: {
                    // All four ALTERs share one try block. An error on any of them skips those
                    // that follow it, and upgradeTable continues to the view rebuild.
                    try {
                        db.execSQL("ALTER TABLE wynik_zaklad ADD COLUMN trafione2 text default null");
                        db.execSQL("ALTER TABLE wynik_zaklad ADD COLUMN trafione2_plus text default null");
                        db.execSQL("ALTER TABLE wynik_zaklad ADD COLUMN stopien2 integer default null");
                        db.execSQL("ALTER TABLE wynik_zaklad ADD COLUMN stopien2_plus integer default null");
                    }
                    catch (SQLiteException e) {
                        // columns already exist
                    }
                }
                break;
            }

            // Recreated after the ALTERs so that the four columns it selects exist. The DROP is
            // needed because CREATE VIEW fails when the view already exists.
            db.execSQL("DROP VIEW IF EXISTS wynik_zaklad_view");

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("CREATE VIEW wynik_zaklad_view AS ");
            stringBuilder.append("SELECT a._id, ");
            stringBuilder.append("b.termin, ");
            stringBuilder.append("a.kupon_zaklad_id, ");
            stringBuilder.append("a.wynik_id, ");
            stringBuilder.append("a.trafione, ");
            stringBuilder.append("a.trafione_plus, ");
            stringBuilder.append("a.trafione2, ");
            stringBuilder.append("a.trafione2_plus, ");
            stringBuilder.append("a.stopien, ");
            stringBuilder.append("a.stopien_plus, ");
            stringBuilder.append("a.stopien2, ");
            stringBuilder.append("a.stopien2_plus, ");
            stringBuilder.append("a.wygrana_kwota ");
            stringBuilder.append("FROM wynik_zaklad a LEFT JOIN wynik b ON (a.wynik_id=b._id)");
            db.execSQL(stringBuilder.toString());
        }
    }
}
