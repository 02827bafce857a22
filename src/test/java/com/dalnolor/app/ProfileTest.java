package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandIn;

/** The profile area through MainActivity: its menu, navigation and sections, the profile
 *  lifecycle, and the update the console offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class ProfileTest {

    private MainActivity a;

    @Before public void twoAdultProfiles() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tvgo_profiles", Context.MODE_PRIVATE).edit()
                .putString("profiles", "[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0},"
                        + "{\"id\":\"p2\",\"name\":\"Leo\",\"avatar\":\"L\",\"type\":0}]")
                .putInt("active", 0).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).commit();
    }

    private void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private String s(int id) { return a.getString(id); }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Clicks the row of the profile content that shows this text. */
    private View clickRow(String text) {
        LinearLayout c = a.findViewById(R.id.pf_content);
        for (int i = 0; i < c.getChildCount(); i++)
            if (texts(c.getChildAt(i)).contains(text)) { View r = c.getChildAt(i); r.performClick(); idle(); return r; }
        throw new AssertionError("no row " + text + " in " + texts(c));
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void type(String text) {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pick(int item) { shadowOf(dialog()).clickOnItem(item); idle(); }

    @Test public void avatarMenuOpensEverySectionWithItsRows() {
        start();
        a.findViewById(R.id.menu_avatar).performClick();
        idle();
        // Back closes the menu and stays on live TV.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.findViewById(R.id.profile_menu).getVisibility());
        a.findViewById(R.id.menu_avatar).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_menu).getVisibility());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.pmenu_profiles)).getChildCount());
        a.findViewById(R.id.pmenu_settings).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.profile_menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_ui).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.live_ui).getVisibility());
        assertTrue(texts(a.findViewById(R.id.pf_content)).contains(s(R.string.settings_playback_title)));
        assertEquals("Ana", ((TextView) a.findViewById(R.id.pf_card_name)).getText().toString());

        int[] heads = { R.string.profile_title, R.string.parental_title, R.string.settings_playback_title,
                R.string.account_subscription_title, R.string.help_title, R.string.about_title };
        ViewGroup nav = a.findViewById(R.id.pf_nav);
        assertEquals(heads.length, nav.getChildCount());
        for (int i = 0; i < heads.length; i++) {
            nav.getChildAt(i).performClick();
            idle();
            assertTrue(nav.getChildAt(i).isSelected());
            String page = texts(a.findViewById(R.id.pf_content));
            assertTrue(page, page.startsWith(s(heads[i])));
        }
        assertTrue(texts(a.findViewById(R.id.pf_content)).contains(s(R.string.about_export)));

        // A settings toggle flips its value and its pref.
        nav.getChildAt(2).performClick();
        idle();
        assertTrue(texts(clickRow(s(R.string.settings_autonext))).contains(s(R.string.msg_disabled)));
        assertEquals(false, a.getSharedPreferences("tvgo", 0).getBoolean("pf_autonext", true));

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.profile_ui).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_ui).getVisibility());
    }

    @Test public void switchAddRenameAndDeleteProfiles() {
        start();
        a.findViewById(R.id.menu_avatar).performClick();
        idle();
        // The active profile in the menu opens the profile page.
        ((ViewGroup) a.findViewById(R.id.pmenu_profiles)).getChildAt(0).performClick();
        idle();
        clickRow("Leo");
        assertEquals(1, a.profiles.activeIndex());
        assertEquals("Leo", ((TextView) a.findViewById(R.id.pf_card_name)).getText().toString());

        clickRow(s(R.string.profile_add));
        type("Mia");
        pick(0);
        assertEquals(3, a.profiles.list().size());
        assertEquals("Mia", a.profiles.list().get(2).name);
        dialog().dismiss();

        clickRow(s(R.string.profile_manage));
        pick(2);
        pick(0);
        type("Mila");
        assertEquals("Mila", a.profiles.list().get(2).name);
        assertTrue(texts(a.findViewById(R.id.pf_content)).contains("Mila"));

        clickRow(s(R.string.profile_manage));
        pick(2);
        pick(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, a.profiles.list().size());
        assertTrue(!texts(a.findViewById(R.id.pf_content)).contains("Mila"));
    }

    @Test public void updateOfferedByTheConsoleIsShown() throws Exception {
        StandIn console = StandIn.start();
        try {
            Field f = StandIn.class.getDeclaredField("consoleData");
            f.setAccessible(true);
            JsonObject release = ((JsonObject) f.get(console)).getAsJsonObject("release");
            release.addProperty("version_code", 3);
            release.addProperty("version_name", "1.0.2");
            start();
            String title = s(R.string.update_available_title).replace("%1$s", "1.0.2");
            AlertDialog shown = null;
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                idle();
                for (Dialog d : ShadowDialog.getShownDialogs())
                    if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                        shown = (AlertDialog) d;
            }
            assertNotNull("no update dialog", shown);
            assertTrue(shown.isShowing());
            shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(3, a.getSharedPreferences("tvgo", 0).getInt("update_later", 0));
        } finally {
            console.stop();
        }
    }
}
