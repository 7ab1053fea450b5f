/*
 * Runs an account-name change off the main thread by passing the stored context and the first
 * string given to execute to ServerUtilities.changeAccountName. Nothing is returned or reported
 * back.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.pl.kstelm.gramwlotka.util.ServerUtilities;

public class AccountChangeAsyncTask extends AsyncTask<String, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public AccountChangeAsyncTask(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(String... accountsNames) {
        // Only accountsNames[0] is read, so execute must be given at least one name.
        new ServerUtilities().changeAccountName(context, accountsNames[0]);

        return null;
    }
}
