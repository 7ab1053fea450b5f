/*
 * Checks stored coupons against draw results for a game and date range, using results already in
 * the local database or handing over to GetWynikAsyncTask to fetch them. The constructor builds a
 * progress dialog for a live ActivityMain, and progress updates show it once the activity can
 * display it. When a fetch is started, retryPending makes onPostExecute leave the dialog open,
 * because the same dialog is passed to the new task. With no usable activity or no network, the
 * fetch is queued as a message for later.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.Date;

public class UpdateWynikiAsyncTask extends AsyncTask<Long, String, Boolean> {
    public static final String logTag = "UpdateWynikiAsyncTask";

    @SuppressLint("StaticFieldLeak")
    public Context context;
    /**
     * Held weakly so the task does not keep a destroyed activity alive.
     */
    public final WeakReference<ActivityMain> activityRef;
    public MaterialDialog dialog = null;

    // ustawiane gdy dialog przejmuje GetWynikAsyncTask
    public boolean retryPending = false;

    /**
     * context is set for any activity, dialog only for a live one. Without window focus the dialog
     * is not shown yet; onProgressUpdate shows it later.
     */
    public UpdateWynikiAsyncTask(@Nullable WeakReference<ActivityMain> activityRef) {

        this.activityRef = activityRef;
        ActivityMain activity = null != activityRef ? activityRef.get() : null;
        if (null != activity) {
            context = activity.getApplicationContext();
        }
        if (null != activity && !activity.isFinishing()) {
            // The dialog is determinate with a maximum of 100 and cannot be cancelled, so it stays
            // until this task or its successor dismisses it.
            dialog = new MaterialDialog.Builder(activity).title(R.string.title_update_wyniki_db)
                    .content(context.getString(R.string.msg_progress_dlg_updating_game_results))
                    .progress(false, 100, true)
                    .cancelable(false).build();
            if (activity.hasWindowFocus()) {
                dialog.show();
            }
        }
    }

    @Override
    public Boolean doInBackground(Long... longs) {
        if (null == context) {
            return false;
        }
        // This first progress call also shows the dialog if the constructor had held it back.
        publishProgress("0", context.getString(R.string.update_game_results_checking));
        ContentResolver resolver = context.getContentResolver();
        ActivityMain activity = null != activityRef ? activityRef.get() : null;

        // Arguments are positional: game id, start and end of the range as epoch milliseconds, and
        // the minimum number of local results that is enough; callers must pass all four.
        long gameId = longs[0];
        long dateFrom = longs[1];
        long dateTo = longs[2];
        long minCount = longs[3];

        Wynik[] wyniki = GlobalDAO.getWynikiInRange(resolver, gameId, dateFrom, dateTo);
        // With minCount 3, three or more stored results are checked locally with no network use;
        // with two, the branch below chooses between queueing and fetching.
        if (wyniki.length >= minCount) {
            GlobalDAO.checkKuponyForWins(activity, resolver, wyniki, dialog);
        } else {
            if (activity == null || activity.isFinishing() || !NetworkUtil.isConnected(context)) {
                // brak aktywnosci lub sieci - uzycie lokalnych wynikow i odlozenie pobierania
                if (wyniki.length > 0)
                    GlobalDAO.checkKuponyForWins(activity, resolver, wyniki, dialog);
                // Queued as ";gameId;from;to", with both dates formatted by dateTimeFormat.
                GlobalDAO.insertMessage(context, "GetWynikAsyncTask", ";" + gameId + ";" + CommonVariables.dateTimeFormat.format(new Date(dateFrom)) + ";" + CommonVariables.dateTimeFormat.format(new Date(dateTo)));

            } else {
                // Set before returning so onPostExecute sees it and keeps the dialog for the new
                // task.
                retryPending = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // execute is called from the UI thread via runOnUiThread, as AsyncTask
                        // requires; the dates are turned back into dateTimeFormat strings.
                        new GetWynikAsyncTask(context, activityRef, dialog).execute("", "" + gameId, CommonVariables.dateTimeFormat.format(new Date(dateFrom)), CommonVariables.dateTimeFormat.format(new Date(dateTo)));
                    }
                });
            }
        }
        // true is returned on every path past the context check, including queued and handed-over
        // fetches.
        return true;
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        int val = 0;

        WeakReference<ActivityMain> activityRef = this.activityRef;
        if (null != activityRef) {
            Activity activity = activityRef.get();
            if (null != dialog && null != activity && !activity.isFinishing()) {
                try {
                    // A value that is not a number is logged and setProgress is skipped for this
                    // update.
                    val = Integer.valueOf(values[0]);
                    // Only the upper bound is capped, e.g. "150" becomes 100.
                    if (val >= 100) {
                        val = 100;
                    }
                    dialog.setProgress(val);
                } catch (NumberFormatException e) {
                    Log.w(logTag, e.getLocalizedMessage());
                }
                if (values.length > 1 && !TextUtils.isEmpty(values[1])) {
                    dialog.setContent(values[1]);
                }
                // show runs on every update, which is what displays a dialog built while the
                // activity lacked window focus.
                dialog.show();
            }
        }
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // aBoolean is false only when no context was available.
        if (Log.isLoggable(logTag, Log.DEBUG))
            Log.d(logTag, "Task execution: " + (aBoolean ? "OK" : "FAILED"));
        // With retryPending set, GetWynikAsyncTask now owns the dialog, so it is left open here.
        if (!retryPending && null != dialog) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            // The reference is cleared so this task no longer holds the dismissed dialog.
            dialog = null;
        }
    }
}
