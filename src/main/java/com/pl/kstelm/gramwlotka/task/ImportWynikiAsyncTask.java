/*
 * Parses a results response into Wynik objects keyed by long ids and checks them for wins,
 * reporting on a shared dialog. Afterwards onPostExecute dismisses the dialog. doInBackground
 * always returns true, and an empty or missing response ends at once. The activity is used for
 * context and dialog only while it is alive and not finishing; otherwise the stored context is
 * used with no dialog.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Wynik;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

import java.lang.ref.WeakReference;

public class ImportWynikiAsyncTask extends AsyncTask<String, String, Boolean> {

    public static final String TAG = "ImportWynikiAsyncTask";

    public final WeakReference<ActivityMain> activityReference;
    public MaterialDialog dialog;
    @SuppressLint("StaticFieldLeak")
    public final Context context;

    /**
     * The dialog may already be showing from a preceding fetch task; this task takes over its
     * dismissal.
     */
    public ImportWynikiAsyncTask(Context ctx, WeakReference<ActivityMain> activityReferencer, MaterialDialog dialogs) {
        context = ctx;
        activityReference = activityReferencer;
        dialog = dialogs;
    }

    @Override
    public Boolean doInBackground(String... params) {
        publishProgress("0", context.getString(R.string.dialog_progress_importing_allscr));

        // A missing or empty response counts as done, and the dialog is still dismissed in
        // onPostExecute.
        if (params == null || TextUtils.isEmpty(params[0])) {
            return true;
        }

        // activityReference may be null, and the activity it holds may already be
        // gone.
        Activity activity = activityReference != null ? activityReference.get() : null;

        // The dialog and activity are passed as they are, so either may be null.
        LongSparseArray<Wynik> listWyniki = GlobalDAO.parseWynikiResponse(context, params[0], dialog, activity, false);

        // The win check runs only when at least one result was parsed.
        if (listWyniki.size() > 0) {
            if (dialog != null && (activity != null && !activity.isFinishing())) {
                publishProgress("0", context.getString(R.string.dialog_progress_check_allscr));
            }
            // The live activity is preferred as context; otherwise the stored context is used. The
            // content resolver always comes from the stored context.
            Context macon = (activity != null && !activity.isFinishing()) ? activity : context;
            ContentResolver contentResolver = context.getContentResolver();
            // The dialog is handed to the win check only while the activity is alive, so it never
            // touches the dialog of a finishing screen.
            MaterialDialog activeDialog = (activity != null && !activity.isFinishing()) ? dialog : null;
            GlobalDAO.checkWynikiForWins(macon, contentResolver, listWyniki, activeDialog);
        }

        return true;
    }

    /**
     * Progress is parsed without a cap. Text is replaced only when a non-empty second element is
     * given, and nothing is done once the activity is gone.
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

                if (progress.length > 1 && !TextUtils.isEmpty(progress[1]) &&
                        !"".equals(progress[1])) {
                    dialog.setContent(progress[1]);
                }

                dialog.show();
            }
        }
    }

    /**
     * dismiss always runs here whether or not any results were found. A detached-window
     * IllegalArgumentException is ignored and the field is cleared.
     */
    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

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
