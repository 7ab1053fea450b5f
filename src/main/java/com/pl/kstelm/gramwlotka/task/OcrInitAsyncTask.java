package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresPermission;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.io.Files;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.FragmentKuponGra;
import com.pl.kstelm.gramwlotka.FragmentKupony;
import com.pl.kstelm.gramwlotka.FragmentReadOCR;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask for installing Tesseract OCR language files (traineddata)
 * from application assets or by downloading them.
 */
public class OcrInitAsyncTask extends AsyncTask<String, String, Boolean> {

    /**
     * Logger
     */
    public static final String logTag = "OcrInitAsyncTask";
    /**
     * Application (global) context
     */
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    /**
     * MaterialDialog for informing user about status of installing language
     * data.
     */
    public final MaterialDialog progressDialog;
    /**
     * Secondary dialog, dismissed when the task finishes.
     */
    public final MaterialDialog secondaryDialog;
    /**
     * Language code (base name of Tesseract traineddata file)
     */
    public final String language;
    /**
     * Language name shown to user
     */
    public final String languageName;
    /**
     * Mode in which task works: 0 allows downloading language data,
     * 1 opens the tickets list when finished.
     */
    public final int mode;
    /**
     * Reference to view of FragmentReadOCR (weak reference to prevent memory leaks)
     */
    public final WeakReference<FragmentReadOCR> fragmentRef;


    /**
     * Constructor.
     *
     * @param dialogInit     MaterialDialog for informing user about status of installing language
     *                       data.
     * @param secondaryDialog Secondary dialog, dismissed when the task finishes.
     * @param language       Language code (base name of Tesseract traineddata file)
     * @param languageName   Language name shown to user
     * @param mode           Mode in which task works: 0 allows downloading language data,
     *                       1 opens the tickets list when finished.
     * @param fragmentRef    Reference to view of FragmentReadOCR (weak reference to prevent
     *                       memory leaks)
     */
    @RequiresPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    public OcrInitAsyncTask(Context context,
                     final MaterialDialog dialogInit,
                     final MaterialDialog secondaryDialog,
                     String language,
                     String languageName,
                     int mode,
                     WeakReference<FragmentReadOCR> fragmentRef
    ) {

        this.context = context;
        this.progressDialog = dialogInit;
        this.secondaryDialog = secondaryDialog;
        this.language = language;
        this.languageName = languageName;
        this.mode = mode;
        this.fragmentRef = fragmentRef;
    }

    /**
     * Installs language data into tessdata subdirectory of given path.
     * @param dataPath Path of data directory (first element)
     * @return true if language data is available, false otherwise
     */
    @Override
    public Boolean doInBackground(String... dataPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Missing preferences and enabled remote OCR both count as success, so in those cases no
        // local traineddata is installed.
        if (prefs == null) {
            return true;
        }
        final boolean prefRemoteOCR = prefs.getBoolean("gwl.ocr.remote", false);
        if (prefRemoteOCR) {
            return true;
        }

        // Only the first argument is used, and it must be present.
        final String pathDatabase = dataPath[0];

        final File tessdataDir = new File(pathDatabase + File.separator
                + "tessdata");

        // mkdirs is checked only when the directory is absent; an existing tessdata directory is
        // reused as it is.
        if (!tessdataDir.exists() && !tessdataDir.mkdirs()) {
            Log.e(logTag, "Couldn't make directory " + tessdataDir);
            return false;
        }

        final String filenameBase = this.language + ".traineddata";
        final String fileDownloadName = filenameBase + ".download";

        final File langDataPartial = new File(tessdataDir, fileDownloadName);

        final File langDataFile = new File(tessdataDir, filenameBase);

        // A leftover partial file is taken as a sign of an interrupted download. The installed
        // file is deleted as well, so it gets installed again below.
        if (langDataPartial.exists()) {
            boolean tempRemoved = langDataPartial.delete();
            if (tempRemoved) {
                Log.d(logTag, "Plik usuniety: " + langDataPartial.getAbsolutePath());
            }
            if (langDataFile.exists()) {
                boolean defaultRemoved = langDataFile.delete();
                if (defaultRemoved) {
                    Log.d(logTag, "Plik usuniety: " + langDataFile.getAbsolutePath());
                }
            }
        }

        // Same path as langDataFile. downloadFile writes to this path plus ".download" and moves
        // the result here only when it is complete.
        final File destinationFile = new File(tessdataDir, filenameBase);

        boolean success = false;

        // If language file does not exist, install from application assets, download otherwise.
        if (!langDataFile.exists()) {
            Log.d(logTag, "Language data for " + this.language + " not found in "
                    + tessdataDir.toString());

            // try installing from application assets
            try {
                Log.d(logTag, "Checking for language data (" + filenameBase
                        + ".zip) in application assets...");
                // The asset is looked up as "<language>.traineddata.zip" and unpacked into
                // tessdataDir. A missing asset gives false rather than an exception.
                success = installFromAssets(filenameBase + ".zip", tessdataDir);
            } catch (IOException e) {
                Log.e(logTag, "IOException", e);
                success = false;
            } catch (Exception e) {
                Log.e(logTag, "Got exception", e);
                success = false;
            }

            // If not found in application assets, download
            if (mode == 0 && !success) {
                if (NetworkUtil.isOnline(this.context)) {
                    // Attempt to download the language file
                    Log.d(logTag, "Downloading " + filenameBase + "...");
                    try {
                        success = downloadLanguage(filenameBase, destinationFile);
                        if (!success) {
                            Log.e(logTag, "Download failed");
                        }

                    } catch (IOException e) {
                        Log.e(logTag,
                                "IOException received in doInBackground. Is a network connection available?");
                        success = false;
                    }
                } else {
                    // No network connection
                    success = false;
                }
            }

        } else {
            Log.d(logTag, "Language data for " + this.language + " already installed in "
                    + tessdataDir.toString());
            success = true;
        }

        return success;
    }

