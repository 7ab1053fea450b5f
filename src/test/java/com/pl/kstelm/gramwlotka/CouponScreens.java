/*
 * Base of the Robolectric coupon tests, giving them the steps a user takes on the coupon screens.
 * A class rule runs a stub server for every test in the class. start() adds an accelerometer and a
 * camera to the shadowed system services, resets billing and the database, and keeps the started
 * ActivityMain in a, which the helpers use. Each tapping helper ends with settle(), so the next
 * assertion sees the work that main-looper messages and AsyncTask jobs did in response. Dialogs
 * are found by their title among the dialogs shown. Stored tables are read back through the
 * content provider as string maps ordered by _id.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import appstore.billing.BillingService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Drives the coupon screens as a user does; the tests are CouponJobsTest (one per job) and CouponRulesTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public abstract class CouponScreens {
    /**
     * One stub server serves all tests of a class.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();
    /**
     * Positions in the game list that newCoupon taps, not database ids.
     */
    static final int LOTTO = 0, MINI = 1, MULTI = 2, KASKADA = 3, EKSTRA = 5, EURO = 6;
    ActivityMain a;

    @Before
    public void start() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // shake() fires its events at the default accelerometer, so one must exist.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registers camera "0" with default characteristics.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        BillingService.resetForTest();
        TestSupport.resetDatabase();
        // Every helper below works on this activity.
        a = TestSupport.startApp().get();
    }

    // ---- driving the screens ----
    static void settle() {
        // Loops for at most 30 seconds of real time. It returns once 250 ms pass with the main
        // looper idle and the AsyncTask pool neither running nor queueing a task. It also returns
        // when interrupted, without failing.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quiet = System.currentTimeMillis(), end = quiet + 30000;
        while (System.currentTimeMillis() < end) {
            // Busy is judged before idle() runs the pending messages. Work found in this pass
            // therefore restarts the quiet period, even if idle() finishes it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy) quiet = System.currentTimeMillis();
            // A task that posts its result 100 ms in makes the loop return about 350 ms after
            // start, 250 ms after the last activity it saw.
            if (System.currentTimeMillis() - quiet > 250) return;
            try {
                Thread.sleep(10); // real time for the background tasks, the looper's clock stays
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper (layout frames, delayed messages). */
    static void later(long ms) {
        // Moves the looper's clock forward by ms so delayed messages and layout frames run, then
        // waits for what they start.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    <T extends View> T view(int id) {
        // Returns null when the id is not in the current view tree. The element type is cast
        // unchecked.
        return a.findViewById(id);
    }

    void click(int id) {
        View v = view(id);
        // The failure message names the view by its resource entry name.
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        settle();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void select(int spinnerId, String item) {
        Spinner s = view(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            // Items are matched by their toString text. The test fails when none matches.
            if (item.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                settle();
                return;
            }
        }
        fail("no " + item);
    }

    /** The date field opens the picker; the chosen day is set there. */
    void date(int y, int m, int d) {
        click(R.id.data_zakladu);
        pickDate(y, m, d);
    }

    void pickDate(int y, int m, int d) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Callers pass months from 1, while the picker counts from 0: date(2014, 4, 13) sets April
        // 13.
        picker.updateDate(y, m - 1, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    void grid(int... numbers) {
        KuponGridView g = view(R.id.kupon_grid);
        // Number n sits at grid position n - 1.
        for (int n : numbers) g.performItemClick(null, n - 1, n - 1);
        settle();
    }

    /** The showing material dialog titled so (the latest of them). */
    MaterialDialog dialog(int titleRes) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back, so the latest matching one wins. It skips
        // dialogs no longer showing and those without a title view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getTitleView() != null
                    && a.getString(titleRes).contentEquals(((MaterialDialog) d).getTitleView().getText())) {
                return (MaterialDialog) d;
            }
        }
        // Null when no such dialog is showing, which callers may assert.
        return null;
    }

    String content(int titleRes) {
        MaterialDialog d = dialog(titleRes);
        assertNotNull("dialog " + a.getString(titleRes), d);
        return d.getContentView().getText().toString();
    }

    void answer(int titleRes, DialogAction which) {
        MaterialDialog d = dialog(titleRes);
        assertNotNull("dialog " + a.getString(titleRes), d);
        d.getActionButton(which).performClick();
        settle();
    }

    /** A single-choice list dialog: picks the item and confirms. */
    void choose(int titleRes, int index) {
        // Selects the entry in the dialog, then confirms it with the positive button.
        dialog(titleRes).setSelectedIndex(index);
        answer(titleRes, DialogAction.POSITIVE);
    }

    View row(int listId, int position) {
        // The wait lets layout run, so holders exist for the visible rows. A row not laid out
        // fails the assertion.
        later(50);
        RecyclerView rv = view(listId);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    int rows(int listId) {
        later(50);
        return ((RecyclerView) view(listId)).getAdapter().getItemCount();
    }

    /** Taps the overflow button and the given entry of the popup menu it opens. */
    void menu(View submenu, int itemId) {
        submenu.performClick();
        settle();
        // Finds the popup's list inside the latest popup window and taps the entry whose MenuItem
        // id matches.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        fail("no menu item");
    }

    void rowMenu(int listId, int position, int itemId) {
        menu(row(listId, position).findViewById(R.id.submenu), itemId);
    }

    static <T> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    boolean toasted(int res) {
        return ShadowToast.showedToast(a.getString(res));
    }

    void shake() {
        SensorManager sm = (SensorManager) a.getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Four accelerometer events alternating between +30 and -30 on the x axis.
        for (int i = 0; i < 4; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{i % 2 == 0 ? 30 : -30, 0, 0}).build());
        }
        settle();
    }

    /** From the welcome screen to the coupon form of the game at that row of the game list. */
    void newCoupon(int gameRow) {
        // Works from any screen, because the welcome screen is shown first.
        a.getWorkflow().showWelcome(true);
        settle();
        click(R.id.btn_nowy_kupon);
        row(R.id.recyclerView, gameRow).performClick();
        settle();
        MaterialDialog info = dialog(R.string.label_informacja);
        // An information dialog may open with the form. It is dismissed so the following taps
        // reach the form.
        if (info != null) info.dismiss();
    }

    /** A whole new coupon with one bet, from the welcome screen to its details. */
    void enter(int gameRow, int y, int m, int d, int... numbers) {
        newCoupon(gameRow);
        date(y, m, d);
        click(R.id.button_dalej);
        // When "next" leads to the list of draws, the first one is taken.
        if (screen() instanceof FragmentKuponNowyLosowanie) { // the first draw of the day
            ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
            settle();
        }
        grid(numbers);
        click(R.id.button_zapisz);
    }

    void openList() {
        a.getWorkflow().showWelcome(true);
        settle();
        click(R.id.btn_kupony);
    }

    // ---- stored rows ----
    static List<Map<String, String>> rows(Uri uri, String selection, String... args) {
        List<Map<String, String>> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection,
                args.length == 0 ? null : args, "_id")) {
            while (c.moveToNext()) {
                Map<String, String> m = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every value but blobs is read as a string. Blob columns are left out of the
                    // map.
                    if (c.getType(i) != Cursor.FIELD_TYPE_BLOB) m.put(c.getColumnName(i), c.getString(i));
                }
                out.add(m);
            }
        }
        return out;
    }

    static List<Map<String, String>> coupons() {
        return rows(MyContentProvider.couponUri, null);
    }

    static List<String> bets(String couponId) {
        List<String> out = new ArrayList<>();
        // Each bet's stored numbers, in the order the bets were added.
        for (Map<String, String> b : rows(MyContentProvider.couponBetUri, "kupon_id = ?", couponId)) out.add(b.get("wartosc"));
        return out;
    }

    static void update(Uri uri, String column, Object value, String selection, String... args) {
        ContentValues v = new ContentValues();
        // The value is stored as its string form, or null.
        v.put(column, value == null ? null : value.toString());
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, v, selection, args);
    }

    /** A draw time in the app's own time zone, as it computes them from the games' draw hours. */
    static String at(String dateTime) {
        try {
            // Seconds are appended before parsing. The result is epoch milliseconds as a decimal
            // string, the same form rows() gives for the stored times.
            return "" + CommonVariables.dateTimeFormat.parse(dateTime + ":00").getTime();
        } catch (ParseException e) {
            // A malformed date fails the test.
            throw new AssertionError(e);
        }
    }

    static double price(Map<String, String> row, String column) {
        return Double.parseDouble(row.get(column));
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String money(double amount) {
        // An amount formatted the way the app shows prices.
        return a.getString(R.string.txt_price, CommonVariables.decimalFormat.format(amount));
    }

    static void assertGone(View v) {
        // A view missing from the tree counts as gone.
        assertTrue(v == null || v.getVisibility() == View.GONE);
    }

    static void assertShown(View v) {
        assertEquals(View.VISIBLE, v.getVisibility());
    }
}
