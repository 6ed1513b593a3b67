/*
 * Posts a high-priority notification carrying the intent's matchName under the app name, which
 * opens MainActivity when tapped and is then dismissed; with no notification manager the receive
 * simply ends.
 */
package com.brinotra.tvonline.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.activity.MainActivity;

/**
 * Fired by the match alarm 30 seconds before kick-off: posts a notification with the "matchName"
 * extra that opens the app.
 */
public class SoccerReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "soccer_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String matchName = intent.getStringExtra("matchName");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Needed from Android O; recreating the channel on every receive keeps the settings it
        // already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.matches), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent openIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every match notification share one
        // PendingIntent; the intent carries no extras, so sharing it changes nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(matchName)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The id comes from the match name, so a second alarm for the same match replaces its
        // notification, and a null name always uses id 0.
        manager.notify(matchName != null ? matchName.hashCode() : 0, builder.build());
    }
}
