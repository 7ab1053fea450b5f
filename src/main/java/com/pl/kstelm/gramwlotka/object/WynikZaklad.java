/*
 * Holds how one coupon bet scored against one draw result: hit strings and prize degrees for four
 * result sets, plus the prize amount. It is loaded from a cursor row. toJson exports it as a flat
 * JSON object that uses the Polish key names.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;

import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WynikZaklad {
    public long id;
    /**
     * date holds epoch milliseconds and is wrapped directly in new Date in toJson.
     */
    public long date;
    public long couponBetId;
    public long resultId;
    public String hits;
    public String hitsPlus;
    public String hits2;
    public String hits2Plus;
    public int degree;
    public int degreePlus;
    public int degree2;
    public int degree2Plus;
    /**
     * prize starts at zero so that an object built with the empty constructor still exports a
     * kwota value.
     */
    public BigDecimal prize = BigDecimal.ZERO;

    public WynikZaklad() {
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            // The timestamp goes through the shared CommonVariables formatter and is exported as
            // text, not as a number.
            jsonObject.put("termin", CommonVariables.dateTimeFormat.format(new Date(date)));
            jsonObject.put("kuponZakladId", couponBetId);
            jsonObject.put("wynikId", resultId);
            // JSONObject.put with a null value removes the key, so any null hit string is simply
            // absent from the output.
            jsonObject.put("trafione", hits);
            jsonObject.put("trafionePlus", hitsPlus);
            jsonObject.put("trafione2", hits2);
            jsonObject.put("trafione2Plus", hits2Plus);
            jsonObject.put("stopien", degree);
            jsonObject.put("stopienPlus", degreePlus);
            jsonObject.put("stopien2", degree2);
            jsonObject.put("stopien2Plus", degree2Plus);
            // A null prize leaves kwota out entirely, and the amount is written as a double.
            if (prize != null) {
                jsonObject.put("kwota", prize.doubleValue());
            }
        } catch (JSONException e) {
            // On failure the caller gets an empty string instead of partial JSON.
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }

    public WynikZaklad(Cursor cursor) {
        this();
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.date = cursor.getLong(cursor.getColumnIndex("termin"));
        this.couponBetId = cursor.getLong(cursor.getColumnIndex("kupon_zaklad_id"));
        this.resultId = cursor.getLong(cursor.getColumnIndex("wynik_id"));
        this.hits = cursor.getString(cursor.getColumnIndex("trafione"));
        this.hitsPlus = cursor.getString(cursor.getColumnIndex("trafione_plus"));
        this.hits2 = cursor.getString(cursor.getColumnIndex("trafione2"));
        this.hits2Plus = cursor.getString(cursor.getColumnIndex("trafione2_plus"));
        this.degree = cursor.getInt(cursor.getColumnIndex("stopien"));
        this.degreePlus = cursor.getInt(cursor.getColumnIndex("stopien_plus"));
        this.degree2 = cursor.getInt(cursor.getColumnIndex("stopien2"));
        this.degree2Plus = cursor.getInt(cursor.getColumnIndex("stopien2_plus"));
        // The stored double is converted through its decimal string form, so 25.5 becomes 25.5
        // exactly.
        this.prize = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("wygrana_kwota")));
    }
}
