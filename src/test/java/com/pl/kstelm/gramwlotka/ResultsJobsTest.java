/*
 * Robolectric tests that drive the results features of ActivityMain from the screen where a user
 * would start each one. Draws come from stored rows or from a stub server that is shared by the
 * whole class. Each test starts a fresh process, then opens a screen and clicks through it,
 * usually after saving and checking coupons with ResultsTestSupport helpers. It then asserts on
 * what the views show, on row counts from the content provider, on toasts, and on the last request
 * the stub server received. Requests build up across a test, so tests that read lastRequest clear
 * them first.
 */
package com.pl.kstelm.gramwlotka;

import static com.pl.kstelm.gramwlotka.ResultsTestSupport.checkCoupons;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.latestDialog;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.openResults;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.row;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.saveCoupon;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.select;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.termin;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.text;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.tiers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.object.NumberBoxItem;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.task.GetWynikAsyncTask;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.KuponGridView;
import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;
import com.pl.kstelm.gramwlotka.view.NumbersGridView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

/** The results jobs, each from the screen the user starts it on, with draws from the server's data. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    /**
     * One stub server serves every test in the class, so requests recorded by earlier steps remain
     * until clearRequests is called.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * Runs before every test so no test sees coupons, results or queued work left by another.
     */
    @Before
    public void newProcess() {
        ResultsTestSupport.newProcess();
    }

    /**
     * Reads item i from the adapter of the NumbersGridView with id grid inside row. It throws
     * ClassCastException if that view or item has another type, so the asserts below fail loudly
     * rather than passing by accident.
     */
    private static NumberBoxItem box(View row, int grid, int i) {
        return (NumberBoxItem) ((NumbersGridView) row.findViewById(grid)).getAdapter().getItem(i);
    }

    /**
     * Checks the unfiltered list against the database, then filters to three games whose draws
     * place their extra number differently.
     */
    @Test
    public void resultsScreenListsTheStoredDrawsPerGameInEachGamesLayout() {
        ActivityMain activity = ResultsTestSupport.start();
        RecyclerView list = openResults(activity);
        Spinner games = activity.findViewById(R.id.wybierz_gre);
        assertEquals(activity.getString(R.string.all_games), games.getItemAtPosition(0));
        // Counting result rows with no selection gives every stored draw, so the unfiltered list
        // must show one row per draw.
        assertEquals(TestSupport.count(MyContentProvider.resultUri, null), list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 30504).findViewById(R.id.glowna_wygrana).getVisibility()); // 1 winner of tier 1
        assertEquals(View.INVISIBLE, row(list, 30503).findViewById(R.id.glowna_wygrana).getVisibility());

        select(games, "Joker");
        assertEquals(8, list.getAdapter().getItemCount());
        View joker = row(list, 30647); // 7,14,34,38,42 + 5, newest first
        // Adapter position 0 shows that the newest Joker draw is listed first.
        assertEquals(0, list.getChildAdapterPosition(joker));
        // The plus number sits at index 0 of the main grid and is coloured red.
        assertEquals("5", box(joker, R.id.wynik_wyniki, 0).text);
        assertEquals(NumberBoxCircle.Type.Red, box(joker, R.id.wynik_wyniki, 0).type);
        // Six boxes means five main numbers plus the extra in the same grid, which is why the
        // separate plus grid is GONE.
        assertEquals(6, ((NumbersGridView) joker.findViewById(R.id.wynik_wyniki)).getAdapter().getCount());
        assertEquals(View.GONE, joker.findViewById(R.id.wynik_wyniki_plus).getVisibility());

        select(games, "Lotto");
        View lotto = row(list, 30663);
        // Lotto puts its plus numbers in the separate grid, unlike Joker.
        assertEquals(View.VISIBLE, lotto.findViewById(R.id.wynik_wyniki_plus).getVisibility());
        assertEquals("10", box(lotto, R.id.wynik_wyniki_plus, 0).text);
        assertEquals(View.VISIBLE, lotto.findViewById(R.id.super_szansa).getVisibility());

        select(games, "Multi Multi");
        View multi = row(list, 30665); // plus number 6 marked blue among the 20
        assertEquals(NumberBoxCircle.Type.Blue, box(multi, R.id.wynik_wyniki, 1).type);
        // The number at index 0 stays yellow, so only the plus number is marked blue.
        assertEquals(NumberBoxCircle.Type.Yellow, box(multi, R.id.wynik_wyniki, 0).type);
        assertEquals(View.GONE, multi.findViewById(R.id.wynik_wyniki_plus).getVisibility());
    }

    /**
     * Opens draw details for three games and checks the prize tables, their labels, the legend and
     * the pick-count spinner.
     */
    @Test
    public void resultDetailsShowThePrizeTablesTheirLabelsAndLegendAndThePickCountSpinnerOnlyWhereTheCountVaries() {
        ActivityMain activity = ResultsTestSupport.start();
        RecyclerView list = openResults(activity);
        row(list, 30663).performClick();
        Dialog details = latestDialog();
        assertEquals(5, ((TableLayout) details.findViewById(R.id.wynik_wygrane)).getChildCount()); // header + tiers 1-4
        // The plus table of this Lotto draw also has a header and four tier rows.
        assertEquals(5, ((TableLayout) details.findViewById(R.id.wynik_wygrane_plus)).getChildCount());
        // A game with a fixed pick count hides the spinner.
        assertEquals(View.GONE, details.findViewById(R.id.ilosc_wybranych_liczb).getVisibility());

        row(list, 30665).performClick(); // Multi Multi: prizes depend on how many numbers were played
        details = latestDialog();
        Spinner count = details.findViewById(R.id.ilosc_wybranych_liczb);
        TableLayout table = details.findViewById(R.id.wynik_wygrane);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("10", count.getSelectedItem());
        assertEquals(1 + 6, table.getChildCount()); // 10 played: 10..5 hits
        // The plus table has more rows than the main table for the same 10-number choice.
        assertEquals(1 + 10, ((TableLayout) details.findViewById(R.id.wynik_wygrane_plus)).getChildCount());
        count.setSelection(9); // "1"
        ResultsTestSupport.settle();
        // After the selection is changed and settled, the same table object is rebuilt with a
        // header and one tier row.
        assertEquals(1 + 1, table.getChildCount());
        // Child 0 is the header, so child 1 is the only tier row.
        assertEquals("10", text(table.getChildAt(1), R.id.tablerow_stopien));

        // The Joker draw is reached by filtering the list, and its row is then clicked.
        select((Spinner) activity.findViewById(R.id.wybierz_gre), "Joker");
        row(list, 30647).performClick(); // plus rows first: hits + J, then hits + 0, with the game's legend
        details = latestDialog();
        table = details.findViewById(R.id.wynik_wygrane);
        // The "+J" rows come at indices 1 to 4, so the first "+0" row is at index 5.
        assertEquals("5+J|5+0", text(table.getChildAt(1), R.id.tablerow_stopien) + "|" + text(table.getChildAt(5), R.id.tablerow_stopien));
        assertEquals(activity.getString(R.string.legenda_joker), text(details.getWindow().getDecorView(), R.id.wynik_legenda));
    }

    /**
     * Quick check from a draw row: the tier must match the stored coupon evaluation, and a pick
     * with too few numbers is refused.
     */
    @Test
    public void quickCheckGivesTheTierOfTheStoredEvaluationAndRefusesTooFewNumbers() {
        ActivityMain activity = ResultsTestSupport.start();
        long t = termin(30503); // Lotto 13,19,23,43,45,49
        // The coupon shares four numbers with the draw: 13, 19, 23 and 43.
        long coupon = saveCoupon(activity, 1, t, 0, 1, 0, null, "1,2,13,19,23,43");
        // Evaluates stored coupons for game 1 from t to t, giving the stored result that the quick
        // check must match.
        checkCoupons(activity, 1, t, t);
        assertEquals("3=184.63", tiers(coupon));

        RecyclerView list = openResults(activity);
        // Opens the quick-check item from the draw row's menu.
        ResultsTestSupport.menu(row(list, 30503), R.id.menu_sprawdz_szybko);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick(); // without plus
        ResultsTestSupport.settle();
        MaterialDialog check = (MaterialDialog) latestDialog();
        KuponGridView grid = (KuponGridView) check.findViewById(R.id.kupon_grid);
        // Grid positions are zero-based, so number n is clicked at position n-1. Only five numbers
        // are picked here.
        for (int n : new int[]{1, 2, 13, 19, 23}) grid.performItemClick(null, n - 1, n - 1);
        check.getActionButton(DialogAction.POSITIVE).performClick();
        ResultsTestSupport.settle();
        // Five numbers give the wrong-count toast, and the dialog stays open for another try.
        assertEquals(activity.getString(R.string.wrong_number_count), ShadowToast.getTextOfLatestToast());
        assertTrue(check.isShowing());

        // Position 42 adds number 43. The six picks now equal the stored coupon, so they must hit
        // the same four numbers.
        grid.performItemClick(null, 42, 42);
        check.getActionButton(DialogAction.POSITIVE).performClick();
        ResultsTestSupport.settle();
        Dialog result = latestDialog();
        assertEquals("3", text(result.getWindow().getDecorView(), R.id.info_stopien));
        assertEquals("13, 19, 23, 43", text(result.getWindow().getDecorView(), R.id.info_trafione));
        // The stored amount 184.63 is shown with a comma decimal and the currency sign.
        assertEquals("184,63 zł", text(result.getWindow().getDecorView(), R.id.info_wygrana));
    }

    /**
     * Range download: invalid date input is refused with its own toast, and a valid range stores
     * exactly those draws and checks the coupon.
     */
    @Test
    public void rangeDownloadStoresExactlyTheDrawsAskedForChecksCouponsAndShowsEachChecksMessage() {
        ActivityMain activity = ResultsTestSupport.start();
        ContentResolver cr = activity.getContentResolver();
        long t = termin(30596); // Mini Lotto 2026-12-03: 17,18,32,33,37
        // The coupon hits three draw numbers: 17, 18 and 32.
        long coupon = saveCoupon(activity, 2, t, 0, 1, 0, null, "17,18,32,1,2");
        // Deleting every game-2 draw before the list is opened makes the listed count a baseline
        // that contains none of them.
        cr.delete(MyContentProvider.resultUri, "gra_id = ?", new String[]{"2"});
        RecyclerView list = openResults(activity);
        int listed = list.getAdapter().getItemCount();

        activity.findViewById(R.id.dodaj_icon).performClick();
        ResultsTestSupport.settle();
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        select((Spinner) dialog.findViewById(R.id.wybierz_gre), "Mini Lotto");
        EditText from = (EditText) dialog.findViewById(R.id.data_od);
        EditText to = (EditText) dialog.findViewById(R.id.data_do);
        // A LinkedHashMap keeps insertion order, so each case's toast is read right after its own
        // click.
        Map<String, Integer> checks = new java.util.LinkedHashMap<>();
        checks.put("2026-12-x|2026-12-05", R.string.error_date_format);
        checks.put("2000-01-01|2000-12-31", R.string.import_too_many_draws);
        // The long literal avoids int overflow: 30 * 86400000 = 2,592,000,000, which is above
        // Integer.MAX_VALUE.
        String soon = CommonVariables.dateFormat.format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        checks.put(soon + "|" + soon, R.string.error_date_from_future);
        for (Map.Entry<String, Integer> check : checks.entrySet()) {
            // split takes a regex, so the pipe is escaped. Part 0 is the from date and part 1 is
            // the to date.
            from.setText(check.getKey().split("\\|")[0]);
            to.setText(check.getKey().split("\\|")[1]);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            ResultsTestSupport.settle();
            // Passing the key as the assert message names the failing input case.
            assertEquals(check.getKey(), activity.getString(check.getValue()), ShadowToast.getTextOfLatestToast());
        }
        // None of the invalid inputs closes the dialog.
        assertTrue(dialog.isShowing());
        // Clearing requests makes lastRequest below reflect only the valid download.
        SERVER.server().clearRequests();

        pick(from, 2026, 12, 5); // given in reverse order: swapped
        pick(to, 2026, 12, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ResultsTestSupport.settle();
        Map<String, Object> request = SERVER.server().lastRequest("get_wynik.php");
        // The request carries the dates in ascending order even though they were picked in
        // reverse, together with game id 2.
        assertEquals("2026-12-01|2026-12-05|2", request.get("data") + "|" + request.get("data_do") + "|" + request.get("gra_id"));
        assertEquals(5, TestSupport.count(MyContentProvider.resultUri, "gra_id = ?", "2"));
        // All five stored rows are the expected draw ids, and no other game-2 draws are stored.
        assertEquals(5, TestSupport.count(MyContentProvider.resultUri, "_id IN (30584,30590,30596,30602,30609)"));
        // The open list picks up the five new draws without being reopened.
        assertEquals(listed + 5, list.getAdapter().getItemCount());
        // The download also evaluated the saved coupon, with its three hits.
        assertEquals("3=14.59", tiers(coupon));
    }

    /**
     * Sets a date through the field's DatePickerDialog. Callers give a 1-based month and
     * DatePicker expects 0-based, so December (12) is passed as 11.
     */
    private static void pick(EditText field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ResultsTestSupport.settle();
    }

    /**
     * Coupon check with three draw sources: a stored draw, a draw fetched from the server, and,
     * when offline, a queued request.
     */
    @Test
    public void afterSavingUpdateUsesLocalDrawsElseFetchesThemElseQueuesTheRequestOffline() {
        ActivityMain activity = ResultsTestSupport.start();
        ContentResolver cr = activity.getContentResolver();
        long t = termin(30590); // Mini Lotto 2026-12-02: 12,19,28,30,33
        // The coupon hits four numbers: 12, 19, 28 and 30.
        long local = saveCoupon(activity, 2, t, 0, 1, 0, null, "12,19,28,30,1");
        checkCoupons(activity, 2, t, t);
        assertEquals("2=293.59", tiers(local));

        // With no game-2 draws stored and requests cleared, the next check has to ask the server.
        cr.delete(MyContentProvider.resultUri, "gra_id = ?", new String[]{"2"});
        SERVER.server().clearRequests();
        long fetched = saveCoupon(activity, 2, t, 0, 1, 0, null, "12,19,28,1,2");
        checkCoupons(activity, 2, t, t);
        String when = CommonVariables.dateTimeFormat.format(new Date(t));
        Map<String, Object> request = SERVER.server().lastRequest("get_wynik.php");
        // A single draw is requested as a range whose start and end are both its time, formatted
        // with dateTimeFormat.
        assertEquals(when + "|" + when, request.get("data") + "|" + request.get("data_do"));
        // Only the one fetched draw is stored.
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "gra_id = ?", "2"));
        assertEquals("3=19.95", tiers(fetched));

        long t2 = termin(30664);
        cr.delete(MyContentProvider.resultUri, "gra_id = ?", new String[]{"2"});
        // Offline, the check cannot fetch the missing draw.
        ResultsTestSupport.offline(activity);
        checkCoupons(activity, 2, t2, t2);
        // The queued value is the fields empty, game id, from and to, separated by semicolons.
        String queued = ";2;" + CommonVariables.dateTimeFormat.format(new Date(t2)) + ";" + CommonVariables.dateTimeFormat.format(new Date(t2));
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "typ = ? AND wartosc = ?", "GetWynikAsyncTask", queued));
    }

    /**
     * Checks a losing and a winning coupon, then follows the win from the coupon list to the bet
     * and its draw.
     */
    @Test
    public void storedCouponHittingADrawShowsItsTierAndAmountEverywhereAndGetsAMessageALosingOneNone() {
        ActivityMain activity = ResultsTestSupport.start();
        long t = termin(30503); // Lotto 13,19,23,43,45,49
        long losing = saveCoupon(activity, 1, t, 0, 1, 0, null, "1,2,3,4,5,6");
        long winning = saveCoupon(activity, 1, t, 0, 1, 0, null, "1,2,13,19,23,43");
        checkCoupons(activity, 1, t, t);
        // A coupon with no hits is still evaluated and stored as tier 7 with amount zero.
        assertEquals("7=0.00", tiers(losing));
        assertEquals(184.63, ResultsTestSupport.couponTotal(winning), 0.001);
        assertEquals(0, ResultsTestSupport.couponTotal(losing), 0.001);
        // Only the winning coupon gets a message, and its text contains the comma-formatted
        // amount.
        assertEquals(1, TestSupport.count(MyContentProvider.messageUri, "kupon_id = ? AND tresc LIKE ?", "" + winning, "%184,63%"));
        assertEquals(0, TestSupport.count(MyContentProvider.messageUri, "kupon_id = ?", "" + losing));
        // Checking also posts at least one system notification.
        assertTrue(shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size() > 0);

        // Opens the coupon list, where only the winning row shows its prize marker.
        activity.findViewById(R.id.btn_kupony).performClick();
        ResultsTestSupport.settle();
        RecyclerView coupons = activity.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, row(coupons, losing).findViewById(R.id.kupon_wygrana).getVisibility());
        View winRow = row(coupons, winning);
        assertEquals(View.VISIBLE, winRow.findViewById(R.id.kupon_wygrana).getVisibility());
        winRow.performClick();
        ResultsTestSupport.settle();
        assertEquals("184,63 zł", text(activity.getWindow().getDecorView(), R.id.kupon_suma_kwota));
        RecyclerView bets = activity.findViewById(R.id.zakladyRecyclerView);
        // The coupon has one bet, at position 0.
        View bet = bets.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.kwota, "184,63"), text(bet, R.id.zaklad_suma_kwota));
        bet.performClick();
        ResultsTestSupport.settle();
        // Clicking the bet opens a dialog that lists its evaluated draws.
        View draw = ((RecyclerView) latestDialog().findViewById(R.id.zaklad_wyniki)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.stopienInt_archiwum, 3), text(draw, R.id.stopien));
        assertEquals(activity.getString(R.string.wygranaDouble, "184,63"), text(draw, R.id.wygrana));
    }

    /**
     * A draw fetch started with only the application context must still store its result.
     */
    @Test
    public void drawRefetchStartedWithOnlyAContextAsTheDatabaseUpgradeDoesStoresTheDrawAgain() {
        ActivityMain activity = ResultsTestSupport.start();
        activity.getContentResolver().delete(MyContentProvider.resultUri, "_id = ?", new String[]{"30590"});
        new GetWynikAsyncTask(activity.getApplicationContext()).execute("30590", "2"); // as the database upgrade does: no screen
        ResultsTestSupport.settle();
        // The deleted draw is back in the database.
        assertEquals(1, TestSupport.count(MyContentProvider.resultUri, "_id = ?", "30590"));
    }

    /**
     * Offline check for a screen that is finishing must still queue the download.
     */
    @Test
    public void checkStartedForAClosingScreenOfflineQueuesTheDrawDownload() {
        ActivityMain activity = ResultsTestSupport.start();
        long t = termin(30590);
        saveCoupon(activity, 2, t, 0, 1, 0, null, "12,19,28,30,1");
        activity.getContentResolver().delete(MyContentProvider.resultUri, "gra_id = ?", new String[]{"2"});
        ResultsTestSupport.offline(activity);
        activity.finish(); // the screen that saved the coupon is closing
        checkCoupons(activity, 2, t, t);
        String when = CommonVariables.dateTimeFormat.format(new Date(t));
        // Same queued value format as the offline case above: empty first field, game id, then the
        // from and to times.
        assertEquals(1, TestSupport.count(MyContentProvider.todoUri, "typ = ? AND wartosc = ?", "GetWynikAsyncTask", ";2;" + when + ";" + when));
    }

    /**
     * An evaluation whose draw was deleted must still appear in the bet's list, without plus
     * details.
     */
    @Test
    public void ekstraPensjaBetWinsListShowsAnEvaluationWhoseDrawASyncDeleted() {
        ActivityMain activity = ResultsTestSupport.start();
        ContentResolver cr = activity.getContentResolver();
        long t = termin(30506); // Ekstra Pensja 5,8,19,28,32 + 1
        // Game 6 coupon whose bet has a plus part after the pipe.
        long coupon = saveCoupon(activity, 6, t, 1, 1, 0, null, "5,8,19,1,2|1");
        checkCoupons(activity, 6, t, t);
        ContentValues left = new ContentValues(); // evaluated against draw 30512, then the sync deleted that draw
        left.put("kupon_zaklad_id", GlobalDAO.getKuponZakladIds(cr, coupon).get(0));
        left.put("wynik_id", 30512);
        left.put("stopien", 9);
        left.put("wygrana_kwota", 0);
        // Inserting this evaluation and then deleting draw 30512 leaves an evaluation with no
        // draw.
        cr.insert(MyContentProvider.resultBetUri, left);
        cr.delete(MyContentProvider.resultUri, "_id = ?", new String[]{"30512"});

        activity.findViewById(R.id.btn_kupony).performClick();
        ResultsTestSupport.settle();
        row(activity.findViewById(R.id.recyclerView), coupon).performClick();
        ResultsTestSupport.settle();
        ((RecyclerView) activity.findViewById(R.id.zakladyRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ResultsTestSupport.settle();
        RecyclerView draws = (RecyclerView) latestDialog().findViewById(R.id.zaklad_wyniki);
        // The list holds the real evaluation and the orphaned one.
        assertEquals(2, draws.getAdapter().getItemCount());
        View stored = draws.findViewHolderForAdapterPosition(0).itemView; // the one without a draw date last
        // The evaluation with a stored draw shows its plus hits.
        assertEquals(View.VISIBLE, stored.findViewById(R.id.trafione_plus).getVisibility());
        View gone = draws.findViewHolderForAdapterPosition(1).itemView;
        // The orphaned evaluation still shows its amount, but with no draw there are no plus hits
        // to show.
        assertEquals(View.VISIBLE, gone.findViewById(R.id.wygrana).getVisibility());
        assertEquals(View.GONE, gone.findViewById(R.id.trafione_plus).getVisibility());
    }
}
