/*
 * Scores a single-set bet: evaluate counts the hits of bet in pickedNumbers, turns misses into a
 * tier and sums the draw's prize rows for tiers 1 to 5. For keys 8 to 12, probabilities gives 1 /
 * (1 - (1 - p)^n), with a fixed p per key and n equal to betTypePlus.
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

public class KaskadaGra extends DefaultGra
{
    public KaskadaGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet)
    {
        // This constructor leaves plusEnabled false and multiplier 1, so saveBet writes no plus
        // columns.
        super(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet);
    }

    @Override
    public @NonNull Map<Integer, BigDecimal> probabilities(int betType, int betTypePlus, boolean plusEnabled)
    {
        final Map<Integer, BigDecimal> map = new TreeMap<Integer, BigDecimal>()
        {
            {
                // The first p is given as 1 / 1352078 and the rest as double literals, which
                // BigDecimal.valueOf takes in their shortest decimal form. A betTypePlus of 0
                // makes each denominator zero, and divide then throws ArithmeticException.
                put(12, BigDecimal.ONE.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(BigDecimal.ONE.divide(BigDecimal.valueOf(1352078), MathContext.DECIMAL128).negate())
                        .pow(betTypePlus).negate()), MathContext.DECIMAL128));
                put(11, BigDecimal.ONE.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(BigDecimal.valueOf(0.00010650761529449355).negate())
                        .pow(betTypePlus).negate()), MathContext.DECIMAL128));
                put(10, BigDecimal.ONE.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(BigDecimal.valueOf(0.003215434083601286).negate())
                        .pow(betTypePlus).negate()), MathContext.DECIMAL128));
                put(9, BigDecimal.ONE.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(BigDecimal.valueOf(0.03571428571428571).negate())
                        .pow(betTypePlus).negate()), MathContext.DECIMAL128));
                put(8, BigDecimal.ONE.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(BigDecimal.valueOf(0.18181818181818182).negate())
                        .pow(betTypePlus).negate()), MathContext.DECIMAL128));
            }
        };

        return map;
    }

    @Override
    public void evaluate()
    {
        // Only bet and pickedNumbers are required; pickedNumbersPlus is never read.
        if (bet == null || bet.length < 1) return;
        if (pickedNumbers == null || pickedNumbers.size() < 1) return;

        if (gameCache.get(gameId) == null)
        {
            gameCache.put(gameId, GlobalDAO.getGraById(resolver, gameId));
        }

        Gra gra = gameCache.get(gameId);

        if (gra == null) return;

        hitNumbers.clear();
        this.tier = 0;
        this.winnings = BigDecimal.ZERO;

        for (String s : bet)
        {
            if (pickedNumbers.contains(s))
            {
                hitNumbers.add(s);
            }
        }

        // One tier per hit count: if typesCount were 12, 12 hits would give tier 1 and 8 hits tier
        // 5.
        tier = gra.typesCount - hitNumbers.size() + 1;

        // Tiers above 5 pay nothing, so the prize rows are not queried and winnings stays zero.
        if (tier > 5) return;

        Wygrana[] wygranas = GlobalDAO.getWygrane(resolver, drawId);
        for (Wygrana wygrana : wygranas)
        {
            if (wygrana.degree == tier) this.winnings = this.winnings.add(wygrana.amount);
        }
    }
}
