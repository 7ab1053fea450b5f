/*
 * Asks the server for the backup date on a background thread. The result is broadcast to the main
 * activity as an intent whose "command" is "backup" and whose "message" is that date in epoch
 * milliseconds.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.util.Date;

public class BackupWeryfikacjaAsyncTask extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public BackupWeryfikacjaAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... params) {
        ServerUtilities serverUtilities = new ServerUtilities();
        Date date = serverUtilities.fetchBackupDate(context);
        Intent resultIntent = new Intent("com.pl.kstelm.gramwlotka.MESSAGE_FOR_MAIN_ACTIVITY");
        resultIntent.putExtra("command", "backup");
        // A null date is sent as 0L, so a missing backup and a date exactly at the epoch reach the
        // receiver with the same value.
        resultIntent.putExtra("message", (date != null) ? date.getTime() : 0L);
        context.sendBroadcast(resultIntent);

        return null;
    }
}
