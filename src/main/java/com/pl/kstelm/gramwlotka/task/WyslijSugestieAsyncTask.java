/*
 * Sends a user suggestion to the server in the background and reports the outcome on the UI
 * thread. doInBackground returns an empty string for success and otherwise the message to show.
 * onPostExecute dismisses the caller's dialog, shows that message or a sent confirmation, and
 * after a success clears the suggestion input.
 */
package com.pl.kstelm.gramwlotka.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.CommonVariables;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class WyslijSugestieAsyncTask extends AsyncTask<String, Void, String> {
    public static final String logTag = "WyslijSugestieAsyncTask";

    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final MaterialDialog dialog;
    public final EditText suggestionInput;

    public WyslijSugestieAsyncTask(Context context, MaterialDialog dialog, EditText suggestionInput) {
        this.context = context;
        this.dialog = dialog;
        this.suggestionInput = suggestionInput;
    }

    @Override
    public String doInBackground(String... strings) {
        // Only strings[0] is read; null or empty text returns "" at once without a request.
        if (null == strings[0] || "".equals(strings[0]))
            return "";

        try {
            ServerUtilities serverUtilities = new ServerUtilities();
            // A null reply and a result equal to the failed status are errors; any other result
            // value counts as success.
            JSONObject jRes = serverUtilities.sendSuggestion(context, strings[0]);
            try {
                if (null == jRes)
                    return context.getString(R.string.err_msg_bad_server_response);
                else {
                    String res = jRes.getString("result");
                    if (CommonVariables.failedStatusName.equals(res)) {
                        // msgId defaults to 0 when absent, and CommonUtilities maps it to the text
                        // shown.
                        return CommonUtilities.getServerErrorMessage(context, jRes.optInt("msgId", 0));
                    }
                }
            } catch (JSONException e) {
                // A parse failure logs and returns the bad-response message.
                Log.e(logTag, e.getLocalizedMessage());
                return context.getString(R.string.err_msg_bad_server_response);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from sending is logged with its message, or with a stack
            // trace when it has none.
            String ex = e.getLocalizedMessage();
            if (null != ex)
                Log.e(logTag, ex);
            else
                e.printStackTrace();
            // The exception's message, if any, becomes the text shown to the user.
            return null != ex ? ex : context.getString(R.string.err_msg_bad_server_response);
        }

        // Reached when the result was anything other than the failed status.
        return "";
    }

    @Override
    public void onPostExecute(String s) {
        if (null != dialog)
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        // An empty string is doInBackground's success signal.
        if (!TextUtils.isEmpty(s))
            CommonUtilities.showMessage(context, s);
        else {
            CommonUtilities.showMessage(context, context.getString(R.string.suggest_it_info_sent));

            try {
                // Clearing the input is guarded and any exception is only logged, so the
                // confirmation already shown stands.
                if (suggestionInput != null && null != suggestionInput.getText())
                    suggestionInput.setText("");
            } catch (Exception e) {
                Log.w(logTag, e.getLocalizedMessage());
            }
        }
    }
}
