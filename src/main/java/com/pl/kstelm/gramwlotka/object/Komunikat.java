/*
 * Holds a titled piece of content with an externalId, an ackSent flag, an optional term date, a
 * couponId and an unread flag. It is built either from a Cursor row by column name or from a
 * Parcel, and writeToParcel sends the fields in the same order the Parcel constructor reads them.
 * The term date travels as epoch milliseconds, with 0 standing for no date.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class Komunikat implements Parcelable{
    public long id;
    public String title;
    public String content;
    public String externalId;
    public boolean ackSent;
    public Date term;
    public Long couponId;
    public boolean unread;

    public Komunikat(){

    }

    public Komunikat(Cursor cursor){
        this();
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        title = cursor.getString(cursor.getColumnIndex("tytul"));
        content = cursor.getString(cursor.getColumnIndex("tresc"));
        externalId = cursor.getString(cursor.getColumnIndex("external_id"));
        ackSent = cursor.getInt(cursor.getColumnIndex("has_sent_ack")) == 1;
        // couponId is a boxed Long but is filled from getLong, so after this constructor it holds
        // a number, not null.
        couponId = cursor.getLong(cursor.getColumnIndex("kupon_id"));
        // A stored 0 leaves term null; any other value is taken as epoch milliseconds.
        Long l = cursor.getLong(cursor.getColumnIndex("termin"));
        if (l != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            term = c.getTime();
        }
        // Only the value 1 in this column counts as unread.
        unread = cursor.getInt(cursor.getColumnIndex("nieodczytana")) == 1;
    }

    public Komunikat(Parcel in) {
        id = in.readLong();
        title = in.readString();
        content = in.readString();
        externalId = in.readString();
        ackSent = in.readInt() == 1;
        long time = in.readLong();
        if(time != 0)
            term = new Date(time);
        // The Parcel carries couponId as a plain long, so the reader always gets a non-null value
        // back.
        couponId = in.readLong();
        unread = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(externalId);
        dest.writeInt(ackSent?1:0);
        // A null term is written as 0, which the Parcel constructor turns back into null.
        dest.writeLong(term!=null?term.getTime():0);
        dest.writeLong(couponId);
        dest.writeInt(unread?1:0);
    }

    public static final Creator<Komunikat> CREATOR = new Creator<Komunikat>() {
        @Override
        public Komunikat createFromParcel(Parcel in) {
            return new Komunikat(in);
        }

        @Override
        public Komunikat[] newArray(int size) {
            return new Komunikat[size];
        }
    };
}
