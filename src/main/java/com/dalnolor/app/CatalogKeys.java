package com.dalnolor.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/** Remote keys of the catalogue: ▲▼ go rail by rail (hero row and tab bar included), Back climbs
 *  to the tab bar and then leaves the catalogue. MainActivity hands it key-downs only, after the
 *  open sheet, search and profile screens have had theirs. */
final class CatalogKeys {

    interface Host {
        Activity activity();
        void enterSearch();
        VodSheet sheet();
        void closeSheet();
        void exitCatalog();
        void focusFirstRail();
        boolean moveNextRail();
        boolean movePrevRail();
        void focusTabBar();
        boolean isHeroButton(View v);
    }

    // The catalogue's tab bar, left to right.
    private static final int[] TABS = {
            R.id.tab_live, R.id.tab_home, R.id.tab_movies, R.id.tab_series, R.id.tab_anime,
            R.id.tab_kids, R.id.tab_search, R.id.tab_avatar
    };

    private final Host host;

    CatalogKeys(Host host) {
        this.host = host;
    }

    /** Returns true when the key was consumed. */
    boolean handleKey(KeyEvent e) {
        final int k = e.getKeyCode();
        View cur = LiveKeys.focused(host.activity());
        // Computed before any focus change, so each key acts on where the focus was when it was
        // pressed.
        boolean onTab = isTab(cur);
        switch (k) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: {
                VodSheet sheet = host.sheet();
                // Back goes in this order: close an open sheet first, then move from the content
                // to the tab bar. The catalogue is left only from the tab bar, or when nothing is
                // focused.
                if (sheet != null && sheet.isShowing()) host.closeSheet();
                else if (cur != null && !onTab) host.focusTabBar();
                else host.exitCatalog();
                return true;
            }
            case KeyEvent.KEYCODE_SEARCH:
                host.enterSearch();
                return true;
            case KeyEvent.KEYCODE_MENU:
                host.focusTabBar();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From the tab bar, or with nothing focused, Down goes to the top row.
                if (cur == null || onTab) { host.focusFirstRail(); return true; }
                // On the last row this returns false, so the key is not consumed.
                return host.moveNextRail();
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up on the tab bar is not consumed.
                if (onTab) return false;
                // The hero row and the first rail (with no hero) have only the tab bar above.
                if (cur != null && !host.isHeroButton(cur) && host.movePrevRail()) return true;
                host.focusTabBar();
                return true;
            default:
                return false;
        }
    }

    private static boolean isTab(View v) {
        if (v == null) return false;
        for (int id : TABS) if (v.getId() == id) return true;
        return false;
    }
}
