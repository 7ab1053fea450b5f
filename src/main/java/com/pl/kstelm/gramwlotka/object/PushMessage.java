/*
 * Models a push message with a title, an optional message text, an id and an optional link. Fields
 * come from raw JSON text through parseJson or from a JSONObject through applyJson, and the
 * message can cross a parcel.
 */
package com.pl.kstelm.gramwlotka.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Parcelable {

	public final String tag = PushMessage.class.getSimpleName();

	@NonNull
	public String title = "";
	@Nullable
	public String message = null;
	public int id = 0;
	@Nullable
	public String link = null;

	public PushMessage() {
		super();
	}

	/**
	 * If the text is not valid JSON, the error is logged and the fields keep their current values.
	 */
	public void parseJson(String raw) {
		try {
			JSONObject json = new JSONObject(raw);
			this.applyJson(json);
		}
		catch (JSONException e) {
			Log.w(this.tag, e.getLocalizedMessage());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.message);
		dest.writeInt(this.id);
		dest.writeString(this.link);
	}

	public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
		@Override
		public PushMessage createFromParcel(Parcel src) {
			return new PushMessage(src);
		}

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}
	};

	/**
	 * A null object changes nothing. Otherwise every field is overwritten, and a missing key
	 * resets it to its default: an empty title, a null message, id 0 and a null link.
	 */
	public final void applyJson(@Nullable JSONObject json) {
		if (json != null) {
			this.title = json.optString("title", "");
			this.message = json.optString("msg", null);
			this.id = json.optInt("id", 0);
			this.link = json.optString("link", null);
		}
	}

	public PushMessage(Parcel src) {
		this.title = src.readString();
		this.message = src.readString();
		this.id = src.readInt();
		this.link = src.readString();
	}
}
