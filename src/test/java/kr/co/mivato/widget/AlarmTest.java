/*
 * Drives ReservationAlarmScheduler, MainActivity, ReservationAlarmService, AlarmRingingActivity
 * and BootCompletedReceiver under Robolectric, and checks the results through shadow alarm, job,
 * notification, media and vibrator services. Only alarms set as alarm clocks, those carrying
 * AlarmClockInfo, are counted, ordered by trigger time. The main screen's list is read row by row.
 * Each row holds a label and a cancel button, or there is a single label when nothing is pending.
 * Cancelling goes through the confirmation dialog's buttons.
 */
package kr.co.mivato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Pickup alarms: listed, cancelled, rung, stopped and restored after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmManager = shadowOf(context.getSystemService(AlarmManager.class));
    /**
     * Captured once per test, so expected fire times computed from it match the times the code was
     * given.
     */
    private final long now = System.currentTimeMillis();
    private final long hour = 3_600_000L;

    @Test
    public void mainScreenListsAlarmsByFireTimeAndCancelsOneAfterAsking() {
        // The fire time is pickup minus offset minutes, so this one fires at now + 24 h. The next
        // one, with pickup now + 2 h and offset 60, fires at now + 1 h and is therefore listed
        // first.
        ReservationAlarmScheduler.schedule(context, "r2", now + 24 * hour, 0, "내일 픽업", true);
        ReservationAlarmScheduler.schedule(context, "r1", now + 2 * hour, 60, "곧 픽업", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SimpleDateFormat format = new SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREA);
        // Each row shows the fire time in a Korean-locale pattern, a line break and the message.
        assertEquals(List.of(format.format(new Date(now + hour)) + "\n곧 픽업", format.format(new Date(now + 24 * hour)) + "\n내일 픽업"), rows(activity));
        assertEquals(context.getString(R.string.pending_alarms_count, 2), ((TextView) activity.findViewById(R.id.pending_alarms_title)).getText().toString());

        cancelButton(activity, 0).performClick();
        // Declining the dialog leaves both rows and both alarm clocks in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(activity).size());
        assertEquals(2, alarmClocks().size());

        cancelButton(activity, 0).performClick();
        // Confirming cancels the earlier alarm, so only the one at now + 24 h remains, both in the
        // list and in the alarm manager.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.pending_alarm_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(format.format(new Date(now + 24 * hour)) + "\n내일 픽업"), rows(activity));
        assertEquals(List.of(now + 24 * hour), alarmClocks().stream().map(alarm -> alarm.triggerAtTime).collect(Collectors.toList()));

        cancelButton(activity, 0).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // With nothing pending, the list holds a single empty-state label, which rows reads
        // directly.
        assertEquals(List.of(context.getString(R.string.no_pending_alarms)), rows(activity));
        assertTrue(alarmClocks().isEmpty());
    }

    @Test
    public void firedAlarmRingsUntilDismissedOrFiveMinutesPass() throws Exception {
        // Stores a device secret, as pairing would, before the alarm fires.
        WidgetDataStore.saveDeviceSecret(context, "paired");
        ReservationAlarmScheduler.schedule(context, "r1", now + hour, 0, "김민수 카메라 픽업", true);
        ReservationAlarmScheduler.schedule(context, "r2", now + 24 * hour, 0, "내일 픽업", true);
        // Registers the default alarm ringtone with a 1000 ms duration so the service's
        // MediaPlayer can load it under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A volume of 40 shows up below as a player volume of 0.4.
        WidgetDataStore.saveJsonPayload(context, "{\"version\":1,\"reservations\":[],\"alarmPreferences\":{\"volume\":40,\"vibration\":true}}");

        // The earliest alarm clock is the one at now + 1 h. Firing it starts the ringing service,
        // drops that alarm from the pending list and leaves a job with the expected id scheduled.
        alarmManager.fireAlarm(alarmClocks().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(ReservationAlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, ReservationAlarmScheduler.pending(context).length());
        assertEquals(4107, context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

        // The service is built from the very intent the alarm started, with start id 1.
        ServiceController<ReservationAlarmService> ringing = Robolectric.buildService(ReservationAlarmService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        assertEquals("김민수 카메라 픽업", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's full-screen intent opens AlarmRingingActivity.
        assertEquals(AlarmRingingActivity.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The player is read from the service's private field, since only the player shows the
        // volume and playing state.
        MediaPlayer player = ReflectionHelpers.getField(ringing.get(), "player");
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());

        // The notification's dismiss action stops sound, vibration and the notification.
        ringing.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(ringing.get()).isForegroundStopped());
        // Dismissing releases the player, leaving the field null.
        assertNull(ReflectionHelpers.getField(ringing.get(), "player"));
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());

        // Silent here: the host's looping player and vibration never let its clock reach five minutes.
        WidgetDataStore.saveJsonPayload(context, "{\"version\":1,\"reservations\":[],\"alarmPreferences\":{\"volume\":0,\"vibration\":false}}");
        // A fresh service is started from the same intent, now with silent preferences, to check
        // the timeout.
        ServiceController<ReservationAlarmService> unanswered = Robolectric.buildService(ReservationAlarmService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After five idle minutes the service has stopped itself without any dismissal.
        assertTrue(shadowOf(unanswered.get()).isStoppedBySelf());
    }

    @Test
    public void alarmScreenAndStopButtonEndTheRinging() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Started directly with only a message extra, without going through the scheduler.
        Intent ring = new Intent(context, ReservationAlarmService.class).putExtra("message", "김민수 픽업");
        Robolectric.buildService(ReservationAlarmService.class, ring).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's content intent carries the message into the alarm screen.
        AlarmRingingActivity screen = Robolectric.buildActivity(AlarmRingingActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        assertEquals("김민수 픽업", ((TextView) screen.findViewById(R.id.alarm_message)).getText().toString());
        screen.findViewById(R.id.dismiss_alarm).performClick();
        assertTrue(screen.isFinishing());
        // The dismiss button stops the service and clears its notification, and the screen
        // finishes itself.
        assertEquals(ReservationAlarmService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Robolectric.buildService(ReservationAlarmService.class, ring).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's stop button does the same for an alarm that is ringing, and answers
        // with a toast.
        main.findViewById(R.id.stop_ringing_alarm).performClick();
        assertEquals(context.getString(R.string.ringing_alarm_stopped), ShadowToast.getTextOfLatestToast());
        assertEquals(ReservationAlarmService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        main.findViewById(R.id.open_calendar).performClick();
        // The calendar button opens the web calendar through an ACTION_VIEW intent.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://booking-board.example/?widget=1", browser.getDataString());
    }

    @Test
    public void bootSetsStoredFutureAlarmsAgainAndDropsPastOnes() throws Exception {
        // The first entry's pickup was an hour ago, while the second fires at now + 3 h - 30 min.
        JSONArray stored = new JSONArray("[{\"reservationId\":\"old\",\"pickup\":" + (now - hour) + ",\"offset\":0,\"message\":\"지난 픽업\"},"
                + "{\"reservationId\":\"r1\",\"pickup\":" + (now + 3 * hour) + ",\"offset\":30,\"message\":\"곧 픽업\"}]");
        // Writes straight into the preferences the scheduler keeps, as if the alarms had been
        // stored before a reboot. commit makes the write finish before the broadcast is sent.
        context.getSharedPreferences("reservation_alarms", 0).edit().putString("alarms", stored.toString()).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receiver's delivery on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(now + 3 * hour - 30 * 60_000L), alarmClocks().stream().map(alarm -> alarm.triggerAtTime).collect(Collectors.toList()));
        JSONArray kept = ReservationAlarmScheduler.pending(context);
        assertEquals(1, kept.length());
        assertEquals("r1", kept.getJSONObject(0).getString("reservationId"));
        // The stored list is rewritten too, so the past alarm is gone from storage and not only
        // from the alarm manager.
        assertEquals(1, new JSONArray(context.getSharedPreferences("reservation_alarms", 0).getString("alarms", "[]")).length());
    }

    static void answer(int button) {
        // Also used by AutoSyncTest. Idling afterwards lets the click's posted work, such as the
        // list redraw, run before the caller checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmClocks() {
        // Alarm clocks are the alarms with AlarmClockInfo, and sorting them by trigger time gives
        // the order the screen uses.
        return alarmManager.getScheduledAlarms().stream().filter(alarm -> alarm.getAlarmClockInfo() != null)
                .sorted((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime)).collect(Collectors.toList());
    }

    private static List<String> rows(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.pending_alarms);
        String[] rows = new String[list.getChildCount()];
        for (int index = 0; index < rows.length; index++) {
            // An alarm row is a group whose first child is its label, while the empty-state row is
            // a bare TextView.
            TextView label = list.getChildAt(index) instanceof TextView ? (TextView) list.getChildAt(index) : (TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(0);
            rows[index] = label.getText().toString();
        }
        return Arrays.asList(rows);
    }

    static View cancelButton(MainActivity activity, int row) {
        // Child 1 of a row is its cancel button. The empty-state row is not a group, so this only
        // works while an alarm is listed.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.pending_alarms)).getChildAt(row)).getChildAt(1);
    }
}
