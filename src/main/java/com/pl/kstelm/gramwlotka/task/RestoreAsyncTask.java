/*
 * Restores the app's backed-up settings and database rows in the background from one archive,
 * fetched from Google Drive, Dropbox or the backup server depending on the saved backup location.
 * doInBackground picks the source, downloads the archive to the storage directory, unzips it with
 * extractZip, writes prefs.csv into the default SharedPreferences, then rewrites the database
 * tables from db.csv inside one transaction. Each step reports through publishProgress, which
 * onProgressUpdate shows on the dialog as a percent plus an optional status text. onPreExecute
 * takes a partial wake lock that onPostExecute releases. onPostExecute maps the integer result to
 * a user message: 0 success, -1 generic failure, anything else a string resource id.
 */
package com.pl.kstelm.gramwlotka.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.StringRes;

import au.com.bytecode.opencsv.CSVReader;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.sqlite.MyContentProvider;
import com.pl.kstelm.gramwlotka.sqlite.MySQLiteHelper;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.GoogleDriveUtils;
import com.pl.kstelm.gramwlotka.util.HostnameGramwlotkaVerifier;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.UnzipUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreAsyncTask extends AsyncTask<Void, String, Integer> {
    public static final String TAG = RestoreAsyncTask.class.getSimpleName();

    /**
     * Holds the application context taken in the constructor, not the activity itself; it stays
     * null when no activity reference is given, and getString then returns empty text.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    public Context context;
    /**
     * Storage directory ending in a file separator, so file names such as "backup.zip" are
     * appended to it directly.
     */
    @Nullable
    public String backupDirectory = null;
    /**
     * Updated in onProgressUpdate and dismissed then cleared in onPostExecute.
     */
    @Nullable
    public MaterialDialog progressDialog;
    /**
     * May be null; restoreFromDropbox checks it before use and fails with -1.
     */
    public final DbxClientV2 dropboxClient;
    /**
     * Built by initDriveService before each Drive lookup in restoreFromGoogleDrive.
     */
    public Drive driveService = null;
    /**
     * Used to check the activity is still alive before touching the dialog, and to launch the
     * account chooser or auth intents with request code 5555.
     */
    @Nullable
    public final WeakReference<ActivityMain> activityRef;
    /**
     * Acquired in onPreExecute and released in onPostExecute so the device keeps running the
     * restore while the screen is off.
     */
    @Nullable
    public PowerManager.WakeLock wakeLock = null;

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public RestoreAsyncTask(@Nullable final MaterialDialog progressDialog, @Nullable final WeakReference<ActivityMain> activityRef, final DbxClientV2 dropboxClient) throws SecurityException{
        this.progressDialog = progressDialog;
        this.activityRef = activityRef;
        this.dropboxClient = dropboxClient;
        // With a reference given, the referenced activity must still be alive here, since get() is
        // dereferenced directly; without one, context and backupDirectory stay null.
        if (this.activityRef != null) {
            context = this.activityRef.get().getApplicationContext();
            backupDirectory = CommonUtilities.getStorageDir(context, false, true) + File.separator;
        }
    }

    @Override
    public synchronized Integer doInBackground(final Void... params) {
        // The second progress value only changes the dialog text; an empty string from getString
        // leaves the text as it is.
        publishProgress("0", getString(2131755646));
        File outputFile = new File(backupDirectory, "backup.zip");
        File directoryPath = new File(backupDirectory, "");
        if (!directoryPath.exists()) {
            if (directoryPath.mkdirs()) {
                Log.d(TAG, "Utworzono katalog: " + directoryPath.getAbsolutePath());
            }
        }
        //usuń plik jeśli istnieje
        if (outputFile.exists()) {
            if (outputFile.delete()) {
                Log.d(TAG, "Usunieto plik: " + outputFile.getAbsolutePath());
            }
        }

        boolean isBackupOnDrive = false;
        boolean isBackupOnDropbox = false;

        //string resource ids of the Google Drive and Dropbox backup locations
        Integer backupStore = CommonVariables.storageIdByName.get(CommonUtilities.getStringSetting(context, "internal.settings.backup_location"));
        // The saved name is looked up as a resource id; an unknown or missing name leaves both
        // flags false, which sends the download to the backup server.
        if (backupStore != null) {
            isBackupOnDrive = (2131755062 == backupStore.intValue());
        }
        if (backupStore != null) {
            isBackupOnDropbox = (2131755061 == backupStore.intValue());
        }

        //pobierz plik zip z serwera
        //lub z Google Drive (jeśli wybrano)
        //lub z Dropbox (jeśli wybrano)
        int fromServer = 0;
        // Each download method returns 0 on success, -1 on failure, or a string resource id that
        // onPostExecute shows directly.
        if (isBackupOnDrive) {
            fromServer = restoreFromGoogleDrive(backupDirectory, "backup.zip");
        } else if (isBackupOnDropbox) {
            fromServer = restoreFromDropbox(backupDirectory, "backup.zip");
        } else {
            fromServer = downloadBackupFromServer(backupDirectory + "backup.zip");
        }
        if (fromServer != 0) {
            return fromServer;
        }

        File sharedPrefsFile = null;
        File databaseFile = null;
        //rozpakuj plik archiwum
        try {
            // extractZip unpacks into the same directory, so the two CSV files land beside the
            // archive.
            if (extractZip(backupDirectory + "backup.zip", backupDirectory)) {
                //wczytaj dane z pliku i wstaw do bazy
                sharedPrefsFile = new File(backupDirectory, "prefs.csv");
                databaseFile = new File(backupDirectory, "db.csv");
                // Both CSV files are needed; when either is missing, any one that did exist is
                // deleted and the restore stops before changing preferences or tables.
                if (!sharedPrefsFile.exists() || !databaseFile.exists()) {
                    if (sharedPrefsFile.delete()) {
                        Log.d(TAG, "Usunieto plik: " + sharedPrefsFile.getAbsolutePath());
                    }
                    if (databaseFile.delete()) {
                        Log.d(TAG, "Usunieto plik: " + databaseFile.getAbsolutePath());
                    }
                    return 2131755399;
                }

                // The preferences phase counts rows against the file's line count so its percent
                // runs from 0 to about 100.
                publishProgress("0", getString(2131755647));
                int rowNo = 0;
                //count line in file
                int lines = countLines(sharedPrefsFile);
                //load data from prefs.csv
                CSVReader sharedPrefsReader = null;
                CSVReader databaseReader = null;
                int percent;
                int percentOld = 0;
                int percentOldDb = 0;

                SharedPreferences.Editor editSharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Each prefs.csv row is expected as key, value, type; the type text picks which
                // typed put method is used.
                sharedPrefsReader = new CSVReader(new BufferedReader(new FileReader(sharedPrefsFile), 8192));
                String[] line = null;
                try {
                while ((line = sharedPrefsReader.readNext()) != null) {
                    String key = line[0];
                    //skip saving information about network-receiver
                    if ("internal.settings.network_receiver_enabled".equals(key)) {
                         continue;
                    }
                    String type = line[2];
                    String value = line[1];
                    //save value to shared-preferences
                    int typeId = -1;
                    // Any type text not listed here keeps typeId at -1 and reaches the warning
                    // branch, so that row is skipped.
                    switch (type) {
                        case "string":
                            typeId = 0;
                            break;
                        case "boolean":
                            typeId = 1;
                            break;
                        case "integer":
                            typeId = 2;
                            break;
                        case "long":
                            typeId = 3;
                            break;
                        case "float":
                            typeId = 4;
                            break;
                    }

                    if (typeId == 0) {
                        editSharedPref.putString(key, value);
                    } else if (typeId == 1) {
                        // Any value other than the exact text "true" is stored as false.
                        editSharedPref.putBoolean(key, "true".equals(value));
                    } else if (typeId == 2) {
                        // A value that does not parse as a number is logged and the key is left as
                        // it was.
                        try {
                            editSharedPref.putInt(key, Integer.parseInt(value));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, nfe.getLocalizedMessage());
                        }
                    } else if (typeId == 3) {
                        try {
                            editSharedPref.putLong(key, Long.parseLong(value));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, nfe.getLocalizedMessage());
                        }
                    } else if (typeId == 4) {
                        try {
                            editSharedPref.putFloat(key, Float.parseFloat(value));
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, nfe.getLocalizedMessage());
                        }
                    } else {
                        Log.w(TAG, "Błędny typ wartości '" + type + "' SharedPreferences: " + key);
                    }

                    //show percent progress
                    percent = (rowNo * 100) / lines;
                    // Only a change in whole percent is published, for example with 200 lines rows
                    // 2 and 3 both give 1 percent, so the dialog is updated once for them.
                    if (percentOld != percent) {
                        publishProgress("" + percent);
                        percentOld = percent;
                    }
                    rowNo++;
                }
                } finally {
                    sharedPrefsReader.close();
                }
                //save changes to shared-preferences
                editSharedPref.apply();

                // apply writes the edits asynchronously, and the source CSV is removed right
                // after.
                if (sharedPrefsFile.delete()) {
                    Log.d(TAG, "Usunieto plik: " + sharedPrefsFile.getAbsolutePath());
                }

                publishProgress("100");

                //save to database
                Map<String, Uri> tables = new HashMap<String, Uri>() {{
                    // Maps each table name that db.csv may contain to the content URI whose
                    // observers are told when that table is rewritten; tables not in the map are
                    // still inserted but not announced.
                    put("todo", MyContentProvider.todoUri);
                    put("wynik_zaklad", MyContentProvider.resultBetUri);
                    put("wygrana", MyContentProvider.winUri);
                    put("wynik", MyContentProvider.resultUri);
                    put("komunikat", MyContentProvider.messageUri);
                    put("kupon_zaklad", MyContentProvider.couponBetUri);
                    put("kupon", MyContentProvider.couponUri);
                    put("gra", MyContentProvider.gameUri);
                    put("gra_wersja", MyContentProvider.gameVersionUri);
                }};
                // Database progress is counted per table header, not per row; with these 9 tables
                // the third header gives 3 * 100 / 9 = 33 percent.
                int tableCount = tables.size();
                int tableNo = 0;

                publishProgress("0", getString(2131755646));
                SQLiteDatabase database = null;
                try {
                    database = MySQLiteHelper.getInstance(context).getWritableDatabase();
                    if (database != null) {
                        // Deleting the old rows and inserting the new ones share this transaction,
                        // so any exception before setTransactionSuccessful ends it unmarked and
                        // SQLite rolls the deletes back.
                        database.beginTransaction();
                        //clear existing tables
                        for (Map.Entry<String, Uri> table : tables.entrySet()) {
                            // All mapped tables are emptied up front, so a table absent from
                            // db.csv ends up empty after a successful restore.
                            database.execSQL("DELETE FROM " + table.getKey());
                        }

                        String currentTable = "";
                        String[] currentColumns = new String[]{};
                        String currentSql = null;
                        databaseReader = new CSVReader(new FileReader(databaseFile));
                        String[] rows = null;
                        while ((rows = databaseReader.readNext()) != null) {
                            // A two-field row whose first field is "TABELA" starts a new table
                            // section; the row right after it holds that table's column names, and
                            // later rows are data for it.
                            if ("TABELA".equals(rows[0]) && rows.length == 2) {
                                //notify changes made
                                if (!"".equals(currentTable)) {
                                    if (tables.containsKey(currentTable)) {
                                        if (context != null) {
                                            context.getContentResolver().notifyChange(tables.get(currentTable), null);
                                        }
                                    }
                                }
                                currentTable = rows[1];
                                //read column names
                                currentColumns = databaseReader.readNext();
                                tableNo++;
                                //prepare SQL for future calls
                                StringBuilder sb = new StringBuilder();
                                // Builds a parameterized insert reused for every data row of this
                                // table, for example columns id,nazwa in gra give "INSERT INTO gra
                                // (id,nazwa) VALUES (?,?)".
                                sb.append("INSERT INTO ")
                                        .append(currentTable)
                                        .append(" (")
                                        .append(TextUtils.join(",", currentColumns))
                                        .append(") VALUES (");
                                for (int i = 0, s = currentColumns.length; i < s; i++) {
                                    if (i > 0) {
                                        sb.append(",");
                                    }
                                    sb.append("?");
                                }
                                sb.append(")");
                                currentSql = sb.toString();
                            } else {
                                //fill values into column
                                int columnsLen = currentColumns.length;
                                // A data row whose field count differs from the header is logged
                                // and dropped rather than stopping the restore.
                                if (columnsLen != rows.length) {
                                    Log.w(TAG, "Błędna ilość kolumn (tabela = " + columnsLen + ", dane = " + rows.length + ")!");
                                    continue;
                                }
                                // Data rows that appear before any table header have no prepared
                                // SQL and are ignored.
                                if (currentSql != null) {
                                    Object[] args = new Object[rows.length];
                                    for (int j = 0; j < rows.length; j++) {
                                        // The logo column of gra is stored as Base64 text in the
                                        // CSV and is decoded back to bytes before insert; all
                                        // other values bind as strings.
                                        if ("gra".equals(currentTable) && "logo".equals(currentColumns[j])) {
                                            args[j] = Base64.decode(rows[j], Base64.NO_WRAP);
                                        } else {
                                            args[j] = rows[j];
                                        }
                                    }
                                    database.execSQL(currentSql, args);
                                }
                            }

                            //publish % of progress
                            percent = (tableNo * 100) / tableCount;
                            if (percentOldDb != percent) {
                                publishProgress("" + percent);
                                percentOldDb = percent;
                            }
                        }

                        databaseReader.close();
                        // Announces the final table, which no later header row triggered.
                        if (tables.containsKey(currentTable)) {
                            if (context != null) {
                                context.getContentResolver().notifyChange(tables.get(currentTable), null);
                            }
                        }

                        // Marking success before endTransaction is what commits the deletes and
                        // inserts together.
                        database.setTransactionSuccessful();
                        database.endTransaction();

                        // On success the extracted CSV and the downloaded archive are removed, and
                        // 0 is returned.
                        if (databaseFile.delete()) {
                            Log.d(TAG, "Usunieto plik: " + databaseFile.getAbsolutePath());
                        }
                        if (outputFile.delete()) {
                            Log.d(TAG, "Usunieto plik: " + outputFile.getAbsolutePath());
                        }
                        publishProgress("100");
                        return 0;
                    }
                } catch (Exception x) {
                    // After a database failure the reader is closed and an open transaction ended
                    // without success, which rolls it back; control then falls through to the
                    // cleanup below and returns -1.
                    Log.e(TAG, x.getLocalizedMessage());
                    if (databaseReader != null) {
                        try {
                            databaseReader.close();
                        } catch (IOException ioe) {
                            Log.w(TAG, ioe.getLocalizedMessage());
                        }
                    }
                    if (database != null && database.inTransaction()) {
                        database.endTransaction();
                    }
                }
            } else {
                // Extraction failed, so a resource id for the message is returned without touching
                // preferences or tables.
                return 2131755399;
            }
        } catch (Exception x) {
            Log.e(TAG, x.getMessage(), x);
        }

        // Reached on any failure after the download, or when no writable database was obtained;
        // leftover temporary files are removed before returning -1.
        if (sharedPrefsFile != null && sharedPrefsFile.delete()) {
            Log.d(TAG, "Usunieto plik: " + sharedPrefsFile.getAbsolutePath());
        }
        if (databaseFile != null && databaseFile.delete()) {
            Log.d(TAG, "Usunieto plik: " + databaseFile.getAbsolutePath());
        }
        if (outputFile.delete()) {
            Log.d(TAG, "Usunieto plik: " + outputFile.getAbsolutePath());
        }

        publishProgress("100");
        return -1;
    }

    /**
     * Posts the device identifiers as JSON to the backup server and streams the reply body into
     * filepath, returning 0, -1 or a string resource id for an HTTP error or cancellation.
     */
    public final int downloadBackupFromServer(final String filepath) {
        publishProgress("0", getString(2131755645));
        URL url = null;
        HttpsURLConnection c = null;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            JSONObject jsonObj = new JSONObject();
            try {
                // The body carries the saved uuid, empty when unset, and a device id that
                // CommonUtilities reads or creates.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    jsonObj.put("uuid", prefs.getString("internal.settings.uuid", ""));
                    if (context != null) {
                        jsonObj.put("dev_id", CommonUtilities.getOrCreateDeviceId(context, prefs));
                    }
                }
            } catch (JSONException jse) {
                Log.w(TAG, jse.getLocalizedMessage());
                return -1;
            }

            String jsonData = jsonObj.toString();
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Posting request to https://backup.service.example/restore.php");
            }
            byte[] buff = jsonData.getBytes();

            String charset = "UTF-8";
            String contentType = "application/json;charset=" + charset;

            HostnameVerifier hostnameVerifier = null;

            // This system property is process-wide, so it also turns off keep-alive for other
            // plain URL connections in the app.
            System.setProperty("http.keepAlive", "false");
            url = new URL("https://backup.service.example/restore.php");
            try {
                // Resolving the host first makes a failed lookup return -1 before any connection
                // is opened.
                InetAddress address = InetAddress.getByName(url.getHost());
                if (address == null || TextUtils.isEmpty(address.toString())) {
                    Log.e(TAG, "Invalid hostname for: https://backup.service.example/restore.php");
                    return -1;
                }
            } catch (Exception x) {
                Log.e(TAG, x.getLocalizedMessage());
                return -1;
            }
            c = (HttpsURLConnection) url.openConnection();
            // The custom trust context and hostname verifier are installed only when
            // createTrustContext returns one; otherwise the platform defaults apply.
            SSLContext sc = new ServerUtilities().createTrustContext(context);
            if (sc != null) {
                c.setSSLSocketFactory(sc.getSocketFactory());
                hostnameVerifier = new HostnameGramwlotkaVerifier();
                c.setHostnameVerifier(hostnameVerifier);
            }
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(10000);
            c.setRequestProperty("Connection", "Close");
            c.setDoOutput(true);
            c.setUseCaches(false);
            // Fixed-length streaming needs the exact byte count of the body, which is why the JSON
            // is turned into bytes before the connection is set up.
            c.setFixedLengthStreamingMode(buff.length);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", contentType);

            OutputStream os = c.getOutputStream();
            os.write(buff);
            os.close();

            int responseCode = c.getResponseCode();

            // Any status other than 200 returns a resource id instead of -1, so onPostExecute
            // shows that specific message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Server returned HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
                return 2131755088;
            }
            long contentSize = c.getContentLength();
            // Without a usable Content-Length the size is read from an "L=" parameter in the
            // content type, for example "application/zip; L=52000" gives 52000.
            if (contentSize < 1) {
                String contentType2 = c.getContentType();
                Pattern p = Pattern.compile(".*?; L=([0-9]+)");
                Matcher m = p.matcher(contentType2);
                boolean mf = m.find();
                if (mf) {
                    try {
                        contentSize = Long.parseLong(m.group(1));
                    } catch (NumberFormatException nfe) {
                        //do nothing
                    }
                }
            }

            // The inner finally closes the file and stream and disconnects right after the copy;
            // the outer finally repeats these steps for the paths that return earlier.
            try {
                is = c.getInputStream();
                fileOutputStream = new FileOutputStream(filepath);
                byte[] buffer = new byte[4096];
                int bufferLength = 0;

                long total = 0;
                int percent = 0;
                int percentOld = 0;
                while ((bufferLength = is.read(buffer)) != -1) {
                    // Cancellation is checked on every chunk, so a cancelled task stops within one
                    // 4096-byte read and returns a resource id.
                    if (isCancelled()) {
                        return 2131755389;
                    }
                    total += bufferLength;
                    // With no known size the download still proceeds, but no percent is published
                    // until the final 100.
                    if (contentSize > 0) {
                        // For example 13,000 of 52,000 bytes gives 13,000 * 100 / 52,000 = 25
                        // percent.
                        percent = (int) ((total * 100) / contentSize);
                        if (percentOld != percent) {
                            publishProgress("" + percent);
                            percentOld = percent;
                        }
                    }
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                publishProgress("100");
                return 0;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException f) {
                    //do ignor
                }
                if (c != null) {
                    c.disconnect();
                }
            }
        } catch (Exception x) {
            Log.w(TAG, x.getLocalizedMessage());
            return -1;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                //do ignore
            }
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Extracts every entry of the password-protected archive into destinationDirectory, returning
     * true only when all entries were written; any exception is logged and gives false.
     */
    public final boolean extractZip(final String sourceFile, final String destinationDirectory) {
        publishProgress("0", getString(2131755648));
        ZipFile zipFile = null;
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The password comes from CommonUtilities.decodeText applied to a stored table, so
            // changing that table or the decoder breaks opening archives made with the old
            // password.
            zipFile = new ZipFile(sourceFile, CommonUtilities.decodeText(CommonVariables.codeTableD).toCharArray());
            long extractedSize = 0;
            long totalSize = 0;
            // The uncompressed sizes of all entries are summed first so progress covers the whole
            // archive, for example 500,000 of 2,000,000 bytes extracted gives 25 percent.
            List<FileHeader> headerList = zipFile.getFileHeaders();
            for (FileHeader ex : headerList) {
                totalSize += ex.getUncompressedSize();
            }

            int percent = 0;
            int percentOld = 0;
            File destinationDir = new File(destinationDirectory);
            for (FileHeader fileHeader : headerList) {
                if (fileHeader != null) {
                    String outputFilename = destinationDirectory + File.separator + fileHeader.getFileName();
                    File outputFile = new File(outputFilename);
                    // An entry whose path resolves outside the destination, such as one containing
                    // "../", aborts the whole extraction with an IOException, which leads to a
                    // false result.
                    if (!isInsideDirectory(destinationDir, outputFile)) {
                        throw new IOException("Entry outside of target directory: " + fileHeader.getFileName());
                    }

                    if (fileHeader.isDirectory()) {
                        if (outputFile.mkdirs()) {
                            Log.d(TAG, "Utworzono katalog: " + outputFile.getAbsolutePath());
                        }
                    } else {
                        // Parent folders are created for file entries because an archive need not
                        // list its directory entries before the files inside them.
                        File parentDir = outputFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            if (parentDir.mkdirs()) {
                                Log.d(TAG, "Utworzono katalog: " + parentDir.getAbsolutePath());
                            }
                        }

                        zipInputStream = zipFile.getInputStream(fileHeader);
                        outputStream = new FileOutputStream(outputFile);
                        byte[] readBuff = new byte[4096];
                        int readLen = -1;
                        while ((readLen = zipInputStream.read(readBuff)) != -1) {
                            outputStream.write(readBuff, 0, readLen);
                            extractedSize += readLen;
                            percent = (int) ((extractedSize * 100) / totalSize);
                            if (percentOld != percent) {
                                publishProgress("" + percent);
                                percentOld = percent;
                            }
                        }
                        // Each entry's streams are closed before the next entry opens, since the
                        // fields are reassigned per entry; the finally only closes the last pair.
                        closeStreams(zipInputStream, outputStream);
                        UnzipUtil.applyFileAttributes(fileHeader, outputFile);
                        Log.d(TAG, "Done extracting: " + fileHeader.getFileName());
                    }
                } else {
                    Log.w(TAG, "fileheader is null. Shouldn't be here");
                }
            }
            publishProgress("100");
            return true;
        } catch (ZipException e) {
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            try {
                closeStreams(zipInputStream, outputStream);
            } catch (IOException e1) {
                Log.w(TAG, e1.getLocalizedMessage());
                e1.printStackTrace();
            }
        }
        publishProgress("100");
        return false;
    }

    /**
     * Compares canonical paths so links and "." or ".." segments are resolved first; the separator
     * appended to the prefix makes /a/b accept /a/b/x but reject /a/bc/x.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Odczytaj ilośc wierszy w pliku
     *
     * @param filename plik
     * @return int ilość linii w pliku
     * @throws IOException when error occurs
     */
    public final int countLines(File filename) throws IOException {
        // Counts newline bytes, plus one for a last line without a trailing newline, for example
        // "a\nb" gives 2 and "a\nb\n" also gives 2; doInBackground uses this as the divisor for
        // preferences progress.
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean endsWithoutNewline = false;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
                // Only the last byte of the last chunk read matters, because each read overwrites
                // this flag.
                endsWithoutNewline = c[readChars - 1] != '\n';
            }
            //count the last line when it has no trailing newline
            if (endsWithoutNewline) {
                count++;
            }
            return count;
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getLocalizedMessage());
            }
        }
    }

    /**
     * Zamknij strumienie do wypakowywania archiwum
     * @param zipInputStream  strumień pliku zip
     * @param outputStream    wyjściowy strumień do wypakowywania
     * @throws IOException    when exception error occurs
     */
    public final void closeStreams(ZipInputStream zipInputStream, OutputStream outputStream) throws IOException {
        // The output stream is closed before the zip stream; if closing it throws, the zip stream
        // is left for the caller's finally.
        if (outputStream != null) {
            outputStream.close();
        }
        if (zipInputStream != null) {
            zipInputStream.close();
        }
    }

    /**
     * Downloads the named file from the Dropbox root into localDirectory, returning 0 on success
     * and -1 on any account, network or file error.
     */
    public final int restoreFromDropbox(final String localDirectory, @NonNull final String restoreFilename) {
        publishProgress("0", getString(2131755645));

        FileOutputStream fileOutputStream = null;
        try {
            // Querying the current account confirms the client is authorised before the local file
            // is created.
            if (dropboxClient == null || dropboxClient.users().getCurrentAccount() == null) {
                Log.w(TAG, "Error accessing Dropbox account.");
                return -1;
            }
        } catch (DbxException ex) {
            Log.w(TAG, ex.getLocalizedMessage());
            return -1;
        }
        try {
            publishProgress("20");
            fileOutputStream = new FileOutputStream(localDirectory + restoreFilename);
            // The remote path is the file name after a leading slash, so the archive must sit at
            // the top level of the Dropbox storage this client can reach.
            dropboxClient.files().download("/" + restoreFilename).download(fileOutputStream);

            publishProgress("100");
            return 0;
        } catch (DbxException | IOException ex) {
            Log.w(TAG, ex.getLocalizedMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException io) {
                    Log.w(TAG, io.getLocalizedMessage());
                }
            }
        }
        publishProgress("100");
        return -1;
    }

    /**
     * Looks up a top-level Drive folder named by a string resource, downloads the first file in it
     * whose name equals restoreFilename, and returns 0; every other outcome returns -1.
     */
    public final int restoreFromGoogleDrive(final String localDirectory, @NonNull final String restoreFilename) {
        publishProgress("0", getString(2131755645));
        // Drive is used only when Google Play services are available and initDriveService built a
        // client; otherwise the method goes straight to -1.
        if (CommonUtilities.isGooglePlayAvailable(context) && initDriveService()) {
            try {
                com.google.api.services.drive.model.File gramwlotkaDriveFolder = GoogleDriveUtils.findFolder(driveService, getString(2131755056), "root");
                if (gramwlotkaDriveFolder != null) {
                    java.util.List<com.google.api.services.drive.model.File> listFiles = GoogleDriveUtils.listFilesInFolder(driveService, gramwlotkaDriveFolder.getId());
                    if (listFiles.size() > 0) {
                        for (com.google.api.services.drive.model.File file : listFiles) {
                            String filename = file.getName();
                            if (restoreFilename.equals(filename)) {
                                InputStream inputStream = GoogleDriveUtils.downloadFile(driveService, file);
                                FileOutputStream fileOutputStream = null;
                                try {
                                    fileOutputStream = new FileOutputStream(localDirectory + restoreFilename);
                                    if(inputStream != null) {
                                        byte[] buffer = new byte[1024];
                                        int bytesRead = -1;
                                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                                            fileOutputStream.write(buffer, 0, bytesRead);
                                        }
                                    }
                                    fileOutputStream.flush();
                                } finally {
                                    // The nested finally closes the output file even when closing
                                    // the Drive stream throws.
                                    try {
                                        if (inputStream != null) {
                                            inputStream.close();
                                        }
                                    } finally {
                                        if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                    }
                                }

                                publishProgress("100");
                                return 0;
                            }
                        } //end-for
                    }
                }
            } catch (UserRecoverableAuthIOException x) {
                // When Google needs the user's consent, the intent it supplies is launched on the
                // activity if it is still alive, and this run still returns -1 so the restore has
                // to be started again after consent.
                if (x.getLocalizedMessage() != null) {
                    Log.w(TAG, x.getLocalizedMessage());
                }
                if (activityRef != null) {
                    ActivityMain mainActivity = activityRef.get();
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        mainActivity.startActivityForResult(x.getIntent(), 5555);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        publishProgress("100");
        return -1;
    }

    /**
     * Builds driveService for the device's primary Google account and returns true; with no
     * account it starts the account chooser and returns false, and a SecurityException shows a
     * message and also returns false.
     */
    public final boolean initDriveService() {
        try {
            String googleAccountName = CommonUtilities.getPrimaryGoogleAccount(this.context);
            if (!TextUtils.isEmpty(googleAccountName)) {
                // The application name given to the Drive client is the same string resource used
                // as the backup folder name.
                final GoogleAccountCredential credential = GoogleDriveUtils.getCredential(this.context, googleAccountName);
                //Use this instance to handle API functionality from the DRIVE  -- utilize the credential.
                driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                        .setApplicationName(getString(2131755056))
                        .build();
                return true;
            } else {
                if (activityRef != null) {
                    ActivityMain mainActivity = activityRef.get();
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        // A credential with no account is made only to produce the chooser intent;
                        // the pick comes back to the activity under request code 5555.
                        GoogleAccountCredential credential = GoogleDriveUtils.getCredential(this.context, null);
                        mainActivity.startActivityForResult(credential.newChooseAccountIntent(), 5555);
                    }
                }
            }
        } catch (SecurityException x) {
            Log.e(TAG, x.getLocalizedMessage());
            if (this.context != null) {
                CommonUtilities.showMessage(this.context, getString(2131755089));
            }
        }
        return false;
    }

    /**
     * Falls back to empty text when there is no context, which onProgressUpdate treats as "no
     * status change".
     */
    public final String getString(@StringRes int id) {
        if (context != null) {
            return context.getString(id);
        }
        return "";
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The wake lock has a timeout of 1,200,000 ms, or 20 minutes, so it ends even if
        // onPostExecute never runs.
        if (context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RestoreAsyncTask.class.getName());
                wakeLock.acquire(1200000L);
            }
        }
    }

    @Override
    public void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (progressDialog != null && activity != null && !activity.isFinishing()) {
                try {
                    int progressMax = Integer.valueOf(progress[0]);
                    if (progressMax >= 100) {
                        progressMax = 100;
                    }
                    progressDialog.setProgress(progressMax);
                } catch(NumberFormatException x) {
                    Log.w(TAG, x.getLocalizedMessage());
                }
                if (progress.length > 1 && !TextUtils.isEmpty(progress[1])) {
                    progressDialog.setContent(progress[1]);
                }
                // Showing on every update brings the dialog back if it had been hidden.
                progressDialog.show();
            }
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        // Releasing only when held avoids the exception PowerManager raises for releasing a lock
        // that its timeout already freed.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if (result == 0) {
            Log.d(TAG, "Kopia odtworzona: " + backupDirectory + "backup.zip");
        } else {
            Log.w(TAG, "Kopia nie została odtworzona!");
        }
        if (progressDialog != null) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, so that case is ignored.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            progressDialog = null;
        }
        if (context != null) {
            if (result == 0) {
                CommonUtilities.showMessage(context, getString(2131755147));
            } else if (result == -1) {
                CommonUtilities.showMessage(context, getString(2131755146));
            } else {
                // Any result other than 0 or -1 is one of the string resource ids returned by the
                // download, extract or CSV checks, and is shown as is.
                CommonUtilities.showMessage(context, getString(result));
            }
        }
    }
}
