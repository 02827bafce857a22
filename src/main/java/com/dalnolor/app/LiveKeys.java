package com.dalnolor.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

/** Remote keys of the live viewer: zapping, the guide, typed channel numbers, favourite, back
 *  channel, the top tabs and search. MainActivity hands it key-downs only, and it has already
 *  handled held ▲▼ (zap repeat) itself. */
final class LiveKeys {

    interface Host {
        Activity activity();
        View liveUi();
        View guide();
        View guideCats();
        View guideDetail();
        boolean guideOpen();
        boolean onBackPressed();
        /** Column to focus when moving left/right from {@code from} inside the guide, or null. */
        View guideColumnTarget(View from, boolean right);
        void refocusGuideRow();
        /** Shows the live UI and re-arms its auto-hide. */
        void poke();
        void zap(int delta);
        void toggleGuide();
        boolean focusAdjacentTab(int dir);
        void setUiVisible(boolean visible);
        void enterCatalog(String tab);
        void enterSearch();
        void toggleFavorite();
        void backChannel();
        void pushDigit(int digit);
    }

    private final Host host;

    LiveKeys(Host host) {
        this.host = host;
    }

    /** Returns true when the key was consumed. */
    boolean handleKey(KeyEvent e) {
        final int k = e.getKeyCode();
        // Digits from both the top row and the numpad reach pushDigit as 0–9, before any other key
        // handling.
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) { host.pushDigit(k - KeyEvent.KEYCODE_0); return true; }
        if (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9) { host.pushDigit(k - KeyEvent.KEYCODE_NUMPAD_0); return true; }
        switch (k) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return host.onBackPressed();
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                host.zap(1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                host.zap(-1);
                return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                host.backChannel();
                return true;
            case KeyEvent.KEYCODE_GUIDE:
                host.toggleGuide();
                return true;
            case KeyEvent.KEYCODE_BOOKMARK:
                host.toggleFavorite();
                host.poke();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                host.enterSearch();
                return true;
            case KeyEvent.KEYCODE_MENU:
                host.enterCatalog("Inicio");
                return true;
            case KeyEvent.KEYCODE_INFO:
                // INFO hides the live UI when it is shown, and otherwise shows it.
                if (uiShown()) host.setUiVisible(false); else host.poke();
                return true;
            default:
                break;
        }
        // Keys not handled above depend on whether the guide is open.
        return host.guideOpen() ? guideKey(k) : viewerKey(k);
    }

    /** Guide open: ◀▶ walk its columns (categories, channels, detail); focus is kept inside. */
    private boolean guideKey(int k) {
        // Whether focus sits in one of the three guide columns decides if the guide's own views
        // get the key.
        View cur = focused(host.activity());
        boolean inside = inView(cur, host.guide()) || inView(cur, host.guideCats()) || inView(cur, host.guideDetail());
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // ◀▶ are always consumed. With no target column, focus just stays, so it never
                // leaves the guide sideways.
                View t = inside ? host.guideColumnTarget(cur, k == KeyEvent.KEYCODE_DPAD_RIGHT) : null;
                if (t != null) t.requestFocus();
                else if (!inside) host.refocusGuideRow();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Inside the guide the focused row/button moves or clicks as usual.
                if (inside) return false;
                // From outside the guide, any of these keys only brings focus back to it.
                host.refocusGuideRow();
                return true;
            default:
                return false;
        }
    }

    /** Guide closed: ▲▼ zap, OK shows the UI (then opens the guide), ◀▶ reach the guide/tabs. */
    private boolean viewerKey(int k) {
        boolean shown = uiShown();
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP:
                host.zap(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                host.zap(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int dir = k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                // With the UI hidden, ◀ opens the guide. ▶ only shows the UI and is consumed
                // below.
                if (!shown && dir < 0) { host.toggleGuide(); return true; }
                host.poke();
                // Off the tab row the arrows move between the banner buttons as usual.
                return host.focusAdjacentTab(dir) || !shown;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                // The first OK only shows the UI. The next OK acts.
                if (!shown) { host.poke(); return true; }
                View cur = focused(host.activity());
                host.poke();
                if (inView(cur, host.liveUi())) return false;   // a focused button clicks
                host.toggleGuide();
                return true;
            }
            default:
                return false;
        }
    }

    private boolean uiShown() {
        // A missing live UI counts as hidden.
        View ui = host.liveUi();
        return ui != null && ui.getVisibility() == View.VISIBLE;
    }

    /** The focused view of the activity's window (what Activity.getCurrentFocus() reads). */
    static View focused(Activity a) {
        return a.getWindow().getDecorView().findFocus();
    }

    /** True if {@code v} is a descendant of {@code parent}. */
    static boolean inView(View v, View parent) {
        // Only strict descendants count, so a view is not inside itself.
        if (v == null || parent == null) return false;
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) if (p == parent) return true;
        return false;
    }
}
