/*
 * Refreshes the placed calendar and upcoming widgets once per calendar day, at midnight in the
 * Seoul zone. schedule arms one alarm for the next midnight, or cancels it when none of the four
 * widget providers has an instance placed. When the alarm fires, onReceive redraws the widgets
 * through CalendarWidgetProvider.updateAll.
 */
package kr.co.mivato.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class WidgetDateReceiver extends BroadcastReceiver {
    /**
     * Day boundaries follow this zone rather than the device's zone, so the refresh lands at Seoul
     * midnight wherever the phone is set.
     */
    static final ZoneId CALENDAR_ZONE = ZoneId.of("Asia/Seoul");
    private static final String ACTION = "kr.co.mivato.widget.REFRESH_DATE";
    /**
     * This request code and the fixed action match the same PendingIntent on every call, so
     * rescheduling replaces the earlier alarm and cancel finds it.
     */
    private static final int REQUEST_CODE = 7018;

    @Override
    public void onReceive(Context context, Intent intent) {
        CalendarWidgetProvider.updateAll(context);
    }

    /**
     * The next midnight in `zone`, strictly after `now`: the start of the next calendar day in
     * that zone rather than now + 24h.
     */
    static long nextRefreshMillis(long nowMillis, ZoneId zone) {
        // The time is converted to a local date before adding a day. At 23:30 on the 9th this
        // gives the 10th, and the result is 00:00 on the 10th. Exactly at 00:00 on the 10th it
        // gives the 11th, so the result is always strictly later.
        LocalDate tomorrow = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().plusDays(1);
        return tomorrow.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** (Re)arms the next-midnight alarm, or cancels it when no widget is placed. */
    static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // FLAG_IMMUTABLE is required on Android 12 and later. FLAG_UPDATE_CURRENT keeps a single
        // matching PendingIntent.
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                new Intent(context, WidgetDateReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Short-circuits, so it stops at the first provider that has at least one widget.
        boolean hasWidgets =
                appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class)).length > 0
                        || appWidgetManager.getAppWidgetIds(new ComponentName(context, DarkCalendarWidgetProvider.class)).length > 0
                        || appWidgetManager.getAppWidgetIds(new ComponentName(context, UpcomingWidgetProvider.class)).length > 0
                        || appWidgetManager.getAppWidgetIds(new ComponentName(context, DarkUpcomingWidgetProvider.class)).length > 0;
        if (!hasWidgets) {
            alarmManager.cancel(pending);
            return;
        }

        long nextMillis = nextRefreshMillis(System.currentTimeMillis(), CALENDAR_ZONE);
        try {
            // canScheduleExactAlarms exists only from Android 12, so below that exact alarms are
            // used directly. A SecurityException falls through to the inexact alarm.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMillis, pending);
                return;
            }
        } catch (SecurityException ignored) {
        }
        // Inexact fallback when exact alarms aren't permitted.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMillis, pending);
    }
}
