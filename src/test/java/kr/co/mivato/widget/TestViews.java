package kr.co.mivato.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads what a view tree shows, the way a person would read the screen. */
final class TestViews {
    private TestViews() {}

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
