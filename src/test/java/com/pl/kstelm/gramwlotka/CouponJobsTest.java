/*
 * These are end-to-end coupon flows under Robolectric, driven through the UI helpers inherited
 * from CouponScreens on the shared activity a. After each flow the test reads the stored coupon
 * and bet rows from MyContentProvider and checks their prices, draw times and bet strings. Win
 * amounts are stored by background checks, so those assertions poll with TestSupport.waitFor
 * before reading. Preferences are written just before the step that reads them, so their order
 * matters. The helpers at the end answer the speech-recogniser request, register activities that
 * accept implicit intents, and set the active network.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import appstore.billing.BillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** One test per coupon job, each started from the welcome screen. */
public class CouponJobsTest extends CouponScreens {

    /**
     * This test creates a Lotto coupon with two draws, plus, a Super Szansa code and two bets. It
     * checks the stored row, the prices and the details screen.
     */
    @Test
    public void newLottoCouponWithTwoBetsIsStoredPricedAndShown() throws Exception {
        click(R.id.btn_nowy_kupon);
        row(R.id.recyclerView, LOTTO).performClick();
        settle();
        assertTrue(screen() instanceof FragmentKuponNowy);
        assertEquals(a.getString(R.string.dialog_after_new_kupon_content), content(R.string.label_informacja));
        // Ticking the box before dismissing is what makes the check at the end of this test find
        // no information dialog when the next coupon is started.
        dialog(R.string.label_informacja).setPromptCheckBoxChecked(true); // not to be shown again
        dialog(R.string.label_informacja).dismiss();
        // 9 January 2027 with two draws means the coupon runs to the next Lotto draw on 12
        // January, as termin_gra_do shows.
        date(2027, 1, 9);
        select(R.id.liczba_losowan_select, "2");
        select(R.id.czy_plus_select, a.getString(R.string.answer_yes));
        type(R.id.super_szansa, "1234567");
        click(R.id.button_dodaj);
        click(R.id.button_dalej);
        assertTrue(screen() instanceof FragmentZakladEdycja);
        // grid taps cells in the bet editor. Six cells are tapped here to match the game's six
        // picks.
        grid(1, 2, 3, 4, 5, 6);
        click(R.id.button_zapisz);
        assertTrue(screen() instanceof FragmentKuponZaklady);
        click(R.id.button_dodaj_zaklad);
        grid(7, 8, 9, 10, 11, 12);
        click(R.id.button_zapisz);

        // Coupons are read from the provider rather than from the screen, so these checks cover
        // what was actually stored.
        List<Map<String, String>> coupons = coupons();
        assertEquals(1, coupons.size());
        Map<String, String> c = coupons.get(0);
        assertEquals("1", c.get("gra_id"));
        assertEquals(at("2027-01-09 22:00"), c.get("termin_gra"));
        assertEquals(at("2027-01-12 22:00"), c.get("termin_gra_do"));
        assertEquals("2", c.get("ilosc_gier"));
        assertEquals("1", c.get("opcja_plus"));
        assertEquals("6", c.get("skreslenia"));
        assertEquals("1234567", c.get("super_szansa"));
        // (3.00 + 1.00 plus) x 2 bets x 2 draws + 2.00 x 2 draws for the code
        assertEquals(20.0, price(c, "kupon_cena"), 0.001);
        assertEquals(Arrays.asList("1,2,3,4,5,6", "7,8,9,10,11,12"), bets(c.get("_id")));
        // Each bet costs (3.00 + 1.00 plus) × 2 draws = 8.00, without the code's share, which is
        // counted only on the coupon.
        assertEquals(8.0, price(rows(MyContentProvider.couponBetUri, null).get(1), "zaklad_cena"), 0.001);
        assertTrue(screen() instanceof FragmentKuponZaklady);
        assertEquals(2, rows(R.id.zakladyRecyclerView));
        assertEquals("2027-01-09, 22:00", text(R.id.losowanie_data));
        assertEquals("2027-01-12, 22:00", text(R.id.losowanie_data_do));
        assertEquals(money(20), text(R.id.kupon_cena));
        assertEquals("1234567", text(R.id.super_szansa));
        // Starting a coupon for another game shows that the suppression set by the ticked box is
        // not tied to Lotto.
        newCoupon(MULTI);
        assertNull(dialog(R.string.label_informacja));
    }

