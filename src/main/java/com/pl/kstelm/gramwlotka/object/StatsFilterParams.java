/*
 * Holds a statistics filter: a game, a sparse array of filters, an enabled flag and a label. All
 * four values travel through a parcel in a fixed order.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class StatsFilterParams implements Parcelable {
	public Gra game;
	public SparseArray filters;
	public boolean enabled;
	public String label;
	public StatsFilterParams() {
		super();
	}

	public static final Parcelable.Creator<StatsFilterParams> CREATOR = new Parcelable.Creator<StatsFilterParams>() {
		public StatsFilterParams createFromParcel(Parcel p) {
			return new StatsFilterParams(p);
		}

		public StatsFilterParams[] newArray(int count) {
			return new StatsFilterParams[count];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match StatsFilterParams(Parcel). game is written with
		// writeParcelable, so it must be a Parcelable or null.
		dest.writeParcelable(this.game, flags);
		// writeSparseArray writes each value with writeValue, so every filter value must be a type
		// that Parcel can write.
		dest.writeSparseArray(filters);
		dest.writeInt(this.enabled ? 1 : 0);
		dest.writeString(this.label);
	}

	public StatsFilterParams(Parcel p) {
		// fields are still null here, so class loaders come from the classes
		this.game = p.readParcelable(Gra.class.getClassLoader());
		this.filters = p.readSparseArray(SparseArray.class.getClassLoader());
		this.enabled = p.readInt() == 1;
		this.label = p.readString();
	}
}
