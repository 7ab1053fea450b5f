/*
 * Uploads a taken photo and up to eight OCR text files from photoDir to the server in one
 * multipart request. The request also carries form fields for the uuid, device id, game name and
 * message, plus the coupon as JSON when there is one. The optional dialog is shown before the
 * upload, updated by onProgressUpdate and dismissed afterwards, and a successful upload shows a
 * thank-you message. The OCR files in photoDir are deleted after every run, whether or not the
 * upload worked.
 */
package com.pl.kstelm.gramwlotka.task;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class SendOcrFileAsyncTask extends AsyncTask<Void,String,Boolean> {

    public static final String TAG = SendOcrFileAsyncTask.class.getSimpleName();

    public final Context context;
    public final String gameName;
    public final WeakReference<ActivityMain> activityRef;
    public MaterialDialog dialog;
    public final String photoDir;
    public final String message;
    public final Kupon coupon;

    /**
     * The annotation makes lint require callers to hold WRITE_EXTERNAL_STORAGE before constructing
     * the task.
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public SendOcrFileAsyncTask(Context context, MaterialDialog dialog, WeakReference<ActivityMain> activityRef, String gameName, String photoDir, String message, Kupon coupon) {
        this.context = context;
        this.dialog = dialog;
        this.activityRef = activityRef;
        this.gameName = gameName;
        this.photoDir = photoDir;
        this.message = message;
        this.coupon = coupon;
    }

    @Override
    public synchronized Boolean doInBackground(Void... params) {
        // A null context returns false without uploading; onPostExecute then skips the thank-you
        // message but still deletes the files.
        if (context==null)
            return false;

        try {
            // Files are passed in a fixed order, the photo first and then ocred1 to ocred8;
            // uploadFiles skips any that do not exist.
            uploadFiles(
                    new File(photoDir,"_gramwlotka_taken_photo.jpg"),
                    new File(photoDir,"ocred1.txt"),
                    new File(photoDir,"ocred2.txt"),
                    new File(photoDir,"ocred3.txt"),
                    new File(photoDir,"ocred4.txt"),
                    new File(photoDir,"ocred5.txt"),
                    new File(photoDir,"ocred6.txt"),
                    new File(photoDir,"ocred7.txt"),
                    new File(photoDir,"ocred8.txt")
            );
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (dialog!=null)
            dialog.show();
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (activityRef==null) return;
        Activity activity = activityRef.get();
        if (dialog!=null && activity!=null && !activity.isFinishing()) {
            try {
                // The first value is a percent capped at 100; a non-numeric one is logged and
                // skipped, and a non-empty second value replaces the dialog text.
                int p = Integer.valueOf(values[0]);
                if (p>=100) p=100;
                dialog.setProgress(p);
            } catch (NumberFormatException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }
            if (values.length>1 && !TextUtils.isEmpty(values[1]))
                dialog.setContent(values[1]);
            dialog.show();
        }
    }

    @Override
    public void onPostExecute(Boolean isSuccess) {
        // The isLoggable check keeps the message from being built unless INFO logging is enabled
        // for this tag.
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "Wysylanie plikow OCR "+(!isSuccess?"nie ":"")+"zostało zakonczone!");

        if (dialog!=null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // nic
            }
            dialog = null; // aby nie usuwac go dwukrotnie
        }

        if (isSuccess)
            CommonUtilities.showMessage(context, context.getString(R.string.info_label_ocr_thanks));

        // usuniecie plikow poocr
        try {
            // The activity may be null when no reference was given or it has been collected; a
            // SecurityException from deleting is logged so the callback still completes.
            CommonUtilities.deleteOcrFiles(activityRef!=null?activityRef.get():null, photoDir);
        } catch (SecurityException e) {
            Log.e(TAG,"onPostExecute: " + e.getLocalizedMessage());
        }
    }

    public final void uploadFiles(File... files) throws IOException {
        // The uuid form field reads the preference key that the configuration sync writes for a
        // server entry named uuid, and the device id is read or created by CommonUtilities from
        // these same settings.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // wysylanie pliku
        MultipartUtility multipart = new MultipartUtility("https://secure.service.example/send_ocr.php", "UTF-8", context);
        // wyslanie %UUID%
        multipart.addFormField("uuid", settings.getString("internal.settings.uuid", ""));
        // wyslanie %DEVID%
        multipart.addFormField("dev_id", CommonUtilities.getOrCreateDeviceId(context, settings));
        // wyslanie %GRA%
        multipart.addFormField("gra", gameName);
        // wyslanie %MSG%
        multipart.addFormField("msg", message);
        // wyslanie do %KUPON%
        if (coupon != null)
            multipart.addFormField("kupon", coupon.toJson());
        // wysylania plikow
        int index = 0;
        if (files != null) {
            for (File file : files) {
                // Only existing regular files become parts, and the index grows only for them, so
                // with the photo, ocred1 and ocred3 present the parts are named file0, file1 and
                // file2.
                if (file.exists() && file.isFile()) {
                    try {
                        // The index is incremented before addFilePart runs, so a file that throws
                        // SecurityException still uses up its number and the next part skips one.
                        multipart.addFilePart("file" + (index++), file);
                    } catch (SecurityException e) {
                        Log.e(TAG, "sendFilesToServer: " + e.getLocalizedMessage());
                    }
                }
            }
        }
        // finish completes the request and returns the server's reply lines, which are logged
        // joined with no separator.
        List<String> response = multipart.finish();
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "SERVER REPLIED: " + TextUtils.join("", response));
    }
}
