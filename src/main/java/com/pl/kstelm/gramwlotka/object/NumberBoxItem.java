/*
 * Pairs a display text with a NumberBoxCircle.Type and carries both through a parcel as two
 * strings, with the type written as its enum name.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pl.kstelm.gramwlotka.view.NumberBoxCircle;

public class NumberBoxItem implements Parcelable {
	public static final String TAG = "NumberBoxItem";
	
	public String text;
	public NumberBoxCircle.Type type;
	
	public NumberBoxItem(String text, NumberBoxCircle.Type type) {
		super();
		this.text = text;
		this.type = type;
	}
	
	public static final Creator<NumberBoxItem> CREATOR = new Creator<NumberBoxItem>() {

		@Override
		public NumberBoxItem createFromParcel(Parcel source) {
			return new NumberBoxItem(source);
		}

		@Override
		public NumberBoxItem[] newArray(int size) {
			return new NumberBoxItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.text);
		// type must not be null here, because name() is called on it.
		dest.writeString(this.type.name());
	}

	public NumberBoxItem(Parcel src) {
		this.text = src.readString();
		try {
			// valueOf throws IllegalArgumentException for a name with no matching constant. That
			// exception is logged, and type is left null.
			this.type = NumberBoxCircle.Type.valueOf(src.readString());
		}
		catch (IllegalArgumentException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
	}

}
