package com.pl.kstelm.gramwlotka.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Sends the unread message count to a launcher that shows counters on its icons. The count is
 * the one GlobalDAO.updateUnreadBadge stores in "internal.settings.numberMsg".
 */
public class ApexNotifyHelper {

    public static final String TAG = "ApexNotifyHelper";

    private static final String ACTION_COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    private static ApexNotifyHelper instance = null;

    private final Context context;

    private ApexNotifyHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper per process, kept on the application context.
     */
    public static synchronized ApexNotifyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ApexNotifyHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Broadcasts the stored count for the app's launcher activity. A missing or unparsable count
     * is sent as 0; without a launcher activity nothing is sent.
     */
    public void sendBadgeBroadcast() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = 0;
        try {
            count = Integer.parseInt(preferences.getString("internal.settings.numberMsg", "0"));
        } catch (NumberFormatException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher == null) {
            return;
        }

        Intent intent = new Intent(ACTION_COUNTER_CHANGED);
        intent.putExtra("package", context.getPackageName());
        intent.putExtra("count", Math.max(count, 0));
        intent.putExtra("class", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
