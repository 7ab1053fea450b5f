package com.pl.kstelm.gramwlotka.sqlite;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.object.GraWersja;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ObjectUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Draw days are Calendar.DAY_OF_WEEK numbers as strings, Sunday = "1" to Saturday = "7". They are
 * matched exactly, so entries must not carry spaces. Each hour is joined to the formatted date,
 * with ":00" appended, before parsing.
 */
public class GlobalUtils {
    public static final String TAG = GlobalUtils.class.getSimpleName();

    /**
     * Gets the draw timestamp reached after counting a number of draws from startTimestamp
     *
     * @param startTimestamp   time to start counting from
     * @param skips            number of draws to count
     * @param gra_jakie_dni    days of draws for specified game
     * @param gra_hour_str     hours of draws for specified game
     * @param gra_wersja_items cached array of versions
     * @return time of draw after counting draws
     */
    public static long getNthDrawTimeAfter(final long startTimestamp, final int skips, @NonNull String gra_jakie_dni, @NonNull String gra_hour_str, @NonNull LinkedList<GraWersja> gra_wersja_items) {
        // A skips of 0 or 1 returns startTimestamp unchanged. Otherwise draws at or after
        // startTimestamp are counted, and the start itself counts if it is a draw. Example: days
        // "3,5,7" with one hour, start at Tuesday's draw, skips 3 gives Tuesday, Thursday,
        // Saturday, so Saturday's draw is returned.
        if (skips <= 1) return startTimestamp;

        final boolean noVersioning = ObjectUtils.isEmpty(gra_wersja_items);
        // helper variables
        int dayCount = skips;
        long tmpTimestamp = startTimestamp;
        int idleDays = 0;
        boolean versionPending = false;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Sunday = 1, Monday = 2, Tuesday = 3...
        // Back to the exact start time. The version check compares this full time, while only the
        // date part feeds the draw strings.
        calendar.setTimeInMillis(startTimestamp);

        // convert hours to array
        String[] hours = gra_hour_str.split(",");
        List<String> gra_jakie_dni_arr = Arrays.asList(gra_jakie_dni.split(","));

        do {
            if (!noVersioning) {
                long checkTimestamp = calendar.getTimeInMillis();
                versionPending = false;
                // Every version whose change time is at or before the checked time overwrites the
                // schedule, so the last such item in list order wins. With items in ascending
                // change time, that is the newest applicable one.
                for (GraWersja wersja : gra_wersja_items) {
                    if (checkTimestamp >= wersja.getChangeTimeMillis()) {
                        hours = wersja.getHoursArray();
                        gra_jakie_dni_arr = wersja.getDaysList();
                    } else {
                        versionPending = true;
                    }
                }
            }

            // continue if current day is in draw days
            if (gra_jakie_dni_arr.contains(dayOfWeek + "")) {
                idleDays = 0;
                String calendarDate = CommonVariables.dateFormat.format(calendar.getTime());

                // for each hour check if timestamp is greater than startTimestamp
                for (final String hour : hours) {
                    String datetime = calendarDate + " " + hour + ":00";
                    try {
                        tmpTimestamp = CommonVariables.dateTimeFormat.parse(datetime).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Hours earlier than the start on the first day are not counted.
                    if (tmpTimestamp >= startTimestamp)
                        dayCount--;

                    // if timestamp is valid draw time return timestamp
                    if (dayCount < 1) {
                        return tmpTimestamp;
                    }
                }
            }
            // move to next day (Sunday=1 goes to Monday=2)
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dayOfWeek++;
            while (dayOfWeek > 7) { // if dayOfWeek is greater than 7 reset to first day of week
                dayOfWeek -= 7;
            }
            idleDays++;
        } while (dayCount > 0 && (idleDays <= 7 || versionPending));

        // invalid timestamp
        return tmpTimestamp;
    }

    /**
     * Counts draws between two timestamps and returns the count only if it is on the allowed list
     *
     * @param time1               first timestamp
     * @param time2               second timestamp
     * @param jakie_dni           days of draws separated by comma
     * @param gra_hour_str        hours of draws separated by comma
     * @param numery_zakladow_arr allowed counts separated by comma
     * @param gra_wersja_items    cached array of versions
     * @return number of draws, or 1 if it is not allowed or cannot be calculated
     */
    public static int countDrawsInRangeByNumber(final long time1, final long time2, @NonNull String jakie_dni, @NonNull String gra_hour_str, @NonNull String numery_zakladow_arr, @NonNull LinkedList<GraWersja> gra_wersja_items) {
        // Equal timestamps count as one draw, not zero.
        if (time1 == time2) return 1;
        final long minTimestamp, maxTimestamp;
        // Argument order does not matter; the pair is sorted into min and max.
        if (time1 > time2) {
            minTimestamp = time2;
            maxTimestamp = time1;
        } else {
            minTimestamp = time1;
            maxTimestamp = time2;
        }
        final boolean noVersioning = ObjectUtils.isEmpty(gra_wersja_items);

        // helper variables
        int counter = 0;
        int dayCounter = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minTimestamp);
        // Hour and minute are kept, so the version check uses the range start's time of day. Only
        // the date part is formatted below.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Sunday = 1, Monday = 2, Tuesday = 3...

        // Allowed counts are compared as text, so "5" matches a count of 5 but " 5" does not.
        ArrayList<String> ilosc_zakladow_arr = new ArrayList<>(Arrays.asList(numery_zakladow_arr.split(",")));

        // convert hours to array
        String[] hours = gra_hour_str.split(",");
        List<String> gra_jakie_dni_arr = Arrays.asList(jakie_dni.split(","));

        do {
            if (!noVersioning) {
                long checkTimestamp = calendar.getTimeInMillis();
                for (GraWersja wersja : gra_wersja_items) {
                    if (checkTimestamp >= wersja.getChangeTimeMillis()) {
                        hours = wersja.getHoursArray();
                        gra_jakie_dni_arr = wersja.getDaysList();
                    }
                }
            }

            // continue if current day is in draw days
            if (gra_jakie_dni_arr.contains(dayOfWeek + "")) {
                String calendarDate = CommonVariables.dateFormat.format(calendar.getTime());

                // for each hour check if timestamp is between time1 and time2
                for (String hour : hours) {
                    String datetime = calendarDate + " " + hour + ":00";
                    long timestamp;
                    try {
                        timestamp = CommonVariables.dateTimeFormat.parse(datetime).getTime();
                        // A draw inside [min, max] is counted. The first draw at or after max ends
                        // the scan, and it is counted only if it equals max. Example: one draw a
                        // day, min an hour before Monday's draw, max exactly Wednesday's draw.
                        // That gives Monday, Tuesday and Wednesday, so counter is 3. It is
                        // returned only if "3" is in the allowed list, otherwise 1.
                        if (timestamp >= minTimestamp) {
                            if (timestamp <= maxTimestamp) {
                                counter++;
                            }
                            if (timestamp >= maxTimestamp) {
                                if (ilosc_zakladow_arr.contains("" + counter))
                                    return counter;
                                return 1;
                            }
                        }
                    } catch (ParseException e) {
                        // An hour that fails to parse aborts the count with 1.
                        Log.w(TAG, e.getLocalizedMessage());
                        return 1;
                    }
                }
            }
            // move to next day (Sunday=1 goes to Monday=2)
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dayOfWeek++;
            while (dayOfWeek > 7) { // if dayOfWeek is greater than 7 reset to first day of week
                dayOfWeek -= 7;
            }
        } while (dayCounter++ < 365); // set limit to year if something go wrong stop loop

        return 1;
    }

