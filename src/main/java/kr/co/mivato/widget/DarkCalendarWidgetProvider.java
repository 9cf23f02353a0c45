/*
 * Shows the calendar widget in the dark theme, with the same behavior as the light one.
 */
package kr.co.mivato.widget;

public class DarkCalendarWidgetProvider extends CalendarWidgetProvider {
    @Override
    protected boolean isDarkTheme() {
        return true;
    }
}
