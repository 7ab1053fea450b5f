/*
 * Holds one version of a game's draw schedule and coupon prices, loaded from a Cursor row or a
 * Parcel, with changeDate defaulting to the moment of construction. The comma-separated day and
 * hour strings are split on first request and cached in transient fields, and the change time in
 * milliseconds is cached the same way. None of these caches are written to the Parcel; they are
 * rebuilt lazily after unparcelling.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GraWersja implements Parcelable {
    public int id;
    public int gameId;
    public String drawDays;
    public String drawHours;
    public int couponPrice;
    public int couponPricePlus;
    public @NonNull Date changeDate = new Date();

    public transient String[] hoursArray;
    public transient List<String> daysList;
    public transient long changeTimeMillis;

    public GraWersja() {
    }

    /**
     * Caches changeDate's milliseconds on the first call, using 0 to mean not yet computed, so a
     * later change to changeDate is not seen once the value is cached.
     */
    public long getChangeTimeMillis(){
        if(changeTimeMillis == 0){
            changeTimeMillis = changeDate.getTime();
        }
        return changeTimeMillis;
    }

    /**
     * Splits drawDays on commas, so "1,3,5" gives a list of "1", "3" and "5". Arrays.asList
     * returns a fixed-size list, so add or remove on it throws UnsupportedOperationException.
     */
    public List<String> getDaysList() {
        if (daysList == null)
            daysList = Arrays.asList(drawDays.split(","));
        return daysList;
    }

    /**
     * Splits drawHours on commas once and returns the same array on later calls, so a caller that
     * changes an element changes the cached copy.
     */
    public String[] getHoursArray() {
        if (hoursArray == null)
            hoursArray = drawHours.split(",");
        return hoursArray;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(gameId);
        dest.writeString(drawDays);
        dest.writeString(drawHours);
        dest.writeInt(couponPrice);
        dest.writeInt(couponPricePlus);
        dest.writeLong(changeDate.getTime());
    }

    public GraWersja(Cursor in) {
        id = in.getInt(in.getColumnIndex("_id"));
        gameId = in.getInt(in.getColumnIndex("gra_id"));
        drawDays = in.getString(in.getColumnIndex("jakie_dni"));
        drawHours = in.getString(in.getColumnIndex("godzina_losowania"));
        couponPrice = in.getInt(in.getColumnIndex("kupon_cena"));
        couponPricePlus = in.getInt(in.getColumnIndex("kupon_cena_plus"));
        // A stored 0 keeps the default changeDate, the construction moment, instead of the epoch.
        Long l = in.getLong(in.getColumnIndex("data_zmiany"));
        if(l != 0){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            changeDate = c.getTime();
        }
    }

    public GraWersja(Parcel in) {
        id = in.readInt();
        gameId = in.readInt();
        drawDays = in.readString();
        drawHours = in.readString();
        couponPrice = in.readInt();
        couponPricePlus = in.readInt();
        // No 0 check is needed here, unlike Gra, because writeToParcel always writes a timestamp
        // taken from the non-null changeDate.
        changeDate = new Date(in.readLong());
    }

    public static final Creator<GraWersja> CREATOR = new Creator<GraWersja>() {
        @Override
        public GraWersja createFromParcel(Parcel in) {
            return new GraWersja(in);
        }

        @Override
        public GraWersja[] newArray(int size) {
            return new GraWersja[size];
        }
    };
}
