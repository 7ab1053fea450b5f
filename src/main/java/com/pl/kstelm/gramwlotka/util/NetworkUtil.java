package com.pl.kstelm.gramwlotka.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions from the platform's ConnectivityManager. The int statuses are
 * TYPE_NOT_CONNECTED (0), TYPE_WIFI (1) and TYPE_MOBILE (2); callers only test for 0, and
 * FragmentReadOCR downloads at once on 1 and asks first on any other connected status.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * The active network, or null when there is none or the service is unavailable.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Status by network type: Wi-Fi and Ethernet give TYPE_WIFI, every other connected type
     * (mobile, VPN, ...) gives TYPE_MOBILE, no connected network gives TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        int type = activeNetwork.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return TYPE_WIFI;
        }
        return TYPE_MOBILE;
    }

    /**
     * Status by cost of the connection, for deciding on large downloads: an unmetered connection
     * gives TYPE_WIFI, a metered one TYPE_MOBILE, no connected network TYPE_NOT_CONNECTED.
     */
    public static int getConnectionStatus(Context context) {
        if (getConnectivityStatus(context) == TYPE_NOT_CONNECTED) {
            return TYPE_NOT_CONNECTED;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered() ? TYPE_WIFI : TYPE_MOBILE;
    }

    /**
     * True when any network is connected.
     */
    public static boolean isConnected(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

    /**
     * True when the active network is available and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    /**
     * True when the active network is connected or still connecting.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
