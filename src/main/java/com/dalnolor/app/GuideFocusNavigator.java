package com.dalnolor.app;

import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Owns the remembered focus target and the column map for D-pad navigation across the
 * guide's columns: cats picker → row strip → detail watch/favorite.
 *
 * The navigator owns:
 * 1. The {@code focusItem} memory (which channel should the grid re-focus on return)
 * 2. The cats↔rows↔detail column ladder (which view is "next" in which direction)
 * 3. The deferred retry mechanism (waits for a late-materializing strip child)
 */
final class GuideFocusNavigator {

    /**
     * The columns of the guide UI.
     *
     * cats (left) ⇄ rows (center) ⇄ detail (right, with watch/favorite buttons)
     * Within detail: watch ⇄ favorite column adjacency.
     */
    enum Column { CATS, LIST, DETAIL, DETAIL_WATCH, DETAIL_FAV }

    /** Host-owned views, state, and focused-button accessors the targets need. */
    interface Host {
        RecyclerView cats();
        RecyclerView strip();
        View detail();
        View watch();       // nullable
        View fav();         // nullable
        int currentIndex();
        int itemCount();
        int indexOfCode(String code);
    }

    private final Host host;
    private final int maxRetries;
    private final int retryMs;

    /** The channel the grid should re-focus on next show. */
    private Catalog.Item focusItem;

    /** Default constructor: 60ms retry delay × up to 8 retries. */
    GuideFocusNavigator(Host host) {
        // 60 ms × 8 retries gives about half a second for a row to appear before giving up.
        this(host, 60, 8);
    }

    /** Custom constructor: explicit retry timing. */
    GuideFocusNavigator(Host host, int retryMs, int maxRetries) {
        this.host = host;
        this.retryMs = retryMs;
        this.maxRetries = maxRetries;
    }

    /** Remember this channel as the grid's last-focused item. */
    void setFocusItem(Catalog.Item it) { focusItem = it; }

    /** The channel the grid should re-focus on next show, or null. */
    Catalog.Item focusItem() { return focusItem; }

    /** Reset to no-memory. */
    void clearFocusItem() { focusItem = null; }

    // ── column ladder ─────────────────────────────────────────────

    /**
     * Which column currently holds [focused]? Drives left/right intent:
     * cats (left) ⇄ rows (center) ⇄ detail buttons (right). Returns null for
     * views outside these columns.
     */
    private Column columnOf(View focused) {
        if (focused == null) return null;
        // Detail is checked first so its buttons map to their own columns before the wider tests.
        if (inView(focused, host.detail())) {
            // Distinct descriptor per detail button.
            if (host.fav() != null && focused == host.fav()) return Column.DETAIL_FAV;
            if (host.watch() != null && focused == host.watch()) return Column.DETAIL_WATCH;
            return Column.DETAIL;
        }
        if (inView(focused, host.cats())) return Column.CATS;
        if (inView(focused, host.strip())) return Column.LIST;
        return null;
    }

    /** Next column in the given direction, or null if there's no neighbor that way. */
    static Column next(Column c, boolean right) {
        if (c == null) return null;
        switch (c) {
            case CATS:          return right ? Column.LIST         : null;
            // Moving right from rows lands on watch, not the detail container.
            case LIST:          return right ? Column.DETAIL_WATCH : Column.CATS;
            // Focus inside detail but on neither button can only go back left to rows.
            case DETAIL:        return right ? null                : Column.LIST;
            case DETAIL_WATCH:  return right ? Column.DETAIL_FAV   : Column.LIST;
            case DETAIL_FAV:    return right ? null                : Column.DETAIL_WATCH;
            default:            return null;
        }
    }

    /** Concrete view to focus when intent is [right] from [fromFocus]'s column. */
    View columnTarget(View fromFocus, boolean right) {
        Column c = columnOf(fromFocus);
        if (c == null) return null;
        Column nextC = next(c, right);
        // A null next column gives a null view, leaving the default focus search in place.
        return viewFor(nextC);
    }

