/*
 * Shared constants, built once in the static block when the class is first used: number and date
 * formats, reference calendars, the names of three result enum constants, lookup tables between
 * string resource ids and language or storage codes, a fixed download path and two patterns for
 * colon-separated message headers. Each id-to-code table has a code-to-id partner holding the same
 * pairs in reverse, so an entry added to one must be added to the other as well.
 */
package com.pl.kstelm.gramwlotka.util;

import android.util.SparseArray;

import androidx.annotation.StringRes;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.ErrorMessage;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CommonVariables {

    /**
     * Whole numbers grouped by thousands with a space, so 1234567 prints as "1 234 567"; the
     * pattern allows no fraction digits, so fractions are rounded with DecimalFormat's default
     * half-even mode.
     */
    public static final DecimalFormat groupingFormat;
    /**
     * Always two decimals with a comma and space grouping: 1234.5 prints as "1 234,50", and 0.5
     * prints as "0,50" because of the 0 before the point.
     */
    public static final DecimalFormat decimalFormat;
    /**
     * name() returns the declared name of the enum constant, so these fields hold constant names
     * as plain strings.
     */
    public static final String okStatusName;
    public static final String failedStatusName;
    public static final SimpleDateFormat dateFormat;
    public static final SimpleDateFormat dateTimeFormat;
    public static final SimpleDateFormat dateMinuteFormat;

    public static final Calendar calendarApril2014;
    public static final Calendar calendarJune2016;
    public static final Calendar historicCalendar;
    @StringRes
    public static final int[] stringResIds = new int[] {
            R.string.main_pilka, R.string.main_motory, R.string.main_siatkowka, R.string.main_eskoki,
            R.string.main_boks, R.string.main_mma, R.string.main_koszykowka
    };

    // language

    public static final SparseArray<String> languageById;
    /**
     * Reverse of languageById: it maps a language code back to its label resource id.
     */
    public static final Map<String, Integer> languageIdByCode;

    // storage

    public static final SparseArray<String> storageNameById;
    /**
     * Reverse of storageNameById: it maps a storage name back to its label resource id.
     */
    public static final Map<String, Integer> storageIdByName;

    public static final String extSdCardDownloadPath;

    public static final int[] codeTableA = { 609, 597, 597, 599, 597, 602, 601, 601, 655, 612, 666, 599, 666, 666, 616, 612, 614, 597, 604, 616, 612, 613, 667, 601, 610, 596, 599, 618, 616, 666, 604, 612, 594, 610, 605, 616, 602, 599, 597, 602, 606, 597, 616, 598, 667, 668, 601, 616, 605, 599, 666, 614, 616, 616, 614, 666, 599, 603, 616, 610, 668, 608, 610, 598, 599, 612, 616, 613, 604, 618, 594, 666, 605, 616, 602, 606, 597 };
    public static final int[] codeTableB = { 610, 616, 599, 606, 616, 597, 604, 602, 594, 605 };
    public static final int[] codeTableC = { 592, 613, 665, 599, 596, 665, 631, 594, 601, 677, 616, 677 };
    public static final int[] codeTableD = { 642, 659, 599, 606, 659, 597, 604, 602, 680, 664, 626 };
    public static final int[] codeTableE = { 612, 593, 609, 598, 613, 659, 593, 614, 596, 611, 658, 665, 663, 591, 664 };
    public static final int[] codeTableF = { 615, 614, 608, 601, 664, 608, 596, 600, 661, 593, 603, 594, 661, 665, 600 };

    public static final String couponStatusName;

    public static String pushUserName = null;
    public static String pushPassword = null;

    /**
     * Groups 1 and 2 stop at the next colon, while group 3 takes the rest with colons included, so
     * "INFO:a:b:c:d" yields "a", "b" and "c:d".
     */
    public static final Pattern infoMessagePattern = Pattern.compile("^INFO:([^:]*):([^:]*):(.*)$");
    /**
     * The same three groups after an "I:" prefix; an "INFO:" line does not match here because the
     * second character must be a colon.
     */
    public static final Pattern messagePattern = Pattern.compile("^I:([^:]*):([^:]*):(.*)$");

    static {
        // Separate symbol objects are used because the second format also changes the decimal
        // separator.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        groupingFormat = new DecimalFormat("###,###", decimalFormatSymbols);

        decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormat = new DecimalFormat("###,##0.00", decimalFormatSymbols);

        okStatusName = ErrorMessage.RESULT_TYPE.OK.name();
        failedStatusName = ErrorMessage.RESULT_TYPE.FAILED.name();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd, HH:mm");

        // Calendar months count from zero, so 3 is April and 5 is June; both dates start at
        // midnight in the default time zone.
        calendarApril2014 = new GregorianCalendar(2014, 3, 14, 0, 0, 0);
        calendarJune2016 = new GregorianCalendar(2016, 5, 7, 0, 0, 0);

        historicCalendar = GregorianCalendar.getInstance();
        // Month 6 is July. This six-argument set does not touch the millisecond field, which keeps
        // the value it had when getInstance was called.
        historicCalendar.set(1776, 6, 4, 0, 0, 1);

        // language
        languageById = new SparseArray<>();
        languageById.append(R.string.lang_nothing, "");
        languageById.append(R.string.lang_polish, "pl");

        languageIdByCode = new HashMap<>();
        languageIdByCode.put("", R.string.lang_nothing);
        languageIdByCode.put("pl", R.string.lang_polish);

        // storage
        storageNameById = new SparseArray<>();
        storageNameById.append(R.string.storageNothing, "");
        storageNameById.append(R.string.googleDrive, "google_drive");
        storageNameById.append(R.string.dropbox, "dropbox");

        storageIdByName = new HashMap<>();
        storageIdByName.put("", R.string.storageNothing);
        storageIdByName.put("google_drive", R.string.googleDrive);
        storageIdByName.put("dropbox", R.string.dropbox);

        // With "/" as the separator this yields /storage/extSdCard/Download/ with a trailing
        // separator, so a file name can be appended directly.
        extSdCardDownloadPath = File.separator + "storage" + File.separator + "extSdCard" + File.separator + "Download" + File.separator;

        // strings

        couponStatusName = ErrorMessage.RESULT_TYPE.ZDUBLOWANY_KUPON.name();
    }
}
