/*
 * Holds one prize tier of a draw result, with fields that cannot change after construction. It is
 * built either from a cursor row or from explicit values.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;

import java.math.BigDecimal;

public class Wygrana {
    public final long id;
    public final long resultId;
    public final int degree;
    public final int numbersCount;
    public final int winnersCount;
    public final BigDecimal amount;
    public final boolean plus;

    public Wygrana(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        resultId = cursor.getLong(cursor.getColumnIndex("wynik_id"));
        degree = cursor.getInt(cursor.getColumnIndex("stopien"));
        numbersCount = cursor.getInt(cursor.getColumnIndex("ile_liczb"));
        winnersCount = cursor.getInt(cursor.getColumnIndex("ilosc_wygranych"));
        // BigDecimal.valueOf goes through the double's shortest decimal form, so a stored 12.5
        // becomes a BigDecimal of 12.5.
        amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("kwota")));
        // Only the value 1 counts as true, and any other integer gives false.
        plus = cursor.getInt(cursor.getColumnIndex("czy_plus")) == 1;
    }

    public Wygrana(long id, long resultId, int degree, int numbersCount, int winnersCount, BigDecimal amount, boolean plus) {
        this.id = id;
        this.resultId = resultId;
        this.degree = degree;
        this.numbersCount = numbersCount;
        this.winnersCount = winnersCount;
        this.amount = amount;
        this.plus = plus;
    }
}
