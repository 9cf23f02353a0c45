/*
 * Runs the app inside Robolectric so its output can be looked at. It places one widget of each
 * provider and opens the main screen, with an optional link taken from the widget.link property.
 * It then prints the visible text of the screen, the latest toast and each widget.
 */
package kr.co.mivato.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as the phone (not a test; see README): places one of each
 * widget, opens the main screen with the link in -Dwidget.link, if any, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        Class<?>[] providers = {CalendarWidgetProvider.class, DarkCalendarWidgetProvider.class, UpcomingWidgetProvider.class, DarkUpcomingWidgetProvider.class};
        int[] ids = new int[providers.length];
        for (int index = 0; index < providers.length; index++) {
            // The first two providers use the calendar layout and the other two the upcoming list.
            ids[index] = widgets.createWidget(providers[index].asSubclass(AppWidgetProvider.class), index < 2 ? R.layout.widget_calendar : R.layout.widget_upcoming);
        }
        String link = System.getProperty("widget.link", "");
        // Without a link the screen opens as it would from the launcher; with one, the link is
        // handled as a sync or pairing link.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A link answers with a toast, at once or after pairing with the sync server.
        TestSupport.waitFor(() -> link.isEmpty() || ShadowToast.shownToastCount() > 0);
        System.out.println("== Main screen ==\n" + TestSupport.text(activity.getWindow().getDecorView()));
        System.out.println("== Last toast ==\n" + ShadowToast.getTextOfLatestToast());
        for (int index = 0; index < providers.length; index++) {
            // Line breaks become separators so each widget prints on one line.
            System.out.println("\n== " + providers[index].getSimpleName() + " ==\n" + TestSupport.text(widgets.getViewFor(ids[index])).replace("\n", " | "));
        }
    }
}
