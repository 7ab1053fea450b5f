package com.pl.kstelm.gramwlotka.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the unread message count on the launcher icon through the badge broadcast that launchers
 * supporting icon counters listen for. The launcher counter helper is told as well.
 */
public class BadgeUtils {

    public static void updateBadge(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher != null) {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcher.getClassName());
            context.sendBroadcast(intent);
        }
        // Reads the count GlobalDAO.updateUnreadBadge has just stored.
        ApexNotifyHelper.getInstance(context).sendBadgeBroadcast();
    }

    /**
     * A count of 0 removes the badge.
     */
    public static void resetBadge(Context context) {
        updateBadge(context, 0);
    }
}
