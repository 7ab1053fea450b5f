/*
 * Records a finished in-app purchase with the server on a worker thread, then reports an ad
 * conversion. The purchase fields and the stored IabResult are flattened into a string map and
 * sent through storePurchase. If that call fails, the same map is kept as JSON in the local
 * database so it can be posted later.
 */
package com.pl.kstelm.gramwlotka.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.pl.kstelm.gramwlotka.billing.IabResult;
import com.pl.kstelm.gramwlotka.billing.Purchase;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseFinishedAsyncTask extends AsyncTask<Purchase,Void,Void> {
    public Context context;
    public IabResult result;

    public PurchaseFinishedAsyncTask(Context myContext, IabResult myResult) {
        context = myContext;
        result = myResult;
    }

    @Override
    public Void doInBackground(Purchase... params) {
        // Without a purchase the task returns at once: nothing is stored and no conversion is
        // reported.
        if (params.length<=0 || params[0]==null)
            return null;

        Purchase purchase = params[0];

        Map<String,String> orderData = new HashMap<>();
        orderData.put("orderId", purchase.getOrderId());
        orderData.put("packageName", purchase.getPackageName());
        orderData.put("productId", purchase.getProductId());
        // Numeric fields become strings by concatenation, so a purchase time of 1500 is sent as
        // "1500".
        orderData.put("purchaseTime", ""+purchase.getPurchaseTime());
        orderData.put("purchaseState", ""+purchase.getPurchaseState());
        orderData.put("developerPayload", purchase.getDeveloperPayload());
        orderData.put("purchaseToken", purchase.getPurchaseToken());
        orderData.put("signature", purchase.getSignature());
        orderData.put("data", purchase.getData());
        // A null result is sent as a failure, "0", with an empty message.
        orderData.put("isSuccess", result!=null && result.isSuccess() ? "1":"0");
        orderData.put("resultMessage", result!=null ? result.getMessage():"");

        ServerUtilities serverUtilities = new ServerUtilities();
        boolean success = serverUtilities.storePurchase(context, orderData);

        if (success) {
            Log.d("PurchaseFinishedAT","Zamówienie zapisane.");
        }
        else {
            // The queued record is tagged "PostDataAsyncTask" and holds the store endpoint and the
            // JSON body. In both branches the conversion below is then reported with a fixed value
            // of 4.96.
            Log.w("PurchaseFinishedAT","Zamówienie NIE zostało zapisane.");
            // stworzenie stringa
            JSONObject request = new JSONObject(orderData);

            // zapis w bazie, aby wyslac dane pozniej
            GlobalDAO.insertMessageWithValue(context.getApplicationContext(),"PostDataAsyncTask", "https://secure.service.example/store_purchase.php", request.toString());
        }

        // GOOGLE ADS
        double price = 4.96;
        // Use the Google Mobile App Reporter API wrapper to report the conversion.
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL",
                String.valueOf(price),
                true);

        return null;
    }
}
