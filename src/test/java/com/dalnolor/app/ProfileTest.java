/*
 * Drives the profile area from the remote: the avatar menu, the six sections of the profile page,
 * switching, adding, renaming, deleting and avatar picking. It also checks how deleting behaves
 * around the active and kids profiles, and the update and notice dialogs from the console. Tests
 * build a Tv with profiles and sometimes preset shared preferences before start. Dialog helpers
 * act on the latest dialog and then let posted work run, so every call must follow the one that
 * opened that dialog.
 */
package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile area from the start command: its menu, navigation and the profile lifecycle, and
 *  the update and notices the console offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class ProfileTest {
    /**
     * Two regular (type 0) profiles.
     */
    private static final String TWO = "[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0},"
            + "{\"id\":\"p2\",\"name\":\"Leo\",\"avatar\":\"L\",\"type\":0}]";

    private Tv tv;
    private MainActivity a;

    @After public void down() { tv.stop(); }

    private void start() throws Exception {
        tv = new Tv().profiles(TWO).noticesSeen();
        a = tv.start();
    }

    private String s(int id, Object... args) { return a.getString(id, args); }

    /** OK on the avatar: its menu. */
    private void menu() throws Exception {
        // OK on the focused avatar button opens its menu.
        a.findViewById(R.id.menu_avatar).requestFocus();
        tv.keys("ENTER");
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void type(String text) throws Exception {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pass(0.1);
    }

    /**
     * Clicks a list item, by index, in the latest dialog.
     */
    private static void pick(int item) throws Exception { shadowOf(dialog()).clickOnItem(item); AppLauncher.pass(0.1); }

    @Test public void avatarMenuOpensEverySectionWithItsRows() throws Exception {
        start();
        menu();
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_menu).getVisibility());
        // One menu row per profile.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.pmenu_profiles)).getChildCount());
        // Back closes the menu and stays on live TV; OK on the avatar opens it again.
        tv.keys("BACK");
        assertEquals(View.GONE, a.findViewById(R.id.profile_menu).getVisibility());
        // ENTER reopens the menu, and three downs then OK open the profile page on its playback
        // settings section.
        tv.keys("ENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        assertEquals(View.GONE, a.findViewById(R.id.profile_menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_ui).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.live_ui).getVisibility());
        assertTrue(tv.page().startsWith(s(R.string.settings_playback_title)));
        assertEquals("Ana", ((TextView) a.findViewById(R.id.pf_card_name)).getText().toString());

        // The six section headings, in nav order.
        int[] heads = { R.string.profile_title, R.string.parental_title, R.string.settings_playback_title,
                R.string.account_subscription_title, R.string.help_title, R.string.about_title };
        ViewGroup nav = a.findViewById(R.id.pf_nav);
        assertEquals(heads.length, nav.getChildCount());
        // Two ups from the playback entry, the third, reach the first; each round then opens entry
        // i, checks that it is selected and moves down.
        tv.keys("DPAD_UP", "DPAD_UP");
        for (int i = 0; i < heads.length; i++) {
            tv.keys("ENTER");
            assertTrue(nav.getChildAt(i).isSelected());
            assertTrue(tv.page(), tv.page().startsWith(s(heads[i])));
            tv.keys("DPAD_DOWN");
        }
        assertTrue(tv.page().contains(s(R.string.about_export)));

        tv.keys("BACK");
        // Back leaves the profile area for live TV.
        assertEquals(View.GONE, a.findViewById(R.id.profile_ui).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_ui).getVisibility());
    }

    @Test public void switchAddRenameDeleteAndPickAvatars() throws Exception {
        start();
        // Marks a favourite on the first profile only.
        a.toggleFav("ch1", "Noticias 24");
        // Another profile in the menu is switched to, without Ana's favourites; the active one opens its page.
        menu();
        // Down to the second profile and OK: it becomes active, the first profile's favourite is
        // not visible, and the menu shows its avatar letter.
        tv.keys("DPAD_DOWN", "ENTER");
        assertEquals(1, a.profiles.activeIndex());
        assertFalse(a.isFav("ch1"));
        assertEquals("L", ((TextView) a.findViewById(R.id.menu_avatar)).getText().toString());
        menu();
        // OK on the profile in use opens its own page.
        tv.keys("ENTER");
        assertTrue(tv.page().startsWith(s(R.string.profile_title)));
        assertEquals("Leo", ((TextView) a.findViewById(R.id.pf_card_name)).getText().toString());

        tv.press(s(R.string.profile_add));
        type("Mia");
        // After the name, the first option in the next dialog is picked; the new profile is
        // appended third.
        pick(0);
        assertEquals(3, a.profiles.list().size());
        assertEquals("Mia", a.profiles.list().get(2).name);
        // Its avatar, picked with the remote in the grid that follows.
        ViewGroup grid = shadowOf(dialog()).getView().findViewById(R.id.av_grid);
        // Focus and OK on the grid's third cell store its emoji as the new profile's avatar.
        grid.getChildAt(2).requestFocus();
        tv.keys("ENTER");
        String emoji = ((TextView) grid.getChildAt(2)).getText().toString();
        assertEquals(emoji, a.profiles.list().get(2).avatar);
        assertTrue(tv.page().contains(emoji + "  Mia"));

        tv.press(s(R.string.profile_manage));
        // Manage, the third profile, the first action (rename), then the new name.
        pick(2);
        pick(0);
        type("Mila");
        assertEquals("Mila", a.profiles.list().get(2).name);
        assertTrue(tv.page().contains("Mila"));

        tv.press(s(R.string.profile_manage));
        // Manage, the third profile, the second action (delete), then the confirmation.
        pick(2);
        pick(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pass(0.1);
        assertEquals(2, a.profiles.list().size());
        assertFalse(tv.page().contains("Mila"));

        // OK on the profile in use changes its avatar, on the card and the menu's button too.
        tv.press("Leo");
        // Picks the grid's second cell for the profile in use.
        grid = shadowOf(dialog()).getView().findViewById(R.id.av_grid);
        grid.getChildAt(1).requestFocus();
        tv.keys("ENTER");
        emoji = ((TextView) grid.getChildAt(1)).getText().toString();
        assertEquals(emoji, a.profiles.active().avatar);
        assertEquals(emoji, ((TextView) a.findViewById(R.id.pf_card_av)).getText().toString());
        assertEquals(emoji, ((TextView) a.findViewById(R.id.menu_avatar)).getText().toString());
    }

    @Test public void deletingKeepsTheProfileInUseAndLeavingTheKidsOneAsksThePin() throws Exception {
        // Three profiles, with the second of type 2; prefs make index 1 active before start, so
        // the app opens on it.
        tv = new Tv().profiles("[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0},"
                + "{\"id\":\"p2\",\"name\":\"Leo\",\"avatar\":\"L\",\"type\":2},"
                + "{\"id\":\"p3\",\"name\":\"Bea\",\"avatar\":\"B\",\"type\":0}]").noticesSeen();
        tv.app.getSharedPreferences("tvgo_profiles", 0).edit().putInt("active", 1).commit();
        a = tv.start();
        menu();
        tv.keys("ENTER");
        // A profile listed before the one in use goes: the kids profile stays in use, after a restart too.
        tv.press(s(R.string.profile_manage));
        // Deleting the first profile shifts indexes, but the same profile stays active, and a
        // fresh Profiles read from storage agrees.
        pick(0);
        pick(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pass(0.1);
        assertEquals("Leo", a.profiles.active().name);
        assertEquals("Leo", new Profiles(a).active().name);

        // The kids profile in use goes only with the PIN, as leaving it by a switch does.
        tv.press(s(R.string.profile_manage));
        // The kids profile is now first and in use; deleting it shows the PIN prompt and leaves
        // the list untouched until the PIN is entered.
        pick(0);
        pick(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.pass(0.1);
        Tv.waitFor("the PIN", () -> Tv.screen().contains(s(R.string.profile_switch_kids_title)));
        assertEquals(2, a.profiles.list().size());
        // The PIN is typed as four "0" key presses.
        tv.keys("0", "0", "0", "0");
        Tv.waitFor("the profile gone", () -> a.profiles.list().size() == 1);
        // Bea comes in as a switch brings her: no kids menu, her card and avatar.
        assertEquals("Bea", a.profiles.active().name);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_movies).getVisibility());
        assertEquals("Bea", ((TextView) a.findViewById(R.id.pf_card_name)).getText().toString());
        assertEquals("B", ((TextView) a.findViewById(R.id.menu_avatar)).getText().toString());
    }

    @Test public void updateAndNoticesFromTheConsole() throws Exception {
        // Notices are not marked seen here, so the welcome notice shows alongside the update.
        tv = new Tv().profiles(TWO);
        tv.standIn.publishRelease(3, "1.0.2", false);
        a = tv.start();
        String title = s(R.string.update_available_title, "1.0.2");
        Tv.waitFor("the update and the notice", () -> Tv.screen().contains(title) && Tv.screen().contains("Bienvenido a TvGo"));
        AlertDialog update = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) update = (AlertDialog) d;
        // The dialog on top first: "Más tarde" on the update; down to its button and OK on the notice.
        for (int i = 0; i < 2; i++) {
            View top = null;
            // The last shown window is taken as the one on top; the two rounds close both dialogs
            // whichever is on top first.
            for (View w : android.view.WindowManagerGlobal.getInstance().getWindowViews()) if (w.isShown()) top = w;
            if (top == update.getWindow().getDecorView()) update.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            else tv.keys("DPAD_DOWN");
            tv.keys("ENTER");
        }
        assertFalse(update.isShowing());
        assertFalse(Tv.screen().contains("Bienvenido a TvGo"));
        // "Later" stores the release's first argument, 3, in update_later.
        assertEquals(3, a.getSharedPreferences("tvgo", 0).getInt("update_later", 0));
        // Confirming the notice records its id in notices_seen.
        assertTrue(a.getSharedPreferences("tvgo", 0).getStringSet("notices_seen", null).contains("bienvenida"));
    }

    @Test public void mandatoryUpdateIsOfferedEvenWhenPutOffAndDownloads() throws Exception {
        tv = new Tv().profiles(TWO).noticesSeen();
        tv.standIn.publishRelease(3, "1.0.2", true);
        // The put-off value matches the release, yet a mandatory update is shown anyway.
        tv.app.getSharedPreferences("tvgo", 0).edit().putInt("update_later", 3).commit();
        a = tv.start();
        String title = s(R.string.update_mandatory_title, "1.0.2");
        Tv.waitFor("the update", () -> Tv.screen().contains(title));
        // Back does not dismiss a mandatory update.
        tv.keys("BACK");
        assertTrue("it can't be put off", Tv.screen().contains(title));
        // Down then OK starts an ACTION_VIEW on update_base plus the APK name, and the tip shows
        // the download.
        tv.keys("DPAD_DOWN", "ENTER");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(s(R.string.update_base) + "tvgo-1.0.1.apk", view.getDataString());
        assertEquals(s(R.string.update_downloading), ((TextView) a.findViewById(R.id.center_tip)).getText().toString());
    }
}
