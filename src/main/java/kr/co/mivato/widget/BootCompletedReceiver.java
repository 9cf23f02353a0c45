/*
 * Sets every stored pickup alarm again through ReservationAlarmScheduler.rescheduleAll when the
 * boot-completed broadcast arrives.
 */
package kr.co.mivato.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Android forgets alarms at reboot, so the stored pickup alarms are set again once it boots. */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // The action check turns any other broadcast delivered here into a no-op.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) ReservationAlarmScheduler.rescheduleAll(context);
    }
}
