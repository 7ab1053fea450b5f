/*
 * Scores a Lotto bet against one draw and estimates how often each hit count comes up. evaluate
 * counts the bet numbers found in the main draw and, when plusEnabled, in the Plus draw, and turns
 * each hit count into a prize degree. It then sums the prize amounts stored for drawId. A bet
 * longer than the draw is paid through the payout table chosen by its length; otherwise only the
 * matching degree pays. Game settings are kept in gameCache by gameId, so later calls skip that
 * lookup.
 */
package com.pl.kstelm.gramwlotka.calc;

import android.content.ContentResolver;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LottoGra extends DefaultGra {

    // Payout multipliers for system bets: row = hit count minus 3, column = prize degree minus 1
    public static final int[][] defaultPayoutTable = new int[][] {
            {0, 0, 0, 4},
            {0, 0, 3, 4},
            {0, 2, 5, 0},
            {1, 6, 0, 0}};

    /**
     * Same layout for 8-number bets: 4 hits (row 1) pay 6 times the degree-3 amount plus 16 times
     * the degree-4 amount.
     */
    public static final int[][] payoutTable8 = new int[][] {
            {0, 0, 0, 10},
            {0, 0, 6, 16},
            {0, 3, 15, 10},
            {1, 12, 15, 0}};

    public static final int[][] payoutTable9 = new int[][] {
            {0, 0, 0, 20},
            {0, 0, 10, 40},
            {0, 4, 30, 40},
            {1, 18, 45, 20}};

    public static final int[][] payoutTable10 = new int[][] {
            {0, 0, 0, 35},
            {0, 0, 15, 80},
            {0, 5, 50, 100},
            {1, 24, 90, 80}};

    public static final int[][] payoutTable11 = new int[][] {
            {0, 0, 0, 56},
            {0, 0, 21, 140},
            {0, 6, 75, 200},
            {1, 30, 150, 200}};

    public static final int[][] payoutTable12 = new int[][] {
            {0, 0, 0, 84},
            {0, 0, 28, 224},
            {0, 7, 105, 350},
            {1, 36, 225, 400}};

    public LottoGra(ContentResolver contentResolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet, boolean plus) {
        super(contentResolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet, plus);
    }

    @Override
    public void evaluate() {
        // Without a bet and at least one non-empty list of drawn numbers nothing runs, and the
        // result fields keep their earlier values.
        if(bet != null && bet.length >= 1 && (pickedNumbers != null && pickedNumbers.size() >= 1 || pickedNumbersPlus != null && pickedNumbersPlus.size() >= 1)) {
            // An entry that is missing or null is fetched again, so a failed lookup is retried on
            // the next call.
            if (gameCache.get(gameId) == null) {
                gameCache.put(gameId, GlobalDAO.getGraById(resolver, gameId));
            }
            Gra refGra = gameCache.get(gameId);

            // Returning here also leaves the hits and winnings from any earlier call untouched.
            if (refGra == null) return;

            // Results are reset so that repeated evaluate calls do not pile up hits or prizes.
            hitNumbers.clear();
            hitNumbersPlus.clear();
            tier = 0;
            tierPlus = 0;
            winnings = BigDecimal.ZERO;

            for (String betNr : bet) {
                // Numbers are compared as strings, so the bet and the drawn lists must use the
                // same text format.
                if (pickedNumbers.contains(betNr)) hitNumbers.add(betNr);
                if (plusEnabled && pickedNumbersPlus.contains(betNr))
                    hitNumbersPlus.add(betNr);
            }

            // The degree falls as hits rise: if typesCount were 6, 6 hits give degree 1 and 3 hits
            // give degree 4, while fewer hits give a degree above 4 that pays nothing.
            tier = refGra.typesCount - hitNumbers.size() + 1;

            if (plusEnabled) {
                tierPlus = refGra.typesCount - hitNumbersPlus.size() + 1;
            }

            // Prizes are read from storage only when the main or the Plus draw reached a paying
            // degree.
            if (tier <= 4 || (plusEnabled && tierPlus <= 4)) {
                Wygrana[] prizeList = GlobalDAO.getWygrane(resolver, drawId);

                // A bet with more numbers than the draw is paid as a system bet: each prize degree
                // adds its amount times the table entry for the hit count.
                if (bet.length > refGra.drawnNumbersCount) {
                    final int[][] prizeTable;

                    switch (bet.length) {
                        case 8:
                            prizeTable = payoutTable8;
                            break;
                        case 9:
                            prizeTable = payoutTable9;
                            break;
                        case 10:
                            prizeTable = payoutTable10;
                            break;
                        case 11:
                            prizeTable = payoutTable11;
                            break;
                        case 12:
                            prizeTable = payoutTable12;
                            break;
                        default:
                            prizeTable = defaultPayoutTable;
                            break;
                    }

                    // Row index: 3 hits map to row 0 and 6 hits to row 3; fewer than 3 hits pay
                    // nothing from the table.
                    int baseTier = hitNumbers.size() - 3;
                    if (baseTier >= 0) {
                        for (Wygrana winning : prizeList) {
                            if (!winning.plus) {
                                winnings = winnings.add(BigDecimal.valueOf(prizeTable[baseTier][winning.degree - 1]).multiply(winning.amount));
                            }
                        }
                    }

                    // Plus prizes use the same table, indexed by Plus hits, and only entries
                    // flagged plus are added.
                    if (plusEnabled) {
                        baseTier = hitNumbersPlus.size() - 3;
                        if (baseTier >= 0) {
                            for (Wygrana winning : prizeList) {
                                if (winning.plus) {
                                    winnings = winnings.add(BigDecimal.valueOf(prizeTable[baseTier][winning.degree - 1]).multiply(winning.amount));
                                }
                            }
                        }
                    }
                } else {
                    // For a standard bet, each main prize whose degree equals tier is added, and
                    // so is each Plus prize whose degree equals tierPlus.
                    for (Wygrana winning : prizeList) {
                        if (!winning.plus) {
                            if (tier <= 4 && winning.degree == tier) {
                                winnings = winnings.add(winning.amount);
                            }
                        } else if (plusEnabled) {
                            if (tierPlus <= 4 && winning.degree == tierPlus) {
                                winnings = winnings.add(winning.amount);
                            }
                        }
                    }
                }
            }
        }
    }

    // Maps each hit count to the inverse of the chance of hitting it at least once in the given number of draws
    @NonNull
    @Override
    public Map<Integer, BigDecimal> probabilities(int size, int draws, boolean plus) {
        final Map<Integer, BigDecimal> probabilities = new TreeMap<>();

        // Only 3 to 6 hits are scored, the same hit counts as the payout table rows.
        for (int i = 3; i <= 6; i++) {
            // Chance that a bet of size numbers shares exactly i numbers with the 6 drawn from 49,
            // with the other size - i numbers taken from the 43 undrawn ones.
            BigDecimal baseProbability =
                    BigDecimal.valueOf(binomial(i, 6))
                            .multiply(BigDecimal.valueOf(binomial(size - i, 43)))
                            .divide(BigDecimal.valueOf(binomial(size, 49)), MathContext.DECIMAL128);

            // The chance of at least one such result over n draws is 1 - (1 - p)^n; with Plus each
            // bet enters two draws, so n doubles.
            BigDecimal prob = BigDecimal.ONE.add(
                    BigDecimal.ONE
                            .add(baseProbability.negate())
                            .pow(plus ? 2 * draws : draws).negate());
            // BigDecimal.divide throws on a zero divisor, so a result equal to ZERO is replaced by
            // one, which gives an inverse of 1.
            if (BigDecimal.ZERO.equals(prob)) {
                prob = BigDecimal.ONE;
            }

            // A combined chance of 0.25, for example, is stored as 4.
            probabilities.put(i, BigDecimal.ONE.divide(prob, MathContext.DECIMAL128));
        }

        return probabilities;
    }

}
