/*
 * Holds one triple of numbers together with a last-draw value and an occurrence count. It is read
 * from a cursor row and can pass through a Parcel. writeToParcel and the private Parcel
 * constructor use the same field order.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class TrojkiItem implements Parcelable {
    public int number1;
    public int number2;
    public int number3;
    public Long lastDrawDate;
    public Long occurrenceCount;

    public TrojkiItem(Cursor cursor) {
        number1 = cursor.getInt(cursor.getColumnIndex("liczba1"));
        number2 = cursor.getInt(cursor.getColumnIndex("liczba2"));
        number3 = cursor.getInt(cursor.getColumnIndex("liczba3"));
        // The column value is kept as a raw long and is not converted to a Date. getLong autoboxes
        // it, so this constructor never leaves it null.
        lastDrawDate = cursor.getLong(cursor.getColumnIndex("wyst_ost"));
        occurrenceCount = cursor.getLong(cursor.getColumnIndex("ilosc_wystapien"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "{TrojkiItem:{liczba1:" + number1 + ",liczba2:" + number2 + ",liczba3:" + number3 + ",dataOstWystapienia:" + lastDrawDate + ",iloscWystapien:" + occurrenceCount + "}}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number1);
        dest.writeInt(number2);
        dest.writeInt(number3);
        // writeLong unboxes both Long fields, so a null set on either field after construction
        // throws a NullPointerException here.
        dest.writeLong(lastDrawDate);
        dest.writeLong(occurrenceCount);
    }

    /**
     * The reads must stay in writeToParcel's order: three ints, then two longs.
     */
    private TrojkiItem(Parcel source) {
        number1 = source.readInt();
        number2 = source.readInt();
        number3 = source.readInt();
        lastDrawDate = source.readLong();
        occurrenceCount = source.readLong();
    }

    public static final Parcelable.Creator<TrojkiItem> CREATOR = new Parcelable.Creator<TrojkiItem>() {
        @Override
        public TrojkiItem createFromParcel(Parcel source) {
            return new TrojkiItem(source);
        }

        @Override
        public TrojkiItem[] newArray(int size) {
            return new TrojkiItem[size];
        }
    };
}
