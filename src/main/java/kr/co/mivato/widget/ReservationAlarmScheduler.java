/*
 * Keeps one-shot pickup reminders both registered with the system alarm clock and stored as a JSON
 * array in private preferences, so that `rescheduleAll` can register them again later. Each
 * reminder is keyed by its reservation id plus its offset in minutes. That pair sets the
 * broadcast's data URI and its request code, so `schedule` and `cancel` resolve to the same
 * `PendingIntent`. Entries stored without an id fall back to a pickup-and-message id. Each store
 * change reads the array, rebuilds it and commits it back synchronously.
 */
package kr.co.mivato.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReservationAlarmScheduler {
    private static final String PREFS = "reservation_alarms";
    private static final String KEY_ALARMS = "alarms";
    private ReservationAlarmScheduler() {}

    public static void schedule(Context context, String reservationId, long pickupMillis, int offsetMinutes, String message, boolean persist) {
        // The fire time is the pickup time minus the offset. For example, pickup 10:00 with offset
        // 30 gives 10:00 − 1,800,000 ms = 09:30. Past or current times are rejected before
        // anything is registered.
        long alarmMillis = pickupMillis - offsetMinutes * 60_000L;
        if (alarmMillis <= System.currentTimeMillis()) throw new IllegalArgumentException("Alarm time is in the past");
        int requestCode = requestCode(reservationId, offsetMinutes);
        // The data URI keeps alarms for different reservation/offset pairs apart, because extras
        // do not take part in intent matching. `cancel` rebuilds the same URI without extras to
        // find this alarm.
        Intent intent = new Intent(context, ReservationAlarmReceiver.class)
            .setData(Uri.parse("dongrentalwidget://scheduled-alarm/" + Uri.encode(reservationId) + "/" + offsetMinutes))
            .putExtra("reservationId", reservationId).putExtra("offset", offsetMinutes).putExtra("message", message).putExtra("requestCode", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The show intent is what the system alarm-clock UI opens; it reuses the same request
        // code.
        Intent showIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent showIntentPending = PendingIntent.getActivity(context, requestCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) throw new IllegalStateException("Alarm service unavailable");
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmMillis, showIntentPending), pendingIntent);
        // If persisting fails, the just-set alarm is cancelled and the error rethrown. A failed
        // `schedule` therefore leaves neither a registered alarm nor a stored entry.
        // `rescheduleAll` passes `persist=false` so it does not rewrite entries it is reading.
        if (persist) try { save(context, reservationId, pickupMillis, offsetMinutes, message); } catch (RuntimeException error) { alarmManager.cancel(pendingIntent); throw error; }
    }

    /**
     * Re-registers stored alarms. Scheduling failures are ignored without
     * deleting the stored reminder; only past alarms are removed afterwards.
     */
    public static void rescheduleAll(Context context) {
        JSONArray stored = read(context);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item == null) continue;
            // Entries without an id get the legacy id, which matches the one `remove` and
            // `pending` derive. Any parse or scheduling failure skips only this entry. Past
            // entries throw `IllegalArgumentException` here and are dropped by `removePast`
            // afterwards.
            try { long pickup = item.getLong("pickup"); String message = item.getString("message"); String reservationId = item.optString("reservationId"); if (reservationId.isEmpty()) reservationId = legacyReservationId(pickup, message); schedule(context, reservationId, pickup, item.getInt("offset"), message, false); } catch (IllegalArgumentException | IllegalStateException | SecurityException | JSONException ignored) { }
        }
        try { removePast(context); } catch (IllegalStateException ignored) { }
    }

    public static void cancel(Context context, String reservationId, int offsetMinutes) {
        int requestCode = requestCode(reservationId, offsetMinutes);
        Intent intent = new Intent(context, ReservationAlarmReceiver.class)
            .setData(Uri.parse("dongrentalwidget://scheduled-alarm/" + Uri.encode(reservationId) + "/" + offsetMinutes));
        // `FLAG_NO_CREATE` returns null when no matching broadcast exists. In that case nothing is
        // cancelled with the system, but the stored entry is still removed below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        remove(context, reservationId, offsetMinutes);
    }

    /**
     * Rebuilds the array keeping every entry whose (id, offset) differs from the arguments.
     * Entries with an empty id are compared by their legacy id, e.g. pickup 1000 and message "Car"
     * give "1000:Car".
     */
    public static void remove(Context context, String reservationId, int offsetMinutes) {
        JSONArray old = read(context), next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i); if (item != null) { String id = item.optString("reservationId"); if (id.isEmpty()) id = legacyReservationId(item.optLong("pickup"), item.optString("message")); if (!id.equals(reservationId) || item.optInt("offset") != offsetMinutes) next.put(item); }
        }
        write(context, next);
    }

    private static void save(Context context, String reservationId, long pickupMillis, int offsetMinutes, String message) {
        // Removing first means scheduling the same (id, offset) twice replaces the stored entry
        // rather than duplicating it.
        remove(context, reservationId, offsetMinutes);
        JSONArray old = read(context);
        JSONObject item = new JSONObject();
        try { item.put("reservationId", reservationId); item.put("pickup", pickupMillis); item.put("offset", offsetMinutes); item.put("message", message); old.put(item); write(context, old); } catch (JSONException error) { throw new IllegalArgumentException("Could not save alarm", error); }
    }

    private static void removePast(Context context) {
        JSONArray old = read(context), next = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            // Keeps only entries whose fire time is still in the future. Entries missing `pickup`
            // read as 0 and are dropped.
            if (item != null && item.optLong("pickup") - item.optInt("offset") * 60_000L > now) next.put(item);
        }
        write(context, next);
    }

    /** Returns unfired alarms sorted by scheduled fire time. */
    public static JSONArray pending(Context context) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONArray stored = read(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < stored.length(); i++) {
            // Already-fired entries are skipped. Entries without an id have the legacy id written
            // into the returned object, so callers can pass it to `cancel`.
            JSONObject item = stored.optJSONObject(i); if (item == null || item.optLong("pickup") - item.optInt("offset") * 60_000L <= now) continue; if (item.optString("reservationId").isEmpty()) try { item.put("reservationId", legacyReservationId(item.optLong("pickup"), item.optString("message"))); } catch (JSONException ignored) { continue; } rows.add(item);
        }
        rows.sort(Comparator.comparingLong(item -> item.optLong("pickup") - item.optInt("offset") * 60_000L));
        return new JSONArray(rows);
    }

    private static JSONArray read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Missing or unparsable stored data reads as an empty array, so a corrupt store behaves
        // like no reminders.
        try { return new JSONArray(preferences.getString(KEY_ALARMS, "[]")); } catch (JSONException error) { return new JSONArray(); }
    }

    private static void write(Context context, JSONArray items) {
        // commit() keeps the reminder durable before the scheduler reports success.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ALARMS, items.toString()).commit()) throw new IllegalStateException("Could not persist alarms");
    }

    private static int requestCode(String reservationId, int offset) {
        // Masking the sign bit makes the hash non-negative, and `max` turns a hash of 0 into 1.
        // Distinct keys can still share a code.
        int hash = (reservationId + ":" + offset).hashCode() & 0x7fffffff;
        return Math.max(1, hash);
    }

    private static String legacyReservationId(long pickup, String message) { return pickup + ":" + message; }
}
