/*
 * Loads statistics through fetchParkaStats for the game held in the callback's filter params,
 * refreshing the local copy when the server sends a new version. doInBackground fills
 * params.filters from GlobalDAO.getParkiItems on success or sets params.label to an error text.
 * onPostExecute then returns the same params object to the callback and dismisses the optional
 * dialog. The flow matches the other stats loaders, with the parki save, setting key and item
 * query.
 */
package com.pl.kstelm.gramwlotka.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.interfaces.StatsFilterCallback;
import com.pl.kstelm.gramwlotka.object.StatsFilterParams;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsLoadParkiAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public static final String logTag = "StatsLoadParkiAsyncTask";

    public Context context;
    public StatsFilterParams params;
    public StatsFilterCallback callback;
    public MaterialDialog dialog = null;

    public StatsLoadParkiAsyncTask(Context context, StatsFilterCallback callback, MaterialDialog dialog) {
        this.context = context;
        this.callback = callback;
        this.dialog = dialog;
        // params is taken only once, here; with no callback it stays null and the task does
        // nothing useful.
        if (callback != null) {
            this.params = callback.getData();
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // Missing params, a missing game or game id 0 stop the task before any request.
        if (params == null || params.game == null || params.game.id == 0) {
            return false;
        }
        ServerUtilities serverUtilities = new ServerUtilities();
        String response = serverUtilities.fetchParkaStats(context, params.game.id);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String result = jsonObject.getString("result");
            // Only the OK status with a type key leads to the switch; anything else returns false
            // without changing the label.
            if (CommonVariables.okStatusName.equals(result)) {
                if (jsonObject.has("type")) {
                    String val;
                    switch (val = jsonObject.getString("type")) {
                        // No break here: after an upgrade the new data is read exactly as for
                        // nochange. The version setting, e.g. internal.settings.stats_parki_12 for
                        // game 12, is written only when saveStatsParki reports success.
                        case "upgrade": {
                            String ver = jsonObject.getString("ver");
                            if (GlobalDAO.saveStatsParki(context, params.game.id, jsonObject)) {
                                CommonUtilities.setStringSetting(context, String.format("internal.settings.stats_parki_%s", params.game.id), ver);
                            }
                            // po aktualizacji wczytanie danych jak przy "nochange"
                        }
                        case "nochange": {
                            // enabled is passed through so the query can account for the user's
                            // current selection.
                            params.filters = GlobalDAO.getParkiItems(context.getContentResolver(), params.game.id, params.enabled);
                            params.label = null;
                            return true;
                        }

                        case "error": {
                            // The server's own message becomes the label and the task returns
                            // false.
                            params.label = jsonObject.getString("msg");
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any missing key or unparsable reply gives the generic bad-format label.
            Log.w(logTag, e.getLocalizedMessage());
            params.label = context.getString(R.string.err_msg_server_data_bad_format);
        }

        return false;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // The callback receives params after every run.
        if (callback != null) {
            callback.setFilter(params);
        }

        if (null != dialog)
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
    }
}
