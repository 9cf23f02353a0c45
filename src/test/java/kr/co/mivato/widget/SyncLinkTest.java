/*
 * Imports a calendar through a sync link whose fragment carries the payload as URL-safe Base64
 * JSON. The tests check the toast, the status line, the stored reservations and a placed widget. A
 * version 1 payload is imported, and the status line shows its generation time in the device's
 * zone. An empty fragment or an unsupported version is refused, which leaves storage empty and the
 * prompt in the status line.
 */
package kr.co.mivato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncLinkTest {
    private static final String RESERVATIONS = "\"reservations\":["
            + "{\"id\":\"a\",\"customerName\":\"김민수\",\"status\":\"confirmed\",\"startAt\":\"2026-12-16T01:00:00Z\",\"endAt\":\"2026-12-17T01:00:00Z\"},"
            + "{\"id\":\"b\",\"customerName\":\"이영희\",\"status\":\"inquiry\",\"startAt\":\"2026-12-20T01:00:00Z\",\"endAt\":\"2026-12-20T05:00:00Z\"}]";

    @Test
    public void linkImportsReservationsAndRedrawsWidgets() {
        Context context = RuntimeEnvironment.getApplication();
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);
        // The widget is placed first so the import's redraw has something to update.
        Activity activity = open(encode("{\"version\":1,\"generatedAt\":\"2026-12-15T01:02:00Z\"," + RESERVATIONS + "}"));
        assertEquals(context.getString(R.string.sync_complete, 2), ShadowToast.getTextOfLatestToast());
        ZonedDateTime time = Instant.parse("2026-12-15T01:02:00Z").atZone(ZoneId.systemDefault());
        // Converted to the default zone because the status line shows local time, as month/day
        // hour:minute.
        assertEquals(String.format("동기화 %02d/%02d %02d:%02d", time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute()), status(activity));
        String shown = TestSupport.text(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget));
        assertTrue(shown, shown.contains("김민수") && shown.contains("이영희"));
    }

    @Test
    public void emptyOrUnsupportedLinkToastsTheFailureAndSavesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Neither the empty fragment nor version 2 is accepted.
        for (String fragment : new String[] {"", encode("{\"version\":2,\"generatedAt\":\"2026-12-15T01:02:00Z\"," + RESERVATIONS + "}")}) {
            Activity activity = open(fragment);
            assertEquals(context.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
            assertEquals("웹 캘린더에서 동기화해주세요", status(activity));
            assertTrue(WidgetDataStore.allReservations(context).isEmpty());
        }
    }

    static String encode(String json) {
        // Without padding, the encoded payload needs no '=' characters in the link.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static MainActivity open(String fragment) {
        // Everything after '#' is the fragment the app decodes.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dongrentalwidget://sync#" + fragment));
        return Robolectric.buildActivity(MainActivity.class, link).setup().get();
    }

    static String status(Activity activity) {
        // Reads the status line that the main screen fills in after a sync or a refusal.
        return ((TextView) activity.findViewById(R.id.app_status)).getText().toString();
    }
}
