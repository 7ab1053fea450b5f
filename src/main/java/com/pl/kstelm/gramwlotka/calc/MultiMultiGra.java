/*
 * Scores a Multi Multi bet and estimates how often each hit count comes up. evaluate first
 * corrects the multiplier against the game's stake list, then counts the bet numbers found in the
 * main and Plus draws. It pays every prize for the played count whose degree and plus flag match,
 * with each amount scaled by the multiplier. probabilities works from the size, draws and plus
 * arguments alone.
 */
package com.pl.kstelm.gramwlotka.calc;

import android.content.ContentResolver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MultiMultiGra extends DefaultGra {

    /**
     * Number of picks played; only prizes whose numbersCount equals it can pay.
     */
    public int count;

    public MultiMultiGra(ContentResolver contentResolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet, boolean plus, int multiplier, int count) {
        super(contentResolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet, plus, multiplier);
        this.count = count;
    }

    @Override
    public void evaluate() {
        if(bet != null && bet.length >= 1 && (pickedNumbers != null && pickedNumbers.size() >= 1 || pickedNumbersPlus != null && pickedNumbersPlus.size() >= 1)) {
            if(gameCache.get(gameId) == null) {
                gameCache.put(gameId, GlobalDAO.getGraById(resolver, gameId));
            }
            Gra refGra = gameCache.get(gameId);

            if (refGra == null) return;

            hitNumbers.clear();
            hitNumbersPlus.clear();
            tier = 0;
            tierPlus = 0;
            winnings = BigDecimal.ZERO;

            // Keep the multiplier within 1..10 and on the game's allowed stake list
            if (multiplier < 1) multiplier = 1;
            else if (multiplier > 10) multiplier = 10;
            else if (!TextUtils.isEmpty(refGra.stakeList) && !Arrays.asList(refGra.stakeList.split(",")).contains("" + multiplier))
                multiplier = 1;

            for (String betNr : bet) {
                if (pickedNumbers.contains(betNr)) hitNumbers.add(betNr);
                if (plusEnabled && pickedNumbersPlus.contains(betNr))
                    hitNumbersPlus.add(betNr);
            }

            tier = refGra.typesCount - hitNumbers.size() + 1;

            // Any Plus hit switches the bet to Plus prizes only, and the Plus degree is copied
            // from the main degree rather than computed from Plus hits.
            boolean plus = hitNumbersPlus.size() > 0;

            if (plus) {
                tierPlus = tier;
            }

            Wygrana[] prizeList = GlobalDAO.getWygrane(resolver, drawId);

            for (Wygrana winning : prizeList) {
                // A prize pays when its count and degree match and its plus flag agrees with
                // whether a Plus hit occurred.
                if(winning.numbersCount == count && winning.degree == tier) {
                    if(!plus && !winning.plus) {
                        winnings = winnings.add(winning.amount.multiply(BigDecimal.valueOf(multiplier)));
                    } else if(plus && winning.plus) {
                        winnings = winnings.add(winning.amount.multiply(BigDecimal.valueOf(multiplier)));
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

        // The lowest scored hit count depends on size: 8 or more picks start at 4, 5 to 7 at 3, 2
        // to 4 at 2, and below 2 at 1. With plus every range starts at 1.
        int lowerBound = 2;
        if(plus) {
            lowerBound = 1;
        } else {
            if (size >= 8) lowerBound = 4;
            else if (size >= 5) lowerBound = 3;
            else if (size < 2) lowerBound = 1;
        }

        for (int i = lowerBound; i <= size; i++) {
            // With plus, one hit is taken as the Plus number, so the remaining i - 1 hits come
            // from the other 19 drawn; the other size - i picks come from the 60 undrawn of 80.
            BigDecimal baseProbability =
                    BigDecimal.valueOf(binomial(i - (plus ? 1 : 0), 20 - (plus ? 1 : 0)))
                            .multiply(BigDecimal.valueOf(binomial(size - i, 60)))
                            .divide(BigDecimal.valueOf(binomial(size, 80)), MathContext.DECIMAL128);

            // Stores the inverse of the chance of at least one such result over the given draws.
            probabilities.put(i, BigDecimal.ONE.divide(BigDecimal.ONE.add(
                    BigDecimal.ONE
                            .add(baseProbability.negate())
                            .pow(draws).negate()), MathContext.DECIMAL128));
        }

        return probabilities;
    }

}
