/*
 * Runs pairing, periodic and pushed syncs and alarm reporting end to end, with WidgetSyncClient
 * pointed at a SyncServer started for each test on a temporary calendar file. The file always
 * lists two future alarms and one past one. Tests rewrite its reservations to change what later
 * fetches return. Pairing goes through a pair link opened in MainActivity and counts as finished
 * when a new toast appears, since the exchange runs on a background thread. Server-side effects
 * are read from SyncServer's device entries.
 */
package kr.co.mivato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/** Automatic sync, run through the app's own classes against the stand-in sync server. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long hour = 3_600_000L;
    /**
     * The alarm pickups in the calendar file are computed from this one time.
     */
    private final long now = System.currentTimeMillis();
    private Path calendarFile;
    private SyncServer server;

    @Before
    public void startServer() throws IOException {
        calendarFile = Files.createTempFile("calendar", ".json");
        // There are two reservations, so a successful pairing reports a count of 2.
        writeCalendar("{\"id\":\"r1\",\"customerName\":\"김민수\",\"status\":\"confirmed\",\"startAt\":\"" + day(1) + "\",\"endAt\":\"" + day(2) + "\"},"
                + "{\"id\":\"r2\",\"customerName\":\"이영희\",\"status\":\"inquiry\",\"startAt\":\"" + day(3) + "\",\"endAt\":\"" + day(3) + "\"}");
        server = new SyncServer(0, calendarFile);
        // WidgetSyncClient reads the property on every request, so setting it here sends all sync
        // traffic to this server.
        System.setProperty(WidgetSyncClient.BASE_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        // Cleared so later tests fall back to the default base URL.
        System.clearProperty(WidgetSyncClient.BASE_URL_PROPERTY);
        Files.delete(calendarFile);
    }

    @Test
    public void pairLinkTurnsOnAutomaticSyncOnceAndAUsedCodeFails() throws IOException {
        String link = server.link(server.newPairCode());
        MainActivity activity = pair(link).get();
        // The toast carries the number of reservations in the fetched calendar.
        assertEquals(context.getString(R.string.auto_sync_complete, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(SyncLinkTest.status(activity).startsWith("자동 동기화 "));
        // The past alarm in the calendar is skipped; the two future ones are set and listed.
        assertEquals(2, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm -> alarm.getAlarmClockInfo() != null).count());
        String screen = TestSupport.text(activity.findViewById(R.id.pending_alarms));
        assertTrue(screen, screen.contains("김민수 픽업") && screen.contains("이영희 픽업") && !screen.contains("지난 픽업"));
        // Pairing also schedules the periodic sync job.
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(JobInfo::isPeriodic));

        ShadowToast.reset();
        // Opening the same link again ends in the failure toast, because its code has already been
        // used.
        pair(link);
        assertEquals(context.getString(R.string.auto_sync_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncJobBringsTheEditedCalendarIntoTheWidgets() throws IOException {
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        ActivityController<MainActivity> screen = pair(server.link(server.newPairCode()));
        // The server now serves only the new reservation, while the alarms stay the same.
        writeCalendar("{\"id\":\"r3\",\"customerName\":\"박철수\",\"status\":\"rented\",\"startAt\":\"" + day(1) + "\",\"endAt\":\"" + day(1) + "\"}");
        ShadowJobService job = runSyncJob();
        // A successful sync finishes the job without asking for a reschedule.
        assertFalse(job.getIsRescheduleNeeded());
        String shown = TestSupport.text(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget));
        assertTrue(shown, shown.contains("박철수") && !shown.contains("김민수"));
        // Recreating the screen, as a rotation does, keeps the newer data: the link isn't imported again.
        screen.recreate();
        shown = TestSupport.text(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget));
        assertTrue(shown, shown.contains("박철수") && !shown.contains("김민수"));

        // A secret the server doesn't know is a failed sync, which asks for a retry.
        WidgetDataStore.saveDeviceSecret(context, "unknown");
        assertTrue(runSyncJob().getIsRescheduleNeeded());
    }

    @Test
    public void pushesScheduleASyncOrReachTheServer() throws IOException {
        pair(server.link(server.newPairCode()));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Clears the periodic job left by pairing, so any job seen afterwards can only come from a
        // push.
        jobs.cancelAll();
        WidgetMessagingService messaging = Robolectric.buildService(WidgetMessagingService.class).create().get();
        messaging.onMessageReceived(push("reservation_created"));
        // This push type schedules no job.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        messaging.onMessageReceived(push("calendar_changed"));
        // A calendar change schedules a one-off sync job rather than a periodic one.
        assertFalse(jobs.getAllPendingJobs().get(0).isPeriodic());

        messaging.onNewToken("token-2");
        SyncServer.Device device = server.deviceFor(WidgetDataStore.deviceSecret(context));
        // The new token reaches the server from a background thread, so the test waits for the
        // device entry to show it.
        TestSupport.waitFor(() -> "token-2".equals(device.token));
    }

    @Test
    public void cancellingAnAlarmReportsTheRestWithAHigherRevision() throws IOException {
        MainActivity activity = pair(server.link(server.newPairCode())).get();
        SyncServer.Device device = server.deviceFor(WidgetDataStore.deviceSecret(context));
        // Pairing reports the two future alarms, and the revision of that report is kept for
        // comparison.
        TestSupport.waitFor(() -> device.reportedAlarms.size() == 2);
        long revision = device.reportRevision;

        // Row 0 is r1's alarm, which fires at now + 24 h - 30 min, before r2's at now + 48 h - 60
        // min. So r2 is what remains reported.
        AlarmTest.cancelButton(activity, 0).performClick();
        AlarmTest.answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> device.reportedAlarms.size() == 1);
        assertTrue(device.reportRevision > revision);
        assertTrue(device.reportedAlarms.get(0).toString().contains("이영희 픽업"));
    }

    private ActivityController<MainActivity> pair(String link) {
        // Counting toasts first means a toast left over from an earlier step can't end the wait.
        int toasts = ShadowToast.shownToastCount();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return screen;
    }

    private ShadowJobService runSyncJob() {
        WidgetSyncJobService service = Robolectric.buildService(WidgetSyncJobService.class).create().get();
        // True means the job goes on running on another thread until it reports that it has
        // finished, which the wait below watches for.
        assertTrue(service.onStartJob(null));
        ShadowJobService job = shadowOf(service);
        TestSupport.waitFor(job::getIsJobFinished);
        return job;
    }

    private static RemoteMessage push(String type) {
        Bundle data = new Bundle();
        data.putString("type", type);
        // Only the "type" key is set.
        return new RemoteMessage(data);
    }

    private String day(int days) {
        // Each day value is now plus whole days, cut down to the hour, in ISO-8601 UTC form ending
        // in ":00:00Z".
        return Instant.ofEpochMilli(now).plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS).toString();
    }

    private void writeCalendar(String reservations) throws IOException {
        // The three alarms are the same whatever reservations are written, and one of them is an
        // hour in the past.
        Files.writeString(calendarFile, "{\"version\":1,\"reservations\":[" + reservations + "],\"alarmPreferences\":{\"volume\":60},\"alarms\":["
                + "{\"reservationId\":\"r1\",\"pickup\":" + (now + 24 * hour) + ",\"offset\":30,\"message\":\"김민수 픽업\"},"
                + "{\"reservationId\":\"r2\",\"pickup\":" + (now + 48 * hour) + ",\"offset\":60,\"message\":\"이영희 픽업\"},"
                + "{\"reservationId\":\"r0\",\"pickup\":" + (now - hour) + ",\"offset\":0,\"message\":\"지난 픽업\"}]}");
    }
}
