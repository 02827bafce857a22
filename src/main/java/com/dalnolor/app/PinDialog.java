/*
 * Shows a parental PIN keypad as an in-window overlay that is inflated from a ViewStub. It works
 * in two ways: it checks a typed PIN against the stored one, or it sets a new PIN by asking for it
 * twice. The typed digits, the failure count and the lockout are kept in PinPolicy, and four dots
 * show how many digits have been typed. A completed entry is checked 150 ms after the last digit.
 * While the overlay is up, the player and catalog views behind it are blocked from taking focus.
 * Success runs the caller's onOk before the dialog closes, and any other close runs onCancel.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridLayout;
import android.widget.TextView;

/** The parental-PIN modal: the keypad, its dots and the set/confirm flow. */
final class PinDialog {
    /**
     * This one string is both the label on the on-screen delete key and the value that press()
     * checks for deletion.
     */
    static final String BACKSPACE = "⌫";

    /** What the dialog asks for and where it writes. */
    interface Host {
        void onClosed();

        void savePin(String pin);

        void sfxClick();

        void sfxMove();

        String pin();

        SharedPreferences prefs();

        Handler handler();

        int dp(int value);

        View liveUi();

        View catalogUi();
    }

    /**
     * The fail count and lockout here exist only in memory for this instance. Only the total of
     * wrong entries and the time of the last one are written to SharedPreferences.
     */
    private final PinPolicy policy = new PinPolicy();
    private final Activity activity;
    private final Host host;

    private View modal;
    private TextView title, message;
    private GridLayout keys;
    private View[] dots;

    /**
     * Ask mode checks against host.pin(). Set mode moves to confirm after the first four digits.
     * Confirm either saves the PIN or, on a mismatch, goes back to set.
     */
    private String mode = "ask"; // ask | set | confirm
    /**
     * On success, onCancel is cleared before close(), so that close() does not also run the cancel
     * path.
     */
    private Runnable onCorrect, onCancel;
    private String pendingFirst = "";
    /**
     * Delayed submits are posted as one stored Runnable, so that removeCallbacks in close() can
     * find and cancel the exact instance that was posted.
     */
    private final Runnable submitLater = this::submit;

    PinDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;

        // The PIN modal lives in a ViewStub; inflate it if it hasn't been yet.
        ViewStub stub = activity.findViewById(R.id.pin_stub);
        // Once inflated, a ViewStub is replaced in the view tree. A later PinDialog therefore
        // finds no stub and reuses the modal that is already there.
        if (stub != null) stub.inflate();

