/*
 * Robolectric tests of the calculator and of the reduced-system generator, driven through the
 * running app against a stub server. The database is not reset between these tests, so they
 * measure coupon counts relative to a count taken first and restore any game row they change.
 * Spinners are set through pick(), which selects by displayed text and settles. Network steps are
 * awaited with TestSupport.waitFor, and the server's recorded requests and blocked flag show what
 * was sent. tearDown clears the test purchase and the server state after each test, so a blocked
 * server or a purchase cannot leak into the next test.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import appstore.billing.BillingService;

/** The calculator (FragmentKalkulator) and the reduced-system generator (FragmentGenerujSystemZakladyForm). */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {
    /**
     * Shared by every test in the class; requests recorded by one test stay until tearDown clears
     * them.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private ActivityMain activity;

    @After
    public void tearDown() {
        // Without this reset, the purchase set in openReducedSystemForm would still be in place
        // for a test that never set one.
        BillingService.resetForTest();
        SERVER.server().setBlocked(false);
        SERVER.server().clearRequests();
    }

    // ---- calculator ----

    @Test
    public void calculatorFromWelcomeWithoutGamePricesLottoAndItsSystemOfSeven() {
        activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_kalkulator).performClick();
        TestSupport.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KALKULATOR"));
        // Before a game is picked, every option row and both result cards stay hidden.
        for (int id : new int[]{R.id.layout_liczba_zakladow, R.id.layout_czy_plus, R.id.layout_super_szansa,
                R.id.layout_tryb, R.id.card_view_koszt, R.id.card_view_prawdopod}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }

        pick(R.id.wybierz_gre, "Lotto");
        // A single bet of the picked game costs 3,00 zł.
        assertEquals("Koszt kuponu: 3,00 zł", text(R.id.koszt_kuponu_str));
        assertChances(4, "Trafienie 6", 13983816);
        pick(R.id.tryb, "System 7");
        // Seven numbers make seven six-number bets, so the cost is 7 × 3,00 = 21,00 zł.
        assertEquals("Koszt kuponu: 21,00 zł", text(R.id.koszt_kuponu_str));
        // The best-row odds fall by the same factor of seven: 13983816 / 7 = 1997688.
        assertChances(4, "Trafienie 6", 1997688);
    }

    @Test
    public void calculatorKeepsThePickedGameWhenComingBackFromTheInformationScreen() {
        activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_kalkulator).performClick();
        TestSupport.settle();
        pick(R.id.wybierz_gre, "Lotto");

        // Leaves the calculator for the information screen; the back press below must bring the
        // calculator back with its selection intact.
        assertTrue(shadowOf(activity).clickMenuItem(ActivityMain.MENU_INFORMATION));
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentInformation);
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.settle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KALKULATOR"));
        // The picked game, its cost and its odds all survive the trip, so the fragment either
        // keeps or restores its state.
        assertEquals("Lotto", ((Spinner) activity.findViewById(R.id.wybierz_gre)).getSelectedItem());
        assertEquals("Koszt kuponu: 3,00 zł", text(R.id.koszt_kuponu_str));
        assertChances(4, "Trafienie 6", 13983816);
    }

    @Test
    public void calculatorSwitchesGamesMultiMultiWithPlusKaskadaAndJokerWithoutOdds() {
        activity = TestSupport.startApp().get();
        ContentValues inCalculator = new ContentValues();
        inCalculator.put("kalkulator", 1);
        // Game row 5 is not shown in the calculator by default, so the test switches it on here
        // and switches it off again at the end.
        activity.getContentResolver().update(MyContentProvider.gameUri, inCalculator, "_id = ?", new String[]{"5"});
        activity.findViewById(R.id.btn_kalkulator).performClick();
        TestSupport.settle();

        pick(R.id.wybierz_gre, "Multi Multi");
        // Switching game resets the crossings spinner to that game's default of 10.
        assertEquals("10", ((Spinner) activity.findViewById(R.id.liczba_skreslen)).getSelectedItem());
        pick(R.id.czy_plus, "Tak");
        assertEquals("Koszt kuponu: 5,00 zł", text(R.id.koszt_kuponu_str));
        assertEquals("Szansa wygranej (z opcją Plus)", text(R.id.prawdopod_wygranej_str));
        assertChances(10, "Trafienie 10", 17823422);

        pick(R.id.wybierz_gre, "Kaskada");
        // This game defaults to two bets, hence 2,00 zł, one zł per bet.
        assertEquals("2", ((Spinner) activity.findViewById(R.id.liczba_zakladow)).getSelectedItem());
        assertEquals("Koszt kuponu: 2,00 zł", text(R.id.koszt_kuponu_str));
        assertChances(5, "Trafienie 12", 1352078);

        pick(R.id.wybierz_gre, "Joker");
        assertEquals("Koszt kuponu: 2,00 zł", text(R.id.koszt_kuponu_str));
        // This game has no odds table, so the table is hidden rather than emptied.
        assertFalse(activity.findViewById(R.id.prawdopod_wygranej).isShown());
        pick(R.id.wybierz_gre, "Lotto");                            // plus is still chosen
        // The plus choice carries over between games, so the single bet costs 3,00 + 1,00 = 4,00
        // zł.
        assertEquals("Koszt kuponu: 4,00 zł", text(R.id.koszt_kuponu_str));
        // Half the odds value without plus: 13983816 / 2 = 6991908.
        assertChances(4, "Trafienie 6", 6991908);
        inCalculator.put("kalkulator", 0);                          // the database outlives the test
        activity.getContentResolver().update(MyContentProvider.gameUri, inCalculator, "_id = ?", new String[]{"5"});
    }

    @Test
    public void couponPriceInAGamesMenuOpensTheCalculatorForThatGame() {
        activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_nowy_kupon).performClick();
        TestSupport.settle();
        RecyclerView games = activity.findViewById(R.id.recyclerView);
        // Row 2 of the game list; its overflow button opens a popup list of menu items.
        games.getChildAt(2).findViewById(R.id.submenu).performClick(); // Multi Multi
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        // Finds the item by its displayed text, so the position of the menu entry may change
        // without breaking the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(activity.getString(R.string.menu_item_cena_kuponu))) {
                items.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        TestSupport.settle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KALKULATOR"));
        assertEquals("Multi Multi", ((Spinner) activity.findViewById(R.id.wybierz_gre)).getSelectedItem());
        // The calculator opens already set to that game, showing its price and its stake row.
        assertEquals("Koszt kuponu: 2,50 zł", text(R.id.koszt_kuponu_str));
        assertTrue(activity.findViewById(R.id.layout_stawka).isShown());
    }

    // ---- reduced system ----

    @Test
    public void reducedSystemOfSixFromTenWithFifteenBetsIsSavedAsOneCoupon() {
        openReducedSystemForm(0, "6"); // Lotto
        pick(R.id.ilosc_liczb, "10");
        Spinner bets = activity.findViewById(R.id.ilosc_zakladow);
        // For 10 numbers the bets spinner offers five counts, from 15 up to 75.
        assertEquals(5, bets.getCount());
        assertEquals("15", bets.getItemAtPosition(0));
        assertEquals("75", bets.getItemAtPosition(4));
        // The full-system note stays hidden here, because 10 numbers with 6 per bet is not a
        // single-bet full system.
        assertEquals(View.GONE, activity.findViewById(R.id.system_idealny_info_pelny).getVisibility());

        // Counted first because earlier tests may already have saved coupons in the shared
        // database.
        int coupons = TestSupport.count(MyContentProvider.couponUri, null);
        MaterialDialog dialog = openNumberDialog();
        KuponGridView grid = (KuponGridView) dialog.findViewById(R.id.kupon_grid);
        // Clicks positions 9 down to 0, numbers 10 to 1, so the request order below shows the
        // numbers are sorted before sending.
        for (int n = 10; n >= 1; n--) grid.performItemClick(null, n - 1, n - 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Generation runs off the main thread through the server, so the test polls until the
        // coupon screen appears.
        assertTrue(TestSupport.waitFor(() ->
                activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KUPON_ZAKLADY") != null));
        TestSupport.settle();

        assertEquals("1,2,3,4,5,6,7,8,9,10", SERVER.server().lastRequest("gen_zaklady_skrocone.php").get("wybr"));
        // Exactly one coupon is added, however many bets it holds.
        assertEquals(coupons + 1, TestSupport.count(MyContentProvider.couponUri, null));
        long couponId = ((FragmentKuponZaklady) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_KUPON_ZAKLADY")).mKupon.couponId;
        // Each stored bet must be six distinct numbers from 1 to 10, and all 15 bets must differ
        // from one another.
        Set<String> distinct = new HashSet<>();
        try (Cursor c = activity.getContentResolver().query(MyContentProvider.couponBetUri,
                new String[]{"wartosc"}, "kupon_id = ?", new String[]{"" + couponId}, null)) {
            while (c.moveToNext()) {
                String[] numbers = c.getString(0).split(",");
                assertEquals(6, numbers.length);
                assertEquals(6, new HashSet<>(java.util.Arrays.asList(numbers)).size());
                for (String n : numbers) assertTrue(Integer.parseInt(n) >= 1 && Integer.parseInt(n) <= 10);
                distinct.add(c.getString(0));
            }
            assertEquals(15, c.getCount());
        }
        assertEquals(15, distinct.size());
    }

    @Test
    public void reducedSystemFullSystemNoteWrongPickCountAndServerRefusal() {
        openReducedSystemForm(0, "6"); // Lotto
        pick(R.id.ilosc_liczb, "6");
        Spinner bets = activity.findViewById(R.id.ilosc_zakladow);
        // Six numbers with six per bet leave only one bet, and the full-system note is then shown.
        assertEquals(1, bets.getCount());
        assertEquals("1", bets.getItemAtPosition(0));
        assertTrue(activity.findViewById(R.id.system_idealny_info_pelny).isShown());

        pick(R.id.ilosc_liczb, "7");
        MaterialDialog dialog = openNumberDialog();
        KuponGridView grid = (KuponGridView) dialog.findViewById(R.id.kupon_grid);
        // Six numbers picked while seven are required: only positions 0 to 5.
        for (int i = 0; i < 6; i++) grid.performItemClick(null, i, i);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.settle();
        // The wrong count gives a toast, keeps the dialog open and sends no request.
        assertEquals(activity.getString(R.string.wrong_number_count), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(SERVER.server().requests("gen_zaklady_skrocone.php").isEmpty());

        // Blocks the stub server, so the next request fails and the refusal path runs instead of a
        // save.
        SERVER.server().setBlocked(true);
        int coupons = TestSupport.count(MyContentProvider.couponUri, null);
        // Adds the seventh number, so the count check passes and the request goes out.
        grid.performItemClick(null, 6, 6);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls until the refusal toast shows, because the request answers asynchronously.
        assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.app_different_version_of_apk_id)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, SERVER.server().requests("gen_zaklady_skrocone.php").size());
        // A refused request saves no coupon and opens no coupon screen.
        assertEquals(coupons, TestSupport.count(MyContentProvider.couponUri, null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KUPON_ZAKLADY"));
    }

    @Test
    public void reducedMultiMultiSystemIsStoredWithTheCountOfNumbersPerBet() {
        // Row 2 defaults to 1 number per bet; the form is then set to 4 crossings from 7 numbers.
        openReducedSystemForm(2, "1"); // Multi Multi
        pick(R.id.ilosc_skreslen, "4");
        pick(R.id.ilosc_liczb, "7");
        MaterialDialog dialog = openNumberDialog();
        KuponGridView grid = (KuponGridView) dialog.findViewById(R.id.kupon_grid);
        for (int n = 1; n <= 7; n++) grid.performItemClick(null, n - 1, n - 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() ->
                activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_KUPON_ZAKLADY") != null));
        // The saved coupon records both ile_liczb and skreslenia as 4, taken from the crossings
        // picked. The count must be exactly 1, so no earlier test may leave such a coupon behind.
        assertEquals(1, TestSupport.count(MyContentProvider.couponUri, "ile_liczb = 4 AND skreslenia = 4"));
    }

    /**
     * Welcome -> new coupon -> the game at that row -> "generate a system" ticked (its info shown) -> next (and the
     * first draw of the day, where there are two); the form offers that count of numbers per bet first.
     */
    private void openReducedSystemForm(int gameRow, String crossings) {
        // Set before startApp so that the app it starts sees the purchase; tearDown clears it.
        BillingService.setPurchaseForTest("{\"orderId\":\"o-1\",\"packageName\":\"com.pl.kstelm.gramwlotka\","
                + "\"productId\":\"dostep_platny\",\"purchaseState\":0}", "");
        activity = TestSupport.startApp().get();
        activity.findViewById(R.id.btn_nowy_kupon).performClick();
        TestSupport.settle();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(gameRow).performClick();
        TestSupport.settle();
        ((TextView) activity.findViewById(R.id.data_zakladu)).setText("2026-12-12");
        View check = activity.findViewById(R.id.generuj_system_zaklady_check);
        assertTrue(check.isShown());
        check.performClick();
        TestSupport.settle();
        // Ticking the box shows an info dialog, which must be dismissed before the next button can
        // be used.
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_generuj_system_zaklady_content), info.getContentView().getText().toString());
        info.dismiss();
        activity.findViewById(R.id.button_dalej).performClick();
        TestSupport.settle();
        // The draw list appears only when there is more than one draw to choose from, so the step
        // is skipped when the form opens directly.
        if (activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentKuponNowyLosowanie) {
            findList(activity.getWindow().getDecorView()).performItemClick(null, 0, 0);
            TestSupport.settle();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_GENERUJ_SYSTEM_ZAKLADY_FORM"));
        // The form must open with the game's default crossings already picked.
        assertEquals(crossings, ((Spinner) activity.findViewById(R.id.ilosc_skreslen)).getSelectedItem());
    }

    private MaterialDialog openNumberDialog() {
        // The form's next button opens the number-picking dialog, which the callers fill in and
        // confirm.
        activity.findViewById(R.id.btn_dalej).performClick();
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    /**
     * Selects by displayed text, not by position, and settles so that listeners have reacted
     * before the next assertion.
     */
    private void pick(int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                TestSupport.settle();
                return;
            }
        }
        // Failing loudly when an item is not offered avoids asserting against a spinner left at
        // its old choice.
        throw new AssertionError(item + " not offered");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The odds table is shown with the given rows; the first (best) row has this header and "1 : N". */
    private void assertChances(int rows, String header, long oneIn) {
        // Shown, not just present: a hidden table would still have its rows as children.
        TableLayout table = activity.findViewById(R.id.prawdopod_wygranej);
        assertTrue(table.isShown());
        assertEquals(rows, table.getChildCount());
        View first = table.getChildAt(0);
        assertEquals(header, ((TextView) first.findViewById(R.id.tablerow_trafienie)).getText().toString());
        String chance = ((TextView) first.findViewById(R.id.tablerow_prawdopodobienstwo)).getText().toString();
        // Takes the text after the first ':' and strips every non-digit, so grouped forms such as
        // "1 : 13 983 816" parse to 13983816.
        assertEquals(oneIn, Long.parseLong(chance.substring(chance.indexOf(':') + 1).replaceAll("\\D", "")));
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null when the tree holds
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
