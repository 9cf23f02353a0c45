/*
 * Shows the upcoming widget in the dark theme, with the same behavior as the light one.
 */
package kr.co.mivato.widget;

public class DarkUpcomingWidgetProvider extends UpcomingWidgetProvider {
    @Override
    protected boolean isDarkTheme() {
        return true;
    }
}
