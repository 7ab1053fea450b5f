/*
 * Restores backup archives through ActivityMain's restore menu item and checks that the content
 * provider and the default shared preferences end up holding exactly what the archive holds. One
 * stub server, shared by the whole class, plays the app server, Google Drive and Dropbox. Each
 * test puts an archive built by SettingsSupport.backupZip from PREFS_CSV and dbCsv into one of
 * them. restoreFromMenu then answers the restore question and waits for the outcome toast, and
 * assertRestored checks the result. The class trusts the test CA once, and tearDown wipes process
 * statics and server state so that no test sees another's files or requests.
 */
package com.pl.kstelm.gramwlotka.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.StubServerRule;
import com.pl.kstelm.gramwlotka.TestSupport;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import gramwlotka.gms.ShadowGoogleApiAvailability;
import gramwlotka.gms.ShadowGoogleAuthUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

/** Restoring a backup archive from the app server, Google Drive or Dropbox into a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class}, instrumentedPackages = "com.google.android.gms")
public class RestoreJobsTest {
    // A class rule, so the server outlives each test, and tearDown must clear what it recorded and
    // stored.
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /** Preferences of the backup: key, value, type; the network receiver flag is never restored. */
    static final String PREFS_CSV = "\"internal.settings.multimulti.stawka\",\"5\",\"string\"\n"
            + "\"prefs.list.powiadom_kumulacja\",\"true\",\"boolean\"\n"
            + "\"internal.settings.numberMsg\",\"3\",\"integer\"\n"
            + "\"internal.settings.powiadom_kupon_wygasl_data\",\"1765000000000\",\"long\"\n"
            + "\"internal.settings.wspolczynnik\",\"1.5\",\"float\"\n"
            + "\"internal.settings.nieznany\",\"x\",\"date\"\n"
            + "\"internal.settings.network_receiver_enabled\",\"1\",\"string\"\n";

    /** Tables of the backup, each row of a table after the table it refers to; coupon 8's row is short, so skipped. */
    static String dbCsv() {
        // The logo column holds raw bytes, so it is written as Base64 to keep the CSV text-only.
        String logo = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1});
        // Each table is written as a "TABELA" row with its name, then a header row of column
        // names, then data rows. Coupon 8 gives only two values ("8","1") for seven columns, so a
        // restore that skips short rows leaves one coupon, 7. Bet 70 points to coupon 7, and
        // wynik_zaklad 5 joins bet 70 to result 900.
        return "\"TABELA\",\"gra\"\n\"_id\",\"nazwa\",\"matryca\",\"system\",\"jakie_dni\",\"godzina_losowania\",\"czy_plus\",\"wersja_ustawien\",\"logo\"\n"
                + "\"1\",\"Lotto\",\"6x49\",\"1\",\"2,4,6\",\"22:00\",\"1\",\"3\",\"" + logo + "\"\n"
                + "\"TABELA\",\"gra_wersja\"\n\"_id\",\"gra_id\",\"jakie_dni\",\"godzina_losowania\",\"data_zmiany\"\n\"11\",\"1\",\"2,4,6\",\"22:00\",\"1700000000000\"\n"
                + "\"TABELA\",\"kupon\"\n\"_id\",\"gra_id\",\"ilosc_gier\",\"termin\",\"termin_gra\",\"termin_gra_do\",\"kupon_cena\"\n\"7\",\"1\",\"1\",\"1765000000000\",\"1765050000000\",\"1765050000000\",\"3\"\n\"8\",\"1\"\n"
                + "\"TABELA\",\"kupon_zaklad\"\n\"_id\",\"kupon_id\",\"wartosc\",\"zaklad_cena\"\n\"70\",\"7\",\"1,2,3,4,5,6\",\"3\"\n"
                + "\"TABELA\",\"wynik\"\n\"_id\",\"gra_id\",\"termin\",\"wyniki\",\"wyniki_plus\"\n\"900\",\"1\",\"1765050000000\",\"1,2,3,4,5,6\",\"\"\n"
                + "\"TABELA\",\"wygrana\"\n\"_id\",\"wynik_id\",\"stopien\",\"ile_liczb\",\"ilosc_wygranych\",\"kwota\",\"czy_plus\"\n\"9001\",\"900\",\"1\",\"6\",\"1\",\"2000000\",\"0\"\n"
                + "\"TABELA\",\"wynik_zaklad\"\n\"_id\",\"kupon_zaklad_id\",\"wynik_id\",\"trafione\",\"stopien\",\"wygrana_kwota\"\n\"5\",\"70\",\"900\",\"1,2,3,4,5,6\",\"1\",\"2000000\"\n"
                + "\"TABELA\",\"komunikat\"\n\"_id\",\"termin\",\"tytul\",\"tresc\"\n\"3\",\"1765000000000\",\"Wygrana\",\"Kupon wygrał.\"\n";
    }

    @BeforeClass
    public static void trust() throws Exception {
        // Changes JVM-wide TLS settings, so it runs once before any test of the class reaches the
        // stub server over HTTPS.
        SettingsSupport.trustTestCa();
    }

    @AfterClass
    public static void untrust() {
        // Puts back the trust store properties and the default socket factory so later test
        // classes don't inherit the test CA.
        SettingsSupport.untrustTestCa();
    }

    @After
    public void tearDown() {
        // Closes the database helper and drops the Dropbox client and sign-in result, as a new
        // process would.
        SettingsSupport.forgetProcess();
        // Without this, lastRequest and requests("restore.php") could see calls made by an earlier
        // test.
        SERVER.server().clearRequests();
        SERVER.server().drive().clear();
        // An archive left on Drive or Dropbox by one test would otherwise let another test's
        // restore succeed.
        SERVER.server().dropbox().clear();
    }

    private static SharedPreferences prefs() {
        // The same default preferences file the app reads and the restore writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The menu's restore: the server tells the backup's date, the question is answered yes. */
    private static void restoreFromMenu(ActivityMain main) {
        restoreFromMenu(main, "Kopia zapasowa została odtworzona.");
    }

    // outcome is the exact text the last toast must show once the answer has been given.
    private static void restoreFromMenu(ActivityMain main, String outcome) {
        // Clears toasts from earlier steps, so a toast left over from the last restore can't end
        // the wait below.
        ShadowToast.reset();
        // Remembering the previous dialog makes the wait pass only on a new one. Without it, a
        // test that restores several times would take the old question at once.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onOptionsItemSelected(new RoboMenuItem(ActivityMain.MENU_RESTORE));
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The text is built from the backup date the server reports, so its start shows the server
        // answered with a date.
        assertTrue(question.getContentView().getText().toString().startsWith("Na serwerze jest kopia zapasowa z dnia"));
        // Answering yes starts the download and the restore.
        question.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> outcome.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** What the backup holds is what the app now has; the rows the start-up sync brought are gone. */
    private static void assertRestored() {
        // With no selection the count is the table's total, so 1 means no other coupon was kept
        // and coupon 8's short row was dropped.
        assertEquals(1, TestSupport.count(MyContentProvider.couponUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.couponUri, "_id = ?", "7"));
        assertEquals(1, TestSupport.count(MyContentProvider.couponBetUri, "kupon_id = ?", "7"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.winUri, "wynik_id = ?", "900"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultBetUri, "wynik_id = ?", "900"));
        assertEquals(1, TestSupport.count(MyContentProvider.gameUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = ?", "Wygrana"));
        // Each preference must be read with the getter matching its type column. "3","integer"
        // comes back from getInt as 3, and "1.5","float" from getFloat as exactly 1.5f, hence the
        // delta 0.
        assertEquals("5", prefs().getString("internal.settings.multimulti.stawka", ""));
        assertTrue(prefs().getBoolean("prefs.list.powiadom_kumulacja", false));
        assertEquals(3, prefs().getInt("internal.settings.numberMsg", 0));
        assertEquals(1765000000000L, prefs().getLong("internal.settings.powiadom_kupon_wygasl_data", 0));
        assertEquals(1.5f, prefs().getFloat("internal.settings.wspolczynnik", 0), 0);
        // A row typed "date" leaves no key at all.
        assertFalse(prefs().contains("internal.settings.nieznany"));
        // The backup's "1" for this flag must not show up in preferences.
        assertFalse("1".equals(prefs().getString("internal.settings.network_receiver_enabled", "")));
    }

    @Test
    public void backupOnTheAppServerIsRestored() throws Exception {
        ActivityMain main = TestSupport.startApp().get();
        // The uuid is created at start-up, and the backup is stored on the server under it.
        String uuid = prefs().getString("internal.settings.uuid", "");
        assertFalse(uuid.isEmpty());
        SERVER.server().putBackup(uuid, SettingsSupport.backupZip(PREFS_CSV, dbCsv()));
        restoreFromMenu(main);
        assertRestored();
        // The download was asked of restore.php with this device's uuid.
        assertEquals(uuid, SERVER.server().lastRequest("restore.php").get("uuid"));
    }

    @Test
    public void backupOnGoogleDriveIsRestored() throws Exception {
        // A Google account on the device for the Drive client to use. It and the location are set
        // before start-up, when the app reads them.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("gracz@example.com", "com.google"));
        prefs().edit().putString("internal.settings.backup_location", "google_drive").apply();
        ActivityMain main = TestSupport.startApp().get();
        // The backup date still comes from the app server even though the archive sits on Drive,
        // since the question dialog needs it.
        SERVER.server().putBackupDate(prefs().getString("internal.settings.uuid", ""), 1765000000000L);
        // put returns the new folder's id, which becomes the parent of backup.zip.
        String folder = SERVER.server().drive().put("root", "Gramwlotka", null);
        SERVER.server().drive().put(folder, "backup.zip", SettingsSupport.backupZip(PREFS_CSV, dbCsv()));
        restoreFromMenu(main);
        assertRestored();
        // No archive was fetched from the app server.
        assertTrue(SERVER.server().requests("restore.php").isEmpty());
    }

    @Test
    public void backupOnDropboxIsRestored() throws Exception {
        // The location and token are written before start-up so the app reads them there.
        prefs().edit().putString("internal.settings.backup_location", "dropbox")
                .putString("prefs.dbx.tkn", "stand-in-dropbox-token").apply();
        ActivityMain main = TestSupport.startApp().get();
        SERVER.server().putBackupDate(prefs().getString("internal.settings.uuid", ""), 1765000000000L);
        // The archive sits at the root path /backup.zip of the stubbed Dropbox.
        SERVER.server().dropbox().put("/backup.zip", SettingsSupport.backupZip(PREFS_CSV, dbCsv()));
        restoreFromMenu(main);
        assertRestored();
        assertTrue(SERVER.server().requests("restore.php").isEmpty());
    }

    // All steps share one started app, and each step changes the server state the next one finds.
    @Test
    public void archivesMissingUnreadableOrReachingOutsideTheirFolderRestoreNothing() throws Exception {
        ActivityMain main = TestSupport.startApp().get();
        String uuid = prefs().getString("internal.settings.uuid", "");
        String broken = "Plik kopii zapasowej jest niekompletny lub uszkodzony.";
        // With no backup date on the server no question appears, so restoreFromMenu, which waits
        // for one, can't be used here.
        main.onOptionsItemSelected(new RoboMenuItem(ActivityMain.MENU_RESTORE));
        assertTrue(TestSupport.waitFor(() -> "Brak kopii zapasowej dla tego konta.".equals(ShadowToast.getTextOfLatestToast())));
        SERVER.server().putBackupDate(uuid, 1765000000000L);
        // A date with no archive behind it ends in the download failure toast.
        restoreFromMenu(main, "Nie udało się pobrać kopii zapasowej z serwera.");
        // An archive holding only prefs.csv counts as broken.
        SERVER.server().putBackup(uuid, SettingsSupport.backupZip(PREFS_CSV, null));
        restoreFromMenu(main, broken);
        // The database entry's name climbs out of the extraction folder.
        SERVER.server().putBackup(uuid, SettingsSupport.backupZip(PREFS_CSV, dbCsv(), "../db.csv"));
        restoreFromMenu(main, broken);
        // Nothing was written one level above the files directory.
        assertFalse(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "db.csv").exists());
        // A correct archive encrypted with another password counts as broken too.
        SERVER.server().putBackup(uuid, SettingsSupport.backupZip(PREFS_CSV, dbCsv(), "db.csv", "inne-haslo".toCharArray()));
        restoreFromMenu(main, broken);
        // Dropbox is chosen, but nothing was put into the stubbed Dropbox.
        prefs().edit().putString("internal.settings.backup_location", "dropbox").putString("prefs.dbx.tkn", "stand-in-dropbox-token").apply();
        restoreFromMenu(main, "Odtwarzanie danych nie powiodło się.");
        // None of the failed attempts left backup rows or preferences behind.
        assertEquals(0, TestSupport.count(MyContentProvider.couponUri, null));
        assertFalse(prefs().contains("internal.settings.wspolczynnik"));
    }
}
