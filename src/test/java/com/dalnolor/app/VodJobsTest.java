/*
 * Robolectric tests that drive MainActivity through remote-key events on a 1280x720 landscape TV
 * configuration, checking catalogue tabs, the VOD sheet, the VOD player with its track panel, and
 * the progress and row rules underneath. Before every test, paidDevice builds a new Tv harness.
 * Most tests then call start(), move with tab, toRow and openCard, and wait on the UI through
 * Tv.waitFor after each key so input never outruns focus changes. The rule tests below the divider
 * call private MainActivity members through ReflectionHelpers. TrackShadow serves MediaPlayer's
 * track methods from static fields, so its test fills those fields before starting the activity.
 */
package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The catalogue, the VOD sheet, the VOD player and its track panel, as the start command runs
 *  them (Tv harness, stand-in of stubs/; run under flock /tmp/tvgo-443.lock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class VodJobsTest {
    /**
     * Made anew in paidDevice for each test, so no harness state carries from one test to the
     * next.
     */
    private Tv tv;
    /**
     * The activity under test. Tests that start it again reassign this field, so the helpers below
     * always read the newest activity.
     */
    private MainActivity a;

    /** A paid device with the portal signature and one profile; the console's notice already read. */
    @Before public void paidDevice() throws Exception {
        // The chain writes the profile and notice prefs first, then waits for AuthStore's
        // callback, and last waits until the refreshed subscription reports no problem for this
        // device.
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen().signed().paid();
    }

    /**
     * Shuts down the StandIn that this test's Tv started.
     */
    @After public void down() { tv.stop(); }

    /**
     * Mode 0 equals Context.MODE_PRIVATE. This is the same "tvgo" file the harness writes to, and
     * per-profile keys here carry the "p1_" prefix of the single profile.
     */
    private SharedPreferences prefs() { return tv.app.getSharedPreferences("tvgo", 0); }

    /**
     * The wait for at least eight live channels means every test starts navigating from a
     * populated live screen.
     */
    private void start() throws Exception {
        a = tv.start();
        Tv.waitFor("channels", () -> a.live.size() >= 8);
    }

    /**
     * Throws if the view is missing or is not a TextView, which makes a wrong id fail loudly.
     */
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Returns false for a missing view as well as for INVISIBLE or GONE, so it is safe to poll
     * before a layout exists.
     */
    private boolean shown(int id) { View v = a.findViewById(id); return v != null && v.getVisibility() == View.VISIBLE; }

    /**
     * Returns an empty list while no adapter is set, so waits can poll before the catalogue
     * exists. The hero is not among these sections.
     */
    private List<Catalog.Section> rows() {
        RecyclerView list = a.findViewById(R.id.sections_list);
        return list.getAdapter() == null ? new ArrayList<>() : ((SectionAdapter) list.getAdapter()).getSections();
    }

    private List<String> rowTitles() {
        List<String> t = new ArrayList<>();
        for (Catalog.Section s : rows()) t.add(s.title);
        return t;
    }

    /**
     * Returns null when the title is absent, and callers dereference the result directly.
     */
    private Catalog.Section row(String title) {
        for (Catalog.Section s : rows()) if (s.title.equals(title)) return s;
        return null;
    }

    /** Adapter position, in the catalogue's list (hero first), of the row holding the focus. */
    private int focusedRow() {
        // Returns -1 when nothing has focus or when focus is outside the list. Position 0 is the
        // hero, so the section at index k sits at position k+1.
        RecyclerView list = a.findViewById(R.id.sections_list);
        View f = a.getCurrentFocus(), row = f == null ? null : list.findContainingItemView(f);
        return row == null ? -1 : list.getChildAdapterPosition(row);
    }

    /** The row is on screen with its cards laid out. */
    private boolean onScreen(String title) {
        RecyclerView list = a.findViewById(R.id.sections_list);
        // A pending layout or pending adapter updates mean the child views may still show the old
        // sections, so such a state never counts as on screen.
        if (list.isLayoutRequested() || list.hasPendingAdapterUpdates()) return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.section_title);
            RecyclerView rail = list.getChildAt(i).findViewById(R.id.section_row);
            // The row's rail must also have cards and no layout request, so focus moves into it
            // can land on a card.
            if (t != null && t.getText().toString().equals(title) && rail.getChildCount() > 0 && !rail.isLayoutRequested()) return true;
        }
        return false;
    }

    /** The tab shows its rows (the row given among them), the first one laid out. */
    private boolean showing(String row) {
        // The contains check runs first, so get(0) is only reached on a non-empty list.
        return rowTitles().contains(row) && onScreen(rowTitles().get(0));
    }

    /** From live TV: Menu opens the catalogue on Inicio; → moves along the tab bar, OK picks. */
    private void tab(int right, String row) throws Exception {
        // Menu is sent only from live TV. When the catalogue is already open, its tab bar keeps
        // the focus from the previous tab call.
        if (!a.catalogMode) {
            tv.keys("MENU");
            Tv.waitFor("Inicio", () -> showing("Recomendados"));
        }
        // The number of steps counts from the tab that has focus now, not from the first tab. For
        // example, tab(0) on Inicio followed by tab(1) reaches the next tab.
        for (int i = 0; i < right; i++) tv.keys("DPAD_RIGHT");
        tv.keys("ENTER");
        // Focus must also be back on a sibling of tab_live, that is in the tab bar, so toRow's
        // first DPAD_DOWN starts from there.
        Tv.waitFor(row, () -> showing(row) && a.getCurrentFocus() != null
                && a.getCurrentFocus().getParent() == a.findViewById(R.id.tab_live).getParent());
    }

    /** ▼ from the tab bar down to the row (the hero first). */
    private void toRow(String title) throws Exception {
        Tv.waitFor(title, () -> rowTitles().contains(title));
        // Each row from the hero down to the target costs one press. For "Drama" at index 2 that
        // is 2+2 = 4 presses, with focus at positions 0, 1, 2 and 3.
        for (int i = 0, rows = rowTitles().indexOf(title) + 2; i < rows; i++) {
            tv.keys("DPAD_DOWN");
            // The copy gives the lambda an effectively final value, and the wait after each press
            // keeps the next key from being sent before the focus has moved.
            int row = i;
            Tv.waitFor("row " + row, () -> focusedRow() == row);
        }
    }

    /** ▼ down to the row, → to its card, OK: its sheet. */
    private void openCard(String rowTitle, int right) throws Exception {
        toRow(rowTitle);
        for (int i = 0; i < right; i++) tv.keys("DPAD_RIGHT");
        tv.keys("ENTER");
        // Waiting until vs_play has focus makes a following ENTER start playback rather than act
        // on the card.
        Tv.waitFor("sheet", () -> shown(R.id.vod_sheet) && a.findViewById(R.id.vs_play).hasFocus());
    }

    private void waitPlaying() throws Exception {
        // Playback counts as started only once VOD mode is on, the curtain is gone and the engine
        // reports playing.
        Tv.waitFor("playing", () -> vodMode() && !shown(R.id.vod_curtain) && a.engine.isPlaying());
    }

    /**
     * Reads the private field and unboxes it into the return type.
     */
    private boolean vodMode() { return ReflectionHelpers.getField(a, "vodMode"); }

    /**
     * Moves only the main looper's clock, with no real waiting, so timed UI steps such as retries
     * and countdowns run at once.
     */
    private static void clock(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void catalogueTabsShowTheirRowsHeroAndPageTheirShelves() throws Exception {
        start();
        tab(0, "Recomendados");
        assertEquals(Arrays.asList(a.getString(R.string.msg_live_now), "Recomendados", "Lo más visto"), rowTitles());
        // The time is taken before the tab switch so the switch itself is measured.
        long asked = System.currentTimeMillis();
        tab(1, "Estrenos");
        // The tab's own fetch does not wait for itself (it used to, 10 s).
        assertTrue(System.currentTimeMillis() - asked < 8000);
        assertEquals(Arrays.asList("Estrenos", "Acción", "Drama"), rowTitles());
        assertEquals(a.getString(R.string.badge_featured_movie), text(R.id.vban_type));
        tab(1, "Series de estreno");
        assertEquals(a.getString(R.string.badge_featured_series), text(R.id.vban_type));
        assertEquals("El Faro", text(R.id.vban_title));
        tab(1, "Anime");
        assertEquals(Collections.singletonList("Anime"), rowTitles());
        tab(1, "Cuentos");
        assertEquals(Arrays.asList("Para los peques", "Cuentos"), rowTitles());
        assertEquals(a.getColor(R.color.tv_kids_bg), ((ColorDrawable) a.catalogUi.getBackground()).getColor());
        assertEquals("Robotines: La Película", text(R.id.vban_title));

        // A long shelf comes a page at a time: walking right along it brings the next page.
        Catalog.Section shelf = row("Cuentos");
        // The shelf's first page holds 60 items.
        assertEquals(60, shelf.items.size());
        toRow("Cuentos");
        // The limit of 60 presses keeps the loop finite if the next page never arrives, and the
        // assertion below then reports it.
        for (int i = 0; i < 60 && shelf.items.size() < 64; i++) tv.keys("DPAD_RIGHT");
        assertEquals(64, shelf.items.size());
        assertTrue(Tv.screen(), Tv.screen().contains("Cuentos | 64"));
    }

    @Test public void watchingSavesProgressForContinueWatchingAndRecommendations() throws Exception {
        start();
        tab(1, "Estrenos");
        openCard("Drama", 0);   // Cartas a Elena
        assertEquals("Cartas a Elena", text(R.id.vs_title));
        assertEquals(a.getString(R.string.msg_play), text(R.id.vs_play));
        tv.keys("ENTER");
        waitPlaying();
        tv.keys("MEDIA_FAST_FORWARD", "MEDIA_FAST_FORWARD", "MEDIA_FAST_FORWARD", "MEDIA_FAST_FORWARD");
        // Position and the remaining time are both taken in whole seconds at this moment, before
        // BACK saves them.
        long at = a.engine.positionMs() / 1000, left = a.engine.durationMs() / 1000 - at;
        assertTrue("at " + at, at >= 40);
        tv.keys("BACK");   // the player closes and keeps the place; its sheet comes back
        assertFalse(vodMode());
        // A one-second tolerance covers the time that passes between reading the position and the
        // save.
        assertEquals(left, a.remainingSec("m6"), 1);
        assertTrue(shown(R.id.vod_sheet));
        tv.keys("BACK");
        String cw = a.getString(R.string.section_continue_watching);
        Tv.waitFor("continue row", () -> cw.equals(rowTitles().get(0)) && !shown(R.id.vod_sheet));
        // The watched title is the first card of the first row.
        assertEquals("m6", rows().get(0).items.get(0).code);
        Tv.waitFor("card focused", () -> a.getCurrentFocus() != null && "m6".equals(a.getCurrentFocus().getTag()));   // on its card

        // Its sheet now offers to continue where it was left, and to start over.
        tv.keys("BACK");
        openCard(cw, 0);
        assertEquals(a.getString(R.string.msg_continue_watching), text(R.id.vs_play));
        assertTrue(shown(R.id.vs_restart));
        tv.keys("ENTER");
        waitPlaying();
        // Resuming picks up at or after the place that was saved.
        assertTrue(a.engine.positionMs() / 1000 >= at);
        tv.keys("BACK", "BACK");

        // The next start: Inicio continues it and recommends titles of its kind.
        a = tv.start();
        Tv.waitFor("channels", () -> a.live.size() >= 8);
        tab(0, cw);
        assertEquals("m6", row(cw).items.get(0).code);
        // Every recommended item has the same program type as the watched movie and is not that
        // movie itself.
        for (Catalog.Item it : row(a.getString(R.string.section_recommended)).items) {
            assertEquals("movie", it.programType);
            assertNotEquals("m6", it.code);
        }
    }

    @Test public void vodSheetShowsMetadataMyListSimilarSeasonsAndEpisodes() throws Exception {
        start();
        tab(1, "Estrenos");
        openCard("Acción", 1);   // Operación Cóndor Blanco, which the portal leaves undescribed
        assertEquals("Operación Cóndor Blanco", text(R.id.vs_title));
        // The description arrives after the sheet opens, so the test waits for it instead of
        // asserting it right away.
        Tv.waitFor("overview", () -> text(R.id.vs_desc).equals("Un equipo de rescate cruza la cordillera en pleno invierno."));
        // Right moves from Play to the list button, and ENTER adds the title to the list.
        tv.keys("DPAD_RIGHT", "ENTER");
        assertEquals(a.getString(R.string.msg_in_my_list), text(R.id.vs_list));
        // Favourites are kept per profile as a set of codes.
        assertTrue(prefs().getStringSet("p1_favs", new HashSet<>()).contains("m5"));
        tv.keys("BACK");
        Tv.waitFor("sheet closed", () -> !shown(R.id.vod_sheet));
        // After BACK the card keeps the focus, so ENTER opens the same title again.
        tv.keys("ENTER");   // reopened: the metadata found is kept
        Tv.waitFor("sheet", () -> shown(R.id.vod_sheet));
        assertTrue(text(R.id.vs_meta), text(R.id.vs_meta).startsWith("2017 · Acción"));
        assertEquals(a.getString(R.string.msg_in_my_list), text(R.id.vs_list));

        // A similar title opens its own sheet.
        tv.keys("DPAD_DOWN");
        View card = a.getCurrentFocus();
        RecyclerView similar = a.findViewById(R.id.vs_similar);
        // DPAD_DOWN moves focus into the similar-titles rail.
        assertEquals(similar, card.getParent());
        // The card's text is captured before leaving it, for comparison with the sheet it opens.
        String name = Tv.texts(card);
        tv.keys("ENTER");
        Tv.waitFor("similar sheet", () -> !text(R.id.vs_title).equals("Operación Cóndor Blanco"));
        assertTrue(name, name.contains(text(R.id.vs_title)));

        // A series: its episodes, and the season picker.
        tv.keys("BACK");
        Tv.waitFor("sheet closed", () -> !shown(R.id.vod_sheet));
        tv.keys("BACK");
        tab(1, "Series de estreno");
        openCard("Series de estreno", 0);
        assertEquals("El Faro", text(R.id.vs_title));
        Tv.waitFor("episodes", () -> Tv.texts(a.findViewById(R.id.vs_eps_list)).startsWith("La llegada|Episodio 1|Marea alta|"));
        assertEquals("1-4", text(R.id.vs_eps_title));
        // Down reaches the season selector, and ENTER opens its popup with one row per season.
        tv.keys("DPAD_DOWN", "ENTER");
        Tv.waitFor("seasons", () -> shown(R.id.season_popup) && ((ViewGroup) a.findViewById(R.id.season_rows)).getChildCount() == 2);
        assertTrue(Tv.screen().contains("Temporadas | [✓] | [Temporada 1] | Temporada 2"));
        // Down then ENTER picks the second season. The popup closes and the episode list is
        // replaced.
        tv.keys("DPAD_DOWN", "ENTER");
        Tv.waitFor("season 2", () -> Tv.texts(a.findViewById(R.id.vs_eps_list)).equals("Regreso|Episodio 1|La carta|Episodio 2|Tormenta|Episodio 3|"));
        assertEquals("Temporada 2 ▾", text(R.id.vs_season_sel));
        assertFalse(shown(R.id.season_popup));
    }

    @Test public void upFromTheFirstEpisodeReachesTheSeasonPickerAndFromTheOthersTheEpisodeAbove() throws Exception {
        start();
        tab(2, "Series de estreno");
        openCard("Series de estreno", 0);
        ViewGroup eps = a.findViewById(R.id.vs_eps_list);
        // The last episode must have a height, which means layout is done, before any focus search
        // between the rows.
        Tv.waitFor("episodes", () -> eps.getChildCount() == 4 && eps.getChildAt(3).getHeight() > 0);
        // Only the first episode names an explicit up target, the season selector.
        assertEquals(R.id.vs_season_sel, eps.getChildAt(0).getNextFocusUpId());
        eps.getChildAt(2).requestFocus();
        tv.keys("DPAD_UP");
        assertTrue(eps.getChildAt(1).hasFocus());
        // Two presses go from episode 1 to episode 0, then to the season selector.
        tv.keys("DPAD_UP", "DPAD_UP");
        assertTrue(a.findViewById(R.id.vs_season_sel).hasFocus());
    }

    @Test public void aSeriesWhoseEpisodesCannotBeFetchedStopsLoadingThem() throws Exception {
        start();
        tab(2, "Series de estreno");
        // The server stops only after the tab's rows have loaded, so only the episode fetch fails.
        tv.standIn.stop();   // the network goes down
        openCard("Series de estreno", 0);
        Tv.waitFor("loading over", () -> !shown(R.id.vs_eps_loading));
        // The loading indicator goes away even though no episode rows were added.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.vs_eps_list)).getChildCount());
    }

    @Test public void vodPlayerSeeksPausesAndGoesOnToTheNextEpisode() throws Exception {
        // Season 2 of El Faro, played from its card earlier up to 44:00 of 45:00.
        prefs().edit().putInt("p1_vod_prog_s1t2", 2640).putInt("p1_vod_dur_s1t2", 2700)
                .putStringSet("p1_milista_cw", Collections.singleton("s1t2")).commit();
        start();
        String cw = a.getString(R.string.section_continue_watching);
        tab(2, cw);
        openCard(cw, 0);
        assertEquals(a.getString(R.string.msg_continue_watching), text(R.id.vs_play));
        tv.keys("ENTER");
        waitPlaying();
        // Resuming from the seeded 2640 s puts playback at 44:00.
        assertEquals(2640, a.engine.positionMs() / 1000);
        tv.keys("DPAD_RIGHT");
        // One DPAD_RIGHT step moves the position from 2640 to 2645 s.
        assertEquals(2645, a.engine.positionMs() / 1000);
        tv.keys("ENTER");
        // ENTER toggles pause, and the next ENTER resumes.
        assertFalse(a.engine.isPlaying());
        assertTrue(shown(R.id.vp_pause));
        tv.keys("ENTER");
        assertTrue(a.engine.isPlaying());
        // Two seconds on the UI clock, with about 55 s of the 2700 s left.
        clock(2);
        assertTrue(shown(R.id.vp_next));   // the last two minutes

        // The last 30 s: what comes next (the season began with its first episode).
        clock(30);
        tv.keys("DPAD_UP");
        assertTrue(shown(R.id.vod_ui) && shown(R.id.vp_upnext));
        assertTrue(text(R.id.vp_upnext_title), text(R.id.vp_upnext_title).startsWith("Episodio 2 en "));
        assertTrue(text(R.id.vp_upnext_sub).contains("La carta"));
        // Another 30 s passes the end at 2700 s, and the player moves on to episode 2.
        clock(30);
        Tv.waitFor("episode 2", () -> text(R.id.vp_ep).equals("Episodio 2 · La carta") && a.engine.isPlaying());
        assertEquals(0, a.engine.positionMs() / 1000);
        assertFalse(prefs().contains("p1_vod_prog_s1t2"));   // watched to the end
    }

    /** The device's track list (what MediaPlayer reports through TrackInfo). */
    @Implements(MediaPlayer.class)
    public static class TrackShadow extends ShadowMediaPlayer {
        /**
         * A static field is shared by every shadowed player, so the test fills it before the
         * activity creates one.
         */
        static MediaPlayer.TrackInfo[] tracks;
        /**
         * Indices into tracks of the selected audio and subtitle track. A value of -1 means none
         * is selected.
         */
        static int audio, text;
        @Implementation protected MediaPlayer.TrackInfo[] getTrackInfo() { return tracks; }
        /**
         * Types 2 and 3 are MediaPlayer's audio and timed-text track types. Any other type reports
         * no selection.
         */
        @Implementation protected int getSelectedTrack(int type) { return type == 2 ? audio : type == 3 ? text : -1; }
        /**
         * Any index whose track is not audio becomes the text selection.
         */
        @Implementation protected void selectTrack(int i) { if (tracks[i].getTrackType() == 2) audio = i; else text = i; }
        /**
         * Only the selected subtitle can be cleared. Deselecting any other index has no effect.
         */
        @Implementation protected void deselectTrack(int i) { if (i == text) text = -1; }
    }

    /**
     * Builds a TrackInfo through its non-public (int, MediaFormat) constructor, with only the
     * language set.
     */
    static MediaPlayer.TrackInfo track(int type, String lang) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_LANGUAGE, lang);
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
    }

    @Config(shadows = TrackShadow.class)
    @Test public void trackPanelPicksAudioSubtitlesQualitySubtitleStyleAndAspect() throws Exception {
        // Index 0 is video, 1 and 2 are Spanish and English audio, and 3 is a Spanish subtitle.
        TrackShadow.tracks = new MediaPlayer.TrackInfo[] {
                track(1, "und"), track(2, "spa"), track(2, "eng"), track(3, "spa")};
        // Spanish audio starts selected, with no subtitle.
        TrackShadow.audio = 1;
        TrackShadow.text = -1;
        start();
        tab(1, "Estrenos");
        openCard("Estrenos", 0);
        tv.keys("ENTER");
        waitPlaying();
        Tv.waitFor("spanish subtitles", () -> TrackShadow.text == 3);   // no choice yet: Spanish
        tv.keys("DPAD_DOWN");
        assertTrue(shown(R.id.track_popup));
        assertEquals("✓ Español|Inglés|", Tv.texts(a.findViewById(R.id.track_audio_row)));
        assertEquals("Sin subtítulos|✓ Español|", Tv.texts(a.findViewById(R.id.track_sub_row)));
        assertEquals("480p|✓ 720p|", Tv.texts(a.findViewById(R.id.track_q_row)));
        // From the selected Español, Right then ENTER picks Inglés. Picking a track closes the
        // popup.
        tv.keys("DPAD_RIGHT", "ENTER");   // Inglés
        assertFalse(shown(R.id.track_popup));
        assertEquals(2, TrackShadow.audio);
        assertEquals("eng", prefs().getString("pref_audio_lang", ""));

        tv.keys("DPAD_DOWN");
        ((ViewGroup) a.findViewById(R.id.track_sub_row)).getChildAt(0).performClick();
        assertEquals(-1, TrackShadow.text);
        assertEquals("off", prefs().getString("pref_sub_lang", ""));

        // The position is taken in milliseconds before the quality change, so it can be compared
        // after the restart.
        long at = a.engine.positionMs();
        tv.keys("DPAD_DOWN");
        ((ViewGroup) a.findViewById(R.id.track_ssize_row)).getChildAt(2).performClick();   // Grande
        // Size index 2 is stored per profile, and the default read back is 1.
        assertEquals(2, prefs().getInt("p1_sub_size", 1));
        // At mdpi the density is 1, so the preview's 24 px equals its 24 sp at the default font
        // scale.
        assertEquals(24f, ((TextView) a.findViewById(R.id.track_sub_preview)).getTextSize(), 0.1f);
        // Unlike a track pick, a style change leaves the panel open.
        assertTrue(shown(R.id.track_popup));
        ((ViewGroup) a.findViewById(R.id.track_q_row)).getChildAt(0).performClick();   // 480p: same place
        Tv.waitFor("480p", () -> "480p".equals(a.engine.vodQuality()) && a.engine.isPlaying());
        assertEquals("480p", prefs().getString("pf_quality", ""));
        assertEquals(at / 1000, a.engine.positionMs() / 1000, 1);

        // The device reports a 4:3 picture: Auto fits it in the 16:9 screen, Rellenar covers it.
        MediaPlayer mp = ReflectionHelpers.getField(a.engine, "player");
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        View surface = ReflectionHelpers.getField(a, "surface");
        size.onVideoSizeChanged(mp, 640, 480);
        clock(2);
        // A 640x480 picture is 4:3, so fitting it into 1280x720 keeps the height: 720*4/3 = 960,
        // giving 960x720.
        assertEquals("960x720", surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
        // With pf_aspect set to 1 the picture fills the width instead: 1280*3/4 = 960, giving
        // 1280x960, taller than the screen.
        prefs().edit().putInt("pf_aspect", 1).commit();
        size.onVideoSizeChanged(mp, 640, 480);
        clock(2);
        assertEquals("1280x960", surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
    }

    // ───── the rules those jobs rest on ─────

    private void save(Catalog.Item item, String episode, long posMs, long durMs) {
        // saveProgress reads the current title and episode from these fields, so both are set
        // before the call.
        ReflectionHelpers.setField(a, "vodItem", item);
        ReflectionHelpers.setField(a, "vodEpId", episode);
        ReflectionHelpers.callInstanceMethod(a, "saveProgress",
                ClassParameter.from(long.class, posMs), ClassParameter.from(long.class, durMs));
    }

    /**
     * The tests give series seasons the vodType "0" and single titles "1".
     */
    private static Catalog.Item vod(String code, String name, String vodType) {
        Catalog.Item it = new Catalog.Item(code, name, "", "vod", "");
        it.vodType = vodType;
        return it;
    }

    private Catalog.Section continueWatching() {
        // The argument is passed as it stands, and the method returns the section it builds.
        return ReflectionHelpers.callInstanceMethod(a, "continueWatching", ClassParameter.from(String.class, "_featured"));
    }

    @Test public void progressIsKeptPerEpisodeAndSeriesClearedWhenWatchedAndBounded() throws Exception {
        start();
        Catalog.Item t1 = vod("s1t1", "El Faro - Temporada 1", "0"), t2 = vod("s1t2", "El Faro - Temporada 2", "0");
        // The position is passed in milliseconds and stored in seconds: 600000 ms becomes 600
        // under both the episode key and the season key.
        save(t1, "s1t1-e2", 600_000, 2_700_000);   // an episode: under it and under its season
        // The pause keeps the two saves at distinct times, so t2 counts as the later one.
        Thread.sleep(5);
        save(t2, "s1t2-e1", 120_000, 2_700_000);
        assertEquals(600, prefs().getInt("p1_vod_prog_s1t1-e2", 0));
        assertEquals(600, prefs().getInt("p1_vod_prog_s1t1", 0));
        // Remaining time is 2700 - 600 = 2100 s.
        assertEquals(2100, a.remainingSec("s1t1"));
        // Continue watching: one card per series, the latest season.
        List<Catalog.Item> cw = continueWatching().items;
        assertEquals(1, cw.size());
        assertEquals("s1t2", cw.get(0).code);

        // 2600/2700 is about 96 %, enough to count as watched, so both progress keys go away and
        // the season leaves the continue-watching set.
        save(t1, "s1t1-e2", 2_600_000, 2_700_000);   // 96 %: watched
        assertFalse(prefs().contains("p1_vod_prog_s1t1-e2") || prefs().contains("p1_vod_prog_s1t1"));
        assertFalse(prefs().getStringSet("p1_milista_cw", null).contains("s1t1"));

        // Twenty titles at most: the oldest go first.
        for (int i = 0; i < 21; i++) {
            Thread.sleep(2);
            save(vod("x" + i, "Título " + i, "1"), "", 60_000, 600_000);
        }
        java.util.Set<String> kept = prefs().getStringSet("p1_milista_cw", null);
        assertEquals(20, kept.size());
        assertFalse(kept.contains("s1t2-e1") || kept.contains("s1t2"));
        // Dropping s1t2 from the list also drops its progress.
        assertFalse(prefs().contains("p1_vod_prog_s1t2"));
        assertTrue(!kept.contains("x0") && kept.contains("x1") && kept.contains("x20"));
    }

    @Test public void aRowThatComesAfterItsTabIsShownJoinsIt() throws Exception {
        start();
        tab(1, "Estrenos");
        Catalog.Section shelf = new Catalog.Section("Cuentos");
        shelf.items.add(vod("c01", "Cuento", "1"));
        // The cached rows of "Películas_0" are passed in, and the late shelf is appended after
        // them.
        java.util.Map<String, List<Catalog.Section>> cache = ReflectionHelpers.getField(a, "tabCache");
        ReflectionHelpers.callInstanceMethod(a, "lateShelfRow", ClassParameter.from(String.class, "Películas"),
                ClassParameter.from(List.class, cache.get("Películas_0")), ClassParameter.from(Catalog.Section.class, shelf));
        Tv.waitFor("late row", () -> rowTitles().equals(Arrays.asList("Estrenos", "Acción", "Drama", "Cuentos")));
    }

    @Test public void theCatalogueCountsOnlyTheRowsItHasAnnounced() throws Exception {
        start();
        tab(1, "Estrenos");
        SectionAdapter rows = (SectionAdapter) ((RecyclerView) a.findViewById(R.id.sections_list)).getAdapter();
        int count = rows.getItemCount();
        // Three sections are replaced by one while the hero stays, so the count should fall by two
        // once the differ has posted its updates.
        rows.setSections(new ArrayList<>(rows().subList(0, 1)));   // one row in place of three
        // The count still equals the old value until the differ posts its updates.
        assertEquals(count, rows.getItemCount());   // until the differ's notices come
        Tv.waitFor("one row", () -> rows.getItemCount() == count - 2);
    }

    /** The card pool of the catalogue's rails, which every rail on screen shares. */
    private RecyclerView.RecycledViewPool railPool() {
        RecyclerView list = a.findViewById(R.id.sections_list);
        RecyclerView.RecycledViewPool pool = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView rail = list.getChildAt(i).findViewById(R.id.section_row);
            if (rail == null) continue;
            // Every rail found on screen must use the same pool. The method returns null when no
            // rail is present.
            if (pool != null) assertSame(pool, rail.getRecycledViewPool());
            pool = rail.getRecycledViewPool();
        }
        return pool;
    }

    @Test public void anActivityMadeAgainReusesNoCardOfTheOldOne() throws Exception {
        start();
        tab(1, "Estrenos");
        RecyclerView.RecycledViewPool old = railPool();
        // The activity is rebuilt, and the rails must then get a new pool rather than one holding
        // cards of the old activity.
        a = tv.start();   // the activity made again, as on a rotation
        Tv.waitFor("channels", () -> a.live.size() >= 8);
        tab(1, "Estrenos");
        assertNotSame(old, railPool());
    }

    @Test public void aTitleThePortalCannotServeIsRetriedThriceThenLeftToTheUser() throws Exception {
        start();
        // m99 is a title the portal cannot serve, so each attempt ends in the CDN error.
        ReflectionHelpers.callInstanceMethod(a, "playVod", ClassParameter.from(Catalog.Item.class, vod("m99", "Sin copia", "1")));
        String msg = a.getString(R.string.engine_cdn_not_found);
        for (int i = 1; i <= 3; i++) {
            Tv.waitFor("error " + i, () -> shown(R.id.vod_error));
            assertEquals(msg + a.getString(R.string.vod_retrying_suffix), text(R.id.vod_error_msg));
            // Six seconds on the clock trigger the next automatic retry. The first three errors
            // carry the retry suffix.
            clock(6);   // the automatic retry
        }
        Tv.waitFor("given up", () -> shown(R.id.vod_error) && text(R.id.vod_error_msg).equals(msg));
        Tv.waitFor("retry focused", () -> a.findViewById(R.id.vod_retry).hasFocus());
        // Ten more seconds pass with no further retry, and the error stays on screen.
        clock(10);
        assertTrue(shown(R.id.vod_error));   // no more automatic retries
        // Right moves from the focused retry button to Salir, and ENTER leaves the player.
        tv.keys("DPAD_RIGHT", "ENTER");   // Salir
        assertFalse(vodMode());
    }
}
