/*
 * Robolectric tests of the rules the coupon screens enforce, driven through the CouponScreens
 * helpers on a freshly reset database and a newly started activity. Each test taps through the
 * welcome screen, the coupon form, the date picker and the number grid. It then checks the dialog
 * texts, which fragment is showing, and the coupon and bet rows read back from the content
 * provider, including their prices. refusedWith holds the shared check that the form refuses to go
 * on. The last test calls GlobalUtils.getNthDrawTimeAfter directly, on a daemon worker thread with
 * a time limit.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.pl.kstelm.gramwlotka.adapter.KuponAdapter;
import com.pl.kstelm.gramwlotka.sqlite.GlobalUtils;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules the coupon jobs rest on: date and Super Szansa checks, duplicates and merging, the grid, pricing. */
public class CouponRulesTest extends CouponScreens {

    /**
     * Expects the current form to be refused on "next". The attention dialog must carry exactly
     * this message, and after it is dismissed with the positive button the coupon form
     * (FragmentKuponNowy) must still be showing. The caller has to fill the form so that "next"
     * fails.
     */
    void refusedWith(String message) {
        click(R.id.button_dalej);
        assertEquals(message, content(R.string.dialog_title_attention));
        answer(R.string.dialog_title_attention, DialogAction.POSITIVE);
        assertTrue(screen() instanceof FragmentKuponNowy);
    }

    @Test
    public void datesBeforeTheCutoffOrTheFirstDrawOrAfterTheLastAreRefused() throws Exception {
        newCoupon(LOTTO);
        date(2014, 4, 13);
        refusedWith(a.getString(R.string.error_date_before, "2014-04-14"));
        newCoupon(EKSTRA);
        date(2019, 9, 30);
        refusedWith(a.getString(R.string.error_date_before, "2019-10-01"));
        // Sets the last draw of the game row with _id 2 to 2026-12-01 22:00. The refusal below
        // names that date and Mini Lotto.
        update(MyContentProvider.gameUri, "ostatnie_losowanie", at("2026-12-01 22:00"), "_id = 2");
        newCoupon(MINI);
        date(2026, 12, 5);
        refusedWith(a.getString(R.string.error_date_after_last_draw, "2026-12-01", "Mini Lotto"));
        // A day before that last draw is accepted and leads to the bet editor. Nothing is stored
        // yet, because a coupon row is written only on save.
        date(2026, 11, 30);
        click(R.id.button_dalej);
        assertTrue(screen() instanceof FragmentZakladEdycja);
        assertEquals(0, coupons().size());
    }

    @Test
    public void superSzansaCodesMustHaveSevenCharactersAndARepeatIsAsked() throws Exception {
        newCoupon(LOTTO);
        date(2027, 1, 9);
        type(R.id.super_szansa, "123456");
        // Six characters are one too few, so the code is not added and the length error is shown.
        click(R.id.button_dodaj);
        assertEquals(a.getString(R.string.error_extra_number_length), content(R.string.dialog_title_attention));
        answer(R.string.dialog_title_attention, DialogAction.POSITIVE);
        type(R.id.super_szansa, "1234567");
        click(R.id.button_dodaj);
        // Adding the same code a second time asks first. Confirming keeps both, so the list holds
        // two entries.
        type(R.id.super_szansa, "1234567");
        click(R.id.button_dodaj);
        assertEquals(a.getString(R.string.extra_number_duplicate_question), content(R.string.dialog_title_attention));
        answer(R.string.dialog_title_attention, DialogAction.POSITIVE);
        assertEquals(2, ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount());
        type(R.id.super_szansa, "12345"); // left in the field on "next"
        refusedWith(a.getString(R.string.error_extra_number_length));
        // With the field empty, "next" goes on to the grid, and the two codes already added stay
        // on the coupon.
        type(R.id.super_szansa, "");
        click(R.id.button_dalej);
        grid(1, 2, 3, 4, 5, 6);
        click(R.id.button_zapisz);
        Map<String, String> c = coupons().get(0);
        // Codes are stored in the order they were added, joined by commas.
        assertEquals("1234567,1234567", c.get("super_szansa"));
        // The expected price is 3 for the one bet plus 2 for each of the two codes, which gives 7.
        assertEquals(3 + 2 * 2, price(c, "kupon_cena"), 0.001);

        // Euro has no code field, and neither does Lotto on a date before the codes existed.
        newCoupon(EURO);
        assertGone(view(R.id.super_szansa));
        newCoupon(LOTTO);
        date(2016, 6, 4); // before Super Szansa began
        assertGone(view(R.id.super_szansa));
    }

