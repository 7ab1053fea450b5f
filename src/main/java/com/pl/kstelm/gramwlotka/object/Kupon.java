/*
 * Models a coupon: game id, play count, three dates, stake and plus options, crossings, amounts, a
 * super-chance value and a map of bet items. A coupon is built from explicit values, from the
 * current row of a database cursor, or from a parcel. The bet map starts empty in every
 * constructor and is filled only by loadBets from a second cursor. toJson writes the coupon fields
 * and the bets into one JSON string. The parcel round trip carries the coupon fields but not the
 * bets.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kupon implements Parcelable {

	public long couponId;
	public int gameId;
	public int gameCount;
	public Date createdDate;
	public @Nullable Date gameDate;
	public @Nullable Date gameDateTo;
	public int plusOption;
	public int stakeOption;
	public int crossings;
	public BigDecimal totalAmount;
	public BigDecimal price;
	public String superChance;

	public BigDecimal superChanceAmount;

	/**
	 * Keyed by the "_id" column of each bet row in loadBets. Because the field is final, it is
	 * only ever cleared and refilled in place.
	 */
	public final SparseArray<ZakladItem> bets;
	
	public Kupon() {
		this.bets = new SparseArray<>();
	}

	/**
	 * Sets the defaults for a fresh coupon: one game, stake option 1, no plus option and zero
	 * amounts. gameId, the game dates, crossings, superChance and the bets are left as they are.
	 * It returns this so calls can be chained.
	 */
	public Kupon reset() {
		this.gameCount = 1;
		this.createdDate = new Date();
		this.stakeOption = 1;
		this.plusOption = 0;
		this.totalAmount = BigDecimal.ZERO;
		this.price = BigDecimal.ZERO;
		this.superChanceAmount = BigDecimal.ZERO;
		return this;
	}

	/**
	 * Returns the JSON text, or an empty string if a JSONException is thrown. Null dates and null
	 * amounts are left out rather than written as null, and each BigDecimal is written as a
	 * double.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("id", couponId);
			json.put("graId", gameId);
			json.put("iloscGier", gameCount);
			if (createdDate != null)
				json.put("dataUtworzenia", CommonVariables.dateTimeFormat.format(createdDate));
			if (gameDate != null)
				json.put("dataGra", CommonVariables.dateTimeFormat.format(gameDate));
			if (gameDateTo != null)
				json.put("dataGraDo", CommonVariables.dateTimeFormat.format(gameDateTo));

			if (bets != null) {
				final int betsSize = bets.size();
				if (betsSize > 0) {
					// This local array shadows the field, so the loop reads the items through
					// this.bets.
					JSONArray bets = new JSONArray();
					JSONObject bet;
					ZakladItem z;
					// Walking by index with keyAt visits the bets in ascending key order, since
					// SparseArray keeps its keys sorted.
					for (int b = 0; b < betsSize; ++b) {
						bet = new JSONObject();
						z = this.bets.get(this.bets.keyAt(b));
						bet.put("id", z.id);
						bet.put("wartosc", z.value);
						bet.put("wartoscSpecial", z.specialValue);
						if (z.betPrice != null)
							bet.put("cena", z.betPrice.doubleValue());
						if (z.sumAmount != null)
							bet.put("sumaKwota", z.sumAmount.doubleValue());
						bets.put(bet);
					}
					json.put("zaklady", bets);
				}
			}

			json.put("opcjaStawka", stakeOption);
			json.put("opcjaPlus", plusOption);
			json.put("skreslenia", crossings);
			if (totalAmount != null)
				json.put("sumaKwota", totalAmount.doubleValue());
			if (price != null)
				json.put("cena", price.doubleValue());
			// With org.json, putting a null value removes the key, so a null superChance leaves
			// "superSzansa" out of the output.
			json.put("superSzansa", superChance);
			if (superChanceAmount != null)
				json.put("sumaKwotaSuperSzansa", superChanceAmount.doubleValue());

			return json.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
	public static final Creator<Kupon> CREATOR = new Creator<Kupon>() {
		public Kupon createFromParcel(Parcel p) {
			return new Kupon(p);
		}

		public Kupon[] newArray(int count) {
			return new Kupon[count];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.couponId);
		dest.writeInt(this.gameId);
		dest.writeInt(this.gameCount);
		dest.writeLong(this.createdDate != null ? this.createdDate.getTime() : 0L);
		dest.writeLong(this.gameDate != null ? this.gameDate.getTime() : 0L);
		dest.writeLong(this.gameDateTo != null ? this.gameDateTo.getTime() : 0L);
		dest.writeInt(this.stakeOption);
		dest.writeInt(this.plusOption);
		dest.writeInt(this.crossings);
		dest.writeDouble(this.totalAmount != null ? this.totalAmount.doubleValue() : 0.0);
		dest.writeDouble(this.price != null ? this.price.doubleValue() : 0.0);
		dest.writeString(this.superChance);
		dest.writeDouble(this.superChanceAmount != null ? this.superChanceAmount.doubleValue() : 0.0);
	}

	/**
	 * totalAmount, superChanceAmount, crossings and couponId are not set here, so the amounts stay
	 * null and toJson leaves them out.
	 */
	public Kupon(int gameId, int gameCount, Date createdDate, @Nullable Date gameDate, @Nullable Date gameDateTo, int plusOption, int stakeOption, BigDecimal coupvonPrice, String superChance) {
		this();
		this.gameId = gameId;
		this.gameCount = gameCount;
		this.createdDate = createdDate;
		this.gameDate = gameDate;
		this.gameDateTo = gameDateTo;
		this.plusOption = plusOption;
		this.stakeOption = stakeOption;
		this.price = coupvonPrice;
		this.superChance = superChance;
	}

	/**
	 * Does nothing if the cursor is null or closed. Otherwise it clears the map and adds one
	 * ZakladItem per row, keyed by the int "_id"; if two rows share an id, the later one replaces
	 * the earlier. The cursor is left past its last row and is not closed here.
	 */
	public void loadBets(Cursor c) {
		if (c == null || c.isClosed()) return;
		this.bets.clear();

		if (c.moveToFirst()) {
			do {
				this.bets.put(c.getInt(c.getColumnIndex("_id")), new ZakladItem(c));
			} while (c.moveToNext());
		}
	}

	/**
	 * Reads the row at the cursor's current position without moving the cursor. The bets stay
	 * empty until loadBets is called.
	 */
	public Kupon(Cursor c) {
		this();
		this.couponId = c.getInt(c.getColumnIndex("_id"));
		this.gameId = c.getInt(c.getColumnIndex("gra_id"));
		this.gameCount = c.getInt(c.getColumnIndex("ilosc_gier"));

		// The date columns hold epoch milliseconds, and 0 means unset. For example, termin = 0
		// leaves createdDate null.
		Long mills = c.getLong(c.getColumnIndex("termin"));
		if (mills != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mills);
			this.createdDate = calendar.getTime();
		}

		mills = c.getLong(c.getColumnIndex("termin_gra"));
		if (mills != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mills);
			this.gameDate = calendar.getTime();
		}

		mills = c.getLong(c.getColumnIndex("termin_gra_do"));
		if (mills != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(mills);
			this.gameDateTo = calendar.getTime();
		}

		this.stakeOption = c.getInt(c.getColumnIndex("opcja_stawka"));
		this.plusOption = c.getInt(c.getColumnIndex("opcja_plus"));
		this.crossings = c.getInt(c.getColumnIndex("skreslenia"));
		// BigDecimal.valueOf(double) goes through Double.toString, so a stored 2.5 becomes 2.5
		// with scale 1.
		this.totalAmount = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("suma_kwota")));
		this.price = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("kupon_cena")));
		this.superChance = c.getString(c.getColumnIndex("super_szansa"));
		this.superChanceAmount = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("suma_kwota_ss")));
	}

	public Kupon(Parcel p) {
		this.couponId = p.readLong();
		this.gameId = p.readInt();
		this.gameCount = p.readInt();
		// A createdDate written as 0L arrives as the epoch here, not as null; the game dates
		// written as 0L come back as null.
		this.createdDate = new Date(p.readLong());
		long mills = p.readLong();
		this.gameDate = mills != 0L ? new Date(mills) : null;
		mills = p.readLong();
		this.gameDateTo = mills != 0L ? new Date(mills) : null;
		this.stakeOption = p.readInt();
		this.plusOption = p.readInt();
		this.crossings = p.readInt();
		this.totalAmount = BigDecimal.valueOf(p.readDouble());
		this.price = BigDecimal.valueOf(p.readDouble());
		this.superChance = p.readString();
		// The final bets field must be assigned here because this constructor does not call
		// this().
		this.bets = new SparseArray<>();
		this.superChanceAmount = BigDecimal.valueOf(p.readDouble());
	}
}
