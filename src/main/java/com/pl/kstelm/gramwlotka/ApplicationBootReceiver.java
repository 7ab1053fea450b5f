/*
 * Reconciles the push service with the current state once boot completes. The service should run
 * only when a network is available and the user has enabled "prefs.list.powiadom_wlasny_push".
 */
package com.pl.kstelm.gramwlotka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;

/**
 * Starts or stops the push service after boot, depending on the network state and the user's settings.
 */
public class ApplicationBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (context != null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Any of three conditions stops the service: no network, no preferences, or the
                // setting off (its default is false). Each branch checks isPushServiceRunning
                // first, so the service is only stopped when it runs and only started when it does
                // not.
                if (!NetworkUtil.isNetworkAvailable(context) ||
                        prefs == null ||
                        !prefs.getBoolean("prefs.list.powiadom_wlasny_push", false)) {
                    if (CommonUtilities.isPushServiceRunning(context))
                        context.stopService(new Intent(context, PushService.class));
                } else {
                    if (!CommonUtilities.isPushServiceRunning(context))
                        context.startService(new Intent(context, PushService.class));
                }
            }
        }
    }
}
