/*
 * Exercises ActivitySettings, opened from ActivityMain's menu through SettingsSupport.openSettings
 * and openHeader, across its four header pages. Tests change preferences and check the side
 * effects: started services, scheduled jobs, backup-manager notices, requests to the stub server,
 * a Drive folder and Dropbox's sign-in. Preferences, device accounts, a camera or a purchase are
 * set before TestSupport.startApp, because the app reads them at start-up. tearDown clears process
 * statics, recorded requests, Drive files and the test purchase, so each test begins as a new
 * process on a free install.
 */
package com.pl.kstelm.gramwlotka.settings;

import static com.pl.kstelm.gramwlotka.settings.SettingsSupport.openHeader;
import static com.pl.kstelm.gramwlotka.settings.SettingsSupport.openSettings;
import static com.pl.kstelm.gramwlotka.settings.SettingsSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.evernote.android.job.JobManager;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.ActivitySettings;
import com.pl.kstelm.gramwlotka.FragmentKuponNowy;
import com.pl.kstelm.gramwlotka.FragmentKuponNowyTyp;
import com.pl.kstelm.gramwlotka.PushService;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.StatsJobsTest;
import com.pl.kstelm.gramwlotka.StubServerRule;
import com.pl.kstelm.gramwlotka.TestSupport;

import appstore.billing.BillingService;
import gramwlotka.gms.ShadowGoogleApiAvailability;
import gramwlotka.gms.ShadowGoogleAuthUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;
import java.util.Arrays;

