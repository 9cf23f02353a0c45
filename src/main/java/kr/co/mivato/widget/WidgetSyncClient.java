/*
 * Runs every exchange with the sync server on one background thread. Pairing trades a code and a
 * push token for a device secret, and later calendar fetches and alarm reports send that secret as
 * a bearer token. Each calendar that arrives is saved, its alarms are scheduled and the widgets
 * are redrawn on the main thread. The device's pending alarms are then reported back. The secret
 * kept by WidgetDataStore is the shared state: until it is non-empty, every call except the
 * exchange does nothing or returns false.
 */
package kr.co.mivato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the reservation board's sync server: pairs this device, fetches the current calendar
 * and reports the device's pending alarms.
 */
final class WidgetSyncClient {
    /** The server's base URL; runs and tests point it elsewhere with this system property. */
    static final String BASE_URL_PROPERTY = "widget.sync.url";
    private static final String DEFAULT_BASE_URL = "https://booking-board.example/widget-sync";
    /** One thread, so pairing, refreshes and reports reach the server in the order they were asked. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Receives whether pairing succeeded and the count that WidgetDataStore.saveJsonPayload
     * returned, which stays 0 if the failure came before the calendar was saved. It is called on
     * the executor thread, not the main thread.
     */
    interface ExchangeCallback {
        void onComplete(boolean success, int total);
    }

    private WidgetSyncClient() {}

    /** Exchanges a pair code and push token for a device secret and the calendar, off the main thread. */
    static void exchangeAsync(Context context, String pairCode, String token, ExchangeCallback callback) {
        // The application context is kept so the queued task holds no reference to a short-lived
        // activity.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            boolean success = false;
            int total = 0;
            try {
                JSONObject body = new JSONObject().put("pairCode", pairCode).put("token", token);
                JSONObject answer = new JSONObject(request("POST", "/exchange", null, body.toString()));
                String secret = answer.getString("deviceSecret");
                // The secret is stored before the calendar is applied because reportAlarms reads
                // it from the store and sends nothing while it is empty.
                WidgetDataStore.saveDeviceSecret(app, secret);
                total = applyCalendar(app, answer.getJSONObject("calendar").toString());
                WidgetSyncJobService.schedulePeriodic(app);
                reportAlarms(app);
                success = true;
            } catch (IOException | JSONException | RuntimeException ignored) { }
            // Reached on success and on failure alike, so the caller always gets an answer. A
            // failure in the report after the calendar was saved gives false with a non-zero
            // total.
            callback.onComplete(success, total);
        });
    }

    /** Fetches and applies the current calendar; false on any network, server or data failure. */
    static boolean refreshBlocking(Context context) {
        // Runs on the caller's thread, so it can block for up to the two 15-second timeouts of
        // each request.
        String secret = WidgetDataStore.deviceSecret(context);
        // An unpaired device returns false without touching the network.
        if (secret.isEmpty()) return false;
        try {
            applyCalendar(context, request("GET", "/calendar", secret, null));
            reportAlarms(context);
            return true;
        } catch (IOException | JSONException | RuntimeException failure) {
            return false;
        }
    }

    static void registerTokenAsync(Context context, String token) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            String secret = WidgetDataStore.deviceSecret(app);
            // Before pairing there is no secret to authorise the upload, and the exchange itself
            // already sends the token.
            if (secret.isEmpty()) return;
            try { request("POST", "/token", secret, new JSONObject().put("token", token).toString()); }
            catch (IOException | JSONException ignored) { }
        });
    }

    static void reportAlarmsAsync(Context context) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try { reportAlarms(app); } catch (IOException | JSONException | RuntimeException ignored) { }
        });
    }

    private static void reportAlarms(Context context) throws IOException, JSONException {
        String secret = WidgetDataStore.deviceSecret(context);
        if (secret.isEmpty()) return;
        JSONObject body = new JSONObject()
                .put("revision", WidgetDataStore.nextAlarmReportRevision(context))
                .put("alarms", ReservationAlarmScheduler.pending(context));
        request("POST", "/alarms", secret, body.toString());
    }

    /** Saves the payload, schedules its alarms and redraws the widgets. */
    private static int applyCalendar(Context context, String json) throws JSONException {
        int total = WidgetDataStore.saveJsonPayload(context, json);
        // A payload without an "alarms" array schedules nothing, since optJSONArray then returns
        // null.
        JSONArray alarms = new JSONObject(json).optJSONArray("alarms");
        for (int index = 0; alarms != null && index < alarms.length(); index++) {
            JSONObject alarm = alarms.getJSONObject(index);
            // An alarm whose fire time has passed is skipped.
            try { ReservationAlarmScheduler.schedule(context, alarm.getString("reservationId"), alarm.getLong("pickup"), alarm.getInt("offset"), alarm.optString("message"), true); }
            catch (IllegalArgumentException ignored) { }
        }
        // Redrawn on the main thread, where the providers and the main screen redraw them too.
        new Handler(Looper.getMainLooper()).post(() -> CalendarWidgetProvider.updateAll(context));
        // The count is returned before the posted redraw has run.
        return total;
    }

    private static String request(String method, String path, String secret, String body) throws IOException {
        // Read on every call, so changing the property takes effect from the next request on.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // The exchange passes a null secret, so it is the only request sent without an
            // Authorization header.
            if (secret != null) connection.setRequestProperty("Authorization", "Bearer " + secret);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            // Any non-2xx answer, such as a rejected secret or a used pair code, becomes an
            // IOException and so a failed sync for the callers.
            if (status < 200 || status >= 300) throw new IOException("Sync server answered " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                // Decoding once at the end keeps a multi-byte UTF-8 character intact even when it
                // is split across two reads.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs whether the request succeeded or threw, so no connection is left open.
            connection.disconnect();
        }
    }
}
