/*
 * Defines and migrates the SQLite table wynik, its index on (gra_id, termin) and the wynik_gra
 * view, which joins each wynik row to the gra table for logo and nazwa. createTable builds all
 * three on an empty database. upgradeTable drops and rebuilds everything when newVersion is 1 or
 * lower; otherwise it enters a fall-through switch at oldVersion, so every step from that version
 * onward runs in order, and it then recreates the view. Some steps also read the wygrana table,
 * call ServerUtilities.syncResults and write a flag to the default SharedPreferences, which is why
 * a Context is passed in.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

public class WynikTable {

    /**
     * Runs three statements in a fixed order: the table first, then the index and the view, which
     * both refer to it.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE wynik(");
        // ON CONFLICT IGNORE makes an insert whose _id already exists do nothing, without raising
        // an error. The row stored first for an id is kept and later duplicates are dropped.
        stringBuilder.append("_id integer not null primary key ON CONFLICT IGNORE, ");
        stringBuilder.append("gra_id integer not null, ");
        stringBuilder.append("termin integer not null, ");
        stringBuilder.append("wyniki text not null, ");
        stringBuilder.append("wyniki_plus text not null, ");
        stringBuilder.append("wyniki2 text default null, ");
        stringBuilder.append("wyniki2_plus text default null, ");
        // Rows that are never given a value keep -1. The upgrade steps below write 1 (and in one
        // block 0) explicitly.
        stringBuilder.append("glowna_wygrana integer not null default -1, ");
        stringBuilder.append("super_szansa text default null ");
        stringBuilder.append(");");
        db.execSQL(stringBuilder.toString());

        stringBuilder = new StringBuilder();
        // gra_id leads the index, so queries filtering on gra_id alone, or on gra_id and termin,
        // can use it.
        stringBuilder.append("CREATE INDEX wynik_gra_id_index ON wynik(");
        stringBuilder.append("gra_id, ");
        stringBuilder.append("termin");
        stringBuilder.append(");");
        db.execSQL(stringBuilder.toString());

        stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE VIEW wynik_gra AS ");
        stringBuilder.append("SELECT a._id, b.logo, b.nazwa, ");
        stringBuilder.append("a.termin, ");
        stringBuilder.append("a.gra_id, ");
        stringBuilder.append("a.wyniki, ");
        stringBuilder.append("a.wyniki_plus, ");
        stringBuilder.append("a.wyniki2, ");
        stringBuilder.append("a.wyniki2_plus, ");
        stringBuilder.append("a.glowna_wygrana, ");
        stringBuilder.append("a.super_szansa ");
        // LEFT JOIN keeps result rows whose gra_id has no matching gra row; their logo and nazwa
        // come back null.
        stringBuilder.append("FROM wynik a LEFT JOIN gra b ON (a.gra_id=b._id)");
        db.execSQL(stringBuilder.toString());
    }

    /**
     * oldVersion selects the first upgrade step. newVersion only decides between a full rebuild
     * and stepwise migration.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        if (newVersion <= 1) {
            // The full rebuild discards every stored result before createTable runs.
            db.execSQL("DROP TABLE IF EXISTS wynik");
            db.execSQL("DROP VIEW IF EXISTS wynik_gra");
            createTable(db);
        } else {
            boolean synchronizeSuperSzanse = false;
            // No case before the closing brace has a break, so each block falls into the next. For
            // example, oldVersion 37 runs the blocks for 37, 38, 39–42, 43–48, 49–58 and 59–62. An
            // oldVersion below 1 or above 62 matches no case, and only the view is rebuilt.
            switch(oldVersion) {
                // Reached only from version 1. Rows with gra_id 5 are deleted before the
                // glowna_wygrana backfill below.
                case 1: db.execSQL("DELETE FROM wynik WHERE gra_id = 5");
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    // SQLite has no ADD COLUMN IF NOT EXISTS. Swallowing the duplicate-column
                    // error lets the backfill below still run on tables that already have the
                    // column.
                    try {
                        db.execSQL("ALTER TABLE wynik ADD COLUMN glowna_wygrana integer not null default -1");
                    }
                    catch (SQLException e) {
                        // column already exists
                    }

                    Cursor c = null;

                    try {
                        // Joins wygrana to wynik and keeps rows with stopien 0 or 1, czy_plus 0
                        // and ilosc_wygranych above zero. Column 0 is the wynik id, 1 is gra_id
                        // and 2 is stopien.
                        c = db.rawQuery("SELECT wy.wynik_id, w.gra_id, wy.stopien FROM wygrana wy, wynik w WHERE wy.wynik_id=w._id AND wy.stopien <= 1 AND wy.czy_plus = 0 AND wy.ilosc_wygranych > 0", null);
                        if (c != null) {
                            boolean moveToNext = c.moveToFirst();
                            while(moveToNext) {
                                // gra_id 5 needs stopien 0, and every other game needs stopien 1.
                                // For example, gra_id 3 with stopien 1 is marked, while gra_id 5
                                // with stopien 1 is not.
                                if ( (c.getInt(1) == 5 && c.getInt(2) == 0) || (c.getInt(1) != 5 && c.getInt(2) == 1) ) {
                                    // The same wynik id can appear in several wygrana rows.
                                    // Setting the value to 1 again is harmless.
                                    db.execSQL("UPDATE wynik SET glowna_wygrana = 1 WHERE _id = ?", new Long[]{c.getLong(0)});
                                }
                                moveToNext = c.moveToNext();
                            }
                        }
                    }
                    finally {
                        // Runs in finally, so the cursor is released even when an UPDATE throws.
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // WynikZakladTable.upgradeTable deletes wynik_zaklad rows with these same
                    // wynik_id values, from versions up to 16.
                    db.execSQL("DELETE FROM wynik WHERE _id IN (6319, 6322)");
                }
                case 17:
                case 18: {
                    // WynikZakladTable.upgradeTable removes wynik_zaklad rows for this id as well,
                    // from versions up to 18.
                    db.execSQL("DELETE FROM wynik WHERE _id IN (6335)");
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
                case 28: {
                    db.execSQL("DELETE FROM wynik WHERE _id IN (7096,7103,7106,7110,7115,7119,7123,7128,7135,7140)");
                }
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                {
                    // wyniki and wyniki_plus are not null columns, so rows holding the literal
                    // text 'null' are turned into empty strings rather than SQL NULL.
                    db.execSQL("UPDATE wynik SET wyniki = '' WHERE wyniki = 'null'");
                    db.execSQL("UPDATE wynik SET wyniki_plus = '' WHERE wyniki_plus = 'null'");
                }
                case 37: {
                    // Added without a try block, unlike glowna_wygrana above.
                    db.execSQL("ALTER TABLE wynik ADD COLUMN super_szansa text default null");
                }
                case 38: {
                    db.execSQL("UPDATE wynik SET wyniki_plus='' WHERE wyniki_plus='0'");
                }
                case 39:
                case 40:
                case 41:
                case 42:
                {
                    // The flag is set when the device is offline, or when syncResults, called with
                    // 9293L, returns false. A successful sync leaves the preference untouched
                    // here.
                    if (NetworkUtil.isOnline(context)) {
                        if (!new ServerUtilities().syncResults(context, 9293L)) {
                            synchronizeSuperSzanse = true;
                        }
                    } else {
                        synchronizeSuperSzanse = true;
                    }
                    if (synchronizeSuperSzanse) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        if (prefs != null) {
                            // apply() writes the preference asynchronously, so the database
                            // upgrade does not wait on disk.
                            prefs.edit().putBoolean("internal.settings.ss_updated_v15", true).apply();
                        }
                    }
                }
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                {
                    // overwrite the stored results of specific draws with corrected values
                    db.execSQL("UPDATE wynik SET super_szansa='2876628',glowna_wygrana=1,wyniki='1,3,6,8,9,12,13,14,16,19,23,24',wyniki_plus='' WHERE _id=9293 AND gra_id=4");
                    // Each statement matches both _id and gra_id. A row whose _id exists under a
                    // different gra_id is left unchanged.
                    db.execSQL("UPDATE wynik SET super_szansa='2876628',glowna_wygrana=0,wyniki='1,2,3,6,8,9,10,25,31,40,43,50,53,54,58,60,66,74,76,77',wyniki_plus='43' WHERE _id=9294 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='0550888',glowna_wygrana=0,wyniki='1,6,40,42,43,44',wyniki_plus='7,10,12,22,43,44' WHERE _id=9296 AND gra_id=1");

                    db.execSQL("UPDATE wynik SET super_szansa='0550888',glowna_wygrana=0,wyniki='1,6,9,11,15,19,21,22,23,27,34,37,40,57,63,68,72,75,76,79',wyniki_plus='27' WHERE _id=9297 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='0550888',glowna_wygrana=1,wyniki='1,4,9,22,26',wyniki_plus='' WHERE _id=9298 AND gra_id=2");
                    db.execSQL("UPDATE wynik SET super_szansa='0550888',glowna_wygrana=1,wyniki='1,2,4,5,6,7,8,15,17,19,22,24',wyniki_plus='' WHERE _id=9299 AND gra_id=4");

                    db.execSQL("UPDATE wynik SET super_szansa='1686199',glowna_wygrana=0,wyniki='10,12,14,15,17,18,21,23,25,26,30,33,35,39,45,48,59,60,66,70',wyniki_plus='66' WHERE _id=9300 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='1686199',glowna_wygrana=0,wyniki='5,6,7,8,9,11,13,15,17,18,23,24',wyniki_plus='' WHERE _id=9301 AND gra_id=4");

                    db.execSQL("UPDATE wynik SET super_szansa='9042043',glowna_wygrana=0,wyniki='9,19,20,28,31,32,37,38,39,45,48,51,52,58,60,61,63,69,74,79',wyniki_plus='60' WHERE _id=9302 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='9042043',glowna_wygrana=1,wyniki='3,8,10,20,41',wyniki_plus='' WHERE _id=9303 AND gra_id=2");
                    db.execSQL("UPDATE wynik SET super_szansa='9042043',glowna_wygrana=0,wyniki='2,3,5,6,10,14,15,17,19,20,22,24',wyniki_plus='' WHERE _id=9304 AND gra_id=4");
                    db.execSQL("UPDATE wynik SET super_szansa='9042043',glowna_wygrana=1,wyniki='13,21,29,31,35',wyniki_plus='1' WHERE _id=9305 AND gra_id=6");

                    db.execSQL("UPDATE wynik SET super_szansa='7091283',glowna_wygrana=0,wyniki='3,4,5,7,9,12,13,15,16,17,19,21',wyniki_plus='' WHERE _id=9306 AND gra_id=4");
                    db.execSQL("UPDATE wynik SET super_szansa='7091283',glowna_wygrana=0,wyniki='13,15,24,38,40,42,45,50,53,54,55,56,60,61,63,66,67,70,73,76',wyniki_plus='55' WHERE _id=9307 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='0805352',glowna_wygrana=0,wyniki='12,27,28,32,34,41,43,44,49,51,58,63,65,68,69,70,71,73,74,77',wyniki_plus='70' WHERE _id=9308 AND gra_id=3");
                    db.execSQL("UPDATE wynik SET super_szansa='0805352',glowna_wygrana=0,wyniki='11,24,33,35,41,47',wyniki_plus='14,17,19,22,31,40' WHERE _id=9309 AND gra_id=1");
                    db.execSQL("UPDATE wynik SET super_szansa='0805352',glowna_wygrana=0,wyniki='10,29,36,38,42',wyniki_plus='' WHERE _id=9310 AND gra_id=2");
                    db.execSQL("UPDATE wynik SET super_szansa='0805352',glowna_wygrana=0,wyniki='3,4,6,10,13,15,16,18,19,21,23,24',wyniki_plus='' WHERE _id=9311 AND gra_id=4");

                    // Unlike the block above, this sets the same flag unconditionally. Databases
                    // coming from versions 39–42 fall through to here, so they end with the flag
                    // true whatever the sync did.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (prefs != null) {
                        prefs.edit().putBoolean("internal.settings.ss_updated_v15", true).apply();
                    }
                }
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58: {
                   // Removes these rows by _id only. gra_id is not checked.
                   db.execSQL("DELETE FROM wynik WHERE _id IN (136552,136553,136554,136555,136556,136557,136558,137090,137091,137092,137093,137094,137095,137096)");
                }
                case 59:
                case 60:
                case 61:
                case 62:
                {
                    // Adds the last two columns that createTable defines, so tables from every
                    // upgrade path end with the same column set.
                    db.execSQL("ALTER TABLE wynik ADD COLUMN wyniki2 text default null");
                    db.execSQL("ALTER TABLE wynik ADD COLUMN wyniki2_plus text default null");
                }
            }

            // The view lists wyniki2, wyniki2_plus, glowna_wygrana and super_szansa. It is
            // recreated after the ALTERs so that every column it selects exists. The DROP comes
            // first because CREATE VIEW fails if the view is already there.
            db.execSQL("DROP VIEW IF EXISTS wynik_gra");

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("CREATE VIEW wynik_gra AS ");
            stringBuilder.append("SELECT a._id, b.logo, b.nazwa, ");
            stringBuilder.append("a.termin, ");
            stringBuilder.append("a.gra_id, ");
            stringBuilder.append("a.wyniki, ");
            stringBuilder.append("a.wyniki_plus, ");
            stringBuilder.append("a.wyniki2, ");
            stringBuilder.append("a.wyniki2_plus, ");
            stringBuilder.append("a.glowna_wygrana, ");
            stringBuilder.append("a.super_szansa ");
            stringBuilder.append("FROM wynik a LEFT JOIN gra b ON (a.gra_id=b._id)");
            db.execSQL(stringBuilder.toString());
        }
    }
}
