/*
 * Turns incoming Firebase Cloud Messaging notifications into a local notification that opens the
 * sticker pack list. onMessageReceived takes the notification body and hands it to
 * sendNotification. That method builds a PendingIntent for the tap, gets a builder from the
 * NotificationUtils helper that suits the API level, then sets the color and icon and posts the
 * notification. If the screen is off, it then briefly wakes the device. Any failure along the way
 * is printed and ignored.
 */
package com.fenvelio.westickers.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvelio.utils.NotificationUtils;
import com.fenvelio.westickers.R;
import com.fenvelio.westickers.StickerPackListActivity;

public class PushNotificationService extends FirebaseMessagingService {
    public PushNotificationService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages carry no notification part, so they are dropped here and nothing is
        // shown.
        if (message == null || message.getNotification() == null) return;
        Log.v("TAG", "Message ===>" + message.getNotification().getBody());
        sendNotification(message.getNotification().getBody());
    }

    public void sendNotification(String msg) {
        try {
            NotificationUtils notificationUtil = new NotificationUtils(this);
            Intent intent = new Intent(PushNotificationService.this, StickerPackListActivity.class);
            // Clearing the task makes a tap start the list activity in a fresh task instead of
            // stacking it on an existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code comes from the current time cut to an int, so each notification
            // gets its own PendingIntent. FLAG_ONE_SHOT lets it fire only once; Android 12 and up
            // require it to say it is immutable.
            PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // API 26 and up use the helper's framework Notification.Builder, and older versions
            // use its NotificationCompat builder; both paths set the same color and icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder nb = notificationUtil.getAndroidChannelNotification(
                        getResources().getString(R.string.app_name),
                        msg,
                        contentIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nb.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                    nb.setSmallIcon(R.mipmap.ic_stat_ic_app_logo);
                } else {
                    nb.setSmallIcon(R.mipmap.ic_launcher);
                }
                // The fixed ID 1000 means each new push replaces the notification already shown
                // rather than adding another.
                notificationUtil.getManager().notify(1000, nb.build());
            } else {
                NotificationCompat.Builder nb = notificationUtil.getAndroidNotification(
                        getResources().getString(R.string.app_name),
                        msg,
                        contentIntent);
                // Only on this branch can the version be below Lollipop; those devices get the
                // launcher icon and no accent color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nb.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                    nb.setSmallIcon(R.mipmap.ic_stat_ic_app_logo);
                } else {
                    nb.setSmallIcon(R.mipmap.ic_launcher);
                }
                notificationUtil.getManager().notify(1000, nb.build());
            }

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!powerManager.isScreenOn()) {
                // This is a wakelock for screen on.
                PowerManager.WakeLock screen = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                // The timed acquire releases itself after 10 seconds, and ON_AFTER_RELEASE keeps
                // the screen lit for a short while after that.
                screen.acquire(10 * 1000L /*10 seconds*/);

                // This is a partial wakelock for CPU.
                PowerManager.WakeLock cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                cpu.acquire(10 * 1000L /*10 seconds*/);
            }
        } catch (Exception e) {
            // Any exception, such as a failed notify or wake lock call, is printed and swallowed,
            // so that push simply shows nothing.
            e.printStackTrace();
        }
    }
}
