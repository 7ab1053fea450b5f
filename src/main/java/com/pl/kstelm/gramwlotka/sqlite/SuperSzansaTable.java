/*
 * Keeps the super_szansa table, which maps each trafienie value to a kwota, and fills it with
 * seven fixed rows. createTable already inserts the defaults, so a later insertDefaults call only
 * overwrites the same rows.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Klasa odpowiedzialna za obsluge tabeli superszansy w sqlite
 *
 */
public class SuperSzansaTable {
    /**
     * A newVersion of at most 1 rebuilds the table from scratch. Otherwise, stored versions 1 to
     * 37 create and fill it, while later ones are left unchanged.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion <= 1) {
            db.execSQL("DROP TABLE IF EXISTS super_szansa");
            createTable(db);
        } else {
            switch (oldVersion) {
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
                case 16:
                case 17:
                case 18:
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
                    // Running insertDefaults again after createTable rewrites identical rows,
                    // because each insert is a REPLACE keyed on trafienie.
                    createTable(db);
                    insertDefaults(db);
            }
        }
    }

	public static void createTable(SQLiteDatabase db) {
        // trafienie is the primary key, so the table holds at most one kwota per trafienie.
        db.execSQL("CREATE TABLE super_szansa(trafienie integer not null ON CONFLICT REPLACE, kwota integer not null default 0, PRIMARY KEY (trafienie));");
        insertDefaults(db);
    }
	
	public static void insertDefaults(SQLiteDatabase db) {
        // REPLACE INTO swaps out any row with the same trafienie, so repeated calls keep exactly
        // seven rows, e.g. trafienie 1 always ends with kwota 2000000.
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (1,2000000)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (2,100000)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (3,10000)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (4,1000)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (5,100)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (6,10)");
        db.execSQL("REPLACE INTO super_szansa (trafienie,kwota) VALUES (7,2)");
	}
}
