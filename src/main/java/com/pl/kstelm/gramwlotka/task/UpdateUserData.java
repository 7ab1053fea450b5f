/*
 * Sends the user's data to the server through ServerUtilities.updateUserData on a background
 * thread; the Boolean arguments are ignored and nothing is reported back.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pl.kstelm.gramwlotka.util.ServerUtilities;

public class UpdateUserData extends AsyncTask<Boolean, Void, Void> {
    public static final String logTag = "UpdateUserData";

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public UpdateUserData(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(Boolean... booleans) {
        Log.d(logTag, "Aktualizacja danych uzytkownika po 'rozjechaniu' sie bazy...");
        // A new ServerUtilities is created per run; the call's outcome is neither returned nor
        // shown.
        new ServerUtilities().updateUserData(context);

        return null;
    }
}
