/*
 * Holds one draw result. It keeps both the raw comma-separated number strings and those strings
 * split into lists. The value constructor and the cursor constructor repeat the same splitting
 * rules, so a change to one has to be made in the other too. formatDate renders the date through
 * the shared CommonVariables formatter.
 */
package com.pl.kstelm.gramwlotka.object;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Wynik {
    public long id;
    public int gameId;
    public Date date;
    public String resultsText;
    public String resultsPlusText;
    public String results2Text;
    public String results2PlusText;
    /**
     * results and resultsPlus start as empty lists, while results2 and results2Plus stay null
     * unless their text is present.
     */
    public List<String> results = new ArrayList<>();
    public List<String> resultsPlus = new ArrayList<>();
    public List<String> results2;
    public List<String> results2Plus;
    public int mainWin;
    public String superChance;
    /**
     * Neither constructor fills this field.
     */
    public LongSparseArray<Wygrana> winnings;

    public Wynik() {
    }

    public Wynik(long id, int gameId, Date date, String resultsText, String resultsPlusText, String results2Text, String results2PlusText, int mainWin, String superChance) {
        this();
        this.id = id;
        this.gameId = gameId;
        this.date = date;
        this.resultsText = resultsText;
        this.resultsPlusText = resultsPlusText;
        if (this.resultsText != null) {
            // Arrays.asList gives a fixed-size list, so adding to it throws
            // UnsupportedOperationException. For example "3,7,12" becomes ["3","7","12"], and an
            // empty string becomes an empty list.
            this.results = Arrays.asList(TextUtils.split(this.resultsText, ","));
        }
        if (this.resultsPlusText != null) {
            this.resultsPlus = Arrays.asList(TextUtils.split(this.resultsPlusText, ","));
        }
        this.results2Text = results2Text;
        this.results2PlusText = results2PlusText;
        // When the second-set text is null, results2 stays null rather than becoming empty.
        if (this.results2Text != null) {
            this.results2 = Arrays.asList(TextUtils.split(this.results2Text, ","));
        }
        if (this.results2PlusText != null) {
            this.results2Plus = Arrays.asList(TextUtils.split(this.results2PlusText, ","));
        }
        this.mainWin = mainWin;
        this.superChance = superChance;
    }

    public Wynik(Cursor cursor) {
        this();
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.gameId = cursor.getInt(cursor.getColumnIndex("gra_id"));
        // termin is treated as milliseconds here. A value of 0 leaves date null, and formatDate
        // then returns an empty string.
        Long term = cursor.getLong(cursor.getColumnIndex("termin"));
        if (term.longValue() != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(term.longValue());
            this.date = calendar.getTime();
        }
        this.resultsText = cursor.getString(cursor.getColumnIndex("wyniki"));
        this.resultsPlusText = cursor.getString(cursor.getColumnIndex("wyniki_plus"));
        if (this.resultsText != null) {
            this.results = Arrays.asList(TextUtils.split(this.resultsText, ","));
        }
        if (this.resultsPlusText != null) {
            this.resultsPlus = Arrays.asList(TextUtils.split(this.resultsPlusText, ","));
        }
        // The second result set is split only when its column is non-null, and otherwise both
        // lists keep their null default.
        this.results2Text = cursor.getString(cursor.getColumnIndex("wyniki2"));
        this.results2PlusText = cursor.getString(cursor.getColumnIndex("wyniki2_plus"));
        if (this.results2Text != null) {
            this.results2 = Arrays.asList(TextUtils.split(this.results2Text, ","));
        }
        if (this.results2PlusText != null) {
            this.results2Plus = Arrays.asList(TextUtils.split(this.results2PlusText, ","));
        }
        this.mainWin = cursor.getInt(cursor.getColumnIndex("glowna_wygrana"));
        this.superChance = cursor.getString(cursor.getColumnIndex("super_szansa"));
    }

    public final String formatDate() {
        // A null date gives an empty string, so callers never receive null.
        return this.date != null ? CommonVariables.dateTimeFormat.format(this.date) : "";
    }
}
