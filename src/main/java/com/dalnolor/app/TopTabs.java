package com.dalnolor.app;

import android.app.Activity;
import android.view.View;

/** Navegación horizontal entre las pestañas del menú superior: mueve el foco a la
 *  pestaña vecina si está visible. */
final class TopTabs {

    // Orden de las pestañas, de izquierda a derecha.
    private static final int[] TABS = {
            R.id.menu_live, R.id.menu_home, R.id.menu_movies, R.id.menu_series,
            R.id.menu_anime, R.id.menu_kids,
            R.id.menu_search, R.id.menu_avatar
    };

    private TopTabs() {
    }

    /** Mueve el foco a la pestaña vecina. 'dir' +1=Der, -1=Izq. @return true si movió el foco;
     *  false si quedó intacto. Si ninguna pestaña tiene foco, a la derecha va a menu_live. */
    static boolean focusAdjacent(Activity activity, int dir) {
        // Index of the tab that holds focus; -1 when none does.
        int i = -1;
        for (int k = 0; k < TABS.length; k++) {
            View v = activity.findViewById(TABS[k]);
            if (v != null && v.hasFocus()) { i = k; break; }
        }
        // With no tab focused, only a move right is handled, landing on menu_live when shown; a
        // move left returns false.
        if (i < 0) {
            if (dir > 0) {
                View live = activity.findViewById(R.id.menu_live);
                if (live != null && live.isShown()) {
                    live.requestFocus();
                    return true;
                }
            }
            return false;
        }
        int target = i + dir;
        // No wraparound at either end; a hidden neighbour also stops the move rather than skipping
        // past it.
        if (target >= 0 && target < TABS.length) {
            View v = activity.findViewById(TABS[target]);
            if (v != null && v.isShown()) {
                v.requestFocus();
                return true;
            }
        }
        return false;
    }
}
