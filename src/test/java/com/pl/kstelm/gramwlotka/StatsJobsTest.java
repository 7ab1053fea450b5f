/*
 * Drives the statistics screens through their buttons against a stub server and checks figures
 * that the tests recompute themselves. Personal totals and charts come from coupons stored and
 * evaluated as the app does. Number, pair and triple counts come from the stub's draws file, and
 * the paid-access gate is checked too. Billing test state is static, so it is reset before and
 * after each test, and the database is reset before each test. Helpers add Lotto draws relative to
 * today in Warsaw time, store and evaluate coupons, open screens, pick the filter's game and count
 * draws from stubs/server/data/draws.json.
 */
package com.pl.kstelm.gramwlotka;

import static com.pl.kstelm.gramwlotka.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.object.ParkiItem;
import com.pl.kstelm.gramwlotka.object.TrojkiItem;
import com.pl.kstelm.gramwlotka.task.UpdateWynikiAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appstore.billing.BillingService;

/** Statistics, charts and the paid-access check (jobs 8-13). */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
    /**
     * An instance rule, so every test gets its own stub server with its own added draws and
     * request log.
     */
    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        // Clears the static billing test state before the app can read it at start.
        BillingService.resetForTest();
        TestSupport.resetDatabase();
    }

    @After
    public void tearDown() {
        // Cleared again so a purchase set in one test does not carry into the next.
        BillingService.resetForTest();
    }

    /**
     * Clicks a welcome-screen button, lets pending work finish, and returns the fragment
     * registered under the tag, or null if none is.
     */
    private static Fragment open(ActivityMain a, int welcomeButton, String tag) {
        a.findViewById(welcomeButton).performClick();
        settle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The zone of the draw times the tests add and of the dates the screens show.
     */
    static final ZoneId WARSAW = ZoneId.of("Europe/Warsaw");

    /**
     * The record the billing stub hands back. state becomes purchaseState: the tests use 0 for a
     * completed purchase and 2 for a refunded one. The order id is order-1 unless the caller
     * replaces it.
     */
    public static String purchaseJson(String product, int state) {
        return "{\"orderId\":\"order-1\",\"packageName\":\"com.pl.kstelm.gramwlotka\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1765000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok\"}";
    }

    /** Adds a Lotto draw at 22:00 Warsaw time, daysAgo days before today; returns its day. */
    LocalDate lottoDraw(long id, int daysAgo, String numbers) {
        // Today's date in Warsaw rather than in the system zone, so daysAgo counts days in the
        // draws' own zone.
        LocalDate day = LocalDate.now(WARSAW).minusDays(daysAgo);
        // The prize table pays tier 2 5000.5, tier 3 (4 hits) 150.25 and tier 4 (3 hits) 24. The
        // rows ending in 1 pay nothing.
        server.server().addDraw("{\"id\":" + id + ",\"gra_id\":1,\"data\":\"" + day + " 22:00\",\"wyniki\":\"" + numbers
                + "\",\"wyniki_plus\":\"41,42,43,44,45,46\",\"wygrana\":[[1,6,0,0,0],[2,6,1,5000.5,0],[3,6,10,150.25,0],"
                + "[4,6,100,24,0],[1,6,0,0,1],[2,6,0,0,1],[3,6,0,0,1],[4,6,0,0,1]]}");
        return day;
    }

    /** Stores a Lotto coupon for the draws of one day as the app does, then checks it against the stored results. */
    static Date storeCoupon(ActivityMain a, LocalDate day, String... bets) {
        // The coupon covers the day from midnight in the system zone until 86399000 ms later,
        // 23:59:59 of the same day.
        Date from = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date to = new Date(from.getTime() + 86399000L);
        Kupon kupon = new Kupon(1, 1, new Date(), from, to, 0, 0, BigDecimal.ZERO, null);
        // Six numbers crossed per bet, a plain Lotto bet.
        kupon.crossings = 6;
        ArrayList<KuponZaklad> zaklady = new ArrayList<>();
        for (String bet : bets) zaklady.add(new KuponZaklad(0, 0, bet, null, false, 0, 6));
        // Saved through the workflow like the coupon screens do, so the result task below finds
        // the coupon and its bets.
        a.getWorkflow().saveKuponWithZaklady(a.getContentResolver(), kupon, zaklady);
        // Evaluates Lotto (game 1) coupons against the draws stored within the coupon's day.
        new UpdateWynikiAsyncTask(new WeakReference<>(a)).execute(1L, from.getTime(), to.getTime(), 1L);
        settle();
        // The range's start, which the statistics show as the date of a win on that coupon.
        return from;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The y values of chart entries in order, so whole data sets can be compared as arrays.
     */
    static float[] values(List<? extends Entry> entries) {
        float[] out = new float[entries.size()];
        for (int i = 0; i < out.length; i++) out[i] = entries.get(i).getVal();
        return out;
    }

    @Test
    public void paidPersonalStatisticsAndBothChartsComeFromStoredCouponsAndResults() {
        LocalDate dayA = lottoDraw(90001, 10, "10,20,30,31,32,33");
        // Two Lotto draws, 10 and 3 days back, both within reach of the charts below.
        LocalDate dayB = lottoDraw(90002, 3, "1,2,3,4,5,6");
        ActivityController<ActivityMain> c = TestSupport.startApp();
        ActivityMain a = c.get();
        storeCoupon(a, dayA, "10,20,30,1,2,3");                                // 3 hits: 24
        Date b = storeCoupon(a, dayB, "1,2,3,4,40,41", "20,21,22,23,24,25");   // 4 hits: 150.25, 0 hits

        // Personal statistics show the paid panel until the purchase below completes.
        View v = open(a, R.id.btn_statystyki, "FRAGMENT_STATYSTYKI").getView();
        // Queues a completed access purchase for the next billing flow, which the buy button
        // starts.
        BillingService.completeNextPurchaseForTest(purchaseJson(ActivityMain.PRODUCT_PAID_ACCESS, 0), "sig");
        v.findViewById(R.id.kup_dostep).performClick();
        settle();
        // The app reports the order to the server with its id and a success flag of 1.
        assertEquals("order-1", server.server().lastRequest("store_purchase.php").get("orderId"));
        assertEquals("1", server.server().lastRequest("store_purchase.php").get("isSuccess"));
        assertTrue(CommonUtilities.isSubscribed(a, null));
        // The fragment's view is looked up again after the purchase before its figures are read.
        v = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STATYSTYKI").getView();
        assertEquals(View.GONE, v.findViewById(R.id.layout_dostep_platny).getVisibility());
        // Three bets, of which the 3-hit and the 4-hit bet win and the 0-hit bet loses.
        assertEquals("3", text(v, R.id.stats_ile_zakladow));
        assertEquals("2", text(v, R.id.stats_ile_zwycieskich));
        assertEquals("1", text(v, R.id.stats_ile_przegranych));
        // Three bets at 3,00 zł cost 9,00 zł. Wins are 24 + 150,25 = 174,25 zł, giving a balance
        // of 174,25 − 9,00 = +165,25 zł.
        assertEquals("9,00 zł", text(v, R.id.stats_koszt_kupna));
        assertEquals("174,25 zł", text(v, R.id.stats_kwota_wygranych));
        assertEquals("+165,25 zł", text(v, R.id.stats_saldo));
        assertEquals("150,25 zł", text(v, R.id.stats_najwieksza_wygr));
        assertEquals("Największa wygrana (Lotto)", text(v, R.id.stats_najwieksza_wygr_desc_str));
        // The largest win is dated with the start of day B's coupon range, as storeCoupon returns
        // it.
        assertEquals(CommonUtilities.formatDateShort(b), text(v, R.id.stats_najwieksza_wygr_data));
        PieChart pie = v.findViewById(R.id.chart);
        // The pie's first slice is the cost and the second the total won.
        assertEquals("[9.0, 174.25]", Arrays.toString(values(pie.getData().getDataSets().get(0).getYVals())));

        v.findViewById(R.id.pokaz_wykres).performClick();
        settle();
        v = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STATYSTYKI_WYKRES").getView();
        BarChart bars = v.findViewById(R.id.statystyki_wykres);
        float won = 0, cost = 0, top = 0;
        // Data set 0 holds the wins and data set 1 the costs. Their sums equal the totals above,
        // and the largest bar is the 150,25 win.
        for (float f : values(bars.getData().getDataSets().get(0).getYVals())) { won += f; top = Math.max(top, f); }
        for (float f : values(bars.getData().getDataSets().get(1).getYVals())) cost += f;
        assertEquals(174.25f, won, 0.001f);
        assertEquals(9f, cost, 0.001f);
        assertEquals(150.25f, top, 0.001f);
        // Switches to the running-balance line and hides the bars.
        v.findViewById(R.id.btn_chart2_horizontal_right).performClick();
        settle();
        // running balance per stored time: coupon prices at the coupon's day, wins at the draw
        LineChart line = v.findViewById(R.id.statystyki_wykres2);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(View.GONE, bars.getVisibility());
        // Coupon A's price gives −3, its 24 win brings 21, coupon B's two bets take it to 15, and
        // its 150,25 win reaches 165,25.
        assertEquals("[-3.0, 21.0, 15.0, 165.25]", Arrays.toString(values(line.getData().getDataSets().get(0).getYVals())));
    }

    /**
     * Starts the app with the access purchase already held by the billing stub, so access is found
     * at launch.
     */
    static ActivityMain startPaid() {
        BillingService.setPurchaseForTest(purchaseJson(ActivityMain.PRODUCT_PAID_ACCESS, 0), "sig");
        return TestSupport.startApp().get();
    }

    /** Number statistics menu -> one of its screens -> filter dialog: the game (and plus) chosen and confirmed. */
    static DefaultStatystykiFragment openNumbers(ActivityMain a, int button, String tag, String game) {
        // Opens the number-statistics menu first; the button then opens the screen registered
        // under tag.
        View menu = open(a, R.id.btn_stat_liczby, "FRAGMENT_STATYSTYKI_LICZB").getView();
        menu.findViewById(button).performClick();
        settle();
        DefaultStatystykiFragment f = (DefaultStatystykiFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        filter(f, game, false);
        return f;
    }

    /**
     * Opens the screen's filter dialog, selects the game and the plus choice, and confirms. The
     * dialog's spinners are reached through the fragment's statsFilterDialog holder.
     */
    static void filter(DefaultStatystykiFragment f, String game, boolean plus) {
        f.getView().findViewById(R.id.button_filter).performClick();
        settle();
        Spinner games = f.statsFilterDialog.holder.gameSpinner;
        // Selects every entry equal to game, so the last match wins. When nothing matches, the
        // spinner keeps its selection.
        for (int i = 0; i < games.getCount(); i++) if (game.equals(games.getItemAtPosition(i))) games.setSelection(i);
        // Position 1 asks for the plus draws as well and 0 for the main draws only, as the Lotto
        // check below shows.
        f.statsFilterDialog.holder.plusSpinner.setSelection(plus ? 1 : 0);
        f.statsFilterDialog.dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /**
     * Reads the stub server's draws file relative to the working directory; the draws are under
     * "wyniki".
     */
    static JSONArray serverDraws() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/draws.json")), "UTF-8"))
                .getJSONArray("wyniki");
    }

    /** Warsaw time ("yyyy-MM-dd HH:mm") of the game's last draw in the server's data with the number (0: any). */
    static String lastDrawWith(int game, int number) throws Exception {
        JSONArray draws = serverDraws();
        // Stays empty when no draw of the game matches.
        String last = "";
        for (int d = 0; d < draws.length(); d++) {
            JSONObject draw = draws.getJSONObject(d);
            // Commas on both sides keep 1 from matching 11 or 21. Dates in the form yyyy-MM-dd
            // HH:mm order correctly as strings, so the greatest is the latest.
            if (draw.getInt("gra_id") == game && (number == 0 || ("," + draw.getString("wyniki") + ",").contains("," + number + ","))
                    && draw.getString("data").compareTo(last) > 0) last = draw.getString("data");
        }
        return last;
    }

    /** How often each number (size 1), pair (2) or triple (3) came up in the game's draws of the server's data. */
    static Map<String, Integer> drawnCounts(int game, int size, String... fields) throws Exception {
        JSONArray draws = serverDraws();
        Map<String, Integer> counts = new HashMap<>();
        // One pass per draw and field: d / fields.length picks the draw and d % fields.length the
        // field, so with two fields each draw is read twice.
        for (int d = 0; d < draws.length() * fields.length; d++) {
            JSONObject draw = draws.getJSONObject(d / fields.length);
            if (draw.getInt("gra_id") != game) continue;
            // Sorted so each key lists its smallest number first, e.g. "5,1,3" gives the pairs
            // "1,3", "1,5" and "3,5".
            int[] n = Arrays.stream(draw.getString(fields[d % fields.length]).split(",")).mapToInt(Integer::parseInt).sorted().toArray();
            for (int i = 0; i < n.length; i++) {
                if (size == 1) counts.merge("" + n[i], 1, Integer::sum);
                // The size checks in the loop conditions stop size 1 from counting pairs and size
                // 2 from counting triples.
                for (int j = i + 1; size > 1 && j < n.length; j++) {
                    if (size == 2) counts.merge(n[i] + "," + n[j], 1, Integer::sum);
                    for (int k = j + 1; size == 3 && k < n.length; k++) counts.merge(n[i] + "," + n[j] + "," + n[k], 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    @Test
    public void heatMapShowsTheServersCountsAndASecondOpenUsesTheStoredOnes() throws Exception {
        ActivityMain a = startPaid();
        // Expected per-number counts of Mini Lotto (game 2) main draws.
        Map<String, Integer> expected = drawnCounts(2, 1, "wyniki");
        // Two rounds: the first loads from the server, and the second opens the screen again with
        // the stored version.
        for (int open = 0; open < 2; open++) {
            FragmentStatystykiLiczby f = (FragmentStatystykiLiczby) openNumbers(a, R.id.button_liczby, "FRAGMENT_STATYSTYKI_HOT_MAP", "Mini Lotto");
            GridView grid = f.getGridView();
            assertEquals(View.VISIBLE, grid.getVisibility());
            // One cell for each of the numbers 1 to 42.
            assertEquals(42, grid.getAdapter().getCount());
            // The update date is the game's latest draw, with the space turned into ", ".
            assertEquals("Dane z dnia " + lastDrawWith(2, 0).replace(" ", ", "), text(f.getView(), R.id.data_aktualizacji));
            int min = Integer.MAX_VALUE, max = 0;
            // A number that was never drawn counts as 0 in the minimum.
            for (int i = 1; i <= 42; i++) { min = Math.min(min, expected.getOrDefault("" + i, 0)); max = Math.max(max, expected.getOrDefault("" + i, 0)); }
            for (int i = 0; i < 42; i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                int count = expected.getOrDefault(text(cell, R.id.item_text), 0);
                assertEquals(count + "×", text(cell, R.id.item_counter));
                int colour = ((ColorDrawable) cell.findViewById(R.id.item_text).getBackground()).getColor();
                // The most drawn numbers get opaque red and the least drawn fully transparent red.
                if (count == max) assertEquals(0xFFFF0000, colour);
                if (count == min) assertEquals(0x00FF0000, colour);
            }
            // a number's details: stored from the server's reply, dates in Warsaw wall time
            grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 7);
            Dialog details = ShadowDialog.getLatestDialog();
            assertEquals("Liczba wystąpień: " + expected.get("7"), text(details.getWindow().getDecorView(), R.id.stats_ilosc_wystapien));
            assertEquals("Ostatnie wystąpienie: " + lastDrawWith(2, 7).replace(" ", ", "),
                    text(details.getWindow().getDecorView(), R.id.stats_data_wystapienia));
            details.dismiss();
            // Two pops leave the number screen and then the menu, back to the welcome screen whose
            // button the next round clicks.
            a.getSupportFragmentManager().popBackStackImmediate();
            a.getSupportFragmentManager().popBackStackImmediate();
            settle();
        }
        List<Map<String, Object>> requests = server.server().requests("stat_hotmap.php");
        assertEquals(2, requests.size());
        // The first request sends an empty version, the second the version stored from the first
        // reply, and the second round still shows the counts.
        assertEquals("", requests.get(0).get("ver"));
        String stored = CommonUtilities.getStringSetting(a, "internal.settings.stats_liczby_2");
        assertTrue(!stored.isEmpty());
        assertEquals(stored, requests.get(1).get("ver"));   // the server answers "nochange"
    }

    @Test
    public void pairsShowTheServersCounts() throws Exception {
        ActivityMain a = startPaid();
        Map<String, Integer> expected = drawnCounts(2, 2, "wyniki");
        FragmentStatystykiParki f = (FragmentStatystykiParki) openNumbers(a, R.id.button_parki, "FRAGMENT_STATYSTYKI_PARKI", "Mini Lotto");
        // At most 200 pairs are listed.
        assertEquals(Math.min(200, expected.size()), f.adapter.getItemCount());
        long previous = Long.MAX_VALUE;
        for (ParkiItem item : f.adapter.items) {
            assertEquals((long) expected.get(item.number1 + "," + item.number2), (long) item.occurrenceCount);
            // Counts never rise down the list, so pairs run from most to least frequent.
            assertTrue(item.occurrenceCount <= previous);
            previous = item.occurrenceCount;
        }
        ParkiItem first = f.adapter.getItem(0);
        assertEquals("Para " + first.number1 + " i " + first.number2 + ": Liczba wystąpień: " + first.occurrenceCount, tapFirstRow(f, R.id.recyclerView));
    }

    /** Taps the list's first row; returns the details dialog's title and occurrence line. */
    static String tapFirstRow(DefaultStatystykiFragment f, int list) {
        RecyclerView rows = f.getView().findViewById(list);
        // Measures and lays out the list at 480×800 so that row 0 has a bound view holder to
        // click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaterialDialog details = (MaterialDialog) ShadowDialog.getLatestDialog();
        return details.getTitleView().getText() + ": " + text(details.getCustomView(), R.id.stats_ilosc_wystapien);
    }

    @Test
    public void triplesShowTheServersCounts() throws Exception {
        ActivityMain a = startPaid();
        Map<String, Integer> expected = drawnCounts(2, 3, "wyniki");
        FragmentStatystykiTrojki f = (FragmentStatystykiTrojki) openNumbers(a, R.id.button_trojki, "FRAGMENT_STATYSTYKI_TROJKI", "Mini Lotto");
        // At most 100 triples are listed, each with the count recomputed from the draws file.
        assertEquals(Math.min(100, expected.size()), f.adapter.getItemCount());
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            TrojkiItem item = f.adapter.getItem(i);
            assertEquals((long) expected.get(item.number1 + "," + item.number2 + "," + item.number3), (long) item.occurrenceCount);
        }
        TrojkiItem first = f.adapter.getItem(0);
        assertEquals(first.number1 + " – " + first.number2 + " – " + first.number3 + ": Liczba wystąpień: " + first.occurrenceCount,
                tapFirstRow(f, R.id.recyclerView));
    }

    @Test
    public void offlineTheNumberScreensShowTheConnectionAlert() {
        ActivityMain a = startPaid();
        View menu = open(a, R.id.btn_stat_liczby, "FRAGMENT_STATYSTYKI_LICZB").getView();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network from here on, for all three screens.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int button : new int[]{R.id.button_liczby, R.id.button_parki, R.id.button_trojki}) {
            menu.findViewById(button).performClick();
            settle();
            MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            // Each screen shows the connection alert instead of opening, so the menu stays the
            // current fragment.
            assertEquals(a.getString(2131755174), alert.getTitleView().getText().toString());
            alert.dismiss();
            assertEquals("FRAGMENT_STATYSTYKI_LICZB", a.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
        }
    }

    @Test
    public void unpaidBothEntriesShowThePanelAndBuyLeavesThemUnpaid() {
        ActivityMain a = TestSupport.startApp().get();
        // The personal statistics and the number-statistics menu, each opened in turn.
        int[][] entries = {{R.id.btn_statystyki}, {R.id.btn_stat_liczby}};
        String[] tags = {"FRAGMENT_STATYSTYKI", "FRAGMENT_STATYSTYKI_LICZB"};
        for (int i = 0; i < 2; i++) {
            View v = open(a, entries[i][0], tags[i]).getView();
            assertEquals(View.VISIBLE, v.findViewById(R.id.layout_dostep_platny).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.layout_statystyki).getVisibility());
            v.findViewById(R.id.kup_dostep).performClick();
            settle();
            // With no purchase queued, the buy attempt ends with the billing-unavailable toast and
            // the panel stays in place.
            assertEquals(a.getString(R.string.msg_billing_unavailable), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, v.findViewById(R.id.layout_dostep_platny).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.layout_statystyki).getVisibility());
            a.getSupportFragmentManager().popBackStackImmediate();
            settle();
        }
        // No purchase was reported to the server by either entry.
        assertTrue(server.server().requests("store_purchase.php").isEmpty());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void noStoredFlagNorOrderOtherThanAPurchasedAccessPassesTheCheck() {
        // a stored (or restored) subscription flag, a refunded order of the access, a purchase of another product
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("internal.settings.subscr", true).commit();
        // The access order in state 2, renamed order-2 so it differs from the next purchase's
        // order-1.
        BillingService.setPurchaseForTest(purchaseJson(ActivityMain.PRODUCT_PAID_ACCESS, 2).replace("order-1", "order-2"), "sig");
        // A completed purchase (state 0) of another product, which keeps order-1.
        BillingService.setPurchaseForTest(purchaseJson("inny_produkt", 0), "sig");
        ActivityMain a = TestSupport.startApp().get();
        // None of the four checks grants access: neither the stored subscr flag nor these orders
        // count.
        assertFalse(a.isPurchased() || a.hasPaidAccess() || a.hasData() || CommonUtilities.isSubscribed(a, null));
        for (String[] entry : new String[][]{{"" + R.id.btn_statystyki, "FRAGMENT_STATYSTYKI"}, {"" + R.id.btn_stat_liczby, "FRAGMENT_STATYSTYKI_LICZB"}}) {
            View v = open(a, Integer.parseInt(entry[0]), entry[1]).getView();
            assertEquals(View.VISIBLE, v.findViewById(R.id.layout_dostep_platny).getVisibility());
            a.getSupportFragmentManager().popBackStackImmediate();
        }
        // at start the server learns the state of each order the store holds
        Map<Object, Object> statuses = new HashMap<>();
        for (Map<String, Object> r : server.server().requests("update_purchase_status.php")) statuses.put(r.get("order_id"), r.get("status"));
        // order-1 (state 0) is reported with status 1 and order-2 (state 2) with 0. TreeMap sorts
        // the keys so the string is stable.
        assertEquals("{order-1=1, order-2=0}", new java.util.TreeMap<>(statuses).toString());
    }

    @Test
    public void withoutWinsTheBalanceIsNegativeAndABetNotYetDrawnIsNoLoss() {
        // One draw three days back that holds none of the coupon's numbers.
        LocalDate day = lottoDraw(90001, 3, "10,20,30,31,32,33");
        ActivityMain a = startPaid();
        storeCoupon(a, day, "1,2,3,4,5,6");
        // A coupon two days ahead counts as a bet and a cost but, with no draw yet, not as a loss.
        storeCoupon(a, LocalDate.now(WARSAW).plusDays(2), "1,2,3,4,5,6");
        View v = open(a, R.id.btn_statystyki, "FRAGMENT_STATYSTYKI").getView();
        assertEquals("2", text(v, R.id.stats_ile_zakladow));
        assertEquals("0", text(v, R.id.stats_ile_zwycieskich));
        assertEquals("1", text(v, R.id.stats_ile_przegranych));
        // Two bets at 3,00 zł give a cost of 6,00 zł and, with no wins, a balance of −6,00 zł.
        assertEquals("6,00 zł", text(v, R.id.stats_koszt_kupna));
        assertEquals("-6,00 zł", text(v, R.id.stats_saldo));
        // A negative balance is drawn in the grid_item_bg_selected colour.
        assertEquals(a.getColor(R.color.grid_item_bg_selected), ((TextView) v.findViewById(R.id.stats_saldo)).getCurrentTextColor());
        assertEquals("0,00 zł", text(v, R.id.stats_najwieksza_wygr));
        // With no win, both the game and the date show "-".
        assertEquals("Największa wygrana (-)", text(v, R.id.stats_najwieksza_wygr_desc_str));
        assertEquals("-", text(v, R.id.stats_najwieksza_wygr_data));
    }

    @Test
    public void chartPeriodsReachOneTwoOrThreeMonthsBackFromToday() {
        // One draw 50 days back, beyond one month, and one 3 days back.
        LocalDate old = lottoDraw(90001, 50, "10,20,30,31,32,33");
        LocalDate recent = lottoDraw(90002, 3, "1,2,3,4,5,6");
        ActivityMain a = startPaid();
        storeCoupon(a, old, "10,20,30,1,2,3");
        storeCoupon(a, recent, "1,2,3,4,40,41");
        open(a, R.id.btn_statystyki, "FRAGMENT_STATYSTYKI").getView().findViewById(R.id.pokaz_wykres).performClick();
        settle();
        View v = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STATYSTYKI_WYKRES").getView();
        int[] buttons = {R.id.btn_chart_horizontal_left, R.id.btn_chart_horizontal_center, R.id.btn_chart_horizontal_right};
        // Expected wins per period: within one month only the recent 150,25, and within two or
        // three months both draws, 24 + 150,25.
        float[] won = {150.25f, 174.25f, 174.25f};
        for (int months = 1; months <= 3; months++) {
            v.findViewById(buttons[months - 1]).performClick();
            settle();
            BarChart bars = v.findViewById(R.id.statystyki_wykres);
            float sum = 0;
            for (float f : values(bars.getData().getDataSets().get(0).getYVals())) sum += f;
            assertEquals(won[months - 1], sum, 0.001f);
            LocalDate today = LocalDate.now();
            // One bar x value per day from the period's start through today, both ends included,
            // hence the + 1.
            assertEquals(today.minusMonths(months).toEpochDay(), today.toEpochDay() - bars.getData().getXValCount() + 1);
            // The current period's button is disabled and the other two enabled.
            for (int b = 0; b < 3; b++) assertEquals(b != months - 1, v.findViewById(buttons[b]).isEnabled());
        }
    }

    @Test
    public void theFilterPicksTheGameAndItsPlusDrawsWhileABlankGameLoadsNothing() throws Exception {
        ActivityMain a = startPaid();
        // Confirming with a blank game shows the filter pointer and sends no hot-map request.
        FragmentStatystykiLiczby f = (FragmentStatystykiLiczby) openNumbers(a, R.id.button_liczby, "FRAGMENT_STATYSTYKI_HOT_MAP", "");
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.filter_pointer).getVisibility());
        assertTrue(server.server().requests("stat_hotmap.php").isEmpty());
        filter(f, "Lotto", true);
        assertEquals(View.GONE, f.getView().findViewById(R.id.filter_pointer).getVisibility());
        // With plus on, Lotto's counts cover both main and plus draws.
        Map<String, Integer> expected = drawnCounts(1, 1, "wyniki", "wyniki_plus");
        GridView grid = f.getGridView();
        assertEquals(49, grid.getAdapter().getCount());
        for (int i = 0; i < 49; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(expected.getOrDefault(text(cell, R.id.item_text), 0) + "×", text(cell, R.id.item_counter));
        }
        // the plus choice is offered for plus games only, and not for Multi Multi's pairs and triples
        a.getSupportFragmentManager().popBackStackImmediate();
        // The pop above left the hot map, so the menu is current again.
        View menu = a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STATYSTYKI_LICZB").getView();
        String[][] screens = {{"" + R.id.button_liczby, "FRAGMENT_STATYSTYKI_HOT_MAP", "0"}, {"" + R.id.button_parki, "FRAGMENT_STATYSTYKI_PARKI", "8"},
                {"" + R.id.button_trojki, "FRAGMENT_STATYSTYKI_TROJKI", "8"}};
        for (String[] screen : screens) {
            menu.findViewById(Integer.parseInt(screen[0])).performClick();
            // Runs the main looper's pending tasks after each click.
            shadowOf(Looper.getMainLooper()).idle();
            DefaultStatystykiFragment s = (DefaultStatystykiFragment) a.getSupportFragmentManager().findFragmentByTag(screen[1]);
            s.getView().findViewById(R.id.button_filter).performClick();
            Spinner games = s.statsFilterDialog.holder.gameSpinner;
            // Game names paired with the plus spinner's expected visibility: 0 is View.VISIBLE and
            // 8 is View.GONE. Multi Multi's value comes from the screen row.
            String[] expectedPlus = {"Lotto", "0", "Mini Lotto", "8", "Multi Multi", screen[2]};
            for (int g = 0; g < expectedPlus.length; g += 2) {
                for (int i = 0; i < games.getCount(); i++) if (expectedPlus[g].equals(games.getItemAtPosition(i))) games.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // The game name is the assertion's message, so a failure names the game.
                assertEquals(expectedPlus[g], Integer.parseInt(expectedPlus[g + 1]), s.statsFilterDialog.holder.plusSpinner.getVisibility());
            }
            s.statsFilterDialog.dialog.dismiss();
            a.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void aRefusedLoadShowsNoCountsAndPullToRefreshFetchesAnewWithTheNewDraws() throws Exception {
        ActivityMain a = startPaid();
        // The server refuses requests while the screen opens and loads.
        server.server().setBlocked(true);
        FragmentStatystykiLiczby f = (FragmentStatystykiLiczby) openNumbers(a, R.id.button_liczby, "FRAGMENT_STATYSTYKI_HOT_MAP", "Mini Lotto");
        server.server().setBlocked(false);
        // After the refused load, no grid is shown and no version is stored.
        assertTrue(f.getGridView().getVisibility() != View.VISIBLE);
        assertEquals("", CommonUtilities.getStringSetting(a, "internal.settings.stats_liczby_2"));
        for (int pull = 0; pull < 2; pull++) {
            // On the second pull, a new Mini Lotto draw from yesterday that contains 1.
            if (pull == 1) server.server().addDraw("{\"id\":90003,\"gra_id\":2,\"data\":\"" + LocalDate.now(WARSAW).minusDays(1)
                    + " 22:00\",\"wyniki\":\"1,2,3,4,5\",\"wygrana\":[]}");
            // The refresh listener sits in SwipeRefreshLayout's private mListener field and is
            // called directly, as a pull would call it.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.getSwipeRefresh())).onRefresh();
            settle();
            // Each pull sends an empty version, so the data is fetched anew.
            assertEquals("", server.server().lastRequest("stat_hotmap.php").get("ver"));
            View cell = f.getGridView().getAdapter().getView(0, null, f.getGridView());
            // Cell 0 is number 1, whose count grows by one after the added draw.
            assertEquals((drawnCounts(2, 1, "wyniki").get("1") + pull) + "×", text(cell, R.id.item_counter));
        }
    }
}
