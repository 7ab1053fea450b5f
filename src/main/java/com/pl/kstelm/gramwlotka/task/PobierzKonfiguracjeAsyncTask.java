/*
 * Downloads a key/value configuration from the server on a worker thread and copies it into the
 * default SharedPreferences, adding the prefix "internal.settings." to each key, while
 * whole-percent progress goes to an optional dialog. When the background pass ends, onPostExecute
 * dismisses the dialog. If the pass succeeded and a live activity was registered through
 * setActivityRef, it also shows a confirmation, schedules the app's launch intent half a second
 * ahead and ends the process, so the app restarts with the new values. Without an activity
 * reference the settings are stored, but no progress is drawn and no restart happens.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PobierzKonfiguracjeAsyncTask extends AsyncTask<Void,String,Boolean> {

    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public WeakReference<ActivityMain> activityRef = null;
    public MaterialDialog dialog;

    public PobierzKonfiguracjeAsyncTask(Context myContext, MaterialDialog materialDialog) {
        context = myContext;
        dialog = materialDialog;
    }

    @Override
    public synchronized Boolean doInBackground(Void... params) {
        publishProgress("0", context.getString(R.string.info_label_fetching_config));
        ServerUtilities serverUtilities = new ServerUtilities();
        Map<String,String> configs = serverUtilities.fetchSyncConfig(context);
        int i = 0;
        int processed = 0;
        // The entry count is the divisor for the percentage; with an empty map the loop never
        // runs, so no division by zero occurs.
        int max = configs.size();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings!=null) {
            // prepare editor
            SharedPreferences.Editor editor = settings.edit();
            for (Map.Entry<String,String> entry : configs.entrySet()) {
                // An empty or null value deletes the stored key instead of saving it, so the
                // server can clear a setting by sending it blank.
                if (TextUtils.isEmpty(entry.getValue()))
                    editor.remove("internal.settings." + entry.getKey());
                else
                    editor.putString("internal.settings." + entry.getKey(),entry.getValue());
                processed++;
                // Progress is published only when the integer percentage changes: with 3 entries
                // the steps are 100/3=33, 200/3=66 and 300/3=100.
                if (i != (100*processed)/max) {
                    i = (100*processed)/max;
                    publishProgress(""+i);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the registration refresh on the next line already reads the new
            // values.
            editor.apply();
            CommonUtilities.refreshRegistration(context);

            publishProgress("100");
            return true;
        } else {
            // Without preferences nothing is stored, and false makes onPostExecute show the error
            // message.
            publishProgress("100");
            return false;
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread; until setActivityRef is called, every update is dropped.
        if (activityRef==null) return;
        Activity activity = activityRef.get();
        if (dialog!=null && activity!=null && !activity.isFinishing()) {
            try {
                // The first value is a percent capped at 100; a non-numeric one is logged and the
                // bar is left as it was, while a non-empty second value replaces the dialog text.
                int p = Integer.valueOf(values[0]);
                if (p>=100) p=100;
                dialog.setProgress(p);
            } catch (NumberFormatException e) {
                Log.w("PobierzKonfiguracjeAT", e.getLocalizedMessage());
            }
            if (values.length>1 && !TextUtils.isEmpty(values[1]))
                dialog.setContent(values[1]);

            // show is called on every update, so the dialog appears with the first progress even
            // if the caller never showed it.
            dialog.show();
        }
    }

    @Override
    public void onPostExecute(Boolean aBool) {
        if (aBool)
            Log.d("PobierzKonfiguracjeAT","Synchronizacja wykonana.");
        else
            Log.w("PobierzKonfiguracjeAT","Synchronizacja nie została wykonana!");

        if (dialog!=null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // nic
            }
            dialog = null; // aby nie usuwac go dwukrotnie
        }

        if (aBool) {
            // Without setActivityRef (the database upgrade starts it so) only the settings are stored.
            Activity activity = activityRef != null ? activityRef.get() : null;
            // A finishing activity gets no message and no restart, though the settings are already
            // saved by this point.
            if (activity!=null && !activity.isFinishing()) {
                CommonUtilities.showMessage(context,context.getString(R.string.info_label_fetching_config_done));

                Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (mStartActivity!=null) {
                    Log.i("PobierzKonfiguracjeAT","Restart aplikacji po synchronizacji...");
                    // The alarm fires 500 ms from now with a one-shot PendingIntent, and
                    // System.exit then ends the current process, so the relaunch starts a fresh
                    // process that reads the stored settings; if the package has no launch intent,
                    // only the message is shown.
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
                    System.exit(2);
                }
            }
        } else {
            CommonUtilities.showMessage(context,context.getString(R.string.info_label_fetching_config_err));
        }
    }

    /**
     * Must be called before execute for progress updates and the restart to take effect; the
     * reference is weak, so the task does not keep the activity alive.
     */
    public void setActivityRef(WeakReference<ActivityMain> activity) {
        this.activityRef = activity;
    }
}
