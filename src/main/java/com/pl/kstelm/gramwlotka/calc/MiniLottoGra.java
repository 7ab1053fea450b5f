/*
 * Scores a Mini Lotto bet against one draw and estimates how often each hit count comes up.
 * evaluate counts the bet numbers found in pickedNumbers and derives a prize degree from the hit
 * count. It then sums the prize amounts stored for drawId, either through a payout table picked by
 * bet length for bets longer than the draw, or by the single matching degree. Game settings are
 * cached per gameId in gameCache.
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

public class MiniLottoGra extends DefaultGra {

    // Payout multipliers for system bets: row = hit count minus 3, column = prize degree minus 1
    public static final int[][] defaultPayoutTable = new int[][] {
            {0, 0, 3},
            {0, 2, 4},
            {1, 5, 0}};

    /**
     * For 7-number bets, 5 hits (row 2) pay the degree-1 amount once, 10 times the degree-2 amount
     * and 10 times the degree-3 amount.
     */
    public static final int[][] payoutTable7 = new int[][] {
            {0, 0, 6},
            {0, 3, 12},
            {1, 10, 10}};

    public static final int[][] payoutTable8 = new int[][] {
            {0, 0, 10},
            {0, 4, 24},
            {1, 15, 30}};

    public static final int[][] payoutTable9 = new int[][] {
            {0, 0, 15},
            {0, 5, 40},
            {1, 20, 60}};

    public static final int[][] payoutTable10 = new int[][] {
            {0, 0, 21},
            {0, 6, 60},
            {1, 25, 100}};

    public static final int[][] payoutTable11 = new int[][] {
            {0, 0, 28},
            {0, 7, 84},
            {1, 30, 150}};

    public static final int[][] payoutTable12 = new int[][] {
            {0, 0, 36},
            {0, 8, 112},
            {1, 35, 210}};
    
    public MiniLottoGra(ContentResolver contentResolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet) {
        super(contentResolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet);
    }

    @Override
    public void evaluate() {
        // Only pickedNumbers is required and read; no Plus hits or Plus degree are computed.
        if (bet != null && bet.length >= 1 && (pickedNumbers != null && pickedNumbers.size() >= 1)) {
            if (gameCache.get(gameId) == null) {
                gameCache.put(gameId, GlobalDAO.getGraById(resolver, gameId));
            }
            Gra refGra = gameCache.get(gameId);

            if (refGra == null) return;

            // Results are reset so that repeated calls do not add to earlier hits or winnings.
            hitNumbers.clear();
            tier = 0;
            winnings = BigDecimal.ZERO;

            for (String betNr : bet) {
                if (pickedNumbers.contains(betNr))
                    hitNumbers.add(betNr);
            }

            // If typesCount were 3, 5 hits would give degree 1 and 3 hits degree 3; fewer hits
            // give a degree above 3 and no prize.
            tier = refGra.typesCount - hitNumbers.size() + 1;

            if (tier <= 3) {
                // Prizes are loaded only once a paying degree is reached.
                Wygrana[] prizeList = GlobalDAO.getWygrane(resolver, drawId);

                // Bets longer than the draw are system bets; lengths 7 to 12 have their own
                // tables.
                if (bet.length > refGra.drawnNumbersCount) {
                    final int[][] prizeTable;

                    switch (bet.length) {
                        case 7:
                            prizeTable = payoutTable7;
                            break;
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

                    // 3 hits select row 0 and 5 hits row 2; with fewer than 3 hits the sum stays
                    // zero.
                    int baseTier = hitNumbers.size() - 3;
                    if (baseTier >= 0) {
                        for (Wygrana winning : prizeList) {
                            // Every prize entry is counted because none is filtered by a plus
                            // flag, so each degree must lie in 1 to 3 to index the three table
                            // columns.
                            winnings = winnings.add(BigDecimal.valueOf(prizeTable[baseTier][winning.degree - 1]).multiply(winning.amount));
                        }
                    }
                } else {
                    // For a standard bet, each prize whose degree equals tier is added.
                    for (Wygrana winning : prizeList) {
                        if (winning.degree == tier) {
                            winnings = winnings.add(winning.amount);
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

        for (int i = 3; i <= 5; i++) {
            // Chance that a bet of size numbers shares exactly i numbers with the 5 drawn from 42,
            // with the rest taken from the 37 undrawn ones.
            BigDecimal baseProbability =
                    BigDecimal.valueOf(binomial(i, 5))
                            .multiply(BigDecimal.valueOf(binomial(size - i, 37)))
                            .divide(BigDecimal.valueOf(binomial(size, 42)), MathContext.DECIMAL128);

            // Stores the inverse of 1 - (1 - p)^draws, the chance of at least one such result over
            // the given draws.
            probabilities.put(i, BigDecimal.ONE.divide(BigDecimal.ONE.add(
                    BigDecimal.ONE
                            .add(baseProbability.negate())
                            .pow(draws).negate()), MathContext.DECIMAL128));
        }

        return probabilities;
    }

}