    /**
     * Counts draws between two timestamps
     *
     * @param time1            first timestamp
     * @param time2            second timestamp
     * @param jakie_dni        days of draws separated by comma
     * @param gra_hour_str     hours of draws separated by comma
     * @param gra_wersja_items cached array of versions
     * @return number of draws; 0 when no draw lies between the two timestamps, 1 when they are
     * equal or a draw hour cannot be parsed
     */
    public static int countDrawsInRange(final long time1, final long time2, @NonNull String jakie_dni, @NonNull String gra_hour_str, @NonNull LinkedList<GraWersja> gra_wersja_items) {
        if (time1 == time2) return 1;
        final long minTimestamp, maxTimestamp;
        if (time1 > time2) {
            minTimestamp = time2;
            maxTimestamp = time1;
        } else {
            minTimestamp = time1;
            maxTimestamp = time2;
        }
        final boolean noVersioning = ObjectUtils.isEmpty(gra_wersja_items);

        // helper variables
        int counter = 0;
        int dayCounter = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minTimestamp);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Sunday = 1, Monday = 2, Tuesday = 3...

        // convert hours to array
        String[] hours = gra_hour_str.split(",");
        List<String> gra_jakie_dni_arr = Arrays.asList(jakie_dni.split(","));

        do {
            if (!noVersioning) {
                long checkTimestamp = calendar.getTimeInMillis();
                for (GraWersja wersja : gra_wersja_items) {
                    if (checkTimestamp >= wersja.getChangeTimeMillis()) {
                        hours = wersja.getHoursArray();
                        gra_jakie_dni_arr = wersja.getDaysList();
                    }
                }
            }

            // continue if current day is in draw days
            if (gra_jakie_dni_arr.contains(dayOfWeek + "")) {
                String calendarDate = CommonVariables.dateFormat.format(calendar.getTime());

                // for each hour check if timestamp is between time1 and time2
                for (String hour : hours) {
                    String datetime = calendarDate + " " + hour + ":00";
                    long timestamp;
                    try {
                        timestamp = CommonVariables.dateTimeFormat.parse(datetime).getTime();
                        // Same window rule as countDrawsInRangeByNumber, without the allowed-list
                        // filter. The first draw at or after max returns counter as it stands.
                        if (timestamp >= minTimestamp) {
                            if (timestamp <= maxTimestamp)
                                counter++;
                            if (timestamp >= maxTimestamp)
                                return counter;
                        }
                    } catch (
                            ParseException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        return 1;
                    }
                }
            }
            // move to next day (Sunday=1 goes to Monday=2)
            calendar.add(
                    Calendar.DAY_OF_YEAR, 1);
            dayOfWeek++;
            while (dayOfWeek > 7) // if dayOfWeek is greater than 7 reset to first day of week
            {
                dayOfWeek -= 7;
            }
        } while (dayCounter++ < 500); // limit to 500 days if something go wrong stop loop

