/*
 * Builds one notification that opens a given activity class when tapped and keeps it for later
 * retrieval. createNotification must run before getNotification, which otherwise returns null; on
 * Android O and later it also registers a channel under the supplied id, with lights and vibration
 * off, before building.
 */
package app.dialog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zensalin.screenrecorder.R;

import logging.Logger;
import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    private Context context;
    /**
     * Set only by createNotification; each call replaces the previous notification, builder and
     * manager.
     */
    private Notification notification;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void createNotification(Class<?> clazz, String channelId, String title, String text) {
        Logger.info(TAG, "createNotification, title=" + title + ", message=" + text);

        Intent notificationIntent = new Intent(context, clazz);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls for the same activity class
        // update one shared PendingIntent instead of adding new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Auto-cancel removes the notification once it is tapped; the default notification sound
        // is set on the builder, apart from the channel settings below.
        builder.setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            builder.setChannelId(channelId);
            manager.createNotificationChannel(notificationChannel);
        }

        notification = builder.build();
    }

    public Notification getNotification() {
        return notification;
    }

}