    /** A coupon form leading to the grid of a Lotto coupon of 2027-01-09 with one code. */
    void lottoCoupon(String code, boolean plus, int... numbers) {
        newCoupon(LOTTO);
        date(2027, 1, 9);
        // The plus spinner is touched only when plus is wanted, so otherwise the form's default
        // stays.
        if (plus) select(R.id.czy_plus_select, a.getString(R.string.answer_yes));
        type(R.id.super_szansa, code);
        click(R.id.button_dalej);
        grid(numbers);
        click(R.id.button_zapisz);
    }

    @Test
    public void anEqualCouponIsOfferedForMergingAndAnEditedOneMerges() throws Exception {
        lottoCoupon("1111111", false, 1, 2, 3, 4, 5, 6);
        lottoCoupon("2222222", false, 7, 8, 9, 10, 11, 12);
        // Same game, same date and no plus, so saving the second coupon offers to merge it into
        // the first.
        assertEquals(a.getString(R.string.coupon_exists_question), content(R.string.coupon_exists_title));
        answer(R.string.coupon_exists_title, DialogAction.NEGATIVE);
        assertEquals(1, coupons().size());
        // A null selection counts bet rows of every coupon. One row means declining dropped the
        // second coupon's bet as well.
        assertEquals(1, rows(MyContentProvider.couponBetUri, null).size());
        lottoCoupon("2222222", false, 7, 8, 9, 10, 11, 12);
        answer(R.string.coupon_exists_title, DialogAction.POSITIVE);
        Map<String, String> c = coupons().get(0);
        assertEquals(1, coupons().size());
        assertEquals(Arrays.asList("1,2,3,4,5,6", "7,8,9,10,11,12"), bets(c.get("_id")));
        assertEquals("1111111,2222222", c.get("super_szansa"));
        // Two bets at 3 each plus two codes at 2 each give 10.
        assertEquals(3 * 2 + 2 * 2, price(c, "kupon_cena"), 0.001);

        // Plus makes the coupon differ from the merged one, so it is stored as a second coupon
        // without asking.
        lottoCoupon("", true, 13, 14, 15, 16, 17, 18); // with plus: another coupon
        assertEquals(2, coupons().size());
        // Editing it and switching plus off makes it equal to the first coupon again. "Next" then
        // offers the merge, which leaves one coupon with all three bets on the bet list.
        menu(view(R.id.submenu), R.id.menu_modyfikuj_kupon);
        select(R.id.czy_plus_select, a.getString(R.string.answer_no));
        click(R.id.button_dalej);
        answer(R.string.coupon_exists_title, DialogAction.POSITIVE);
        assertEquals(1, coupons().size());
        assertEquals(3, bets(coupons().get(0).get("_id")).size());
        assertTrue(screen() instanceof FragmentKuponZaklady);
    }

    @Test
    public void decliningTheMergeAfterTheDrawChoiceReturnsToTheForm() throws Exception {
        // enter with no numbers stores a Multi coupon for the first draw of 2027-01-08. The coupon
        // below takes the second draw in the list and one number.
        enter(MULTI, 2027, 1, 8, 1);
        newCoupon(MULTI);
        date(2027, 1, 8);
        click(R.id.button_dalej);
        ((ListView) view(android.R.id.list)).performItemClick(null, 1, 1);
        settle();
        grid(1);
        click(R.id.button_zapisz);
        assertEquals(2, coupons().size());
        menu(view(R.id.submenu), R.id.menu_modyfikuj_kupon); // move the 22:00 coupon to 14:00
        click(R.id.button_dalej);
        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        settle();
        answer(R.string.coupon_exists_title, DialogAction.NEGATIVE);
        assertTrue(screen() instanceof FragmentKuponNowy);
        // coupons() is ordered by _id, so index 1 is the edited coupon.
        assertEquals(at("2027-01-08 22:00"), coupons().get(1).get("termin_gra"));
    }