        // If the 501-pass limit is reached before max, the partial count is returned, with 0
        // raised to 1.
        if (counter <= 0) {
            return 1;
        }

        return counter;
    }

    /**
     * Returns the first draw at or after fromtime, including one exactly at fromtime. Returns null
     * when none is found within 366 days, when an hour fails to parse, or when days or hours are
     * null or empty and no version replaces them.
     */
    @Nullable
    public static Long getNextDrawTime(final long fromtime, @Nullable String jakie_dni, @Nullable String hour_str, @NonNull LinkedList<GraWersja> gra_wersja_items) {
        final boolean noVersioning = ObjectUtils.isEmpty(gra_wersja_items);
        Calendar calendar = Calendar.getInstance();
        // The calendar keeps fromtime's time of day, but only its date is formatted. Earlier hours
        // on the first day fail the >= check, and the search moves to the next day.
        calendar.setTimeInMillis(fromtime);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        String[] hours = new String[0];
        if (!TextUtils.isEmpty(hour_str))
            hours = hour_str.split(",");
        List<String> gra_jakie_dni_arr = new ArrayList<>();
        if (!TextUtils.isEmpty(jakie_dni))
            gra_jakie_dni_arr = Arrays.asList(jakie_dni.split(","));

        int dayCounter = 0;
        do { // check for year count as limit
            if (!noVersioning) {
                long checkTimestamp = calendar.getTimeInMillis();
                for (GraWersja wersja : gra_wersja_items) {
                    if (checkTimestamp >= wersja.getChangeTimeMillis()) {
                        hours = wersja.getHoursArray();
                        gra_jakie_dni_arr = wersja.getDaysList();
                    }
                }
            }

            if (gra_jakie_dni_arr.contains(dayOfWeek + "")) {
                String calendarDate = CommonVariables.dateFormat.format(calendar.getTime());
                for (String hour : hours) {
                    String datetime = calendarDate + " " + hour + ":00";
                    long timestamp;
                    try {
                        timestamp = CommonVariables.dateTimeFormat.parse(datetime).getTime();
                    } catch (ParseException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        return null;
                    }
                    if (timestamp >= fromtime) {
                        return timestamp;
                    }
                }
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dayOfWeek++;
            while (dayOfWeek > 7) // if dayOfWeek is greater than 7 reset to first day of week
            {
                dayOfWeek -= 7;
            }
        } while (dayCounter++ < 365);

        return null;
    }

    /**
     * Gets draw timestamps on the first draw day on or after the chosen date
     *
     * @param chosenDateStr    string date to start from
     * @param gra_jakie_dni    string of draw days separated by comma
     * @param gra_hour_str     string of draw hours separated by comma
     * @param gra_wersja_items cached array of versions
     * @return draw times found for that day
     */
    @NonNull
    public static Long[] getDrawTimesForDate(String chosenDateStr, String gra_jakie_dni, String gra_hour_str, @NonNull LinkedList<GraWersja> gra_wersja_items) {
        ArrayList<Long> tmp_times = new ArrayList<>();
        final boolean noVersioning = ObjectUtils.isEmpty(gra_wersja_items);

        Calendar calendar = Calendar.getInstance();
        long chosenTimestamp;
        try {
            calendar.setTime(CommonVariables.dateFormat.parse(chosenDateStr));
            chosenTimestamp = calendar.getTimeInMillis();
        } catch (ParseException e) {
            Log.w(TAG, e.getLocalizedMessage());
            // An unparseable date falls back to now, including the current time of day rather than
            // midnight.
            calendar.setTimeInMillis(System.currentTimeMillis());
            chosenTimestamp = calendar.getTimeInMillis();
        }

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // Sunday = 1, Monday =2 ... Saturday = 7

        List<String> gra_jakie_dni_arr = new ArrayList<>();
        if (gra_jakie_dni != null)
            gra_jakie_dni_arr = Arrays.asList(gra_jakie_dni.split(","));
        String[] gra_hour_str_arr = new String[0];
        if (gra_hour_str != null)
            gra_hour_str_arr = gra_hour_str.split(",");

        // loop walks weekdays from the chosen one for at most a week and is wrapped back into 1..7
        // in the body. Example: chosen Friday (6), days "2,4". loop goes 6, 7, 8→1, then 2
        // matches. Since 2 < 6, 2 + 7 − 6 = 3 days are added, giving Monday.
        int loop = dayOfWeek;
        do {
            // The calendar moves only on a match, so the version is picked by the chosen date, not
            // the found day.
            if (!noVersioning) {
                long checkTimestamp = calendar.getTimeInMillis();
                for (GraWersja wersja : gra_wersja_items) {
                    if (checkTimestamp >= wersja.getChangeTimeMillis()) {
                        gra_hour_str_arr = wersja.getHoursArray();
                        gra_jakie_dni_arr = wersja.getDaysList();
                    }
                }
            }

            while (loop > 7) {
                loop -= 7;
            }

            if (gra_jakie_dni_arr.contains("" + loop)) {
                if (loop >= dayOfWeek) { // same day or later in chosenDate set current date to day of the week
                    calendar.add(Calendar.DAY_OF_YEAR, loop - dayOfWeek);
                } else { // earlier day in chosenDate set current date to day of the next week
                    calendar.add(Calendar.DAY_OF_YEAR, (loop + 7) - dayOfWeek);
                }
                break; // stop loop if current day is in jakies dni
            }
        } while (++loop != dayOfWeek && loop != dayOfWeek + 7); // stop after one full week

        // If no day matched, the calendar stays on the chosen date.
        int cnt = gra_hour_str_arr.length;
        long currentTimestamp = calendar.getTimeInMillis();

        // All hours are returned only when the chosen date is itself a draw day and there are
        // several hours. Otherwise a single timestamp is returned, at the first hour of the found
        // day.
        if (cnt > 1 && chosenTimestamp == currentTimestamp) { // number of hours for draws are greater than one
            // convert timestamp to date string
            String calendarDateStr = CommonVariables.dateFormat.format(new Date(currentTimestamp));

            // parse date and hours into timestamp
            long tmpTimestamp;
            for (String hour_str : gra_hour_str_arr) {
                String datetime = calendarDateStr + " " + hour_str + ":00";
                try {
                    tmpTimestamp = CommonVariables.dateTimeFormat.parse(datetime).getTime();
                    tmp_times.add(tmpTimestamp);
                } catch (ParseException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
        } else {
            // convert timestamp to date and time string
            String datetime;
            datetime = CommonVariables.dateFormat.format(new Date(currentTimestamp));
            // With no hours, the date alone is parsed. If dateTimeFormat rejects it, the result is
            // empty.
            datetime += cnt > 0 ? " " + gra_hour_str_arr[0] + ":00" : "";

            // parse date and time into timestamp
            try {
                tmp_times.add(CommonVariables.dateTimeFormat.parse(datetime).getTime());
            } catch (ParseException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }
        }

        return tmp_times.toArray(new Long[0]);
    }

}
