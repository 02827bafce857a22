package com.dalnolor.app;

import android.view.KeyEvent;
import android.view.View;

/** D-pad navigation for the profile-onboarding overlay. Pure key routing — it
 *  only ever calls back into the host for things it owns (stepping, focusing,
 *  toggling the type chips). */
final class OnboardingKeys {

    /** Everything the handler needs from the host. */
    interface Host {
        View overlay();

        View nameField();

        View skip();

        View next();

        View back();

        /** Current step; 1 is the name/type step. */
        int step();

        void nextStep();

        void goBack();

        void skipProfile();

        /** Switch the kid/adult chip. */
        void toggleType();
    }

    private final Host host;

    OnboardingKeys(Host host) {
        this.host = host;
    }

    boolean isShowing() {
        View ov = host.overlay();
        return ov != null && ov.getVisibility() == View.VISIBLE;
    }

    /** Returns true when the key belongs to the overlay and is consumed here. */
    boolean handleKey(KeyEvent event) {
        final int k = event.getKeyCode();
        final boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);

        final View next = host.next();
        final View skip = host.skip();
        final View back = host.back();
        final View name = host.nameField();
        // Only step 1 has the name field, the type chips and the button row; every other step only
        // maps OK to nextStep.
        final boolean step1 = host.step() == 1;

        if (step1) {
            // Back is counted as part of the row here, but LEFT/RIGHT from back still jumps to
            // skip.
            boolean onButtons = (next != null && next.hasFocus())
                    || (skip != null && skip.hasFocus())
                    || (back != null && back.hasFocus());
            if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (down) {
                    if (onButtons) {
                        // Across the button row: SKIP <-> NEXT.
                        if (skip != null && skip.hasFocus()) {
                            if (next != null) next.requestFocus();
                        } else if (skip != null) {
                            skip.requestFocus();
                        }
                    } else {
                        // Off the button row LEFT/RIGHT switches the type chip.
                        host.toggleType();
                    }
                }
                // LEFT/RIGHT is consumed on both DOWN and UP so it never reaches the views
                // underneath; the action happens only on DOWN.
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
                // UP and DOWN both toggle focus between the name field and next, whatever the
                // direction.
                if (down) {
                    if (name != null && name.hasFocus()) {
                        if (next != null) next.requestFocus();
                    } else {
                        if (name != null) name.requestFocus();
                    }
                }
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                // OK on the name field is left to the field itself.
                if (name != null && name.hasFocus() && name.getVisibility() == View.VISIBLE) {
                    return false;
                }
                // Only react on key DOWN, but consume UP too so it never reaches
                // the views underneath.
                if (down) {
                    if (skip != null && skip.hasFocus())
                        host.skipProfile();
                    else
                        host.nextStep();
                }
                return true;
            }
        } else {
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                if (down) host.nextStep();
                return true;
            }
        }
        // Back is consumed on every step; goBack is called once per press, on DOWN.
        if (k == KeyEvent.KEYCODE_BACK) {
            if (down) host.goBack();
            return true;
        }
        // Any other key is returned unconsumed to the host.
        return false;
    }
}