    @Test
    public void theGridKeepsItsLimitsAndTooFewNumbersStoreNothing() throws Exception {
        newCoupon(LOTTO);
        date(2027, 1, 9);
        click(R.id.button_dalej);
        grid(1, 2, 3, 4, 5);
        click(R.id.button_zapisz);
        // Five numbers are too few. Confirming the dialog returns to the coupon list without
        // storing anything.
        assertEquals(a.getString(R.string.pick_at_least_n, 6), content(R.string.wrong_number_count));
        answer(R.string.wrong_number_count, DialogAction.POSITIVE);
        assertTrue(screen() instanceof FragmentKupony);
        assertEquals(0, coupons().size());

        newCoupon(LOTTO);
        date(2027, 1, 9);
        click(R.id.button_dalej);
        grid(1, 2, 3, 4, 5, 6, 7);
        // The toast appears once a seventh number is tapped. The stored bet below shows that 7 is
        // kept and the grid stops at twelve, so the thirteen numbers tapped leave 12 selected.
        assertTrue(toasted(R.string.error_max_selected)); // past the six of a plain bet
        grid(8, 9, 10, 11, 12, 13);
        assertEquals(12, ((KuponAdapter) ((android.widget.GridView) view(R.id.kupon_grid)).getAdapter()).getSelectedItems().size());
        click(R.id.button_zapisz);
        Map<String, String> c = coupons().get(0);
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12", bets(c.get("_id")).get(0));
        // A system of 12 plays C(12,6) = 12!/(6!·6!) = 924 lines, at 3 each.
        assertEquals(924 * 3.0, price(c, "kupon_cena"), 0.001); // a system of 12: C(12,6) lines

        newCoupon(LOTTO);
        date(2027, 1, 12);
        click(R.id.button_dalej);
        // A shake fills the grid by itself. The check is only that the stored bet has six
        // different numbers.
        shake();
        click(R.id.button_zapisz);
        assertEquals(6, new HashSet<>(Arrays.asList(bets(coupons().get(1).get("_id")).get(0).split(","))).size());
    }

    @Test
    public void kaskadaPairsAndPricesFollowTheGameVersionOfTheCouponDate() throws Exception {
        newCoupon(KASKADA);
        date(2027, 1, 8);
        click(R.id.button_dalej);
        grid(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        click(R.id.button_zapisz);
        // Declining the attention dialog after a single Kaskada bet keeps that bet and shows the
        // toast. The editor stays open for its pair.
        answer(R.string.dialog_title_attention, DialogAction.NEGATIVE);
        assertTrue(toasted(R.string.pair_bet_not_added));
        assertTrue(screen() instanceof FragmentZakladEdycja); // the bet editor again
        Map<String, String> c = coupons().get(0);
        assertEquals(1, bets(c.get("_id")).size());
        // One bet is priced like one pair, 2.0.
        assertEquals(2.0, price(c, "kupon_cena"), 0.001);
        grid(13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24);
        click(R.id.button_zapisz);
        // The second bet completes the pair, so no dialog is answered here.
        assertEquals(2, bets(c.get("_id")).size());
        click(R.id.button_dodaj_zaklad);
        grid(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23);
        click(R.id.button_zapisz);
        answer(R.string.dialog_title_attention, DialogAction.NEGATIVE);
        // A third bet, declined the same way, brings the total to two pairs at 2 each. No
        // attention dialog may still be showing afterwards.
        assertEquals(4.0, price(coupons().get(0), "kupon_cena"), 0.001); // three bets cost two pairs
        assertNull(dialog(R.string.dialog_title_attention));

        // On a date before the price change, Lotto costs 2.5 and its draw is at 21:40.
        enter(LOTTO, 2018, 6, 2, 1, 2, 3, 4, 5, 6); // before the price change of 2019-05-01
        assertEquals(2.5, price(coupons().get(1), "kupon_cena"), 0.001);
        assertEquals(at("2018-06-02 21:40"), coupons().get(1).get("termin_gra"));
        enter(MINI, 2019, 5, 31, 1, 2, 3, 4, 5);
        assertEquals(1.25, price(coupons().get(2), "kupon_cena"), 0.001);
        // Mini costs 1.25 on 2019-05-31 and 1.5 from 2019-06-01.
        enter(MINI, 2019, 6, 1, 1, 2, 3, 4, 5); // the day the new price holds from
        assertEquals(1.5, price(coupons().get(3), "kupon_cena"), 0.001);
    }

    @Test
    public void drawDaysNamingNoWeekdayGiveNoDrawInsteadOfHanging() throws Exception {
        // The start time is the millisecond value at() returns as a string.
        long start = Long.parseLong(at("2027-01-08 22:00"));
        // On a thread of its own: Robolectric's test timeout only interrupts, which a busy loop never sees.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // Both calls run one after the other on the single thread. If the first never returns, the
        // second times out too.
        Future<Long> noWeekday = worker.submit(() -> GlobalUtils.getNthDrawTimeAfter(start, 3, "8", "22:00", new LinkedList<>()));
        Future<Long> noDays = worker.submit(() -> GlobalUtils.getNthDrawTimeAfter(start, 3, "", "22:00", new LinkedList<>()));
        // get fails with a timeout after 5 seconds. Otherwise both cases must return the start
        // time unchanged.
        assertEquals(start, (long) noWeekday.get(5, TimeUnit.SECONDS));
        assertEquals(start, (long) noDays.get(5, TimeUnit.SECONDS));
        worker.shutdown();
    }
}
