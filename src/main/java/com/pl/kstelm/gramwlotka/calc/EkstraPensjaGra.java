/*
 * Scores a bet against two picked sets: a main one (pickedNumbers with pickedNumbersPlus) and a
 * second one (pickedNumbers2 with pickedNumbers2Plus), which is matched only when plusEnabled is
 * true. evaluate turns each set's hit counts into a tier. It then sums the draw's prize rows for
 * those tiers, each scaled by a clamped multiplier. probabilities builds a value table from
 * binomial counts.
 */
package com.pl.kstelm.gramwlotka.calc;

import android.content.ContentResolver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EkstraPensjaGra extends DefaultGra
{
    public EkstraPensjaGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet, String[] betPlus, int multiplier, boolean plusEnabled)
    {
        super(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, pickedNumbers2, pickedNumbers2Plus, bet, betPlus, plusEnabled);
        // The ten-argument super constructor leaves multiplier at 0, so it is set here; evaluate
        // clamps it later.
        this.multiplier = multiplier;
    }

    @Override
    public @NonNull Map<Integer, BigDecimal> probabilities(int betType, int betTypePlus, boolean plusEnabled)
    {
        final Map<Integer, BigDecimal> result = new TreeMap<>();

        // Keys are j * 10 + i for j of the 5 drawn out of 35 and i of the 1 drawn out of 4, e.g.
        // 51. Each value is 1 / (1 - (1 - 1/t)^n) with t = C(35, 5) · C(4, 1) / (C(5, j) · C(30,
        // 5 - j) · C(1, i) · C(3, 1 - i)). For j = 2, i = 0, n = 1 that is about 10.66.
        for (int i = 0; i <= 1; ++i)
        {
            for (int j = 2; j <= 5; ++j)
            {
                final BigDecimal treffer1 = BigDecimal.valueOf(binomial(5, 35) * binomial(1, 4)).divide(BigDecimal.valueOf(binomial(j, 5) * binomial(5 - j, 30) * binomial(i, 1) * binomial(1 - i, 3)), MathContext.DECIMAL128);
                // n is betTypePlus, doubled when the plusEnabled argument is true. That argument
                // shadows the field, so the field plays no part here.
                final BigDecimal value = BigDecimal.ONE.divide(
                        BigDecimal.ONE.add
                        (
                            (BigDecimal.ONE.add(BigDecimal.ONE.divide(treffer1, MathContext.DECIMAL128).negate())
                            )
                                .pow
                                (
                                        plusEnabled ? betTypePlus * 2 : betTypePlus
                                )
                                .negate()
                        ),
                        MathContext.DECIMAL128
                );
                result.put(j * 10 + i, value);
            }
        }

        return result;
    }

    @Override
    public void evaluate()
    {
        // All four inputs must be non-empty. Otherwise evaluate returns before clearing anything,
        // and the results of any earlier run stay in place.
        if (bet == null || bet.length < 1) return;
        if (betPlus == null || betPlus.length < 1) return;
        if (pickedNumbers == null || pickedNumbers.size() < 1) return;
        if (pickedNumbersPlus == null || pickedNumbersPlus.size() < 1) return;

        if (gameCache.get(gameId) == null)
        {
            gameCache.put(gameId, GlobalDAO.getGraById(resolver, gameId));
        }

        Gra gra = gameCache.get(gameId);

        if (gra == null) return;

        hitNumbers.clear();
        hitNumbers2.clear();
        hitNumbersPlus.clear();
        hitNumbers2Plus.clear();
        this.winnings = BigDecimal.ZERO;

        // Values below 1 become 1 and values above 10 become 10, without the stakeList check. A
        // value from 1 to 10 that a non-empty stakeList does not list becomes 1, so 3 against a
        // stakeList of 1,2,5 becomes 1.
        if (multiplier < 1) this.multiplier = 1;
        else if (multiplier > 10) this.multiplier = 10;
        else if (!TextUtils.isEmpty(gra.stakeList) && !Arrays.asList(gra.stakeList.split(",")).contains(multiplier + "")) this.multiplier = 1;

        for (String s : betPlus)
        {
            if (pickedNumbersPlus.contains(s))
            {
                hitNumbersPlus.add(s);
            }

            // The second set is read only with plusEnabled; with it off, hitNumbers2 and
            // hitNumbers2Plus stay empty.
            if (plusEnabled && pickedNumbers2Plus.contains(s))
            {
                hitNumbers2Plus.add(s);
            }
        }

        for (String s : bet)
        {
            if (pickedNumbers.contains(s))
            {
                hitNumbers.add(s);
            }

            if (plusEnabled && pickedNumbers2.contains(s))
            {
                hitNumbers2.add(s);
            }
        }

        // There are two tiers per hit count, and the lower one applies when an extra number is
        // hit. With typesCount 5, 5 hits plus an extra hit give tier 1, 5 hits without one give 2,
        // and 4 hits with one give 3.
        tier = (gra.typesCount - hitNumbers.size()) * 2 + (hitNumbersPlus.size() > 0 ? 0 : 1) + 1;
        // Computed whatever plusEnabled is. With it off, hitNumbers2 is empty, so tier2 reflects
        // zero hits, and saveBet still stores it.
        tier2 = (gra.typesCount - hitNumbers2.size()) * 2 + (hitNumbers2Plus.size() > 0 ? 0 : 1) + 1;

        Wygrana[] wygranas = GlobalDAO.getWygrane(resolver, drawId);
        // Every matching row is added, not just the first. Main rows match on tier; plus rows
        // match on tier2 and only when plusEnabled is true.
        for (Wygrana wygrana : wygranas)
        {
            if (!wygrana.plus)
            {
                if (tier == wygrana.degree) this.winnings = this.winnings.add(wygrana.amount.multiply(BigDecimal.valueOf(this.multiplier)));
            }
            else
            {
                if (plusEnabled && tier2 == wygrana.degree) this.winnings = this.winnings.add(wygrana.amount.multiply(BigDecimal.valueOf(this.multiplier)));
            }
        }
    }
}