    /**
     * Shows progress dialog.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only while the fragment is attached to a non-finishing activity. It
        // is made non-cancelable so it stays up during installation.
        if (progressDialog != null && fragmentRef != null && fragmentRef.get() != null) {
            Activity activity = fragmentRef.get().getActivity();
            if (activity != null && !activity.isFinishing()) {
                progressDialog.setTitle(R.string.gwl_loading_title);
                progressDialog.setContent(context.getString(R.string.dialog_file_copy_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Updates progress and content of the progress dialog.
     * @param values Dialog progress/content
     */
    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (fragmentRef != null && fragmentRef.get() != null) {
            Activity activity = fragmentRef.get().getActivity();
            if (progressDialog != null && activity != null && !activity.isFinishing()) {
                int progress = 100;
                try {
                    // Values of 100 or more are shown as 100. A non-numeric value is logged and
                    // skipped, and the text below is still applied.
                    progress = Integer.valueOf(values[0]);
                    if (progress >= 100) {
                        progress = 100;
                    }
                    progressDialog.setProgress(progress);
                } catch (NumberFormatException e) {
                    Log.w(logTag, e.getLocalizedMessage());
                }

                if (values.length > 1 && !TextUtils.isEmpty(values[1])) {
                    progressDialog.setContent(values[1]);
                }
                // Called on every update, so the dialog stays visible for the whole task.
                progressDialog.show();
            }
        }
    }

    /**
     * Kopiowanie traineddata z assets i rozpakowanie.
     */
    public final boolean unzipFromAssets(String fileAssetName, File outputFolder) throws IOException {
        InputStream is = context.getAssets().open(fileAssetName);
        return unzip(is, outputFolder);
    }

    /**
     * Instalowanie tessdata z assets (tylko archiwa .zip).
     */
    public final boolean installFromAssets(String filenameBase, File outputFolder) throws IOException {
        // The name must contain a dot, because the extension is everything from the last dot
        // onward, e.g. ".zip" for "pol.traineddata.zip".
        int indexOfDot = filenameBase.lastIndexOf('.');
        // Extract any extraneous extensions for unzipping
        String extension = filenameBase.substring(indexOfDot, filenameBase.length());
        try {
            // That is the default case
            if (extension.equals(".zip")) {
                return unzipFromAssets(filenameBase, outputFolder);
            } else {
                // doInBackground catches this as a generic exception and treats it as failure.
                throw new IllegalArgumentException("Extension " + extension + " is unsupported.");
            }
        } catch (FileNotFoundException e) {
            // Only a missing asset maps to false; other I/O errors propagate to the caller.
            Log.d(logTag, "Language not packaged in application assets.");
            return false;
        }
    }

    /**
     * Shows FragmentKuponGra fragment when OCR initialization failed.
     */
    public final void showKuponGraFragment() {
        final Bundle arguments = new Bundle();
        arguments.putString("caller", logTag);

        // Nothing happens when the fragment is detached, the activity is not ActivityMain or there
        // is no workflow. Any exception during the replacement is only logged.
        try {
            Activity activity = null;
            WorkflowProcess workflow = null;
            if (this.fragmentRef != null && this.fragmentRef.get() != null) {
                activity = this.fragmentRef.get().getActivity();
                if (activity != null && activity instanceof ActivityMain) {
                    workflow = ((ActivityMain) activity).getWorkflow();
                    if (workflow != null) {
                        Fragment fragment = Fragment.instantiate(this.context, FragmentKuponGra.class.getName(), arguments);
                        fragment.setArguments(arguments);
                        workflow.replaceFragment(((ActivityMain) activity).getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPON_GRA");
                    }
                }
            }
        } catch (Exception e2) {
            Log.e(logTag, e2.getLocalizedMessage());
        }
    }

    /**
     * Clean after OCR initialization.
     * @param initResult true if OCR initialization was successful, false otherwise
     */
    @Override
    public void onPostExecute(Boolean initResult) {
        super.onPostExecute(initResult);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
        if (secondaryDialog != null) {
            try {
                secondaryDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }

        // The failure message is shown regardless of mode.
        if (initResult) {
            Log.d(logTag, "OCR: " + language);
        } else {
            CommonUtilities.showMessage(this.context, this.context.getString(R.string.ocr_download_fail));
        }

        // Mode 1 always opens the tickets list, whatever the result. In mode 0 success starts the
        // camera and failure opens FragmentKuponGra; on success with no fragment left, nothing
        // further happens.
        if (mode == 1) {
            showKuponyFragment();
        } else {
            if (initResult && this.fragmentRef != null && this.fragmentRef.get() != null) {
                try {
                    // startCameraActivity may throw SecurityException when camera access is denied. It is
                    // reported to the user instead of ending the app.
                    this.fragmentRef.get().startCameraActivity();
                } catch (SecurityException e) {
                    Log.e(logTag, "onPostExecute: " + e.getLocalizedMessage());
                    CommonUtilities.showMessage(this.context, context.getString(R.string.camera_security_exception));
                }
            } else if (!initResult) {
                showKuponGraFragment();
            }

        }
    }

    /**
     * Downloads language traineddata file to given file.
     *
     * @param fileBaseName   Language traineddata file name
     * @param destinationDir Destination file
     * @return Downloading result (true if succeeded, false otherwise)
     * @throws IOException Exception when thrown when opening connection with language
     *             traineddata file
     */
    public final boolean downloadLanguage(String fileBaseName, File destinationDir)
            throws IOException {
        URL url;

        try {
            // The file name is appended unencoded to a fixed base path.
            url = new URL("https://github.com/tesseract-ocr/tessdata/raw/master/" + fileBaseName);

        } catch (MalformedURLException e) {
            // shouldn't happen.
            throw new IllegalArgumentException("Bad URL string.");
        }

        return downloadFile(url, destinationDir);
    }

    /**
     * Downloads file (language traineddata) from given URL, to given file.
     * It shows progress of copying language traineddata file to device memory.
     *
     * @param url            URL to language traineddata file
     * @param destinationDir Destination file
     * @return Downloading result (true if succeeded, false otherwise)
     * @throws IOException Exception when thrown when opening connection with language
     *             traineddata file
     */
    public final boolean downloadFile(URL url, File destinationDir) throws IOException {
        // This sets a process-wide system property, so keep-alive is turned off for every later
        // HTTP connection in the app, not only this one.
        System.setProperty("http.keepAlive", "false");
        // The cast on openConnection requires an https URL.
        HttpsURLConnection urlConnection;

        publishProgress("0", context.getString(R.string.ocr_download, languageName));

        // Open the connection
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setAllowUserInteraction(false);
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e(logTag, "Did not get HTTP_OK response.");
            Log.e(logTag, "Response code: " + urlConnection.getResponseCode());
            Log.e(logTag, "Response message: " + urlConnection.getResponseMessage());
            urlConnection.disconnect();
            return false;
        }

        // Used only to scale progress. For a reported 10,485,760 bytes, progress reaches 50 after
        // 5,242,880 bytes have been read.
        int reportedFileSize = urlConnection.getContentLength();
        // Try reported size and default
        if (reportedFileSize <= 0) {
            reportedFileSize = (14 * 1024 * 1024);// Estimate: 14MB
        }
        // create .download suffixed file for download
        File file = new File(destinationDir.toString() + ".download");
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = urlConnection.getInputStream();

            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.e(logTag, "Exception received when opening FileOutputStream.", e);
                return false;
            }

            byte[] buffer = new byte[8192];
            int bufferLength;
            int totalReadBytes = 0;
            int lastProgress = 0;
            int progress = 0;

            // Progress is published only when the whole-number percentage grows, which means at most
            // about one dialog update per percent.
            while ((bufferLength = is.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, bufferLength);

                totalReadBytes += bufferLength;

                progress = ((int) ((((float) totalReadBytes / reportedFileSize)) * 100));
                if (progress > lastProgress) {
                    publishProgress(String.valueOf(progress), context.getString(R.string.ocr_download, languageName));
                    lastProgress = progress;
                }
            }

            fos.close();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(logTag, "Could not close output file.", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w(logTag, "Could not close input stream.", e);
                }
            }
            urlConnection.disconnect();
        }

        boolean isDownloaded;
        try {
            // Guava's move replaces the temporary file with the final traineddata name. Failure of
            // this move is reported as false.
            Files.move(file, destinationDir);
            isDownloaded = true;
        } catch (FileNotFoundException e) {
            Log.e(logTag, "File not available for unzipping.");
            isDownloaded = false;
        } catch (IOException e) {
            Log.e(logTag, "Problem unzipping file.");
            isDownloaded = false;
        }

        return isDownloaded;
    }

    /**
     * Unpacks language traineddata archive from given input stream to
     * destination directory.
     * It shows progress of copying from given input file to device memory.
     *
     * @param inputStream     Input stream of archive from which language traineddata file will
     *                        be extracted and unpacked
     * @param destinationFile Destination directory
     * @return true if unpacked, false if an entry points outside destination directory
     * @throws IOException Exception thrown when copying from given file (archive) and storing
     *             unpacked data to destination directory
     */
    public final boolean unzip(InputStream inputStream, File destinationFile) throws IOException {
        // Each entry's canonical path is compared against this canonical path.
        final String destinationDirPath = destinationFile.getCanonicalPath();

        String progressContent = context.getString(R.string.ocr_unpack, languageName);
        publishProgress("0", progressContent);

        final ZipInputStream inputZip = new ZipInputStream(inputStream);
        ZipEntry zipEntry;

        try {
            while ((zipEntry = inputZip.getNextEntry()) != null) {
                final File file = new File(destinationFile, zipEntry.getName());
                final String canonicalDestinationDirPath = file.getCanonicalPath();
                // Reject entries pointing outside the destination directory
                if (!canonicalDestinationDirPath.equals(destinationDirPath)
                        && !canonicalDestinationDirPath.startsWith(destinationDirPath + File.separator)) {
                    // An entry outside the directory stops extraction and returns false, and entries
                    // already written stay on disk.
                    return false;
                } else if (!zipEntry.isDirectory()) {
                    // Used only to scale progress. For a 4,000,000-byte entry, reading 40,000 bytes
                    // gives progress 1.
                    long fileSize = zipEntry.getSize();
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput, 8192);
                    try {
                        byte[] buffer = new byte[8192];
                        int bufferLength = 0;
                        int totalRead = 0;
                        // Reset for each entry, so every extracted file's progress starts again from 0.
                        Integer lastProgress = 0;
                        Integer progress = 0;
                        while ((bufferLength = inputZip.read(buffer, 0, buffer.length)) != -1) {
                            bufferOutput.write(buffer, 0, bufferLength);
                            totalRead += bufferLength;

                            progress = ((int) ((((float) totalRead / fileSize)) * 100));
                            if (progress > lastProgress) {
                                publishProgress(progress.toString(), progressContent);
                                lastProgress = progress;
                            }
                        }
                    } finally {
                        bufferOutput.close();
                    }
                } else {
                    // mkdirs returns false when the directory already exists; that case is only left
                    // unlogged.
                    boolean isDirectoryCreated = file.mkdirs();
                    if (isDirectoryCreated) {
                        Log.d(logTag, "Utworzono katalog: " + file.getAbsolutePath());
                    }
                }
                // Skips any unread data of the entry so that getNextEntry starts at the next one.
                inputZip.closeEntry();
            }
        } finally {
            inputZip.close();
        }

        return true;
    }

    /**
     * Shows kupony fragment after OCR initialization.
     */
    public final void showKuponyFragment() {
        // Same flow as showKuponGraFragment but opens FragmentKupony under the tag
        // "FRAGMENT_KUPONY". It does nothing when the fragment is detached, and it only logs
        // exceptions.
        final Bundle arguments = new Bundle();
        arguments.putString("caller", logTag);
        try {
            Activity activity = null;
            WorkflowProcess workflow = null;
            if (this.fragmentRef != null && this.fragmentRef.get() != null) {
                activity = this.fragmentRef.get().getActivity();
                if (activity != null && activity instanceof ActivityMain) {
                    workflow = ((ActivityMain) activity).getWorkflow();
                    if (workflow != null) {
                        Fragment fragment = Fragment.instantiate(this.context, FragmentKupony.class.getName(), arguments);
                        fragment.setArguments(arguments);
                        workflow.replaceFragment(((ActivityMain) activity).getSupportFragmentManager(), fragment, true, "FRAGMENT_KUPONY");
                    }
                }
            }
        } catch (Exception e2) {
            Log.e(logTag, e2.getLocalizedMessage());
        }
    }
}
