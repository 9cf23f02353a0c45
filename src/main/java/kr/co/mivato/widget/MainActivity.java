package kr.co.mivato.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Opened in the browser by the open_calendar button.
     */
    private static final String CALENDAR_URL = "https://booking-board.example/?widget=1";
    /**
     * Assigned in onCreate before handleIntent or refreshStatus run, since both write to it.
     */
    private TextView statusText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.app_status);
        // Stops the alarm that is ringing now; pending alarms in the list are left alone.
        findViewById(R.id.stop_ringing_alarm).setOnClickListener(view -> { ReservationAlarmService.dismiss(this); Toast.makeText(this, R.string.ringing_alarm_stopped, Toast.LENGTH_SHORT).show(); });
        Button openCalendar = findViewById(R.id.open_calendar);
        openCalendar.setOnClickListener(view -> { Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(CALENDAR_URL)); startActivity(browser); });
        // The link is imported before sync jobs are scheduled and status is drawn, so the first
        // render reflects the new data. A recreated activity doesn't import its link again.
        if (savedInstanceState == null) handleIntent(getIntent());
        WidgetSyncJobService.schedulePeriodic(this); WidgetSyncJobService.scheduleImmediate(this); refreshStatus();
    }
    /**
     * setIntent keeps getIntent() pointing at the newest link.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); refreshStatus(); }

    /**
     * Links with any other scheme or host return silently. A missing or empty fragment, or a
     * payload the store rejects with IllegalArgumentException or JSONException, shows sync_failed
     * instead.
     */
    private void handleIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"dongrentalwidget".equals(uri.getScheme()) || !"sync".equals(uri.getHost())) return;
        String payload = uri.getFragment();
        if (payload == null || payload.isEmpty()) { Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_LONG).show(); return; }
        try {
            // Widgets are redrawn right after saving, so they show the imported data even while
            // pairing is still running.
            int count = WidgetDataStore.saveEncodedPayload(this, payload);
            CalendarWidgetProvider.updateAll(this);
            // An empty pair code means a one-off import with only a count toast. Any other code
            // starts automatic sync pairing.
            String pairCode = WidgetDataStore.pairCodeFromEncoded(payload);
            if (pairCode.isEmpty()) Toast.makeText(this, getString(R.string.sync_complete, count), Toast.LENGTH_LONG).show();
            else {
                statusText.setText(R.string.connecting_auto_sync);
                // Token fetch and exchange are both asynchronous. The exchange callback may arrive
                // off the main thread, so the view work is posted with runOnUiThread.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) { Toast.makeText(this, R.string.auto_sync_failed, Toast.LENGTH_LONG).show(); return; }
                    WidgetSyncClient.exchangeAsync(this, pairCode, task.getResult(), (success, total) -> runOnUiThread(() -> { refreshStatus(); Toast.makeText(this, success ? getString(R.string.auto_sync_complete, total) : getString(R.string.auto_sync_failed), Toast.LENGTH_LONG).show(); }));
                });
            }
        } catch (IllegalArgumentException | JSONException exception) { Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_LONG).show(); }
    }

    /**
     * Shows the last-updated text and rebuilds the alarm list.
     */
    private void refreshStatus() { statusText.setText(WidgetDataStore.lastUpdatedText(this)); renderPendingAlarms(); }
    @Override protected void onResume() { super.onResume(); CalendarWidgetProvider.updateAll(this); WidgetSyncClient.reportAlarmsAsync(this); WidgetSyncJobService.scheduleImmediate(this); refreshStatus(); }

    /**
     * Rebuilds the list from scratch on every call, so repeated calls never duplicate rows; the
     * heading shows the array length.
     */
    private void renderPendingAlarms() {
        LinearLayout list = findViewById(R.id.pending_alarms); list.removeAllViews(); JSONArray alarms = ReservationAlarmScheduler.pending(this);
        TextView heading = findViewById(R.id.pending_alarms_title); heading.setText(getString(R.string.pending_alarms_count, alarms.length()));
        // With no alarms, one muted placeholder line replaces the rows.
        if (alarms.length() == 0) { TextView empty = new TextView(this); empty.setText(R.string.no_pending_alarms); empty.setTextColor(getColor(R.color.muted)); list.addView(empty); return; }
        // Locale.KOREA makes the E pattern print Korean weekday names.
        SimpleDateFormat date = new SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREA);
        for (int index = 0; index < alarms.length(); index++) {
            // The alarm fires "offset" minutes before the pickup time.
            JSONObject alarm = alarms.optJSONObject(index); if (alarm == null) continue; long millis = alarm.optLong("pickup") - alarm.optInt("offset") * 60_000L;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, 12, 0, 12);
            TextView label = new TextView(this); label.setText(date.format(new Date(millis)) + "\n" + alarm.optString("message")); label.setTextColor(getColor(R.color.navy)); label.setTextSize(14); row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button cancel = new Button(this); cancel.setText(R.string.cancel_pending_alarm); cancel.setContentDescription(date.format(new Date(millis)) + " " + alarm.optString("message") + " 알람 취소");
            // Confirmation dialog repeats the row's label; the keep button closes it with no
            // change.
            cancel.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle(R.string.cancel_pending_alarm).setMessage(label.getText()).setNegativeButton(R.string.keep_pending_alarm, null).setPositiveButton(R.string.cancel_pending_alarm, (dialog, which) -> {
                // After cancelling, the new alarm set is reported and the list is redrawn so the
                // row disappears. A RuntimeException from cancelling shows a failure toast and
                // leaves the list as it was.
                try { ReservationAlarmScheduler.cancel(this, alarm.optString("reservationId"), alarm.optInt("offset")); WidgetSyncClient.reportAlarmsAsync(this); renderPendingAlarms(); Toast.makeText(this, R.string.pending_alarm_cancelled, Toast.LENGTH_SHORT).show(); }
                catch (RuntimeException exception) { Toast.makeText(this, R.string.pending_alarm_cancel_failed, Toast.LENGTH_LONG).show(); }
            }).show());
            row.addView(cancel); list.addView(row);
        }
    }
}
