/*
 * Wraps a SparseArray of strings and sends it through a Parcel as a plain string list. Only the
 * values cross the Parcel: they are written in ascending key order, and the reader assigns keys 0,
 * 1, 2 and so on, so the original keys are not kept. For example, entries at keys 3 and 7 come
 * back at keys 0 and 1.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class GraLosowanie implements Parcelable {

    @NonNull
    public SparseArray<String> items = new SparseArray<>();

    public GraLosowanie() {
    }

    /**
     * Copies the values in ascending key order, since valueAt walks the SparseArray's sorted keys;
     * a null input gives null, and an empty array gives an empty list.
     */
    public static <C> List<C> toList (SparseArray<C> sparseArray) {
        // Check for null input.
        if (sparseArray == null) {
            return null;
        }
        List<C> arrayList = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            arrayList.add(sparseArray.valueAt(i));
        }
        return arrayList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeStringList( toList(items) );
    }

    /**
     * Example: a list of "a", "b" read from the Parcel becomes items with key 0 mapped to "a" and
     * key 1 mapped to "b".
     */
    public GraLosowanie(Parcel in) {
        List<String> list = new ArrayList<>();
        in.readStringList(list);
        items = new SparseArray<>();
        for (int i = 0, n = list.size(); i < n; i++){
            items.put(i, list.get(i));
        }
    }

    public static final Creator<GraLosowanie> CREATOR = new Creator<GraLosowanie>() {
        @Override
        public GraLosowanie createFromParcel(Parcel in) {
            return new GraLosowanie(in);
        }

        @Override
        public GraLosowanie[] newArray(int size) {
            return new GraLosowanie[size];
        }
    };
}