    @Test
    public void multiMultiOnADayWithTwoDrawsGoesThroughTheDrawChoice() throws Exception {
        // With OCR enabled both in preferences and through sendOcrEnabled, choosing a game opens
        // the entry-type screen first rather than the coupon form.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("gwl.ocr.enabled", true).commit();
        CommonUtilities.sendOcrEnabled(a, true);
        settle();
        click(R.id.btn_nowy_kupon);
        row(R.id.recyclerView, MULTI).performClick();
        settle();
        assertTrue(screen() instanceof FragmentKuponNowyTyp);
        click(R.id.btn_wprowadz_recznie);
        dialog(R.string.label_informacja).dismiss();
        date(2027, 1, 8);
        // The stake value 2 doubles the price checked further down.
        select(R.id.stawka_select, "2");
        click(R.id.button_dalej);
        assertTrue(screen() instanceof FragmentKuponNowyLosowanie);
        ListView times = view(android.R.id.list);
        // 8 January 2027 has two Multi draws, and item 1 is the 22:00 one. Because one time is
        // picked, termin_gra and termin_gra_do come out equal.
        assertEquals(2, times.getAdapter().getCount());
        assertEquals("2027-01-08 22:00:00", times.getAdapter().getItem(1));
        times.performItemClick(null, 1, 1);
        settle();
        assertTrue(screen() instanceof FragmentZakladEdycja);
        click(R.id.button_generuj);
        // Choice index 9 produces a 10-number bet, which the stored skreslenia value confirms.
        choose(R.string.title_choice, 9);
        click(R.id.button_zapisz);

        Map<String, String> c = coupons().get(0);
        assertEquals("3", c.get("gra_id"));
        assertEquals(at("2027-01-08 22:00"), c.get("termin_gra"));
        assertEquals(at("2027-01-08 22:00"), c.get("termin_gra_do"));
        assertEquals("2", c.get("opcja_stawka"));
        assertEquals("10", c.get("skreslenia"));
        // One bet costs 2.50 and the stake is 2, giving 5.00.
        assertEquals(5.0, price(c, "kupon_cena"), 0.001);
        assertEquals("2", text(R.id.kupon_stawka));
        String[] numbers = bets(c.get("_id")).get(0).split(",");
        assertEquals(10, numbers.length);
        // Each number must lie between 1 and 80 and be greater than the one before it, so the bet
        // is sorted and holds no repeats.
        for (int i = 0; i < 10; i++) {
            int n = Integer.parseInt(numbers[i]);
            assertTrue(n >= 1 && n <= 80 && (i == 0 || n > Integer.parseInt(numbers[i - 1])));
        }
        assertTrue(screen() instanceof FragmentKuponZaklady);
    }

    @Test
    public void kaskadaCouponWithOneBetGetsTheComplementBet() throws Exception {
        click(R.id.btn_nowy_kupon);
        rowMenu(R.id.recyclerView, KASKADA, R.id.menu_nowy_kupon);
        assertTrue(screen() instanceof FragmentKuponNowy);
        dialog(R.string.label_informacja).dismiss();
        date(2027, 1, 8);
        click(R.id.button_dalej);
        // Kaskada has no generate button in its bet editor.
        assertGone(view(R.id.button_generuj));
        grid(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23);
        click(R.id.button_zapisz);
        assertEquals(a.getString(R.string.pair_bet_question), content(R.string.dialog_title_attention));
        answer(R.string.dialog_title_attention, DialogAction.POSITIVE);

        Map<String, String> c = coupons().get(0);
        // Kaskada's draw time on this day is 21:40, not the 22:00 used for Lotto and Multi.
        assertEquals(at("2027-01-08 21:40"), c.get("termin_gra"));
        assertEquals(Arrays.asList("1,3,5,7,9,11,13,15,17,19,21,23", "2,4,6,8,10,12,14,16,18,20,22,24"), bets(c.get("_id")));
        assertEquals(2.0, price(c, "kupon_cena"), 0.001); // a pair costs one bet
        assertTrue(screen() instanceof FragmentKuponZaklady);
    }

