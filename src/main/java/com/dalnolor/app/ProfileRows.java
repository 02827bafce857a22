package com.dalnolor.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the rows of the profile pages straight into the content column (pfContent), so a view a
 * section gets back can later be removed from that same column. Rows are focusable for the D-pad.
 */
final class ProfileRows {

    /** Called with the new state each time a toggle row flips. */
    interface OnToggle {
        void changed(boolean on);
    }

    private final Activity a;
    private final LinearLayout content;

    ProfileRows(Activity activity, LinearLayout content) {
        this.a = activity;
        this.content = content;
    }

    /** Section heading. */
    void head(String text) {
        TextView t = text(text, 20, R.color.tv_text);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // The first view in the column gets no top padding; later headings are set 18dp below what
        // precedes them.
        t.setPadding(0, dp(content.getChildCount() == 0 ? 0 : 18), 0, dp(6));
        content.addView(t);
    }

    /** Explanatory line; returned so the caller can replace or remove it later. */
    TextView sub(String text) {
        TextView t = text(text, 13, R.color.tv_text_dim);
        t.setPadding(0, dp(2), 0, dp(8));
        content.addView(t);
        return t;
    }

    /**
     * Row with a title, an optional second line and an optional value on the right. Enter runs
     * onClick when there is one. Returns the value view (null without a value).
     */
    TextView row(String title, String sub, String value, Runnable onClick) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundResource(R.drawable.bg_pf_nav_item);
        r.setPadding(dp(16), dp(10), dp(16), dp(10));
        r.setFocusable(true);
        r.setClickable(true);
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, 16, R.color.tv_text));
        // A null or empty second line adds no view.
        if (sub != null && !sub.isEmpty()) texts.addView(text(sub, 13, R.color.tv_text_dim));
        // Width 0 with weight 1: the texts take the remaining width and push the value to the
        // right edge.
        r.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView v = null;
        // An empty string still makes a value view; only null leaves it out.
        if (value != null) {
            v = text(value, 14, R.color.tv_accent);
            v.setPadding(dp(12), 0, 0, 0);
            r.addView(v);
        }
        // Without onClick the row still takes focus and clicks, but does nothing.
        if (onClick != null) r.setOnClickListener(x -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(4);
        content.addView(r, lp);
        return v;
    }

    /** On/off row: Enter flips the state, repaints the value and reports the new state. */
    void toggle(String title, String sub, boolean checked, OnToggle onChange) {
        // One-element arrays let the click lambda flip the state and reach the value view, which
        // only exists once row() returns.
        final boolean[] on = { checked };
        final TextView[] v = new TextView[1];
        v[0] = row(title, sub, state(checked), () -> {
            on[0] = !on[0];
            v[0].setText(state(on[0]));
            onChange.changed(on[0]);
        });
    }

    private String state(boolean on) {
        return a.getString(on ? R.string.msg_enabled : R.string.msg_disabled);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(a.getResources().getColor(color));
        return t;
    }

    private int dp(int v) {
        // Rounded to whole pixels: at density 1.5, dp(4) is 6 and dp(18) is 27.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
