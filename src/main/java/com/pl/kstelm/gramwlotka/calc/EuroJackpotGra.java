/*
 * Scores a bet with a main and an extra number set, both always counted. The hits in each decide
 * one prize tier, and evaluate sums the draw's prize rows for that tier with no multiplier.
 * probabilities returns a fixed table that ignores its arguments.
 */
package com.pl.kstelm.gramwlotka.calc;

import android.content.ContentResolver;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Wygrana;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EuroJackpotGra extends DefaultGra
{
    public EuroJackpotGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet, String[] betPlus)
    {
        super(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet, betPlus, false);
        // Set after the super call, so saveBet always writes the plus columns; multiplier is fixed
        // at 1.
        this.plusEnabled = true;
        this.multiplier = 1;
    }

    @Override
    public @NonNull Map<Integer, BigDecimal> probabilities(int betType, int betTypePlus, boolean plusEnabled)
    {
        // A new map is built on each call through an anonymous TreeMap subclass's initializer.
        return new TreeMap<Integer, BigDecimal>()
        {
            {
                put(322, BigDecimal.valueOf(672));
                put(332, BigDecimal.valueOf(9631));
                put(212, BigDecimal.valueOf(128));
                put(121, BigDecimal.valueOf(42));
                put(230, BigDecimal.valueOf(344));
                put(341, BigDecimal.valueOf(26485));
                put(340, BigDecimal.valueOf(15134));
                put(342, BigDecimal.valueOf(423752));
                put(231, BigDecimal.valueOf(602));
                put(350, BigDecimal.valueOf(3405150));
                put(351, BigDecimal.valueOf(5959013));
                put(352, BigDecimal.valueOf(95344200));
            }
        };
    }

    @Override
    public void evaluate()
    {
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
        hitNumbersPlus.clear();
        this.winnings = BigDecimal.ZERO;

        for (String s : betPlus)
        {
            if (pickedNumbersPlus.contains(s))
            {
                hitNumbersPlus.add(s);
            }
        }

        for (String s : bet)
        {
            if (pickedNumbers.contains(s))
            {
                hitNumbers.add(s);
            }
        }

        int hits = hitNumbers.size();
        int plus = hitNumbersPlus.size();

        // map hits in main and extra numbers to a prize tier
        if (hits >= 4)
        {
            // Simplifies to 18 - 3·hits - plus. So 5 hits with 2 extra hits give tier 1, 5 with
            // none give 3, 4 with 2 give 4, and 4 with none give 6.
            tier = 5 * 2 + 3 - (hits * 2 + plus - (5 - hits));
        }
        else if (hits == 3)
        {
            // With 3 hits, 2, 1 or 0 extra hits give tier 7, 9 or 10; any other extra count
            // matches no case.
            switch (plus)
            {
                case 2:
                    tier = 7;
                    break;
                case 1:
                    tier = 9;
                    break;
                case 0:
                    tier = 10;
                    break;
            }
        }
        else if (hits == 2)
        {
            // With 2 hits, only 2 or 1 extra hits have a tier. Two hits with no extra hit, 1 hit
            // with fewer than 2 extra hits, or 0 hits leave tier unchanged.
            switch (plus)
            {
                case 2:
                    tier = 8;
                    break;
                case 1:
                    tier = 12;
                    break;
            }
        }
        else if (hits == 1)
        {
            if (plus == 2) tier = 11;
        }

        Wygrana[] wygranas = GlobalDAO.getWygrane(resolver, drawId);
        for (Wygrana wygrana : wygranas)
        {
            // Every row whose degree equals tier is added.
            if (tier == wygrana.degree) this.winnings = this.winnings.add(wygrana.amount);
        }
    }
}
