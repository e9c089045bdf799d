/*
 * Builds and posts the app's notifications. The constructor registers two channels: a
 * high-importance one with a red light and a custom vibration, and a default one. Each call to
 * getNotification picks one of them and builds a persistent notification that reopens the app.
 * notify posts it under a caller-chosen id, and cancelNotification removes it by that same id.
 */
package fr.ixbetro.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import fr.ixbetro.ariane.MainActivity;
import fr.ixbetro.ariane.R;

public class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_HIGH_ID = "com.infinisoftware.testnotifs.HIGH_CHANNEL";
    private static final String CHANNEL_DEFAULT_ID = "com.infinisoftware.testnotifs.DEFAULT_CHANNEL";
    private static final String CHANNEL_HIGH_NAME = "High Channel";
    private static final String CHANNEL_DEFAULT_NAME = "Default Channel";

    /**
     * Set only in the constructor, and only on API 26 and later; notify and cancelNotification
     * both go through it.
     */
    private NotificationManager notifManager;

    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26, so earlier versions skip both channel creation and
        // fetching the manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;


        notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel chanelHaute = new NotificationChannel(CHANNEL_HIGH_ID, CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH);
        chanelHaute.enableLights(true);
        chanelHaute.setLightColor(Color.RED);
        chanelHaute.setShowBadge(true);
        chanelHaute.enableVibration(true);


        // Android reads this as alternating pause and vibrate durations in milliseconds, beginning
        // with a pause.
        long[] pattern = {0, 500, 110, 500, 110, 450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500};
        chanelHaute.setVibrationPattern(pattern);

        chanelHaute.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // Lockscreen notification settings
        // Creating a channel whose id already exists keeps the user's current settings for it, so
        // edits to these values may not reach an installed app.
        notifManager.createNotificationChannel(chanelHaute);

        NotificationChannel defaultChannel = new NotificationChannel(CHANNEL_DEFAULT_ID, CHANNEL_DEFAULT_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.enableLights(true);
        defaultChannel.setLightColor(Color.WHITE);
        defaultChannel.enableVibration(true);
        defaultChannel.setShowBadge(true);

        notifManager.createNotificationChannel(defaultChannel);
    }


    public Notification getNotification(int id, boolean prioritaire, String title, String body) {

        String tIdChanel = (prioritaire) ? CHANNEL_HIGH_ID : CHANNEL_DEFAULT_ID;

        Bitmap picture;
        Resources res = getApplicationContext().getResources();
        picture = BitmapFactory.decodeResource(res, R.mipmap.icon_ariane);

        int requestCode = 456;
        // The fixed request code and the same launch intent let Android reuse one PendingIntent
        // for every notification, and the flags bring the app's existing task forward.
        PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.getCtx(), requestCode,
                getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), tIdChanel)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.icon_ariane)
                .setLargeIcon(picture)
                .setAutoCancel(false);



        Notification notif = builder.build();
        // Together with setAutoCancel(false), this keeps the notification through taps and
        // clear-all, so it goes away only through cancelNotification.
        notif.flags |= Notification.FLAG_NO_CLEAR;


        return notif;
    }


    public void notify(int id, boolean prioritaire, String title, String body) {

        // Posting again with an id that is already shown replaces that notification instead of
        // adding a second one.
        notifManager.notify(id, getNotification(id, prioritaire, title, body));
    }

    public void cancelNotification(int id) {
        notifManager.cancel(id);
    }
}
