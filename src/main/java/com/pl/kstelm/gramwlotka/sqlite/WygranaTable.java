/*
 * Manages the wygrana table of prize rows per wynik and the view wyniki_zaklad_bez_wygrana. That
 * view lists bet and result pairs that have no prize rows. upgradeTable applies fixed, id-specific
 * data corrections through a fall-through switch on the old version. It then rebuilds the view on
 * every upgrade whose newVersion is above 1.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Klasa odpowiedzialna za obsluge tabeli wygranych w sqlite
 *
 */
public class WygranaTable {
    public static final String TAG = "WygranaTable";

    public static void createTable(SQLiteDatabase db){
        // ON CONFLICT IGNORE on _id means that inserting an existing id is skipped silently and
        // leaves the stored row as it was.
        db.execSQL("CREATE TABLE wygrana(_id integer not null primary key ON CONFLICT IGNORE, wynik_id integer not null CONSTRAINT fk_wynik_id REFERENCES wynik(_id) ON DELETE CASCADE, stopien integer not null, ile_liczb integer not null, ilosc_wygranych integer default null, kwota decimal(16,2) not null, czy_plus integer not null );");
        db.execSQL("CREATE INDEX wygrana_wynik_id_index ON wygrana(wynik_id);");
        // The LEFT JOIN counts prize rows per bet and wynik pair, and HAVING licz = 0 keeps only
        // the pairs with no wygrana row at all.
        db.execSQL("CREATE VIEW wyniki_zaklad_bez_wygrana AS SELECT a._id AS zaklad_id, b.wynik_id AS wynik_id, COUNT(d._id) AS licz FROM kupon_zaklad a, wynik_zaklad b, wynik c LEFT JOIN wygrana d ON (c._id=d.wynik_id) WHERE a._id=b.kupon_zaklad_id AND b.wynik_id=c._id GROUP BY a._id, b.wynik_id HAVING licz = 0");
	}

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        if(newVersion <= 1) {
            db.execSQL("DROP TABLE IF EXISTS wygrana");
            db.execSQL("DROP VIEW IF EXISTS wyniki_zaklad_bez_wygrana");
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
                    // The switch has no breaks, so an old version of 16 or lower runs this delete,
                    // the kwota correction and the later delete too.
                    db.execSQL("DELETE FROM wygrana WHERE wynik_id IN (6319, 6322)");
                case 17:
                    // poprawa kwoty wygranej dla wyniku 6323
                    db.execSQL("UPDATE wygrana SET kwota=1200000 WHERE wynik_id=6323 AND stopien=1 AND kwota=12000000");
                    Cursor c = null;
                    try {
                        // Collects the bets that hit stopien 1 on that wynik, so
                        // GlobalDAO.notifyWinnings can be called for exactly those bets and that
                        // one wynik id.
                        c = db.rawQuery("SELECT DISTINCT wz.kupon_zaklad_id FROM wynik_zaklad wz WHERE wz.wynik_id=6323 AND wz.stopien=1", null);
                        if (c != null) {
                            ArrayList<Long> kuponZakladIds = new ArrayList<>();
                            for (boolean cf = c.moveToFirst(); cf; cf = c.moveToNext()) {
                                kuponZakladIds.add(c.getLong(0));
                            }

                            ArrayList<Long> wynikIds = new ArrayList<>();
                            wynikIds.add(6323L);

                            if (context != null) {
                                try {
                                    // Any exception from the notification is logged and not
                                    // rethrown, so a failure here does not stop the rest of the
                                    // upgrade.
                                    GlobalDAO.notifyWinnings(context, context.getContentResolver(), db, kuponZakladIds, wynikIds);
                                } catch (Exception e) {
                                    Log.w(TAG, "DB: " + e.getLocalizedMessage());
                                }
                            }
                        }
                    } finally {
                        if(c!=null && !c.isClosed()) {
                            c.close();
                        }
                    }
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
                    db.execSQL("DELETE FROM wygrana WHERE wynik_id IN (7096,7103,7106,7110,7115,7119,7123,7128,7135,7140)");
            }
            // The view is dropped and recreated after the switch for any old version, so its
            // definition always matches the one in createTable.
            db.execSQL("DROP VIEW IF EXISTS wyniki_zaklad_bez_wygrana");
            db.execSQL("CREATE VIEW wyniki_zaklad_bez_wygrana AS SELECT a._id AS zaklad_id, b.wynik_id AS wynik_id, COUNT(d._id) AS licz FROM kupon_zaklad a, wynik_zaklad b, wynik c LEFT JOIN wygrana d ON (c._id=d.wynik_id) WHERE a._id=b.kupon_zaklad_id AND b.wynik_id=c._id GROUP BY a._id, b.wynik_id HAVING licz = 0");
        }

    }
}
