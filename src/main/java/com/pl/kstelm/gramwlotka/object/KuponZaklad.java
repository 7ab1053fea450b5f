/*
 * Models one bet line of a coupon: the chosen values and special values as comma-separated text,
 * plus options, a count and two amounts. A bet is built from explicit values, from a cursor row or
 * from a parcel. The getters split the stored text into separate values.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class KuponZaklad implements Parcelable {

	public long id;
	public long couponId;
	public String values;
	public String specialValues;
	public boolean plusOption;
	public int stakeOption;
	public int numberCount;

	public BigDecimal sumAmount;
	public BigDecimal price;

	public KuponZaklad() {}
	
	public final String[] getValues() {
		// Splits on commas and any whitespace around them, so "1, 2 ,3" gives ["1","2","3"]. A
		// null field returns null instead of an array.
		return this.values != null ? this.values.split("\\s*,\\s*") : null;
	}

	public final String[] getSpecialValues() {
		return this.specialValues != null ? this.specialValues.split("\\s*,\\s*") : null;
	}

	public static final Creator<KuponZaklad> CREATOR = new Creator<KuponZaklad>() {
		public KuponZaklad createFromParcel(Parcel p) {
			return new KuponZaklad(p);
		}

		public KuponZaklad[] newArray(int size) {
			return new KuponZaklad[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.couponId);
		dest.writeString(this.values);
		dest.writeString(this.specialValues);
		dest.writeInt(this.plusOption ? 1 : 0);
		dest.writeInt(this.stakeOption);
		dest.writeInt(this.numberCount);
		dest.writeDouble(this.sumAmount != null ? this.sumAmount.doubleValue() : 0.0);
		dest.writeDouble(this.price != null ? this.price.doubleValue() : 0.0);
	}

	public KuponZaklad(long id, long couponId, String values, String specialValues, boolean plusOption, int stakeOption, int numberCount) {
		// Passes null amounts, so sumAmount and price stay null.
		this(id, couponId, values, specialValues, plusOption, stakeOption, numberCount, null, null);
	}
	public KuponZaklad(long id, long couponId, String values, String specialValues, boolean plusOption, int stakeOption, int numberCount, BigDecimal sumAmount, BigDecimal price) {
		this.id = id;
		this.couponId = couponId;
		this.values = values;
		this.specialValues = specialValues;
		this.plusOption = plusOption;
		this.stakeOption = stakeOption;
		this.numberCount = numberCount;
		// A null argument skips the assignment, and the field keeps its default of null.
		if (sumAmount != null) this.sumAmount = sumAmount;
		if (price != null) this.price = price;
	}
	public KuponZaklad(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.couponId = c.getLong(c.getColumnIndex("kupon_id"));
		this.plusOption = c.getInt(c.getColumnIndex("opcja_plus")) == 1;

		this.values = c.getString(c.getColumnIndex("wartosc"));
		this.specialValues = c.getString(c.getColumnIndex("wartosc_special"));
		this.stakeOption = c.getInt(c.getColumnIndex("opcja_stawka"));
		this.numberCount = c.getInt(c.getColumnIndex("ile_liczb"));
		this.sumAmount = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("suma_kwota")));
		this.price = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("zaklad_cena")));
		// Adds a space after each comma, so "1,2,3" becomes "1, 2, 3". The split in getValues
		// still yields the same pieces.
		if (this.values != null) this.values = this.values.replaceAll(",", ", ");
	}
	public KuponZaklad(Parcel p) {
		this.id = p.readLong();
		this.couponId = p.readLong();
		this.values = p.readString();
		this.specialValues = p.readString();
		this.plusOption = p.readInt() == 1;
		this.stakeOption = p.readInt();
		this.numberCount = p.readInt();
		this.sumAmount = BigDecimal.valueOf(p.readDouble());
		this.price = BigDecimal.valueOf(p.readDouble());
	}
}