        modal = activity.findViewById(R.id.pin_modal);
        title = activity.findViewById(R.id.pin_title);
        message = activity.findViewById(R.id.pin_msg);
        // There are four dots, to match PinPolicy.LEN. paintDots colors one dot for each buffered
        // digit.
        dots = new View[] {
                activity.findViewById(R.id.pin_d0), activity.findViewById(R.id.pin_d1),
                activity.findViewById(R.id.pin_d2), activity.findViewById(R.id.pin_d3)
        };
        keys = activity.findViewById(R.id.pin_keys);
        activity.findViewById(R.id.pin_close).setOnClickListener(v -> close());
        buildPad();
    }

    View view() {
        return modal;
    }

    boolean isShowing() {
        return modal != null && modal.getVisibility() == View.VISIBLE;
    }

    /** Digit/delete keys typed while it is open go straight to the keypad. */
    boolean handleKey(KeyEvent event) {
        int k = event.getKeyCode();
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            close();
            return true;
        }

        String s = null;
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) {
            s = String.valueOf(k - KeyEvent.KEYCODE_0);
        } else if (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9) {
            s = String.valueOf(k - KeyEvent.KEYCODE_NUMPAD_0);
        } else if (k == KeyEvent.KEYCODE_DEL || k == KeyEvent.KEYCODE_FORWARD_DEL) {
            s = BACKSPACE;
        }
        // Digit and delete keys are applied as they come; the host passes only DOWN events here
        // (MainActivity.dispatchKeyEvent), so a physical key press enters its digit once.
        if (s != null) {
            press(s);
            return true;
        }

        // Any other key on DOWN, while focus has slipped outside the modal, is consumed and used
        // to move focus back to the keypad.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        View f = activity.getCurrentFocus();
        if (f == null || !inView(f, view())) {
            // Focus is outside the modal: pull it onto the keypad.
            focusKeys();
            return true;
        }
        return false;
    }

    private static boolean inView(View v, View target) {
        // This walks up the parent chain from v and stops once a parent is not a View, such as the
        // view root.
        for (View c = v; c != null; c = (c.getParent() instanceof View) ? (View) c.getParent() : null) {
            if (c == target) return true;
        }
        return false;
    }

    /**
     * Ask resets the typed digits but not the fail count, so repeated prompts keep counting toward
     * the lockout. The dim color replaces any red left from an earlier error.
     */
    void ask(String titleText, String msg, Runnable onOk, Runnable onCancel) {
        mode = "ask";
        policy.clearBuf();
        this.onCorrect = onOk;
        this.onCancel = onCancel;
        show(titleText, msg, R.color.tv_text_dim);
    }

    void set(Runnable onOk, Runnable onCancel) {
        mode = "set";
        pendingFirst = "";
        policy.clearBuf();
        this.onCorrect = onOk;
        this.onCancel = onCancel;
        show(activity.getString(R.string.pin_choose_title), activity.getString(R.string.pin_choose_msg), R.color.tv_text_dim);
    }

    private void show(String titleText, String msg, int msgColorRes) {
        title.setText(titleText);
        message.setText(msg);
        message.setTextColor(activity.getResources().getColor(msgColorRes));
        modal.setVisibility(View.VISIBLE);
        blockUnderlying(true);
        paintDots();
        focusKeys();
    }

    /**
     * The twelve labels fill a grid, and the empty label becomes a blank spacer so that "0" keeps
     * its slot between the spacer and delete. A width of 0 with column weight 1 shares each row's
     * width evenly among its cells.
     */
    private void buildPad() {
        if (keys == null) return;
        keys.removeAllViews();
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", BACKSPACE};
        for (String l : labels) {
            if (l.isEmpty()) {
                keys.addView(spacer());
                continue;
            }
            TextView b = new TextView(activity);
            b.setText(l);
            b.setTextSize(20);
            b.setGravity(Gravity.CENTER);
            b.setTextColor(activity.getResources().getColor(R.color.tv_text));
            b.setBackgroundResource(R.drawable.bg_kb_key);
            b.setFocusable(true);
            b.setFocusableInTouchMode(true);
            b.setClickable(true);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.width = 0;
            lp.height = host.dp(52);
            lp.setMargins(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
            b.setLayoutParams(lp);
            b.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) host.sfxMove();
            });
            b.setOnClickListener(v -> {
                host.sfxClick();
                press(l);
            });
            keys.addView(b);
        }
    }

    private View spacer() {
        View v = new View(activity);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.width = 0;
        lp.height = host.dp(52);
        lp.setMargins(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * While the lockout is active, every key is ignored, including delete. When the buffer is
     * already full, PinPolicy.press refuses more digits.
     */
    void press(String d) {
        long now = System.currentTimeMillis();
        if (policy.isLocked(now)) return;
        if (BACKSPACE.equals(d)) {
            policy.backspace();
            paintDots();
            return;
        }
        if (policy.press(d)) {
            // Pause on the last digit so the final dot visibly fills in before
            // the PIN is checked.
            paintDots();
            // close() cancels the delayed submit, so it never checks the buffer of a closed modal.
            host.handler().postDelayed(submitLater, 150);
        } else {
            paintDots();
        }
    }

    /**
     * If the lockout started while the submit was pending, the buffer is simply discarded. On a
     * correct entry, close() runs first and onOk runs afterwards.
     */
    void submit() {
        long now = System.currentTimeMillis();
        if (policy.isLocked(now)) {
            policy.clearBuf();
            paintDots();
            return;
        }
        if ("ask".equals(mode)) {
            if (policy.buf().equals(host.pin())) {
                policy.setFails(0);
                Runnable ok = onCorrect;
                onCancel = null;
                close();
                if (ok != null) ok.run();
            } else {
                SharedPreferences prefs = host.prefs();
                // After a wrong entry the message shows the running count, so the first miss shows
                // 1. The fifth miss makes onFailure reset the count to 0 and lock for 30 seconds,
                // and the message then shows the blocked text.
                int total = prefs.getInt("pin_fail_total", 0);
                prefs.edit()
                        .putInt("pin_fail_total", total + 1)
                        .putLong("pin_fail_last", now)
                        .apply();
                policy.clearBuf();
                paintDots();
                message.setTextColor(activity.getResources().getColor(R.color.tv_err));
                boolean locked = policy.onFailure(now);
                message.setText(locked
                        ? activity.getString(R.string.msg_pin_blocked)
                        : activity.getString(R.string.msg_pin_wrong, policy.fails()));
            }
        } else if ("set".equals(mode)) {
            // The first entry is kept in pendingFirst. The confirm step then compares the second
            // entry against it and saves only when they match.
            pendingFirst = policy.buf();
            policy.clearBuf();
            mode = "confirm";
            title.setText(R.string.pin_repeat_title);
            paintDots();
        } else {
            if (policy.buf().equals(pendingFirst)) {
                host.savePin(pendingFirst);
                Runnable ok = onCorrect;
                onCancel = null;
                close();
                if (ok != null) ok.run();
            } else {
                mode = "set";
                pendingFirst = "";
                policy.clearBuf();
                title.setText(R.string.pin_choose_title);
                message.setText(R.string.pin_mismatch);
                message.setTextColor(activity.getResources().getColor(R.color.tv_err));
                paintDots();
            }
        }
    }

    /**
     * With buffer "12", dots 0 and 1 take the accent color and dots 2 and 3 stay at the dim color.
     */
    private void paintDots() {
        if (dots == null) return;
        int n = policy.buf().length();
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundTintList(ColorStateList.valueOf(
                    activity.getResources().getColor(i < n ? R.color.tv_accent : R.color.tv_white_18)));
        }
    }

    /** Land focus on the keypad, re-asserted after short delays in case the
     *  first request gets lost. */
    void focusKeys() {
        if (keys == null) return;
        focusFirstKey();
        // The same focus request is repeated at 150 ms and 450 ms after the first attempt.
        keys.postDelayed(this::focusFirstKey, 150);
        keys.postDelayed(this::focusFirstKey, 450);
    }

    private boolean focusFirstKey() {
        // The spacer is a plain View and is skipped, so focus lands on the first key TextView,
        // "1".
        for (int i = 0; i < keys.getChildCount(); i++) {
            View c = keys.getChildAt(i);
            if (c instanceof TextView && c.isFocusable()) {
                return c.requestFocus();
            }
        }
        return false;
    }

    /**
     * onCancel is read and cleared before it runs, so a second close() will not run it again. The
     * pending submit is removed so that a late check cannot run on a hidden modal.
     */
    void close() {
        if (modal == null) return;
        modal.setVisibility(View.GONE);
        host.handler().removeCallbacks(submitLater);
        // Give the underlying UI back its D-pad.
        blockUnderlying(false);
        policy.clearBuf();
        onCorrect = null;
        Runnable cancel = onCancel;
        onCancel = null;
        if (cancel != null) cancel.run();
        host.onClosed();
    }

    /** While the PIN modal is up, the player and menu behind it must not keep
     *  D-pad focus, so they can't be reached through the overlay. */
    private void blockUnderlying(boolean block) {
        // Unblocking always sets FOCUS_AFTER_DESCENDANTS, whatever value these views had before.
        int mode = block
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                : ViewGroup.FOCUS_AFTER_DESCENDANTS;
        View live = host.liveUi();
        View cat = host.catalogUi();
        if (live instanceof ViewGroup) ((ViewGroup) live).setDescendantFocusability(mode);
        if (cat instanceof ViewGroup) ((ViewGroup) cat).setDescendantFocusability(mode);
        if (block) {
            View f = activity.getCurrentFocus();
            // The view that held focus is cleared when blocking, so that no view behind the modal
            // keeps D-pad focus.
            if (f != null) f.clearFocus();
        }
    }
}
