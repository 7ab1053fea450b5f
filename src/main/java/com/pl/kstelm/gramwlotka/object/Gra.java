/*
 * Describes one game's configuration: number ranges, matrices, type counts, draw days and time,
 * stake list, minimum-win strings, prices, jackpot data and first and last draw dates. An instance
 * is filled either from a Cursor positioned on a row with the named columns or from a Parcel
 * written by writeToParcel. In both forms dates are kept as epoch milliseconds, with 0 meaning no
 * date, so a null Date survives the round trip as null. The Parcel order differs from the field
 * declaration order (typesCount comes before drawCountList, calculator after videoId), and it must
 * match exactly between writeToParcel and the Parcel constructor.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class Gra implements Parcelable {
    public int id;
    public String name;
    public int valueFrom;
    public int valueTo;
    public int specialValueFrom;
    public int specialValueTo;
    public String matrix;
    public String specialMatrix;
    public String drawCountList;
    public int typesCount;
    public int typesMin;
    public int typesMax;
    public int specialTypesCount;
    public int system;
    public String drawDays;
    public String drawTime;
    public boolean plus;
    public String stakeList;
    public String minWinningSkreslen;
    public String minWinningPlus;
    public String minWinningAll;
    public boolean ocrEnabled;
    public boolean calculator;
    public int enabled;
    public int settingsVersion;
    public String videoId;
    public int couponPrice;
    public int couponPricePlus;
    public int drawnNumbersCount;
    public Date jackpotDate;
    public int jackpotAmount;
    public int minBets;
    public String winningsDescription;
    public Date firstDrawDate;
    public Date lastDrawDate;

    public Gra(){

    }

    /**
     * Reads fields in the same sequence writeToParcel writes them; booleans arrive as ints
     * compared with 1, and a date long of 0 leaves its Date field null.
     */
    public Gra(Parcel in) {
        id = in.readInt();
        name = in.readString();
        valueFrom = in.readInt();
        valueTo = in.readInt();
        specialValueFrom = in.readInt();
        specialValueTo = in.readInt();
        matrix = in.readString();
        specialMatrix = in.readString();
        typesCount = in.readInt();
        typesMin = in.readInt();
        typesMax = in.readInt();
        specialTypesCount = in.readInt();
        drawCountList = in.readString();
        system = in.readInt();
        drawDays = in.readString();
        drawTime = in.readString();
        plus = in.readInt() == 1;
        stakeList = in.readString();
        minWinningSkreslen = in.readString();
        minWinningPlus = in.readString();
        minWinningAll = in.readString();
        ocrEnabled = in.readInt() == 1;
        enabled = in.readInt();
        settingsVersion = in.readInt();
        videoId = in.readString();
        calculator = in.readInt() == 1;
        couponPrice = in.readInt();
        couponPricePlus = in.readInt();
        drawnNumbersCount = in.readInt();
        // Example: writeToParcel stores 0 for a null jackpotDate, so reading 0 here keeps
        // jackpotDate null instead of creating a Date at the epoch.
        long jackpotTime = in.readLong();
        if(jackpotTime != 0)
            jackpotDate = new Date(jackpotTime);
        jackpotAmount = in.readInt();
        minBets = in.readInt();
        winningsDescription = in.readString();
        long time = in.readLong();
        if(time != 0)
            firstDrawDate = new Date(time);
        time = in.readLong();
        if(time != 0)
            lastDrawDate = new Date(time);
    }

    /**
     * Reads the current row of the Cursor by column name, so the caller must have moved the cursor
     * onto a row and every listed column must be present in the query's result.
     */
    public Gra(Cursor in) {
        id = in.getInt(in.getColumnIndex("_id"));
        name = in.getString(in.getColumnIndex("nazwa"));
        valueFrom = in.getInt(in.getColumnIndex("wartosc_od"));
        valueTo = in.getInt(in.getColumnIndex("wartosc_do"));
        specialValueFrom = in.getInt(in.getColumnIndex("wartosc_special_od"));
        specialValueTo = in.getInt(in.getColumnIndex("wartosc_special_do"));
        matrix = in.getString(in.getColumnIndex("matryca"));
        specialMatrix = in.getString(in.getColumnIndex("matryca_special"));
        typesCount = in.getInt(in.getColumnIndex("ilosc_typow"));
        typesMin = in.getInt(in.getColumnIndex("ilosc_typow_min"));
        typesMax = in.getInt(in.getColumnIndex("ilosc_typow_max"));
        specialTypesCount = in.getInt(in.getColumnIndex("ilosc_typow_special"));
        drawCountList = in.getString(in.getColumnIndex("ilosc_losowan_lista"));
        system = in.getInt(in.getColumnIndex("system"));
        drawDays = in.getString(in.getColumnIndex("jakie_dni"));
        drawTime = in.getString(in.getColumnIndex("godzina_losowania"));
        // Flag columns are stored as integers, and only the value 1 counts as true, so 2 or -1
        // read as false.
        plus = in.getInt(in.getColumnIndex("czy_plus")) == 1;
        stakeList = in.getString(in.getColumnIndex("stawka_lista"));
        minWinningSkreslen = in.getString(in.getColumnIndex("min_wygrana_ilosc_skreslen"));
        minWinningPlus = in.getString(in.getColumnIndex("min_wygrana_ilosc_skreslen_plus"));
        minWinningAll = in.getString(in.getColumnIndex("min_wygrana_ilosc_skreslen_all"));
        ocrEnabled = in.getInt(in.getColumnIndex("mozna_ocr")) == 1;
        enabled = in.getInt(in.getColumnIndex("enabled"));
        settingsVersion = in.getInt(in.getColumnIndex("wersja_ustawien"));
        videoId = in.getString(in.getColumnIndex("video_id"));
        calculator = in.getInt(in.getColumnIndex("kalkulator")) == 1;
        couponPrice = in.getInt(in.getColumnIndex("kupon_cena"));
        couponPricePlus = in.getInt(in.getColumnIndex("kupon_cena_plus"));
        drawnNumbersCount = in.getInt(in.getColumnIndex("ilosc_liczb_losowanych"));
        // A stored 0 means no jackpot date; any other value is taken as epoch milliseconds. The
        // same rule applies to the first and last draw dates below.
        Long l = in.getLong(in.getColumnIndex("kumulacja_termin"));
        if (l != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            jackpotDate = c.getTime();
        }
        jackpotAmount = in.getInt(in.getColumnIndex("kumulacja_kwota"));
        minBets = in.getInt(in.getColumnIndex("min_ilosc_zakladow"));
        winningsDescription = in.getString(in.getColumnIndex("wygrane_opis"));
        l = in.getLong(in.getColumnIndex("pierwsze_losowanie"));
        if (l != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            firstDrawDate = c.getTime();
        }
        l = in.getLong(in.getColumnIndex("ostatnie_losowanie"));
        if (l != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            lastDrawDate = c.getTime();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(valueFrom);
        dest.writeInt(valueTo);
        dest.writeInt(specialValueFrom);
        dest.writeInt(specialValueTo);
        dest.writeString(matrix);
        dest.writeString(specialMatrix);
        dest.writeInt(typesCount);
        dest.writeInt(typesMin);
        dest.writeInt(typesMax);
        dest.writeInt(specialTypesCount);
        dest.writeString(drawCountList);
        dest.writeInt(system);
        dest.writeString(drawDays);
        dest.writeString(drawTime);
        // Booleans are sent as int 1 or 0, not as bytes, and are read back with readInt() == 1.
        dest.writeInt(plus ? 1:0);
        dest.writeString(stakeList);
        dest.writeString(minWinningSkreslen);
        dest.writeString(minWinningPlus);
        dest.writeString(minWinningAll);
        dest.writeInt(ocrEnabled ? 1:0);
        dest.writeInt(enabled);
        dest.writeInt(settingsVersion);
        dest.writeString(videoId);
        dest.writeInt(calculator ? 1:0);
        dest.writeInt(couponPrice);
        dest.writeInt(couponPricePlus);
        dest.writeInt(drawnNumbersCount);
        // A null date becomes 0 so the reader can tell it apart. For example, a lastDrawDate of
        // null writes 0 and reads back as null.
        dest.writeLong(jackpotDate!=null?jackpotDate.getTime():0);
        dest.writeInt(jackpotAmount);
        dest.writeInt(minBets);
        dest.writeString(winningsDescription);
        dest.writeLong(firstDrawDate!=null?firstDrawDate.getTime():0);
        dest.writeLong(lastDrawDate!=null?lastDrawDate.getTime():0);
    }

    /**
     * Rebuilds a Gra through the Parcel constructor; GraWithLogo defines its own CREATOR because
     * it appends logo bytes after these fields.
     */
    public static final Creator<Gra> CREATOR = new Creator<Gra>() {
        @Override
        public Gra createFromParcel(Parcel in) {
            return new Gra(in);
        }

        @Override
        public Gra[] newArray(int size) {
            return new Gra[size];
        }
    };
}
