/*
 * Sends an order's status flag to the server off the UI thread. The flag is the first Boolean
 * passed to execute, so execute needs at least one argument, and the server call's result is not
 * passed back.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pl.kstelm.gramwlotka.util.ServerUtilities;

public class PurchaseStatusUpdateAsyncTask extends AsyncTask<Boolean,Void,Void>{
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public String orderId;

    public PurchaseStatusUpdateAsyncTask(Context myContext, String myOrderId) {
        context = myContext;
        orderId = myOrderId;
    }

    @Override
    public Void doInBackground(Boolean... params) {
        Log.d("PurchaseStatusUpdateAT","Aktualizacja statusu zamówienia...");
        (new ServerUtilities()).updatePurchaseStatus(context, orderId, params[0]);
        return null;
    }
}