    @Test
    public void kaskadaAutomaticComplementAlreadyOnTheCouponIsNotAddedAgain() throws Exception {
        newCoupon(KASKADA);
        date(2027, 1, 8);
        click(R.id.button_dalej);
        grid(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23);
        click(R.id.button_zapisz);
        // Answering no keeps only the odd-number bet and returns to an editor for another bet, so
        // no even-number complement is stored at this point.
        answer(R.string.dialog_title_attention, DialogAction.NEGATIVE); // the bet editor again
        grid(1, 2, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21);
        click(R.id.button_zapisz);
        // The preference is set only now, so just the third save runs the automatic complement.
        // That bet's complement is the first bet, so no new bet is added.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("prefs.list.kaskada_auto_drugi_zaklad", true).commit();
        click(R.id.button_dodaj_zaklad);
        grid(2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24); // its complement is the first bet
        click(R.id.button_zapisz);

        assertTrue(screen() instanceof FragmentKuponZaklady);
        assertEquals(Arrays.asList("1,3,5,7,9,11,13,15,17,19,21,23", "1,2,3,5,7,9,11,13,15,17,19,21",
                "2,4,6,8,10,12,14,16,18,20,22,24"), bets(coupons().get(0).get("_id")));
    }

    @Test
    public void couponListShowsStatusWinProfitAndFilters() throws Exception {
        // This helper enters a whole coupon for a date and bet. The draw noted in the trailing
        // comment gives four hits, worth the 153.47 checked below.
        enter(LOTTO, 2026, 12, 12, 1, 2, 3, 18, 21, 33); // draw 3,18,21,33,43,49: four hits
        enter(LOTTO, 2026, 11, 21, 1, 2, 3, 4, 5, 6);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -2);
        newCoupon(MULTI);
        // The date is set two days before today. Twenty draws at two per day last ten days, so
        // this coupon is still running when the list is shown.
        date(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        select(R.id.liczba_losowan_select, "20"); // 10 days of draws: still running
        click(R.id.button_dalej);
        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        settle();
        grid(5);
        click(R.id.button_zapisz);
        // The date is moved on 30 days, so this Mini coupon is 28 days ahead and waits for a draw
        // that has not happened yet.
        day.add(Calendar.DAY_OF_YEAR, 30);
        enter(MINI, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 1, 2, 3, 4, 5);
        // The list is not opened until the background check has stored the win on the 12 December
        // coupon.
        assertTrue(TestSupport.waitFor(() -> "153.47".equals(
                rows(MyContentProvider.couponUri, "termin_gra = ?", at("2026-12-12 22:00")).get(0).get("suma_kwota"))));

        openList();
        String[] status = a.getResources().getStringArray(R.array.status_kuponu);
        // The four rows are the Mini coupon, the running Multi coupon, 12 December and 21
        // November. The first three show status entries 0, 1 and 2.
        assertEquals(4, rows(R.id.recyclerView)); // the latest draw first
        assertEquals(status[0], row(R.id.recyclerView, 0).findViewById(R.id.kupon_status).getContentDescription());
        assertEquals(status[1], row(R.id.recyclerView, 1).findViewById(R.id.kupon_status).getContentDescription());
        assertEquals(status[2], row(R.id.recyclerView, 2).findViewById(R.id.kupon_status).getContentDescription());
        assertTrue(text(row(R.id.recyclerView, 1), R.id.losowanie_data)
                .matches("Trwają losowania, następne losowanie: \\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d"));
        assertShown(row(R.id.recyclerView, 2).findViewById(R.id.kupon_wygrana));
        assertGone(row(R.id.recyclerView, 3).findViewById(R.id.kupon_wygrana));
        // Profit is shown only once a purchase exists, which is set up right below.
        assertGone(row(R.id.recyclerView, 2).findViewById(R.id.kwota_zysk)); // no purchase, no profit

        BillingService.setPurchaseForTest("{\"orderId\":\"o-1\",\"packageName\":\"com.pl.kstelm.gramwlotka\","
                + "\"productId\":\"dostep_platny\",\"purchaseState\":0}", "");
        openList();
        // The profit is 153.47 won minus 3.00 paid, which is 150.47.
        assertEquals(a.getString(R.string.msg_kwota_zysk, CommonVariables.decimalFormat.format(150.47)),
                text(row(R.id.recyclerView, 2), R.id.kwota_zysk));
        Spinner games = view(R.id.wybierz_gre);
        assertEquals(a.getString(R.string.all_games), games.getItemAtPosition(0));
        // Filtering to Lotto leaves the two Lotto coupons.
        select(R.id.wybierz_gre, "Lotto");
        assertEquals(2, rows(R.id.recyclerView));
        SwipeRefreshLayout swipe = view(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) screen()).onRefresh();
        later(100);
        assertEquals(2, rows(R.id.recyclerView));
        assertFalse(swipe.isRefreshing());
        click(R.id.dodaj_icon);
        assertTrue(screen() instanceof FragmentKuponGra);

