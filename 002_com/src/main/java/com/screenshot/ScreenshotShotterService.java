/*
 * Keeps a foreground notification up, with id 1, while a screenshot task is pending. Clicking the
 * notification sends a package-limited broadcast to readyReceiver. Once a 5000 ms timer has
 * finished, readyReceiver forwards the click to ScreenshotService through LocalBroadcastManager
 * with ScreenshotService.notificationClickAction; before that, it only shows a toast.
 */
package com.screenshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.R;
import com.torvito.util.ResourceHelper;

public class ScreenshotShotterService extends Service {

    /**
     * Action carried by the notification's PendingIntent and matched by readyReceiver's filter.
     */
    private static String notificationAction = "screenshot.service.otification.screenshot.onclick";
    /**
     * False from each start until the countdown finishes; readyReceiver forwards clicks only while
     * it is true.
     */
    private boolean isReady = false;
    private CountDownTimer countDownTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String CHANNEL_ID = "screenshot_channel_1";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions the builder's priority and
        // defaults set how loud the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screenshot Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Screenshot related app/browser to prevent spam");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{500});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        isReady = false;
        Intent notificationClickIntent = new Intent(notificationAction);
        // Limiting the broadcast to this package lets it reach readyReceiver, which is registered
        // as not exported.
        notificationClickIntent.setPackage(getPackageName());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 0, notificationClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.az_small_icon)
                .setTicker("Gig Screenshot")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(ResourceHelper.getString(R.string.screenshot_notification_title))
                .setContentText(ResourceHelper.getString(R.string.screenshot_notification_content))
                .setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.primary))
                .setContentIntent(pendingIntent)
                .setContentInfo("Info");
        if (notificationManager != null) {
            // Id 1 is the notification that ScreenshotService and its success flow cancel; the
            // shown-broadcast is sent only after the notification is posted.
            startForeground(1, builder.build());
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .sendBroadcast(new Intent("screenshot_notification_shown_receiver"));
        }
        // Clicks during the first 5000 ms only show a toast. The timer of an earlier start is
        // cancelled, so the delay counts from the latest start.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                isReady = true;
            }
        };
        countDownTimer.start();
        // Registered on each start, as not exported, so only broadcasts from inside the app reach
        // it.
        ContextCompat.registerReceiver(this, readyReceiver, new IntentFilter(notificationAction),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // START_STICKY asks the system to restart the service after a kill; the intent isn't read
        // here, so a null restart intent is handled.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(readyReceiver);
    }

    private final BroadcastReceiver readyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Forwards the click to ScreenshotService's receiver, which waits 1500 ms and then
            // checks the result.
            if (isReady) {
                Intent broadcast = new Intent(ScreenshotService.notificationClickAction);
                LocalBroadcastManager.getInstance(ScreenshotShotterService.this.getApplicationContext())
                        .sendBroadcast(broadcast);
            } else {
                Toast.makeText(context, "Please try again after redirect to correct app or web page.", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
