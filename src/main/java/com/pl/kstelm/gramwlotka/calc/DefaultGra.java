/*
 * Base class for per-game bet evaluators. It holds one bet's number lists and the results that a
 * subclass's evaluate fills in: hit lists, tiers and winnings. saveBet then writes those results
 * as one row through the ContentResolver. create picks the subclass from gameId, so the usual
 * order is create, then evaluate, then saveBet, and saveBet stores whatever the fields hold at
 * that moment. Static helpers cover factorials, binomials, ceiling division and coupon cost.
 * gameCache is a process-wide map from game id to Gra that subclasses fill lazily and share across
 * instances.
 */
package com.pl.kstelm.gramwlotka.calc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DefaultGra
{
    public static final String TAG = "DefaultGra";

    /**
     * Every constructor starts this at zero, so saveBet never reads a null amount even if evaluate
     * returned early.
     */
    public @NonNull BigDecimal winnings;
    public int system;
    public int tier;
    public int tier2;
    public int tierPlus;
    public int tier2Plus;
    public int multiplier;
    /**
     * Each holds the entries of bet or betPlus that also appear in the matching picked list, in
     * bet order. The lists are final and reused, and each evaluate clears the lists it fills
     * before matching.
     */
    public final ArrayList<String> hitNumbers = new ArrayList<>();
    public final ArrayList<String> hitNumbers2 = new ArrayList<>();
    public final ArrayList<String> hitNumbersPlus = new ArrayList<>();
    public final ArrayList<String> hitNumbers2Plus = new ArrayList<>();
    public long gameId;
    public long drawId;
    public ContentResolver resolver;
    public String[] bet;
    public String[] betPlus;
    public List<String> pickedNumbers;
    public List<String> pickedNumbersPlus;
    public List<String> pickedNumbers2;
    public List<String> pickedNumbers2Plus;
    public boolean plusEnabled;

    /**
     * Shared by all instances and subclasses. A null from GlobalDAO is stored as well, so get
     * keeps returning null and the next evaluate queries again.
     */
    public final static LongSparseArray<Gra> gameCache = new LongSparseArray<>();

    public DefaultGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet)
    {
        // Defaults to plusEnabled false and multiplier 1.
        this(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, pickedNumbers2, pickedNumbers2Plus, bet, false, 1);
    }

    public DefaultGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet, boolean plusEnabled)
    {
        this(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, pickedNumbers2, pickedNumbers2Plus, bet, plusEnabled, 1);
    }

    public DefaultGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet, boolean plusEnabled, int multiplier)
    {
        this.resolver = resolver;
        this.gameId = gameId;
        this.drawId = drawId;
        this.pickedNumbers = pickedNumbers;
        this.pickedNumbersPlus = pickedNumbersPlus;
        this.pickedNumbers2 = pickedNumbers2;
        this.pickedNumbers2Plus = pickedNumbers2Plus;

        this.bet = bet;
        this.plusEnabled = plusEnabled;
        this.multiplier = multiplier;
        this.winnings = BigDecimal.ZERO;
    }

    /**
     * Unlike the constructors above, this one also takes betPlus and leaves multiplier at 0;
     * EkstraPensjaGra and EuroJackpotGra assign it afterward.
     */
    public DefaultGra(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet, String[] betPlus, boolean plusEnabled)
    {
        this.resolver = resolver;
        this.gameId = gameId;
        this.drawId = drawId;
        this.pickedNumbers = pickedNumbers;
        this.pickedNumbersPlus = pickedNumbersPlus;
        this.pickedNumbers2 = pickedNumbers2;
        this.pickedNumbers2Plus = pickedNumbers2Plus;

        this.bet = bet;
        this.betPlus = betPlus;
        this.plusEnabled = plusEnabled;
        this.winnings = BigDecimal.ZERO;
    }

    /**
     * Builds an evaluator with drawId 0, empty lists, and zero multiplier and system. Because
     * drawId is 0, saveBet on the result returns 0 without inserting.
     */
    public static @Nullable DefaultGra create(ContentResolver resolver, long gameId)
    {
        return create(resolver, gameId, 0, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new String[0], new String[0], false, 0, 0);
    }

    public static @Nullable DefaultGra create(ContentResolver resolver, long gameId, long drawId, List<String> pickedNumbers, List<String> pickedNumbersPlus, List<String> pickedNumbers2, List<String> pickedNumbers2Plus, String[] bet, String[] betPlus, boolean plusEnabled, int multiplier, int system)
    {
        // Each subclass receives only the arguments it takes; for example, system reaches only
        // MultiMultiGra. Any gameId outside 1 to 7 yields null.
        if (gameId == 1) return new LottoGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet, plusEnabled);
        else if (gameId == 2) return new MiniLottoGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet);
        else if (gameId == 3) return new MultiMultiGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet, plusEnabled, multiplier, system);
        else if (gameId == 4) return new KaskadaGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet);
        else if (gameId == 5) return new JokerGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet, betPlus);
        else if (gameId == 6) return new EkstraPensjaGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, pickedNumbers2, pickedNumbers2Plus, bet, betPlus, multiplier, plusEnabled);
        else if (gameId == 7) return new EuroJackpotGra(resolver, gameId, drawId, pickedNumbers, pickedNumbersPlus, bet, betPlus);

        return null;
    }

    /**
     * Exact for any size of result; a value of 0 or below returns 1.
     */
    public static BigInteger factorialBig(int value)
    {
        BigInteger mFactorial = BigInteger.ONE;
        for (int i = 1; i <= value; ++i)
            mFactorial = mFactorial.multiply(BigInteger.valueOf(i));

        return mFactorial;
    }

    /**
     * Returns k! / (n! (k - n)!), the number of ways to choose n items out of k, computed in
     * BigInteger and narrowed to long. Mind the argument order: binomial(2, 5) is 10, and the
     * result is 0 whenever n exceeds k.
     */
    public static long binomial(int n, int k)
    {
        if(n > k) return 0;
        BigInteger b = factorialBig(k);
        BigInteger d1 = factorialBig(n);
        BigInteger d2 = factorialBig(k-n);
        return b.divide(d1.multiply(d2)).longValue();
    }

    /**
     * A plain long product, exact only up to 20!, the largest factorial a long can hold.
     */
    public static long factorial(int mFactorial)
    {
        long ret = 1;
        for (int i = 1; i <= mFactorial; ++i) ret = ret * i;
        return ret;
    }

    public static int ceilDiv(int x, int y)
    {
        // Rounds up for positive x and y: ceilDiv(5, 2) is 6 / 2 = 3.
        return (x + y - 1) / y;
    }

    public static @NonNull BigDecimal calculateCost(Gra gra, int numberOfBets, boolean plusEnabled, int system, int multiplier, int priceMultiplier, String plans)
    {
        if (multiplier < 1) multiplier = 1;

        long numberOfSystemLines = 1;
        // For system games, a bet covers C(typesCount + system, system) lines. With typesCount 6
        // and system 2 that is 8! / (6! · 2!) = 28.
        if (gra.system == 1 && system > 0)
            numberOfSystemLines = factorial(gra.typesCount + system) / (factorial(gra.typesCount) * factorial(system));

        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Gra ID = " + gra.id);
        // For game id 4, bets are counted in pairs, rounded up, so 3 bets become 2.
        if (gra.id == 4) numberOfBets = ceilDiv(numberOfBets, 2);
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Liczba zakładów = " + numberOfBets);
        // For example, 2 bets, 28 system lines, multiplier 1 and priceMultiplier 1 give 56 lines.
        long numberOfLines = numberOfBets * numberOfSystemLines * multiplier * priceMultiplier;
        // couponPrice and couponPricePlus are divided by 100 before use, so they are kept in
        // hundredths of the price unit.
        double price = (gra.couponPrice / 100.0) * numberOfLines;

        if (plusEnabled)
        {
            price += (gra.couponPricePlus / 100.0) * numberOfLines;
        }

        if (!TextUtils.isEmpty(plans))
        {
            // Each comma-separated plan adds a flat 2 scaled by priceMultiplier, so two plans with
            // priceMultiplier 1 add 4.
            price += plans.split(",").length * 2 * priceMultiplier;
        }

        // Built from a double, so the sum carries binary rounding, and Math.abs keeps it
        // non-negative.
        return BigDecimal.valueOf(Math.abs(price));
    }

    /**
     * Fills the hit lists, tiers and winnings for the current bet; saveBet relies on this having
     * run first.
     */
    public abstract void evaluate();

    public abstract @NonNull Map<Integer, BigDecimal> probabilities(int betType, int betTypePlus, boolean plus);

    public final long saveBet(long couponId)
    {
        // No row is written when either id is 0, and 0 is returned, the same value as a failed
        // insert.
        if (couponId == 0 || drawId == 0)
            return 0;

        ContentValues value = new ContentValues();
        value.put("kupon_zaklad_id", couponId);
        value.put("wynik_id", drawId);
        value.put("stopien", tier);
        value.put("trafione", TextUtils.join(",", hitNumbers));
        value.put("stopien2", tier2);
        value.put("trafione2", TextUtils.join(",", hitNumbers2));

        // When plusEnabled is false the plus columns are left out of the row entirely, not written
        // as zeros.
        if (plusEnabled)
        {
            value.put("stopien_plus", tierPlus);
            value.put("trafione_plus", TextUtils.join(",", hitNumbersPlus));
            value.put("stopien2_plus", tier2Plus);
            value.put("trafione2_plus", TextUtils.join(",", hitNumbers2Plus));
        }

        // Stored as a double, so the BigDecimal amount loses exactness here.
        value.put("wygrana_kwota", winnings.doubleValue());

        long id = 0;

        Uri uri = this.resolver.insert(MyContentProvider.resultBetUri, value);
        // A null Uri from insert leaves id at 0.
        if (uri != null) id = ContentUris.parseId(uri);

        return id;
    }
}
