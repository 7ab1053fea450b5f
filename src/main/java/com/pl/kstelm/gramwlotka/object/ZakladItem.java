/*
 * Holds one bet entry: an id, a main value, a special value, a summed amount and a bet price. It
 * can be built from explicit values, from a cursor row, or from a Parcel. writeToParcel and the
 * Parcel constructor share a fixed order: long, two strings, two doubles.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class ZakladItem implements Parcelable {
    public long id;
    public String value;
    public String specialValue;
    public BigDecimal sumAmount;
    public BigDecimal betPrice;

    public ZakladItem() {

    }

    /**
     * id stays 0 and both amounts stay null until they are set separately.
     */
    public ZakladItem(String value, String specialValue) {
        this();
        this.value = value;
        this.specialValue = specialValue;
    }

    public ZakladItem(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        value = cursor.getString(cursor.getColumnIndex("wartosc"));
        specialValue = cursor.getString(cursor.getColumnIndex("wartosc_special"));
        // The amounts are read as doubles and converted with BigDecimal.valueOf, so 4.5 becomes
        // 4.5.
        sumAmount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("suma_kwota")));
        betPrice = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("zaklad_cena")));
    }

    public ZakladItem(Parcel in) {
        this.id = in.readLong();
        this.value = in.readString();
        this.specialValue = in.readString();
        // Amounts travel as doubles, so a null amount written as 0 comes back as a BigDecimal of
        // 0.0 and not as null.
        this.sumAmount = BigDecimal.valueOf(in.readDouble());
        this.betPrice = BigDecimal.valueOf(in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(value);
        dest.writeString(specialValue);
        // A null amount is written as 0 so that the double slot is always present and the read
        // order stays aligned.
        dest.writeDouble(sumAmount != null ? sumAmount.doubleValue() : 0);
        dest.writeDouble(betPrice != null ? betPrice.doubleValue() : 0);
    }

    public static final Parcelable.Creator<ZakladItem> CREATOR = new Parcelable.Creator<ZakladItem>() {
        @Override
        public ZakladItem createFromParcel(Parcel source) {
            return new ZakladItem(source);
        }

        @Override
        public ZakladItem[] newArray(int size) {
            return new ZakladItem[size];
        }
    };
}
