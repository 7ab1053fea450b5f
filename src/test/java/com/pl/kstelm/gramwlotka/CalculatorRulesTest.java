/*
 * These tests pin down the pricing, odds and bet-count rules under Robolectric. Cost cases build a
 * game in memory and pass it straight to DefaultGra.calculateCost, so they need no stored data.
 * Odds cases instead create DefaultGra from the application's content resolver, so they depend on
 * the database state that the @Before step resets. The last test calls the reduced-system form's
 * multiplier method directly, without showing the form.
 */
package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.object.Gra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/** The rules the calculator and the reduced-system form rest on: prices, odds per game, bet-count options. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {
    @Before
    public void newProcess() {
        // This runs before every test, so each odds lookup reads the database from the same
        // starting point set by TestSupport.
        TestSupport.resetDatabase();
    }


    /**
     * Only the fields these cost cases vary are filled in. Prices are given in hundredths, so a
     * price of 300 comes back as a cost of 3.0 for one plain bet.
     */
    private static Gra game(int id, int typesCount, int system, int price, int pricePlus) {
        Gra g = new Gra();
        g.id = id;
        g.typesCount = typesCount;
        g.system = system;
        g.couponPrice = price;
        g.couponPricePlus = pricePlus;
        return g;
    }

    /**
     * The arguments follow calculateCost's order: game, bet count, plus, system index, stake,
     * draws and code. The BigDecimal is turned into a double so that a delta comparison can be
     * used.
     */
    private static double cost(Gra g, int bets, boolean plus, int system, int stake, int draws, String superChance) {
        return DefaultGra.calculateCost(g, bets, plus, system, stake, draws, superChance).doubleValue();
    }

    @Test
    public void costPerGame() {
        Gra lotto = game(1, 6, 1, 300, 100);
        assertEquals(3.0, cost(lotto, 1, false, 0, 1, 1, null), 1e-9);
        // Six picks plus one gives C(7,6) = 7 lines, and 7 × 3.00 = 21.00.
        assertEquals(21.0, cost(lotto, 1, false, 1, 1, 1, null), 1e-9);          // system of 7: 7 lines
        // C(8,6) = 28 lines, and 28 × 3.00 = 84.00.
        assertEquals(84.0, cost(lotto, 1, false, 2, 1, 1, null), 1e-9);          // system of 8: 28 lines
        // 3 bets × 7 lines × 3 draws gives 63 lines, each costing 3.00 + 1.00, so 63 × 4.00 =
        // 252.00.
        assertEquals(252.0, cost(lotto, 3, true, 1, 1, 3, null), 1e-9);         // 3 x 7 lines x 3 draws, plus per line
        Gra kaskada = game(4, 12, 0, 200, 0);
        // Five bets make three pairs (5/2 rounded up), and 3 × 2.00 = 6.00. Four bets make exactly
        // two pairs, which is the 4.00 below.
        assertEquals(6.0, cost(kaskada, 5, false, 0, 1, 1, null), 1e-9);        // priced per pair, rounded up
        assertEquals(4.0, cost(kaskada, 4, false, 0, 1, 1, null), 1e-9);
        Gra multi = game(3, 10, 0, 250, 250);
        assertEquals(5.0, cost(multi, 1, true, 0, 1, 1, null), 1e-9);
        // Because this game's system is 0, the system index 3 has no effect. One bet with plus
        // costs 2.50 + 2.50 = 5.00, and 2 bets × 5.00 × stake 2 = 20.00.
        assertEquals(20.0, cost(multi, 2, true, 3, 2, 1, null), 1e-9);          // no system for this game; stake 2
    }

    /**
     * The map value is read as "one in N" and rounded to the nearest whole number. The size is the
     * count of numbers picked.
     */
    private static long oneIn(int gameId, int size, int draws, boolean plus, int key) {
        Map<Integer, BigDecimal> p = DefaultGra.create(RuntimeEnvironment.getApplication().getContentResolver(), gameId)
                .probabilities(size, draws, plus);
        return Math.round(p.get(key).doubleValue());
    }

    @Test
    public void oddsFollowEachGamesDraw() {
        assertEquals(13983816, oneIn(1, 6, 1, false, 6));       // 6 of 49
        assertEquals(57, oneIn(1, 6, 1, false, 3));
        // 13983816 / 7 = 1997688, because the system holds seven lines.
        assertEquals(1997688, oneIn(1, 7, 1, false, 6));        // system of 7 holds 7 bets
        assertEquals(6991908, oneIn(1, 6, 1, true, 6));         // plus is a second draw
        assertEquals(6991908, oneIn(1, 6, 2, false, 6));
        // C(42,5) = 850668.
        assertEquals(850668, oneIn(2, 5, 1, false, 5));         // 5 of 42
        // C(80,10) / C(20,10) = 1646492110120 / 184756 ≈ 8911711.
        assertEquals(8911711, oneIn(3, 10, 1, false, 10));      // 20 of 80
        assertEquals(17823422, oneIn(3, 10, 1, true, 10));      // ... the plus number among the hits
        assertEquals(111, oneIn(3, 10, 1, true, 1));
        // C(24,12) = 2704156, halved to 1352078 because a bet and its complement both win.
        assertEquals(1352078, oneIn(4, 12, 1, false, 12));      // 12 of 24, a bet and its complement
        // C(35,5) = 324632, and 324632 × 4 = 1298528.
        assertEquals(1298528, oneIn(6, 5, 1, false, 51));       // 5 of 35 and 1 of 4
        assertEquals(432843, oneIn(6, 5, 1, false, 50));
        assertEquals(8657, oneIn(6, 5, 1, false, 41));
        assertEquals(11, oneIn(6, 5, 1, false, 20));
        assertEquals(95344200, oneIn(7, 5, 1, false, 352));
        assertTrue(DefaultGra.create(RuntimeEnvironment.getApplication().getContentResolver(), 5)
                .probabilities(5, 1, false).isEmpty());         // Joker: no odds
        // The key set must come back in ascending order, which needs a map that keeps order. For 8
        // picks in this game it runs from 4 to 8.
        assertEquals(Arrays.asList(4, 5, 6, 7, 8), new java.util.ArrayList<>(DefaultGra.create(
                RuntimeEnvironment.getApplication().getContentResolver(), 3).probabilities(8, 1, false).keySet()));
    }

    @Test
    public void reducedSystemBetCountsAreMultiplesThatCoverEveryPairEvenly() {
        // The form is created but never attached, so computeMultiplier works here as a plain
        // calculation.
        FragmentGenerujSystemZakladyForm form = new FragmentGenerujSystemZakladyForm();
        assertEquals(15, form.computeMultiplier(6, 10));        // 6*15/10 = 9 per number, 9*5/9 = 5 per pair
        assertEquals(1, form.computeMultiplier(6, 6));
        assertEquals(1, form.computeMultiplier(3, 1));
        assertEquals(2, form.computeMultiplier(10, 4));
        // A result of 0 means that no multiplier was found up to the limit.
        assertEquals(0, form.computeMultiplier(7, 251 * 7));    // none up to 250
    }
}
