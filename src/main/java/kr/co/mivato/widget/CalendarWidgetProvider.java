/*
 * Draws a month calendar widget whose day cells show reservations as colored bars across up to
 * three lanes, in a light or dark theme. A full redraw starts from onUpdate or updateAll and goes
 * through updateWidget. updateWidget builds six Sunday-first week rows of seven cells each. For
 * each week, buildWeekSegments clips reservations to that week and gives each one a lane.
 * applyEventSegment then styles each lane bar by its position in the segment and by reservation
 * status. The prev, next and title buttons send broadcasts back to onReceive, which changes a
 * stored month offset that every calendar instance reads, then redraws everything.
 */
package kr.co.mivato.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CalendarWidgetProvider extends AppWidgetProvider {
    /**
     * Each of these actions changes the one stored month offset: previous subtracts one, next adds
     * one, and current resets it to zero.
     */
    static final String ACTION_PREVIOUS = "kr.co.mivato.widget.PREVIOUS_MONTH";
    static final String ACTION_NEXT = "kr.co.mivato.widget.NEXT_MONTH";
    static final String ACTION_CURRENT = "kr.co.mivato.widget.CURRENT_MONTH";

    /**
     * Six rows of seven cells make a 42-day grid, which fits any month; a 31-day month starting on
     * Saturday needs 6 + 31 = 37 cells.
     */
    private static final int[] WEEK_ROWS = new int[]{
            R.id.week_row_0,
            R.id.week_row_1,
            R.id.week_row_2,
            R.id.week_row_3,
            R.id.week_row_4,
            R.id.week_row_5
    };

    /**
     * Each cell draws only three lanes. A segment placed in lane 3 or higher still adds to the
     * day's count but gets no bar.
     */
    private static final int[] EVENT_LANES = new int[]{
            R.id.day_event_0,
            R.id.day_event_1,
            R.id.day_event_2
    };

    /**
     * Index 0 is the Sunday column because the grid starts on Sunday, and index 6 is Saturday.
     */
    private static final int[] WEEKDAY_LABELS = new int[]{
            R.id.weekday_0,
            R.id.weekday_1,
            R.id.weekday_2,
            R.id.weekday_3,
            R.id.weekday_4,
            R.id.weekday_5,
            R.id.weekday_6
    };

    /**
     * DarkCalendarWidgetProvider overrides this to return true, and onUpdate passes the result to
     * every instance it redraws.
     */
    protected boolean isDarkTheme() {
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDateReceiver.schedule(context);
        // Reservations are read once and reused for every widget id in this update.
        List<WidgetDataStore.Reservation> reservations = WidgetDataStore.allReservations(context);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, isDarkTheme(), reservations);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate and
        // onDisabled; only the three custom actions fall through to the branch below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action) || ACTION_CURRENT.equals(action)) {
            // The offset is read and written without a widget id, so one press moves every
            // calendar widget, light and dark alike, and updateAll redraws all of them.
            int offset = WidgetDataStore.getMonthOffset(context);
            if (ACTION_PREVIOUS.equals(action)) offset -= 1;
            if (ACTION_NEXT.equals(action)) offset += 1;
            if (ACTION_CURRENT.equals(action)) offset = 0;
            WidgetDataStore.setMonthOffset(context, offset);
            updateAll(context);
        }
    }

    /**
     * Redraws every light and dark calendar instance and the upcoming widgets from a single read
     * of the reservations; onReceive calls it after the month offset changes.
     */
    static void updateAll(Context context) {
        WidgetDateReceiver.schedule(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<WidgetDataStore.Reservation> reservations = WidgetDataStore.allReservations(context);
        updateProvider(context, manager, CalendarWidgetProvider.class, false, reservations);
        updateProvider(context, manager, DarkCalendarWidgetProvider.class, true, reservations);
        UpcomingWidgetProvider.updateAll(context, reservations);
    }

    @Override
    public void onDisabled(Context context) {
        // The framework calls onDisabled when the last instance of this provider is removed; the
        // same scheduling call as in onUpdate runs here.
        WidgetDateReceiver.schedule(context);
    }

    private static void updateProvider(
            Context context,
            AppWidgetManager manager,
            Class<? extends AppWidgetProvider> providerClass,
            boolean dark,
            List<WidgetDataStore.Reservation> reservations
    ) {
        ComponentName componentName = new ComponentName(context, providerClass);
        // Returns the ids of all instances placed for this one provider class, so light and dark
        // widgets are handled in separate passes.
        int[] ids = manager.getAppWidgetIds(componentName);
        for (int id : ids) {
            updateWidget(context, manager, id, dark, reservations);
        }
    }

    private static void updateWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            boolean dark,
            List<WidgetDataStore.Reservation> reservations
    ) {
        // A fresh RemoteViews is built on every call and the whole widget state is sent again, so
        // every setting below has to be applied each time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        views.setInt(R.id.widget_root, "setBackgroundResource", dark ? R.drawable.bg_widget_dark : R.drawable.bg_widget);
        views.setInt(R.id.weekday_header, "setBackgroundResource", dark ? R.drawable.bg_weekdays_dark : R.drawable.bg_weekdays);
        views.setTextColor(R.id.month_title, Color.parseColor(dark ? "#F3F7FD" : "#10264B"));
        views.setTextColor(R.id.sync_status, Color.parseColor(dark ? "#A5B4C8" : "#60728C"));
        views.setTextColor(R.id.previous_month, Color.parseColor(dark ? "#F3F7FD" : "#10264B"));
        views.setTextColor(R.id.next_month, Color.parseColor(dark ? "#F3F7FD" : "#10264B"));
        for (int index = 0; index < WEEKDAY_LABELS.length; index++) {
            String color;
            // Sunday and Saturday headers get their own colors in each theme, and the other five
            // weekdays share one color.
            if (index == 0) color = dark ? "#FB7185" : "#E3182D";
            else if (index == 6) color = dark ? "#60A5FA" : "#2563EB";
            else color = dark ? "#DCE6F3" : "#10264B";
            views.setTextColor(WEEKDAY_LABELS[index], Color.parseColor(color));
        }

        int monthOffset = WidgetDataStore.getMonthOffset(context);
        LocalDate today = LocalDate.now(WidgetDateReceiver.CALENDAR_ZONE);
        // plusMonths carries across years: with today in January and an offset of -1, the grid
        // shows December of the previous year.
        YearMonth targetMonth = YearMonth.from(today).plusMonths(monthOffset);
        views.setTextViewText(
                R.id.month_title,
                targetMonth.format(DateTimeFormatter.ofPattern("yyyy년 M월", Locale.KOREAN))
        );
        views.setTextViewText(R.id.sync_status, WidgetDataStore.lastUpdatedText(context));
        // Distinct request codes keep these PendingIntents separate: 10, 11 and 12 for navigation,
        // 20 for the header, and 100 and up for the day cells.
        views.setOnClickPendingIntent(R.id.previous_month, actionIntent(context, ACTION_PREVIOUS, 10, dark));
        views.setOnClickPendingIntent(R.id.next_month, actionIntent(context, ACTION_NEXT, 11, dark));
        views.setOnClickPendingIntent(R.id.month_title, actionIntent(context, ACTION_CURRENT, 12, dark));
        views.setOnClickPendingIntent(R.id.widget_header, openAppIntent(context, 20));

        LocalDate firstDay = targetMonth.atDay(1);
        // Converts the weekday of the 1st to a Sunday-first column: Sunday gives 0, Monday to
        // Saturday give 1 to 6. For example, if the 1st is a Wednesday (value 3), the grid starts
        // 3 days earlier, on Sunday.
        int firstIndex = firstDay.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : firstDay.getDayOfWeek().getValue();
        LocalDate gridStart = firstDay.minusDays(firstIndex);

        for (int weekIndex = 0; weekIndex < WEEK_ROWS.length; weekIndex++) {
            int weekRow = WEEK_ROWS[weekIndex];
            LocalDate weekStart = gridStart.plusWeeks(weekIndex);
            // Segments are built once per week row and then looked up for each of its seven days.
            List<WeekSegment> segments = buildWeekSegments(reservations, weekStart);
            // Clears any children the row holds in the layout, so after the loop the row holds
            // exactly the seven cells added here.
            views.removeAllViews(weekRow);
            for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                LocalDate day = weekStart.plusDays(dayIndex);
                RemoteViews dayView = new RemoteViews(context.getPackageName(), R.layout.widget_day);
                dayView.setTextViewText(R.id.day_number, String.valueOf(day.getDayOfMonth()));
                // Only the month number is compared. The 42-day grid never reaches the same month
                // number in another year, so this is enough.
                boolean inMonth = day.getMonthValue() == targetMonth.getMonthValue();
                boolean isToday = day.equals(today);
                dayView.setTextColor(R.id.day_number, dayNumberColor(day, inMonth, dark, isToday));
                dayView.setInt(R.id.day_number, "setBackgroundResource", isToday ? R.drawable.bg_today : R.drawable.bg_transparent);
                // This count includes segments in every lane, even those past the three drawn
                // ones.
                int count = countReservations(segments, day);
                dayView.setTextViewText(R.id.day_count, String.valueOf(count));
                dayView.setTextColor(R.id.day_count, Color.parseColor(dark ? "#B8C7DB" : "#60728C"));
                dayView.setInt(R.id.day_count, "setBackgroundResource", dark ? R.drawable.bg_day_count_dark : R.drawable.bg_day_count);
                // The badge appears only when two or more reservations touch the day. INVISIBLE
                // keeps its space in the layout.
                dayView.setViewVisibility(R.id.day_count, count > 1 ? View.VISIBLE : View.INVISIBLE);
                for (int lane = 0; lane < EVENT_LANES.length; lane++) {
                    applyEventSegment(context, dayView, EVENT_LANES[lane], segmentForDay(segments, lane, day), day, inMonth, dark);
                }
                dayView.setInt(R.id.day_cell, "setBackgroundResource", dark
                        ? (inMonth ? R.drawable.bg_day_cell_dark : R.drawable.bg_day_cell_muted_dark)
                        : (inMonth ? R.drawable.bg_day_cell : R.drawable.bg_day_cell_muted));
                // The request code is unique per cell: week 2, day 3 gives 100 + 14 + 3 = 117, and
                // the codes run from 100 to 141.
                dayView.setOnClickPendingIntent(R.id.day_cell, openAppIntent(context, 100 + weekIndex * 7 + dayIndex));
                views.addView(weekRow, dayView);
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Checks run in priority order: today is always white. Then Sunday or a holiday gets the
     * Sunday color, even on a Saturday. Then Saturday, then the default. Days outside the month
     * get the muted variant of each color.
     */
    private static int dayNumberColor(LocalDate day, boolean inMonth, boolean dark, boolean isToday) {
        if (isToday) return Color.WHITE;
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY || isKoreanPublicHoliday(day)) {
            return Color.parseColor(dark ? (inMonth ? "#FB7185" : "#A85D6B") : (inMonth ? "#E3182D" : "#C77983"));
        }
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY) {
            return Color.parseColor(dark ? (inMonth ? "#60A5FA" : "#587AA5") : (inMonth ? "#2563EB" : "#718DB8"));
        }
        return Color.parseColor(dark ? (inMonth ? "#F3F7FD" : "#6F7F96") : (inMonth ? "#10264B" : "#7A91B2"));
    }

    private static boolean isKoreanPublicHoliday(LocalDate day) {
        // Packs month and day into one number: March 1 gives 3 * 100 + 1 = 301 and December 25
        // gives 1225.
        int md = day.getMonthValue() * 100 + day.getDayOfMonth();
        if (md == 101 || md == 301 || md == 505 || md == 606 || md == 815 || md == 1003 || md == 1009 || md == 1225) return true;
        // Dates in the first list count every year, 501 counts from 2026 onward, and the last list
        // counts only in 2026.
        if (day.getYear() >= 2026 && md == 501) return true;
        if (day.getYear() != 2026) return false;
        return md == 216 || md == 217 || md == 218
                || md == 302 || md == 524 || md == 525
                || md == 603 || md == 817 || md == 924
                || md == 925 || md == 926 || md == 1005;
    }

    /**
     * Lanes are assigned greedily. Each segment takes the first lane whose last end date falls
     * strictly before the segment's start, or else it opens a new lane. Example: A runs Mon–Wed in
     * lane 0 and B runs Tue–Thu in lane 1. C runs Thu–Fri and reuses lane 0, because Wed is before
     * Thu. A lane's end only grows, so segments in one lane never overlap.
     */
    private static List<WeekSegment> buildWeekSegments(List<WidgetDataStore.Reservation> reservations, LocalDate weekStart) {
        LocalDate weekEnd = weekStart.plusDays(6);
        List<WidgetDataStore.Reservation> weekReservations = WidgetDataStore.reservationsForRange(reservations, weekStart, weekEnd);
        List<WeekSegment> segments = new ArrayList<>();
        List<LocalDate> laneEnds = new ArrayList<>();
        for (WidgetDataStore.Reservation reservation : weekReservations) {
            // Clips the reservation to the week, so a stay that crosses a week boundary becomes
            // one segment in each row it covers.
            LocalDate segmentStart = reservation.start.isBefore(weekStart) ? weekStart : reservation.start;
            LocalDate segmentEnd = reservation.end.isAfter(weekEnd) ? weekEnd : reservation.end;
            int laneIndex = -1;
            for (int index = 0; index < laneEnds.size(); index++) {
                if (laneEnds.get(index).isBefore(segmentStart)) {
                    laneIndex = index;
                    break;
                }
            }
            if (laneIndex < 0) {
                laneIndex = laneEnds.size();
                laneEnds.add(segmentEnd);
            } else {
                laneEnds.set(laneIndex, segmentEnd);
            }
            segments.add(new WeekSegment(reservation, segmentStart, segmentEnd, laneIndex));
        }
        return segments;
    }

    private static int countReservations(List<WeekSegment> segments, LocalDate day) {
        int count = 0;
        for (WeekSegment segment : segments) {
            if (segment.touches(day)) count++;
        }
        return count;
    }

    /**
     * Lane assignment keeps segments in one lane from overlapping, so at most one segment can
     * match a given lane and day.
     */
    private static WeekSegment segmentForDay(List<WeekSegment> segments, int lane, LocalDate day) {
        for (WeekSegment segment : segments) {
            if (segment.lane == lane && segment.touches(day)) return segment;
        }
        return null;
    }

    private static void applyEventSegment(
            Context context,
            RemoteViews dayView,
            int viewId,
            WeekSegment segment,
            LocalDate day,
            boolean inMonth,
            boolean dark
    ) {
        // An empty lane is hidden with INVISIBLE rather than GONE, so the lanes below it keep the
        // same height in every cell.
        if (segment == null) {
            dayView.setTextViewText(viewId, "");
            dayView.setViewVisibility(viewId, View.INVISIBLE);
            return;
        }

        boolean start = day.equals(segment.start);
        boolean end = day.equals(segment.end);
        // On Android S and later, only confirmed and inquiry shapes are used as a base, and the
        // status color comes from the tint applied below.
        boolean confirmed = "confirmed".equals(segment.reservation.status);
        int background;
        if (start && end) {
            background = dark
                    ? (confirmed ? R.drawable.bg_event_confirmed_single_dark : R.drawable.bg_event_inquiry_single_dark)
                    : (confirmed ? R.drawable.bg_event_confirmed_single : R.drawable.bg_event_inquiry_single);
        } else if (start) {
            background = dark
                    ? (confirmed ? R.drawable.bg_event_confirmed_start_dark : R.drawable.bg_event_inquiry_start_dark)
                    : (confirmed ? R.drawable.bg_event_confirmed_start : R.drawable.bg_event_inquiry_start);
        } else if (end) {
            background = dark
                    ? (confirmed ? R.drawable.bg_event_confirmed_end_dark : R.drawable.bg_event_inquiry_end_dark)
                    : (confirmed ? R.drawable.bg_event_confirmed_end : R.drawable.bg_event_inquiry_end);
        } else {
            background = dark
                    ? (confirmed ? R.drawable.bg_event_confirmed_middle_dark : R.drawable.bg_event_inquiry_middle_dark)
                    : (confirmed ? R.drawable.bg_event_confirmed_middle : R.drawable.bg_event_inquiry_middle);
        }

        // The customer name appears only on the segment's first day in this week, so a multi-day
        // bar is labeled once per row.
        dayView.setTextViewText(viewId, start ? "● " + segment.reservation.customerName : "");
        dayView.setTextColor(viewId, Color.parseColor(statusTextColor(segment.reservation.status, dark)));
        // Before Android S, the tint below is not applied. Instead a per-status drawable is looked
        // up by name: a rented start day in the dark theme gives bg_event_status_3_start_dark.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            String position;
            if (start && end) position = "single";
            else if (start) position = "start";
            else if (end) position = "end";
            else position = "middle";
            String backgroundName = "bg_event_status_"
                    + statusColorLevel(segment.reservation.status)
                    + "_"
                    + position
                    + (dark ? "_dark" : "");
            // getIdentifier returns 0 when no drawable has that name.
            background = context.getResources().getIdentifier(backgroundName, "drawable", context.getPackageName());
        }
        dayView.setInt(viewId, "setBackgroundResource", background);
        // Tints the confirmed or inquiry base shape with the status background color; this is only
        // done on S and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dayView.setColorStateList(
                    viewId,
                    "setBackgroundTintList",
                    ColorStateList.valueOf(Color.parseColor(statusBackgroundColor(segment.reservation.status, dark)))
            );
        }
        // Bars on days outside the shown month are drawn at 55% opacity.
        dayView.setFloat(viewId, "setAlpha", inMonth ? 1f : 0.55f);
        dayView.setViewVisibility(viewId, View.VISIBLE);
    }

    /**
     * Maps a status to the number used in the drawable names before Android S. Unknown statuses
     * fall back to 0, like inquiry, and a switch on a String requires status to be non-null.
     */
    private static int statusColorLevel(String status) {
        switch (status) {
            case "ntfy-unread":
                return 1;
            case "confirmed":
                return 2;
            case "rented":
                return 3;
            case "returned":
                return 4;
            case "return-issue":
                return 5;
            case "complete":
                return 6;
            case "cancelled":
                return 8;
            case "cancel-fee-30":
            case "cancel-fee-50":
                return 7;
            case "inquiry":
            default:
                return 0;
        }
    }

    /**
     * Gives the tint for the bar on Android S and later, with the same status groups and the same
     * fallback as statusColorLevel.
     */
    private static String statusBackgroundColor(String status, boolean dark) {
        switch (status) {
            case "ntfy-unread":
                return dark ? "#3B214F" : "#EFD8FF";
            case "confirmed":
                return dark ? "#143B2B" : "#D8F7E3";
            case "rented":
                return dark ? "#193556" : "#DCE9FB";
            case "returned":
                return dark ? "#422A1D" : "#F3E5D8";
            case "return-issue":
                return dark ? "#083D49" : "#A5EDF5";
            case "complete":
                return dark ? "#2D3748" : "#E7EAF0";
            case "cancelled":
                return dark ? "#4B1F29" : "#FFDCE0";
            case "cancel-fee-30":
            case "cancel-fee-50":
                return dark ? "#4B320D" : "#FFE5B8";
            case "inquiry":
            default:
                return dark ? "#49380B" : "#FFF0BD";
        }
    }

    /**
     * Gives the bar text color for all versions, with the same status groups and fallback.
     */
    private static String statusTextColor(String status, boolean dark) {
        switch (status) {
            case "ntfy-unread":
                return dark ? "#E9D5FF" : "#6B21A8";
            case "confirmed":
                return dark ? "#A7F3D0" : "#176A3A";
            case "rented":
                return dark ? "#BFDBFE" : "#1D4E89";
            case "returned":
                return dark ? "#F4D3B5" : "#8B4513";
            case "return-issue":
                return dark ? "#67E8F9" : "#006D80";
            case "complete":
                return dark ? "#E2E8F0" : "#273142";
            case "cancelled":
                return dark ? "#FECDD3" : "#991B1B";
            case "cancel-fee-30":
            case "cancel-fee-50":
                return dark ? "#FED7AA" : "#9A4D00";
            case "inquiry":
            default:
                return dark ? "#FDE68A" : "#7A5200";
        }
    }

    private static PendingIntent actionIntent(Context context, String action, int requestCode, boolean dark) {
        // The broadcast goes to the provider class of the widget that was tapped. Either class
        // handles it through the inherited onReceive, and updateAll redraws both.
        Intent intent = new Intent(context, dark ? DarkCalendarWidgetProvider.class : CalendarWidgetProvider.class);
        intent.setAction(action);
        // Adding the request code to the data URI makes each intent distinct under intent matching
        // as well as by its request code.
        intent.setData(Uri.parse("dongrentalwidget://action/" + requestCode));
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static PendingIntent openAppIntent(Context context, int requestCode) {
        // Every day cell and the header send this same VIEW intent; they differ only by request
        // code, which keeps each PendingIntent separate.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://booking-app.example"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Holds the part of one reservation that falls inside one week row, with its clipped start and
     * end dates and its lane.
     */
    private static final class WeekSegment {
        final WidgetDataStore.Reservation reservation;
        final LocalDate start;
        final LocalDate end;
        final int lane;

        WeekSegment(WidgetDataStore.Reservation reservation, LocalDate start, LocalDate end, int lane) {
            this.reservation = reservation;
            this.start = start;
            this.end = end;
            this.lane = lane;
        }

        /**
         * Both ends are inclusive, so a one-day segment touches only its start day.
         */
        boolean touches(LocalDate day) {
            return !day.isBefore(start) && !day.isAfter(end);
        }
    }
}
