package kr.co.mivato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The four widgets, placed and clicked as the home screen does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final int[] WEEK_ROWS = {R.id.week_row_0, R.id.week_row_1, R.id.week_row_2, R.id.week_row_3, R.id.week_row_4, R.id.week_row_5};
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final LocalDate today = LocalDate.now(SEOUL);

    @Test
    public void calendarDrawsTheMonthWithBarsBadgesAndHolidayColours() throws JSONException {
        // December or January, whichever is in reach, so that 12/25 or 1/1 is on screen.
        YearMonth now = YearMonth.from(today);
        int offset = now.getMonthValue() >= 6 ? 12 - now.getMonthValue() : 1 - now.getMonthValue();
        YearMonth month = now.plusMonths(offset);
        LocalDate gridStart = month.atDay(1).minusDays(month.atDay(1).getDayOfWeek().getValue() % 7);
        save(reservation("장기", "confirmed", gridStart.plusDays(19), gridStart.plusDays(23)),
                reservation("다", "inquiry", gridStart.plusDays(16), gridStart.plusDays(16)),
                reservation("가", "inquiry", gridStart.plusDays(16), gridStart.plusDays(16)),
                reservation("나", "rented", gridStart.plusDays(16), gridStart.plusDays(16)));
        int light = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        int dark = widgets.createWidget(DarkCalendarWidgetProvider.class, R.layout.widget_calendar);
        for (int step = 0; step < Math.abs(offset); step++) click(light, offset > 0 ? R.id.next_month : R.id.previous_month);

        View view = widgets.getViewFor(light);
        assertEquals(title(month), text(view, R.id.month_title));
        assertEquals(text(view, R.id.month_title), text(widgets.getViewFor(dark), R.id.month_title));
        int cells = 0;
        for (int row : WEEK_ROWS) cells += ((ViewGroup) view.findViewById(row)).getChildCount();
        assertEquals(42, cells);
        assertEquals(String.valueOf(gridStart.getDayOfMonth()), text(cell(view, 0), R.id.day_number));

        View crowded = cell(view, 16);
        assertEquals(List.of("● 가", "● 나", "● 다"), List.of(text(crowded, R.id.day_event_0), text(crowded, R.id.day_event_1), text(crowded, R.id.day_event_2)));
        assertEquals("3", text(crowded, R.id.day_count));
        assertEquals(View.VISIBLE, crowded.findViewById(R.id.day_count).getVisibility());
        assertEquals(View.INVISIBLE, cell(view, 17).findViewById(R.id.day_count).getVisibility());
        // The long reservation shows its name on its first day and again on the next week's Sunday.
        assertEquals(List.of("● 장기", "", "● 장기", "", ""), List.of(text(cell(view, 19), R.id.day_event_0), text(cell(view, 20), R.id.day_event_0),
                text(cell(view, 21), R.id.day_event_0), text(cell(view, 22), R.id.day_event_0), text(cell(view, 23), R.id.day_event_0)));
        assertEquals(View.VISIBLE, cell(view, 20).findViewById(R.id.day_event_0).getVisibility());
        assertEquals(View.INVISIBLE, cell(view, 24).findViewById(R.id.day_event_0).getVisibility());

        LocalDate holiday = month.getMonthValue() == 12 ? month.atDay(25) : month.atDay(1);
        LocalDate saturday = gridStart.plusDays(13);
        assertEquals(dayColour(holiday, "#E3182D"), dayNumber(view, gridStart, holiday).getCurrentTextColor());
        assertEquals(dayColour(saturday, "#2563EB"), dayNumber(view, gridStart, saturday).getCurrentTextColor());
        assertEquals(dayColour(holiday, "#FB7185"), dayNumber(widgets.getViewFor(dark), gridStart, holiday).getCurrentTextColor());
        assertEquals(Color.parseColor("#F3F7FD"), ((TextView) widgets.getViewFor(dark).findViewById(R.id.month_title)).getCurrentTextColor());
    }

    @Test
    public void pagingMovesEveryCalendarWithinSixMonthsAndCellsOpenTheApp() {
        int light = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        int dark = widgets.createWidget(DarkCalendarWidgetProvider.class, R.layout.widget_calendar);
        for (int step = 0; step < 7; step++) click(dark, R.id.previous_month);
        assertEquals(title(YearMonth.from(today).minusMonths(6)), text(widgets.getViewFor(light), R.id.month_title));
        for (int step = 0; step < 14; step++) click(light, R.id.next_month);
        assertEquals(title(YearMonth.from(today).plusMonths(6)), text(widgets.getViewFor(dark), R.id.month_title));
        click(light, R.id.month_title);
        assertEquals(title(YearMonth.from(today)), text(widgets.getViewFor(dark), R.id.month_title));

        for (int id : new int[] {R.id.widget_header, R.id.day_cell}) {
            widgets.getViewFor(light).findViewById(id).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://booking-app.example", opened.getDataString());
        }
    }

    @Test
    public void upcomingCardsMergeLabelPageAndOpenTheirReservation() throws JSONException {
        ZonedDateTime now = ZonedDateTime.now(SEOUL);
        List<String> rows = new ArrayList<>();
        rows.add(reservation("중복", "inquiry", today.plusDays(2), today.plusDays(3)));
        rows.add(reservation("중복", "confirmed", today.plusDays(2), today.plusDays(3)).replace("\"id\":\"중복\"", "\"id\":\"dup-2\""));
        rows.add(reservation("반납됨", "returned", today.plusDays(1), today.plusDays(2)));
        rows.add(entry("지난문의", "inquiry", now.minusDays(2), now.minusHours(1)));
        rows.add(entry("지난확정", "confirmed", now.minusDays(2), now.minusHours(1)));
        for (int index = 1; index <= 5; index++) rows.add(reservation("고객" + index, "rented", today.plusDays(10 + index), today.plusDays(11 + index)));
        save(rows.toArray(new String[0]));
        int first = widgets.createWidget(DarkUpcomingWidgetProvider.class, R.layout.widget_upcoming);
        int second = widgets.createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);

        String page = TestSupport.text(widgets.getViewFor(first));
        assertTrue(page, page.contains("1/2") && page.contains("지난확정 · D+2") && page.contains("중복 · 2건 · D-2") && page.contains("고객3 · D-13"));
        assertTrue(page, page.contains("반출 " + today.plusDays(2).format(DateTimeFormatter.ofPattern("M/d")) + " 10:00"));
        assertFalse(page, page.contains("반납됨") || page.contains("지난문의") || page.contains("고객4"));

        click(first, R.id.upcoming_next);
        click(first, R.id.upcoming_next);
        page = TestSupport.text(widgets.getViewFor(first));
        assertTrue(page, page.contains("2/2") && page.contains("고객4") && page.contains("고객5") && !page.contains("고객3"));
        assertTrue(TestSupport.text(widgets.getViewFor(second)).contains("1/2"));
        click(first, R.id.upcoming_previous);
        assertTrue(TestSupport.text(widgets.getViewFor(first)).contains("1/2"));

        // The merged card opens the confirmed one of its reservations.
        ViewGroup cards = widgets.getViewFor(first).findViewById(R.id.upcoming_items);
        cards.getChildAt(1).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("dup-2", opened.getData().getQueryParameter("reservation"));

        click(first, R.id.upcoming_next);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, DarkUpcomingWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSharedPreferences("dong_rental_widget", Context.MODE_PRIVATE).contains("upcoming_page_" + first));
    }

    @Test
    public void midnightAlarmIsSetWhileWidgetsExistAndRedrawsThem() throws JSONException {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        WidgetDateReceiver.schedule(context);
        assertNull(alarms.peekNextScheduledAlarm());

        int widget = widgets.createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        assertEquals(today.plusDays(1).atStartOfDay(SEOUL).toInstant().toEpochMilli(), midnight.triggerAtTime);

        save(reservation("새벽", "confirmed", today.plusDays(1), today.plusDays(1)));
        alarms.fireAlarm(midnight);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.text(widgets.getViewFor(widget)).contains("새벽"));
    }

    private void click(int widget, int viewId) {
        widgets.getViewFor(widget).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(String... reservations) throws JSONException {
        WidgetDataStore.saveJsonPayload(context, "{\"version\":1,\"reservations\":[" + String.join(",", reservations) + "]}");
    }

    private static String reservation(String name, String status, LocalDate start, LocalDate end) {
        return entry(name, status, start.atTime(10, 0).atZone(SEOUL), end.atTime(18, 0).atZone(SEOUL));
    }

    private static String entry(String name, String status, ZonedDateTime start, ZonedDateTime end) {
        return "{\"id\":\"" + name + "\",\"customerName\":\"" + name + "\",\"status\":\"" + status + "\",\"startAt\":\"" + start.toInstant()
                + "\",\"endAt\":\"" + end.toInstant() + "\"}";
    }

    private static String title(YearMonth month) {
        return month.format(DateTimeFormatter.ofPattern("yyyy년 M월", Locale.KOREAN));
    }

    private static View cell(View widget, int index) {
        return ((ViewGroup) widget.findViewById(WEEK_ROWS[index / 7])).getChildAt(index % 7);
    }

    private static TextView dayNumber(View widget, LocalDate gridStart, LocalDate day) {
        return cell(widget, (int) ChronoUnit.DAYS.between(gridStart, day)).findViewById(R.id.day_number);
    }

    private int dayColour(LocalDate day, String colour) {
        return day.equals(today) ? Color.WHITE : Color.parseColor(colour);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
