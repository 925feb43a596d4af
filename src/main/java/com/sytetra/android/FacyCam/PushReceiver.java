/*
 * Turns a broadcast into a notification that shows the intent's alarm_message under the app name.
 * On Android O and later it first makes sure the reminder channel exists. Tapping the notification
 * opens AppMain and removes the notification.
 */
package com.sytetra.android.FacyCam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;

/**
 * Receives the reminder alarm AppMain sets on exit and shows its alarm_message as a notification;
 * a tap opens AppMain.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String channelId = "facycam_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("alarm_message");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating a channel again with the same id does not
        // duplicate it, so this runs safely on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent openIntent = new Intent(context, AppMain.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
        // code instead of keeping stale ones.
        PendingIntent tapIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(tapIntent)
                .setAutoCancel(true);
        // A fixed id makes each new reminder replace the previous one instead of stacking.
        manager.notify(12345, builder.build());
    }
}
