/*
 * Answers app-state questions from SharedPreferences values kept under "internal.settings.*" keys:
 * whether the app is blocked, whether the installed version meets a stored minimum, and whether a
 * stored uuid is present or usable. Every check takes an optional preferences object and uses the
 * default shared preferences of the held context when given null. Only the version check has side
 * effects: it shows a message when the app is too old and deletes the stored minimum once it is
 * met.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.util.CommonUtilities;

public class GlobalSettings {

    public static final String TAG = GlobalSettings.class.getSimpleName();

    public final Context context;

    public GlobalSettings(@NonNull Context context) {
        this.context = context;
    }

    public boolean isAppBlocked(@Nullable SharedPreferences settings) {
        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the exact string "1" blocks the app; a missing key reads as "" and gives false.
        return settings != null && "1".equals(settings.getString("internal.settings.app_blocked", ""));
    }

    public boolean checkMinAppVersion(@Nullable SharedPreferences settings) {
        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings != null && !"".equals(settings.getString("internal.settings.app_version_min", ""))) {
            int minVersion = 0;
            try {
                // A non-numeric value is logged and leaves minVersion at 0, which the next check
                // treats as no minimum, so the call returns true and the key stays stored.
                minVersion = Integer.parseInt(settings.getString("internal.settings.app_version_min", "0"));
            } catch (NumberFormatException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

            int appVersion = CommonUtilities.getAppVersionCode(context);

            if (minVersion != 0) {
                // Example: a minimum of 120 with version code 115 shows the alert and returns
                // false; with 120 or more the key is removed, so later calls skip the check
                // entirely.
                if (appVersion < minVersion) {
                    CommonUtilities.showMessage(context, context.getString(R.string.old_app_version_alert));
                    return false;
                } else {
                    settings.edit().remove("internal.settings.app_version_min").apply();
                }
            }
        }
        return true;
    }

    /**
     * The id is the server-issued uuid ("internal.settings.uuid"); a missing key reads as "" and
     * counts as empty. A null argument falls back to the default preferences.
     */
    public boolean isIdEmpty(@Nullable SharedPreferences settings) {
        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings == null || TextUtils.isEmpty(settings.getString("internal.settings.uuid", ""));
    }

    /**
     * A stored uuid of "0" stands for no id, as in the server calls, and is not valid. A null
     * argument falls back to the default preferences.
     */
    public boolean isIdValid(@Nullable SharedPreferences settings) {
        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(context);

        String uuid = settings != null ? settings.getString("internal.settings.uuid", "") : "";
        return !TextUtils.isEmpty(uuid) && !"0".equals(uuid);
    }

}
