/*
 * Forwards a stored message's status to the server on a worker thread and reports true in every
 * case.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.pl.kstelm.gramwlotka.util.ServerUtilities;

public class SendMessageStatusAsyncTask extends AsyncTask<String,String,Boolean> {
    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public SendMessageStatusAsyncTask(Context context) { this.context = context; }

    @Override
    public Boolean doInBackground(String... params) {
        // Nothing is sent when the first argument is missing, empty or "0"; the second and third
        // arguments are optional and are passed as null when absent.
        if (params!=null && params.length>=1 && params[0]!=null && params[0].length()>0 && !"0".equals(params[0])) {
            (new ServerUtilities()).updateStoredMessageStatus(context, params[0], params.length>=2?params[1]:null, params.length>=3?params[2]:null);
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBool) {
        super.onPostExecute(aBool);

    }
}
