/*
 * Rings a pickup alarm as a foreground service with a high-importance, full-screen notification.
 * It plays the default alarm sound looped at the stored volume and optionally vibrates. A start
 * intent carrying a message begins or refreshes the ringing. The dismiss action, a null restart
 * intent, the notification's delete or dismiss button, or a five-minute timer all go through
 * `stopAlarm`. The main-thread handler, media player and vibrator are shared across starts, so a
 * second start reuses the running player instead of creating another.
 */
package kr.co.mivato.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.io.IOException;

public class ReservationAlarmService extends Service {
    private static final String CHANNEL_ID = "reservation-pickup-alarms-v2";
    public static final String ACTION_DISMISS = "kr.co.mivato.widget.DISMISS_RESERVATION_ALARM";
    private static final int RINGING_NOTIFICATION_ID = 74001;
    private static final long MAX_RING_DURATION_MS = 5L * 60_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismiss = this::stopAlarm;
    private MediaPlayer player;
    private Vibrator vibrator;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The dismiss action and a null intent (a restart with no alarm to ring) both stop
        // everything instead of ringing.
        if (intent != null && ACTION_DISMISS.equals(intent.getAction())) { stopAlarm(); return START_NOT_STICKY; }
        if (intent == null) { stopAlarm(); return START_NOT_STICKY; }
        String message = intent.getStringExtra("message");
        if (message == null || message.isEmpty()) message = getString(R.string.alarm_notification_title);
        // Going foreground before `startRinging` makes the ongoing notification appear as the
        // ringing begins.
        startForeground(RINGING_NOTIFICATION_ID, buildNotification(RINGING_NOTIFICATION_ID, message));
        // Clearing any pending timeout before posting a new one restarts the five-minute limit
        // (300,000 ms) on each new alarm.
        handler.removeCallbacks(autoDismiss);
        handler.postDelayed(autoDismiss, MAX_RING_DURATION_MS);
        startRinging();
        return START_NOT_STICKY;
    }

    private Notification buildNotification(int notificationId, String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on every build. Its sound is null and vibration is off because
        // this service plays the sound and drives the vibrator itself.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.alarm_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.alarm_notification_channel));
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
        // The same pending intent serves as tap target and full-screen intent, so on a locked
        // screen `AlarmRingingActivity` can appear directly.
        Intent openIntent = new Intent(this, AlarmRingingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("message", message).putExtra("notificationId", notificationId);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent dismissIntent = new Intent(this, ReservationAlarmService.class).setAction(ACTION_DISMISS);
        PendingIntent dismissPendingIntent = PendingIntent.getService(this, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_calendar).setColor(Color.rgb(227, 24, 45))
            .setContentTitle(getString(R.string.alarm_notification_title)).setContentText(message)
            .setStyle(new Notification.BigTextStyle().bigText(message)).setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true).setAutoCancel(false)
            .setDeleteIntent(dismissPendingIntent)
            .setContentIntent(openPendingIntent).setFullScreenIntent(openPendingIntent, true)
            .addAction(new Notification.Action.Builder(null, getString(R.string.dismiss_alarm), dismissPendingIntent).build())
            .build();
    }

    private void startRinging() {
        // The stored volume is a percentage scaled to the player's 0–1 range; for example, 70
        // becomes 0.7.
        float volume = WidgetDataStore.alarmVolume(this) / 100f;
        // The player is created only once and reused on later starts. A failure while preparing it
        // releases the player and leaves it null, so the alarm continues with vibration only.
        if (player == null) try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setLooping(true);
            player.prepare();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ignored) { if (player != null) player.release(); player = null; }
        // At volume 0 the player is prepared but not started.
        try { if (player != null) { player.setVolume(volume, volume); if (volume > 0 && !player.isPlaying()) player.start(); } } catch (IllegalStateException | SecurityException ignored) { releasePlayer(); }
        if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
            if (vibrator != null && vibrator.hasVibrator() && WidgetDataStore.alarmVibration(this)) {
                // The pattern reads off 0 ms, on 700, off 400, on 700. Repeat index 0 loops the
                // whole pattern until it is cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[] { 0, 700, 400, 700 }, 0));
            } else if (vibrator != null) vibrator.cancel();
        } catch (SecurityException ignored) { }
    }

    /**
     * This is the single stop path: it clears the timeout, releases audio, stops vibration,
     * removes the foreground notification and ends the service.
     */
    private void stopAlarm() {
        handler.removeCallbacks(autoDismiss);
        releasePlayer();
        if (vibrator != null) vibrator.cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * This repeats the cleanup for stops that bypass `stopAlarm`, such as `stopService` from
     * `dismiss`.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(autoDismiss);
        releasePlayer();
        if (vibrator != null) vibrator.cancel();
        super.onDestroy();
    }

    /**
     * This lets callers outside the service stop the ringing. It also cancels every active
     * notification on the alarm channel, whatever its id.
     */
    public static void dismiss(Context context) {
        context.stopService(new Intent(context, ReservationAlarmService.class));
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        for (StatusBarNotification notification : manager.getActiveNotifications()) { if (CHANNEL_ID.equals(notification.getNotification().getChannelId())) manager.cancel(notification.getId()); }
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
