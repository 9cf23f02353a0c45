/*
 * Keeps the widgets' data in one private SharedPreferences file: a JSON schedule payload, a month
 * offset, per-widget upcoming pages, alarm settings, a revision counter and a stored device string
 * used as the sync credential. Payloads arrive as URL-safe Base64 or raw JSON, are checked for
 * version 1 with a reservations array, and saved whole. Every read re-parses the stored JSON, and
 * allReservations turns its array into Reservation rows in the calendar zone. The range helpers
 * then filter that list by date overlap or by start date.
 */
package kr.co.mivato.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; every accessor opens the same preferences file by name, so all keys share
 * one namespace.
 */
final class WidgetDataStore {
    private static final String PREFS = "dong_rental_widget";
    private static final String KEY_PAYLOAD = "calendar_payload";
    private static final String KEY_MONTH_OFFSET = "month_offset";
    private static final String KEY_DEVICE_SECRET = "device_secret";
    private static final String KEY_UPCOMING_PAGE_PREFIX = "upcoming_page_";
    /**
     * Payload instants are converted to this zone before taking dates, so day boundaries do not
     * follow the device zone.
     */
    private static final ZoneId CALENDAR_ZONE = ZoneId.of("Asia/Seoul");

    private WidgetDataStore() {}

    /**
     * synchronized plus commit make the increment and save happen together in this process and
     * finish before returning; a failed write throws instead of handing out a number that could be
     * issued again. The first call returns 1.
     */
    static synchronized long nextAlarmReportRevision(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long next = prefs.getLong("alarm_report_revision", 0L) + 1L;
        if (!prefs.edit().putLong("alarm_report_revision", next).commit()) {
            throw new IllegalStateException("Could not save alarm report revision");
        }
        return next;
    }

