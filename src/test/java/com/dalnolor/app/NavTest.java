/*
 * Drives MainActivity with remote key events on a TV-qualified Robolectric device: the guide's
 * category column, catalogue focus across the tab bar, hero and rails, hero rotation and its
 * persistence, and search with the on-screen keyboard. Each test starts from paidDevice, which
 * builds a Tv with one profile, notices seen, a signature and a paid state, then waits for live
 * channels and a banner name; down stops it. Local helpers step the paused main looper 20 ms at a
 * time, while some tests use Tv.keys and Tv.waitFor instead.
 */
package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;


/** The remote's keys, the guide's categories, the catalogue's rails and hero, and search, through
 *  MainActivity against the stand-in (run under flock /tmp/tvgo-443.lock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class NavTest {

    private Tv tv;
    private MainActivity a;

    /** A paid device with the portal signature and one adult profile, as after onboarding. */
    @Before public void paidDevice() throws Exception {
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen().signed().paid();
        a = tv.start();
        // No keys are sent until at least eight live channels and a non-empty banner name are
        // present.
        Tv.waitFor("channels", () -> a.live.size() >= 8 && banner().length() > 0);
    }

    @After public void down() { tv.stop(); }

    /**
     * Runs main-looper work posted within the next 20 ms, so that the UI reacts to events.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep plus 20 ms of looper time, about 10 s of wall time,
        // before the condition is asserted.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    private void key(int code) {
        // Both DOWN and UP are sent, so handlers that act on either one fire.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private String banner() { return ((TextView) a.findViewById(R.id.ban_name)).getText().toString(); }

    private View focus() { return a.getWindow().getDecorView().findFocus(); }

    private int focusId() { View f = focus(); return f == null ? View.NO_ID : f.getId(); }

    /** Adapter position, in the catalogue's list, of the row holding the focus. */
    private int focusedRow() {
        RecyclerView list = a.findViewById(R.id.sections_list);
        // findContainingItemView maps a focused card to its row; -1 means nothing is focused or
        // the focus is outside the list.
        View row = focus() == null ? null : list.findContainingItemView(focus());
        return row == null ? -1 : list.getChildAdapterPosition(row);
    }

    @Test public void guideListsItsCategoriesAndLeftReachesThem() throws Exception {
        key(KeyEvent.KEYCODE_GUIDE);
        RecyclerView cats = a.findViewById(R.id.guide_cats);
        // Eight rows: the four built-in ones plus four portal categories.
        waitFor("categories", () -> cats.getChildCount() == 8);
        // Built-in rows, then the portal's (the adult category stays out of sight).
        assertEquals("Todos|Favoritos|Recientes|Radio|Noticias|Deportes|Infantil|Cine y Series|", Tv.texts(cats));
        assertTrue(cats.getChildAt(0).isSelected());

        // ◀ from a channel row reaches the category column.
        waitFor("row focus", () -> focus() != null && focus().getParent() == a.findViewById(R.id.guide_strip));
        // The wait ensures a channel row in guide_strip holds focus before LEFT is pressed.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(cats, focus().getParent());
    }

    @Test public void catalogueRailsTabsAndHeroFromTheRemote() throws Exception {
        // MENU opens the catalogue.
        tv.keys("MENU");
        RecyclerView list = a.findViewById(R.id.sections_list);
        // The rows are in and laid out (the adapter's diff is applied off the UI thread).
        Tv.waitFor("rows", () -> !a.getBannerItems().isEmpty() && list.getChildCount() > 2
                && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested() && focusId() == R.id.tab_home);
        // Down from the tab bar lands on the hero's play button; the hero fills adapter position
        // 0, so the rails start at position 1.
        tv.keys("DPAD_DOWN");
        Tv.waitFor("hero", () -> focusId() == R.id.vban_play);
        tv.keys("DPAD_DOWN");
        Tv.waitFor("first rail", () -> focusedRow() == 1);
        tv.keys("DPAD_DOWN");
        Tv.waitFor("second rail", () -> focusedRow() == 2);
        tv.keys("DPAD_UP");
        Tv.waitFor("first rail again", () -> focusedRow() == 1);
        tv.keys("DPAD_UP");
        Tv.waitFor("hero again", () -> focusId() == R.id.vban_play);
        tv.keys("DPAD_UP");
        // A third UP goes from the hero back to the home tab.
        assertEquals(R.id.tab_home, focusId());
        // Back climbs from a rail to the tab bar, then leaves the catalogue.
        tv.keys("DPAD_DOWN");
        Tv.waitFor("hero", () -> focusId() == R.id.vban_play);
        tv.keys("DPAD_DOWN");
        Tv.waitFor("rail", () -> focusedRow() == 1);
        // Back from a rail goes straight to the tab bar, skipping the hero.
        tv.keys("BACK");
        assertEquals(R.id.tab_home, focusId());
        tv.keys("BACK");
        // A second Back leaves catalogue mode.
        assertTrue(!a.catalogMode);
    }

    @Test public void heroRotatesAndIsKeptForTheNextStart() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        waitFor("hero", () -> a.findViewById(R.id.vban_title) != null);
        TextView title = a.findViewById(R.id.vban_title);
        int n = a.getBannerItems().size();
        assertTrue(n > 1);
        // One dot per banner item.
        assertEquals(n, ((ViewGroup) a.findViewById(R.id.vban_dots)).getChildCount());
        String shown = title.getText().toString();
        // Advancing one ROTATE_MS changes the title; this needs n > 1, which is checked above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Banner.ROTATE_MS));
        assertNotEquals(shown, title.getText().toString());
        // Not while the user is on its button.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Focus is now on the hero's button, so rotation must hold the current title.
        shown = title.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Banner.ROTATE_MS));
        assertEquals(shown, title.getText().toString());

        String codes = codes(a.getBannerItems());
        // A newly created MainActivity reports the same banner codes in the same order, so the
        // hero set is stored across starts.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(codes, codes(next.getBannerItems()));
    }

    private static String codes(java.util.List<Catalog.Item> items) {
        // Codes are joined with a trailing space, so the order matters for the comparison.
        StringBuilder b = new StringBuilder();
        for (Catalog.Item it : items) b.append(it.code).append(' ');
        return b.toString();
    }

    private void typeOnScreen(String text) {
        ViewGroup kb = a.findViewById(R.id.sr_kb);
        // For each char, the key in the sr_kb rows whose label matches it, ignoring case, is
        // clicked; when several match, the last one wins, and no match throws a
        // NullPointerException.
        for (char c : text.toCharArray()) {
            View key = null;
            for (int r = 0; r < kb.getChildCount(); r++)
                for (int k = 0; k < ((ViewGroup) kb.getChildAt(r)).getChildCount(); k++) {
                    View v = ((ViewGroup) kb.getChildAt(r)).getChildAt(k);
                    if (((TextView) v).getText().toString().equalsIgnoreCase(String.valueOf(c))) key = v;
                }
            key.performClick();
        }
    }

    @Test public void searchFromTypingToOpeningATitle() throws Exception {
        tv.keys("SEARCH");
        // SEARCH turns on search mode and catalogue mode together.
        assertTrue(a.search.isMode() && a.catalogMode);
        // A focused key's grandparent is the keyboard (key, row, keyboard).
        Tv.waitFor("keyboard focus", () -> focus() != null && focus().getParent().getParent() == a.findViewById(R.id.sr_kb));

        typeOnScreen("deportes");
        RecyclerView results = a.findViewById(R.id.sr_results);
        SectionAdapter found = (SectionAdapter) results.getAdapter();
        Tv.waitFor("channels", () -> !found.getSections().isEmpty());
        assertEquals(a.getString(R.string.filter_channels), found.getSections().get(0).title);
        // "deportes" gives a channel section first, with two channels in it.
        assertEquals(2, found.getSections().get(0).items.size());

        // One DEL per typed char empties the field before the next query.
        for (int i = 0; i < "deportes".length(); i++) tv.keys("DEL");
        assertEquals("", ((TextView) a.findViewById(R.id.sr_field)).getText().toString());
        typeOnScreen("faro");
        assertEquals("faro", ((TextView) a.findViewById(R.id.sr_field)).getText().toString());
        // For "faro", the first section is the series filter; its first card stands for a title
        // grouping two entries in searchGroups.
        Tv.waitFor("titles", () -> !found.getSections().isEmpty()
                && a.getString(R.string.filter_series).equals(found.getSections().get(0).title));
        Catalog.Item faro = found.getSections().get(0).items.get(0);
        assertEquals("El Faro", faro.name);
        assertEquals(2, a.search.searchGroups.get(faro.code).size());

        // The first result row must be bound and hold cards before its first card can be clicked.
        Tv.waitFor("card laid out", () -> !results.hasPendingAdapterUpdates() && results.findViewHolderForAdapterPosition(0) != null
                && ((SectionAdapter.SectionHolder) results.findViewHolderForAdapterPosition(0)).row.getChildCount() > 0);
        ((SectionAdapter.SectionHolder) results.findViewHolderForAdapterPosition(0)).row.getChildAt(0).performClick();
        // Lets the work posted by the click run before the screen is checked.
        AppLauncher.pass(0.1);
        // Opening a title leaves search, hides its UI and shows the VOD sheet.
        assertTrue(!a.search.isMode());
        assertEquals(View.GONE, a.findViewById(R.id.search_ui).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vod_sheet).getVisibility());

        // The query is remembered for the next search.
        tv.keys("BACK");
        Tv.waitFor("sheet closed", () -> a.findViewById(R.id.vod_sheet).getVisibility() == View.GONE);
        tv.keys("SEARCH");
        // Only the query that opened a title, "faro", is listed in the recents; "deportes" is not.
        assertEquals("faro|", Tv.texts(a.findViewById(R.id.sr_recents)));
    }
}
