/*
 * Handles a fired reservation alarm by starting ReservationAlarmService in the foreground with the
 * message, using the alarm's request code as the notification id. Then it drops the alarm from the
 * scheduler and asks for an immediate sync.
 */
package kr.co.mivato.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReservationAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int offsetMinutes = intent.getIntExtra("offset", 0); String reservationId = intent.getStringExtra("reservationId"); String message = intent.getStringExtra("message");
        Intent serviceIntent = new Intent(context, ReservationAlarmService.class).putExtra("message", message).putExtra("notificationId", intent.getIntExtra("requestCode", 0));
        context.startForegroundService(serviceIntent);
        // The service already started, so an IllegalStateException here still lets the alarm ring.
        try { ReservationAlarmScheduler.remove(context, reservationId, offsetMinutes); WidgetSyncJobService.scheduleImmediate(context); }
        catch (IllegalStateException ignored) { }
    }
}
