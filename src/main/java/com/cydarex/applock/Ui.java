/*
 * Builds the views that every screen is made of, in code: a dark theme with white text, rounded
 * cards and buttons, and the four-digit PIN pad that MainActivity and LockActivity show. The pad
 * holds the typed digits only until the fourth one, which it hands to the caller's listener.
 */
package com.cydarex.applock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers only. Each size argument is in dp and goes through dp() before reaching a view,
 * so layouts scale with screen density.
 */
final class Ui {
    /**
     * Colours are ARGB ints, and the top byte FF makes each one fully opaque.
     */
    static final int BG = 0xFF0F172A;
    static final int CARD = 0xFF1E293B;
    static final int CARD2 = 0xFF334155;
    static final int MUTED = 0xFFB6C2D3;
    static final int MINT = 0xFF5EEAD4;
    static final int ACCENT = 0xFF2563EB;

    /**
     * Receives the four digits once the last one is typed.
     */
    interface PinListener { void onPin(String pin); }

    private Ui() {}

    /**
     * Multiplies by the display density and rounds to the nearest pixel. For example, 16 dp
     * becomes 32 px at density 2.0 and 24 px at density 1.5.
     */
    static int dp(Context c, int dp) { return Math.round(dp * c.getResources().getDisplayMetrics().density); }

    /**
     * Each call builds a new drawable, so views never share one background's state. pinPad relies
     * on this when it replaces a dot's background on every tap.
     */
    static Drawable round(int colour, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * setTextSize(float) takes sp. The typeface is only changed when bold is true.
     */
    static TextView text(Context c, String s, int sizeSp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * The layout params are LinearLayout ones, full width with a 12 dp top gap, so they only apply
     * inside a LinearLayout. pinPad overrides them along with the padding and text size.
     */
    static Button button(Context c, String s, int colour) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(17);
        b.setBackground(round(colour, 16, c));
        b.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, dp(c, 12), 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Vertical container with no children. Callers add rows to it, and the 14 dp bottom margin
     * spaces cards stacked in a column.
     */
    static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(CARD, 20, c));
        card.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(c, 14));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * A full-screen pad: title, subtitle, four dots and the keys 1 to 9, 0 and delete. Delete on an
     * empty pad does nothing.
     */
    static View pinPad(Context c, String title, String subtitle, PinListener listener) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        root.setPadding(dp(c, 24), dp(c, 24), dp(c, 24), dp(c, 24));

        TextView head = text(c, title, 26, Color.WHITE, true);
        head.setGravity(Gravity.CENTER);
        root.addView(head);
        TextView sub = text(c, subtitle, 16, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(c, 8), 0, dp(c, 20));
        root.addView(sub);

        // Each dot is 16 dp square with an 8 dp corner radius, half its side, so it draws as a
        // circle.
        LinearLayout dotRow = new LinearLayout(c);
        dotRow.setGravity(Gravity.CENTER);
        dotRow.setPadding(0, 0, 0, dp(c, 24));
        View[] dots = new View[4];
        for (int i = 0; i < 4; i++) {
            dots[i] = new View(c);
            dots[i].setBackground(round(CARD2, 8, c));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 16), dp(c, 16));
            lp.setMargins(dp(c, 8), 0, dp(c, 8), 0);
            dotRow.addView(dots[i], lp);
        }
        root.addView(dotRow);

        // One buffer captured by all key listeners of this pad, so every key edits the same entry.
        StringBuilder typed = new StringBuilder();
        // Twelve keys at three per row make four rows. The empty string at index 9 becomes a blank
        // cell, so 0 sits under 8 and delete under 9.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at i = 0, 3, 6 and 9, so row is already set when the first key is
            // placed.
            if (i % 3 == 0) { row = new LinearLayout(c); root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
            String key = keys[i];
            // Width 0 with weight 1 splits each row into three equal columns.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 64), 1);
            lp.setMargins(dp(c, 6), dp(c, 6), dp(c, 6), dp(c, 6));
            // The blank spacer keeps the columns aligned. Without it, 0 and delete would shift
            // left.
            if (key.isEmpty()) { row.addView(new View(c), lp); continue; }
            Button b = button(c, key, CARD2);
            b.setTextSize(24);
            b.setPadding(0, 0, 0, 0);
            b.setOnClickListener(v -> {
                if (key.equals("⌫")) { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
                else typed.append(key);
                // Repaints all four dots from the buffer length. After typing 1 and 2, dots 0 and
                // 1 turn MINT and dots 2 and 3 stay CARD2. On the fourth digit the buffer is
                // copied and emptied before onPin runs, so any further tap on this pad starts a
                // new entry.
                for (int d = 0; d < 4; d++) dots[d].setBackground(round(d < typed.length() ? MINT : CARD2, 8, c));
                // The callers build a new pad after each entry, so the digits are handed on once.
                if (typed.length() == 4) { String pin = typed.toString(); typed.setLength(0); listener.onPin(pin); }
            });
            // Adding with lp replaces the params that button() set.
            row.addView(b, lp);
        }
        return root;
    }
}
