/*
 * Starts NetworkChangeIntentService whenever connectivity or Wi-Fi state changes. It also lets
 * other code enable or disable this manifest receiver through PackageManager. The preference
 * "internal.settings.network_receiver_enabled" mirrors that state as "1" for enabled and "" for
 * disabled. Both toggles are synchronized on the class, so the flag check and the update do not
 * interleave.
 */
package com.pl.kstelm.gramwlotka;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class NetworkChangeReceiver extends BroadcastReceiver 
{
	public static final String TAG = "NetworkChangeReceiver";

	/**
	 * The receiver is disabled only when the own-push preference is off and the flag says it is
	 * enabled, so an active push setting keeps it listening.
	 */
	public static synchronized void disableReceiver(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.getBoolean("prefs.list.powiadom_wlasny_push", false) && "1".equals(preferences.getString("internal.settings.network_receiver_enabled", "")))
		{
			ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
			PackageManager pm = context.getPackageManager();

			if (pm != null)
			{
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				preferences.edit().putString("internal.settings.network_receiver_enabled", "").apply();
			}
		}
	}

	public static synchronized void enableReceiver(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Skipped when the app is blocked or the flag is already "1", so the stored flag, not the
		// actual component state, decides whether enabling happens.
		if (preferences != null && !"1".equals(preferences.getString("internal.settings.app_blocked", ""))
				&& !"1".equals(preferences.getString("internal.settings.network_receiver_enabled", "")))
		{
			ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
			PackageManager pm = context.getPackageManager();

			if (pm != null)
			{
				// DONT_KILL_APP keeps the running process alive while the component state changes.
				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				preferences.edit().putString("internal.settings.network_receiver_enabled", "1").apply();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getAction() != null
				&& (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)))
		{
			Log.i(TAG, "Przelaczono stan polaczenia internetowego.");
			// startForegroundService lets the service start from a background broadcast on Android
			// O and later; the service answers by calling startForeground.
			ContextCompat.startForegroundService(context, new Intent(context, NetworkChangeIntentService.class));
		}
	}
}
