/*
 * Extends Gra with logo image bytes, read from a Cursor blob column and carried in a Parcel after
 * all of Gra's fields.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;

import androidx.annotation.NonNull;

public class GraWithLogo extends Gra {

    public byte[] logo;

    public GraWithLogo(){

    }

    public GraWithLogo(Cursor in) {
        super(in);
        logo = in.getBlob(in.getColumnIndex("logo"));
    }

    public GraWithLogo(Parcel in) {
        super(in);
        // A length prefix of 0 stands for a null or empty logo; reading 0 leaves logo null, so an
        // empty array comes back as null.
        int length = in.readInt();
        if (length > 0) {
            logo = new byte[length];
            in.readByteArray(logo);
        }
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The parent's fields go first so that super(in) in the Parcel constructor consumes them
        // before the length is read.
        super.writeToParcel(dest, flags);
        int length = logo != null ? logo.length : 0;
        dest.writeInt(length);
        if(length > 0)
            dest.writeByteArray(logo);
    }

    public static final Creator<GraWithLogo> CREATOR = new Creator<GraWithLogo>() {
        @Override
        public GraWithLogo createFromParcel(Parcel in) {
            return new GraWithLogo(in);
        }

        @Override
        public GraWithLogo[] newArray(int size) {
            return new GraWithLogo[size];
        }
    };
}
