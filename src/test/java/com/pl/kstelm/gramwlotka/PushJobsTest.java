package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.ApexNotifyHelper;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import gramwlotka.server.Compute;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Own push over MQTT (a real mosquitto), Firebase messages, notifications and the badge. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Shared stub server; setUp clears its requests, so counts like requests(...).size() cover the
     * current test only.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();
    /**
     * A new rule for each test. Only tests that call broker.start run mosquitto, and the rule
     * stops it after the test.
     */
    @Rule
    public final MosquittoRule broker = new MosquittoRule();

    /**
     * Besides being the device id in preferences, it is the MQTT client id and broker user name
     * that startService checks in the broker log.
     */
    static final String DEVICE_ID = "pushTestDevice0123456789abcdefgh";
    /**
     * The broker password is md5 of this account, the login the tests give broker.start.
     */
    static final String ACCOUNT = "gracz@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by tests that build PushService, so tearDown can destroy it; tests without a service
     * leave it null.
     */
    private ServiceController<PushService> service;

    @Before
    public void setUp() throws Exception {
        // A new process: the push credentials are derived again, the service starts anew, the launcher
        // counter helper holds this test's application.
        CommonVariables.pushUserName = null;
        CommonVariables.pushPassword = null;
        PushService.running = false;
        // The counter helper keeps a static instance; nulling it makes the helper bind to this
        // test's application.
        java.lang.reflect.Field apex = ApexNotifyHelper.class.getDeclaredField("instance");
        apex.setAccessible(true);
        apex.set(null, null);
        TestSupport.resetDatabase();
        SERVER.server().clearRequests();
        // The device id and account feed the push login, and own push is on unless a test turns it
        // off.
        prefs().edit().putString("internal.settings.device_id", DEVICE_ID)
                .putString("internal.settings.account", ACCOUNT)
                .putBoolean("prefs.list.powiadom_wlasny_push", true).commit();
    }

    @After
    public void tearDown() {
        // Destroying the service ends its MQTT connection before the broker rule stops mosquitto.
        if (service != null) {
            service.destroy();
            TestSupport.settle();
        }
    }

    @Test
    public void ownPushPreferenceStartsAndStopsPushService() {
        // Starting with own push off means the first click on the checkbox turns it on.
        prefs().edit().putBoolean("prefs.list.powiadom_wlasny_push", false).commit();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Header 1 opens the preference fragment that holds the own-push checkbox.
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListView().getItemAtPosition(1), 1);
        TestSupport.settle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        CheckBoxPreference push = (CheckBoxPreference) fragment.findPreference("prefs.list.powiadom_wlasny_push");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The checkbox's row is found by walking the list until its item is that preference.
        int position = 0;
        while (list.getItemAtPosition(position) != push) position++;

        clickRow(list, position);
        assertTrue(push.isChecked());
        // Robolectric does not run started services by itself, so the test builds the service from
        // the intent the app sent and runs onStartCommand.
        service = Robolectric.buildService(PushService.class, startedPushService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // A running push service also enables the connectivity receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NetworkChangeReceiver.class)));

        // ActivityManager now lists PushService as running, the state in which switching off is
        // expected to stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        clickRow(list, position);
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a stopped service, so the test does it to match the stop.
        service.destroy();

        // Switched on again: the new service runs in the foreground again.
        clickRow(list, position);
        service = Robolectric.buildService(PushService.class, startedPushService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void bootStartsPushServiceOnlyWhenSwitchedOnAndOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline at boot: the service is not started even though own push is on.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle();
        assertNull(startedPushService());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle();
        assertNotNull(startedPushService());
    }

    @Test
    public void messagePublishedOnJsonTopicIsStoredNotifiedAndAcknowledgedOnce() throws Exception {
        // Only this user and password are allowed, so the connection succeeds only if the app
        // derives the same credentials.
        broker.start(DEVICE_ID, md5(ACCOUNT));
        startService();
        String json = "{\"title\":\"Nowości\",\"msg\":\"Nowa wersja aplikacji\",\"id\":7001}";
        broker.publish("json/news", json);
        // MQTT delivery runs on another thread, so the test polls the stub's receipts instead of
        // asserting right away.
        assertTrue(TestSupport.waitFor(() -> SERVER.server().requests("update_message_status.php").size() == 1));
        Map<String, Object> receipt = SERVER.server().lastRequest("update_message_status.php");
        assertEquals("7001", receipt.get("id"));
        // Status "1" is the delivery receipt; the Firebase test below expects "2" once the message
        // has been opened.
        assertEquals("1", receipt.get("status"));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "external_id = '7001' AND tytul = ? AND tresc = ?",
                "Nowości", "Nowa wersja aplikacji"));
        assertNotNull(notification("Nowości"));

        // Delivered again (same id): acknowledged again, not stored twice.
        broker.publish("json/news", json);
        // The repeated id is acknowledged again, but the external_id count stays at 1.
        assertTrue(TestSupport.waitFor(() -> SERVER.server().requests("update_message_status.php").size() == 2));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "external_id = '7001'"));
    }

    @Test
    public void commandsOnPlainTopicsFetchTheDrawCheckCouponsAndUpdateTheJackpot() throws Exception {
        ActivityController<ActivityMain> main = TestSupport.startApp();
        // The coupon's bet matches five of the draw's six numbers (43 against 40), and the test
        // expects that bet stored with stopien 2 for draw 30700.
        long[] coupon = coupon("2026-12-17 22:00", "3,11,19,27,35,43");
        SERVER.server().addDraw("{\"id\":30700,\"gra_id\":1,\"data\":\"2026-12-17 22:00\",\"wyniki\":\"3,11,19,27,35,40\","
                + "\"wygrana\":[[1,6,0,0,0],[2,5,12,4800,0],[3,4,900,170,0],[4,3,17000,24,0]]}");
        broker.start(DEVICE_ID, md5(ACCOUNT));
        startService();

        // The payload carries the draw id and game id separated by "|" before the message text.
        // get_wynik.php then receives id 30700 and gra_id 1.
        broker.publish("wyniki/Lotto", "I:WN:30700|1:Nowe wyniki Lotto");
        assertTrue(TestSupport.waitFor(() -> TestSupport.count(MyContentProvider.messageUri, "tytul = 'Lotto'") == 1));
        assertEquals("30700", SERVER.server().lastRequest("get_wynik.php").get("id"));
        assertEquals("1", SERVER.server().lastRequest("get_wynik.php").get("gra_id"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = 30700"));
        assertEquals(1, TestSupport.count(MyContentProvider.resultBetUri, "kupon_zaklad_id = ? AND wynik_id = 30700 AND stopien = 2", "" + coupon[1]));
        // Messages from MQTT commands carry no external id, unlike the JSON topic's messages.
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tresc = 'Nowe wyniki Lotto' AND external_id IS NULL"));
        // The coupon's win: stored with the coupon, its notification opens the coupon.
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "kupon_id = " + coupon[0]));
        // The notification's content intent, fed to the running activity, must open the coupon's
        // bets screen.
        Intent open = shadowOf(notification(app.getString(R.string.coupon_win_title)).contentIntent).getSavedIntent();
        main.newIntent(open);
        TestSupport.settle();
        assertEquals("FRAGMENT_KUPON_ZAKLADY", main.get().getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());

        long time = Compute.seconds("2026-12-16 12:00");
        // The jackpot command carries the game id, the amount and the time in seconds. The Lotto
        // message count stays at 1, so this command adds no message.
        broker.publish("kumulacje/Lotto", "I:KM:1|15000000|" + time + "|Lotto:");
        assertTrue(TestSupport.waitFor(() -> TestSupport.count(MyContentProvider.gameUri, "_id = 1 AND kumulacja_kwota = 15000000") == 1));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = 'Lotto'"));
    }

    @Test
    public void resultCommandWithOneParameterIsShownAndDoesNotBlockTheNextMessage() throws Exception {
        broker.start(DEVICE_ID, md5(ACCOUNT));
        startService();
        // Only one parameter before the text. The text is still stored as a Lotto message, no draw
        // is fetched, and the JSON message after it is processed normally.
        broker.publish("wyniki/Lotto", "I:WN:30700:Zły format");
        broker.publish("json/news", "{\"title\":\"Nowości\",\"msg\":\"Nowa wersja aplikacji\",\"id\":7002}");
        assertTrue(TestSupport.waitFor(() -> SERVER.server().requests("update_message_status.php").size() == 1));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "external_id = '7002'"));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tytul = 'Lotto' AND tresc = 'Zły format'"));
        assertTrue(SERVER.server().requests("get_wynik.php").isEmpty());
    }

    @Test
    public void firebaseMessageIsStoredNotifiedAndItsNotificationOpensItWithReadReceipt() {
        ActivityController<ActivityMain> main = TestSupport.startApp();
        firebase("Promocja", "Dwa losowania w cenie jednego", "8001");
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "external_id = '8001' AND tytul = 'Promocja'"));
        assertEquals("1", SERVER.server().lastRequest("update_message_status.php").get("status"));
        Notification notification = notification("Promocja");
        // A second message arrives after the first notification was captured. Opening that older
        // notification must still show message 8001 and mark it read.
        firebase("Nowsza", "Inna wiadomość", "8002");

        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestSupport.settle();
        // The message dialog shows up after a delay, so the main looper runs 200 ms ahead first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Dwa losowania w cenie jednego",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.komunikat_tresc)).getText().toString());
        assertTrue(TestSupport.waitFor(() -> "2".equals(SERVER.server().lastRequest("update_message_status.php").get("status"))));
        assertEquals("8001", SERVER.server().lastRequest("update_message_status.php").get("id"));
    }

    @Test
    public void firebaseCommandsUpdateJackpotOnlineAndQueueTheDrawOffline() {
        TestSupport.startApp();
        // Id "0" comes with a command text: the game's jackpot is updated and no message is
        // stored.
        firebase("Kumulacja", "INFO:KUMUL:1|15000000|" + Compute.seconds("2026-12-16 12:00") + "|Lotto:", "0");
        assertEquals(1, TestSupport.count(MyContentProvider.gameUri, "_id = 1 AND kumulacja_kwota = 15000000"));
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "tytul = 'Kumulacja'"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        SERVER.server().clearRequests();
        firebase("Wyniki", "INFO:WYNIK:30700|1:Są nowe wyniki", "8002");
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "typ = 'GetWynikAsyncTask' AND wartosc = '30700;1'"));
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "tresc = 'Są nowe wyniki'"));
        assertTrue(SERVER.server().requests("update_message_status.php").isEmpty());
        assertTrue(SERVER.server().requests("get_wynik.php").isEmpty());
    }

    @Test
    public void firebaseResultCommandWithOneParameterIsStillStoredAndAcknowledged() {
        TestSupport.startApp();
        // Even with a malformed command, the message is stored and acknowledged; only the fetch is
        // skipped.
        firebase("Wyniki", "INFO:WYNIK:30700:Zły format", "8003");
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "external_id = '8003' AND tresc = 'Zły format'"));
        assertEquals("8003", SERVER.server().lastRequest("update_message_status.php").get("id"));
        assertTrue(SERVER.server().requests("get_wynik.php").isEmpty());
    }

    @Test
    public void newFirebaseTokenRegistersTheDevice() {
        // The new token is registered as regId, and the uuid the stub server stored for this
        // device is saved in the preferences.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-123");
        assertEquals("token-123", SERVER.server().lastRequest("register.php").get("regId"));
        assertEquals(SERVER.server().devices().get(DEVICE_ID).get("uuid"), prefs().getString("internal.settings.uuid", ""));
    }

    @Test
    public void groupedNotificationsShareOneIdAndTheBadgeCountsUnreadMessages() {
        prefs().edit().putBoolean("prefs.list.powiadom_grupuj", true).commit();
        firebase("Pierwsza", "Jedna linia", "8101");
        firebase("Druga", "Linia 1\nLinia 2", "8102");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With grouping on, both messages share one notification; it shows the newest title on the
        // "second" channel.
        assertEquals(1, shadowOf(nm).size());
        Notification grouped = shadowOf(nm).getNotification(0);
        assertEquals("Druga", grouped.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", grouped.getChannelId());
        assertEquals(2, grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        int unread = TestSupport.count(MyContentProvider.messageUri, "nieodczytana = 1");
        assertEquals(3, unread);
        // The badge broadcast carries the same unread count the message table gives.
        assertEquals(unread, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        // The launcher's request makes the counter helper answer with COUNTER_CHANGED, which
        // carries the unread count and the main activity's class.
        app.sendBroadcast(new Intent("com.anddoes.launcher.UPDATE_COUNTER"));
        TestSupport.settle();
        Intent apex = lastBroadcast("com.anddoes.launcher.COUNTER_CHANGED");
        assertEquals(unread, apex.getIntExtra("count", -1));
        assertEquals(ActivityMain.class.getName(), apex.getStringExtra("class"));
    }

    // ---- helpers ----

    private void startService() throws Exception {
        // Built directly rather than from a started intent, then the test waits until the broker
        // has logged this device's subscription.
        service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        TestSupport.settle();
        assertTrue(broker.log(), broker.awaitLog("Received SUBSCRIBE from " + DEVICE_ID));
        // The connect line must show DEVICE_ID both as client id and as user name, with the
        // connection flags as written in the expected text.
        assertTrue(broker.log().contains("as " + DEVICE_ID + " (p2, c0, k60, u'" + DEVICE_ID + "')"));
    }

    /** A data message as the Firebase host hands it to the app. */
    private void firebase(String title, String msg, String id) {
        // The Bundle imitates what the Firebase host hands over; onMessageReceived runs
        // synchronously on a fresh service, so its effects can be checked right after the call.
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("google.message_id", "0:" + id);
        data.putString("title", title);
        data.putString("msg", msg);
        data.putString("id", id);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** A one-draw Lotto coupon with one bet: {coupon id, bet id}. */
    private long[] coupon(String draw, String numbers) {
        // Compute.seconds gives epoch seconds, turned into milliseconds. The coupon is dated a day
        // (86400000 ms) before the draw, and its draw window runs 12 hours (43200000 ms) on each
        // side of it.
        long time = Compute.seconds(draw) * 1000;
        ContentValues kupon = new ContentValues();
        kupon.put("gra_id", 1);
        kupon.put("ilosc_gier", 1);
        kupon.put("opcja_plus", 0);
        kupon.put("termin", time - 86400000L);
        kupon.put("termin_gra", time - 43200000L);
        kupon.put("termin_gra_do", time + 43200000L);
        kupon.put("ile_liczb", 6);
        // The new row's id is read from the last segment of the uri that insert returns.
        long kuponId = Long.parseLong(app.getContentResolver().insert(MyContentProvider.couponUri, kupon).getLastPathSegment());
        ContentValues zaklad = new ContentValues();
        zaklad.put("kupon_id", kuponId);
        zaklad.put("wartosc", numbers);
        return new long[]{kuponId, Long.parseLong(app.getContentResolver().insert(MyContentProvider.couponBetUri, zaklad).getLastPathSegment())};
    }

    private Intent startedPushService() {
        // Takes started-service intents in order until one is for PushService. Any others are
        // consumed on the way, and null means none was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PushService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last matching broadcast, so repeated updates yield the latest count.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    private static void clickRow(ListView list, int position) {
        // Passes the row's own view from the adapter, as a real tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        TestSupport.settle();
    }

    /** The shown notification with that title (the service's own foreground one aside). */
    static Notification notification(String title) {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : all) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static String md5(String text) throws Exception {
        // Hex of the MD5 digest, zero-padded to 32 characters. BigInteger(1, ...) keeps it
        // positive, so digests with leading zero bytes still give the full width.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
