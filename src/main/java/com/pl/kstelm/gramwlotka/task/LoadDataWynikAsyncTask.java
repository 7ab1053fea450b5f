/*
 * Fetches new results from the server in the background, asking only for those after the highest
 * result id stored locally, then saves them and checks them for wins. The UI-thread callbacks
 * drive a progress dialog: onPreExecute and onProgressUpdate touch it only while the weakly held
 * activity exists and is not finishing, and onPostExecute dismisses it. doInBackground returns
 * false when the stored id is empty or invalid, when the server reports a non-OK status, or when
 * the reply is not valid JSON.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.sqlite.GlobalSettings;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadDataWynikAsyncTask extends AsyncTask<String, String, Boolean> {

    /**
     * Logger
     */
    public static final String logTag = "LoadDataWynikAsyncTask";
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final WeakReference<ActivityMain> activityRef;
    public MaterialDialog dialog;

    public LoadDataWynikAsyncTask(final Context context, final WeakReference<ActivityMain> activityRef, final MaterialDialog dialog) {
        this.context = context;
        this.activityRef = activityRef;
        this.dialog = dialog;
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Progress "0" resets the bar and the second value replaces the dialog text; see
        // onProgressUpdate.
        publishProgress("0", context.getString(R.string.dialog_progress_content_wait));

        // sanity check
        if ((new GlobalSettings(context)).isIdEmpty(null)) {
            CommonUtilities.showMessage(context, context.getString(R.string.error_emptyID));
            return false;
        } else if (!(new GlobalSettings(context)).isIdValid(null)) {
            return false;
        }

        // Stays 0 when the provider returns no cursor or no row, so the server is asked for
        // results from the start.
        long max_wyn_id = 0L;

        Cursor cursor = null;
        try {
            // The MAX aggregate yields a single row, so column 0 of the first row holds the
            // highest stored _id.
            cursor = this.context.getContentResolver().query(MyContentProvider.resultUri,
                    new String[]{"MAX(_id) AS maxId", "gra_id"},
                    null, null, "maxId ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    max_wyn_id = cursor.getLong(0);
                }
            }

        } finally {
            // Closed in finally so the cursor is released even if the query or the read throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        ServerUtilities su = new ServerUtilities();
        String result = su.fetchResults(this.context, max_wyn_id);

        // An empty reply skips parsing entirely and the task still returns true.
        if (!"".equals(result)) {

            // Parse received wyniki
            JSONObject jsonResult;
            try {
                jsonResult = new JSONObject(result);
                String status = jsonResult.getString("result");
                if (CommonVariables.okStatusName.equals(status)) {
                    // The activity is passed as null when the reference is missing or already
                    // cleared.
                    LongSparseArray<Wynik> wyniki = GlobalDAO.saveWyniki(this.context, jsonResult, dialog,
                            (activityRef != null ? activityRef.get() : null), false);
                    // Wins are checked only when saving produced at least one result.
                    if (wyniki.size() > 0) {
                        publishProgress("0", this.context.getString(R.string.loading_title));
                        ActivityMain activity = activityRef != null ? activityRef.get() : null;
                        // A live, non-finishing activity is preferred as the context; otherwise
                        // the task's context is used.
                        GlobalDAO.checkWynikiForWins(
                                (activity != null && !activity.isFinishing() ? activity : this.context),
                                this.context.getContentResolver(), wyniki, dialog);
                    }
                } else {
                    // A missing msgId falls back to 0 before the message is looked up.
                    int msgId = jsonResult.optInt("msgId", 0);
                    String msg = CommonUtilities.getServerErrorMessage(this.context, msgId);
                    if (!TextUtils.isEmpty(msg)) {
                        CommonUtilities.showMessage(this.context, msg);
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                    if (prefs != null) {
                        // A value of 0 means the key was absent or zero, and the stored preference
                        // is then left unchanged.
                        int minAppVersion = jsonResult.optInt("app_version_min", 0);
                        if (minAppVersion != 0) {
                            // Stored as a string, for example 42 becomes "42".
                            prefs.edit().putString("internal.settings.app_version_min", "" + minAppVersion).apply();
                        }
                        int appBlocked = jsonResult.optInt("app_blocked", 0);
                        if (appBlocked != 0) {
                            // Any non-zero app_blocked value is stored as "1".
                            prefs.edit().putString("internal.settings.app_blocked", "1").apply();
                        }
                    }
                    // A non-OK status fails the task even after the messages and preferences are
                    // handled.
                    return false;
                }
            } catch (JSONException e) {
                Log.d(logTag, "Couldn't successfully parse the JSON response!");
                return false;
            }
        }

        return true;
    }

    @Override
    public void onPreExecute() {
        ActivityMain activity = activityRef != null ? activityRef.get() : null;
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.setProgress(0);
            dialog.show();
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        ActivityMain activity = activityRef != null ? activityRef.get() : null;
        if (dialog != null && activity != null && !activity.isFinishing()) {
            int progress = 0;
            try {
                // Values at or above 100 are clamped to 100, while negative values pass through
                // unchanged; non-numeric text is only logged.
                progress = Integer.valueOf(values[0]);
                if (progress >= 100) {
                    progress = 100;
                }
                dialog.setProgress(progress);
            } catch (NumberFormatException e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
            if (values.length > 1 && !TextUtils.isEmpty(values[1])) {
                dialog.setContent(values[1]);
            }
            // The dialog is shown again only while the activity window has focus.
            if (activity.hasWindowFocus()) {
                dialog.show();
            }
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (dialog != null) {
            try {
                // A dismiss that throws IllegalArgumentException is ignored.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            // Clearing the field stops later callbacks from touching the dismissed dialog.
            dialog = null;
        }

    }
}
