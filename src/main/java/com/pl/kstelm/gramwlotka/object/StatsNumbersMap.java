/*
 * Pairs a number with its count and an optional repeat count, and carries all three through a
 * parcel.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;

public class StatsNumbersMap implements Parcelable {
	public int number;
	public long count;
	public Integer repeats;

	public StatsNumbersMap() {
		// Starts with number 0, count 0 and repeats null.
		this(0, 0L);
	}

	public static final Parcelable.Creator<StatsNumbersMap> CREATOR = new Parcelable.Creator<StatsNumbersMap>() {
		public StatsNumbersMap createFromParcel(Parcel p) {
			return new StatsNumbersMap(p);
		}

		public StatsNumbersMap[] newArray(int count) {
			return new StatsNumbersMap[count];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.number);
		dest.writeLong(this.count);
		// repeats may still be null, so it is written as a value.
		dest.writeValue(this.repeats);
	}

	public StatsNumbersMap(int number, long count) {
		this.number = number;
		this.count = count;
	}
	public StatsNumbersMap(Parcel p) {
		this.number = p.readInt();
		this.count = p.readLong();
		// readValue gives back null when null was written, so a null repeats survives the round
		// trip.
		this.repeats = (Integer) p.readValue(Integer.class.getClassLoader());
	}
}
