package com.dalnolor.app;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Vertical focus moves over the catalogue's rows: the optional hero row (SectionAdapter's banner,
 *  adapter position 0) and then one rail of cards per section; plus the tab bar above them. */
final class CatalogFocus {

    interface Host {
        Activity activity();
        RecyclerView sections();
        Handler handler();
        String activeTab();
    }

    // A row not laid out yet is retried this many times, this far apart.
    private static final int RETRIES = 8, RETRY_MS = 60;

    private final Host host;

    CatalogFocus(Host host) {
        this.host = host;
    }

    /** Focus the row below the focused one. False when focus is on no row or on the last one. */
    boolean next() { return move(1); }

    /** Focus the row above the focused one. False when focus is on no row or on the first one. */
    boolean prev() { return move(-1); }

    /** Focus the top row: the hero when there is one, else the first rail. */
    boolean firstRail() {
        RecyclerView rv = host.sections();
        if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) return false;
        focusRow(0, 0);
        return true;
    }

    /** Focus the active tab's button in the tab bar (Inicio when the tab has none). */
    void tabBar() {
        int id;
        // activeTab() must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (host.activeTab()) {
            case "Películas": id = R.id.tab_movies; break;
            case "Series": id = R.id.tab_series; break;
            case "Anime": id = R.id.tab_anime; break;
            case "Kids": id = R.id.tab_kids; break;
            default: id = R.id.tab_home; break;
        }
        View v = host.activity().findViewById(id);
        // Falls back to Inicio when the tab's own button is missing or hidden.
        if (v == null || !v.isShown()) v = host.activity().findViewById(R.id.tab_home);
        if (v != null) v.requestFocus();
    }

    /** Same rule as SectionAdapter.hasBanner(), which decides whether position 0 is the hero. */
    boolean hasHeroRow() {
        RecyclerView rv = host.sections();
        return rv != null && rv.getAdapter() instanceof SectionAdapter && ((SectionAdapter) rv.getAdapter()).hasBanner();
    }

    /** The hero row's button (item_banner's play). */
    static boolean isHeroButton(View v) {
        return v != null && v.getId() == R.id.vban_play;
    }

    private boolean move(int dir) {
        RecyclerView rv = host.sections();
        View cur = LiveKeys.focused(host.activity());
        if (rv == null || cur == null || rv.getAdapter() == null) return false;
        // Finds the section row that holds the focus, even when the focus is on a card inside a
        // nested rail.
        View row = rv.findContainingItemView(cur);
        if (row == null) return false;
        int target = rv.getChildAdapterPosition(row) + dir;
        if (target < 0 || target >= rv.getAdapter().getItemCount()) return false;
        focusRow(target, 0);
        return true;
    }

    /** Focus the row at adapter position {@code pos}, scrolling to it and retrying until it is laid out. */
    private void focusRow(int pos, int tries) {
        RecyclerView rv = host.sections();
        if (rv == null) return;
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        if (vh != null && focusIn(vh.itemView)) return;
        // Scrolls only on the first try. Later tries just wait for layout.
        if (tries == 0) rv.scrollToPosition(pos);
        // After RETRIES tries (about 480 ms), focus stays where it was, even though next(), prev()
        // or firstRail() has already returned true.
        if (tries < RETRIES) host.handler().postDelayed(() -> focusRow(pos, tries + 1), RETRY_MS);
    }

    /** Hero row: its play button. A rail: its first visible card. */
    private static boolean focusIn(View row) {
        View play = row.findViewById(R.id.vban_play);
        // Only the hero row has the play button.
        if (play != null) return play.requestFocus();
        RecyclerView rail = row.findViewById(R.id.section_row);
        if (rail == null || rail.getChildCount() == 0) return false;
        View card = null;
        if (rail.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) rail.getLayoutManager();
            int first = lm.findFirstCompletelyVisibleItemPosition();
            // When no card is fully visible, the first partly visible card is used.
            if (first == RecyclerView.NO_POSITION) first = lm.findFirstVisibleItemPosition();
            card = lm.findViewByPosition(first);
        }
        // Falls back to the first laid-out child when the layout manager is not linear or holds no
        // view at that position.
        if (card == null) card = rail.getChildAt(0);
        return card.requestFocus();
    }
}
