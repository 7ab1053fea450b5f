/*
 * Fetches results from the server on a background thread and hands the raw response to
 * ImportWynikiAsyncTask. The import gets the same context, activity reference and dialog, so one
 * dialog covers both the fetch and the import. When a wynikId is given, its unread message is
 * cleared once the import has been started. On a null response this task dismisses the dialog
 * itself; otherwise the import task closes it.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.lang.ref.WeakReference;

public class GetWynikAsyncTask extends AsyncTask<String, String, String> {

    public static final String TAG = "GetWynikAsyncTask";

    public final WeakReference<ActivityMain> activityReference;
    public MaterialDialog dialog;
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final Long wynikId;

    /**
     * Without an activity reference or dialog, no progress is shown, but the fetch and import
     * still run.
     */
    public GetWynikAsyncTask(Context context) {
        this(context, null, null, null);
    }

    /**
     * No wynikId is passed here, so no unread message is cleared.
     */
    public GetWynikAsyncTask(Context context, WeakReference<ActivityMain> activityReference, MaterialDialog dialog) {
        this(context, activityReference, dialog, null);
    }

    public GetWynikAsyncTask(Context context, WeakReference<ActivityMain> activityReference, MaterialDialog dialog,
                             Long wynikId) {
        this.context = context;
        this.activityReference = activityReference;
        this.dialog = dialog;
        this.wynikId = wynikId;
    }

    /**
     * @return response content from server, or null
     */
    @Override
    public String doInBackground(String... params) {
        publishProgress("0", context.getString(R.string.dialog_progress_fetching_allscr));

        String content = null;
        // params[0] is required, and up to three more values are optional. For execute("a", "b"),
        // the third and fourth arguments are passed as null. Null params give a null result, which
        // only closes the dialog.
        if (params != null) {
            content = new ServerUtilities().fetchResult(context,
                    params[0],
                    (params.length >= 2) ? params[1]: null,
                    (params.length >= 3) ? params[2]: null,
                    (params.length >= 4) ? params[3]: null);
        }
        return content;
    }

    /**
     * The percentage is applied without capping. An unparsable value leaves the progress unchanged
     * but still updates the text and shows the dialog, and only while the activity is alive.
     */
    @Override
    public void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);

        if (activityReference != null) {
            Activity activity = activityReference.get();

            if (dialog != null && (activity != null && !activity.isFinishing())) {
                int val;

                try {
                    val = Integer.parseInt(progress[0]);
                    dialog.setProgress(val);
                } catch (NumberFormatException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }

                if (progress.length > 1 && !TextUtils.isEmpty(progress[1])) {
                    dialog.setContent(progress[1]);
                }

                dialog.show();
            }
        }
    }

    @Override
    public void onPostExecute(String wynikArr) {
        super.onPostExecute(wynikArr);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HTTP Response: " + ((wynikArr != null) ? CommonVariables.okStatusName : CommonVariables.failedStatusName));
        }

        // The import is started from the main thread, and the same dialog is handed over without
        // being dismissed here.
        if (wynikArr != null) {
            new ImportWynikiAsyncTask(context, activityReference, dialog).execute(wynikArr);
            // The message is cleared right after the import starts, not after it finishes. A
            // wynikId of 0 is treated like null.
            if (wynikId != null && wynikId != 0) {
                GlobalDAO.clearUnreadMessage(context, wynikId);
            }
        } else {
            // With no response there is no follow-up task, so the dialog is closed here. An
            // IllegalArgumentException from a detached window is ignored.
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // DO NOTHING
                }
                dialog = null;
            }
        }
    }
}
