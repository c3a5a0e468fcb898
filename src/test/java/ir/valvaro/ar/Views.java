package ir.valvaro.ar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: find views in a screen built in code. */
final class Views {
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    static <T extends View> T first(Activity activity, Class<T> type) {
        List<T> found = all(activity.getWindow().getDecorView(), type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text view (or button) whose text contains the given words. */
    static TextView text(View root, String words) {
        for (TextView view : all(root, TextView.class)) if (view.getText().toString().contains(words)) return view;
        throw new AssertionError("no view shows " + words);
    }

    static TextView text(Activity activity, String words) { return text(activity.getWindow().getDecorView(), words); }

    static void click(Activity activity, String words) { text(activity, words).performClick(); }
}
