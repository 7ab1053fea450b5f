/*
 * A context wrapper for notifications. On API 26 and later, its constructor registers two
 * channels: a quiet "default" channel and a "second" channel whose sound and vibration come from
 * preferences. buildNotification returns a builder on the default channel. showNotification posts
 * a message on the second channel with a tap target, optional grouping under one id, a message
 * count and an unread-badge update.
 */
package com.pl.kstelm.gramwlotka.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pl.kstelm.gramwlotka.ActivityMain;
import com.pl.kstelm.gramwlotka.R;
import com.pl.kstelm.gramwlotka.sqlite.GlobalDAO;

public class NotificationHelper extends ContextWrapper {

    /**
     * This is filled on first use by getNotificationManager and then reused.
     */
    public NotificationManager notificationManager;

    @TargetApi(26)
    public NotificationHelper(Context base) {
        super(base);
        // Channels exist only on API 26 and later. Sound, vibration and importance are fixed when
        // a channel id is first created; later calls for an existing id do not change them, so
        // preference changes made afterwards do not reach the channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            // With low importance this channel makes no sound.
            NotificationChannel defaultChannel = new NotificationChannel("default", base.getString(R.string.app_name), importance);
            // Configure the notification channel.
            defaultChannel.setLightColor(Color.GREEN);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            defaultChannel.enableVibration(false);
            getNotificationManager().createNotificationChannel(defaultChannel);

            // secondary
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel secondChannel = new NotificationChannel("second", base.getString(R.string.app_name), importance);
            // Configure the notification channel.
            secondChannel.setLightColor(Color.BLUE);
            secondChannel.enableLights(true);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(base);
            // Both preferences default to true when they have never been set.
            boolean playSound = sharedPreferences.getBoolean("prefs.list.powiadom_dzwiek", true);
            boolean vibrate = sharedPreferences.getBoolean("prefs.list.powiadom_wibracja", true);
            if (playSound) {
                secondChannel.setSound(Uri.parse("android.resource://" + base.getPackageName() + "/" + R.raw.warning), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
            if (vibrate) {
                // The values are alternating off and on durations in milliseconds, starting with a
                // 100 ms wait.
                secondChannel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400 });
                secondChannel.enableVibration(true);
            }
            secondChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(secondChannel);
        }
    }

    /**
     * Build a notification on the default channel
     *
     * @param title The title to be displayed in the notification
     * @param body The body of the message to be displayed in the notification
     */
    @TargetApi(26)
    public Notification.Builder buildNotification(String title, String body) {
        // The channel id must match the one created in the constructor.
        return new Notification.Builder(getApplicationContext(), "default")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    // use only icon that is pure white, with transparent background
    public final int getSmallIcon() {
        // The small icon must be pure white on a transparent background.
        return R.drawable.ic_launcher_white;
    }

    @TargetApi(16)
    public void showNotification(Context context, String title, String messageText, String url, int id, boolean playSound, boolean vibrate, Long betId) {
        long when = System.currentTimeMillis();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // An empty or null title falls back to the app name, which then also serves as the ticker
        // and the expanded title.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "second")
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(messageText)
                .setSmallIcon(getSmallIcon())
                .setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When the preference is on, the full content shows on the lock screen; otherwise the
            // notification is hidden there entirely.
            boolean openLocksceen = sharedPreferences.getBoolean("prefs.list.powiadom_lockscreen", false);
            notificationBuilder.setVisibility(openLocksceen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);
        }

        if (playSound) {
            // On API 26 and later, the channel's sound applies instead of this per-notification
            // sound.
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.warning));
        }

        boolean groupMessages = sharedPreferences.getBoolean("prefs.list.powiadom_grupuj", false);
        // The stored counter is read and increased by one when it is not negative: "4" gives 5,
        // "-1" stays -1, and an unparsable value leaves the default of 1. The new value is not
        // written back here.
        int numberMsg = 1;
        try {
            numberMsg = Integer.parseInt(CommonUtilities.getStringSetting(context, "internal.settings.numberMsg"));
            if (numberMsg >= 0) {
                numberMsg++;
            }
        } catch (NumberFormatException ignore) {
            // ignore
        }

        // A negative stored counter skips both the count on the notification and the badge update.
        if (numberMsg > 0) {
            if (groupMessages) {
                notificationBuilder.setNumber(numberMsg);
            }
            GlobalDAO.updateUnreadBadge(context);
        }

        // The text is split on runs of CR and LF, so "a\r\n\r\nb" gives ["a", "b"]. Two or more
        // lines use the inbox style with one line each; a single line uses big-text style.
        String[] split = messageText.split("[\\r\\n]+");
        if (split.length > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            for (String aSplit : split) {
                inboxStyle.addLine(aSplit);
            }
            notificationBuilder.setStyle(inboxStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title).bigText(messageText);
            notificationBuilder.setStyle(bigTextStyle);
        }

        Intent intent;
        // Without a URL, tapping opens ActivityMain. A non-null, non-zero betId selects the bet
        // screen with kuponId; otherwise the home screen opens with messageExtId. With a URL, the
        // link opens in a browsable viewer.
        if (TextUtils.isEmpty(url)) {
            intent = new Intent(context, ActivityMain.class);
            if (betId != null && betId != 0) {
                intent.setAction("FRAGMENT_KUPON_ZAKLADY");
                intent.putExtra("kuponId", betId);
            } else {
                intent.setAction("FRAGMENT_HOME");
                intent.putExtra("messageExtId", id);
            }
            intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Priority affects only devices below API 26; channel importance governs above that.
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        // These flags reuse an activity already on top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is betId, or else the message id, so each bet and each message gets its
        // own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of the same one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, betId != null ? betId.intValue() : id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();
        // Auto-cancel is set both through the builder and directly on the built flags.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (vibrate) {
            // These defaults act on devices below API 26; on newer devices the channel settings
            // decide.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // lights
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // When grouping is on, every message replaces the one shown under id 0, and its count
        // shows how many arrived.
        if (groupMessages) {
            // For a single notification to be updated, always use same id
            notificationManager.notify(0, notification);
        } else {
            // An id of 0 is replaced by the current time truncated to an int, which keeps the low
            // 32 bits and may be negative, so each such message gets its own notification.
            notificationManager.notify(id == 0 ? (int) System.currentTimeMillis() : id, notification);
        }
    }
}