    /** The view each column returns when focus lands there. */
    private View viewFor(Column c) {
        if (c == null) return null;
        switch (c) {
            case CATS:        return focusedCat();
            case LIST:        return focusedRow();
            case DETAIL_WATCH: return host.watch();
            case DETAIL_FAV:   return host.fav();
            default:          return null;
        }
    }

    /** Row to take focus: the strip's focused child, else the first row. When the
     *  first row isn't laid out yet, scrolls to it and requests focus via deferred
     *  retries ({@link #requestRowFocus}), returning null. */
    View focusedRow() {
        RecyclerView strip = host.strip();
        if (strip == null) return null;
        View focused = strip.getFocusedChild();
        if (focused != null) return focused;
        // An empty strip has no row to focus.
        if (host.itemCount() == 0) return null;
        RecyclerView.ViewHolder vh = strip.findViewHolderForAdapterPosition(0);
        if (vh != null) return vh.itemView;
        strip.scrollToPosition(0);
        requestRowFocus(0, 0);
        // Null here means focus will arrive later through the posted retry, not that none exists.
        return null;
    }

    /** Category chip for row↔cats LEFT, or null when the picker is empty. */
    View focusedCat() {
        RecyclerView cats = host.cats();
        if (cats == null) return null;
        // Prefer the chip that currently holds descendant focus.
        View focused = cats.getFocusedChild();
        if (focused != null) return focused;
        // Fallback: first child.
        return cats.getChildCount() > 0 ? cats.getChildAt(0) : null;
    }

    /** Re-focus the row most likely to be the user's target after a state change.
     *  Prefers [focusItem]'s position by code so a reorder doesn't strand focus on
     *  a stale index; otherwise falls back to [currentIndex]. Scrolls there, then
     *  requests focus through {@link #requestRowFocus}. */
    void refocusRow() {
        RecyclerView strip = host.strip();
        if (strip == null) return;
        if (host.itemCount() == 0) return;
        int row = host.currentIndex();
        if (focusItem != null) {
            int i = host.indexOfCode(focusItem.code);
            // A code no longer in the list leaves the currentIndex fallback.
            if (i >= 0) row = i;
        }
        // Both an out-of-range index and -1 fall back to the first row.
        if (row < 0 || row >= host.itemCount()) row = 0;
        strip.scrollToPosition(row);
        requestRowFocus(row, 0);
    }

    /** Retry-then-focus routine for [focusedRow]/[refocusRow]: waits for the holder
     *  at [row] to materialize (up to [maxRetries] retries), then requests focus on
     *  its itemView. Gives up if the strip was replaced meanwhile. */
    private void requestRowFocus(int row, int tries) {
        RecyclerView strip = host.strip();
        // tries runs 0 to maxRetries, so up to maxRetries + 1 attempts are made.
        if (strip == null || tries > maxRetries) return;
        strip.post(() -> {
            // The strip was captured before posting; a replaced strip means this retry is stale.
            if (host.strip() != strip) return;
            RecyclerView.ViewHolder vh = strip.findViewHolderForAdapterPosition(row);
            // isShown makes sure the holder is attached and visible before it is given focus.
            if (vh != null && vh.itemView.isShown()) {
                vh.itemView.requestFocus();
            } else {
                strip.postDelayed(() -> requestRowFocus(row, tries + 1), retryMs);
            }
        });
    }

    // ── private helpers ────────────────────────────────────────────

    /** True if [child] is a descendant of [parent]. */
    private static boolean inView(View child, View parent) {
        if (child == null || parent == null) return false;
        // Only ancestors are walked, so a view is not counted inside itself.
        for (ViewParent p = child.getParent(); p != null; p = p.getParent()) {
            if (p == parent) return true;
        }
        return false;
    }
}
