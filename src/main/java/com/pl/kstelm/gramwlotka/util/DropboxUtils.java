/*
 * Supplies the Dropbox access token and starts the OAuth flow that produces it. The token is read
 * from preferences first; if it is absent, the result of a finished OAuth flow is taken and saved.
 */
package com.pl.kstelm.gramwlotka.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.android.Auth;
import com.pl.kstelm.gramwlotka.R;

public class DropboxUtils {

    public static String getAccessToken(SharedPreferences sharedPreferences) {
        String accessToken = sharedPreferences.getString("prefs.dbx.tkn", null);
        if (accessToken == null) {
            // This stays null until the flow started by startAuth completes; in that case nothing
            // is stored and null is returned.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                sharedPreferences.edit().putString("prefs.dbx.tkn", accessToken).apply();
            }
        }
        return accessToken;
    }

    public static void startAuth(Context context) {
        // With a null context, no authentication is started.
        if (context != null) {
            Auth.startOAuth2Authentication(context, context.getString(R.string.app_key_drobox));
        }
    }
}
