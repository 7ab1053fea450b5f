/*
 * Checks the prize rules of each game's calculator and the messages and notifications a check
 * leaves. Each test starts the app after its start-up sync, saves a coupon for one draw through
 * ResultsTestSupport.saveCoupon, then runs the result task over exactly that draw's stored time.
 * It compares the per-bet tiers and amounts stored for the coupon, formatted by
 * ResultsTestSupport.tiers. The stub server is shared by the whole class, while the database and
 * game cache are reset before each test.
 */
package com.pl.kstelm.gramwlotka;

import static com.pl.kstelm.gramwlotka.ResultsTestSupport.checkCoupons;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.couponTotal;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.saveCoupon;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.termin;
import static com.pl.kstelm.gramwlotka.ResultsTestSupport.tiers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.view.View;

import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.view.KuponGridView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The prize rules of each game's calculator as the stored coupons are checked against the server's draws
 * (tier, plus or second-draw tier, amount per bet), and the messages a check leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsRulesTest {
    /**
     * One stub server for the whole class; the draws quoted in the tests' comments are its data.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Before
    public void newProcess() {
        // Gives each test a fresh database helper and game cache before it starts the app, as a
        // new process would.
        ResultsTestSupport.newProcess();
    }

    /** Checks the coupons of one draw and returns their outcome, coupon by coupon ("|" between coupons). */
    private static String check(ActivityMain activity, int game, long draw, long... coupons) {
        // The draw's stored time, or 0 when the draw is not stored, is both ends of the range, so
        // only that draw's coupons of the game are evaluated.
        long t = termin(draw);
        checkCoupons(activity, game, t, t);
        StringBuilder sb = new StringBuilder();
        // Coupons are joined with " | " and the bets of one coupon with single spaces, e.g.
        // "2+6=6572.70 6+3=82.40 | 4=24.00 ...".
        for (long coupon : coupons) sb.append(sb.length() > 0 ? " | " : "").append(tiers(coupon));
        // With no coupon ids the result is empty, and callers then use check only to run the
        // evaluation.
        return sb.toString();
    }

    @Test
    public void lottoPaysOneTierPerGamePlusSeparatelySystemBetsByTheirLinesAndSuperSzansaByTrailingDigits() {
        ActivityMain a = ResultsTestSupport.start();
        long t = termin(30503); // 13,19,23,43,45,49 plus 11,17,27,41,43,49; super szansa 3879506
        // Plus on, stake 1, no crossings and no super szansa; each bet gets a main tier and a
        // separate plus tier.
        long plus = saveCoupon(a, 1, t, 1, 1, 0, null, "13,19,23,43,45,1", "11,17,27,41,13,2");
        // Plus off, super szansa 1119506, and system bets of 6, 7 and 12 numbers.
        long system = saveCoupon(a, 1, t, 0, 1, 0, "1119506", "13,19,23,1,2,3", "1,2,3,13,19,23,43",
                "13,19,23,43,45,49,1,2,3,4,5,6");
        // The 7-number bet holds 4 hits and splits into 7 lines of 6. Three lines keep all 4 hits
        // (tier 3, 184.63 each) and four keep 3 (tier 4, 24.00 each), so 553.89 + 96.00 = 649.89,
        // reported as tier 3.
        assertEquals("2+6=6572.70 6+3=82.40 | 4=24.00 3=649.89 1=287758.95", check(a, 1, 30503, plus, system));
        // The coupon total adds the super szansa prize to the bets' sum, because 1119506 shares
        // its last four digits 9506 with the drawn 3879506.
        assertEquals(24 + 649.89 + 287758.95 + 1000, couponTotal(system), 0.001); // 4 last digits: 1000
    }

    @Test
    public void miniLottoPaysItsThreeTiersAndSystemBetsByTheirLines() {
        ActivityMain a = ResultsTestSupport.start();
        // A 5-number bet with 4 hits, a 5-number bet with 2 hits and a 7-number system bet with 3
        // hits.
        long c = saveCoupon(a, 2, termin(30504), 0, 1, 0, null, "14,17,27,30,1", "14,17,1,2,3", "14,17,27,1,2,3,4");
        // The 2-hit bet is stored as tier 4 with nothing paid. The system bet's 7 numbers make 21
        // lines of 5, of which 6 keep all three hits, and it is reported as tier 3 with 115.56.
        assertEquals("2=278.89 4=0.00 3=115.56", check(a, 2, 30504, c)); // 14,17,27,30,36
    }

    @Test
    public void multiMultiPaysTheRowOfTheNumbersPlayedTimesTheStakeAndAPlusHitSwitchesToPlusRows() {
        ActivityMain a = ResultsTestSupport.start();
        long t = termin(30501); // 12,18,23,26,28,30,32,33,49,50,51,52,54,58,63,67,68,72,77,78 plus 52
        // Stake 2 with 5 numbers per bet. Here 5 of 5 pays 1400.00 and 3 of 5 pays 8.00, twice the
        // 4.00 the same row pays at stake 1 below; 2 of 5 pays nothing.
        long stake2 = saveCoupon(a, 3, t, 0, 2, 5, null, "12,18,23,26,28", "12,18,23,1,2", "12,18,1,2,3");
        // Plus on, with 52 as the drawn plus number. A 3-hit bet holding 52 is stored with the
        // plus tier and pays 12.00 against 4.00 without it. A single hit pays 4.00 when that hit
        // is 52.
        long plus = saveCoupon(a, 3, t, 1, 1, 5, null, "12,18,52,1,2", "52,1,2,3,4", "12,18,23,1,2");
        // Four numbers played, all four drawn, so the row for 4-number bets applies and pays
        // 84.00.
        long four = saveCoupon(a, 3, t, 0, 1, 4, null, "12,18,23,26");
        assertEquals("6=1400.00 8=8.00 9=0.00 | 8+8=12.00 10+10=4.00 8=4.00 | 7=84.00",
                check(a, 3, 30501, stake2, plus, four));
    }

    @Test
    public void kaskadaPaysTiersOneToFiveOnly() {
        ActivityMain a = ResultsTestSupport.start();
        // Twelve-number bets with 10, 8 and 7 of the drawn twelve.
        long c = saveCoupon(a, 4, termin(30502), 0, 1, 0, null, "3,5,7,9,10,11,15,16,17,18,1,2",
                "3,5,7,9,10,11,15,16,1,2,4,6", "3,5,7,9,10,11,15,1,2,4,6,8");
        // Ten hits give tier 3 and eight give tier 5. Seven hits fall below tier five, so they are
        // stored as tier 6 and nothing is paid.
        assertEquals("3=121.01 5=1.91 6=0.00", check(a, 4, 30502, c)); // 3,5,7,9,10,11,15,16,17,18,22,24
    }

    @Test
    public void jokerTakesPlusRowsWhenTheSpecialNumberHitsAndMainRowsWhenItMisses() {
        ActivityMain a = ResultsTestSupport.start();
        // Each bet is five numbers plus one special number after "|". Against 5,14,18,30,38 + 8
        // they hold 5, 4, 4, 2 and 3 main hits, and only the first, second and fourth carry the 8.
        long c = saveCoupon(a, 5, termin(30509), 0, 1, 0, null, "5,14,18,30,38|8", "1,5,14,18,30|8",
                "1,5,14,18,30|2", "1,2,3,5,14|8", "1,2,5,14,18|3");
        // Bets with the 8 are stored with plus tier 1 and bets without it with plus tier 2, each
        // paid from that row.
        assertEquals("0+1=500000.00 1+1=9480.57 2+2=202.20 3+1=29.94 3+2=10.78", check(a, 5, 30509, c)); // 5,14,18,30,38 + 8
    }

    @Test
    public void ekstraPensjaScoresTheSpecialNumberInTheTierPaysTheSecondDrawWithPlusAndMultipliesByTheStake() {
        ActivityMain a = ResultsTestSupport.start();
        long t = termin(30506); // 5,8,19,28,32 + 1; second draw 3,11,21,22,23 + 4
        // Plus on and stake 2. The first bet hits 5,8,19 and special 1 in the first draw but only
        // 3 in the second. The other bet hits only 5 in the first draw, and 3,11,21,22 with
        // special 4 in the second.
        long plus = saveCoupon(a, 6, t, 1, 2, 0, null, "2,3,5,8,19|1", "3,5,11,21,22|4");
        long plain = saveCoupon(a, 6, t, 0, 1, 0, null, "5,8,19,28,32|2");
        // The plus bets pay 400.00 and 2000.00 at stake 2. The plain bet's five main hits without
        // the special give first-draw tier 2, and a second-draw tier of 12 is stored for it too.
        assertEquals("5/10=400.00 10/3=2000.00 | 2/12=120000.00", check(a, 6, 30506, plus, plain));
    }

    @Test
    public void euroJackpotMapsMainAndExtraHitsToTheTwelveTiers() {
        ActivityMain a = ResultsTestSupport.start();
        // Nine bets of five main and two extra numbers after "|", ranging from 5+1 hits down to
        // 2+0 against 16,24,30,38,39 + 6,10.
        long c = saveCoupon(a, 7, termin(30520), 0, 1, 0, null, "16,24,30,38,39|1,6", "1,16,24,30,38|6,10",
                "1,2,16,24,30|6,10", "1,2,3,16,24|6,10", "1,2,16,24,30|1,6", "1,2,16,24,30|1,2", "1,2,3,4,16|6,10",
                "1,2,3,16,24|1,6", "1,2,3,16,24|1,2");
        // Hits map to tiers as follows: 5+1 to tier 2, 4+2 to 4, 3+2 to 7, 2+2 to 8, 3+1 to 9, 3+0
        // to 10, 1+2 to 11 and 2+1 to 12. 2+0 gets tier 0 and no prize.
        assertEquals("2=2134266.41 4=18559.96 7=291.68 8=100.09 9=101.18 10=74.58 11=37.08 12=43.22 0=0.00",
                check(a, 7, 30520, c)); // 16,24,30,38,39 + 6,10
    }

    @Test
    public void messagesAndNotificationsFollowThePreferenceAlsoForADrawWithoutPrizeTable() {
        // A Lotto draw with an empty prize table, so hits on it are scored but not paid.
        SERVER.server().addDraw("{\"id\":39001,\"gra_id\":1,\"data\":\"2026-12-13 22:00\",\"wyniki\":\"1,2,3,4,5,6\","
                + "\"wyniki_plus\":\"7,8,9,10,11,12\",\"wygrana\":[]}");
        ActivityMain a = ResultsTestSupport.start();
        String[] powiadom = a.getResources().getStringArray(R.array.prefs_powiadom);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Notifications posted so far, the baseline for the counts below.
        int shown = shadowOf(nm).size();

        prefer(a, powiadom[0]); // never: the win is stored, nothing is notified
        // Four hits on draw 30503: 13, 19, 23 and 43.
        long win = saveCoupon(a, 1, termin(30503), 0, 1, 0, null, "1,2,13,19,23,43");
        check(a, 1, 30503);
        // Under "never" the win message is still stored, tied to the coupon.
        assertEquals(1, messages(a, R.string.coupon_win_title, win));
        assertEquals(shown, shadowOf(nm).size());

        prefer(a, powiadom[2]); // wins (the default): enough hits on a draw without prizes yet
        long possible = saveCoupon(a, 1, termin(39001), 0, 1, 0, null, "1,2,3,4,40,41");
        // Four hits give tier 3, but with no prize table the amount is 0.00.
        assertEquals("3=0.00", check(a, 1, 39001, possible));
        assertEquals(1, messages(a, R.string.coupon_won_title, possible));
        assertEquals(shown + 1, shadowOf(nm).size());

        prefer(a, powiadom[1]); // everything: also the coupon that missed
        // No hits at all; under "everything" the check still stores a draw-result message that has
        // no coupon id.
        saveCoupon(a, 1, termin(39001), 0, 1, 0, null, "20,21,22,23,24,25");
        check(a, 1, 39001);
        assertEquals(1, messages(a, R.string.coupon_draw_result_title, null));

        prefer(a, powiadom[3]); // results without prizes
        saveCoupon(a, 1, termin(39001), 0, 1, 0, null, "30,31,32,33,34,35");
        check(a, 1, 39001);
        assertEquals(1, messages(a, R.string.results_no_prizes_title, null));
        // Three of the four checks posted a notification, all but the one under "never".
        assertEquals(shown + 3, shadowOf(nm).size());

        // The quick check of that draw says it has no prize table.
        ResultsTestSupport.menu(ResultsTestSupport.row(ResultsTestSupport.openResults(a), 39001), R.id.menu_sprawdz_szybko);
        ((MaterialDialog) ResultsTestSupport.latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button of the first quick-check dialog leads to the dialog with the number
        // grid, read next.
        ResultsTestSupport.settle();
        MaterialDialog quick = (MaterialDialog) ResultsTestSupport.latestDialog();
        KuponGridView grid = (KuponGridView) quick.findViewById(R.id.kupon_grid);
        // Picks the numbers 1 to 6, the whole main draw of 39001, by clicking grid positions 0 to
        // 5.
        for (int n = 1; n <= 6; n++) grid.performItemClick(null, n - 1, n - 1);
        quick.getActionButton(DialogAction.POSITIVE).performClick();
        ResultsTestSupport.settle();
        Dialog result = ResultsTestSupport.latestDialog();
        assertEquals(View.VISIBLE, result.findViewById(R.id.info_brak_wygranych).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.info_wygrana).getVisibility());
        // Six hits show tier 1 even though the no-prize info replaces the win info.
        assertEquals("1", ResultsTestSupport.text(result.getWindow().getDecorView(), R.id.info_stopien));
    }

    @Test
    public void hidingOldGamesLeavesOutOfTheResultsSpinnerOnlyGamesWhoseLastDrawIsPast() {
        ActivityMain a = ResultsTestSupport.start();
        android.content.ContentValues past = new android.content.ContentValues();
        // Game 2's last draw is set a day (86400000 ms) in the past, and game 1's a day ahead.
        past.put("ostatnie_losowanie", System.currentTimeMillis() - 86400000L);
        a.getContentResolver().update(MyContentProvider.gameUri, past, "_id = 2", null);
        past.put("ostatnie_losowanie", System.currentTimeMillis() + 86400000L);
        a.getContentResolver().update(MyContentProvider.gameUri, past, "_id = 1", null);
        // commit() writes the setting synchronously, before the results screen opens and reads it.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("prefs.list.ukryj_stare_gry", true).commit();
        ResultsTestSupport.openResults(a);
        android.widget.Spinner games = a.findViewById(R.id.wybierz_gre);
        java.util.List<Object> names = new java.util.ArrayList<>();
        for (int i = 0; i < games.getCount(); i++) names.add(games.getItemAtPosition(i));
        // Game 2 is missing after the all-games entry, while Lotto, whose last draw lies ahead,
        // stays.
        assertEquals(java.util.Arrays.asList(a.getString(R.string.all_games), "Lotto", "Multi Multi", "Kaskada", "Joker",
                "Ekstra Pensja", "EuroJackpot"), names);
    }

    private static void prefer(ActivityMain a, String value) {
        // Stores one of the prefs_powiadom values under the preference key that decides messages
        // and notifications.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("prefs.list.powiadom", value).commit();
    }

    private static int messages(ActivityMain a, int title, Long coupon) {
        // Counts stored messages with the title's text. A null coupon counts only messages without
        // a coupon id.
        return coupon == null
                ? TestSupport.count(MyContentProvider.messageUri, "tytul = ? AND kupon_id IS NULL", a.getString(title))
                : TestSupport.count(MyContentProvider.messageUri, "tytul = ? AND kupon_id = ?", a.getString(title), "" + coupon);
    }
}