    static int getMonthOffset(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MONTH_OFFSET, 0);
    }

    static void setMonthOffset(Context context, int offset) {
        // Clamped to six months either way, e.g. 9 is stored as 6 and -8 as -6.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_MONTH_OFFSET, Math.max(-6, Math.min(6, offset))).apply();
    }

    static int getUpcomingPage(Context context, int appWidgetId) {
        // One key per widget id, e.g. widget 12 uses upcoming_page_12; a missing key reads as page
        // 0.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_UPCOMING_PAGE_PREFIX + appWidgetId, 0);
    }

    static void setUpcomingPage(Context context, int appWidgetId, int page) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_UPCOMING_PAGE_PREFIX + appWidgetId, Math.max(0, page)).apply();
    }

    static void removeUpcomingPage(Context context, int appWidgetId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_UPCOMING_PAGE_PREFIX + appWidgetId).apply();
    }

    static int saveEncodedPayload(Context context, String encoded) throws JSONException {
        // Convert URL-safe Base64 to the standard alphabet and restore padding.
        String normalized = encoded.replace('-', '+').replace('_', '/');
        // Pads to a multiple of four, e.g. length 10 leaves remainder 2 and gets two padding
        // characters.
        int padding = normalized.length() % 4;
        if (padding > 0) normalized += "====".substring(padding);
        byte[] decoded = Base64.decode(normalized, Base64.DEFAULT);
        String json = new String(decoded, StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(json);
        // Checked here before saving; saveJsonPayload checks the same text again.
        if (root.optInt("version", 0) != 1 || !root.has("reservations")) {
            throw new JSONException("지원하지 않는 일정 데이터입니다.");
        }
        // Throws JSONException when reservations is present but not an array.
        root.getJSONArray("reservations");
        return saveJsonPayload(context, json);
    }

    /**
     * Same Base64 normalization as saveEncodedPayload, but only reads pairCode, giving an empty
     * string when it is absent; nothing is stored.
     */
    static String pairCodeFromEncoded(String encoded) throws JSONException {
        String normalized = encoded.replace('-', '+').replace('_', '/');
        int padding = normalized.length() % 4;
        if (padding > 0) normalized += "====".substring(padding);
        byte[] decoded = Base64.decode(normalized, Base64.DEFAULT);
        return new JSONObject(new String(decoded, StandardCharsets.UTF_8)).optString("pairCode", "");
    }

    static int saveJsonPayload(Context context, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.optInt("version", 0) != 1 || !root.has("reservations")) {
            throw new JSONException("지원하지 않는 일정 데이터입니다.");
        }
        JSONArray reservations = root.getJSONArray("reservations");
        // Saving a payload resets the month offset to 0 and stores the re-serialized JSON rather
        // than the input text.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PAYLOAD, root.toString())
                .putInt(KEY_MONTH_OFFSET, 0);
        JSONObject alarm = root.optJSONObject("alarmPreferences");
        if (alarm != null) {
            // Volume is clamped to 0..100, e.g. 140 is stored as 100; absent fields default to
            // full volume and vibration on, and a payload without alarmPreferences leaves earlier
            // settings untouched.
            editor.putInt("alarm_volume", Math.max(0, Math.min(100, alarm.optInt("volume", 100))))
                    .putBoolean("alarm_vibration", alarm.optBoolean("vibration", true));
        }
        // apply writes in the background, but later reads in this process see the new values at
        // once.
        editor.apply();
        // Counts every array entry, including ones allReservations later skips.
        return reservations.length();
    }

    static int alarmVolume(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("alarm_volume", 100);
    }

    static boolean alarmVibration(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("alarm_vibration", true);
    }

    static void saveDeviceSecret(Context context, String secret) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_SECRET, secret).apply();
    }

    static String deviceSecret(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_SECRET, "");
    }

    static boolean isAutoSyncConnected(Context context) {
        // Any non-empty stored value counts as connected.
        return !deviceSecret(context).isEmpty();
    }

    static String lastUpdatedText(Context context) {
        // generatedAt is shown in the device zone, unlike reservations; a missing value asks the
        // user to sync from the web calendar and an unparsable one gives a generic completed
        // message.
        String generatedAt = readRoot(context).optString("generatedAt", "");
        if (generatedAt.isEmpty()) return "웹 캘린더에서 동기화해주세요";
        try {
            ZonedDateTime time = Instant.parse(generatedAt).atZone(ZoneId.systemDefault());
            return String.format("%s %02d/%02d %02d:%02d",
                    isAutoSyncConnected(context) ? "자동 동기화" : "동기화",
                    time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute());
        } catch (DateTimeParseException ignored) {
            return "일정 동기화 완료";
        }
    }

    static List<Reservation> reservationsForDay(Context context, LocalDate date) {
        // A single day is a range from the date to itself.
        return reservationsForRange(context, date, date);
    }

    static List<Reservation> reservationsForRange(Context context, LocalDate startDate, LocalDate endDate) {
        return reservationsForRange(allReservations(context), startDate, endDate);
    }

    static List<Reservation> allReservations(Context context) {
        JSONArray reservations = readRoot(context).optJSONArray("reservations");
        // A missing or non-array reservations key yields an empty, unmodifiable list.
        if (reservations == null) return Collections.emptyList();

        List<Reservation> rows = new ArrayList<>();
        for (int index = 0; index < reservations.length(); index++) {
            JSONObject item = reservations.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;
            // An entry whose startAt or endAt is missing or not an ISO instant is skipped without
            // error.
            try {
                ZonedDateTime startAt = Instant.parse(item.optString("startAt"))
                        .atZone(CALENDAR_ZONE);
                ZonedDateTime endAt = Instant.parse(item.optString("endAt"))
                        .atZone(CALENDAR_ZONE);
                LocalDate start = startAt.toLocalDate();
                LocalDate end = endAt.toLocalDate();
                // Absent id, name and status get defaults, with status falling back to inquiry.
                rows.add(new Reservation(
                        item.optString("id", ""),
                        item.optString("customerName", "고객명 없음"),
                        item.optString("status", "inquiry"),
                        start, end, startAt, endAt
                ));
            } catch (DateTimeParseException ignored) {}
        }
        // Ordered by start time, then end date, then customer name.
        rows.sort(Comparator.comparing((Reservation r) -> r.startAt)
                .thenComparing(r -> r.end)
                .thenComparing(r -> r.customerName));
        return rows;
    }

    static List<Reservation> reservationsForRange(
            List<Reservation> reservations, LocalDate startDate, LocalDate endDate) {
        List<Reservation> rows = new ArrayList<>();
        for (Reservation row : reservations) {
            // Keeps rows whose date span overlaps the range inclusively, e.g. a 3/1 to 3/3 rental
            // is kept for 3/3 to 3/5 but not for 3/4 to 3/5.
            if (row.end.isBefore(startDate) || row.start.isAfter(endDate)) continue;
            rows.add(row);
        }
        return rows;
    }

    static List<Reservation> reservationsStartingBetween(Context context, LocalDate startDate, LocalDate endDate) {
        List<Reservation> rows = new ArrayList<>();
        for (Reservation row : reservationsForRange(context, startDate, endDate)) {
            // Narrows the overlap list to rows starting inside the range, so a rental begun before
            // startDate is dropped.
            if (row.start.isBefore(startDate) || row.start.isAfter(endDate)) continue;
            rows.add(row);
        }
        return rows;
    }

    private static JSONObject readRoot(Context context) {
        // No payload reads as an empty object and corrupt JSON also becomes empty, so readers see
        // no reservations instead of an exception.
        String payload = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAYLOAD, "{}");
        try {
            return new JSONObject(payload);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Immutable row; start and end are the calendar-zone dates of startAt and endAt and drive day
     * filtering, while the timestamps drive ordering, grouping and display.
     */
    static final class Reservation {
        final String id;
        final String customerName;
        final String status;
        final LocalDate start;
        final LocalDate end;
        final ZonedDateTime startAt;
        final ZonedDateTime endAt;

        Reservation(String id, String customerName, String status, LocalDate start, LocalDate end,
                    ZonedDateTime startAt, ZonedDateTime endAt) {
            this.id = id;
            this.customerName = customerName;
            this.status = status;
            this.start = start;
            this.end = end;
            this.startAt = startAt;
            this.endAt = endAt;
        }
    }
}
