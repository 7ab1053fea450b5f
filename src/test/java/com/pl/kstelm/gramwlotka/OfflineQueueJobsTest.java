package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The offline queue (todo rows) replayed by NetworkChangeReceiver -> NetworkChangeIntentService. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueJobsTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * Uses the Robolectric application shared by the app and the tests, so content provider writes
     * from GlobalDAO and the service are visible to TestSupport.count.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * The network that was active at setUp, kept so a test can go back online with
     * setActiveNetworkInfo after setting it to null.
     */
    private NetworkInfo online;

    @Before
    public void setUp() {
        TestSupport.resetDatabase();
        online = cm.getActiveNetworkInfo();
        SERVER.server().clearRequests();
    }

    @Test
    public void suggestionMadeOfflineIsSentOnceWhenTheNetworkReturns() {
        ActivityMain activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_zglos_sugestie).performClick();
        TestSupport.settle();
        // The network is cut after the suggestion screen opens but before sending, so the send
        // goes to the queue instead of the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.messageText)).setText("Więcej statystyk");
        activity.findViewById(R.id.buttonSend).performClick();
        TestSupport.settle();
        // While work is queued, the receiver is enabled so the connectivity broadcast can reach
        // it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertTrue(SERVER.server().requests("wyslij_sugestie.php").isEmpty());
        assertEquals("Dziękujemy! Wiadomość została zapisana i zostanie wysłana po przywróceniu połączenia.", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        replay();
        assertEquals("Więcej statystyk", SERVER.server().lastRequest("wyslij_sugestie.php").get("message"));
        assertEquals(0, TestSupport.count(MyContentProvider.todoUri, null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        // A second replay with an empty queue sends nothing more; the suggestion still counts one
        // request.
        replay();
        assertEquals(1, SERVER.server().requests("wyslij_sugestie.php").size());
    }

    @Test
    public void replaySendsEachKindCountsFailedTriesAndDropsRowsAtFiveTries() {
        TestSupport.startApp();
        // The draw lets the queued GetWynikAsyncTask entry "30700;1" (draw id and game id) find a
        // result to store.
        SERVER.server().addDraw("{\"id\":30700,\"gra_id\":1,\"data\":\"2026-12-17 22:00\",\"wyniki\":\"1,2,3,4,5,6\",\"wygrana\":[[1,6,0,0,0]]}");
        // The blank suggestion is the entry that remains after the first replay, with proba 1: a
        // failed send is counted and kept, not dropped.
        GlobalDAO.insertMessage(app, "SendMessage", " ");
        GlobalDAO.insertMessage(app, "GetWynikAsyncTask", "30700;1");
        GlobalDAO.insertMessageWithValue(app, "PostDataAsyncTask", "https://secure.service.example/store_purchase.php",
                "{\"orderId\":\"GPA.1\",\"productId\":\"premium\"}");

        replay();
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = 30700"));
        assertEquals("GPA.1", SERVER.server().lastRequest("store_purchase.php").get("orderId"));
        // _host records which host the stub received the call on, so the queued URL's host is
        // checked too.
        assertEquals("secure.service.example", SERVER.server().lastRequest("store_purchase.php").get("_host"));
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "typ = 'SendMessage' AND proba = 1"));
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, null));
        assertEquals(receiverState(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        ContentValues tries = new ContentValues();
        tries.put("proba", 4);
        app.getContentResolver().update(MyContentProvider.todoUri, tries, null, null);
        GlobalDAO.insertMessage(app, "SendMessage", "Dobra sugestia");
        // The blank row fails a fifth time and is removed, and the new suggestion is sent. The
        // request count is 1 from the first replay plus 2 here, giving 3.
        replay();
        assertEquals(0, TestSupport.count(MyContentProvider.todoUri, null));
        assertEquals(3, SERVER.server().requests("wyslij_sugestie.php").size());
    }

    @Test
    public void blockedAppKeepsTheQueueAndStopsPush() {
        // Without startApp, only the queued row and the blocked flag are in place when the replay
        // runs.
        GlobalDAO.insertMessage(app, "SendMessage", "Sugestia");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("internal.settings.app_blocked", "1").commit();
        replay();
        // While blocked, the row is neither sent nor counted as a try.
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "proba = 0"));
        assertTrue(SERVER.server().requests("wyslij_sugestie.php").isEmpty());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The system's connectivity broadcast; the service the receiver starts then runs. */
    private void replay() {
        // Clearing first makes getNextStartedService return the service this broadcast started,
        // not one from earlier.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetworkChangeIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on the test thread, so results can be
        // checked right after replay returns.
        Robolectric.buildIntentService(NetworkChangeIntentService.class, started).create().handleIntent();
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkChangeReceiver.class));
    }
}
