package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.LoadKuponFragmentCallback;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;
import com.pl.kstelm.gramwlotka.util.WorkflowProcess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a system of short bets and turns each returned number array into a
 * KuponZaklad that copies the coupon's plus, stake and crossings settings. The coupon is saved
 * with these bets through WorkflowProcess while the activity is alive. onPostExecute then
 * dismisses the dialog. It shows a message on failure, and on success it asks the callback to load
 * the coupon by its couponId.
 */
public class GenerujSystemZakladyAsyncTask extends AsyncTask<String, String, Boolean> {

    public static final String TAG = "GenerujSystemZakladyAsyncTask";

    public final WeakReference<FragmentActivity> activityReference;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public MaterialDialog dialog;
    public Kupon kupon;
    public LoadKuponFragmentCallback callback;

    /**
     * The activity is read once here to get its application context, so the reference must still
     * hold an activity at construction. If no reference is passed, context stays null.
     */
    public GenerujSystemZakladyAsyncTask(WeakReference<FragmentActivity> activityReference, MaterialDialog dialog, Kupon kupon) {
        this.activityReference = activityReference;
        this.dialog = dialog;
        this.kupon = kupon;
        if (activityReference != null) {
            context = activityReference.get().getApplicationContext();
        }
    }

    /**
     * This must be set before execute whenever success is possible, since onPostExecute calls the
     * callback on success without checking it.
     */
    public void setCallback(LoadKuponFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * @return True jeśli zakłady zostały wygenerowane i zapisane, False w przeciwnym razie
     */
    @Override
    public Boolean doInBackground(String... params) {
        // Four params are required; they are passed to generateShortBets in the order given.
        publishProgress("0", context.getString(R.string.dialog_progress_generating_system_bets));

        String jsonResponseStr = new ServerUtilities().generateShortBets(context, params[0], params[1], params[2], params[3]);

        boolean resp = false;

        try {
            // The response must be a JSON object holding an array "zaklad" whose items are arrays
            // of numbers. Any JSONException logs the error and yields false.
            JSONObject jsonResponse = new JSONObject(jsonResponseStr);
            JSONArray zaklady = (JSONArray) jsonResponse.get("zaklad");
            int iloscZakladow = zaklady.length();

            WorkflowProcess workflowProcess = null;
            // A WorkflowProcess is built only while the activity is alive. With no activity, or an
            // empty bet list, the task returns false before building any bets.
            if ((activityReference.get() != null) && !activityReference.get().isFinishing()) {
                workflowProcess = new WorkflowProcess(activityReference.get(), null);
            }

            if (iloscZakladow < 1 || workflowProcess == null) {
                return resp;
            }

            ArrayList<KuponZaklad> kuponZaklady = new ArrayList<>();
            for (int i = 0; i < iloscZakladow; i++) {
                Log.d(TAG, "ZAKLAD: " + zaklady.get(i));
                publishProgress(""+(i/iloscZakladow));
                final KuponZaklad kuponZaklad;
                // Each bet's numbers are stored as one comma-joined string. A plusOption of 1
                // becomes true, and any other value becomes false.
                kuponZaklad = new KuponZaklad(0L, 0L,
                        ((JSONArray) zaklady.get(i)).join(","),
                        "",
                        kupon.plusOption == 1,
                        kupon.stakeOption,
                        kupon.crossings);
                kuponZaklady.add(kuponZaklad);
            }

            // The activity is checked again after the loop because it may have finished meanwhile.
            // The save uses that activity's ContentResolver.
            if ((activityReference.get() != null) && !activityReference.get().isFinishing()) {
                workflowProcess.saveKuponWithZaklady(activityReference.get().getContentResolver(), kupon, kuponZaklady);
            } else {
                return resp;
            }
            resp = true;
            publishProgress("100");
        } catch (JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        return resp;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Any failure, including a network or parse problem, shows this same message string.
        if (! result && context != null) {
            CommonUtilities.showMessage(context, context.getString(R.string.app_different_version_of_apk_id));
        }

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // DO NOTHING
            }
        }
        // The coupon is loaded only after a successful save and only when its couponId is
        // non-zero.
        if (result && (kupon != null && kupon.couponId != 0)) {
            callback.loadKupon(kupon.couponId);
        }
    }
}
