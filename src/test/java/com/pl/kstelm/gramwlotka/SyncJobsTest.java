/*
 * Starts the app against a stub server, fresh for each test, and checks what start-up sync stores:
 * games and their versions, results and wins, and a stored bet checked against a new draw. It also
 * covers the resending of outdated game settings, the saved block and minimum-version replies and
 * the uuid returned at registration. Counts asserted come from the stub server's data files. Each
 * test also starts from an emptied database.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import gramwlotka.server.Compute;

/** Start-up sync with the server replacement: games, results, registration and the blocking rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * A plain rule, not a class rule: each test gets a new server, so request logs, the blocked
     * flag and the minimum version start from their defaults.
     */
    @Rule
    public final StubServerRule SERVER = new StubServerRule();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // MySQLiteHelper is a process-wide singleton: one left by an earlier test holds that test's database.
        TestSupport.resetDatabase();
    }

    @Test
    public void cleanStartFillsGamesAndResultsAndScreensListThem() {
        ActivityMain activity = TestSupport.startApp().get();
        // Counts match the stub server's data: 7 games with 9 versions, 166 results with 6046 win
        // rows.
        assertEquals(7, TestSupport.count(MyContentProvider.gameUri, null));
        assertEquals(9, TestSupport.count(MyContentProvider.gameVersionUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.gameUri, "_id = 1 AND nazwa = 'Lotto' AND kumulacja_kwota > 0"));
        assertEquals(166, TestSupport.count(MyContentProvider.resultUri, null));
        assertEquals(6046, TestSupport.count(MyContentProvider.winUri, null));
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = 30663 AND gra_id = 1 AND wyniki = ?", "3,7,14,19,42,49"));

        activity.findViewById(R.id.btn_wyniki).performClick();
        TestSupport.settle();
        RecyclerView results = activity.findViewById(R.id.recyclerView);
        assertEquals(166, results.getAdapter().getItemCount());
        // The game picker shows 8 entries, while the game list checked below shows 7.
        assertEquals(8, ((android.widget.Spinner) activity.findViewById(R.id.wybierz_gre)).getCount());

        // Back returns to the main screen so the new-coupon button can be found.
        activity.onBackPressed();
        activity.findViewById(R.id.btn_nowy_kupon).performClick();
        TestSupport.settle();
        RecyclerView games = activity.findViewById(R.id.recyclerView);
        assertEquals(7, games.getAdapter().getItemCount());
    }

    @Test
    public void newServerDrawComesAloneOnRestartAndStoredCouponIsChecked() {
        TestSupport.startApp();
        // A draw time in milliseconds; the coupon is bought a day earlier and covers draws from 12
        // hours before to 12 hours after it.
        long drawTime = Compute.seconds("2026-12-17 22:00") * 1000;
        ContentValues kupon = new ContentValues();
        kupon.put("gra_id", 1);
        kupon.put("ilosc_gier", 1);
        kupon.put("opcja_plus", 0);
        kupon.put("termin", drawTime - 86400000L);
        kupon.put("termin_gra", drawTime - 43200000L);
        kupon.put("termin_gra_do", drawTime + 43200000L);
        kupon.put("ile_liczb", 6);
        long kuponId = Long.parseLong(resolverInsert(MyContentProvider.couponUri, kupon));
        ContentValues zaklad = new ContentValues();
        zaklad.put("kupon_id", kuponId);
        zaklad.put("wartosc", "3,11,19,27,35,43");
        // The bet's six numbers equal those of the draw added below, so it should win at level 1.
        long zakladId = Long.parseLong(resolverInsert(MyContentProvider.couponBetUri, zaklad));

        SERVER.server().addDraw("{\"id\":30700,\"gra_id\":1,\"data\":\"2026-12-17 22:00\",\"wyniki\":\"3,11,19,27,35,43\","
                + "\"wygrana\":[[1,6,1,7000000,0],[2,5,12,4800,0],[3,4,900,170,0],[4,3,17000,24,0]]}");
        TestSupport.startApp();

        // The restart asks for results after id 30666 and gets only the added draw: 166 results
        // become 167, with its 4 win rows.
        assertEquals("30666", SERVER.server().lastRequest("get_wyniki.php").get("id"));
        assertEquals(167, TestSupport.count(MyContentProvider.resultUri, null));
        assertEquals(4, TestSupport.count(MyContentProvider.winUri, "wynik_id = 30700"));
        // The stored bet was checked against the new draw and recorded at level 1.
        assertEquals(1, TestSupport.count(MyContentProvider.resultBetUri,
                "kupon_zaklad_id = ? AND wynik_id = 30700 AND stopien = 1", "" + zakladId));
    }

    @Test
    public void getGryResendsOnlyGamesWithNewerSettings() {
        TestSupport.startApp();
        ContentValues older = new ContentValues();
        older.put("wersja_ustawien", 1);
        older.put("nazwa", "stale");
        // Game 2's settings version drops to 1 with a changed name, so it looks outdated; game 1
        // only has its name changed.
        RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.gameUri, older, "_id = 2", null);
        ContentValues current = new ContentValues();
        current.put("nazwa", "kept");
        RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.gameUri, current, "_id = 1", null);

        TestSupport.startApp();
        // Each stored game is sent as id,version; game 2 reports version 1.
        assertEquals("1,4;2,1;3,5;4,2;5,2;6,3;7,4;", SERVER.server().lastRequest("get_gry.php").get("ids"));
        // Only game 2 was resent and overwritten with version 3; game 1 keeps its local name, so
        // it was not resent.
        assertEquals(1, TestSupport.count(MyContentProvider.gameUri, "_id = 2 AND nazwa = 'Mini Lotto' AND wersja_ustawien = 3"));
        assertEquals(1, TestSupport.count(MyContentProvider.gameUri, "_id = 1 AND nazwa = 'kept'"));
    }

    @Test
    public void blockingReplyIsStoredAndStopsTheNextStart() {
        SERVER.server().setBlocked(true);
        TestSupport.startApp();
        // The blocking reply is saved as "1", and no games are stored.
        assertEquals("1", prefs.getString("internal.settings.app_blocked", ""));
        assertEquals(0, TestSupport.count(MyContentProvider.gameUri, null));

        SERVER.server().setBlocked(false);
        SERVER.server().clearRequests();
        TestSupport.startApp();
        // With the server unblocked, the saved flag still stops sync before any request and shows
        // the block toast.
        assertTrue(SERVER.server().requests("get_gry.php").isEmpty());
        assertTrue(SERVER.server().requests("get_wyniki.php").isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_block_app_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void minimumVersionReplyIsStoredAndStopsTheNextStart() {
        SERVER.server().setMinAppVersion(2);
        TestSupport.startApp();
        // The reply's minimum version is saved as text.
        assertEquals("2", prefs.getString("internal.settings.app_version_min", ""));

        SERVER.server().setMinAppVersion(0);
        SERVER.server().clearRequests();
        // With the minimum back to 0 on the server, the saved value still stops sync: no games
        // request, the old-version toast, and no results.
        TestSupport.startApp();
        assertTrue(SERVER.server().requests("get_gry.php").isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.old_app_version_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestSupport.count(MyContentProvider.resultUri, null));
    }

    @Test
    public void registrationStoresTheUuidThatLaterRequestsCarry() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Thread fcm = new Thread(() -> service.onNewToken("token-1"));
        fcm.start();
        // onNewToken runs on a separate thread, and the test waits up to 30 s for it before
        // reading the register request.
        fcm.join(30000);

        Map<String, Object> register = SERVER.server().lastRequest("register.php");
        assertNotNull(register);
        assertEquals("token-1", register.get("regId"));
        String uuid = prefs.getString("internal.settings.uuid", "");
        // The uuid saved locally is the one the server holds for the registered device.
        assertEquals(SERVER.server().devices().get(register.get("dev_id")).get("uuid"), uuid);
        assertFalse(uuid.isEmpty());

        TestSupport.startApp();
        // With a uuid stored, start-up doesn't request one and sends it with the games and results
        // requests.
        assertTrue(SERVER.server().requests("get_uuid.php").isEmpty());
        assertEquals(uuid, SERVER.server().lastRequest("get_gry.php").get("uuid"));
        assertEquals(uuid, SERVER.server().lastRequest("get_wyniki.php").get("uuid"));
    }

    private static String resolverInsert(android.net.Uri uri, ContentValues values) {
        // The new row's id is the last segment of the uri that the insert returns.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment();
    }
}
