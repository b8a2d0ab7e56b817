/*
 * Test helper: reads the views that an activity shows and taps them as a user would.
 */
package com.cydarex.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Screen {
    /** Every text on the screen, in view order. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a.findViewById(android.R.id.content), new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    static boolean shows(Activity a, String part) {
        for (String t : texts(a)) if (t.contains(part)) return true;
        return false;
    }

    static TextView find(Activity a, String text) {
        for (TextView t : views(a.findViewById(android.R.id.content), new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("not on screen: " + text + " in " + texts(a));
    }

    static void click(Activity a, String text) {
        find(a, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the pad's keys. */
    static void type(Activity a, String pin) {
        for (char d : pin.toCharArray()) click(a, String.valueOf(d));
    }

    private static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
