/*
 * Creates notification builders on top of two notification channels, which are registered as soon
 * as an instance is constructed. The constructor wraps the given context and calls createChannels.
 * On API 26 and above, createChannels registers a default-importance channel with a bundled sound
 * and a high-importance channel; below API 26 it does nothing. getAndroidChannelNotification
 * returns a builder bound to the first channel and works only on API 26 and above.
 * getAndroidNotification returns a compat builder that carries its own sound, vibration and
 * priority for older releases, and the NotificationManager is fetched lazily and cached.
 */
package com.fenvelio.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvelio.westickers.R;

public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.fenvelio.westickers.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "com.fenvelio.westickersANDROID CHANNEL";

    public static final String IOS_CHANNEL_ID = "com.fenvelio.westickers.IOS";
    public static final String IOS_CHANNEL_NAME = "com.fenvelio.westickersIOS CHANNEL";

    private NotificationManager mManager;
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Field initializers run after super(context) has attached the base context, so getPackageName
     * already works here, and the URI names the raw resource bundled in this package.
     */
    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

    public NotificationUtils(Context context) {
        super(context);
        createChannels();
    }

    public void createChannels() {
        // NotificationChannel exists only from API 26, so on older releases no channel is made and
        // the alerts rely on the settings in the compat builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);
            // Values are milliseconds: wait 0, vibrate 1000, pause 500, then vibrate 1000.
            androidChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            androidChannel.setShowBadge(true);

            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // A channel sound needs AudioAttributes, and the usage marks it as a notification
            // sound. Once a channel with this ID exists, the system keeps its original sound and
            // vibration, so edits here do not reach installs that already created it.
            androidChannel.setSound(soundUri, att);

            getManager().createNotificationChannel(androidChannel);

            // No sound is set on this channel, so it keeps the system default notification sound.
            NotificationChannel iosChannel = new NotificationChannel(IOS_CHANNEL_ID,
                    IOS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            iosChannel.enableLights(true);
            iosChannel.enableVibration(true);
            iosChannel.setLightColor(Color.GRAY);
            iosChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(iosChannel);
        }
    }

    /**
     * Lazy lookup: mManager stays null until the first call, and createChannels reaches the
     * manager through here.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public Notification.Builder getAndroidChannelNotification(String title,
                                                              String body,
                                                              PendingIntent intent) {
        // Returns null below API 26, so callers must check the result before building. On API 26
        // and above the channel's importance governs the alert, and the priority set here has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setPriority(Notification.PRIORITY_HIGH);
        else
            return null;
    }

    public NotificationCompat.Builder getAndroidNotification(String title,
                                                             String body,
                                                             PendingIntent intent) {
        // "" + title and "" + body turn a null into the visible text "null", while the big-text
        // style receives body unchanged. The sound, vibration and priority set here take effect
        // only on releases before 26, which have no channels.
        return new NotificationCompat.Builder(this)
                .setContentTitle("" + title)
                .setContentText("" + body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSound(soundUri)
                .setVibrate(new long[]{0, 1000, 500, 1000})
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(intent);
    }


}