        // With old coupons hidden, the list must match the coupons ending within the last seven
        // days. Requiring fewer than four shows that something was hidden.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("prefs.list.ukryj_stare_kupony", true).commit();
        openList();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -7);
        int recent = rows(MyContentProvider.couponUri, "termin_gra_do > ?", "" + weekAgo.getTimeInMillis()).size();
        assertTrue(recent < 4);
        assertEquals(recent, rows(R.id.recyclerView));
    }

    @Test
    public void couponDetailsShowHeaderBetsAndWinningsMessage() throws Exception {
        enter(LOTTO, 2026, 12, 12, 1, 2, 3, 18, 21, 33);
        // The win must be stored before the details are opened, so that the screen finds all
        // prizes known.
        assertTrue(TestSupport.waitFor(() -> "153.47".equals(coupons().get(0).get("suma_kwota"))));
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        ShadowToast.reset();
        openList();
        // The newest draw comes first, so row 1 is the 12 December coupon.
        row(R.id.recyclerView, 1).performClick();
        settle();
        assertTrue(screen() instanceof FragmentKuponZaklady);
        assertEquals("2026-12-12, 22:00", text(R.id.losowanie_data));
        assertEquals("1", text(R.id.ilosc_gier));
        assertEquals(a.getString(R.string.title_no), text(R.id.czy_z_plusem));
        assertEquals(money(3), text(R.id.kupon_cena));
        assertEquals(money(153.47), text(R.id.kupon_suma_kwota));
        assertGone(view(R.id.super_szansa));
        assertEquals(1, rows(R.id.zakladyRecyclerView));
        // This waits 2.1 seconds so that any delayed message would have been shown.
        later(2100); // all its prizes are known: no message
        assertFalse(toasted(R.string.msg_windrawal_of_winnings));
        openList();
        // Row 0 is the 9 January coupon, whose draw has not happened yet. Its details show the
        // message without delay.
        row(R.id.recyclerView, 0).performClick(); // the coming draw: the message at once
        settle();
        assertTrue(toasted(R.string.msg_windrawal_of_winnings));
        assertGone(view(R.id.kupon_suma_kwota)); // no win
    }

    @Test
    public void couponDetailsShowTheWinStoredWhileTheyOpen() throws Exception {
        newCoupon(LOTTO);
        date(2026, 12, 12);
        click(R.id.button_dalej);
        // Hitting 1, 2, 3, 18 and 21 of that day's draw gives three matches, worth 24.
        grid(1, 2, 3, 18, 21, 40); // three hits: 24 zł
        // The check started on saving stores the win while the details screen is created, before it starts.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                try {
                    // The wait polls every 20 ms up to 500 times, about ten seconds. If the win
                    // has not been stored by then, the check on the screen fails.
                    for (int i = 0; i < 500 && !"24".equals(coupons().get(0).get("suma_kwota")); i++) Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }, false);
        click(R.id.button_zapisz);
        assertEquals(money(24), text(R.id.kupon_suma_kwota));
    }

    @Test
    public void addedBetIsEditedAndADuplicateIsRefused() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        click(R.id.button_dodaj_zaklad);
        grid(7, 8, 9, 10, 11, 12);
        click(R.id.button_zapisz);
        // Row 1 is the second bet. Since grid taps cells, each tap toggles a number on or off in
        // the bet being edited.
        rowMenu(R.id.zakladyRecyclerView, 1, R.id.menu_modyfikuj);
        assertTrue(screen() instanceof FragmentZakladEdycja);
        // Taking 7 to 12 off and putting 1 to 6 on makes this bet a copy of the first, so it is
        // refused and nothing changes.
        grid(7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6);
        click(R.id.button_zapisz);
        assertTrue(toasted(R.string.bet_exists));
        String id = coupons().get(0).get("_id");
        assertEquals(Arrays.asList("1,2,3,4,5,6", "7,8,9,10,11,12"), bets(id));
        rowMenu(R.id.zakladyRecyclerView, 1, R.id.menu_modyfikuj);
        // Taking 12 off and putting 13 on stores 7,8,9,10,11,13 in the same row.
        grid(12, 13);
        click(R.id.button_zapisz);
        assertEquals(Arrays.asList("1,2,3,4,5,6", "7,8,9,10,11,13"), bets(id));
    }

    @Test
    public void dictatedNumbersBecomeTheBetAndAWordIsRefused() throws Exception {
        newCoupon(LOTTO);
        date(2027, 1, 9);
        click(R.id.button_dalej);
        // A spoken word rather than digits is refused with a toast and adds no numbers.
        dictate("siedem");
        assertTrue(toasted(R.string.invalid_number));
        dictate("3 11 19 27 35 43");
        click(R.id.button_zapisz);
        assertEquals(List.of("3,11,19,27,35,43"), bets(coupons().get(0).get("_id")));
    }

    @Test
    public void dictatedEuroJackpotNumbersLeaveTheSpecialOnesOffTheMainGrid() throws Exception {
        newCoupon(EURO);
        date(2027, 1, 8);
        click(R.id.button_dalej);
        // Seven spoken numbers are given, but the stored bet string holds only the five main
        // numbers. The two special numbers are tapped on their own grid.
        dictate("3 11 19 27 35 4 7");
        KuponGridView special = view(R.id.kupon_grid_special);
        special.performItemClick(null, 3, 3);
        special.performItemClick(null, 6, 6);
        settle();
        click(R.id.button_zapisz);
        assertEquals(List.of("3,11,19,27,35"), bets(coupons().get(0).get("_id")));
    }

    @Test
    public void superSzansaCodeIsKeptAfterAVisitToTheInformationScreen() throws Exception {
        newCoupon(LOTTO);
        date(2027, 1, 9);
        type(R.id.super_szansa, "1234567");
        click(R.id.button_dodaj);
        // The information screen is opened from the activity's menu. Going back must return to the
        // coupon form with the typed code still present.
        assertTrue(shadowOf(a).clickMenuItem(ActivityMain.MENU_INFORMATION));
        settle();
        assertTrue(screen() instanceof FragmentInformation);
        a.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(screen() instanceof FragmentKuponNowy);
        click(R.id.button_dalej);
        grid(1, 2, 3, 4, 5, 6);
        click(R.id.button_zapisz);
        assertEquals("1234567", coupons().get(0).get("super_szansa"));
    }

    @Test
    public void deletingTheLastBetDeletesTheCoupon() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        click(R.id.button_dodaj_zaklad);
        grid(7, 8, 9, 10, 11, 12);
        click(R.id.button_zapisz);
        // Deleting the second bet leaves one bet, whose price of 3.00 becomes the coupon price.
        rowMenu(R.id.zakladyRecyclerView, 1, R.id.menu_usun);
        RecyclerView list = view(R.id.zakladyRecyclerView);
        View first = list.getChildAt(0);
        dialog(R.string.delete_title).getActionButton(DialogAction.POSITIVE).performClick();
        // Until the list reloads, only the deleted row has left its place.
        assertEquals(0, list.getChildAdapterPosition(first));
        settle();
        Map<String, String> c = coupons().get(0);
        assertEquals(Arrays.asList("1,2,3,4,5,6"), bets(c.get("_id")));
        assertEquals(3.0, price(c, "kupon_cena"), 0.001);
        rowMenu(R.id.zakladyRecyclerView, 0, R.id.menu_usun);
        answer(R.string.delete_title, DialogAction.POSITIVE);
        // Deleting the last bet brings a second question about deleting everything. Agreeing
        // removes both the coupon and its bet rows.
        answer(R.string.title_usuwanie_wszystkich_zakladow, DialogAction.POSITIVE);
        assertEquals(0, coupons().size());
        assertEquals(0, rows(MyContentProvider.couponBetUri, null).size());
    }

    @Test
    public void editedCouponKeepsItsBetsWithTheNewDrawsAndPlus() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        openList();
        rowMenu(R.id.recyclerView, 0, R.id.menu_modyfikuj);
        assertTrue(screen() instanceof FragmentKuponNowy);
        assertEquals("2027-01-09", text(R.id.data_zakladu));
        // Three draws from 9 January end on 14 January, and with plus the price is (3.00 + 1.00) ×
        // 3 = 12.00.
        select(R.id.liczba_losowan_select, "3");
        select(R.id.czy_plus_select, a.getString(R.string.answer_yes));
        click(R.id.button_dalej);
        Map<String, String> c = coupons().get(0);
        assertEquals("3", c.get("ilosc_gier"));
        assertEquals(at("2027-01-14 22:00"), c.get("termin_gra_do"));
        assertEquals("1", c.get("opcja_plus"));
        assertEquals(12.0, price(c, "kupon_cena"), 0.001);
        assertEquals(Arrays.asList("1,2,3,4,5,6"), bets(c.get("_id")));
        assertTrue(screen() instanceof FragmentKuponZaklady);
        // Editing the coupon leaves no message rows for it.
        assertEquals(0, rows(MyContentProvider.messageUri, "kupon_id = ?", c.get("_id")).size());
    }

    @Test
    public void couponIsCopiedToAnotherDrawButNotTwice() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        openList();
        rowMenu(R.id.recyclerView, 0, R.id.menu_skopiuj);
        // The coupon is copied to 12 January with its one bet. Copying again to the same date is
        // refused by a dialog, and the count stays at two.
        pickDate(2027, 1, 12); // the picker opens on the next draw after the coupon
        assertTrue(screen() instanceof FragmentKuponZaklady);
        List<Map<String, String>> coupons = coupons();
        assertEquals(2, coupons.size());
        assertEquals(at("2027-01-12 22:00"), coupons.get(1).get("termin_gra"));
        assertEquals(Arrays.asList("1,2,3,4,5,6"), bets(coupons.get(1).get("_id")));
        openList();
        rowMenu(R.id.recyclerView, 1, R.id.menu_skopiuj);
        pickDate(2027, 1, 12);
        assertEquals(a.getString(R.string.coupon_exists_text), content(R.string.coupon_exists_title));
        assertEquals(2, coupons().size());

        enter(MULTI, 2027, 1, 8, 7);
        menu(view(R.id.submenu), R.id.menu_skopiuj_kupon);
        pickDate(2027, 1, 9);
        // A Multi copy also needs a draw time for the new day, and index 1 is the 22:00 one.
        choose(R.string.title_choose_time, 1);
        // Index 3 is the fourth coupon: two Lotto coupons, the Multi original, then its copy.
        assertEquals(at("2027-01-09 22:00"), coupons().get(3).get("termin_gra"));
        assertEquals(Arrays.asList("7"), bets(coupons().get(3).get("_id")));
    }

    @Test
    public void couponIsDeletedFromTheListAndFromItsDetails() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        enter(LOTTO, 2027, 1, 12, 1, 2, 3, 4, 5, 6);
        openList();
        // One coupon is deleted from the list. The other is opened and deleted from its own menu,
        // after which the list screen is shown again.
        rowMenu(R.id.recyclerView, 0, R.id.menu_usun);
        answer(R.string.delete_title, DialogAction.POSITIVE);
        assertEquals(1, coupons().size());
        assertEquals(1, rows(R.id.recyclerView));
        row(R.id.recyclerView, 0).performClick();
        settle();
        menu(view(R.id.submenu), R.id.menu_usun_kupon);
        answer(R.string.delete_title, DialogAction.POSITIVE);
        assertEquals(0, coupons().size());
        assertEquals(0, rows(MyContentProvider.couponBetUri, null).size());
        assertTrue(screen() instanceof FragmentKupony);
    }

    @Test
    public void reportedCouponReachesTheServerWithItsResults() throws Exception {
        enter(LOTTO, 2026, 12, 12, 1, 2, 3, 18, 21, 33);
        assertTrue(TestSupport.waitFor(() -> "153.47".equals(coupons().get(0).get("suma_kwota"))));
        // With no active network, reporting shows a toast and opens no dialog.
        network(null);
        menu(view(R.id.submenu), R.id.menu_zglos_kupon);
        assertTrue(toasted(R.string.msg_wymagane_polaczenie_sieciowe));
        assertNull(dialog(R.string.title_kupon_zglos_blad));
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        // Requests are cleared so that lastRequest returns this report alone.
        SERVER.server().clearRequests();
        menu(view(R.id.submenu), R.id.menu_zglos_kupon);
        ((EditText) dialog(R.string.title_kupon_zglos_blad).findViewById(R.id.input)).setText("Wrong prize");
        answer(R.string.title_kupon_zglos_blad, DialogAction.POSITIVE);
        assertTrue(TestSupport.waitFor(() -> toasted(R.string.coupon_reported_ok)));
        Map<String, Object> sent = SERVER.server().lastRequest("zglos_kupon.php");
        assertEquals("Wrong prize", sent.get("opis"));
        JSONObject kupon = new JSONObject((String) sent.get("kupon"));
        assertEquals(1, kupon.getInt("graId"));
        // The report carries the coupon as JSON holding game id and bets, the description text,
        // and the results with their win amounts.
        assertEquals("1,2,3,18,21,33", kupon.getJSONArray("zaklady").getJSONObject(0).getString("wartosc"));
        JSONArray wyniki = new JSONArray((String) sent.get("wyniki"));
        assertEquals(1, wyniki.length());
        assertEquals(153.47, wyniki.getJSONObject(0).getDouble("kwota"), 0.001);
    }

    @Test
    public void reminderPrintAndVideoIntentsAreBuiltAsWritten() throws Exception {
        enter(LOTTO, 2027, 1, 9, 1, 2, 3, 4, 5, 6);
        openList();
        // This menu entry starts a calendar insert. With no activity to take it, a generic error
        // toast appears instead.
        rowMenu(R.id.recyclerView, 0, R.id.menu_usun_podobne);
        assertTrue(toasted(R.string.error_generic)); // no calendar on this host
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addDataScheme("content");
        handler("calendar", insert);
        rowMenu(R.id.recyclerView, 0, R.id.menu_usun_podobne);
        Intent started = shadowOf(a).getNextStartedActivity();
        // The event runs from 15 minutes before the 22:00 draw to 15 minutes after it.
        assertEquals(Long.parseLong(at("2027-01-09 21:45")), started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Long.parseLong(at("2027-01-09 22:15")), started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        row(R.id.recyclerView, 0).performClick();
        settle();
        // The PDF itself needs the device's PDF library; the print intent it is handed to:
        Uri pdf = Uri.parse("content://com.pl.kstelm.gramwlotka.provider/pdfs/kupon.pdf");
        // With no activity for the print action, printDocument returns false and starts nothing.
        // Registering one makes it return true and pass the PDF address as an extra.
        assertFalse(((FragmentKuponZaklady) screen()).printDocument(pdf)); // no print service here
        assertNull(shadowOf(a).getNextStartedActivity());
        handler("printer", new IntentFilter("com.sec.print.mobileprint.action.PRINT"));
        assertTrue(((FragmentKuponZaklady) screen()).printDocument(pdf));
        assertEquals(pdf, shadowOf(a).getNextStartedActivity().getParcelableExtra("com.sec.print.mobileprint.extra.CONTENT"));

        // The video id is written straight into the game row. The game list is then reopened so
        // that its menu reads the new value.
        update(MyContentProvider.gameUri, "video_id", "vid1", "_id = 1"); // no game of the server has a video
        a.getWorkflow().showKuponGraFragment(true);
        settle();
        rowMenu(R.id.recyclerView, LOTTO, R.id.menu_jak_grac);
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The game's help entry opens a vnd.youtube: address built from the stored video id.
        assertEquals("vnd.youtube:vid1", video.getDataString());
    }

    /** The bet's microphone starts the device's speech recogniser, which hears these words. */
    void dictate(String said) {
        click(R.id.button_dyktuj);
        // The started request is answered with RESULT_OK and the given words as the only result.
        Intent recogniser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());
        shadowOf(a).receiveResult(recogniser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(said))));
        settle();
    }

    /** An app on this host that takes the intent. */
    void handler(String name, IntentFilter filter) {
        ComponentName app = new ComponentName(name, name + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        // Implicit startActivity only resolves to filters that include the default category, so it
        // is added before registering.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    void network(NetworkInfo active) {
        // Passing null leaves the device with no active network, which the report test uses as
        // "offline".
        shadowOf((ConnectivityManager) a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
    }

    String text(View row, int id) {
        // Unlike the inherited text(id), this reads a view inside a given list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
