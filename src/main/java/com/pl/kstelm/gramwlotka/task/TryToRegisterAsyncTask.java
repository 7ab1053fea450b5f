/*
 * Registers the token passed as the first argument through CommonUtilities, or refreshes the
 * existing registration when none is given, off the UI thread.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public class TryToRegisterAsyncTask extends AsyncTask<String, Void, Void> {
    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public TryToRegisterAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(String... strings) {
        // Nothing happens without a context; no arguments or an empty first string lead to
        // refreshRegistration.
        if (null != context)
            if (strings.length > 0 && strings[0].length() > 0)
                CommonUtilities.registerToken(context, strings[0]);
            else
                CommonUtilities.refreshRegistration(context);
        return null;
    }
}
