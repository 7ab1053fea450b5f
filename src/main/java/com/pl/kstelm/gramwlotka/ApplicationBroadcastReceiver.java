/*
 * Handles package broadcasts only when a network is available and only for its own package name. A
 * removal that is not part of a replacement unregisters the device with the server. An addition
 * registers it again, but only if a token is stored; other actions or packages do nothing.
 */
package com.pl.kstelm.gramwlotka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pl.kstelm.gramwlotka.util.CommonUtilities;
import com.pl.kstelm.gramwlotka.util.NetworkUtil;
import com.pl.kstelm.gramwlotka.util.ServerUtilities;

/**
 * Registers or unregisters the device with the server when this package is added or removed.
 */
public class ApplicationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // For package broadcasts the data URI has the form "package:<name>", so the
                // scheme-specific part is the package name.
                String s = uri.getSchemeSpecificPart();
                if ("com.pl.kstelm.gramwlotka".equals(s)) {
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        // EXTRA_REPLACING is true when the removal is part of an update, and the
                        // device then stays registered.
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            new ServerUtilities().unregisterDevice(context);
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        final String tokenRegId = CommonUtilities.getStringSetting(context, "internal.settings.tokenRegId");
                        // A null or empty stored token means there is nothing to register with.
                        if (!TextUtils.isEmpty(tokenRegId))
                            new ServerUtilities().registerDevice(context, tokenRegId);
                    }
                }
            }
        }
    }
}
