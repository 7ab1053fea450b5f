package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

public class StatsLiczbyTable {
    /**
     * Holds one row per game, plus flag and number. IF NOT EXISTS lets both onCreate and the
     * helper's upgrade switch call this. Rows go with their game only when foreign keys are on.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stats_liczby(gra_id integer not null CONSTRAINT fk_gra_id REFERENCES gra(_id) ON DELETE CASCADE, plus integer not null default 0, liczba integer not null, ilosc_wystapien integer not null default 0, odstep_max integer default null, odstep_sredni real default null, odstep_obecny integer default null, powtorzenia integer not null default 0, powt_ost integer default null, odstep_h text default null, wyst_ost integer default null, PRIMARY KEY (gra_id, plus, liczba));");
    }

    /**
     * Only a target version of 1 or less drops and rebuilds the table, losing its rows. Otherwise
     * the helper's switch creates it.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion <= 1) {
            db.execSQL("DROP TABLE IF EXISTS stats_liczby");
            createTable(db);
        }
    }
}
