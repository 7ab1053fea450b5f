/*
 * Describes one grid cell: its text value, a checked flag fixed at construction, and a state code
 * and enabled flag that stay mutable. It travels through Parcels as value, state, enabled, checked
 * in that order, and toString gives a compact brace-style dump.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class GridObject implements Parcelable {
        public final String value;
        public final boolean checked;
        public int state;
        public boolean enabled;

        public GridObject(String wartosc, int state, boolean enabled, boolean checked) {
            this.value = wartosc;
            this.state = state;
            this.enabled = enabled;
            this.checked = checked;
        }

        @NonNull
        @Override
        public String toString() {
            // Example: value "7", state 2, enabled and not checked prints
            // {GridObject:{wartosc:7,state:2,enabled:1,checked:0}}.
            return "{GridObject:{" +
                    "wartosc:" + value +
                    ",state:" + state +
                    ",enabled:" + (enabled?1:0) +
                    ",checked:" + (checked?1:0) +
                    '}'+
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeInt(state);
            dest.writeInt(enabled?1:0);
            dest.writeInt(checked?1:0);
        }

        /**
         * Reads in writeToParcel's order; checked is final, so it can only be set here or in the
         * other constructor.
         */
        public GridObject(Parcel in) {
            value = in.readString();
            state = in.readInt();
            enabled = in.readInt()==1;
            checked = in.readInt()==1;
        }

        public static final Creator<GridObject> CREATOR = new Creator<GridObject>() {
            @Override
            public GridObject createFromParcel(Parcel in) {
                return new GridObject(in);
            }

            @Override
            public GridObject[] newArray(int size) {
                return new GridObject[size];
            }
        };
    }
