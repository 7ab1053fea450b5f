/*
 * Defines the SQLite table "gra", one row per game with its number ranges, draw days and hours,
 * prices and a settings version, and keeps older databases in step with it. COLUMNS lists column
 * metadata keyed by int. createTable issues the full current schema for new databases.
 * upgradeTable brings an existing table from an older database version up to that schema by
 * running the migration steps from oldVersion onward in order.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.pl.kstelm.gramwlotka.object.DbColumnItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GraTable {

    public static final Locale POLISH_LOCALE = new Locale("pl", "PL");

    /**
     * Int keys map to DbColumnItem entries built by double-brace initialisation; each entry's
     * second argument is the SQL type that createTable gives the column of that name.
     */
    public static final SparseArray<DbColumnItem> COLUMNS = new SparseArray<DbColumnItem>() {{
        append(1, new DbColumnItem("nazwa", "text", true, null, false, null));
        append(2, new DbColumnItem("wartosc_od", "integer", false, null, false, null));
        append(3, new DbColumnItem("wartosc_do", "integer", false, null, false, null));
        append(4, new DbColumnItem("wartosc_special_od", "integer", false, null, false, null));
        append(5, new DbColumnItem("wartosc_special_do", "integer", false, null, false, null));
        append(6, new DbColumnItem("matryca", "text", true, null, false, null));
        append(7, new DbColumnItem("ilosc_typow", "integer", false, null, false, null));
        append(8, new DbColumnItem("ilosc_typow_min", "integer", false, null, false, null));
        append(9, new DbColumnItem("ilosc_typow_max", "integer", false, null, false, null));
        append(10, new DbColumnItem("ilosc_typow_special", "integer", false, "0", false, null));
        append(11, new DbColumnItem("ilosc_losowan_lista", "text", false, null, false, null));
        append(12, new DbColumnItem("system", "integer", true, null, false, null));
        append(13, new DbColumnItem("jakie_dni", "text", true, null, false, null));
        append(14, new DbColumnItem("godzina_losowania", "text", true, null, false, null));
        append(15, new DbColumnItem("czy_plus", "integer", true, null, false, null));
        append(16, new DbColumnItem("stawka_lista", "text", false, null, false, null));
        append(17, new DbColumnItem("min_wygrana_ilosc_skreslen", "text", true, "", false, null));
        append(17, new DbColumnItem("min_wygrana_ilosc_skreslen_plus", "text", false, null, false, null));
        append(18, new DbColumnItem("czy_plus", "integer", true, "0", false, null));
        append(19, new DbColumnItem("enabled", "integer", true, "0", false, null));
        append(20, new DbColumnItem("logo", "text", false, null, false, null));
        append(21, new DbColumnItem("wersja_ustawien", "integer", true, null, false, null));
        append(22, new DbColumnItem("video_id", "text", false, null, false, null));
        append(23, new DbColumnItem("kalkulator", "integer", false, "0", false, null));
        append(24, new DbColumnItem("kupon_cena", "integer", false, "0", false, null));
        append(25, new DbColumnItem("kupon_cena_plus", "integer", false, "0", false, null));
        append(26, new DbColumnItem("ilosc_liczb_losowanych", "integer", false, null, false, null));
        append(27, new DbColumnItem("kumulacja_termin", "integer", false, null, false, null));
        append(28, new DbColumnItem("kumulacja_kwota", "integer", false, null, false, null));
        append(29, new DbColumnItem("matryca_special", "text", false, null, false, null));
        append(30, new DbColumnItem("min_wygrana_ilosc_skreslen_all", "text", false, null, false, null));
    }};

    public static void createTable(SQLiteDatabase db) {
        // The conflict clause on the primary key makes an insert with an existing _id replace that
        // row instead of failing, so saving a game again by id overwrites it. nazwa, matryca,
        // system, jakie_dni, godzina_losowania, czy_plus and wersja_ustawien must be supplied on
        // insert because they are not null without a default.
        db.execSQL("CREATE TABLE gra(" +
                "_id integer not null primary key ON CONFLICT REPLACE," +
                " nazwa text not null," +
                " wartosc_od integer default null," +
                " wartosc_do integer default null," +
                " wartosc_special_od integer default null," +
                " wartosc_special_do integer default null," +
                " matryca text not null," +
                " matryca_special text default null," +
                " ilosc_typow integer default null," +
                " ilosc_typow_min integer default null," +
                " ilosc_typow_max integer default null," +
                " ilosc_typow_special integer default 0," +
                " ilosc_losowan_lista text default null," +
                " system integer not null," +
                " jakie_dni text not null," +
                " godzina_losowania text not null," +
                " czy_plus integer not null," +
                " stawka_lista text default null," +
                " min_wygrana_ilosc_skreslen text not null default ''," +
                " min_wygrana_ilosc_skreslen_plus text default null," +
                " min_wygrana_ilosc_skreslen_all text default null," +
                " mozna_ocr integer default 0," +
                " enabled integer default 0," +
                " logo text default null," +
                " wersja_ustawien integer not null," +
                " video_id text default null," +
                " kalkulator integer default 0," +
                " kupon_cena integer default 0," +
                " kupon_cena_plus integer default 0," +
                " ilosc_liczb_losowanych integer default null," +
                " kumulacja_termin integer default null," +
                " kumulacja_kwota integer default null," +
                " min_ilosc_zakladow integer default 1," +
                " wygrane_opis text default null," +
                " pierwsze_losowanie integer default null," + // timestamp dla pierwszego dostepnego losowania
                " ostatnie_losowanie integer default null" + // timestamp dla ostatniego dostepnego losowania
                " );");
    }

    /**
     * The switch has no break until the last step, so entering at oldVersion runs that case's step
     * and every later one; for example oldVersion 8 adds the kumulacja columns, runs the column
     * check, then the steps up through 60. newVersion only selects the drop-and-recreate path,
     * which loses all stored games.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion <= 1) {
            // dropping table to recreate it
            db.execSQL("DROP TABLE IF EXISTS gra");
            createTable(db);
            return;
        }
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE gra ADD COLUMN video_id text default null;");
            case 2:
                // Existing rows read a price of 0 in both coupon columns until they are updated.
                db.execSQL("ALTER TABLE gra ADD COLUMN kalkulator integer default 0;");
                db.execSQL("ALTER TABLE gra ADD COLUMN kupon_cena integer default 0;");
                db.execSQL("ALTER TABLE gra ADD COLUMN kupon_cena_plus integer default 0;");
            case 3:
                db.execSQL("ALTER TABLE gra ADD COLUMN wartosc_special_od integer default null;");
                db.execSQL("ALTER TABLE gra ADD COLUMN wartosc_special_do integer default null;");
                db.execSQL("ALTER TABLE gra ADD COLUMN ilosc_typow_special integer default 0;");
            case 4:
            case 5:
            case 6:
                // Entering at 4, 5 or 6 lowers wersja_ustawien of every row here and again at case
                // 7, then once each at cases 12 and 23; a stored 10 thus drops to 6, and rows
                // matched by the filtered updates at cases 56 and 57 drop further.
                db.execSQL("ALTER TABLE gra ADD COLUMN ilosc_liczb_losowanych integer default null;");
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1;");
            case 7:
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1;");
            case 8:
                db.execSQL("ALTER TABLE gra ADD COLUMN kumulacja_termin integer default null;");
                db.execSQL("ALTER TABLE gra ADD COLUMN kumulacja_kwota integer default null;");
            case 9:
                // Reconciles by name rather than by version: reads the real column list and adds
                // whichever expected columns are absent, so a table that already has some of them
                // gets no duplicate ALTER, which SQLite rejects.
                Cursor c = null;
                try {
                    c = db.rawQuery("PRAGMA table_info(gra)", null);
                    if (c != null) {
                        ArrayList<String> columnstemp = new ArrayList<>();
                        for (boolean bSucess = c.moveToFirst(); bSucess; bSucess = c.moveToNext()) {
                            columnstemp.add(c.getString(c.getColumnIndex("name")).toLowerCase(POLISH_LOCALE));
                        }
                        // Holds only columns that exist up to this step; ones added later, such as
                        // matryca_special or ostatnie_losowanie, are left to their own cases,
                        // whose plain ADD COLUMN would fail if this loop had already created them.
                        // HashMap order is unspecified, so missing columns are appended in any
                        // order.
                        Map<String, String> columnsTemp2 = new HashMap<>();
                        columnsTemp2.put("nazwa", "text not null");
                        columnsTemp2.put("wartosc_od", "integer null");
                        columnsTemp2.put("wartosc_do", "integer null");
                        columnsTemp2.put("wartosc_special_od", "integer null");
                        columnsTemp2.put("wartosc_special_do", "integer null");
                        columnsTemp2.put("matryca", "text not null");
                        columnsTemp2.put("ilosc_typow", "integer null");
                        columnsTemp2.put("ilosc_typow_min", "integer null");
                        columnsTemp2.put("ilosc_typow_max", "integer null");
                        columnsTemp2.put("ilosc_typow_special", "integer default 0");
                        columnsTemp2.put("ilosc_losowan_lista", "text null");
                        columnsTemp2.put("system", "integer not null");
                        columnsTemp2.put("jakie_dni", "text not null");
                        columnsTemp2.put("godzina_losowania", "text not null");
                        columnsTemp2.put("czy_plus", "integer not null");
                        columnsTemp2.put("stawka_lista", "text null");
                        columnsTemp2.put("min_wygrana_ilosc_skreslen", "text not null default ''");
                        columnsTemp2.put("min_wygrana_ilosc_skreslen_plus", "text null");
                        columnsTemp2.put("mozna_ocr", "integer default 0");
                        columnsTemp2.put("enabled", "integer default 0");
                        columnsTemp2.put("logo", "text null");
                        columnsTemp2.put("wersja_ustawien", "integer not null");
                        columnsTemp2.put("video_id", "text null");
                        columnsTemp2.put("kalkulator", "integer default 0");
                        columnsTemp2.put("kupon_cena", "integer default 0");
                        columnsTemp2.put("kupon_cena_plus", "integer default 0");
                        columnsTemp2.put("ilosc_liczb_losowanych", "integer null");
                        columnsTemp2.put("kumulacja_termin", "integer null");
                        columnsTemp2.put("kumulacja_kwota", "integer null");
                        // add missing columns
                        for (Map.Entry<String, String> entry : columnsTemp2.entrySet()) {
                            if (!columnstemp.contains(entry.getKey().toLowerCase(POLISH_LOCALE))) {
                                db.execSQL("ALTER TABLE gra ADD COLUMN " + entry.getKey() + " " + entry.getValue() + ";");
                            }
                        }
                    }
                } finally {
                    // Closes the cursor even when an ALTER throws; the exception still leaves
                    // upgradeTable.
                    if (c != null && !c.isClosed())
                        c.close();
                }
            case 10:
            case 11:
            case 12:
                // Existing rows take the column defaults: 1 for min_ilosc_zakladow and NULL for
                // the other two added here.
                db.execSQL("ALTER TABLE gra ADD COLUMN min_ilosc_zakladow integer default 1;");
                db.execSQL("ALTER TABLE gra ADD COLUMN wygrane_opis text default null;");
                db.execSQL("ALTER TABLE gra ADD COLUMN pierwsze_losowanie integer default null;");
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1;");
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // SQLite LIKE ignores ASCII case, so stored text such as "NULL" or "null" becomes
                // a real NULL; rows already NULL do not match.
                db.execSQL("UPDATE gra SET video_id = NULL WHERE video_id LIKE 'NULL';");
            case 20:
            case 21:
            case 22:
            case 23:
                // Pairs with pierwsze_losowanie from case 12; both start as NULL on existing rows.
                db.execSQL("ALTER TABLE gra ADD COLUMN ostatnie_losowanie integer default null;");
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1;");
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
                db.execSQL("ALTER TABLE gra ADD COLUMN matryca_special text default NULL");
                // Only rows with ilosc_typow_special above 0 get their settings version lowered;
                // the others keep theirs.
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1 WHERE ilosc_typow_special > 0;");
            case 57:
                db.execSQL("ALTER TABLE gra ADD COLUMN min_wygrana_ilosc_skreslen_all text default NULL");
                // Lowers the settings version of the single row with _id 7 only.
                db.execSQL("UPDATE gra SET wersja_ustawien = wersja_ustawien - 1 WHERE _id = 7");
            case 58:
            case 59:
            case 60:
                // Same case-insensitive LIKE cleanup as for video_id, turning text "null" in
                // matryca_special into a real NULL.
                db.execSQL("UPDATE gra SET matryca_special = NULL WHERE matryca_special LIKE 'null'");
                break;
            // An oldVersion of 0, a negative one, or one above 60 matches no case, so nothing is
            // altered.
            default:
                break;
        }
    }

}
