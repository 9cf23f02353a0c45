/*
 * Renders a paged home-screen widget listing upcoming reservations read through WidgetDataStore,
 * in light or dark styling. Each update loads every stored reservation and filters and merges them
 * into cards sorted by start time. It then clamps the widget's stored page to the page count and
 * draws up to five cards with previous and next arrows. Arrow taps come back as broadcasts to the
 * provider class that drew them, which moves the stored page for that widget id and redraws only
 * that widget. The page per widget id is the only state kept, in WidgetDataStore, and it is
 * removed when the widget is deleted.
 */
package kr.co.mivato.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Provider whose isDarkTheme result picks the styling for the widgets it draws from onUpdate and
 * onReceive.
 */
public class UpcomingWidgetProvider extends AppWidgetProvider {
    /**
     * Custom actions carried by the arrow broadcasts; onReceive returns after the base class for
     * any other action.
     */
    private static final String ACTION_NEXT = "kr.co.mivato.widget.UPCOMING_NEXT";
    private static final String ACTION_PREVIOUS = "kr.co.mivato.widget.UPCOMING_PREVIOUS";
    /**
     * Cards per page and also the divisor for the page count, e.g. 11 cards give (11 + 4) / 5 = 3
     * pages.
     */
    private static final int UPCOMING_LIMIT = 5;
    /**
     * Dates and day labels use this fixed zone rather than the device zone, matching the zone
     * WidgetDataStore converts reservation instants into.
     */
    private static final ZoneId CALENDAR_ZONE = ZoneId.of("Asia/Seoul");
    /**
     * Month and day without leading zeros and 24-hour time, e.g. 3/7 09:05.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("M/d HH:mm", Locale.KOREAN);

    /**
     * Returns false, so this provider draws the light resources; the value is passed as the dark
     * flag to updateWidget.
     */
    protected boolean isDarkTheme() {
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDateReceiver.schedule(context);
        // Reservations are parsed once and shared by every widget id in this batch instead of
        // being re-read per widget.
        List<WidgetDataStore.Reservation> reservations = WidgetDataStore.allReservations(context);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, isDarkTheme(), reservations);
        }
    }

    @Override
    public void onDisabled(Context context) {
        WidgetDateReceiver.schedule(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget callbacks; only the two arrow
        // actions go further.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!ACTION_PREVIOUS.equals(action) && !ACTION_NEXT.equals(action)) return;

        // 0 is the default when the extra is missing, so such an intent is dropped rather than
        // paging an arbitrary widget.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (appWidgetId == 0) return;

        int currentPage = WidgetDataStore.getUpcomingPage(context, appWidgetId);
        // Previous is floored at 0 here, but next is not capped; updateWidget clamps to the last
        // page and stores it back, e.g. page index 2 of 3 plus next gives 3, which is drawn and
        // saved as 2.
        int nextPage = ACTION_NEXT.equals(action) ? currentPage + 1 : Math.max(0, currentPage - 1);
        WidgetDataStore.setUpcomingPage(context, appWidgetId, nextPage);
        List<WidgetDataStore.Reservation> reservations = WidgetDataStore.allReservations(context);
        // Only the tapped widget is redrawn, with this provider's own theme.
        updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, isDarkTheme(), reservations);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops each deleted widget's stored page so its key does not outlive the widget.
        for (int appWidgetId : appWidgetIds) WidgetDataStore.removeUpcomingPage(context, appWidgetId);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Refreshes every placed widget of both provider classes from the stored reservations.
     */
    static void updateAll(Context context) {
        updateAll(context, WidgetDataStore.allReservations(context));
    }

    static void updateAll(Context context, List<WidgetDataStore.Reservation> reservations) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The theme is passed explicitly per provider class, since this static path has no
        // instance on which to call isDarkTheme.
        updateProvider(context, manager, UpcomingWidgetProvider.class, false, reservations);
        updateProvider(context, manager, DarkUpcomingWidgetProvider.class, true, reservations);
    }

    private static void updateProvider(Context context, AppWidgetManager manager,
                                        Class<? extends AppWidgetProvider> providerClass, boolean dark,
                                        List<WidgetDataStore.Reservation> reservations) {
        ComponentName component = new ComponentName(context, providerClass);
        // Widget ids are listed per component, so each widget is drawn with its own provider's
        // theme.
        for (int appWidgetId : manager.getAppWidgetIds(component)) {
            updateWidget(context, manager, appWidgetId, dark, reservations);
        }
    }

    /**
     * Builds the whole widget view and pushes it: theme colors, page clamp, arrows, cards for the
     * page, then the title and empty-state taps.
     */
    private static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId,
                                       boolean dark, List<WidgetDataStore.Reservation> all) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_upcoming);
        views.setInt(R.id.upcoming_root, "setBackgroundResource", dark ? R.drawable.bg_widget_dark : R.drawable.bg_widget);
        views.setTextColor(R.id.upcoming_title, Color.parseColor(dark ? "#F3F7FD" : "#10264B"));
        views.setTextColor(R.id.upcoming_range, Color.parseColor(dark ? "#A5B4C8" : "#60728C"));
        views.setTextColor(R.id.upcoming_empty, Color.parseColor(dark ? "#A5B4C8" : "#60728C"));

        // Both in the calendar zone; today feeds the day label, now decides which ended
        // reservations are dropped.
        LocalDate today = LocalDate.now(CALENDAR_ZONE);
        ZonedDateTime now = ZonedDateTime.now(CALENDAR_ZONE);
        List<ScheduleCard> cards = buildSchedules(all, now);
        // Ceiling division with a minimum of one page, so an empty list still shows 1/1.
        int totalPages = Math.max(1, (cards.size() + UPCOMING_LIMIT - 1) / UPCOMING_LIMIT);
        // Clamps a stale page after cards disappear, e.g. stored page 4 with 7 cards (2 pages)
        // becomes 1, and saves it so the next arrow tap starts from the page shown.
        int page = Math.min(WidgetDataStore.getUpcomingPage(context, appWidgetId), totalPages - 1);
        WidgetDataStore.setUpcomingPage(context, appWidgetId, page);
        int from = page * UPCOMING_LIMIT;
        int to = Math.min(from + UPCOMING_LIMIT, cards.size());
        // subList is a view of cards, so the slice is copied into its own list.
        List<ScheduleCard> pageCards = new ArrayList<>(cards.subList(from, to));
        int iconColor = Color.parseColor(dark ? "#F3F7FD" : "#10264B");
        int disabledColor = Color.parseColor(dark ? "#53647A" : "#A7B3C3");
        views.setTextViewText(R.id.upcoming_range, (page + 1) + "/" + totalPages);
        // At either end the arrow is dimmed and disabled, e.g. on 1/3 previous is dimmed while
        // next stays active.
        views.setTextColor(R.id.upcoming_previous, page > 0 ? iconColor : disabledColor);
        views.setTextColor(R.id.upcoming_next, page < totalPages - 1 ? iconColor : disabledColor);
        views.setBoolean(R.id.upcoming_previous, "setEnabled", page > 0);
        views.setBoolean(R.id.upcoming_next, "setEnabled", page < totalPages - 1);
        // Click intents are attached even to disabled arrows; the floor in onReceive and the clamp
        // above keep the page in range if such a tap arrives.
        views.setOnClickPendingIntent(R.id.upcoming_previous, navigationIntent(context, appWidgetId, dark, false));
        views.setOnClickPendingIntent(R.id.upcoming_next, navigationIntent(context, appWidgetId, dark, true));

        views.removeAllViews(R.id.upcoming_items);
        // Because the page is clamped, this page is empty only when there are no cards at all.
        views.setViewVisibility(R.id.upcoming_empty, pageCards.isEmpty() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pageCards.size(); i++) {
            ScheduleCard card = pageCards.get(i);
            RemoteViews cardView = new RemoteViews(context.getPackageName(), R.layout.widget_upcoming_card);
            setSchedule(cardView, card, dark, today);
            // from + i is the card's index across all pages, so each card in a widget gets its own
            // request code.
            PendingIntent reservationIntent = openReservationIntent(
                    context, card.reservation, appWidgetId, from + i);
            // The same intent is set on the card and on each of its text views so a tap anywhere
            // on the card opens that reservation.
            cardView.setOnClickPendingIntent(R.id.upcoming_card, reservationIntent);
            cardView.setOnClickPendingIntent(R.id.upcoming_card_name, reservationIntent);
            cardView.setOnClickPendingIntent(R.id.upcoming_card_pickup, reservationIntent);
            cardView.setOnClickPendingIntent(R.id.upcoming_card_return, reservationIntent);
            views.addView(R.id.upcoming_items, cardView);
        }

        // Title and empty message open the schedule page without reservation parameters.
        views.setOnClickPendingIntent(R.id.upcoming_title, openCalendarIntent(context));
        views.setOnClickPendingIntent(R.id.upcoming_empty, openCalendarIntent(context));
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returned reservations never appear, and ones already ended stay only while confirmed or
     * rented; the result is sorted for paging.
     */
    private static List<ScheduleCard> buildSchedules(List<WidgetDataStore.Reservation> all, ZonedDateTime now) {
        List<ScheduleCard> cards = new ArrayList<>();
        for (WidgetDataStore.Reservation reservation : all) {
            if ("returned".equals(reservation.status)) continue;
            // e.g. an inquiry that ended an hour ago is dropped, while a rented one that ended
            // earlier still shows.
            if (reservation.endAt.isBefore(now)
                    && !"confirmed".equals(reservation.status) && !"rented".equals(reservation.status)) continue;
            // Reservations with the same customer and times are shown as one card with a count.
            ScheduleCard matched = null;
            // Linear search over the cards built so far, so grouping grows with the square of the
            // reservation count.
            for (ScheduleCard card : cards) if (card.matches(reservation)) { matched = card; break; }
            if (matched == null) cards.add(new ScheduleCard(reservation)); else matched.merge(reservation);
        }
        // Sorted by each card's representative reservation, by start time then customer name.
        cards.sort(Comparator.comparing((ScheduleCard card) -> card.reservation.startAt)
                .thenComparing(card -> card.reservation.customerName));
        return cards;
    }

    /**
     * Fills one card: the name line carries the customer, a count when reservations were merged
     * and a day label, and the pickup and return lines use DATE_TIME_FORMAT.
     */
    private static void setSchedule(RemoteViews row, ScheduleCard card, boolean dark, LocalDate today) {
        WidgetDataStore.Reservation reservation = card.reservation;
        // e.g. three merged reservations show the name followed by a count of 3; a single one
        // shows the name alone.
        String customer = card.count > 1
                ? reservation.customerName + " · " + card.count + "건"
                : reservation.customerName;
        String name = customer + " · " + rentalDayLabel(reservation, today);
        row.setTextViewText(R.id.upcoming_card_name, name);
        row.setTextViewText(R.id.upcoming_card_pickup, "반출 " + reservation.startAt.format(DATE_TIME_FORMAT));
        row.setTextViewText(R.id.upcoming_card_return, "반납 " + reservation.endAt.format(DATE_TIME_FORMAT));

        row.setTextColor(R.id.upcoming_card_name, Color.parseColor(dark ? "#F3F7FD" : "#10264B"));
        row.setTextColor(R.id.upcoming_card_pickup, Color.parseColor(dark ? "#B8C5D6" : "#60728C"));
        row.setTextColor(R.id.upcoming_card_return, Color.parseColor(dark ? "#B8C5D6" : "#60728C"));
        // The background follows the representative reservation's status, so a merged card with a
        // confirmed member shows the confirmed style.
        row.setInt(R.id.upcoming_card, "setBackgroundResource", statusBackground(reservation.status, dark));
    }

    /**
     * Maps a status to a light or dark drawable; unknown statuses fall through to the inquiry
     * background, and the two cancel-fee statuses share one drawable pair.
     */
    private static int statusBackground(String status, boolean dark) {
        switch (status) {
            case "ntfy-unread":
                return dark ? R.drawable.bg_upcoming_unread_dark : R.drawable.bg_upcoming_unread;
            case "confirmed":
                return dark ? R.drawable.bg_upcoming_confirmed_dark : R.drawable.bg_upcoming_confirmed;
            case "rented":
                return dark ? R.drawable.bg_upcoming_rented_dark : R.drawable.bg_upcoming_rented;
            case "returned":
                return dark ? R.drawable.bg_upcoming_returned_dark : R.drawable.bg_upcoming_returned;
            case "cancelled":
                return dark ? R.drawable.bg_upcoming_cancelled_dark : R.drawable.bg_upcoming_cancelled;
            case "complete":
                return dark ? R.drawable.bg_upcoming_complete_dark : R.drawable.bg_upcoming_complete;
            case "cancel-fee-30":
            case "cancel-fee-50":
                return dark ? R.drawable.bg_upcoming_cancel_30_dark : R.drawable.bg_upcoming_cancel_30;
            case "return-issue":
                return dark ? R.drawable.bg_upcoming_return_issue_dark : R.drawable.bg_upcoming_return_issue;
            case "inquiry":
            default:
                return dark ? R.drawable.bg_upcoming_inquiry_dark : R.drawable.bg_upcoming_inquiry;
        }
    }

    /**
     * Counts calendar days from today to the start date, e.g. start in 3 days gives D-3, today
     * gives D-DAY, started 2 days ago gives D+2.
     */
    private static String rentalDayLabel(WidgetDataStore.Reservation reservation, LocalDate today) {
        long dayCount = ChronoUnit.DAYS.between(today, reservation.start);
        if (dayCount == 0) return "D-DAY";
        if (dayCount > 0) return "D-" + dayCount;
        return "D+" + Math.abs(dayCount);
    }

    /**
     * Fixed request code 700, so every widget shares this one PendingIntent and
     * FLAG_UPDATE_CURRENT refreshes it in place.
     */
    private static PendingIntent openCalendarIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://widget-schedule.example"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 700, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The id is added only when non-empty, while the name and the start and end instants in UTC
     * ISO form are always added.
     */
    private static PendingIntent openReservationIntent(
            Context context, WidgetDataStore.Reservation reservation, int appWidgetId, int cardIndex) {
        Uri.Builder builder = Uri.parse("https://widget-schedule.example").buildUpon();
        if (reservation.id != null && !reservation.id.isEmpty()) {
            builder.appendQueryParameter("reservation", reservation.id);
        }
        builder.appendQueryParameter("reservationName", reservation.customerName)
                .appendQueryParameter("reservationStart", reservation.startAt.toInstant().toString())
                .appendQueryParameter("reservationEnd", reservation.endAt.toInstant().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code offsets by widget id and card index, e.g. widget 7, card 3 gives 7 * 100 +
        // 10000 + 3 = 10703.
        return PendingIntent.getActivity(context, appWidgetId * 100 + 10_000 + cardIndex, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Targets the provider class matching the theme so the broadcast returns to the provider that
     * drew the arrow and redraws with its styling.
     */
    private static PendingIntent navigationIntent(
            Context context, int appWidgetId, boolean dark, boolean next) {
        Class<? extends AppWidgetProvider> providerClass =
                dark ? DarkUpcomingWidgetProvider.class : UpcomingWidgetProvider.class;
        String action = next ? ACTION_NEXT : ACTION_PREVIOUS;
        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A distinct data URI keeps each widget's navigation intents from replacing one another.
        intent.setData(Uri.parse("mivato://upcoming/" + appWidgetId + "/"
                + (next ? "next" : "previous") + "/" + (dark ? "dark" : "light")));
        // Next and previous use separate request code bases, e.g. widget 7 uses 20007 and 30007.
        return PendingIntent.getBroadcast(context, next ? appWidgetId + 20_000 : appWidgetId + 30_000,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Groups reservations with the same customer and exact start and end times, holding one
     * representative and the number merged.
     */
    private static final class ScheduleCard {
        WidgetDataStore.Reservation reservation;
        int count = 1;

        ScheduleCard(WidgetDataStore.Reservation reservation) {
            this.reservation = reservation;
        }

        /**
         * ZonedDateTime.equals also compares zones; every parsed time is in the calendar zone, so
         * equal instants match.
         */
        boolean matches(WidgetDataStore.Reservation other) {
            return reservation.customerName.equals(other.customerName)
                    && reservation.startAt.equals(other.startAt)
                    && reservation.endAt.equals(other.endAt);
        }

        /**
         * Once a confirmed reservation is the representative it is kept, so among several
         * confirmed members the first one seen stays.
         */
        void merge(WidgetDataStore.Reservation other) {
            count += 1;
            if ("confirmed".equals(other.status) && !"confirmed".equals(reservation.status)) {
                reservation = other;
            }
        }
    }
}
