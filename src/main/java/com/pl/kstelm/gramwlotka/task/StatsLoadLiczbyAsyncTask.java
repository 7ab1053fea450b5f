/*
 * Fetches number statistics for one game from the server on a background thread, stores a newer
 * copy locally when the server reports one, and reads the counts back into the shared filter
 * params. The params object comes from callback.getData() at construction and is filled in
 * doInBackground with either new filters or a label. It is then handed back through
 * callback.setFilter on the UI thread, whether or not loading succeeded. The caller's progress
 * dialog, if any, is dismissed at the end.
 */
package com.pl.kstelm.gramwlotka.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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

public class StatsLoadLiczbyAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public static final String logTag = "StatsLoadLiczbyAsyncTask";

    public Context context;
    public StatsFilterParams params;
    public StatsFilterCallback callback;
    public MaterialDialog dialog = null;

    public StatsLoadLiczbyAsyncTask(Context context, StatsFilterCallback callback, MaterialDialog dialog) {
        this.context = context;
        this.callback = callback;
        this.dialog = dialog;
        // Without a callback params stays null, so doInBackground returns false at once and
        // onPostExecute only dismisses the dialog.
        if (callback != null) {
            this.params = callback.getData();
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // A game id of 0 counts as no game; no request is made and params is left untouched.
        if (params == null || params.game == null || params.game.id == 0) {
            return false;
        }
        ServerUtilities serverUtilities = new ServerUtilities();
        String response = serverUtilities.getHotmapStats(context, params.game.id);

        // label carries the error text back to the callback; filters are left as they were on
        // every failure path.
        if (TextUtils.isEmpty(response)) {
            Log.w(logTag, "Pusta odpowiedź z serwera!!!");
            params.label = context.getString(R.string.err_msg_server_data_bad_format);
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String result = jsonObject.getString("result");
            // A result other than the OK status, a missing type or an unknown type all end in
            // false with the label unchanged.
            if (CommonVariables.okStatusName.equals(result)) {
                if (jsonObject.has("type")) {
                    String val;
                    switch (val = jsonObject.getString("type")) {
                        // This case has no break and falls into nochange, so freshly saved data is
                        // read back the same way. The version is stored only if saving succeeded;
                        // for game 5 the key is internal.settings.stats_liczby_5.
                        case "upgrade": {
                            String ver = jsonObject.getString("ver");
                            if (GlobalDAO.saveStatsLiczby(context, params.game.id, jsonObject)) {
                                CommonUtilities.setStringSetting(context, String.format("internal.settings.stats_liczby_%s", params.game.id), ver);
                            }
                            // po aktualizacji wczytanie danych jak przy "nochange"
                        }
                        case "nochange": {
                            params.filters = GlobalDAO.getLiczbaCounts(context.getContentResolver(), params.game.id, params.enabled);
                            // A null label goes back to the callback together with the new
                            // filters.
                            params.label = null;
                            return true;
                        }

                        case "error": {
                            params.label = jsonObject.getString("msg");
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing result, ver or msg key ends up here as well as text that is not JSON.
            Log.w(logTag, e.getLocalizedMessage());
            params.label = context.getString(R.string.err_msg_server_data_bad_format);
        }

        return false;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // setFilter runs for success and failure alike; the Boolean result is not forwarded.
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
