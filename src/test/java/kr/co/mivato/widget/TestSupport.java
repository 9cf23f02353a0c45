/*
 * Turns a view tree into the text a person would see. It also waits for background work by pumping
 * the main looper until a condition holds or 20 seconds pass.
 */
package kr.co.mivato.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Reads what a view tree shows, and lets background work finish, as a person would wait for it. */
final class TestSupport {
    private TestSupport() {}

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so none of that text is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels are included, and each text ends with a line
        // break.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper until the condition holds; background threads post their results there. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the 20 seconds are up. Between checks it sleeps 20 ms so
            // background threads can run.
            assertTrue("timed out waiting for background work", System.currentTimeMillis() < deadline);
            try { Thread.sleep(20); } catch (InterruptedException interrupted) { throw new AssertionError(interrupted); }
        }
    }
}
