/*
 * Reports a stored coupon to the server with a comment and the results of each of its bets, then
 * shows the server's verdict as a message. doInBackground gathers the data from the local database
 * and returns the text to show; onPostExecute only displays it.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ZglosKuponAsyncTask extends AsyncTask<Void, Void, String> {
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final long couponId;
    public final String comment;

    public ZglosKuponAsyncTask(Context context, long couponId, String comment) {
        this.context = context;
        this.couponId = couponId;
        this.comment = comment;
    }

    @Override
    public String doInBackground(Void... notUsed) {
        // Details are requested so the coupon's bets are loaded along with it.
        Kupon kupon = GlobalDAO.getKuponWithDetails(context.getContentResolver(), couponId, true);
        ArrayList zaklady = new ArrayList<>();
        int size = kupon.bets.size();
        // bets is walked by position through keyAt, so each bet is visited once whatever its key;
        // the results of all bets are flattened into one list.
        for (int i = 0; i < size; i++) {
            zaklady.addAll(Arrays.asList(GlobalDAO.getWynikiZakladow(context.getContentResolver(), kupon.bets.get(kupon.bets.keyAt(i)).id)));
        }
        ServerUtilities serverUtilities = new ServerUtilities();

        String response = serverUtilities.submitCoupon(context, kupon, this.comment, zaklady);

        // Only a JSON reply whose result equals the OK status counts as success; an empty reply,
        // text that is not JSON or any other result yields the bad-format message.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jResponse = new JSONObject(response);
                if (CommonVariables.okStatusName.equals(jResponse.optString("result"))) {
                    return context.getString(R.string.coupon_reported_ok);
                }
            } catch (JSONException e) {
                // nic
            }
        }
        return context.getString(R.string.err_msg_server_data_bad_format);
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        CommonUtilities.showMessage(context, s);
    }
}
