/*
 * Checks on a background thread whether a camera can be used and stores the answer under the
 * shared preference "gwl.ocr.is_camera". Back on the main thread, the result is logged. Only when
 * no camera is found, CommonUtilities.sendOcrEnabled is called with false two seconds later.
 */
package com.pl.kstelm.gramwlotka.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public class CheckCameraAccessibleAsyncTask extends AsyncTask<Void, String, Boolean>  {
    private static final String TAG = "CheckCameraAccessible";

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    @RequiresPermission(Manifest.permission.CAMERA)
    public CheckCameraAccessibleAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean isCamera = false;

        try {
            // Lollipop and newer use the context-based check, and older releases use the static
            // one. A SecurityException from either leaves isCamera false, so a denied permission
            // counts as no camera.
            isCamera = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                    CommonUtilities.hasCamera(context) : CommonUtilities.isCameraAvailable();
        } catch (SecurityException e) {
            Log.e(TAG, "doInBackground: " + e.getLocalizedMessage());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is written even when the check failed, so a false here overwrites an earlier
        // true.
        if (preferences != null) {
            preferences.edit()
                    .putBoolean("gwl.ocr.is_camera", isCamera)
                    .apply();
        }

        return isCamera;
    }

    @Override
    public void onPostExecute(Boolean isCamera) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Is camera accessible? " + (isCamera ? "Yes" : "No"));
        }
        if (!isCamera) {
            // onPostExecute runs on the main thread, so this Handler posts back to the main
            // looper. The 2000 ms delay postpones the OCR notification. When a camera is found,
            // nothing is sent.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtilities.sendOcrEnabled(CheckCameraAccessibleAsyncTask.this.context, isCamera);
                }
            }, 2000L);
        }
    }
}
