/*
 * Posts a high-priority notification from the intent's programName and channelName extras, titled
 * with the channel and showing the programme as its text; it carries no content intent.
 */
package com.brinotra.tvonline.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brinotra.tivinet.R;

/** Fired by a programme alarm: posts a notification naming the programme and its channel. */
public class ProgramReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "program_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String programName = intent.getStringExtra("programName");
        String channelName = intent.getStringExtra("channelName");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one again with the same id is allowed and
        // keeps the settings it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.program), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(channelName)
                .setContentText(programName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // The cast keeps the low 32 bits of the millisecond clock, so alarms at different moments
        // normally get different ids and each notification stays instead of replacing the previous
        // one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