/** The settings screen and the account and backup location chosen there (Google's and Dropbox's sign-in stood in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class}, instrumentedPackages = "com.google.android.gms")
public class SettingsJobsTest {
    // One stub server for the whole class; tearDown clears its requests and Drive files between
    // tests.
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @BeforeClass
    public static void trust() throws Exception {
        SettingsSupport.trustTestCa();
    }

    @AfterClass
    public static void untrust() {
        SettingsSupport.untrustTestCa();
    }

    @After
    public void tearDown() {
        // Closes the database and drops the Dropbox statics so the next test starts as a new
        // process.
        SettingsSupport.forgetProcess();
        SERVER.server().clearRequests();
        SERVER.server().drive().clear();
        // Drops any purchase set by setPurchaseForTest, so the next test sees the unpaid app.
        BillingService.resetForTest();
    }

    private static void addDeviceAccount(String name) {
        // Robolectric's AccountManager shadow lists this account as a Google account on the
        // device.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsScreenShowsEveryPreferenceAndAppliesItsAction() {
        // Set before start-up so the summaries below can show these values.
        prefs().edit().putString("acra.user.email", "gracz@example.com")
                .putString("prefs.list.powiadom_lotto_kumulacja_wartosc", "1500000")
                .putString("internal.settings.multimulti.stawka", "2").apply();
        ActivityMain main = TestSupport.startApp().get();
        ActivitySettings settings = openSettings(main);
        // Four headers, opened below as indexes 0 to 3: general, notifications, coupons and
        // scanning.
        assertEquals(4, settings.getListView().getAdapter().getCount());

        PreferenceFragment general = openHeader(main, 0);
        ListPreference locale = pref(general, "internal.settings.locale");
        assertEquals("Język: polski", locale.getSummary());
        // Only two locales are offered, Polish and the empty value.
        assertEquals("[pl, ]", Arrays.toString(locale.getEntryValues()));
        assertEquals("Nie wybrano konta.", pref(general, "internal.settings.account").getSummary());
        assertEquals("Identyfikator urządzenia: " + prefs().getString("internal.settings.device_id", "?"),
                pref(general, "internal.settings.device_id").getTitle());
        assertTrue(pref(general, "acra.user.email").getSummary().toString().contains("gracz@example.com"));
        ListPreference backup = pref(general, "internal.settings.backup_location");
        // Without a purchase the backup location can't be chosen; with one it is enabled, as the
        // Drive test shows.
        assertFalse(backup.isEnabled());
        assertEquals("Wybór miejsca kopii zapasowej jest dostępny w subskrypcji.", backup.getSummary());

        PreferenceFragment notifications = openHeader(main, 1);
        ListPreference notify = pref(notifications, "prefs.list.powiadom");
        assertEquals("Tylko o wygranych", notify.getSummary());
        CheckBoxPreference ownPush = pref(notifications, "prefs.list.powiadom_wlasny_push");
        Application app = RuntimeEnvironment.getApplication();
        // Emptied first, so the next started service can only come from ticking the box.
        shadowOf(app).clearStartedServices();
        ownPush.setChecked(true);
        // Ticking own push starts PushService straight away.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((CheckBoxPreference) pref(notifications, "prefs.list.powiadom_kupon_wygasl")).setChecked(true);
        // Ticking the expired-coupon notice schedules exactly one AlarmKuponSyncJob request.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("AlarmKuponSyncJob").size());
        // "Nigdy" turns notifications off, and the four options that depend on them are disabled
        // in turn.
        notify.setValue("Nigdy");
        assertEquals("Nigdy", notify.getSummary());
        for (String key : new String[]{"prefs.list.powiadom_dzwiek", "prefs.list.powiadom_wibracja", "prefs.list.powiadom_grupuj", "prefs.list.powiadom_wlasny_push"})
            assertFalse(key, pref(notifications, key).isEnabled());
        EditTextPreference lotto = pref(notifications, "prefs.list.powiadom_lotto_kumulacja_wartosc");
        // The stored 1500000 is shown with spaces between thousands and a comma before two
        // decimals.
        assertTrue(lotto.getSummary().toString().contains("1 500 000,00"));
        lotto.setText("2000000");
        assertTrue(lotto.getSummary().toString().contains("2 000 000,00"));
        // With no value stored, the joker threshold's summary says none is set.
        assertEquals("Nie ustawiono progu kumulacji", pref(notifications, "prefs.list.powiadom_joker_kumulacja_wartosc").getSummary());

        PreferenceFragment coupons = openHeader(main, 2);
        ListPreference stake = pref(coupons, "internal.settings.multimulti.stawka");
        assertEquals("Domyślna stawka: 2", stake.getSummary());
        // The stake list offers ten values.
        assertEquals(10, stake.getEntryValues().length);
        // The count is taken before the change, so any growth below comes from setting the stake.
        int backups = shadowOf(new BackupManager(main)).getDataChangedCount();
        stake.setValue("5");
        // Changing a preference tells BackupManager the data changed.
        assertTrue(shadowOf(new BackupManager(main)).getDataChangedCount() > backups);
        assertEquals("Domyślna stawka: 5", stake.getSummary());

        PreferenceFragment scanning = openHeader(main, 3);
        // No camera was added in this test, so both scanning options stay disabled.
        assertFalse(pref(scanning, "gwl.ocr.enabled").isEnabled());
        assertFalse(pref(scanning, "gwl.ocr.camera.internal").isEnabled());
    }

    @Test
    public void scanningTickedOrUntickedReachesTheRunningAppsNewCoupon() {
        // Adds camera "0" so the scanning options are enabled.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ActivityMain main = TestSupport.startApp().get();
        // Scanning is ticked, then unticked. Each pass reopens header 3 and then leaves the
        // settings again.
        for (boolean on : new boolean[]{true, false}) {
            ((CheckBoxPreference) pref(openHeader(main, 3), "gwl.ocr.enabled")).setChecked(on);
            // Ticked leads to FragmentKuponNowyTyp, unticked to FragmentKuponNowy.
            assertEquals(on ? FragmentKuponNowyTyp.class : FragmentKuponNowy.class, newCouponScreenBackInTheApp(main));
        }
    }

    /** Leaves the settings, starts a new coupon from the welcome screen, picks the first game and gives the screen's class. */
    private static Class<?> newCouponScreenBackInTheApp(ActivityMain main) {
        // lastSettings is the screen openHeader opened last; taking it through destroy returns
        // control to main.
        SettingsSupport.lastSettings.pause().stop().destroy(); // back to the app
        main.getWorkflow().showWelcome(true);
        main.findViewById(R.id.btn_nowy_kupon).performClick();
        TestSupport.settle();
        ((RecyclerView) main.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.settle();
        // The fragment now in the main container is the new coupon screen that was reached.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass();
    }

    @Test
    public void withoutACameraOpeningAnotherSettingsPageLeavesScanningOff() {
        // commit rather than apply, so the value is on disk before the app starts.
        prefs().edit().putBoolean("gwl.ocr.enabled", true).commit();
        ActivityMain main = TestSupport.startApp().get();
        // The start-up camera check reports the missing camera 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.settle();
        // The camera check has recorded that there is no camera.
        assertFalse(prefs().getBoolean("gwl.ocr.is_camera", true));

        // Opening an unrelated page must not switch scanning on, so the new coupon still opens
        // FragmentKuponNowy.
        openHeader(main, 0);
        assertEquals(FragmentKuponNowy.class, newCouponScreenBackInTheApp(main));
    }

    @Test
    public void accountChosenFromTheDeviceAccountsIsSentToTheServerWhichGivesItsUuid() {
        addDeviceAccount("gracz@example.com");
        ActivityMain main = TestSupport.startApp().get();
        ListPreference account = pref(openHeader(main, 0), "internal.settings.account");
        // The account list is filled from the device's accounts.
        assertEquals("[gracz@example.com]", Arrays.toString(account.getEntryValues()));
        account.setValue("gracz@example.com");
        assertEquals("Wybrane konto: gracz@example.com", account.getSummary());
        assertTrue(TestSupport.waitFor(() -> SERVER.server().lastRequest("account_change.php") != null));
        // The request sent the chosen account as newAccount.
        assertEquals("gracz@example.com", SERVER.server().lastRequest("account_change.php").get("newAccount"));
        String devId = prefs().getString("internal.settings.device_id", "");
        // Waits until the server's record for this device holds the same uuid the app has stored,
        // so both sides agree.
        assertTrue(TestSupport.waitFor(() -> SERVER.server().devices().get(devId).get("uuid").equals(prefs().getString("internal.settings.uuid", ""))));
        assertEquals("gracz@example.com", SERVER.server().devices().get(devId).get("account"));
    }

    @Test
    public void withoutDeviceAccountsTheAccountPickersChoiceIsTaken() {
        ActivityMain main = TestSupport.startApp().get();
        ListPreference account = pref(openHeader(main, 0), "internal.settings.account");
        // With no device accounts, opening the general page starts the account picker for a
        // result.
        ShadowActivity.IntentForResult picker = shadowOf(SettingsSupport.lastSettings.get()).getNextStartedActivityForResult();
        assertEquals(6666, picker.requestCode);
        // Delivers the picker's answer as a RESULT_OK intent carrying the chosen account's name.
        shadowOf(SettingsSupport.lastSettings.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gracz@example.com"));
        assertEquals("Wybrane konto: gracz@example.com", account.getSummary());
        assertTrue(TestSupport.waitFor(() -> SERVER.server().lastRequest("account_change.php") != null));
        assertEquals("gracz@example.com", SERVER.server().lastRequest("account_change.php").get("newAccount"));
    }

    @Test
    public void googleDriveAsBackupLocationCreatesTheAppFolderOnTheAccountsDrive() {
        addDeviceAccount("gracz@example.com");
        // A paid-access purchase, which enables the backup location list.
        BillingService.setPurchaseForTest(StatsJobsTest.purchaseJson(ActivityMain.PRODUCT_PAID_ACCESS, 0), "sig");
        ActivityMain main = TestSupport.startApp().get();
        ListPreference location = pref(openHeader(main, 0), "internal.settings.backup_location");
        assertTrue(location.isEnabled());
        // Three locations; the empty value is the app server.
        assertEquals("[, google_drive, dropbox]", Arrays.toString(location.getEntryValues()));
        location.setValue("google_drive");
        assertEquals("Miejsce kopii: Dysk w chmurze powiązany z kontem", location.getSummary());
        // Choosing Drive creates a Gramwlotka folder under the root of the account's Drive.
        assertTrue(TestSupport.waitFor(() -> SERVER.server().drive().folder("root", "Gramwlotka") != null));
    }

    @Test
    public void dropboxAsBackupLocationSignsInAndKeepsTheToken() {
        BillingService.setPurchaseForTest(StatsJobsTest.purchaseJson(ActivityMain.PRODUCT_PAID_ACCESS, 0), "sig");
        ActivityMain main = TestSupport.startApp().get();
        ListPreference location = pref(openHeader(main, 0), "internal.settings.backup_location");
        // Choosing Dropbox starts its sign-in from the settings screen.
        location.setValue("dropbox");
        assertEquals("Miejsce kopii: Zewnętrzny dysk w chmurze", location.getSummary());
        // Dropbox's sign-in: its activity opens the sign-in page, which returns to the app with a token.
        Intent signIn = shadowOf(SettingsSupport.lastSettings.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // AuthActivity is run with the sign-in intent it was started with.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        TestSupport.settle();
        // The page AuthActivity opened; its state parameter is echoed back in the reply below.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        // The reply comes back as a new intent carrying the token and the same state as the page's
        // request.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-placeholderkey0://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=stand-in-dropbox-token&uid=4242&state=" + page.getQueryParameter("state"))));
        assertTrue(auth.get().isFinishing());
        // The token is stored once the settings screen returns to the front, so it is paused and
        // resumed.
        SettingsSupport.lastSettings.pause().resume();
        assertTrue(TestSupport.waitFor(() -> "stand-in-dropbox-token".equals(prefs().getString("prefs.dbx.tkn", null))));
        // Another location drops the token.
        location.setValue("");
        assertEquals("Miejsce kopii: Serwer aplikacji", location.getSummary());
        // Choosing the app server removes the stored Dropbox token.
        assertFalse(prefs().contains("prefs.dbx.tkn"));
    }
}
