/*
 * Builds and posts Android notifications for download progress. getNotificationBuilder creates a
 * channel with the given id on Android O and above, then a compat builder with the app icon, title
 * and text. getProgressNotification configures that builder as a 0 to 100 progress notification.
 * notify posts through the cached NotificationManager, which is set only when
 * getNotificationBuilder creates a channel. Until then notify does nothing.
 */
package com.velberel.mgf.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rennelia.root.R;

public class NotificationUtils {
    /**
     * Cached on first use from whichever context is passed; later calls reuse it regardless of
     * context.
     */
    private static NotificationManager manager;

    private static NotificationManager getManager(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private static NotificationCompat.Builder getNotificationBuilder(Context ctx,
                                                                     String title,
                                                                     String content,
                                                                     String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, ctx.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setSound(null, null);
            channel.setBypassDnd(true);
            // The vibration pattern waits 100 ms, vibrates for 100 ms, then pauses 200 ms; sound
            // is disabled on the channel.
            channel.setVibrationPattern(new long[]{100, 100, 200});
            channel.shouldShowLights();
            getManager(ctx).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        return builder;
    }

    public static NotificationCompat.Builder getProgressNotification(Context ctx) {
        NotificationCompat.Builder builder = getNotificationBuilder(ctx, "download", "install apk", "download_progress");
        // After the first alert, repeated posts of progress updates refresh silently.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(40);
        // The progress bar is determinate, starting at 0 of a maximum of 100.
        builder.setProgress(100, 0, false);
        builder.setAutoCancel(false);
        builder.setOngoing(false);
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        return builder;
    }

    public static void notify(Notification notification) {
        if (manager != null) {
            // The icon resource id doubles as the notification id, so each post replaces the
            // previous notification instead of adding one.
            manager.notify(R.drawable.app_icon, notification);
        }
    }
}
