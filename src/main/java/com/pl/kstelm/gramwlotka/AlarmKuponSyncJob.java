/*
 * Runs once a day to notify the user about coupons whose termin_gra_do falls on the current day.
 * scheduleJob registers a daily request for the tag "AlarmKuponSyncJob" unless one already exists,
 * and cancelJob removes all requests for that tag. Each run of onRunDailyJob works out today's
 * bounds and checks the opt-in setting and the stored last-alarm time. It then queries the coupon
 * content provider, shows and saves one notification per matching coupon, and stores today's upper
 * bound, so a later run the same day posts nothing.
 */
package com.pl.kstelm.gramwlotka;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AlarmKuponSyncJob extends DailyJob {

    /**
     * Removes every request registered under this job's tag, so a following scheduleJob call can
     * register a new one.
     */
    public static void cancelJob() {
        JobManager.instance().cancelAllForTag("AlarmKuponSyncJob");
    }

    public static void scheduleJob() {
        Log.i("AlarmKuponSyncJob", "Job schedule...");
        // When JobManager.instance() yields null, scheduling goes ahead instead of returning.
        if ((JobManager.instance() != null && !JobManager.instance().getAllJobRequestsForTag("AlarmKuponSyncJob").isEmpty())) {
            Log.e("AlarmKuponSyncJob", "Job not scheduled");
            // Returning here means repeated calls never add a second daily request for the same
            // tag.
            return;
        }

        final JobRequest.Builder builder = new JobRequest.Builder("AlarmKuponSyncJob");
        // Enforcement is off and neither idle nor charging is required, so device state does not
        // hold the job back.
        builder.setRequirementsEnforced(false);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);

        // Daily window between 14:05 and 16:00
        final long startTimeMs = TimeUnit.HOURS.toMillis(14) + TimeUnit.MINUTES.toMillis(5);
        final long endTimeMs = TimeUnit.HOURS.toMillis(16);
        // Both bounds are milliseconds after midnight. The start is 14 h + 5 min = 50,400,000 +
        // 300,000 = 50,700,000 ms, and the end is 16 h = 57,600,000 ms.
        DailyJob.schedule(builder, startTimeMs, endTimeMs);
    }

    /**
     * Always reports SUCCESS, whether it notified, skipped or found nothing. The try has no catch,
     * so a failing query or notification call propagates after the cursor is closed.
     */
    @NonNull
    @Override
    public DailyJobResult onRunDailyJob(@NonNull final Job.Params params) {
        Log.i("AlarmKuponSyncJob", "onRunDailyJob()");
        // Builds today's range in local time. For example, a run at 15:00 gives low = 00:00:00.000
        // and high = 23:59:59.999 of the same day, and Calendar carries the year over at 31
        // December.
        final Calendar kuponTs = Calendar.getInstance();
        kuponTs.setTimeInMillis(System.currentTimeMillis());
        kuponTs.set(Calendar.HOUR_OF_DAY, 0);
        kuponTs.set(Calendar.MINUTE, 0);
        kuponTs.set(Calendar.SECOND, 0);
        kuponTs.set(Calendar.MILLISECOND, 0);
        long kuponTsLow = kuponTs.getTimeInMillis();
        kuponTs.add(Calendar.DAY_OF_YEAR, 1); //DZIEN
        // Stepping back 1 ms from the next midnight keeps that midnight out of the inclusive
        // BETWEEN range.
        kuponTs.add(Calendar.MILLISECOND, -1);
        long kuponTsHigh = kuponTs.getTimeInMillis();

        Context mContext = getContext().getApplicationContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The setting defaults to false, so unless the user opts in, nothing is queried or shown.
        if (prefs == null || !prefs.getBoolean("prefs.list.powiadom_kupon_wygasl", false))
            return DailyJobResult.SUCCESS;

        // Zero means no alarm has been recorded yet. It is below any real upper bound, so the run
        // goes on.
        long lastAlarm = 0;

        try {
            lastAlarm = prefs.getLong("internal.settings.powiadom_kupon_wygasl_data", 0);
        } catch (ClassCastException ex) {
            // Value stored as a string; convert it to a long
            try {
                // A non-numeric string leaves lastAlarm at 0 and the stored string untouched, so
                // the run goes on as if no alarm had been sent.
                lastAlarm = Long.parseLong(prefs.getString("internal.settings.powiadom_kupon_wygasl_data", "0"));
                // Stores the parsed value back as a long, so later runs read it on the getLong
                // path.
                prefs.edit().remove("internal.settings.powiadom_kupon_wygasl_data").putLong("internal.settings.powiadom_kupon_wygasl_data", lastAlarm).apply();
            } catch (NumberFormatException ex2) {
            }
        }

        // Once a run has stored today's upper bound, any later run the same day stops here and
        // does not repeat the notifications.
        if (lastAlarm >= kuponTsHigh)
            return DailyJobResult.SUCCESS;

        ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            Cursor kuponsCursor = null;

            try {
                // Selects coupons whose termin_gra_do lies in today's inclusive range and whose
                // ilosc_gier is above 1, ordered by _id. The getters below rely on the column
                // order _id, nazwa, termin_gra_do, termin. Both bounds are passed as decimal
                // strings.
                kuponsCursor = resolver.query(MyContentProvider.couponUri,
                        new String[]{
                                "_id",
                                "nazwa",
                                "termin_gra_do",
                                "termin"
                        },
                        "termin_gra_do BETWEEN ? AND ? AND ilosc_gier > 1",
                        new String[]{kuponTsLow + "", kuponTsHigh + ""}, "_id ASC");

                if (kuponsCursor != null) {
                    Calendar tsDrawDateComing = Calendar.getInstance();
                    Calendar tsDrawDate = Calendar.getInstance();

                    String title = mContext.getString(R.string.alarm_kupon_title);
                    String message;

                    // On an empty result moveToFirst returns false, so no notification is posted,
                    // but today's bound is still stored after the loop.
                    for (boolean notCanceled = kuponsCursor.moveToFirst(); notCanceled; notCanceled = kuponsCursor.moveToNext()) {
                        tsDrawDateComing.setTimeInMillis(kuponsCursor.getLong(2));
                        tsDrawDate.setTimeInMillis(kuponsCursor.getLong(3));
                        message = mContext.getString(R.string.alarm_kupon_message,
                                CommonUtilities.formatDate(tsDrawDateComing.getTime()),
                                kuponsCursor.getString(1),
                                CommonUtilities.formatDateShort(tsDrawDate.getTime()));

                        // Both the shown notification and the saved record receive the coupon's
                        // _id as their last argument.
                        CommonUtilities.showNotification(mContext,
                                title,
                                message,
                                null,
                                0,
                                true,
                                true,
                                kuponsCursor.getLong(0));

                        CommonUtilities.saveNotificationWithCoupon(mContext,
                                title,
                                message,
                                null,
                                kuponsCursor.getLong(0));
                    }
                    // This is reached only when the query returned a cursor. A null cursor leaves
                    // the stored time unchanged, so the next run tries again.
                    prefs.edit().putLong("internal.settings.powiadom_kupon_wygasl_data", kuponTsHigh).apply();
                }

            } finally {
                // The cursor is closed even when formatting or notifying throws.
                if (kuponsCursor != null && !kuponsCursor.isClosed())
                    kuponsCursor.close();
            }
        }

        return DailyJobResult.SUCCESS;
    }
}
