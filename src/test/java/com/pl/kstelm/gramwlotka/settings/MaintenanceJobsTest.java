/*
 * Robolectric tests that drive ActivityMain's menu to clear stored data, fetch the account's
 * configuration from the class-wide stub server, and check which preference file AppBackupAgent
 * backs up. seed fills external storage and the content provider with old and recent items, and
 * clearData opens the four-choice dialog, ticks the given indices, confirms, and waits for the
 * confirmation toast before the test checks what is left. tearDown clears the app's static
 * database helper and Dropbox state and unblocks the server, so each test starts as in a new
 * process.
 */
package com.pl.kstelm.gramwlotka.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.AppBackupAgent;
import com.pl.kstelm.gramwlotka.StubServerRule;
import com.pl.kstelm.gramwlotka.TestSupport;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Clearing data, fetching the account's configuration, and Android's backup of the preferences. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {
    /**
     * One server serves the whole class, so its blocked flag and its last requests are shared by
     * every test.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * DAY is a long, so offsets such as 41 * DAY (3,542,400,000 ms) do not overflow int
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void tearDown() {
        // Closes and drops the static database helper, so the next test's app opens the database
        // anew.
        SettingsSupport.forgetProcess();
        SERVER.server().setBlocked(false);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Dialog newDialogAfter(Dialog before) {
        // The new dialog must differ by identity from the one that was latest before the action
        // and must be showing; assertTrue fails if waitFor gives up.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static void insert(Uri uri, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        // Arguments alternate column name and value, and every value is stored as its string form,
        // for example 991 as "991"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < columnsAndValues.length; k += 2) v.put((String) columnsAndValues[k], String.valueOf(columnsAndValues[k + 1]));
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    /** OCR data and temporary files in the app's storage; results and messages older and newer than a month. */
    private static File seed(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = app.getExternalFilesDir(null);
        new File(dir, "tessdata").mkdirs();
        Files.write(new File(dir, "tessdata/pol.traineddata").toPath(), new byte[]{1, 2, 3});
        new File(dir, "ocr").mkdirs();
        Files.write(new File(dir, "ocr/scan.jpg").toPath(), new byte[]{4});
        Files.write(new File(dir, "backup.zip").toPath(), new byte[]{5});
        long now = System.currentTimeMillis();
        insert(MyContentProvider.couponUri, "_id", 1, "gra_id", 1, "termin", now - 41 * DAY);
        insert(MyContentProvider.couponBetUri, "_id", 1, "kupon_id", 1, "wartosc", "1,2,3,4,5,6");
        // Results 991 and 992 are 40 days old and 993 is one day old; only 992 is referred to by
        // the result bet below, and the first test shows that this reference keeps it despite its
        // age.
        long[][] results = {{991, now - 40 * DAY}, {992, now - 40 * DAY}, {993, now - DAY}};
        for (long[] r : results)
            insert(MyContentProvider.resultUri, "_id", r[0], "gra_id", 1, "termin", r[1], "wyniki", "1,2,3,4,5,6", "wyniki_plus", "");
        insert(MyContentProvider.resultBetUri, "kupon_zaklad_id", 1, "wynik_id", 992);
        // Two messages, titled by their age in days: "Wiadomość 40" and "Wiadomość 1".
        for (long age : new long[]{40, 1})
            insert(MyContentProvider.messageUri, "termin", now - age * DAY, "tytul", "Wiadomość " + age, "tresc", "Treść");
        return dir;
    }

    private static void clearData(ActivityMain main, Integer... choices) {
        Dialog before = ShadowDialog.getLatestDialog();
        main.onOptionsItemSelected(new RoboMenuItem(ActivityMain.MENU_CLEAR_DATA));
        MaterialDialog dialog = (MaterialDialog) newDialogAfter(before);
        // The second test shows that index 0 is the OCR data; the other three choices are checked
        // in the first test.
        assertEquals(4, dialog.getItems().size());
        dialog.setSelectedIndices(choices);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The toast is the signal that clearing has finished, so the callers' checks on files and
        // rows run only after it.
        assertTrue(TestSupport.waitFor(() -> "Dane zostały usunięte.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void clearDataRemovesTemporaryFilesOldResultsAndOldMessagesButKeepsOcrData() throws Exception {
        ActivityMain main = TestSupport.startApp().get();
        File dir = seed(main.getApplication());
        // Index 0 (OCR data) is left unticked, so tessdata must survive while the other choices
        // remove their files and old rows.
        clearData(main, 1, 2, 3);
        assertTrue(new File(dir, "tessdata/pol.traineddata").exists());
        assertFalse(new File(dir, "ocr/scan.jpg").exists());
        assertFalse(new File(dir, "backup.zip").exists());
        assertEquals(0, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "991"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "992"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "993"));
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "tytul = ?", "Wiadomość 40"));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = ?", "Wiadomość 1"));
    }

    @Test
    public void clearingOnlyTheOcrDataLeavesEverythingElse() throws Exception {
        ActivityMain main = TestSupport.startApp().get();
        File dir = seed(main.getApplication());
        clearData(main, 0);
        // Clearing OCR data empties tessdata but keeps the directory itself.
        assertTrue(new File(dir, "tessdata").isDirectory());
        assertFalse(new File(dir, "tessdata/pol.traineddata").exists());
        assertTrue(new File(dir, "ocr/scan.jpg").exists());
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "991"));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = ?", "Wiadomość 40"));
    }

    @Test
    public void configurationOfTheAccountIsFetchedAndStored() {
        // The account is stored before the app starts; the last assertion checks that the sync
        // request carries it.
        prefs().edit().putString("internal.settings.account", "tester@example.com").apply();
        ActivityMain main = TestSupport.startApp().get();
        main.onOptionsItemSelected(new RoboMenuItem(ActivityMain.MENU_SYNC_CONFIG));
        // Left before the reply: the settings are stored, and the app is not restarted (which would end the test's process).
        main.finish();
        // Both stake values come from the server's reply and are stored in the default
        // preferences.
        assertTrue(TestSupport.waitFor(() -> "2".equals(prefs().getString("internal.settings.multimulti.stawka", null))));
        assertEquals("1", prefs().getString("internal.settings.ekstrapensja.stawka", null));
        assertEquals("tester@example.com", SERVER.server().lastRequest("synchronizacja_konf.php").get("account"));
    }

    @Test
    public void androidBackupCoversTheFileTheSettingsAreKeptIn() throws Exception {
        // commit writes synchronously, so the XML file exists on disk when it is read at the end.
        prefs().edit().putString("internal.settings.account", "gracz@example.com").commit();
        AppBackupAgent agent = Robolectric.buildBackupAgent(AppBackupAgent.class).create().get();
        // Reflection walks BackupAgentHelper's private fields: mDispatcher, then its mHelpers map
        // keyed by helper name, then the helper's mPrefGroups, which holds the names of the
        // preference files it backs up.
        Field dispatcher = BackupAgentHelper.class.getDeclaredField("mDispatcher");
        dispatcher.setAccessible(true);
        Object helpers = dispatcher.get(agent);
        Field map = helpers.getClass().getDeclaredField("mHelpers");
        map.setAccessible(true);
        // The key is the name the agent registered its helper under; a missing key gives null, and
        // the next line then throws.
        Object helper = ((Map<?, ?>) map.get(helpers)).get("gramwlotka_backup");
        Field groups = helper.getClass().getDeclaredField("mPrefGroups");
        groups.setAccessible(true);
        String[] files = (String[]) groups.get(helper);
        assertEquals(1, files.length);
        // Preference files live under shared_prefs/<name>.xml in the data directory, and finding
        // the account written through prefs() shows that this file is the default preferences.
        File kept = new File(agent.getDataDir(), "shared_prefs/" + files[0] + ".xml");
        assertTrue(kept.getPath(), kept.exists());
        assertTrue(new String(Files.readAllBytes(kept.toPath())).contains("gracz@example.com"));
    }
}
