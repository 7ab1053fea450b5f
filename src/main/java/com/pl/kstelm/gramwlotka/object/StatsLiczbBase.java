/*
 * Holds the statistics shared by the per-number stats classes: game, plus flag, occurrence count,
 * gap figures, last occurrence, repetitions and gap history. In the parcel format, -1 marks a null
 * average gap or a null date.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

public class StatsLiczbBase implements Parcelable {

	public int gameId;
	public boolean plus;
	
	public long occurrenceCount;

	public int maxGap;
	public BigDecimal averageGap;
	public int currentGap;
	public Date lastOccurrence;

	public int repetitions;
	public Date lastRepeat;

	public String gapHistory;

	public StatsLiczbBase() {
		super();
	}

	/**
	 * Subclasses declare their own CREATOR, so a parcel is read back through the subclass's
	 * constructor.
	 */
	public static Parcelable.Creator<StatsLiczbBase> CREATOR = new Parcelable.Creator<StatsLiczbBase>() {

		@Override
		public StatsLiczbBase createFromParcel(Parcel source) {
			return new StatsLiczbBase(source);
		}

		@Override
		public StatsLiczbBase[] newArray(int size) {
			return new StatsLiczbBase[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.gameId);
		dest.writeByte((byte)(this.plus ? 1 : 0));
		dest.writeLong(this.occurrenceCount);
		dest.writeInt(this.maxGap);

		dest.writeDouble(this.averageGap != null ? this.averageGap.doubleValue() : -1.0);
		dest.writeInt(this.currentGap);

		dest.writeLong(this.lastOccurrence != null ? this.lastOccurrence.getTime() : -1L);

		dest.writeInt(this.repetitions);
		dest.writeLong(this.lastRepeat != null ? this.lastRepeat.getTime() : -1L);

		dest.writeString(this.gapHistory);
	}

	/**
	 * Reads in exactly the write order. For example, 2.5 becomes an averageGap of 2.5, while -1.0
	 * becomes null.
	 */
	public StatsLiczbBase(Parcel src) {
		this.gameId = src.readInt();
		this.plus = src.readByte() == 1;

		this.occurrenceCount = src.readLong();
		this.maxGap = src.readInt();

		double d = src.readDouble();
		this.averageGap = d != -1.0 ? BigDecimal.valueOf(d) : null;
		this.currentGap = src.readInt();

		long l = src.readLong();
		this.lastOccurrence = l != -1L ? new Date(l) : null;

		this.repetitions = src.readInt();
		l = src.readLong();
		this.lastRepeat = l != -1L ? new Date(l) : null;

		this.gapHistory = src.readString();
	}

}
