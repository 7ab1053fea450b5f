/*
 * Holds one database column's definition (name, type, NOT NULL flag, default value, primary-key
 * flag and extra constraints) and carries it across Android Parcels. The fields are written and
 * read in one fixed order, so the Parcel constructor and writeToParcel must always be changed
 * together.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DbColumnItem implements Parcelable {
    public String columnName;
    public String columnType;
    public boolean notNull;
    public String defaultValue;
    public boolean primaryKey;
    public String constraints;

    public DbColumnItem(){
    }

    public DbColumnItem(
            @NonNull String columnName,
            @NonNull String columnType,
            boolean notNull,
            @Nullable String defaultValue,
            boolean primaryKey,
            @Nullable String constraints) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.notNull = notNull;
        this.defaultValue = defaultValue;
        this.primaryKey = primaryKey;
        this.constraints = constraints;

    }

    /**
     * Reads in exactly the order writeToParcel writes: string, string, byte, string, byte, string;
     * any byte other than 1 becomes false.
     */
    public DbColumnItem(Parcel in) {
        columnName = in.readString();
        columnType = in.readString();
        notNull = in.readByte() == 1;
        defaultValue = in.readString();
        primaryKey = in.readByte() == 1;
        constraints = in.readString();
    }

    public static final Creator<DbColumnItem> CREATOR = new Creator<DbColumnItem>() {
        @Override
        public DbColumnItem createFromParcel(Parcel in) {
            return new DbColumnItem(in);
        }

        @Override
        public DbColumnItem[] newArray(int size) {
            return new DbColumnItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(columnName);
        dest.writeString(columnType);
        // Each boolean is sent as a single byte, 1 for true and 0 for false, which matches the ==
        // 1 checks in the Parcel constructor.
        dest.writeByte(notNull ? (byte) 1 : (byte) 0);
        dest.writeString(defaultValue);
        dest.writeByte(primaryKey ? (byte) 1 : (byte) 0);
        dest.writeString(constraints);
    }
}
