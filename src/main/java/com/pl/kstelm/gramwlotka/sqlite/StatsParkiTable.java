/*
 * Creates stats_parki, one row per game, plus flag and number pair holding counters and gap
 * figures. IF NOT EXISTS lets both onCreate and the upgrade switch call it; with foreign keys on,
 * deleting a gra row cascades to its rows here.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

public class StatsParkiTable {
	public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stats_parki(gra_id integer not null CONSTRAINT fk_gra_id REFERENCES gra(_id) ON DELETE CASCADE, plus integer not null default 0, liczba1 integer not null, liczba2 integer not null, ilosc_wystapien integer not null default 0, odstep_max integer default null, odstep_sredni real default null, odstep_obecny integer default null, powtorzenia integer not null default 0, powt_ost integer default null, odstep_h text default null, wyst_ost integer default null, PRIMARY KEY (gra_id, plus, liczba1,liczba2));");
    }
}
