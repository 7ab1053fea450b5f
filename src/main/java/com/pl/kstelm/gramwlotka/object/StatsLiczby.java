/*
 * Adds the drawn number to the base statistics. Values come from a cursor row or a parcel, and the
 * parcel holds the base fields first with the number appended at the end.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

public class StatsLiczby extends StatsLiczbBase {
	public int number;

	public StatsLiczby() {
		super();
	}

	public static final Parcelable.Creator<StatsLiczby> CREATOR = new Parcelable.Creator<StatsLiczby>() {
		@Override
		public StatsLiczby createFromParcel(Parcel source) {
			return new StatsLiczby(source);
		}

		@Override
		public StatsLiczby[] newArray(int size) {
			return new StatsLiczby[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing the base fields first keeps the order that StatsLiczby(Parcel) reads after
		// super(src).
		super.writeToParcel(dest, flags);

		dest.writeInt(this.number);
	}

	/**
	 * The implicit super() leaves the base fields at their defaults until they are read below.
	 */
	public StatsLiczby(Cursor c) {
		this.gameId = c.getInt(c.getColumnIndex("gra_id"));
		this.plus = c.getInt(c.getColumnIndex("plus")) == 1;
		this.number = c.getInt(c.getColumnIndex("liczba"));

		this.occurrenceCount = c.getLong(c.getColumnIndex("ilosc_wystapien"));
		
		this.maxGap = c.getInt(c.getColumnIndex("odstep_max"));
		// Read from the cursor, averageGap is never null, so it is never written as the -1.0
		// marker.
		this.averageGap = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("odstep_sredni")));
		this.currentGap = c.getInt(c.getColumnIndex("odstep_obecny"));

		// timestamps are stored in seconds
		if (c.getLong(c.getColumnIndex("wyst_ost")) != 0L)
			this.lastOccurrence = new Date(c.getLong(c.getColumnIndex("wyst_ost")) * 1000L);

		this.repetitions = c.getInt(c.getColumnIndex("powtorzenia"));

		// A stored 0 means no repeat and leaves lastRepeat null. For example, 5 becomes new
		// Date(5000).
		if (c.getLong(c.getColumnIndex("powt_ost")) != 0L)
			this.lastRepeat = new Date(c.getLong(c.getColumnIndex("powt_ost")) * 1000L);

		this.gapHistory = c.getString(c.getColumnIndex("odstep_h"));
	}

	public StatsLiczby(Parcel src) {
		// The base constructor consumes the base fields first, so the next int read is the number.
		super(src);
		
		this.number = src.readInt();
	}

}
