/*
 * Scores a bet from a main number set and an extra set. tierPlus records whether every extra
 * number was hit, tier counts main misses, and evaluate sums the prize rows that match both.
 * probabilities returns an empty map.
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

public class JokerGra extends DefaultGra
{
    public JokerGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, String[] bet, String[] betPlus)
    {
        super(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, null, null, bet, betPlus, false);
        // Set after the super call, so saveBet always writes the plus columns; multiplier stays 0
        // and is not used here.
        this.plusEnabled = true;
    }

    @Override
    public @NonNull Map<Integer, BigDecimal> probabilities(int betType, int betTypePlus, boolean plusEnabled)
    {
        return new TreeMap<>();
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
        this.tier = 0;
        this.tierPlus = 0;
        this.winnings = BigDecimal.ZERO;

        for (String s : bet)
        {
            if (pickedNumbers.contains(s))
            {
                hitNumbers.add(s);
            }
        }

        for (String s : betPlus)
        {
            if (pickedNumbersPlus.contains(s))
            {
                hitNumbersPlus.add(s);
            }
        }

        // tierPlus is 1 when every extra number is hit, and tier is one lower in that case. With
        // typesCount 6 and specialTypesCount 1, 5 hits plus the extra give tierPlus 1 and tier 1.
        // Five hits without it give tierPlus 2 and tier 2.
        tierPlus = gra.specialTypesCount - hitNumbersPlus.size() + 1;
        tier = gra.typesCount - hitNumbers.size() + (tierPlus == 1 ? 0 : 1);

        Wygrana[] wygranas = GlobalDAO.getWygrane(resolver, drawId);
        for (Wygrana wygrana : wygranas)
        {
            // Plus rows match only tierPlus 1 and other rows only tierPlus 2, so a tierPlus above
            // 2 matches no row.
            if (tier == wygrana.degree && tierPlus == (wygrana.plus ? 1 : 2))
            {
                this.winnings = this.winnings.add(wygrana.amount);
            }
        }
    }
}
