/*
 * Robolectric tests of the messages inbox, each on a database reset before it and an app the test
 * starts itself. Messages are inserted through the content provider by message() and the inbox is
 * opened from its home button. The tests then check the rows shown, the dialogs, the flags stored
 * on the messages and the requests the stub server recorded. row() measures and lays out the list
 * itself so that view holders exist, and popup() opens a row's overflow menu and taps an item by
 * its id. Waiting is done with TestSupport.settle and TestSupport.waitFor.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The messages inbox (FragmentHome). */
@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {
    /**
     * One stub server records the requests of all tests in the class.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain activity;

    @Before
    public void setUp() {
        // Only the database is reset here. Each test starts the activity itself, after any setup
        // it needs.
        TestSupport.resetDatabase();
    }

    @Test
    public void inboxListsNewestFirstAndOpeningAMessageSendsTheReadReceiptOnce() {
        activity = TestSupport.startApp().get();
        message("Starsza", "Treść starszej", "501", null);
        long id = message("Nowsza", "Treść nowszej", "502", null);
        // Not registered yet (no uuid), with a push token: opening the inbox registers the device.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("internal.settings.uuid")
                .putString("internal.settings.tokenRegId", "token-9").commit();
        // Later request checks then see only what opening the inbox and the message sends.
        SERVER.server().clearRequests();
        openInbox();
        assertEquals("token-9", SERVER.server().lastRequest("register.php").get("regId"));
        assertEquals("Nowsza", title(0));
        assertEquals("Starsza", title(1));
        // Besides the two inserted messages, the inbox holds one titled Powitanie, listed below
        // them.
        assertEquals("Powitanie", title(2));

        row(0).performClick();
        TestSupport.settle();
        assertEquals("Treść nowszej", ((TextView) dialog().findViewById(R.id.komunikat_tresc)).getText().toString());
        // Polls until the message is marked both acknowledged and read.
        assertTrue(TestSupport.waitFor(() -> TestSupport.count(MyContentProvider.messageUri, "_id = " + id + " AND has_sent_ack = 1 AND nieodczytana = 0") == 1));
        assertEquals("502", SERVER.server().lastRequest("update_message_status.php").get("id"));
        // The receipt carries the message's external id and the status "2".
        assertEquals("2", SERVER.server().lastRequest("update_message_status.php").get("status"));

        dialog().dismiss();
        row(0).performClick();
        TestSupport.settle();
        // Opening the same message again sends no second receipt.
        assertEquals(1, SERVER.server().requests("update_message_status.php").size());
    }

    @Test
    public void deletingOneMessageThoseWithTheSameTitleAndAll() {
        activity = TestSupport.startApp().get();
        message("Inna", "c", null, null);
        message("Wyniki", "a", null, null);
        message("Wyniki", "b", null, null);
        openInbox();
        // Three inserted messages plus Powitanie.
        assertEquals(4, list().getAdapter().getItemCount());

        // Newest first, so position 2 is the "Inna" message.
        popup(2, R.id.menu_usun);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "tytul = 'Inna'"));
        assertEquals(3, list().getAdapter().getItemCount());

        popup(0, R.id.menu_usun_podobne);
        // The question counts the two messages that share the title.
        assertEquals(activity.getString(R.string.question_remove_recurrent_list, 2), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "tytul = 'Wyniki'"));
        // Only Powitanie is left, so it is now first.
        assertEquals("Powitanie", title(0));

        popup(0, R.id.menu_usun_wszystkie);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, null));
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void couponMessageOpensItsCouponAndJackpotMessageGoesToTheCalendarOnTheDateInItsText() {
        activity = TestSupport.startApp().get();
        ContentValues kupon = new ContentValues();
        kupon.put("gra_id", 1);
        kupon.put("ilosc_gier", 1);
        kupon.put("termin", System.currentTimeMillis());
        kupon.put("termin_gra", System.currentTimeMillis());
        kupon.put("termin_gra_do", System.currentTimeMillis());
        // The new coupon's id is the last path segment of the returned Uri.
        long kuponId = Long.parseLong(app.getContentResolver().insert(MyContentProvider.couponUri, kupon).getLastPathSegment());
        message(activity.getString(R.string.komunikat_kumulacja_tytul1, "Lotto"), "Losowanie 2026-12-24: kumulacja 30 mln", null, null);
        message("Wygrana", "Kupon wygrał", null, kuponId);
        openInbox();

        // A calendar app is installed.
        ComponentName calendarApp = new ComponentName("org.example.calendar", "org.example.calendar.Insert");
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addDataScheme("content");
        insert.addDataAuthority(CalendarContract.AUTHORITY, null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendarApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendarApp, insert);
        // Position 1 is the jackpot message, since the coupon message was inserted later.
        popup(1, R.id.menu_modyfikuj);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("Losowanie 2026-12-24: kumulacja 30 mln", started.getStringExtra(CalendarContract.Events.DESCRIPTION));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The event begins at noon on the date taken from the message text.
        assertEquals("2026-12-24 12:00", String.format("%tF %<tR", begin));

        row(0).performClick();
        TestSupport.settle();
        // The coupon message opens its coupon's bet list.
        assertEquals("FRAGMENT_KUPON_ZAKLADY", activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
    }

    @Test
    public void pullToRefreshReloadsAndLeavingClearsTheJackpotUnreadFlags() {
        activity = TestSupport.startApp().get();
        String jackpot = activity.getString(R.string.komunikat_kumulacja_tytul2, "Lotto");
        message(jackpot, "Nowa pula", null, null);
        openInbox();
        assertEquals(2, list().getAdapter().getItemCount());

        ContentValues written = new ContentValues();
        written.put("termin", System.currentTimeMillis());
        written.put("tytul", "Bez powiadomienia");
        written.put("tresc", "Zapisana obok dostawcy");
        // Written straight into the table, not through the provider. The list therefore stays at
        // two rows until it is refreshed.
        MySQLiteHelper.getInstance(app).getWritableDatabase().insert("komunikat", null, written);
        TestSupport.settle();
        assertEquals(2, list().getAdapter().getItemCount());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)).onRefresh();
        TestSupport.settle();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Bez powiadomienia", title(0));
        // The refresh spinner must be stopped once the reload is done.
        assertTrue(!swipe.isRefreshing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.settle();
        // Leaving the inbox clears the unread flag of the jackpot message. The two other messages
        // stay unread, and that count is stored in the numberMsg preference.
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "tytul = ? AND nieodczytana = 1", jackpot));
        assertEquals(2, TestSupport.count(MyContentProvider.messageUri, "nieodczytana = 1"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("internal.settings.numberMsg", ""));
    }

    // ---- helpers ----

    private long message(String title, String text, String extId, Long kuponId) {
        ContentValues v = new ContentValues();
        // termin is the current time, so later inserts sort as newer.
        v.put("termin", System.currentTimeMillis());
        v.put("tytul", title);
        v.put("tresc", text);
        if (extId != null) v.put("external_id", extId);
        if (kuponId != null) v.put("kupon_id", kuponId);
        // Returns the new row's id from the Uri the provider gives back.
        return Long.parseLong(app.getContentResolver().insert(MyContentProvider.messageUri, v).getLastPathSegment());
    }

    private void openInbox() {
        activity.findViewById(R.id.btn_komunikaty).performClick();
        TestSupport.settle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Forces a 480 by 2000 layout so a holder exists for the position. A position with no
        // holder throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.komunikat_tytul)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // The latest dialog of any kind, cast to MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the row's menu (its three-dot button) and picks the item. */
    private void popup(int position, int itemId) {
        row(position).findViewById(R.id.submenu).performClick();
        // Runs only the main looper, which is enough to open the popup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView items = find(window.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item is tapped with the adapter's own id for that position.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static <T> T find(View v, Class<T> c) {
        // Depth-first search that returns the first view of the type, or null.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }
}
