/*
 * Clears the data categories the user selected, on a background thread, while a MaterialDialog
 * shows progress. doInBackground takes four flags in a fixed order: empty the tessdata folder,
 * delete temporary files from the external directory, delete results older than a month that have
 * no bets, and delete messages older than a month. After these steps it always runs VACUUM.
 * Progress strings go through onProgressUpdate to the dialog, but only while the activity is
 * alive. onPostExecute closes the dialog and shows a success or failure message.
 */
package com.pl.kstelm.gramwlotka.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CzyszczenieDanychAsyncTask extends AsyncTask<Boolean, String, Boolean> {

    private static final String TAG = "CzyszczenieDanychAT";

    /**
     * The activity is held only weakly, so the task does not keep a closed screen alive. It is
     * used only to decide whether the dialog may be touched.
     */
    public final WeakReference<ActivityMain> activityReference;
    public MaterialDialog dialog;
    @SuppressLint("StaticFieldLeak")
    public final Context context;

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public CzyszczenieDanychAsyncTask(Context context, MaterialDialog dialog, WeakReference<ActivityMain> activityReference) {
        // The application context is stored instead of the caller's, so the long-running task
        // never holds an activity through this field.
        this.context = context.getApplicationContext();
        this.dialog = dialog;
        this.activityReference = activityReference;
    }

    @Override
    public synchronized Boolean doInBackground(Boolean... params) {
        publishProgress("0", context.getString(R.string.app_ustawienia_dialog_czyszczeniedanych_dialog_content));

        // With fewer than four flags, the dialog is driven to 100 and false is returned, which
        // leads to the failure message.
        if (params == null || params.length < 4) {
            publishProgress("100");
            return false;
        }

        publishProgress("0");

        // The number of selected options is the divisor for the percentage. For flags true, false,
        // true, false it is 2: after the first step i=1 gives 50, and after the third step i=2
        // gives 100.
        int ileZaznaczonych = 0;
        for (int i=0; i < 4; i++) {
            if (params[i]) {
                ileZaznaczonych++;
            }
        }

        // The count is clamped to 1 so that the divisions below never divide by zero when nothing
        // is selected. Because of this clamp, reaching the end always returns true.
        if (ileZaznaczonych < 1) {
            ileZaznaczonych = 1;
        }

        // liczba wykonanych operacji
        int i = 0;

        try {
            if (params[0]) {
                // selfDestruct false empties tessdata but keeps the directory itself. A
                // SecurityException here ends the whole task with false before any later step
                // runs.
                deleteRecursively(new File(CommonUtilities.getStorageDir(context, false, true) + File.separator + "tessdata"), false);
                i++;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "doInBackground: " + e.getLocalizedMessage());
            publishProgress("100");
            return false;
        }
        publishProgress("" + (i * 100 / ileZaznaczonych));

        try {
            if (params[1]) {
                // If getExternalDir returns null, nothing is deleted, yet the step still counts
                // toward progress.
                File name = CommonUtilities.getExternalDir(context);
                if (name != null) {
                    // deleteTempFiles skips any directory named tessdata at any depth, so OCR data
                    // survives even when it lies under the external directory.
                    deleteTempFiles(new File(name.toString()));
                }
                i++;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "doInBackground: " + e.getLocalizedMessage());
            publishProgress("100");
            return false;
        }
        publishProgress("" + (i * 100 / ileZaznaczonych));

        // The cutoff is 00:00:00 on the same day of the previous month. For example, a run at
        // 14:30 on day 15 gives midnight of day 15 one month earlier. Milliseconds are not reset,
        // so the current millisecond value is kept. The same cutoff is used for both results and
        // messages.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.MONTH, -1);

        if (params[2]) {
            List<Long> listWynikiToDelete = new ArrayList<>();
            try {
                SQLiteDatabase database = MySQLiteHelper.getInstance(context).getReadableDatabase();
                if (database != null) {
                    Cursor crs = null;
                    try {
                        // The LEFT JOIN with wz._id IS NULL selects only results older than the
                        // cutoff that have no linked wynik_zaklad row, so results tied to bets are
                        // kept. The cutoff is bound as a string of epoch milliseconds.
                        crs = database.rawQuery("SELECT DISTINCT w._id FROM wynik w LEFT JOIN wynik_zaklad wz ON (w._id=wz.wynik_id) WHERE w.termin < ? AND wz._id IS NULL", new String[]{"" + calendar.getTimeInMillis()});
                        if (crs != null) {
                            boolean step = crs.moveToFirst();
                            while(step) {
                                listWynikiToDelete.add(crs.getLong(0));
                                step = crs.moveToNext();
                            }
                        }
                    } finally {
                        // The cursor is closed in finally even if reading fails. An
                        // SQLiteException only logs and leaves the list empty, so no results are
                        // deleted.
                        if (crs != null && !crs.isClosed()) {
                            crs.close();
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

            if (listWynikiToDelete.size() > 0) {
                // All collected ids are joined into one IN list and deleted in a single call
                // through the content resolver.
                context.getContentResolver().delete(MyContentProvider.resultUri, "_id IN (" + TextUtils.join(",", listWynikiToDelete) + ")", null);
            }
            i++;
        }
        publishProgress("" + (i * 100 / ileZaznaczonych));

        if (params[3]) {
            // Messages are deleted through the content resolver, by the same one-month cutoff on
            // termin.
            context.getContentResolver().delete(MyContentProvider.messageUri, "termin < ?", new String[]{"" + calendar.getTimeInMillis()});
            i++;
        }

        try {
            // VACUUM runs whatever was selected, to compact the database after the deletes. Its
            // failure is only logged.
            MySQLiteHelper.getInstance(context).getWritableDatabase().execSQL("VACUUM");
        } catch (SQLiteException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        // The last computed percentage is followed by an explicit "100", so the dialog reaches
        // full even if the count and the steps disagree.
        publishProgress("" + (i * 100 / ileZaznaczonych));
        publishProgress("100");

        return ileZaznaczonych > 0;
    }

    /**
     * progress[0] is a percentage, capped at 100. An optional second element replaces the dialog
     * text. Updates are dropped when the activity is gone or finishing, so the dialog is never
     * shown on a dead window, and show() is called on every update.
     */
    @Override
    public void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);

        if (activityReference != null) {
            Activity activity = activityReference.get();

            if (dialog != null && (activity != null && !activity.isFinishing())) {
                int val = 0;

                try {
                    val = Integer.valueOf(progress[0]);
                    if (val >= 100) {
                        val = 100;
                    }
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

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached;
     * this is ignored and the field is cleared. The outcome message uses the application context,
     * so it is shown even after the activity is gone.
     */
    @Override
    public void onPostExecute(Boolean result) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Czyszczenie danych " + (result ? "" : "nie ") + "zostało wykonane.");
        }

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // DO NOTHING
            }
            dialog = null;
        }
        CommonUtilities.showMessage(context, result ? context.getString(R.string.app_ustawienia_dialog_czyszczeniedanych_success) : context.getString(R.string.app_ustawienia_dialog_czyszczeniedanych_failed));
    }

    /**
     * Works depth first, and children are always deleted. The root itself is deleted only when
     * selfDestruct is true. The first child that fails stops the walk with false. An exception,
     * including the one thrown when listFiles returns null, also returns false. A root whose own
     * delete fails still returns true.
     */
    public final boolean deleteRecursively(File rootDir, boolean selfDestruct) {
        try {
            if (rootDir.isDirectory()) {
            /* iterate for each file and delete */
                for (File file : rootDir.listFiles()) {
                    if (!deleteRecursively(file, true)) {
                        return false;
                    }
                }
            }

            if (selfDestruct && rootDir.delete()) {
                Log.d(TAG,"Pliki Tesseract zostały usuniete!");
            }
        } catch(Exception e) {
            Log.w(TAG, ""+e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Works like deleteRecursively with selfDestruct true, except that a directory named tessdata
     * is left untouched, at any depth.
     */
    public final boolean deleteTempFiles(File rootDir) {
        try {
            // The name is checked before anything else, so a tessdata directory is neither entered
            // nor deleted, and it counts as success. The same walk rules as deleteRecursively
            // apply, including true when the own delete fails.
            if ("tessdata".equals(rootDir.getName())) {
                // Nic nie rób z katalogiem tessdata
                return true;
            }

            if (rootDir.isDirectory()) {
            /* iterate for each file and delete */
                for (File file : rootDir.listFiles()) {
                    if (!deleteTempFiles(file)) {
                        return false;
                    }
                }
            }

            if (rootDir.delete()) {
                Log.d(TAG,"Pliki tymczasowe zostały usuniete!");
            }
        } catch(Exception e) {
            Log.w(TAG, ""+e.getMessage());
            return false;
        }

        return true;
    }
}
