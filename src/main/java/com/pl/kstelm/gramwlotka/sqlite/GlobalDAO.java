package com.pl.kstelm.gramwlotka.sqlite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.NetworkChangeReceiver;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.interfaces.OnHeadlineSelectedListener;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.Komunikat;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.ParkiItem;
import com.pl.kstelm.gramwlotka.object.PowiadomItem;
import com.pl.kstelm.gramwlotka.object.StatsLiczby;
import com.pl.kstelm.gramwlotka.object.StatsParki;
import com.pl.kstelm.gramwlotka.object.TrojkiItem;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.object.WynikZaklad;
import com.pl.kstelm.gramwlotka.util.BadgeUtils;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.widget.WynikWidgetProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no state besides the log tag. Shared state lives only
 * in the database, the default SharedPreferences and the launcher badge, so methods can be called
 * from any component holding a Context or ContentResolver.
 */
public class GlobalDAO {

    public static final String TAG = "GlobalDAO";

    /**
     * Looks up a game row by its nazwa and builds a Gra from the first matching row. The column
     * list is the same one getGraById and getAllGry use, so a new column has to be added to all
     * three. When nothing matches, or the resolver returns a null cursor, an empty Gra is returned
     * instead of null.
     */
    @NonNull
    public static Gra getGraByName(ContentResolver contentResolver, String name) {
        Cursor cursor = null;
        try {
            // The name is bound as a selection argument, so it is compared with SQL =, which under
            // SQLite's default collation is exact and case-sensitive.
            cursor = contentResolver.query(MyContentProvider.gameUri,
                    new String[]{"_id",
                            "nazwa",
                            "wartosc_od",
                            "wartosc_do",
                            "wartosc_special_od",
                            "wartosc_special_do",
                            "matryca",
                            "matryca_special",
                            "ilosc_typow",
                            "ilosc_typow_min",
                            "ilosc_typow_max",
                            "ilosc_typow_special",
                            "ilosc_losowan_lista",
                            "system",
                            "jakie_dni",
                            "godzina_losowania",
                            "czy_plus",
                            "stawka_lista",
                            "min_wygrana_ilosc_skreslen",
                            "min_wygrana_ilosc_skreslen_plus",
                            "min_wygrana_ilosc_skreslen_all",
                            "mozna_ocr",
                            "enabled",
                            "wersja_ustawien",
                            "video_id",
                            "kalkulator",
                            "kupon_cena",
                            "kupon_cena_plus",
                            "ilosc_liczb_losowanych",
                            "kumulacja_termin",
                            "kumulacja_kwota",
                            "min_ilosc_zakladow",
                            "wygrane_opis",
                            "pierwsze_losowanie",
                            "ostatnie_losowanie"},
                    "nazwa = ?", new String[]{name}, null);

            // On a fresh cursor moveToNext moves to the first row. If several rows share the name,
            // only that first one becomes the Gra.
            return cursor != null && cursor.moveToNext() ? new Gra(cursor) : new Gra();

        } finally {
            // Closing in finally releases the cursor even when the constructor throws or the
            // method returns from inside try. The isClosed check avoids a second close when the
            // cursor was already closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every row of gameVersionUri and groups the rows by gra_id into a SparseArray of lists.
     * Because the query sorts by data_zmiany ascending, each list runs from oldest to newest
     * change, and getGraWersje is the single-game version of the same read.
     */
    @NonNull
    public static SparseArray<LinkedList<GraWersja>> getGraWersjeByGame(ContentResolver contentResolver) {
        SparseArray<LinkedList<GraWersja>> graWersje = new SparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameVersionUri,
                    new String[]{"gra_id",
                            "_id",
                            "jakie_dni",
                            "godzina_losowania",
                            "kupon_cena",
                            "kupon_cena_plus",
                            "data_zmiany"},
                    null, null, "data_zmiany");

            if (cursor != null) {
                // moveToFirst returns false on an empty cursor, so the loop body never runs and
                // the map or list stays empty. Each later moveToNext returns false after the last
                // row, which ends the loop.
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    // Column 0 is gra_id. A new list is created on the first row of a game and put
                    // back under the same key. For a list that already exists the put is harmless,
                    // and for a new one it is what stores the list.
                    LinkedList<GraWersja> list = graWersje.get(cursor.getInt(0));
                    if (list == null) {
                        list = new LinkedList<>();
                    }
                    list.add(new GraWersja(cursor));
                    graWersje.put(cursor.getInt(0), list);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return graWersje;
    }

    /**
     * Marks messages as read only when all of these hold: they are unread, they have no kupon_id,
     * and their tytul matches one of three formatted titles. Passing "%" as the format argument
     * turns each formatted title into a LIKE pattern with a wildcard where the argument would go.
     * The same three resource ids are the title formats updateKumulacja uses for its
     * notifications.
     */
    public static void clearUnreadMessages(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("nieodczytana", 0);
        int count = context.getContentResolver().update(MyContentProvider.messageUri, contentValues,
                "(tytul LIKE ? OR tytul LIKE ? OR tytul LIKE ?) AND kupon_id IS NULL AND nieodczytana = 1",
                new String[]{
                    context.getString(2131755357, "%"),
                    context.getString(2131755358, "%"),
                    context.getString(2131755355, "%")
                });
        // The update count is 0 when nothing was unread, so the badge query and the preference
        // write are skipped on calls that changed nothing.
        if (count > 0) {
            GlobalDAO.updateUnreadBadge(context);
        }
    }

    /**
     * Loads one game by _id with the same column list as getGraByName. The id is both appended to
     * the URI and repeated in the selection. A missing row gives an empty Gra.
     */
    @NonNull
    public static Gra getGraById(ContentResolver contentResolver, long id) {
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(MyContentProvider.gameUri, id);
            // If the URI were null, the cursor would stay null and the return below would produce
            // an empty Gra without a query.
            if (uri != null) {
                cursor = contentResolver.query(
                        uri,
                        new String[]{"_id",
                                "nazwa",
                                "wartosc_od",
                                "wartosc_do",
                                "wartosc_special_od",
                                "wartosc_special_do",
                                "matryca",
                                "matryca_special",
                                "ilosc_typow",
                                "ilosc_typow_min",
                                "ilosc_typow_max",
                                "ilosc_typow_special",
                                "ilosc_losowan_lista",
                                "system",
                                "jakie_dni",
                                "godzina_losowania",
                                "czy_plus",
                                "stawka_lista",
                                "min_wygrana_ilosc_skreslen",
                                "min_wygrana_ilosc_skreslen_plus",
                                "min_wygrana_ilosc_skreslen_all",
                                "mozna_ocr",
                                "enabled",
                                "wersja_ustawien",
                                "video_id",
                                "kalkulator",
                                "kupon_cena",
                                "kupon_cena_plus",
                                "ilosc_liczb_losowanych",
                                "kumulacja_termin",
                                "kumulacja_kwota",
                                "min_ilosc_zakladow",
                                "wygrane_opis",
                                "pierwsze_losowanie",
                                "ostatnie_losowanie"
                        },
                        "_id = ?", new String[]{"" + id}, null);
            }

            return cursor != null && cursor.moveToNext() ? new Gra(cursor) : new Gra();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Queries couponUri for the nazwa column of the row with this _id. It returns "-" when there
     * is no such row or the cursor is null, so callers always get printable text.
     */
    @NonNull
    public static String getGraName(ContentResolver contentResolver, long id) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"nazwa"},
                    "_id = ?", new String[]{"" + id}, null);

            return cursor != null && cursor.moveToNext() ? cursor.getString(0) : "-";

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as getGraById, but it builds a GraWithLogo and its projection also includes
     * logo, placed between enabled and wersja_ustawien. A missing id gives an empty GraWithLogo.
     */
    @NonNull
    public static GraWithLogo getGraWithLogo(ContentResolver contentResolver, long gameId) {
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(MyContentProvider.gameUri, gameId);
            if (uri != null) {
                cursor = contentResolver.query(uri,
                        new String[]{"_id",
                                "nazwa",
                                "wartosc_od",
                                "wartosc_do",
                                "wartosc_special_od",
                                "wartosc_special_do",
                                "matryca",
                                "matryca_special",
                                "ilosc_typow",
                                "ilosc_typow_min",
                                "ilosc_typow_max",
                                "ilosc_typow_special",
                                "ilosc_losowan_lista",
                                "system",
                                "jakie_dni",
                                "godzina_losowania",
                                "czy_plus",
                                "stawka_lista",
                                "min_wygrana_ilosc_skreslen",
                                "min_wygrana_ilosc_skreslen_plus",
                                "min_wygrana_ilosc_skreslen_all",
                                "mozna_ocr",
                                "enabled",
                                "logo",
                                "wersja_ustawien",
                                "video_id",
                                "kalkulator",
                                "kupon_cena",
                                "kupon_cena_plus",
                                "ilosc_liczb_losowanych",
                                "kumulacja_termin",
                                "kumulacja_kwota",
                                "min_ilosc_zakladow",
                                "wygrane_opis",
                                "pierwsze_losowanie",
                                "ostatnie_losowanie"
                        },
                        "_id = ?", new String[]{"" + gameId}, null);
            }

            return cursor != null && cursor.moveToNext() ? new GraWithLogo(cursor) : new GraWithLogo();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Loads one message by _id. The ids 0 and -1 return an empty Komunikat without any query, so
     * callers can pass an unset id. Otherwise the first row with that _id is used, and an empty
     * Komunikat comes back when none exists.
     */
    @NonNull
    public static Komunikat getKomunikatById(ContentResolver contentResolver, long id) {
        if (id == -1 || id == 0) {
            return new Komunikat();
        }

        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(MyContentProvider.messageUri, id);
            cursor = contentResolver.query(uri,
                    new String[]{"_id",
                            "tytul",
                            "termin",
                            "tresc",
                            "external_id",
                            "has_sent_ack",
                            "kupon_id",
                            "nieodczytana"},
                    "_id = ?", new String[]{"" + id}, null);

            return cursor != null && cursor.moveToNext() ? new Komunikat(cursor) : new Komunikat();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Finds a message by external_id. Unlike getKomunikatById, it returns null rather than an
     * empty object when no row matches, so a caller can tell a missing message from a stored one.
     */
    @Nullable
    public static Komunikat getKomunikatByExternalId(ContentResolver contentResolver, long messageId) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.messageUri,
                    new String[]{"_id",
                            "tytul",
                            "termin",
                            "tresc",
                            "external_id",
                            "has_sent_ack",
                            "kupon_id",
                            "nieodczytana"},
                    "external_id = ?", new String[]{"" + messageId}, null);

            return cursor != null && cursor.moveToNext() ? new Komunikat(cursor) : null;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Loads only the kupon row. Its bets are not attached, because getKuponWithDetails is called
     * with loadKuponZaklady set to false.
     */
    @NonNull
    public static Kupon getKupon(ContentResolver contentResolver, long id) {
        return getKuponWithDetails(contentResolver, id, false);
    }

    /**
     * Counts the comma-separated values in the wartosc column of the first bet row of a kupon. For
     * example, "3,14,22,40" gives 4, and an empty string gives 0 because TextUtils.split returns
     * an empty array for it. The result is null for kuponId 0, when the kupon has no bet, or when
     * wartosc is NULL, and callers must handle that null.
     */
    @Nullable
    public static Integer countKuponNumbers(ContentResolver contentResolver, long kuponId) {
        if (kuponId == 0) {
            return null;
        }

        Integer count = null;

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"wartosc"},
                    "kupon_id = ? ",
                    new String[]{"" + kuponId}, null);

            // Only one row is read. With no sort order, which bet comes first is left to the
            // database.
            if (cursor != null && cursor.moveToNext()) {
                String snumbers = cursor.getString(0);
                if (snumbers != null) {
                    String[] anumbers = TextUtils.split(snumbers, ",");
                    count = anumbers.length;
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Loads a single bet by its _id. An empty KuponZaklad is returned when the bet does not exist.
     */
    @NonNull
    public static KuponZaklad getKuponZaklad(ContentResolver contentResolver, long zakladId) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"_id",
                            "kupon_id",
                            "wartosc",
                            "wartosc_special",
                            "opcja_plus",
                            "opcja_stawka",
                            "ile_liczb",
                            "suma_kwota",
                            "zaklad_cena"},
                    "_id = ? ",
                    new String[]{"" + zakladId}, null);

            return cursor != null && cursor.moveToNext() ? new KuponZaklad(cursor) : new KuponZaklad();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Collects the _id of every bet whose kupon_id matches, in the order the provider returns
     * them. The list is empty, never null, when the kupon has no bets.
     */
    @NonNull
    public static ArrayList<Long> getKuponZakladIds(ContentResolver contentResolver, long kuponId) {
        ArrayList<Long> zakladIds = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"_id"},
                    "kupon_id = ?",
                    new String[]{"" + kuponId}, null);

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    zakladIds.add(cursor.getLong(0));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return zakladIds;
    }

    /**
     * Counts the bets of one kupon or, when kuponId is 0, of all kupons. In that case the
     * selection and its arguments are both null.
     */
    public static long countKuponZaklady(ContentResolver contentResolver, long kuponId) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"COUNT(_id) AS count"},
                    kuponId != 0 ? "kupon_id = ?" : null,
                    kuponId != 0 ? new String[]{"" + kuponId} : null, null);

            long kuponyCount = 0;
            if (cursor != null && cursor.moveToFirst()) {
                // A COUNT aggregate yields one row even when nothing matches, so the 0 default
                // only takes effect when the cursor itself is null.
                kuponyCount = cursor.getInt(0);
            }
            return kuponyCount;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the newest result of a game. Rows are sorted by termin descending and only the first
     * is turned into a Wynik. The method returns null when the game has no stored results.
     */
    @Nullable
    public static Wynik getWynikByGame(ContentResolver contentResolver, long gameId) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.resultUri,
                    new String[]{"_id",
                            "gra_id",
                            "termin",
                            "wyniki",
                            "wyniki_plus",
                            "wyniki2",
                            "wyniki2_plus",
                            "glowna_wygrana",
                            "super_szansa"},
                    "gra_id = ? ",
                    new String[]{"" + gameId},
                    "termin DESC");

            return cursor != null && cursor.moveToNext() ? new Wynik(cursor) : null;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Computes the net balance up to date. It adds every winnings bucket from getWygranePerDay and
     * subtracts every kupon price bucket from getKuponPricesPerDay. For example, wins of 10 and
     * 2.5 and prices of 6 give 6.5.
     */
    @NonNull
    public static BigDecimal getBalance(ContentResolver contentResolver, long date) {
        BigDecimal balance = BigDecimal.ZERO;

        // Both helpers use 0 as the lower bound and date as the upper one. BETWEEN is inclusive,
        // so entries stamped exactly at date are counted.
        LongSparseArray<BigDecimal> wygrane = getWygranePerDay(contentResolver, 0, date);
        LongSparseArray<BigDecimal> ceny = getKuponPricesPerDay(contentResolver, 0, date);

        int size = wygrane.size();
        for (int i = 0; i < size; i++) {
            balance = balance.add(wygrane.valueAt(i));
        }
        size = ceny.size();
        for (int i = 0; i < size; i++) {
            balance = balance.subtract(ceny.valueAt(i));
        }

        return balance;
    }

    /**
     * Returns the raw super_szansa text of one kupon. The result is null when the kupon does not
     * exist or the column is NULL.
     */
    @Nullable
    public static String getSuperSzansa(ContentResolver contentResolver, long kuponId) {
        String superSzansa = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.couponUri,
                    new String[]{"super_szansa"},
                    "_id = ?",
                    new String[]{"" + kuponId}, null);

            if (cursor != null && cursor.moveToFirst()) {
                superSzansa = cursor.getString(0);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return superSzansa;
    }

    /**
     * Lists the prize rows of one result, sorted by czy_plus and then by stopien. saveWyniki
     * stores czy_plus as 0 or 1, so the non-plus prizes come first, each group in ascending
     * stopien. The array is empty, never null, when there are no prizes.
     */
    @NonNull
    public static Wygrana[] getWygrane(ContentResolver contentResolver, long wynikId) {
        List<Wygrana> wygranaList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.winUri,
                    new String[]{"_id",
                            "wynik_id",
                            "stopien",
                            "ile_liczb",
                            "ilosc_wygranych",
                            "kwota",
                            "czy_plus"},
                    "wynik_id = ? ",
                    new String[]{"" + wynikId},
                    "czy_plus, stopien");

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    wygranaList.add(new Wygrana(cursor));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Passing a zero-length array lets toArray allocate one of the right size and type.
        return wygranaList.toArray(new Wygrana[0]);
    }

    /**
     * Loads a result by _id. It returns null rather than an empty Wynik when the result is absent.
     */
    @Nullable
    public static Wynik getWynikById(ContentResolver contentResolver, long id) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.resultUri,
                    new String[]{"_id",
                            "gra_id",
                            "termin",
                            "wyniki",
                            "wyniki_plus",
                            "wyniki2",
                            "wyniki2_plus",
                            "glowna_wygrana",
                            "super_szansa"},
                    "_id = ? ",
                    new String[]{"" + id}, null);

            return cursor != null && cursor.moveToNext() ? new Wynik(cursor) : null;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every stored evaluation row of one bet, with the newest termin first. The array is
     * empty when the bet has never been evaluated.
     */
    @NonNull
    public static WynikZaklad[] getWynikiZakladow(ContentResolver contentResolver, long zakladId) {
        List<WynikZaklad> wynikZakladList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.resultBetUri,
                    new String[]{"_id",
                            "termin",
                            "kupon_zaklad_id",
                            "wynik_id",
                            "trafione",
                            "trafione_plus",
                            "trafione2",
                            "trafione2_plus",
                            "stopien",
                            "stopien_plus",
                            "stopien2",
                            "stopien2_plus",
                            "wygrana_kwota"},
                    "kupon_zaklad_id = ? ",
                    new String[]{"" + zakladId},
                    "termin DESC");

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    wynikZakladList.add(new WynikZaklad(cursor));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return wynikZakladList.toArray(new WynikZaklad[0]);
    }

    /**
     * Sets has_sent_ack to 1 on a single message, with the id given both in the URI path and in
     * the selection. Nothing is returned, so a missing message goes unnoticed.
     */
    public static void markMessageAckSent(ContentResolver contentResolver, long messageId) {
        Uri messageUri = ContentUris.withAppendedId(MyContentProvider.messageUri, messageId);

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("has_sent_ack", 1);
        contentResolver.update(messageUri, contentValues2,
                "_id = ?",
                new String[]{"" + messageId});
    }

    /**
     * Reads the tytul of one message, then returns the _id of every message with exactly that
     * title as strings, the given message included. A missing message or an empty title gives an
     * empty array, so untitled messages are never grouped together.
     */
    @NonNull
    public static String[] getSameTitleMessageIds(ContentResolver contentResolver, long messageId) {
        ArrayList<String> komids = new ArrayList<>();

        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(MyContentProvider.messageUri, messageId);
            cursor = contentResolver.query(uri,
                    new String[]{"tytul"},
                    "_id = ?",
                    new String[]{"" + messageId}, null);

            if (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(0);

                if (!TextUtils.isEmpty(title)) {
                    // The inner cursor has its own try and finally, so it is closed even when an
                    // exception leaves the outer block first.
                    Cursor cursor2 = null;
                    try {
                        cursor2 = contentResolver.query(MyContentProvider.messageUri,
                                new String[]{"_id"},
                                "tytul = ?",
                                new String[]{title}, null);

                        if (cursor2 != null) {
                            for (boolean hasItem = cursor2.moveToFirst(); hasItem; hasItem = cursor2.moveToNext()) {
                                komids.add("" + cursor2.getLong(0));
                            }
                        }

                    } finally {
                        if (cursor2 != null && !cursor2.isClosed()) {
                            cursor2.close();
                        }
                    }
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return komids.toArray(new String[0]);
    }

    /**
     * Loads the stored kupon and returns what recalculateKupon computes for it: the recomputed
     * kupon price. The same call also writes kupon_cena and zaklad_cena.
     */
    public static BigDecimal getKuponWinnings(ContentResolver contentResolver, long kuponId) {
        return recalculateKupon(contentResolver, getKupon(contentResolver, kuponId));
    }

    /**
     * Writes the count from countKuponNumbers into the kupon's skreslenia column and returns it.
     * When the count is null nothing is written and 0 is returned, so a 0 result can mean either
     * no numbers or no update.
     */
    public static int updateKuponSkreslenia(ContentResolver contentResolver, long kuponId) {
        Integer count = countKuponNumbers(contentResolver, kuponId);

        if (count != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("skreslenia", count);
            contentResolver.update(MyContentProvider.couponUri, contentValues,
                    "_id = ? ",
                    new String[]{"" + kuponId});
        }

        return count != null ? count : 0;
    }

    /**
     * Loads every game into a SparseArray keyed by its integer _id, using the same column list as
     * getGraById. Callers can then look up games by id without further queries.
     */
    @NonNull
    public static SparseArray<Gra> getAllGry(final ContentResolver contentResolver) {
        SparseArray<Gra> gry = new SparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameUri,
                    new String[]{"_id",
                            "nazwa",
                            "wartosc_od",
                            "wartosc_do",
                            "wartosc_special_od",
                            "wartosc_special_do",
                            "matryca",
                            "matryca_special",
                            "ilosc_typow",
                            "ilosc_typow_min",
                            "ilosc_typow_max",
                            "ilosc_typow_special",
                            "ilosc_losowan_lista",
                            "system",
                            "jakie_dni",
                            "godzina_losowania",
                            "czy_plus",
                            "stawka_lista",
                            "min_wygrana_ilosc_skreslen",
                            "min_wygrana_ilosc_skreslen_plus",
                            "min_wygrana_ilosc_skreslen_all",
                            "mozna_ocr",
                            "enabled",
                            "wersja_ustawien",
                            "video_id",
                            "kalkulator",
                            "kupon_cena",
                            "kupon_cena_plus",
                            "ilosc_liczb_losowanych",
                            "kumulacja_termin",
                            "kumulacja_kwota",
                            "min_ilosc_zakladow",
                            "wygrane_opis",
                            "pierwsze_losowanie",
                            "ostatnie_losowanie"
                    }, null, null, null);
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    // Keying by _id means a later row with the same id would replace an earlier
                    // one. Since _id is the primary key, each game appears once.
                    gry.put(cursor.getInt(0), new Gra(cursor));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return gry;
    }

    /**
     * Deletes the evaluation rows in resultBetUri for every bet of a kupon, selecting the bets
     * with a subquery on kupon_zaklad. The only delete issued here targets resultBetUri. The
     * notifyChange that follows makes observers of that URI refresh.
     */
    public static void deleteKuponZaklady(ContentResolver contentResolver, long kuponId) {
        contentResolver.delete(MyContentProvider.resultBetUri,
                "kupon_zaklad_id IN (SELECT _id FROM kupon_zaklad WHERE kupon_id = ?)",
                new String[]{"" + kuponId});
        contentResolver.notifyChange(MyContentProvider.resultBetUri, null);
    }

    public static void deleteOldErrors(Context context) {
        long currentTime = System.currentTimeMillis();
        Calendar dateLimit = Calendar.getInstance();
        dateLimit.setTimeInMillis(currentTime);
        // Calendar day arithmetic rolls back across month and year boundaries. The limit is
        // therefore always 15 calendar days before now.
        dateLimit.add(Calendar.DAY_OF_YEAR, -15);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(MyContentProvider.todoUri,
                "data_utworzenia < ?", new String[]{"" + dateLimit.getTimeInMillis()});
    }

    /**
     * Returns the single bet with the highest positive suma_kwota, or null when no bet has won
     * anything. The LIMIT clause rides on the sort-order argument because this query call has no
     * separate limit parameter.
     */
    @Nullable
    public static KuponZaklad getBestKuponZaklad(ContentResolver contentResolver) {
        KuponZaklad kuponZaklad = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"_id",
                            "kupon_id",
                            "opcja_plus",
                            "wartosc",
                            "wartosc_special",
                            "opcja_stawka",
                            "ile_liczb",
                            "suma_kwota",
                            "zaklad_cena"},
                    "suma_kwota > 0", null,
                    "suma_kwota DESC LIMIT 0,1");

            if (cursor != null && cursor.moveToFirst()) {
                kuponZaklad = new KuponZaklad(cursor);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return kuponZaklad;
    }

    /**
     * Marks as read every unread message that is linked to a kupon, meaning kupon_id is neither
     * NULL nor 0. clearUnreadMessages, by contrast, only touches messages whose kupon_id is NULL.
     * The badge is recounted only when something changed.
     */
    public static void clearUnreadKupony(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("nieodczytana", 0);
        int count = context.getContentResolver().update(MyContentProvider.messageUri, contentValues,
                "kupon_id IS NOT NULL AND kupon_id <> 0 AND nieodczytana = 1", null);
        if (count > 0) {
            GlobalDAO.updateUnreadBadge(context);
        }
    }

    /**
     * Returns the total of kupon_cena across all kupons. SUM over no rows yields NULL, which
     * getDouble reads as 0, so an empty table returns 0.
     */
    public static double sumKuponCena(ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"SUM(kupon_cena) AS suma"},
                    null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getDouble(0) : 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Maps each trafienie value from superChenceUri to its kwota. recalculateSumaSzansa looks
     * prizes up here with the key it derives from matching characters. SQLite errors, including
     * one while closing, are logged, and an empty or partly filled map is returned.
     */
    public static SparseArray<Long> getKumulacjaPerTrafienie(ContentResolver contentResolver) {
        SparseArray<Long> kwoty = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.superChenceUri,
                    new String[]{"trafienie",
                            "kwota"},
                    null, null, null);

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    kwoty.put(cursor.getInt(0), cursor.getLong(1));
                }
            }

        } catch (SQLiteException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (SQLiteException e2) {
                    Log.w(TAG, e2.getLocalizedMessage());
                }
            }
        }

        return kwoty;
    }

    /**
     * Returns the total of suma_kwota across all kupons, or 0 when there are none.
     */
    public static double sumSumaKwota(ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"SUM(suma_kwota) AS suma"},
                    null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getDouble(0) : 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Counts bet rows whose suma_kwota is exactly 0 and whose termin_gra is not later than now.
     * The cutoff is the current time in milliseconds.
     */
    public static long countDrawsWithoutSum(ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            long date = new Date().getTime();
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"COUNT(_id) AS count"},
                    "suma_kwota = 0 AND termin_gra <= ?",
                    new String[]{"" + date}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when at least one prize row exists for the result. A wynikId of 0 returns false
     * without a query.
     */
    public static boolean hasWygrane(ContentResolver contentResolver, long wynikId) {
        if (wynikId == 0) {
            return false;
        }

        boolean hasWygrane = false;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.winUri,
                    new String[]{"_id"},
                    "wynik_id = ? ",
                    new String[]{"" + wynikId}, null);
            if (cursor != null && cursor.moveToNext()) {
                hasWygrane = true;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return hasWygrane;
    }

    /**
     * Counts bet rows from couponBetUri whose suma_kwota is above 0 and whose termin_gra is now or
     * earlier. It is the counterpart of countDrawsWithoutSum.
     */
    public static long countPaidKupony(ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            long date = new Date().getTime();
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"COUNT(_id) AS count"},
                    "suma_kwota > 0 AND termin_gra <= ?",
                    new String[]{"" + date}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * With current, games that have no last draw or whose last draw (ms) is not yet past are
     * listed.
     */
    @NonNull
    public static List<String> getGraNames(ContentResolver contentResolver, boolean current) {
        List<String> gry = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameUri,
                    new String[]{"nazwa"},
                    current ? "ostatnie_losowanie IS NULL OR ostatnie_losowanie >= ?" : null,
                    current ? new String[]{"" + System.currentTimeMillis()} : null,
                    null);

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    gry.add(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return gry;
    }

    /**
     * Marks one message as read. The nieodczytana = 1 condition makes the update count 0 for a
     * message that was already read, so the badge is recounted only after a real change.
     */
    public static void clearUnreadMessage(Context context, long messageId) {
        Uri messageUri = ContentUris.withAppendedId(MyContentProvider.messageUri, messageId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("nieodczytana", 0);
        int count = context.getContentResolver().update(messageUri, contentValues,
                "_id = ? AND nieodczytana = 1",
                new String[]{"" + messageId});
        if (count > 0) {
            GlobalDAO.updateUnreadBadge(context);
        }
    }

    public static void checkWynikiAndNotify(Context context) {
        try {
            SQLiteDatabase database = MySQLiteHelper.getInstance(context).getReadableDatabase();

            if (database != null) {
                Cursor cursor = null;

                Calendar today = Calendar.getInstance();
                // Going back one calendar day from now sets the cutoff. Kupons whose last draw
                // date is later than that are left alone.
                today.add(Calendar.DAY_OF_YEAR, -1);

                try {
                    // The three LEFT JOINs keep bets that have no evaluation, as well as bets
                    // whose evaluated result has no prize rows, and w._id IS NULL selects exactly
                    // those. DISTINCT then folds all such bets that share a game and date range
                    // into one row.
                    cursor = database.rawQuery("SELECT DISTINCT k.gra_id, k.termin_gra, k.termin_gra_do FROM kupon_zaklad kz LEFT JOIN wynik_zaklad wz ON (kz._id=wz.kupon_zaklad_id) LEFT JOIN wygrana w ON (wz.wynik_id=w.wynik_id) LEFT JOIN kupon k ON (kz.kupon_id=k._id) WHERE k.termin_gra_do <= ? AND w._id IS NULL", new String[]{"" + today.getTimeInMillis()});
                    if (cursor != null) {
                        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                            // Value format: ";gra_id;from;to", dates formatted with dateTimeFormat.
                            insertMessage(context, "GetWynikAsyncTask", ";" + cursor.getLong(0) + ";" + CommonVariables.dateTimeFormat.format(new Date(cursor.getLong(1))) + ";" + CommonVariables.dateTimeFormat.format(new Date(cursor.getLong(2))));
                        }
                    }
                } catch (SQLiteException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

            }
        } catch (SQLiteException e2) {
            Log.w(TAG, e2.getLocalizedMessage());
        }
    }

    /**
     * Formats a body from nazwa and data and saves it through saveNotificationWithCoupon without a
     * kupon id. It then shows the notification, reading the sound and vibration preferences, which
     * both default to true. notifyWinnings calls it for results that have no prize rows.
     */
    public static void showMessageNotification(Context context, String nazwa, String data) {
        String body = context.getString(2131755369, nazwa, data);

        CommonUtilities.saveNotificationWithCoupon(context, context.getString(2131755370), body, null, null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sound = preferences.getBoolean("prefs.list.powiadom_dzwiek", true);
        boolean vibrate = preferences.getBoolean("prefs.list.powiadom_wibracja", true);
        CommonUtilities.showNotification(context, context.getString(2131755370), body, null, 0, sound, vibrate, null);
    }

    /**
     * Returns the versions of one game ordered by data_zmiany ascending: the single-game form of
     * getGraWersjeByGame. The list is empty when the game has no versions.
     */
    @NonNull
    public static LinkedList<GraWersja> getGraWersje(ContentResolver contentResolver, Integer gameId) {
        LinkedList<GraWersja> graWersje = new LinkedList<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameVersionUri,
                    new String[]{"gra_id",
                            "_id",
                            "jakie_dni",
                            "godzina_losowania",
                            "kupon_cena",
                            "kupon_cena_plus",
                            "data_zmiany"},
                    "gra_id = ? ",
                    new String[]{"" + gameId}, "data_zmiany");
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    graWersje.add(new GraWersja(cursor));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return graWersje;
    }

    public static void deleteProbaMessages(Context context, long messageId) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(MyContentProvider.todoUri,
                "_id = ? OR proba >= 5",
                new String[]{"" + messageId});
    }

    /**
     * Builds a series of changes keyed by time in seconds. The first key, firstDate divided by
     * 1000, carries the balance from before the range. Each later value is that second's winnings
     * minus its kupon prices, not a running total. For example, an opening balance of 5, a win of
     * 3 at key 4000 and a price of 2 at key 9000 give {firstDate/1000: 5, 4000: 3, 9000: -2}.
     */
    @NonNull
    public static LongSparseArray<BigDecimal> getBalancePerDay(ContentResolver contentResolver, long firstDate, long lastDate) {
        LongSparseArray<BigDecimal> stanKontaPerDay = new LongSparseArray<>();

        LongSparseArray<BigDecimal> wygraneZakladyPerDay = getWygranePerDay(contentResolver, firstDate, lastDate);
        LongSparseArray<BigDecimal> kuponyPerDay = getKuponPricesPerDay(contentResolver, firstDate, lastDate);

        // A TreeMap keeps keys sorted while the two sources are merged. The copy into the
        // LongSparseArray at the end keeps that order.
        Map<Long, BigDecimal> tempMap = new TreeMap<>();

        //wlicz stan konta dostepny przed pierwszym zakladem
        BigDecimal previousStanKonta = getBalance(contentResolver, firstDate);

        // A zero opening balance is left out. BigDecimal.equals also compares scale, though, so a
        // balance that sums to 0.0 rather than 0 is still stored.
        if (!BigDecimal.ZERO.equals(previousStanKonta)) {
            tempMap.put(firstDate / 1000, previousStanKonta);
        }
        int size = wygraneZakladyPerDay.size();
        for (int i = 0; i < size; i++) {
            final long key = wygraneZakladyPerDay.keyAt(i);
            // If a key is already present, its value is added to rather than replaced. This
            // matters when a win falls in the same second as the opening balance.
            if (tempMap.get(key) != null) {
                tempMap.put(key, tempMap.get(key).add(wygraneZakladyPerDay.valueAt(i)));
            } else {
                tempMap.put(key, wygraneZakladyPerDay.valueAt(i));
            }
        }
        size = kuponyPerDay.size();
        for (int i = 0; i < size; i++) {
            final long key = kuponyPerDay.keyAt(i);
            if (tempMap.get(key) != null) {
                tempMap.put(key, tempMap.get(key).subtract(kuponyPerDay.valueAt(i)));
            } else {
                // A second with prices but no wins becomes a negative entry. For example, a kupon
                // costing 6.0 gives -6.0.
                tempMap.put(key, BigDecimal.ZERO.subtract(kuponyPerDay.valueAt(i)));
            }
        }

        for (Map.Entry<Long, BigDecimal> entry : tempMap.entrySet()) {
            stanKontaPerDay.put(entry.getKey(), entry.getValue());
        }

        return stanKontaPerDay;
    }

    /**
     * Stores a game's accumulated amount and its date. It notifies when all of these hold: the
     * stored values changed, the kumulacja notification preference is on, the amount reaches the
     * threshold set for that game, and the amount itself differs from the stored one. The database
     * write happens whether or not a notification follows.
     */
    public static void updateKumulacja(Context context, int gameId, String gameName, long kwota, long time) {
        // time is in seconds. It is scaled to milliseconds, shifted by convertToLocalTime, and
        // divided back to whole seconds. The Date wrapper returns that number unchanged, and
        // multiplying by 1000 gives milliseconds again. The stored value is therefore the shifted
        // time cut down to a whole second.
        long kumulacjaTermin = new Date(CommonUtilities.convertToLocalTime(time * 1000) / 1000).getTime() * 1000;

        ContentResolver contentResolver = context.getContentResolver();
        // The old amount is read before the update, so a change of date alone can be kept silent
        // further down.
        long oldKumulacjaKwota = getKumulacjaKwota(contentResolver, gameId);

        ContentValues contentValues = new ContentValues();
        contentValues.put("kumulacja_termin", kumulacjaTermin);
        contentValues.put("kumulacja_kwota", kwota);
        int count = 0;
        try {
            // The WHERE clause makes the update a no-op when amount and date are both unchanged,
            // so count stays 0 and nothing is announced. The NULL columns are tested separately
            // because <> against NULL is never true in SQL.
            count = contentResolver.update(MyContentProvider.gameUri, contentValues,
                    "_id = ? AND (kumulacja_kwota <> ? OR kumulacja_kwota IS NULL OR kumulacja_termin IS NULL OR kumulacja_termin <> ?)",
                    new String[]{"" + gameId, "" + kwota, "" + kumulacjaTermin});
        } catch (SQLiteException e) {
            if (e.getLocalizedMessage() != null) {
                Log.w(TAG, e.getLocalizedMessage());
            } else {
                e.printStackTrace();
            }
        }
        if (count > 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences == null) {
                return;
            }

            try {
                if (preferences.getBoolean("prefs.list.powiadom_kumulacja", false)) {

                    String tytul = null, opis = null;

                    // Only game ids 1, 3, 5 and 7 have a threshold key. Any other id leaves tytul
                    // null, so no notification is sent. An empty threshold string also skips the
                    // game, because the isEmpty test fails before parsing.
                    switch (gameId) {
                        case 1:
                            if (!TextUtils.isEmpty(preferences.getString("prefs.list.powiadom_lotto_kumulacja_wartosc", "")) && kwota >= Long.valueOf(preferences.getString("prefs.list.powiadom_lotto_kumulacja_wartosc", "-1"))) {
                                // For game id 1, an amount of exactly 2000000 picks the other pair
                                // of title and body formats. Every other amount that reaches the
                                // threshold uses the same formats as games 5 and 7.
                                if (kwota == 2000000L) {
                                    tytul = context.getString(2131755358, gameName);
                                    opis = context.getString(2131755360, CommonUtilities.formatDate(new Date(kumulacjaTermin)), gameName, CommonVariables.groupingFormat.format(kwota));
                                } else {
                                    tytul = context.getString(2131755357, gameName);
                                    opis = context.getString(2131755359, CommonUtilities.formatDate(new Date(kumulacjaTermin)), gameName, CommonVariables.groupingFormat.format(kwota));
                                }
                            }
                            break;

                        case 3:
                            if (!TextUtils.isEmpty(preferences.getString("prefs.list.powiadom_multi_kumulacja_wartosc", "")) && kwota >= Long.valueOf(preferences.getString("prefs.list.powiadom_multi_kumulacja_wartosc", "-1"))) {
                                tytul = context.getString(2131755355, gameName);
                                opis = context.getString(2131755356, CommonUtilities.formatDate(new Date(kumulacjaTermin)), gameName, CommonVariables.groupingFormat.format(kwota));
                            }
                            break;

                        case 5:
                            if (!TextUtils.isEmpty(preferences.getString("prefs.list.powiadom_joker_kumulacja_wartosc", "")) && kwota >= Long.valueOf(preferences.getString("prefs.list.powiadom_joker_kumulacja_wartosc", "-1"))) {
                                tytul = context.getString(2131755357, gameName);
                                opis = context.getString(2131755359, CommonUtilities.formatDate(new Date(kumulacjaTermin)), gameName, CommonVariables.groupingFormat.format(kwota));
                            }
                            break;

                        case 7:
                            if (!TextUtils.isEmpty(preferences.getString("prefs.list.powiadom_eurojackpot_kumulacja_wartosc", "")) && kwota >= Long.valueOf(preferences.getString("prefs.list.powiadom_eurojackpot_kumulacja_wartosc", "-1"))) {
                                tytul = context.getString(2131755357, gameName);
                                opis = context.getString(2131755359, CommonUtilities.formatDate(new Date(kumulacjaTermin)), gameName, CommonVariables.groupingFormat.format(kwota));
                            }
                            break;
                    }

                    // A non-null tytul means a threshold was reached. Comparing with the old
                    // amount keeps a date-only change silent, even though the update changed a
                    // row.
                    if (tytul != null && oldKumulacjaKwota != kwota) {
                        CommonUtilities.saveNotification(context, tytul, opis, null);
                        CommonUtilities.showNotification(context, tytul, opis, null, 0, preferences.getBoolean("prefs.list.powiadom_dzwiek", true), preferences.getBoolean("prefs.list.powiadom_wibracja", true), null);
                    }
                }
            } catch (Exception e) {
                // Any exception in the notification block is logged at debug level and the
                // notification is skipped. That includes a NumberFormatException from a threshold
                // that is not a number. The database update has already been made.
                Log.d(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same flow as showMessageNotification but with a different pair of formatted strings.
     * notifyWinnings uses it for the result entries it keeps when the notify-all option is chosen.
     */
    public static void showResultNotification(Context context, String nazwa, String data) {
        String body = context.getString(2131755371, nazwa, data);

        CommonUtilities.saveNotificationWithCoupon(context, context.getString(2131755372), body, null, null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sound = preferences.getBoolean("prefs.list.powiadom_dzwiek", true);
        boolean vibrate = preferences.getBoolean("prefs.list.powiadom_wibracja", true);
        CommonUtilities.showNotification(context, context.getString(2131755372), body, null, 0, sound, vibrate, null);
    }

    /**
     * Sums wygrana_kwota over evaluation rows that have a positive amount and a termin between
     * firstDate and lastDate inclusive. The key is termin divided by 1000, so keys are whole
     * seconds, not days. For example, rows at termin 5500 with 2.5 and at 5900 with 1 share key 5
     * with a total of 3.5.
     */
    @NonNull
    public static LongSparseArray<BigDecimal> getWygranePerDay(ContentResolver contentResolver, long firstDate, long lastDate) {
        LongSparseArray<BigDecimal> wygraneZakladyPerDay = new LongSparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.resultBetUri,
                    new String[]{"termin",
                            "wygrana_kwota"},
                    "termin BETWEEN ? AND ? AND wygrana_kwota > 0",
                    new String[]{"" + firstDate, "" + lastDate},
                    "termin");

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    long date = cursor.getLong(0) / 1000;
                    BigDecimal price = wygraneZakladyPerDay.get(date);
                    // BigDecimal.valueOf(double) goes through Double.toString, so a stored 0.1
                    // becomes exactly 0.1 instead of its binary expansion.
                    wygraneZakladyPerDay.put(date, price != null ? price.add(BigDecimal.valueOf(cursor.getDouble(1))) : BigDecimal.valueOf(cursor.getDouble(1)));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return wygraneZakladyPerDay;
    }

    /**
     * Replaces a game's stats_trojki rows inside one transaction. It deletes the old rows, then
     * inserts the array under stats.n with plus 0 and, when present, the array under stats.p with
     * plus 1. It returns true only when a row for the game can be read back before the transaction
     * ends. Any JSON or SQLite failure rolls the whole batch back and returns false.
     */
    public static boolean saveStatsTrojki(Context context, int gameId, JSONObject jItem) {
        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(context);
        SQLiteDatabase mSQLiteDatabase = mySQLiteHelper.getWritableDatabase();
        try {
            mSQLiteDatabase.beginTransaction();

            String[] whereValues = new String[]{"" + gameId};
            // The old rows are deleted inside the transaction. A failure before
            // setTransactionSuccessful therefore restores the previous statistics instead of
            // leaving the game empty.
            mSQLiteDatabase.delete("stats_trojki", "gra_id = ? ", whereValues);

            // One compiled statement is reused for every row and rebound each time, which avoids
            // parsing the SQL again per item.
            SQLiteStatement statsTrojkiStatement = mSQLiteDatabase.compileStatement(
                    "INSERT INTO stats_trojki (gra_id,plus,liczba1,liczba2,liczba3,ilosc_wystapien,odstep_max,odstep_sredni,odstep_obecny,wyst_ost,powtorzenia,powt_ost,odstep_h) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            if (statsTrojkiStatement != null) {
                try {
                    JSONObject stats = jItem.optJSONObject("stats");
                    if (stats != null) {
                        JSONArray trojki = stats.optJSONArray("n");
                        if (trojki != null) {
                            int size = trojki.length();
                            for (int i = 0; i < size; i++) {
                                // getJSONObject throws JSONException when an element is not an
                                // object, and that aborts the whole batch.
                                JSONObject item = trojki.getJSONObject(i);
                                bindTrojkaStats(statsTrojkiStatement, gameId, 0, item);
                            }
                        }
                        // The p array is optional. A missing stats object inserts nothing, so the
                        // existence check below returns false and the deletion still commits.
                        if (stats.has("p")) {
                            trojki = stats.optJSONArray("p");
                            if (trojki != null) {
                                int size = trojki.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject item = trojki.getJSONObject(i);
                                    bindTrojkaStats(statsTrojkiStatement, gameId, 1, item);
                                }
                            }
                        }
                    }

                    // The transaction is marked successful before the existence check, so the
                    // inserts commit even if that check throws.
                    mSQLiteDatabase.setTransactionSuccessful();

                    Cursor cursor = null;
                    try {
                        cursor = mSQLiteDatabase.rawQuery("SELECT gra_id FROM stats_trojki WHERE gra_id = ? LIMIT 1", new String[]{"" + gameId});
                        // Returning here first runs the inner finally, then the outer one. The
                        // outer finally closes the statement and calls endTransaction, which
                        // commits.
                        return cursor != null && cursor.moveToFirst();
                    } catch (SQLiteException e) {
                        CommonUtilities.logException(e, TAG);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } catch (SQLiteException | JSONException | IllegalStateException e) {
                    CommonUtilities.logException(e, TAG);
                } finally {
                    // The statement is closed and the transaction ended on every path, including
                    // the early return. endTransaction commits only if setTransactionSuccessful
                    // ran before it.
                    statsTrojkiStatement.close();
                    mSQLiteDatabase.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            CommonUtilities.logException(e, TAG);
        }

        return false;
    }

    /**
     * Same delete-and-reinsert flow as saveStatsTrojki, but for stats_parki, with each element
     * bound through bindParaStats. The transaction, rollback and return rules are identical.
     */
    public static boolean saveStatsParki(Context context, int gameId, JSONObject jItem) {
        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(context);
        SQLiteDatabase mSQLiteDatabase = mySQLiteHelper.getWritableDatabase();
        try {
            mSQLiteDatabase.beginTransaction();

            String[] whereValues = new String[]{"" + gameId};
            mSQLiteDatabase.delete("stats_parki", "gra_id = ? ", whereValues);

            SQLiteStatement statsParkiStatement = mSQLiteDatabase.compileStatement(
                    "INSERT INTO stats_parki (gra_id,plus,liczba1,liczba2,ilosc_wystapien,odstep_max,odstep_sredni,odstep_obecny,wyst_ost,powtorzenia,powt_ost,odstep_h) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            if (statsParkiStatement != null) {
                try {
                    JSONObject stats = jItem.optJSONObject("stats");
                    if (stats != null) {
                        JSONArray parki = stats.optJSONArray("n");
                        if (parki != null) {
                            int size = parki.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject item = parki.getJSONObject(i);
                                bindParaStats(statsParkiStatement, gameId, 0, item);
                            }
                        }
                        if (stats.has("p")) {
                            parki = stats.optJSONArray("p");
                            if (parki != null) {
                                int size = parki.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject item = parki.getJSONObject(i);
                                    bindParaStats(statsParkiStatement, gameId, 1, item);
                                }
                            }
                        }
                    }

                    mSQLiteDatabase.setTransactionSuccessful();

                    Cursor cursor = null;
                    try {
                        cursor = mSQLiteDatabase.rawQuery("SELECT gra_id FROM stats_parki WHERE gra_id = ? LIMIT 1", new String[]{"" + gameId});
                        return cursor != null && cursor.moveToFirst();
                    } catch (SQLiteException e) {
                        CommonUtilities.logException(e, TAG);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } catch (SQLiteException | JSONException | IllegalStateException e) {
                    CommonUtilities.logException(e, TAG);
                } finally {
                    statsParkiStatement.close();
                    mSQLiteDatabase.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            CommonUtilities.logException(e, TAG);
        }

        return false;
    }

    /**
     * Reads the stored kumulacja_kwota of one game. It returns 0 when the game is missing, and
     * also when the column is NULL, because getLong reads NULL as 0. updateKumulacja therefore
     * treats an unset amount as 0.
     */
    public static long getKumulacjaKwota(ContentResolver contentResolver, int gameId) {
        long kwota = 0;

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameUri,
                    new String[]{"kumulacja_kwota"},
                    "_id = ?", new String[]{"" + gameId}, null);

            if (cursor != null && cursor.moveToNext()) {
                kwota = cursor.getLong(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return kwota;
    }

    /**
     * Returns the names of games with kalkulator = 1. When the ukryj_stare_gry setting is on, it
     * leaves out games whose ostatnie_losowanie is already in the past. A null sortOrder falls
     * back to nazwa ASC, and any other value is passed through as given.
     */
    @NonNull
    public static List<String> getGraNamesSorted(Context context, ContentResolver contentResolver, String sortOrder) {
        List<String> gry = new ArrayList<>();

        boolean ukryjStareGry = CommonUtilities.isSettingEnabled(context, "prefs.list.ukryj_stare_gry");

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.gameUri,
                    new String[]{"nazwa"},
                    "kalkulator = ?" + (ukryjStareGry ? " AND (ostatnie_losowanie IS NULL OR ostatnie_losowanie >= ?)" : ""),
                    ukryjStareGry ? new String[]{"1", "" + System.currentTimeMillis()} : new String[]{"1"},
                    sortOrder == null ? "nazwa ASC" : sortOrder);
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    gry.add(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return gry;
    }

    /**
     * Binds one JSON triple to the 13-parameter stats_trojki insert and executes it. The keys l1,
     * l2 and l3 are required, and getLong throws JSONException when one is missing. wyst and powt
     * default to 0. The other optional keys use -1 to mean absent, which becomes SQL NULL.
     */
    public static void bindTrojkaStats(@NonNull SQLiteStatement triplesStatement, int gameId, int plus, JSONObject jItem) throws SQLiteException, JSONException {
        // clearBindings drops the previous row's values before new ones are bound. Every slot is
        // then bound again below, with a value or NULL.
        triplesStatement.clearBindings();
        triplesStatement.bindLong(1, gameId);
        triplesStatement.bindLong(2, plus);
        // org.json's getLong also accepts a numeric string and converts it, so "12" binds as 12.
        triplesStatement.bindLong(3, jItem.getLong("l1"));
        triplesStatement.bindLong(4, jItem.getLong("l2"));
        triplesStatement.bindLong(5, jItem.getLong("l3"));
        triplesStatement.bindLong(6, jItem.optLong("wyst", 0));

        // Negative values are treated the same as missing ones. For example, odsm -3 is stored as
        // NULL.
        long odstepMax = jItem.optLong("odsm", -1);
        if (odstepMax >= 0) {
            triplesStatement.bindLong(7, odstepMax);
        } else {
            triplesStatement.bindNull(7);
        }

        double oSrednie = jItem.optDouble("odss", -1);
        if (oSrednie >= 0) {
            triplesStatement.bindDouble(8, oSrednie);
        } else {
            triplesStatement.bindNull(8);
        }

        long oObecny = jItem.optLong("odso", -1);
        if (oObecny >= 0) {
            triplesStatement.bindLong(9, oObecny);
        } else {
            triplesStatement.bindNull(9);
        }

        // ostw is in seconds. A value of 120 becomes 120000 ms, is shifted by convertToLocalTime,
        // and is divided by 1000. The Date returns that number unchanged, so the bound value is
        // the shifted time in whole seconds.
        long wystOst = jItem.optLong("ostw", -1);
        if (wystOst >= 0) {
            wystOst = wystOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(wystOst) / 1000);
            triplesStatement.bindLong(10, date.getTime());
        } else {
            triplesStatement.bindNull(10);
        }

        triplesStatement.bindLong(11, jItem.optLong("powt", 0));

        long powtOst = jItem.optLong("powto", -1);
        if (powtOst >= 0) {
            powtOst = powtOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(powtOst) / 1000);
            triplesStatement.bindLong(12, date.getTime());
        } else {
            triplesStatement.bindNull(12);
        }

        // With a null fallback, optString returns null only when hist is absent. A JSON null value
        // comes back as the text "null" and is stored as such.
        String historia = jItem.optString("hist", null);
        if (historia != null) {
            triplesStatement.bindString(13, historia);
        } else {
            triplesStatement.bindNull(13);
        }

        // Runs the insert for this row. The next call clears and rebinds the statement before
        // executing again.
        triplesStatement.execute();
    }

    /**
     * Loads a kupon row. When loadKuponZaklady is true, it also attaches the kupon's bets, ordered
     * by _id, through Kupon.loadBets. A missing kupon, or a null cursor, gives an empty Kupon.
     */
    @NonNull
    public static Kupon getKuponWithDetails(ContentResolver contentResolver, long id, boolean loadKuponZaklady) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"_id",
                            "gra_id",
                            "termin_gra",
                            "termin_gra_do",
                            "ilosc_gier",
                            "opcja_stawka",
                            "opcja_plus",
                            "skreslenia",
                            "suma_kwota",
                            "kupon_cena",
                            "termin",
                            "super_szansa",
                            "suma_kwota_ss"},
                    "_id = ? ", new String[]{"" + id}, null);

            if (cursor != null && cursor.moveToNext()) {
                if (!loadKuponZaklady) {
                    return new Kupon(cursor);
                } else {
                    Kupon kupon = new Kupon(cursor);
                    Cursor cursor2 = null;
                    try {
                        try {
                            // The kupon cursor is closed as soon as the Kupon is built, before the
                            // bet query. The outer finally then skips it because of its isClosed
                            // check.
                            cursor.close();
                            cursor2 = contentResolver.query(
                                    MyContentProvider.couponBetUri,
                                    new String[]{"_id",
                                            "kupon_id",
                                            "wartosc",
                                            "wartosc_special",
                                            "suma_kwota",
                                            "zaklad_cena"},
                                    "kupon_id = ? ",
                                    new String[]{"" + kupon.couponId}, "_id");
                        } catch (SQLiteException e) {
                            // If the bet query fails, cursor2 stays null and loadBets still runs,
                            // with null as its argument.
                            Log.w(TAG, e.getLocalizedMessage());
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        kupon.loadBets(cursor2);
                    } finally {
                        if (cursor2 != null && !cursor2.isClosed()) {
                            cursor2.close();
                        }
                    }

                    return kupon;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return new Kupon();
    }

    /**
     * Pair version of bindTrojkaStats. With one number column fewer, each later parameter index is
     * one lower. The same -1-to-NULL rule and seconds conversion apply.
     */
    public static void bindParaStats(@NonNull SQLiteStatement parkiStatement, int gameId, int plus, JSONObject jItem) throws SQLiteException, JSONException {
        parkiStatement.clearBindings();
        parkiStatement.bindLong(1, gameId);
        parkiStatement.bindLong(2, plus);
        parkiStatement.bindLong(3, jItem.getLong("l1"));
        parkiStatement.bindLong(4, jItem.getLong("l2"));
        parkiStatement.bindLong(5, jItem.optLong("wyst", 0));

        long odstepMax = jItem.optLong("odsm", -1);
        if (odstepMax >= 0) {
            parkiStatement.bindLong(6, odstepMax);
        } else {
            parkiStatement.bindNull(6);
        }

        double oSrednie = jItem.optDouble("odss", -1);
        if (oSrednie >= 0) {
            parkiStatement.bindDouble(7, oSrednie);
        } else {
            parkiStatement.bindNull(7);
        }

        long oObecny = jItem.optLong("odso", -1);
        if (oObecny >= 0) {
            parkiStatement.bindLong(8, oObecny);
        } else {
            parkiStatement.bindNull(8);
        }

        long wystOst = jItem.optLong("ostw", -1);
        if (wystOst >= 0) {
            wystOst = wystOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(wystOst) / 1000);
            parkiStatement.bindLong(9, date.getTime());
        } else {
            parkiStatement.bindNull(9);
        }

        parkiStatement.bindLong(10, jItem.optLong("powt", 0));

        long powtOst = jItem.optLong("powto", -1);
        if (powtOst >= 0) {
            powtOst = powtOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(powtOst) / 1000);
            parkiStatement.bindLong(11, date.getTime());
        } else {
            parkiStatement.bindNull(11);
        }

        String historia = jItem.optString("hist", null);
        if (historia != null) {
            parkiStatement.bindString(12, historia);
        } else {
            parkiStatement.bindNull(12);
        }

        parkiStatement.execute();
    }

    /**
     * Recomputes a kupon's price and stores it, and stores a one-bet price on each of its bets.
     * The steps are: count the bets, load the Gra, pass it through applyLatestVersion with the
     * kupon date, work out the extra crosses for system games, then call calculateCost twice. It
     * returns the full kupon price.
     */
    public static BigDecimal recalculateKupon(ContentResolver contentResolver, Kupon kupon) {
        // countKuponZaklady returns a long, and it is cast to int for calculateCost.
        int gamesCount = (int) countKuponZaklady(contentResolver, kupon.couponId);
        Gra gra = getGraById(contentResolver, kupon.gameId);

        CommonUtilities.applyLatestVersion(contentResolver, gra, kupon.gameDate);

        int extraKrzyzyki = 0;
        // Only when system is 1 do crossings above typesCount count as extras. For example,
        // crossings 8 with typesCount 6 gives 2, while 5 gives 0, never a negative number.
        if (gra.system == 1) {
            if (kupon.crossings > gra.typesCount)
                extraKrzyzyki = kupon.crossings - gra.typesCount;
        }

        // The full price uses the real bet count and includes the kupon's superChance option.
        BigDecimal price = DefaultGra.calculateCost(
                gra,
                gamesCount,
                kupon.plusOption == 1,
                extraKrzyzyki,
                kupon.stakeOption,
                kupon.gameCount,
                kupon.superChance);

        ContentValues contentValues = new ContentValues();
        // The price is stored as a double, so kupon_cena keeps the number but not the BigDecimal
        // scale.
        contentValues.put("kupon_cena", price.doubleValue());
        contentResolver.update(MyContentProvider.couponUri, contentValues,
                "_id = ? ",
                new String[]{"" + kupon.couponId});

        // The per-bet price passes 1 bet and null for superChance, so the super_szansa cost stays
        // out of zaklad_cena. The same value is written to every bet of the kupon.
        BigDecimal zakladPrice = DefaultGra.calculateCost(
                gra,
                1,
                kupon.plusOption == 1,
                extraKrzyzyki,
                kupon.stakeOption,
                kupon.gameCount,
                null);

        contentValues = new ContentValues();
        contentValues.put("zaklad_cena", zakladPrice.doubleValue());
        contentResolver.update(MyContentProvider.couponBetUri, contentValues,
                "kupon_id = ? ",
                new String[]{"" + kupon.couponId});

        return price;
    }

    /**
     * Ranks a game's triples by ilosc_wystapien descending and keys them 1, 2, 3 and so on, so key
     * 1 holds the most frequent triple. plus selects the rows stored with plus 1 or plus 0. The
     * order of tied counts is up to the database.
     */
    public static SparseArray<TrojkiItem> getTrojkiItems(ContentResolver contentResolver, int gameId, boolean plus) {
        SparseArray<TrojkiItem> trojki = new SparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsTriplesUri,
                    new String[]{"liczba1",
                            "liczba2",
                            "liczba3",
                            "wyst_ost",
                            "ilosc_wystapien"},
                    "gra_id = ? AND plus = ? ",
                    new String[]{"" + gameId, plus ? "1" : "0"}, "ilosc_wystapien DESC");
            if (cursor != null) {
                int position = 1;
                // position advances together with moveToNext in the loop header, so keys run
                // without gaps from 1 to the row count.
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext(), position++) {
                    trojki.put(position, new TrojkiItem(cursor));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return trojki;
    }

    /**
     * Pair counterpart of getTrojkiItems. It uses the same ranking by ilosc_wystapien, with keys
     * starting at 1.
     */
    public static SparseArray<ParkiItem> getParkiItems(ContentResolver contentResolver, int gameId, boolean plus) {
        SparseArray<ParkiItem> pary = new SparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsPairsUri,
                    new String[]{"liczba1",
                            "liczba2",
                            "wyst_ost",
                            "ilosc_wystapien"},
                    "gra_id = ? AND plus = ? ",
                    new String[]{"" + gameId, plus ? "1" : "0"}, "ilosc_wystapien DESC");
            if (cursor != null) {
                int position = 1;
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext(), position++) {
                    pary.put(position, new ParkiItem(cursor));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return pary;
    }

    /**
     * Looks on the same kupon for another bet with identical wartosc and wartosc_special, ignoring
     * the bet exceptId. It returns that bet's _id, or null when none exists.
     */
    @Nullable
    public static Long findKuponZakladId(ContentResolver contentResolver, String numbers, String numbersSpecial, long kuponId, long exceptId) {
        Long kuponZakladId = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponBetUri,
                    new String[]{"_id"},
                    "kupon_id = ? " +
                            "AND wartosc" + (numbers != null ? " = ?" : " IS NULL AND '1' = ?") +
                            " AND wartosc_special" + (numbersSpecial == null ? " IS NULL AND '1' = ?" : " = ?") +
                            " AND _id <> ?",
                    new String[]{"" + kuponId, numbers != null ? numbers : "1", numbersSpecial != null ? numbersSpecial : "1", "" + exceptId}, null);
            if (cursor != null && cursor.moveToNext()) {
                kuponZakladId = cursor.getLong(0);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return kuponZakladId;
    }

    /**
     * Returns the bets of a game from kupon_zaklad_gra whose termin_gra to termin_gra_do range
     * includes kuponDate and that have no matching wynik_zaklad row. When wynikId is not 0, only
     * an evaluation for that result counts, so bets evaluated only against other results are still
     * returned. A null database gives an empty array, and SQLite errors are logged.
     */
    @NonNull
    public static KuponZaklad[] getKuponyZakladyForGra(SQLiteDatabase mSQLiteDatabase, int gameId, long kuponDate, long wynikId) {
        ArrayList<KuponZaklad> zaklady = new ArrayList<>();

        if (mSQLiteDatabase != null) {
            Cursor cursor = null;
            try {
                // wynikId is placed into the join condition as a number, not bound. Putting it in
                // ON rather than in WHERE is what lets evaluations for other results be ignored.
                cursor = mSQLiteDatabase.rawQuery("SELECT kz.* FROM kupon_zaklad_gra kz LEFT JOIN wynik_zaklad wz ON (kz._id = wz.kupon_zaklad_id" + (wynikId != 0 ? " AND wz.wynik_id = " + wynikId : "") + ") WHERE wz._id IS NULL AND kz.gra_id = ? AND ? BETWEEN kz.termin_gra AND kz.termin_gra_do", new String[]{"" + gameId, "" + kuponDate});

                if (cursor != null) {
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                        zaklady.add(new KuponZaklad(cursor));
                    }
                }
            } catch (SQLiteException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return zaklady.toArray(new KuponZaklad[zaklady.size()]);
    }

    /**
     * Loads the results whose _id is in wynikIds, keyed by _id. A null or empty array becomes IN
     * (0), which returns nothing unless a result with id 0 exists.
     */
    @NonNull
    public static LongSparseArray<Wynik> getWynikiByIds(ContentResolver contentResolver, Long[] wynikIds) {
        LongSparseArray<Wynik> wyniki = new LongSparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.resultUri,
                    new String[]{"_id",
                            "gra_id",
                            "termin",
                            "wyniki",
                            "wyniki_plus",
                            "wyniki2",
                            "wyniki2_plus",
                            "glowna_wygrana",
                            "super_szansa"},
                    "_id IN (" + (wynikIds != null && wynikIds.length > 0 ? TextUtils.join(",", wynikIds) : "0") + ") ", null, null);

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    // _id is found with getColumnIndex here, while other methods use its position.
                    // Both work, because _id is first in the projection.
                    wyniki.put(cursor.getLong(cursor.getColumnIndex("_id")), new Wynik(cursor));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return wyniki;
    }

    /**
     * Returns the results of one game whose termin lies between dateFrom and dateTo inclusive. No
     * sort is given, so they come in provider order.
     */
    @NonNull
    public static Wynik[] getWynikiInRange(ContentResolver contentResolver, long gameId, long dateFrom, long dateTo) {
        List<Wynik> wynikList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.resultUri,
                    new String[]{"_id",
                            "gra_id",
                            "termin",
                            "wyniki",
                            "wyniki_plus",
                            "wyniki2",
                            "wyniki2_plus",
                            "glowna_wygrana",
                            "super_szansa"},
                    "gra_id = ? "
                            + "AND termin BETWEEN ? AND ? ",
                    new String[]{"" + gameId, "" + dateFrom, "" + dateTo}, null);
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    wynikList.add(new Wynik(cursor));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return wynikList.toArray(new Wynik[0]);
    }

    /**
     * Returns the _id of each row in couponUri that matches the game, termin_gra and ilosc_gier,
     * along with the option filters below. The array is empty, never null, when nothing matches.
     */
    @NonNull
    public static Long[] findKuponZakladIds(ContentResolver contentResolver, long gameId, long termin, int gameCount, int plusOption, int stakeOption, Integer numberCount) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"_id"},
                    "gra_id = ? AND termin_gra = ? AND ilosc_gier = ? AND " +
                            (plusOption != -1 ? "opcja_plus = ?" : " 'null' = ?") + " AND " +
                            (stakeOption != -1 ? "opcja_stawka = ?" : " 'null' = ?") + " AND " +
                            (numberCount != null ? "ile_liczb = ?" : " 'null' = ? AND ile_liczb IS NULL"),
                    new String[]{"" + gameId, "" + termin, "" + gameCount, plusOption != -1 ? "" + plusOption : "null", stakeOption != -1 ? "" + stakeOption : "null", numberCount != null ? "" + numberCount : "null"},
                    null);

            if (cursor != null) {
                ArrayList<Long> tmpIds = new ArrayList<>();
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    tmpIds.add(cursor.getLong(0));
                }
                return tmpIds.toArray(new Long[0]);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Only reached when the cursor is null. An empty result returns an empty array from the
        // branch above.
        return new Long[0];
    }

    /**
     * Counts unread messages and stores the count as text under internal.settings.numberMsg. It
     * then sets the launcher badge to that count, or clears it when the count is 0. A context
     * implementing OnHeadlineSelectedListener supplies its own SharedPreferences; otherwise the
     * default ones are used. Null settings skip everything.
     */
    public static void updateUnreadBadge(Context context) {
        Cursor cursor = null;
        try {
            SharedPreferences settings = null;
            if (context instanceof OnHeadlineSelectedListener) {
                settings = ((OnHeadlineSelectedListener) context).getSettings();
            } else {
                settings = PreferenceManager.getDefaultSharedPreferences(context);
            }

            if (settings != null) {
                ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(MyContentProvider.messageUri,
                        new String[]{"COUNT(_id)"},
                        "nieodczytana = 1",
                        null, null);

                int count = 0;
                // The isNull test covers a NULL aggregate value. COUNT itself returns 0 when there
                // are no unread rows.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    count = cursor.getInt(0);
                }

                // apply writes asynchronously. Readers in the same process see the new value at
                // once, but the disk copy may be written later.
                settings.edit().putString("internal.settings.numberMsg", "" + count).apply();

                if (count > 0) {
                    BadgeUtils.updateBadge(context, count);
                } else {
                    BadgeUtils.resetBadge(context);
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Parses the server text as JSON and passes it to saveWyniki. A null response, or a
     * JSONException from either the parse or saveWyniki, dismisses the progress dialog and returns
     * an empty map.
     */
    @NonNull
    public static LongSparseArray<Wynik> parseWynikiResponse(Context context, String response, final MaterialDialog progress, Activity activity, boolean refresh) {
        if (response != null) {
            try {
                JSONObject jObj = new JSONObject(response);
                return GlobalDAO.saveWyniki(context, jObj, progress, activity, refresh);
            } catch (JSONException e) {
                Log.d(TAG, "Couldn't successfully parse the JSON response!");
            }
        }
        if (progress != null) {
            progress.dismiss();
        }
        return new LongSparseArray<>();
    }

    /**
     * Stores draw results from a server JSON object. When result equals okStatusName, it parses
     * each item of wyniki into a Wynik with its prizes. It then clears stale rows, inserts the
     * results and prizes and recomputes glowna_wygrana in one transaction. Finally it notifies
     * observers, dismisses the progress dialog and starts the widget update. Any other status
     * shows the server message for msgId and returns an empty map. The returned map holds every
     * item that parsed, including results already stored.
     */
    @NonNull
    public static LongSparseArray<Wynik> saveWyniki(Context context, JSONObject jObj, final MaterialDialog progress, Activity activity, boolean refresh) throws JSONException {

        LongSparseArray<Wynik> wyniki = new LongSparseArray<>();
        List<String> tmpIds = new ArrayList<>();
        // getString throws JSONException when result is missing. The exception propagates to the
        // caller, and parseWynikiResponse catches it.
        String res = jObj.getString("result");
        if (CommonVariables.okStatusName.equals(res)) {
            final JSONArray jArray = jObj.getJSONArray("wyniki");

            final int size = jArray.length();

            boolean showProgress = progress != null;
            if (showProgress) {
                if (activity != null && !activity.isFinishing()) {
                    // Progress updates are posted to the UI thread when a live activity is given.
                    // Otherwise they run on the calling thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progress.setProgress(0);
                        }
                    });
                } else {
                    progress.setProgress(0);
                }
            }

            for (int i = 0; i < size; i++) {
                JSONObject objItem = jArray.getJSONObject(i);

                try {
                    long id = objItem.getLong("id");
                    // The id is recorded in tmpIds before the rest of the item is read. tmpIds
                    // later decides which ids are deleted, compared and inserted.
                    tmpIds.add("" + id);
                    int gameId = objItem.getInt("gra_id");
                    long termin = objItem.getLong("termin");
                    // termin arrives in seconds. For example, 100 becomes 100000 ms, is shifted by
                    // convertToLocalTime and is divided back, so the Date holds seconds. That is
                    // why the insert below multiplies date.getTime() by 1000, and why
                    // checkKuponyForWins scales small dates up.
                    termin = termin * 1000;
                    Date data = new Date(CommonUtilities.convertToLocalTime(termin) / 1000);

                    String wynikiValue;
                    // isNull is true both for a JSON null and for a missing key, so either case
                    // stores an empty string.
                    if (objItem.isNull("wyniki")) {
                        wynikiValue = "";
                    } else {
                        wynikiValue = objItem.getString("wyniki");
                    }

                    String wyniki_plus;
                    if (objItem.isNull("wyniki_plus")) {
                        wyniki_plus = "";
                    } else {
                        wyniki_plus = objItem.getString("wyniki_plus");
                    }

                    String wyniki2;
                    if (objItem.isNull("wyniki2")) {
                        wyniki2 = "";
                    } else {
                        wyniki2 = objItem.getString("wyniki2");
                    }

                    String wyniki2_plus;
                    if (objItem.isNull("wyniki2_plus")) {
                        wyniki2_plus = "";
                    } else {
                        wyniki2_plus = objItem.getString("wyniki2_plus");
                    }

                    int glowna_wygrana = objItem.getInt("glowna_wygrana");
                    // super_szansa stays null for a JSON null, because optString would otherwise
                    // return the text "null".
                    String superChance = objItem.isNull("super_szansa") ? null : objItem.optString("super_szansa", null);

                    final Wynik wynik = new Wynik(
                            id,
                            gameId,
                            data,
                            wynikiValue,
                            wyniki_plus,
                            wyniki2,
                            wyniki2_plus,
                            glowna_wygrana,
                            superChance
                    );
                    // Prizes are keyed by their own id, so if an id repeats in the response only
                    // the last prize is kept.
                    wynik.winnings = new LongSparseArray<>();

                    //parse all wins
                    JSONArray jWin = objItem.getJSONArray("wygrana");
                    int winnerSize = jWin.length();

                    for (int x = 0; x < winnerSize; x++) {
                        JSONObject jWinner = jWin.getJSONObject(x);

                        // A czy_plus value of 1 becomes true, and any other number becomes false.
                        Wygrana winner = new Wygrana(
                                jWinner.getLong("id"),
                                id,
                                jWinner.getInt("stopien"),
                                jWinner.getInt("ile_liczb"),
                                jWinner.getInt("ilosc_wygranych"),
                                BigDecimal.valueOf(jWinner.getDouble("kwota")),
                                jWinner.getInt("czy_plus") == 1
                        );
                        wynik.winnings.put(
                                jWinner.getLong("id"),
                                winner
                        );
                    }

                    wyniki.put(
                            id,
                            wynik
                    );

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            List<Long> wynikiWithWinners = new ArrayList<>();

            try {
                SQLiteDatabase mSQLiteDatabase = MySQLiteHelper.getInstance(context).getWritableDatabase();

                if (mSQLiteDatabase != null) {

                    // With refresh, the stored evaluations and result rows for every received id
                    // are deleted first, so all of those results are inserted again below.
                    if (refresh) {
                        mSQLiteDatabase.beginTransaction();
                        mSQLiteDatabase.execSQL("DELETE FROM wynik_zaklad WHERE wynik_id IN (" + TextUtils.join(",", tmpIds) + ")");
                        mSQLiteDatabase.execSQL("DELETE FROM wynik WHERE _id IN (" + TextUtils.join(",", tmpIds) + ")");

                        mSQLiteDatabase.setTransactionSuccessful();
                        mSQLiteDatabase.endTransaction();
                    } else if (tmpIds.size() > 0) {

                        Cursor cursor = null;
                        try {
                            // Without refresh, each received id already stored is looked up with
                            // its prize count. Every id found goes into wynikiWithWinners, so its
                            // wynik row is not inserted again. If the stored count differs from
                            // the parsed one, that result's prizes and evaluations are deleted and
                            // it stays in tmpIds. For example, 3 stored prizes against 5 received
                            // means all 5 are inserted again.
                            cursor = mSQLiteDatabase.rawQuery("SELECT w._id, COUNT(x._id) AS licz FROM wynik w LEFT JOIN wygrana x ON (w._id=x.wynik_id) WHERE w._id IN (" + TextUtils.join(",", tmpIds) + ") GROUP BY w._id", new String[]{});

                            if (cursor != null) {
                                mSQLiteDatabase.beginTransaction();

                                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                                    long wynikId = cursor.getLong(0);
                                    wynikiWithWinners.add(wynikId);
                                    if (cursor.getInt(1) != wyniki.get(wynikId).winnings.size()) {
                                        try {
                                            mSQLiteDatabase.execSQL("DELETE FROM wygrana WHERE wynik_id = " + wynikId);
                                            mSQLiteDatabase.execSQL("DELETE FROM wynik_zaklad WHERE wynik_id = " + wynikId);
                                        } catch (SQLiteException e) {
                                            Log.w(TAG, e.getLocalizedMessage());
                                        }
                                    } else {
                                        // Removing the id from tmpIds skips this result in the
                                        // insert phase. The String argument selects
                                        // remove(Object), so the matching text is removed, not an
                                        // element at an index.
                                        tmpIds.remove("" + wynikId);
                                    }
                                }

                                mSQLiteDatabase.setTransactionSuccessful();
                                mSQLiteDatabase.endTransaction();
                            }

                        } catch (SQLiteException e) {
                            Log.w(TAG, e.getLocalizedMessage());
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }

                    // A separate transaction covers every insert and update below. It commits only
                    // if no SQLiteException is thrown before setTransactionSuccessful.
                    mSQLiteDatabase.beginTransaction();

                    SQLiteStatement statWyniki = null, statWygrana = null, statUpdate = null;
                    try {
                        statWyniki = mSQLiteDatabase.compileStatement("INSERT INTO wynik (_id, gra_id, termin, wyniki, wyniki_plus, wyniki2, wyniki2_plus, glowna_wygrana, super_szansa) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        statWygrana = mSQLiteDatabase.compileStatement("INSERT INTO wygrana (wynik_id, stopien, ile_liczb, ilosc_wygranych, kwota, czy_plus, _id) VALUES (?, ?, ?, ?, ?, ?, ?)");
                        statUpdate = mSQLiteDatabase.compileStatement("UPDATE wynik SET glowna_wygrana = ? WHERE _id = ?");

                        if (statWyniki != null) {
                            int count = wyniki.size();
                            for (int i = 0; i < count; i++) {
                                long wynikId = wyniki.keyAt(i);
                                // Only ids still in tmpIds are written: new results, every
                                // received result when refresh is set, and stored results whose
                                // prize count changed.
                                if (tmpIds.contains("" + wynikId)) {
                                    Wynik wynik = wyniki.get(wynikId);
                                    if (wynik != null) {
                                        if (!wynikiWithWinners.contains(wynikId)) {
                                            statWyniki.clearBindings();
                                            statWyniki.bindLong(1, wynik.id);
                                            statWyniki.bindLong(2, wynik.gameId);
                                            // date holds seconds, as noted above, so multiplying
                                            // by 1000 stores termin in milliseconds.
                                            statWyniki.bindLong(3, wynik.date.getTime() * 1000);
                                            statWyniki.bindString(4, wynik.resultsText);
                                            statWyniki.bindString(5, wynik.resultsPlusText);
                                            if (wynik.results2Text == null) {
                                                statWyniki.bindNull(6);
                                            } else {
                                                statWyniki.bindString(6, wynik.results2Text);
                                            }
                                            if (wynik.results2PlusText == null) {
                                                statWyniki.bindNull(7);
                                            } else {
                                                statWyniki.bindString(7, wynik.results2PlusText);
                                            }
                                            statWyniki.bindLong(8, wynik.mainWin);
                                            if (wynik.superChance != null) {
                                                statWyniki.bindString(9, wynik.superChance);
                                            } else {
                                                statWyniki.bindNull(9);
                                            }
                                            statWyniki.execute();
                                        }

                                        boolean hasMainWin = false;
                                        int winnersCount = wynik.winnings.size();
                                        Wygrana winner;
                                        for (int a = 0; a < winnersCount; a++) {
                                            winner = wynik.winnings.valueAt(a);

                                            statWygrana.clearBindings();
                                            statWygrana.bindLong(1, wynik.id);
                                            statWygrana.bindLong(2, winner.degree);
                                            statWygrana.bindLong(3, winner.numbersCount);
                                            statWygrana.bindLong(4, winner.winnersCount);
                                            statWygrana.bindDouble(5, winner.amount.doubleValue());
                                            statWygrana.bindLong(6, winner.plus ? 1 : 0);
                                            statWygrana.bindLong(7, winner.id);
                                            statWygrana.execute();

                                            // The main-prize test uses stopien 0 when gameId is 5
                                            // and stopien 1 for other games. Only non-plus prizes
                                            // with at least one winner count, and once one
                                            // qualifies the flag stays set.
                                            if (!hasMainWin && !winner.plus && winner.winnersCount > 0) {
                                                if ((winner.degree == 0 && wynik.gameId == 5)
                                                        || (winner.degree == 1 && wynik.gameId != 5)) {
                                                    hasMainWin = true;
                                                }
                                            }
                                        }

                                        statUpdate.clearBindings();
                                        // This value replaces the glowna_wygrana that came in the
                                        // JSON. It is 1 when a qualifying prize exists, 0 when
                                        // prizes exist but none qualifies, and -1 when the result
                                        // has no prize rows. For example, for game 3, a stopien 1
                                        // prize with 0 winners and a stopien 2 prize with 4
                                        // winners give 0.
                                        statUpdate.bindLong(1, winnersCount > 0 ? (hasMainWin ? 1 : 0) : -1);
                                        statUpdate.bindLong(2, wynik.id);
                                        statUpdate.execute();
                                    }
                                }

                                if (showProgress) {
                                    // Progress is (i + 1) * 100 / size with integer division. For
                                    // example, the 3rd of 8 items gives 37.
                                    final int progr = ((i + 1) * 100 / size);
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                progress.setProgress(progr);
                                            }
                                        });
                                    } else {
                                        progress.setProgress(progr);
                                    }
                                }
                            }
                        }
                        mSQLiteDatabase.setTransactionSuccessful();
                    } catch (SQLiteException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    } finally {

                        // The statements are closed before endTransaction, whether the batch
                        // succeeded or not.
                        if (statWyniki != null)
                            statWyniki.close();
                        if (statWygrana != null)
                            statWygrana.close();
                        if (statUpdate != null)
                            statUpdate.close();

                        mSQLiteDatabase.endTransaction();
                    }

                }
            } catch (SQLiteException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

            // The writes above go straight to the database rather than through the provider, so
            // observers of the result and prize URIs are notified explicitly.
            if (context != null && context.getContentResolver() != null) {
                context.getContentResolver().notifyChange(MyContentProvider.resultUri, null);
                context.getContentResolver().notifyChange(MyContentProvider.winUri, null);
            }

            if (showProgress) {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progress.dismiss();
                        }
                    });
                } else {
                    progress.dismiss();
                }
            }

            // The widget update service is started only when at least one result was parsed. It
            // receives the ids of every WynikWidgetProvider widget. startForegroundService
            // requires that service to call startForeground soon after it starts on newer Android
            // versions.
            if (context != null && wyniki.size() > 0) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context, WynikWidgetProvider.class);

                Intent updateIntent = new Intent(context, WynikWidgetProvider.UpdateWidgetService.class);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(thisWidget));
                updateIntent.setAction("DO NOTHING ACTION");
                ContextCompat.startForegroundService(context, updateIntent);
            }

            return wyniki;
        } else {
            // msgId defaults to 0 when it is absent. Nothing is shown if getServerErrorMessage
            // returns empty text.
            int msgId = jObj.optInt("msgId", 0);
            String errorMsg = CommonUtilities.getServerErrorMessage(context, msgId);
            if (!TextUtils.isEmpty(errorMsg)) {
                CommonUtilities.showMessage(context, errorMsg);
            }
            return new LongSparseArray<>();
        }
    }

    /**
     * Copies the values of the map from saveWyniki into an array in key order and passes it to
     * checkKuponyForWins. A null map does nothing, not even a progress update.
     */
    public static void checkWynikiForWins(Context context, ContentResolver contentResolver, LongSparseArray<Wynik> wynikSparseArray, final MaterialDialog progress) {
        if (wynikSparseArray != null) {
            int size = wynikSparseArray.size();
            Wynik[] wyniki = new Wynik[size];
            for (int i = 0; i < size; i++) {
                wyniki[i] = wynikSparseArray.get(wynikSparseArray.keyAt(i));
            }

            checkKuponyForWins(context, contentResolver, wyniki, progress);
        }
    }

    /**
     * Returns true only when the query finds no bet of the kupon that lacks a prize row through
     * its evaluations. A kupon with no bets also returns true. A null database, or an SQLite
     * error, returns false.
     */
    public static boolean hasUnpaidWins(Context context, long kuponId) {
        try {
            SQLiteDatabase mSQLiteDatabase = MySQLiteHelper.getInstance(context).getReadableDatabase();

            if (mSQLiteDatabase != null) {
                Cursor cursor = null;
                try {
                    cursor = mSQLiteDatabase.rawQuery("SELECT 1 FROM kupon_zaklad kz LEFT JOIN wynik_zaklad wz ON (kz._id=wz.kupon_zaklad_id) LEFT JOIN wygrana w ON (wz.wynik_id=w.wynik_id) WHERE kz.kupon_id = ? AND w._id IS NULL", new String[]{"" + kuponId});
                    return cursor != null && !cursor.moveToNext();

                } catch (SQLiteException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteException e2) {
            Log.w(TAG, e2.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Evaluates open bets against results. For each non-null Wynik it gets the game's bets whose
     * date range covers the draw and that have no evaluation for this result. For each bet it
     * builds a DefaultGra, evaluates it and saves it, and it recomputes the super_szansa sum once
     * per kupon. It then notifies resultBetUri observers and, if any bet was evaluated, calls
     * notifyWinnings with those bet ids and the ids of all checked results.
     */
    public static void checkKuponyForWins(Context context, final ContentResolver contentResolver, Wynik[] wyniki, final MaterialDialog progress) {
        ArrayList<Long> wynikiToCheck = new ArrayList<>();
        boolean showProgress = progress != null;

        if (showProgress) {
            // Progress goes through runOnUiThread only when the context is an Activity that is not
            // finishing. Otherwise the dialog is updated on the calling thread.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setProgress(0);
                    }
                });
            } else {
                progress.setProgress(0);
            }
        }

        if (wyniki != null) {
            int a = 0;
            int progr = 0;
            int size = wyniki.length;

            try {
                SQLiteDatabase mSQLiteDatabase = MySQLiteHelper.getInstance(context).getReadableDatabase();

                if (mSQLiteDatabase != null) {
                    ArrayList<Long> kuponZakladIds = new ArrayList<>();
                    ArrayList<Long> kuponIds = new ArrayList<>();
                    for (Wynik wynik : wyniki) {
                        if (wynik != null) {
                            wynikiToCheck.add(wynik.id);

                            long kuponDate = wynik.date.getTime();
                            // Dates below 10000000000 are taken as seconds and scaled to
                            // milliseconds, because saveWyniki builds Wynik.date holding seconds.
                            // For example, 1000000000 becomes 1000000000000. Any millisecond time
                            // more than about 116 days after the epoch is already above the
                            // threshold.
                            if (kuponDate < 10000000000L) {
                                kuponDate = kuponDate * 1000;
                            }

                            KuponZaklad[] kuponZaklady = getKuponyZakladyForGra(mSQLiteDatabase, wynik.gameId, kuponDate, wynik.id);
                            for (KuponZaklad kuponZaklad : kuponZaklady) {
                                // A part whose text field is null passes null in place of its
                                // number array, so DefaultGra.create receives no numbers for that
                                // part.
                                DefaultGra defaultGra = DefaultGra.create(
                                        contentResolver,
                                        wynik.gameId,
                                        wynik.id,
                                        wynik.resultsText != null ? wynik.results : null,
                                        wynik.resultsPlusText != null ? wynik.resultsPlus : null,
                                        wynik.results2Text != null ? wynik.results2 : null,
                                        wynik.results2PlusText != null ? wynik.results2Plus : null,
                                        kuponZaklad.getValues(),
                                        kuponZaklad.getSpecialValues(),
                                        kuponZaklad.plusOption,
                                        kuponZaklad.stakeOption,
                                        kuponZaklad.numberCount
                                );

                                // When create returns null, the bet is neither evaluated nor
                                // reported to notifyWinnings. Its kupon is still recalculated
                                // below.
                                if (defaultGra != null) {
                                    defaultGra.evaluate();
                                    defaultGra.saveBet(kuponZaklad.id);

                                    kuponZakladIds.add(kuponZaklad.id);
                                }

                                // kuponIds makes recalculateSumaSzansa run once per kupon in each
                                // call, even when several bets or results touch the same kupon.
                                if (!kuponIds.contains(kuponZaklad.couponId)) {
                                    recalculateSumaSzansa(contentResolver, kuponZaklad.couponId);
                                    kuponIds.add(kuponZaklad.couponId);
                                }
                            }
                        }

                        // The counter also advances for null results, so the bar is driven by
                        // every array element.
                        if (showProgress) {
                            a++;
                            // Progress is posted only when the integer percentage changes. For
                            // example, with 300 results the first two steps both give 0 and post
                            // nothing, and the third posts 1.
                            int temp = (a * 100 / size);
                            if (progr != temp) {
                                progr = temp;
                                final int procent = progr;

                                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            progress.setProgress(procent);
                                        }
                                    });
                                } else {
                                    progress.setProgress(procent);
                                }
                                progr = procent;
                            }
                        }
                    }

                    // Evaluations are saved through DefaultGra.saveBet, and observers of
                    // resultBetUri are notified once after all results have been processed.
                    contentResolver.notifyChange(MyContentProvider.resultBetUri, null);

                    if (kuponZakladIds.size() > 0) {
                        notifyWinnings(context, contentResolver, mSQLiteDatabase, kuponZakladIds, wynikiToCheck);
                    }
                }
            } catch (SQLiteException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }
        }

        if (showProgress) {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setProgress(100);
                    }
                });
            } else {
                progress.setProgress(100);
            }
        }
    }

    /**
     * Turns fresh evaluations into stored totals and notifications. It sums each evaluated bet's
     * wygrana_kwota into its suma_kwota, then totals all bets of each affected kupon, adds the
     * kupon's super_szansa amount and writes the kupon's suma_kwota. A changed total triggers a
     * notification. Depending on the prefs.list.powiadom option, it then reports results without
     * prize rows, or checks hit counts of the bets listed in wyniki_zaklad_bez_wygrana.
     */
    public static void notifyWinnings(Context context, ContentResolver contentResolver, SQLiteDatabase mSQLiteDatabase, ArrayList<Long> kuponZakladIds, ArrayList<Long> wynikiIds) {
        int a;
        Long key;
        Cursor cursor = null;
        if (kuponZakladIds.size() > 0) {
            LongSparseArray<BigDecimal> kwotyZaklad = new LongSparseArray<>();
            LongSparseArray<Long> kuponZaklady = new LongSparseArray<>();
            ArrayList<Long> kuponIds = new ArrayList<>();

            try {
                // The bet ids are joined into the SQL text. kuponZakladIds holds Long values, so
                // the list contains only numbers.
                cursor = mSQLiteDatabase.rawQuery("SELECT wygrana_kwota, kupon_zaklad_id FROM wynik_zaklad WHERE kupon_zaklad_id IN (" + TextUtils.join(",", kuponZakladIds) + ")", new String[]{});

                if (cursor != null) {
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                        key = cursor.getLong(1);
                        // Every evaluated bet gets an entry starting at zero. A bet whose
                        // evaluations all paid nothing therefore still has its suma_kwota written
                        // as 0.
                        if (kwotyZaklad.get(key) == null) {
                            kwotyZaklad.put(key, BigDecimal.ZERO);
                        }
                        // Zero amounts are skipped while adding. For example, evaluations of 0,
                        // 12.5 and 3 for one bet give 15.5.
                        if (cursor.getDouble(0) != 0) {
                            kwotyZaklad.put(key, kwotyZaklad.get(key).add(BigDecimal.valueOf(cursor.getDouble(0))));
                        }
                    }
                }

            } catch (SQLiteException e) {
                Log.w(TAG, e.getLocalizedMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // aKeys collects the ids of the bets just updated. Its length later decides which
            // notification branch runs.
            int size = kwotyZaklad.size();
            Long[] aKeys = new Long[size];
            for (int i = 0; i < size; i++) {
                key = kwotyZaklad.keyAt(i);

                ContentValues contentValues = new ContentValues();
                contentValues.put("suma_kwota", kwotyZaklad.get(key).doubleValue());
                contentResolver.update(
                        MyContentProvider.couponBetUri,
                        contentValues,
                        "_id = ?",
                        new String[]{"" + key});

                aKeys[i] = key;
            }

            try {
                // Maps each updated bet to its kupon and collects the kupon ids. Repeats only make
                // the IN list longer.
                cursor = mSQLiteDatabase.rawQuery("SELECT _id, kupon_id FROM kupon_zaklad WHERE _id IN (" + TextUtils.join(",", aKeys) + ")", new String[]{});

                if (cursor != null) {
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                        kuponZaklady.put(cursor.getLong(0), cursor.getLong(1));
                        kuponIds.add(cursor.getLong(1));
                    }
                }

            } catch (SQLiteException e) {
                Log.w(TAG, e.getLocalizedMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (kuponIds.size() > 0) {
                // kwotyZaklad is rebuilt from every bet of the affected kupons, including bets not
                // evaluated in this call, so a kupon's total includes its earlier winnings.
                kwotyZaklad = new LongSparseArray<>();
                try {
                    cursor = mSQLiteDatabase.rawQuery("SELECT suma_kwota, _id, kupon_id FROM kupon_zaklad WHERE kupon_id IN (" + TextUtils.join(",", kuponIds) + ")", new String[]{});

                    if (cursor != null) {
                        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                            key = cursor.getLong(1);
                            if (kwotyZaklad.get(key) == null) {
                                kwotyZaklad.put(key, BigDecimal.ZERO);
                            }
                            if (cursor.getDouble(0) != 0) {
                                kwotyZaklad.put(key, kwotyZaklad.get(key).add(BigDecimal.valueOf(cursor.getDouble(0))));
                            }
                            kuponZaklady.put(key, cursor.getLong(2));
                        }
                    }

                } catch (SQLiteException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // Sums bet totals per kupon through the bet-to-kupon map. For example, bets of 15.5
            // and 0 on kupon 9 give 15.5.
            LongSparseArray<BigDecimal> kuponWinning = new LongSparseArray<>();
            size = kwotyZaklad.size();
            for (a = 0; a < size; a++) {
                key = kwotyZaklad.keyAt(a);
                Long k = kuponZaklady.get(key);
                if (k != null) {
                    if (kuponWinning.get(k) == null) {
                        kuponWinning.put(k, kwotyZaklad.get(key));
                    } else {
                        kuponWinning.put(k, kuponWinning.get(k).add(kwotyZaklad.get(key)));
                    }
                }
            }

            size = kuponWinning.size();
            for (a = 0; a < size; a++) {
                key = kuponWinning.keyAt(a);
                // The kupon is read before the update, so totalAmount still holds the previous
                // total when it is compared below.
                Kupon kupon = getKupon(contentResolver, key);

                double sumaKwota = kuponWinning.get(key).doubleValue();
                // The kupon's superChanceAmount, when set, is added to the bet total. For example,
                // 15.5 plus 10 gives 25.5.
                sumaKwota = sumaKwota + (kupon.superChanceAmount != null ? kupon.superChanceAmount.doubleValue() : 0);

                int inserted = updateSumaKwota(contentResolver, key, sumaKwota);
                if (inserted > 0) {
                    // A notification goes out only when the update hit a row and the new total
                    // differs from the previous one. The comparison is done on doubles.
                    if (kupon.totalAmount.doubleValue() != sumaKwota) {
                        Gra gra = getGraById(contentResolver, kupon.gameId);
                        notifyKuponWin(context, key, gra.name, kupon.createdDate, sumaKwota);
                    }
                }
            }

            // When prefs.list.powiadom is unset, the entry at index 2 of prefs_powiadom is used.
            // notifyAll means index 1. notifyWins means index 1 or 2, and notifyNoResults means
            // index 1 or 3.
            String powiadomOption = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs.list.powiadom", context.getResources().getStringArray(R.array.prefs_powiadom)[2]);
            boolean notifyAll = powiadomOption != null && powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[1]);
            boolean notifyWins = notifyAll || (powiadomOption != null && powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[2]));
            boolean notifyNoResults = notifyAll || (powiadomOption != null && powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[3]));

            // This branch runs when win notifications are off or no bet was updated. In that case,
            // for options 1 and 3, each checked result with no prize rows triggers
            // showMessageNotification. Otherwise the branch below checks the bets listed in the
            // view.
            if ((!notifyWins && !notifyAll) || aKeys.length <= 0) {
                if (notifyNoResults && wynikiIds != null && wynikiIds.size() > 0) {
                    try {
                        // DATETIME with 'unixepoch' and 'localtime' turns termin, divided from
                        // milliseconds to seconds, into local date text that is used in the
                        // message.
                        cursor = mSQLiteDatabase.rawQuery("SELECT DATETIME(w.termin/1000, 'unixepoch', 'localtime') AS termin, g.nazwa, COUNT(wyg._id) AS licz FROM gra g, wynik w LEFT JOIN wygrana wyg ON (w._id=wyg.wynik_id) WHERE w.gra_id=g._id AND w._id IN (" + TextUtils.join(",", wynikiIds) + ") GROUP BY w._id", new String[]{});

                        if (cursor != null) {
                            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                                if (cursor.getInt(2) < 1) {
                                    showMessageNotification(context, cursor.getString(1), cursor.getString(0));
                                }
                            }
                        }

                    } catch (SQLiteException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            } else {
                ArrayList<Long> noWinningsZaklad = new ArrayList<>();
                try {
                    //sprawdz czy sa zaklady bez wygranej
                    cursor = mSQLiteDatabase.rawQuery("SELECT zaklad_id FROM wyniki_zaklad_bez_wygrana WHERE zaklad_id IN (" + TextUtils.join(",", aKeys) + ")" + (wynikiIds != null && wynikiIds.size() > 0 ? " AND wynik_id IN (" + TextUtils.join(",", wynikiIds) + ")" : ""), new String[]{});

                    if (cursor != null) {
                        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                            noWinningsZaklad.add(cursor.getLong(0));
                        }
                    }

                } catch (SQLiteException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if (noWinningsZaklad.size() > 0) {
                    LongSparseArray<PowiadomItem> updateNotify = new LongSparseArray<>();
                    LongSparseArray<PowiadomItem> updateNotifyRem = new LongSparseArray<>();

                    int czy_jest_wygrana;
                    String[] plus;
                    String trafione;
                    int gra_id;

                    try {
                        // The two DATETIME pieces come from one template in which replaceFirst
                        // inserts the table alias, giving c.termin as column 4 and e.termin as
                        // column 12. Columns used below: 1 trafione, 2 trafione_plus, 3 kupon_id,
                        // 5 gra_id, 6 nazwa, 7, 8 and 9 the three min_wygrana columns, 11
                        // skreslenia, 13 trafione2.
                        cursor = mSQLiteDatabase.rawQuery("SELECT a.kupon_zaklad_id, a.trafione, a.trafione_plus, b.kupon_id, " +
                                "DATETIME(termin/1000, 'unixepoch', 'localtime') AS termin".replaceFirst("\\(termin/1000", "(c.termin/1000") +
                                ", c.gra_id, d.nazwa, d.min_wygrana_ilosc_skreslen, " +
                                "d.min_wygrana_ilosc_skreslen_plus, d.min_wygrana_ilosc_skreslen_all, d.czy_plus, " +
                                "c.skreslenia, " +
                                "DATETIME(termin/1000, 'unixepoch', 'localtime') AS termin".replaceFirst("\\(termin/1000", "(e.termin/1000") +
                                ", a.trafione2, a.trafione2_plus FROM wynik_zaklad a, kupon_zaklad b, kupon c, gra d, wynik e WHERE a.kupon_zaklad_id"
                                + "=b._id AND b.kupon_id=c._id"
                                + " AND c.gra_id=d._id AND a.wynik_id"
                                + "=e._id AND b._id IN (" + TextUtils.join(",", noWinningsZaklad) + ") AND a."
                                + "wynik_id IN (" + (wynikiIds != null && wynikiIds.size() > 0 ? TextUtils.join(",", wynikiIds) : "0") + ")", new String[]{});

                        if (cursor != null) {
                            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                                gra_id = cursor.getInt(5);

                                // Logs the kupon's creation date text (column 4) together with its
                                // gra_id for each row examined.
                                Log.i(TAG, "[TRAFIENIA]: Data utworzenia kuponu (gra_id=" + gra_id + "): " + cursor.getString(4));

                                // A row is evaluated only while its kupon has no winning entry
                                // yet. After a kupon wins, its further rows only remove any
                                // pending result notice for that kupon when notifyAll is set.
                                if (updateNotify.get(cursor.getLong(3)) == null) {
                                    String[] liczby = new String[0];
                                    String[] liczby_plus = new String[0];
                                    if (!TextUtils.isEmpty(cursor.getString(1)))
                                        liczby = cursor.getString(1).split(",");
                                    if (!TextUtils.isEmpty(cursor.getString(13)))
                                        liczby_plus = cursor.getString(13).split(",");

                                    // The hit count is the size of trafione. For gra_id 6 the
                                    // larger of trafione and trafione2 is used, and for gra_id 7
                                    // the count of trafione_plus is added. For example, gra_id 7
                                    // with trafione "3,8" and trafione_plus "5" gives 3.
                                    int liczCount = liczby.length;
                                    if (gra_id == 6 && liczby_plus.length > liczCount) {
                                        liczCount = liczby_plus.length;
                                    }
                                    if (gra_id == 7) {
                                        String[] liczbySS = new String[0];
                                        if (!TextUtils.isEmpty(cursor.getString(2)))
                                            liczbySS = cursor.getString(2).split(",");
                                        liczCount += liczbySS.length;
                                    }

                                    if (liczCount > 0) {
                                        // The threshold is column 7, or column 9 for gra_id 7. A
                                        // single value is a plain minimum: "3" wins with 3 hits.
                                        // Several values are skreslenia:minimum pairs chosen by
                                        // column 11. For example, "6:3,7:2" with skreslenia 7
                                        // needs 2 hits.
                                        String[] liczbyGry = cursor.getString((gra_id != 7) ? 7 : 9).split(",");
                                        // An empty threshold splits into one empty element. It
                                        // fails this test and the length test below, so the result
                                        // is no win.
                                        if (liczbyGry.length == 1 && !"".equals(liczbyGry[0])) {
                                            try {
                                                czy_jest_wygrana = (Integer.parseInt(liczbyGry[0]) <= liczCount) ? 1 : 0;
                                            } catch (NumberFormatException e) {
                                                czy_jest_wygrana = 0;
                                                Log.w(TAG, e.getLocalizedMessage());
                                            }
                                        } else if (liczbyGry.length > 1) {
                                            czy_jest_wygrana = 0;

                                            // skreslenia is turned into text so it can be compared
                                            // with the part of each pair before the colon.
                                            trafione = "" + cursor.getInt(11);
                                            for (String aLiczby_plus : liczbyGry) {
                                                plus = aLiczby_plus.split(":");
                                                if (plus[0].equals(trafione)) {
                                                    try {
                                                        if (Integer.parseInt(plus[1]) <= liczCount) {
                                                            czy_jest_wygrana = 1;
                                                            break;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        Log.w(TAG, e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        } else {
                                            czy_jest_wygrana = 0;
                                        }
                                    } else {
                                        czy_jest_wygrana = 0;
                                    }

                                    // For games other than 5, 6 and 7, a second chance compares
                                    // the trafione_plus count with column 8. Column 8 uses the
                                    // same single-value or pair format, with the pair chosen again
                                    // by skreslenia.
                                    if (czy_jest_wygrana == 0 && (gra_id != 5 && gra_id != 6 && gra_id != 7)) {
                                        String[] KrzyzykiDoWygranej_liczby = new String[0];
                                        if (!TextUtils.isEmpty(cursor.getString(2)))
                                            KrzyzykiDoWygranej_liczby = cursor.getString(2).split(",");
                                        int KrzyzykiDoWygranej_ile = KrzyzykiDoWygranej_liczby.length;
                                        if (KrzyzykiDoWygranej_ile > 0) {
                                            liczby_plus = cursor.getString(8).split(",");
                                            if (liczby_plus.length == 1 && !"".equals(liczby_plus[0])) {
                                                try {
                                                    if (Integer.parseInt(liczby_plus[0]) <= KrzyzykiDoWygranej_ile)
                                                        czy_jest_wygrana = 1;
                                                } catch (NumberFormatException e) {
                                                    Log.w(TAG, e.getLocalizedMessage());
                                                }
                                            } else if (liczby_plus.length > 1) {
                                                trafione = "" + cursor.getInt(11);
                                                for (String aLiczby_plus : liczby_plus) {
                                                    plus = aLiczby_plus.split(":");
                                                    if (plus[0].equals(trafione)) {
                                                        try {
                                                            if (Integer.parseInt(plus[1]) <= KrzyzykiDoWygranej_ile) {
                                                                czy_jest_wygrana = 1;
                                                                break;
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            Log.w(TAG, e.getLocalizedMessage());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A winning kupon gets a status entry carrying the kupon's
                                    // creation time (column 4). Otherwise, with notifyAll, it gets
                                    // a result entry carrying the draw time (column 12). Both maps
                                    // are keyed by kupon id, so each keeps one entry per kupon.
                                    if (czy_jest_wygrana == 1) {
                                        updateNotify.put(cursor.getLong(3), new PowiadomItem(gra_id, cursor.getString(6), cursor.getLong(3), cursor.getString(4)));
                                    } else if (notifyAll) {
                                        updateNotifyRem.put(cursor.getLong(3), new PowiadomItem(gra_id, cursor.getString(6), cursor.getLong(3), cursor.getString(12)));
                                    }
                                } else if (notifyAll) {
                                    // A later row of a kupon already marked as winning removes
                                    // that kupon's pending result entry, so it is not reported as
                                    // a plain result as well.
                                    updateNotifyRem.remove(cursor.getLong(3));
                                }
                            }
                        }

                    } catch (SQLiteException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    int msgSize = updateNotify.size();
                    if (msgSize > 0) {
                        PowiadomItem powItem;
                        for (a = 0; a < msgSize; a++) {
                            powItem = updateNotify.valueAt(a);

                            // Each winning kupon gets one status notification.
                            notifyKuponStatus(context, powItem.time, powItem.title, powItem.message);

                            // A pending result entry with the same key is dropped, so the kupon is
                            // not reported twice.
                            if (notifyAll && updateNotifyRem.get(powItem.time) != null)
                                updateNotifyRem.remove(powItem.time);
                        }
                    }

                    if (notifyAll) {
                        msgSize = updateNotifyRem.size();
                        if (msgSize > 0) {
                            LinkedList<String> uniqueItems = new LinkedList<>();
                            // Walking backwards lets removeAt run without shifting entries that
                            // are still to be visited. Items with the same notificationId and
                            // message are shown only once.
                            for (a = msgSize - 1; a >= 0; a--) {
                                PowiadomItem powItem = updateNotifyRem.valueAt(a);
                                String combinedValue = "" + powItem.notificationId + ":" + powItem.message;
                                if (!uniqueItems.contains(combinedValue)) {
                                    uniqueItems.add(combinedValue);
                                } else {
                                    updateNotifyRem.removeAt(a);
                                }
                            }

                            msgSize = updateNotifyRem.size();
                            if (msgSize > 0) {
                                PowiadomItem powItem;
                                for (a = 0; a < msgSize; a++) {
                                    powItem = updateNotifyRem.valueAt(a);
                                    // Each remaining entry produces one result notification
                                    // through showResultNotification.
                                    showResultNotification(context, powItem.title, powItem.message);
                                }
                            }
                        }
                    }
                }
            }

            // Observers of couponBetUri are notified once at the end, after all per-bet suma_kwota
            // updates.
            contentResolver.notifyChange(MyContentProvider.couponBetUri, null);
        }
    }

    /**
     * Computes a kupon's super_szansa prize sum. Each comma-separated code on the kupon is
     * compared with each distinct super_szansa of the game's results in the kupon's termin_gra to
     * termin_gra_do range. The comparison counts matching characters from the end, and the prize
     * is looked up in getKumulacjaPerTrafienie. The sum is stored in suma_kwota_ss and returned.
     * An empty code stores 0, and an SQLite error stores whatever was summed before it.
     */
    public static BigDecimal recalculateSumaSzansa(ContentResolver contentResolver, long kuponId) {
        BigDecimal sumSuma = BigDecimal.ZERO;
        Cursor cursor = null;
        String superSzansa = null;
        try {
            long dataOd = 0;
            long dataDo = 0;
            int gra_id = 0;

            cursor = contentResolver.query(MyContentProvider.couponUri,
                    new String[]{"super_szansa", "termin_gra",
                            "termin_gra_do", "gra_id"}, "_id = ?",
                    new String[]{"" + kuponId}, "");
            if (cursor != null && cursor.moveToFirst()) {
                superSzansa = cursor.getString(0);
                dataOd = cursor.getLong(1);
                dataDo = cursor.getLong(2);
                gra_id = cursor.getInt(3);
            }

            // The first cursor is closed early so the variable can be reused for the results
            // query. The finally block then only ever sees the second cursor.
            if (cursor != null) {
                cursor.close();
            }

            // Without a super_szansa on the kupon no results are read, and 0 is stored.
            if (!TextUtils.isEmpty(superSzansa)) {
                SparseArray<Long> kwoty = getKumulacjaPerTrafienie(contentResolver);

                // DISTINCT applies to the pair of super_szansa and termin, so the same code drawn
                // on two different dates is counted twice.
                cursor = contentResolver.query(MyContentProvider.resultUri,
                        new String[]{"DISTINCT super_szansa", "termin"},
                        "termin BETWEEN ? AND ? AND gra_id = ? ", new
                                String[]{"" + dataOd,
                                "" + dataDo, "" + gra_id}, "");
                if (cursor != null) {
                    String s;
                    int licznik;
                    for (String aTab : superSzansa.split(",")) {
                        // The results cursor is rewound for every kupon code, so each code is
                        // compared with every draw in the range.
                        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                            s = cursor.getString(0);
                            if (s != null && s.length() == 7) {
                                // the prize tier depends on how many trailing digits match
                                licznik = 6;
                                while (licznik >= 0 && (aTab.charAt(licznik) == s.charAt(licznik))) {
                                    licznik--;
                                }
                                // licznik ends at the index of the last mismatch, or at -1 when
                                // all characters match, and adding 2 gives the lookup key. For
                                // example, 1234567 against 9994567 stops at index 2, giving key 4.
                                // A full match gives key 1, and a mismatch in the last character
                                // gives key 8.
                                licznik += 2;
                                // A key with no entry in kwoty adds nothing.
                                if (kwoty.get(licznik) != null) {
                                    sumSuma = sumSuma.add(BigDecimal.valueOf(kwoty.get(licznik)));
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            }

        } catch (SQLiteException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (SQLiteException e2) {
                    Log.w(TAG, e2.getLocalizedMessage());
                }
            }
        }

        // The sum is written even when it is 0, so an earlier super_szansa amount is replaced.
        ContentValues contentValues = new ContentValues();
        contentValues.put("suma_kwota_ss", sumSuma.doubleValue());
        contentResolver.update(MyContentProvider.couponUri, contentValues,
                "_id = ?", new String[]{"" + kuponId});

        return sumSuma;
    }

    /**
     * Recomputes a kupon's total as its super_szansa sum plus the suma_kwota of all its bets, and
     * stores it in the kupon's suma_kwota. For example, 10 plus bets of 15.5 and 0 gives 25.5.
     * When sendPush is set and a row was updated, it notifies only if the new total differs from
     * the sumaKwota passed in.
     */
    public static void updateKuponSumaKwota(Context context, ContentResolver contentResolver, long kuponId, boolean sendPush, String name, Date data, double sumaKwota) {
        BigDecimal sumSuma = recalculateSumaSzansa(contentResolver, kuponId);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.couponBetUri, new String[]{"suma_kwota"},
                    "kupon_id = ?", new String[]{"" + kuponId}, "");
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    sumSuma = sumSuma.add(BigDecimal.valueOf(cursor.getDouble(0)));
                }

                double newSumaKwota = sumSuma.doubleValue();
                int inserted = updateSumaKwota(contentResolver, kuponId, newSumaKwota);
                if (sendPush && inserted > 0) {
                    if (sumaKwota != newSumaKwota) {
                        notifyKuponWin(context, kuponId, name, data, newSumaKwota);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (SQLiteException e2) {
                    Log.w(TAG, e2.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Writes suma_kwota on one kupon and returns the provider's count of updated rows. Callers
     * treat a count above 0 as proof that the kupon exists.
     */
    public static int updateSumaKwota(ContentResolver contentResolver, long kuponId, double sumaKwota) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("suma_kwota", sumaKwota);
        return contentResolver.update(MyContentProvider.couponUri, contentValues,
                "_id = ?",
                new String[]{"" + kuponId});
    }

    /**
     * A total above 0 produces a win message with the amount. A total of 0 or less produces a
     * no-win message, unless powiadom is set to the index-4 option. The message is saved with the
     * kupon id, and it is shown as a system notification unless powiadom equals the index-0
     * option.
     */
    public static void notifyKuponWin(Context context, long kuponId, String nazwa, Date data, double totalWinnings) {

        String tytul = null, wiadomosc = null;
        if (totalWinnings > 0) {
            tytul = context.getString(2131755368);
            // The date is formatted with dateTimeFormat and the amount with decimalFormat, both
            // taken from CommonVariables.
            wiadomosc = context.getString(2131755365, nazwa, CommonVariables.dateTimeFormat.format(data), CommonVariables.decimalFormat.format(totalWinnings));
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String powiadomOption = preferences.getString("prefs.list.powiadom", context.getResources().getStringArray(R.array.prefs_powiadom)[2]);

            boolean powiadomMsg = powiadomOption != null && !powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[4]);
            if (powiadomMsg) {
                tytul = context.getString(2131755367);
                wiadomosc = context.getString(2131755366, nazwa, CommonVariables.dateTimeFormat.format(data));
            }
        }

        if (tytul != null) {
            CommonUtilities.saveNotificationWithCoupon(context, tytul, wiadomosc, null, kuponId);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String powiadomOption = preferences.getString("prefs.list.powiadom", context.getResources().getStringArray(R.array.prefs_powiadom)[2]);
            if (powiadomOption != null && !powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[0])) {
                CommonUtilities.showNotification(context, tytul, wiadomosc, null, 0, preferences.getBoolean("prefs.list.powiadom_dzwiek", true), preferences.getBoolean("prefs.list.powiadom_wibracja", true), kuponId);
            }
        }
    }

    /**
     * Saves a status message for a kupon and shows it unless the powiadom option is the index-0
     * entry. The index-2 entry is the default when the option is unset.
     */
    public static void notifyKuponStatus(Context context, long kuponId, String nazwa, String data) {
        String wiadomosc = context.getString(2131755363, nazwa, data);

        CommonUtilities.saveNotificationWithCoupon(context, context.getString(2131755364), wiadomosc, null, kuponId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String powiadomOption = preferences.getString("prefs.list.powiadom", context.getResources().getStringArray(R.array.prefs_powiadom)[2]);
        if (powiadomOption != null && !powiadomOption.equals(context.getResources().getStringArray(R.array.prefs_powiadom)[0])) {
            boolean sound = preferences.getBoolean("prefs.list.powiadom_dzwiek", true);
            boolean vibrate = preferences.getBoolean("prefs.list.powiadom_wibracja", true);
            CommonUtilities.showNotification(context, context.getString(2131755364), wiadomosc, null, 0, sound, vibrate, kuponId);
        }
    }

    public static void insertMessage(Context context, String typ, String wartosc) {
        insertMessageWithValue(context, typ, wartosc, null);
    }

    public static void insertMessageWithValue(Context context, String typ, String wartosc, String wartosc2) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = contentResolver
                    .query(MyContentProvider.todoUri,
                            new String[]{"_id"},
                            "typ = ? AND wartosc = ? ",
                            new String[]{typ, wartosc}, "_id");
            // An existing row makes the call a no-op, and the receiver is not enabled either. For
            // example, running checkWynikiAndNotify twice queues one entry per date range.
            if (cursor != null && cursor.moveToNext()) {
                return;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("typ", typ);
        contentValues.put("wartosc", wartosc);
        if (wartosc2 != null && !TextUtils.isEmpty(wartosc2)) {
            contentValues.put("wartosc2", wartosc2);
        }
        contentValues.put("proba", 0);
        // The milliseconds stored here are what deleteOldErrors compares with its 15-day limit.
        contentValues.put("data_utworzenia", System.currentTimeMillis());
        contentResolver.insert(MyContentProvider.todoUri, contentValues);

        NetworkChangeReceiver.enableReceiver(context);
    }

    public static void updateProba(Context context, long todoid, int proba) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("proba", proba);
        Uri uri = Uri.parse(MyContentProvider.todoUri + "/" + todoid);
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Sums the kupon_cena of kupons whose termin_gra is in the range, keyed by termin_gra in
     * seconds. As in getWygranePerDay, the keys are seconds, not days.
     */
    @NonNull
    public static LongSparseArray<BigDecimal> getKuponPricesPerDay(ContentResolver contentResolver, long firstDate, long lastDate) {
        LongSparseArray<BigDecimal> kuponyPerDay = new LongSparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"termin_gra",
                            "kupon_cena"},
                    "termin_gra BETWEEN ? AND ?",
                    new String[]{"" + firstDate, "" + lastDate},
                    "termin_gra");

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    long date = cursor.getLong(0) / 1000;
                    BigDecimal price = kuponyPerDay.get(date);
                    kuponyPerDay.put(date, price != null ? price.add(BigDecimal.valueOf(cursor.getDouble(1))) : BigDecimal.valueOf(cursor.getDouble(1)));
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return kuponyPerDay;
    }

    /**
     * Builds per-day totals of kupon_cena, under cena, and suma_kwota, under wygrana, for kupons
     * whose termin_gra lies between the two calendars. Keys are the start of each day in seconds.
     * Every day in the range is filled with zeros first, so days without kupons still appear.
     */
    @NonNull
    public static LongSparseArray<Map<String, BigDecimal>> getDailyTotals(ContentResolver contentResolver, Calendar startDate, Calendar endDate) {
        Map<Long, Map<String, BigDecimal>> kuponDailyStats = new TreeMap<>();

        // Initialize all days with 0
        Calendar tempDate = (Calendar) startDate.clone();
        while (!tempDate.after(endDate)) {
            long dayTimestamp = tempDate.getTimeInMillis() / 1000;
            // Subtracting the remainder of 86400 rounds down to a UTC day boundary, not a local
            // one. For example, 90000 s becomes 86400 s.
            long dayTimestampToStart = dayTimestamp - (dayTimestamp % (24 * 60 * 60));
            // Double-brace initialisation creates an anonymous HashMap subclass for each day.
            kuponDailyStats.put(dayTimestampToStart, new HashMap<String, BigDecimal>() {{
                put("cena", BigDecimal.ZERO);
                put("wygrana", BigDecimal.ZERO);
            }});

            tempDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    MyContentProvider.couponUri,
                    new String[]{"termin_gra",
                            "kupon_cena",
                            "suma_kwota"
                    },
                    "termin_gra BETWEEN ? AND ?",
                    new String[]{"" + startDate.getTimeInMillis(), "" + endDate.getTimeInMillis()},
                    "termin_gra");

            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    long dayTimestamp = cursor.getLong(0) / 1000;
                    long dayTimestampToStart = dayTimestamp - (dayTimestamp % (24 * 60 * 60));

                    Map<String, BigDecimal> map = kuponDailyStats.get(dayTimestampToStart);
                    // A day missing from the pre-filled set gets a fresh zero map, so no kupon's
                    // amounts are lost.
                    if (map == null) {
                        map = new HashMap<String, BigDecimal>() {{
                            put("cena", BigDecimal.ZERO);
                            put("wygrana", BigDecimal.ZERO);
                        }};
                    }

                    // Both amounts are read as doubles and added as BigDecimal, so cena and
                    // wygrana accumulate separately per day.
                    map.put("cena", map.get("cena").add(BigDecimal.valueOf(cursor.getDouble(1))));
                    map.put("wygrana", map.get("wygrana").add(BigDecimal.valueOf(cursor.getDouble(2))));

                    kuponDailyStats.put(dayTimestampToStart, map);
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        LongSparseArray<Map<String, BigDecimal>> kuponDailyStatsArray = new LongSparseArray<>();
        for (Map.Entry<Long, Map<String, BigDecimal>> stringBigDecimalEntry : kuponDailyStats.entrySet()) {
            kuponDailyStatsArray.put(stringBigDecimalEntry.getKey(), stringBigDecimalEntry.getValue());
        }

        return kuponDailyStatsArray;
    }

    /**
     * Single-number counterpart of saveStatsTrojki for stats_liczby. It uses the same steps:
     * delete, reinsert from stats.n and stats.p, mark the transaction successful, then check that
     * a row exists.
     */
    public static boolean saveStatsLiczby(Context context, int gameId, JSONObject jItem) {
        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(context);
        SQLiteDatabase mSQLiteDatabase = mySQLiteHelper.getWritableDatabase();
        try {
            mSQLiteDatabase.beginTransaction();

            String[] whereValues = new String[]{"" + gameId};
            mSQLiteDatabase.delete("stats_liczby", "gra_id = ? ", whereValues);

            SQLiteStatement statsLiczbyStatement = mSQLiteDatabase.compileStatement(
                    "INSERT INTO stats_liczby (gra_id,plus,liczba,ilosc_wystapien,odstep_max,odstep_sredni,odstep_obecny,wyst_ost,powtorzenia,powt_ost,odstep_h) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            if (statsLiczbyStatement != null) {
                try {
                    JSONObject stats = jItem.optJSONObject("stats");
                    if (stats != null) {
                        JSONArray liczby = stats.optJSONArray("n");
                        if (liczby != null) {
                            int size = liczby.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject item = liczby.getJSONObject(i);
                                bindLiczbaStats(statsLiczbyStatement, gameId, 0, item);
                            }
                        }
                        if (stats.has("p")) {
                            liczby = stats.optJSONArray("p");
                            if (liczby != null) {
                                int size = liczby.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject item = liczby.getJSONObject(i);
                                    bindLiczbaStats(statsLiczbyStatement, gameId, 1, item);
                                }
                            }
                        }
                    }

                    mSQLiteDatabase.setTransactionSuccessful();

                    Cursor cursor = null;
                    try {
                        cursor = mSQLiteDatabase.rawQuery("SELECT gra_id FROM stats_liczby WHERE gra_id = ? LIMIT 1", new String[]{"" + gameId});
                        return cursor != null && cursor.moveToFirst();
                    } catch (SQLiteException e) {
                        CommonUtilities.logException(e, TAG);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } catch (SQLiteException | JSONException | IllegalStateException e) {
                    CommonUtilities.logException(e, TAG);
                } finally {
                    statsLiczbyStatement.close();
                    mSQLiteDatabase.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            CommonUtilities.logException(e, TAG);
        }

        return false;
    }

    /**
     * Binds one number's statistics to the 11-parameter stats_liczby insert. The key l is
     * required. The same -1-to-NULL rule and seconds conversion as bindTrojkaStats apply, with
     * every later index two lower.
     */
    public static void bindLiczbaStats(@NonNull SQLiteStatement liczbyStatement, int gameId, int plus, JSONObject jItem) throws SQLiteException, JSONException {
        liczbyStatement.clearBindings();
        liczbyStatement.bindLong(1, gameId);
        liczbyStatement.bindLong(2, plus);
        liczbyStatement.bindLong(3, jItem.getLong("l"));
        liczbyStatement.bindLong(4, jItem.optLong("wyst", 0));

        long odstepMax = jItem.optLong("odsm", -1);
        if (odstepMax >= 0) {
            liczbyStatement.bindLong(5, odstepMax);
        } else {
            liczbyStatement.bindNull(5);
        }

        double oSrednie = jItem.optDouble("odss", -1);
        if (oSrednie >= 0) {
            liczbyStatement.bindDouble(6, oSrednie);
        } else {
            liczbyStatement.bindNull(6);
        }

        long oObecny = jItem.optLong("odso", -1);
        if (oObecny >= 0) {
            liczbyStatement.bindLong(7, oObecny);
        } else {
            liczbyStatement.bindNull(7);
        }

        long wystOst = jItem.optLong("ostw", -1);
        if (wystOst >= 0) {
            wystOst = wystOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(wystOst) / 1000);
            liczbyStatement.bindLong(8, date.getTime());
        } else {
            liczbyStatement.bindNull(8);
        }

        liczbyStatement.bindLong(9, jItem.optLong("powt", 0));

        long powtOst = jItem.optLong("powto", -1);
        if (powtOst >= 0) {
            powtOst = powtOst * 1000;
            Date date = new Date(CommonUtilities.convertToLocalTime(powtOst) / 1000);
            liczbyStatement.bindLong(10, date.getTime());
        } else {
            liczbyStatement.bindNull(10);
        }

        String historia = jItem.optString("hist", null);
        if (historia != null) {
            liczbyStatement.bindString(11, historia);
        } else {
            liczbyStatement.bindNull(11);
        }

        liczbyStatement.execute();
    }

    /**
     * Maps each number to its ilosc_wystapien for one game and plus flag, with rows sorted by
     * number. A number with no row is absent from the map rather than 0.
     */
    public static SparseArray<Long> getLiczbaCounts(ContentResolver contentResolver, int gameId, boolean plus) {
        SparseArray<Long> liczby = new SparseArray<>();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsNumbersUri,
                    new String[]{"liczba",
                            "ilosc_wystapien"},
                    "gra_id = ? AND plus = ? ",
                    new String[]{"" + gameId, plus ? "1" : "0"}, "liczba");
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    liczby.put(cursor.getInt(0), cursor.getLong(1));
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return liczby;
    }

    /**
     * Returns the full statistics row for one number, or an empty StatsLiczby when it is not
     * stored.
     */
    @NonNull
    public static StatsLiczby getStatsLiczby(ContentResolver contentResolver, int liczba, int gameId, boolean plus) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsNumbersUri,
                    new String[]{"gra_id",
                            "plus",
                            "liczba",
                            "ilosc_wystapien",
                            "odstep_max",
                            "odstep_sredni",
                            "odstep_obecny",
                            "wyst_ost",
                            "powtorzenia",
                            "powt_ost",
                            "odstep_h"},
                    "gra_id = ? AND plus = ? AND liczba = ?",
                    new String[]{"" + gameId, plus ? "1" : "0", "" + liczba}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new StatsLiczby(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return new StatsLiczby();
    }

    /**
     * Returns the full statistics row for one pair, matching liczba1 and liczba2 in the given
     * order. An empty StatsParki is returned when the pair is not stored.
     */
    @NonNull
    public static StatsParki getStatsParki(ContentResolver contentResolver, int liczba1, int liczba2, int gameId, boolean plus) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsPairsUri,
                    new String[]{"gra_id",
                            "plus",
                            "liczba1",
                            "liczba2",
                            "ilosc_wystapien",
                            "odstep_max",
                            "odstep_sredni",
                            "odstep_obecny",
                            "wyst_ost",
                            "powtorzenia",
                            "powt_ost",
                            "odstep_h"},
                    "gra_id = ? AND plus = ? AND liczba1 = ? AND liczba2 = ?",
                    new String[]{"" + gameId, plus ? "1" : "0", "" + liczba1, "" + liczba2}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new StatsParki(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return new StatsParki();
    }

    /**
     * Looks up a triple and builds the result with the StatsParki cursor constructor, from a
     * projection that includes the extra liczba3 column. An empty StatsParki is returned when the
     * triple is not stored.
     */
    @NonNull
    public static StatsParki getStatsTrojki(ContentResolver contentResolver, int liczba1, int liczba2, int liczba3, int gameId, boolean plus) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MyContentProvider.statsTriplesUri,
                    new String[]{"gra_id",
                            "plus",
                            "liczba1",
                            "liczba2",
                            "liczba3",
                            "ilosc_wystapien",
                            "odstep_max",
                            "odstep_sredni",
                            "odstep_obecny",
                            "wyst_ost",
                            "powtorzenia",
                            "powt_ost",
                            "odstep_h"},
                    "gra_id = ? AND plus = ? AND liczba1 = ? AND liczba2 = ? AND liczba3 = ?",
                    new String[]{"" + gameId, plus ? "1" : "0", "" + liczba1, "" + liczba2, "" + liczba3}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new StatsParki(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return new StatsParki();
    }

}
