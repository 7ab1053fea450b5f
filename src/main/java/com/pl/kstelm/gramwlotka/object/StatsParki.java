/*
 * Holds one row of pair statistics: two numbers plus the shared counters from StatsLiczbBase. It
 * can be filled from a database cursor or rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor both hand off to the base class first and then handle number1 and number2. Their
 * read order must match their write order.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

public class StatsParki extends StatsLiczbBase {
    public int number1;
    public int number2;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes its fields first, so the Parcel constructor has to call super(in)
        // before reading the two ints.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.number1);
        dest.writeInt(this.number2);
    }

    public StatsParki() {
    }

    public StatsParki(Cursor cursor) {
        super();
        gameId = cursor.getInt(cursor.getColumnIndex("gra_id"));
        plus = cursor.getInt(cursor.getColumnIndex("plus")) == 1;
        number1 = cursor.getInt(cursor.getColumnIndex("liczba1"));
        number2 = cursor.getInt(cursor.getColumnIndex("liczba2"));
        occurrenceCount = cursor.getLong(cursor.getColumnIndex("ilosc_wystapien"));
        maxGap = cursor.getInt(cursor.getColumnIndex("odstep_max"));
        averageGap = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("odstep_sredni")));
        currentGap = cursor.getInt(cursor.getColumnIndex("odstep_obecny"));
        // A stored 0 means there was no occurrence, and lastOccurrence is then left unassigned
        // here. Other values are seconds, so 60 becomes new Date(60000).
        if (cursor.getLong(cursor.getColumnIndex("wyst_ost")) != 0) {
            lastOccurrence = new Date(cursor.getLong(cursor.getColumnIndex("wyst_ost")) * 1000);
        }
        repetitions = cursor.getInt(cursor.getColumnIndex("powtorzenia"));
        // This uses the same seconds-to-milliseconds rule as wyst_ost, and a 0 leaves lastRepeat
        // unassigned.
        if (cursor.getLong(cursor.getColumnIndex("powt_ost")) != 0) {
            lastRepeat = new Date(cursor.getLong(cursor.getColumnIndex("powt_ost")) * 1000);
        }
        gapHistory = cursor.getString(cursor.getColumnIndex("odstep_h"));
    }

    public StatsParki(Parcel in) {
        // The reads mirror writeToParcel: the base fields first, then number1, then number2.
        super(in);
        this.number1 = in.readInt();
        this.number2 = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StatsParki> CREATOR = new Parcelable.Creator<StatsParki>() {
        @Override
        public StatsParki createFromParcel(Parcel source) {
            return new StatsParki(source);
        }

        @Override
        public StatsParki[] newArray(int size) {
            return new StatsParki[size];
        }
    };
}
