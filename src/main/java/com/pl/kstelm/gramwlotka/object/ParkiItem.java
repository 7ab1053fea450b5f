/*
 * Holds statistics for a pair of numbers: the two numbers, a last-occurrence value and an
 * occurrence count. An item is built from a cursor row or a parcel, and toString gives a readable
 * form.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ParkiItem implements Parcelable {
	public int number1;
	public int number2;
	/**
	 * These are boxed Longs, but writeToParcel unboxes them, so they must be non-null. Both
	 * constructors set them.
	 */
	public Long lastOccurrence;
	public Long occurrenceCount;
	
	public static final Creator<ParkiItem> CREATOR = new Creator<ParkiItem>() {

		public ParkiItem createFromParcel(Parcel p) {
			return new ParkiItem(p);
		}

		public ParkiItem[] newArray(int count) {
			return new ParkiItem[count];
		}
	};

	/**
	 * This constructor is private, so a parcel is turned into an item only through CREATOR. The
	 * read order mirrors writeToParcel.
	 */
	private ParkiItem(Parcel p) {
		this.number1 = p.readInt();
		this.number2 = p.readInt();
		this.lastOccurrence = p.readLong();
		this.occurrenceCount = p.readLong();
	}
	
	public ParkiItem(Cursor c) {
		this.number1 = c.getInt(c.getColumnIndex("liczba1"));
		this.number2 = c.getInt(c.getColumnIndex("liczba2"));

		this.lastOccurrence = c.getLong(c.getColumnIndex("wyst_ost"));
		this.occurrenceCount = c.getLong(c.getColumnIndex("ilosc_wystapien"));
	}
	
	@Override
	public String toString() {
		// For numbers 3 and 7, the text starts "{ParkiItem:{liczba1:3,liczba2:7,".
		return "{ParkiItem:{liczba1:"+number1+",liczba2:"+number2+",dataOstWystapienia:"+lastOccurrence+",iloscWystapien:"+occurrenceCount+"}}";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.number1);
		dest.writeInt(this.number2);
		dest.writeLong(this.lastOccurrence);
		dest.writeLong(this.occurrenceCount);
	}
}
