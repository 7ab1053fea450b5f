package com.pl.kstelm.gramwlotka.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pl.kstelm.gramwlotka.StubServerRule;
import com.pl.kstelm.gramwlotka.TestSupport;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @After
    public void tearDown() {
        SettingsSupport.forgetProcess();
    }

    private static SQLiteDatabase db() {
        return MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static List<String> column(SQLiteDatabase db, String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void freshInstallCreatesTheDatabaseAtVersion66WithEveryTableAndView() {
        TestSupport.startApp();
        SQLiteDatabase db = db();
        assertEquals(66, db.getVersion());
        assertEquals("[gra, gra_wersja, komunikat, kupon, kupon_zaklad, stats_liczby, stats_parki, stats_trojki, super_szansa, todo, wygrana, wynik, wynik_zaklad]",
                column(db, "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name").toString());
        assertEquals("[kupon_gra, kupon_zaklad_gra, wynik_gra, wynik_zaklad_view, wyniki_zaklad_bez_wygrana]",
                column(db, "SELECT name FROM sqlite_master WHERE type='view' ORDER BY name").toString());
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = ?", "Powitanie"));
        assertEquals(7, TestSupport.count(MyContentProvider.superChenceUri, null));
        // The start-up sync filled games and results through the views.
        assertTrue(TestSupport.count(MyContentProvider.gameUri, null) > 0);
        assertTrue(TestSupport.count(MyContentProvider.resultUri, null) > 0);
    }

    /**
     * A database as an older version of the app left it: today's tables less the tables and
     * columns ("table.column") added by later versions' upgrade steps. Its views are left out, as
     * every upgrade drops and rebuilds them.
     */
    private static SQLiteDatabase oldDatabase(Application app, int version, String... absent) {
        app.deleteDatabase("gramwlotka.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gramwlotka.db"), null);
        new MySQLiteHelper(app).onCreate(db);
        for (String view : column(db, "SELECT name FROM sqlite_master WHERE type='view'")) db.execSQL("DROP VIEW " + view);
        for (String name : absent) {
            String[] tc = name.split("\\.");
            db.execSQL(tc.length == 1 ? "DROP TABLE " + name : "ALTER TABLE " + tc[0] + " DROP COLUMN " + tc[1]);
        }
        db.setVersion(version);
        String game = "INSERT INTO gra (_id, nazwa, matryca, system, jakie_dni, godzina_losowania, czy_plus, wersja_ustawien, ilosc_typow, kupon_cena) VALUES (?, ?, '', ?, '1,2,3,4,5,6,7', '22:00', 0, 5, ?, ?)";
        db.execSQL(game, new Object[]{1, "Lotto", 1, 6, 300});
        db.execSQL(game, new Object[]{2, "Mini", 0, 5, 100});
        db.execSQL(game, new Object[]{6, "Pensja", 0, 5, 500});
        return db;
    }

    private static void coupon(SQLiteDatabase db, int id, int gameId, int marked) {
        db.execSQL("INSERT INTO kupon (_id, gra_id, ilosc_gier, termin, termin_gra, termin_gra_do, skreslenia, kupon_cena) VALUES (?, ?, 1, 1577000000000, 1577900000000, 1577900000000, ?, 1.0)",
                new Object[]{id, gameId, marked});
        db.execSQL("INSERT INTO kupon_zaklad (_id, kupon_id, wartosc, zaklad_cena, suma_kwota) VALUES (?, ?, '1,2,3,4,5', 1.0, 24)", new Object[]{id * 10, id});
    }

    private static void result(SQLiteDatabase db, int id, int gameId, String numbers, int... betsChecked) {
        db.execSQL("INSERT INTO wynik (_id, gra_id, termin, wyniki, wyniki_plus) VALUES (?, ?, 1577900000000, ?, '')", new Object[]{id, gameId, numbers});
        db.execSQL("INSERT INTO wygrana (_id, wynik_id, stopien, ile_liczb, kwota, czy_plus) VALUES (?, ?, 1, 5, 5000, 0)", new Object[]{id * 10, id});
        for (int bet : betsChecked)
            db.execSQL("INSERT INTO wynik_zaklad (kupon_zaklad_id, wynik_id, trafione, stopien) VALUES (?, ?, '1,2,3', 3)", new Object[]{bet, id});
    }

    /** The app updated over an older database: its next process opens that file first. */
    private static SQLiteDatabase upgrade() {
        Robolectric.setupContentProvider(MyContentProvider.class, "com.pl.kstelm.gramwlotka.sqlite.MyContentProvider");
        SQLiteDatabase db = db();
        assertEquals(66, db.getVersion());
        return db;
    }

    @Test
    public void databaseOfVersion62OpensWithTheCurrentSchemaAndItsRowsKept() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsSupport.forgetProcess();
        SQLiteDatabase old = oldDatabase(app, 62, "wynik.wyniki2", "wynik.wyniki2_plus", "wynik_zaklad.trafione2",
                "wynik_zaklad.trafione2_plus", "wynik_zaklad.stopien2", "wynik_zaklad.stopien2_plus");
        // Two game-2 coupons from mid-2019 on at the old price, and a game-6 coupon checked against a result.
        coupon(old, 1, 2, 5);
        coupon(old, 2, 2, 5);
        coupon(old, 3, 6, 5);
        result(old, 500, 2, "1,2,3,4,5", 10);
        result(old, 600, 6, "1,2,3,4,5", 30);
        old.close();
        SQLiteDatabase db = upgrade();
        assertTrue(column(db, "SELECT name FROM pragma_table_info('wynik')").containsAll(List.of("wyniki2", "wyniki2_plus")));
        assertTrue(column(db, "SELECT name FROM pragma_table_info('wynik_zaklad')").containsAll(List.of("trafione2", "trafione2_plus", "stopien2", "stopien2_plus")));
        assertEquals(3, TestSupport.count(MyContentProvider.couponUri, null));
        assertEquals(3, TestSupport.count(MyContentProvider.couponBetUri, null));
        // Game-2 coupons are repriced at 1.50 zł a bet, all of them.
        assertEquals("[1.5, 1.5]", column(db, "SELECT kupon_cena FROM kupon WHERE gra_id = 2 ORDER BY _id").toString());
        assertEquals("[1.5, 1.5, 1]", column(db, "SELECT zaklad_cena FROM kupon_zaklad ORDER BY _id").toString());
        // The game-6 result checked without its second draw is dropped and queued for download again.
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "500"));
        assertEquals(0, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "600"));
        assertEquals(0, TestSupport.count(MyContentProvider.winUri, "wynik_id = ?", "600"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultBetUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "typ = ? AND wartosc = ?", "GetWynikAsyncTask", "600;6;;"));
        // The rebuilt views read the new columns, and the app starts on the upgraded database.
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "wyniki2 IS NULL AND _id = ?", "500"));
        TestSupport.startApp();
        assertEquals(3, TestSupport.count(MyContentProvider.couponUri, null));
    }

    @Test
    public void databaseOfVersion11WithACouponOfAnUnknownGameIsUpgradedAndTheOthersRepriced() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsSupport.forgetProcess();
        SQLiteDatabase old = oldDatabase(app, 11, "stats_liczby", "super_szansa", "stats_parki", "stats_trojki",
                "gra.min_ilosc_zakladow", "gra.wygrane_opis", "gra.pierwsze_losowanie", "gra.ostatnie_losowanie",
                "gra.matryca_special", "gra.min_wygrana_ilosc_skreslen_all", "kupon.super_szansa", "kupon.suma_kwota_ss",
                "wynik.glowna_wygrana", "wynik.super_szansa", "wynik.wyniki2", "wynik.wyniki2_plus", "wynik_zaklad.trafione2",
                "wynik_zaklad.trafione2_plus", "wynik_zaklad.stopien2", "wynik_zaklad.stopien2_plus");
        // A game-6 coupon, and one whose game 9 has no row in gra.
        coupon(old, 1, 6, 5);
        coupon(old, 2, 9, 5);
        old.close();
        // The server refuses the results sync of a later upgrade step, which would otherwise write through the
        // content provider that is still opening the database.
        SERVER.server().setBlocked(true);
        SQLiteDatabase db;
        try {
            db = upgrade();
            // The tasks the upgrade starts end here, not in the next test.
            TestSupport.settle();
        } finally {
            SERVER.server().setBlocked(false);
        }
        assertEquals(2, TestSupport.count(MyContentProvider.couponUri, null));
        assertEquals(2, TestSupport.count(MyContentProvider.couponBetUri, null));
        // The game-6 coupon is priced from its game; the other keeps the price it had.
        assertEquals("[5, 1]", column(db, "SELECT kupon_cena FROM kupon ORDER BY _id").toString());
        assertEquals("[5, 1]", column(db, "SELECT zaklad_cena FROM kupon_zaklad ORDER BY _id").toString());
    }

    @Test
    public void databaseOfVersion30UpdatedOfflineGetsEveryLaterStep() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsSupport.forgetProcess();
        SQLiteDatabase old = oldDatabase(app, 30, "stats_liczby", "super_szansa", "stats_parki", "stats_trojki",
                "gra.matryca_special", "gra.min_wygrana_ilosc_skreslen_all", "kupon.super_szansa", "kupon.suma_kwota_ss",
                "wynik.super_szansa", "wynik.wyniki2", "wynik.wyniki2_plus", "wynik_zaklad.trafione2",
                "wynik_zaklad.trafione2_plus", "wynik_zaklad.stopien2", "wynik_zaklad.stopien2_plus");
        // A system coupon (8 of 6 numbers) with a checked win, and a result stored with the text 'null'.
        coupon(old, 4, 1, 8);
        result(old, 700, 1, "1,2,3,4,5,6", 40);
        result(old, 701, 2, "null");
        old.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs.list.powiadom_joker_kumulacja_wartosc", "100")
                .putBoolean("internal.settings.info_after_new_ticket", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SQLiteDatabase db = upgrade();
        shadowOf(cm).setActiveNetworkInfo(network);
        for (String table : new String[]{"stats_liczby", "stats_parki", "stats_trojki"})
            assertEquals(table, 1, column(db, "SELECT name FROM sqlite_master WHERE name = ?", table).size());
        assertEquals(7, TestSupport.count(MyContentProvider.superChenceUri, null));
        assertTrue(column(db, "SELECT name FROM pragma_table_info('kupon')").containsAll(List.of("super_szansa", "suma_kwota_ss")));
        assertTrue(column(db, "SELECT name FROM pragma_table_info('gra')").containsAll(List.of("matryca_special", "min_wygrana_ilosc_skreslen_all")));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ? AND wyniki = '' AND super_szansa IS NULL", "701"));
        // The system coupon's result is dropped with its prizes and queued for download again.
        assertEquals(0, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "700"));
        assertEquals(0, TestSupport.count(MyContentProvider.winUri, "wynik_id = ?", "700"));
        assertEquals(0, TestSupport.count(MyContentProvider.resultBetUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "wartosc = ?", "700;1;;"));
        assertEquals(1, TestSupport.count(MyContentProvider.couponBetUri, "kupon_id = ?", "4"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("prefs.list.powiadom_joker_kumulacja_wartosc"));
        assertFalse(prefs.getBoolean("internal.settings.info_after_new_ticket", true));
        assertTrue(prefs.getBoolean("internal.settings.info_ocr_new_photo_taken", false));
        assertTrue(prefs.getBoolean("internal.settings.ss_updated_v15", false));
    }
}
