/*
 * Pairs a RESULT_TYPE with a message and an optional Kupon, and moves all three across Parcels in
 * that order, with the enum stored as its name. toString returns only the message, so string
 * concatenation of an ErrorMessage shows just the message text.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ErrorMessage implements Parcelable {

    public enum RESULT_TYPE {
        OK,
        FAILED,
        ZDUBLOWANY_KUPON,
    }

    public RESULT_TYPE resultType;
    public String message;
    public Kupon kupon;

    public ErrorMessage(RESULT_TYPE resultType, String message) {
        this.resultType = resultType;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return message;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The enum is sent by name and read back with valueOf, so a name that no longer matches a
        // constant makes the Parcel constructor throw IllegalArgumentException.
        dest.writeString(resultType.name());
        dest.writeString(message);
        dest.writeParcelable(kupon, flags);
    }

    public ErrorMessage(RESULT_TYPE resultType, String message, Kupon kupon) {
        this(resultType, message);
        this.kupon = kupon;
    }

    public ErrorMessage(Parcel in) {
        resultType = RESULT_TYPE.valueOf(in.readString());
        message = in.readString();
        // Kupon's class loader is passed so the nested Parcelable can be rebuilt; a null kupon
        // written by writeParcelable comes back as null.
        kupon = in.readParcelable(Kupon.class.getClassLoader());
    }

    public static final Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };
}
