package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account side from the start command: settings, account, help and about, activation and
 *  sign-in, sync; then the rules the subscription gate and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class AccountJobsTest {
    /**
     * Each test assigns this first, before anything can fail, so down() has a TV to stop.
     */
    private Tv tv;
    /**
     * Stays unset in subscriptionGateRules and syncMergeRules, so s() and tip() can only be used
     * by tests that call start().
     */
    private MainActivity a;

    @After public void down() { tv.stop(); }

    /** A TV with one profile that has seen the welcome notice, signed in to the portal and knowing
     *  its (unpaid) subscription; on the start the resume channel asks to activate the TV. */
    private void startUnlinked() throws Exception {
        // The builder calls configure the TV before start(); settingsReachThePlayer and
        // syncBringsWhatTheConsoleHolds leave out signed() or subscriptionChecked() to start from
        // other states.
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen().signed().subscriptionChecked();
        a = tv.start();
        // Waiting here ensures the activation dialog is the window on top when a test goes on;
        // activationByQrCodeLinksTheTv reads its code from top() right after.
        Tv.waitFor("the activation code", () -> Tv.screen().contains(s(R.string.act_waiting)));
    }

    /**
     * Resolves through the started activity, so it needs a to be set.
     */
    private String s(int id, Object... args) { return a.getString(id, args); }

    /**
     * Many checks compare this line against exact resource strings, so any extra text in the tip
     * breaks them.
     */
    private String tip() { return ((TextView) a.findViewById(R.id.center_tip)).getText().toString(); }

    /** OK on the avatar, down to "Configuración" in its menu, then down the side navigation. */
    private void profilePage(int below) throws Exception {
        // Focus is placed on the avatar directly and the menu is then opened with ENTER, as a
        // remote would do.
        a.findViewById(R.id.menu_avatar).requestFocus();
        // ENTER opens the avatar menu, two downs reach "Configuración", and ENTER opens it on its
        // first page, which settingsReachThePlayer expects to be the playback settings.
        tv.keys("ENTER", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        for (int i = 0; i < below; i++) tv.keys("DPAD_DOWN");
        // With below = 0 the first page stays open; 1 reaches the account page and 2 the help
        // page, each opened with ENTER.
        if (below > 0) tv.keys("ENTER");
    }


    /** The window on top (a dialog's). */
    private static View top() {
        // The last shown view in the window manager's list counts as the top window; the result is
        // null if none is shown.
        View top = null;
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) if (w.isShown()) top = w;
        return top;
    }

    /** OK on a button of the window on top. */
    private void ok(int button) throws Exception {
        // OK goes through a key event rather than a click, so the app's own key handling runs.
        top().findViewById(button).requestFocus();
        tv.keys("ENTER");
    }

    /**
     * Sets the text without key events, on the field found in the top window at call time.
     */
    private static void type(int field, String text) { ((TextView) top().findViewById(field)).setText(text); }

    /**
     * Assumes the latest AlertDialog's custom view is the text field itself, as the cast requires.
     */
    private static void typeInAlert(String text) { ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text); }

    /** Linked to the stand-in's account, still unpaid: a zap brings the notice naming its customer. */
    private void zapToTheNotice() throws Exception {
        // The notice only names the customer once the subscription read again carries
        // customer_name.
        Tv.waitFor("the subscription read again", () -> !ApiClient.get(a).subscription().optString("customer_name").isEmpty());
        tv.keys("CHANNEL_UP");
        Tv.waitFor("the notice", () -> Tv.screen().contains(s(R.string.sub_no_plan_msg, "Cliente Demo")));
    }

    /** Another TV of the customer talks to the console. */
    private static void otherTv(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.console.example/api/app/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // A non-200 answer fails here, during setup, rather than later as a missing TV in the
        // list.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test public void settingsReachThePlayer() throws Exception {
        // Neither signed nor subscription-checked: the settings page needs only a profile.
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen();
        a = tv.start();
        profilePage(0);
        assertTrue(tv.page(), tv.page().startsWith(s(R.string.settings_playback_title)));
        tv.press(s(R.string.settings_autonext));
        // The page text joins each row's title, subtitle and value with "|"; one press turns
        // auto-next off.
        assertTrue(tv.page().contains(s(R.string.settings_autonext) + "|" + s(R.string.settings_autonext_sub) + "|" + s(R.string.msg_disabled)));
        // The default of true makes this check fail unless the press actually stored false.
        assertFalse(a.getSharedPreferences("tvgo", 0).getBoolean("pf_autonext", true));
        tv.press(s(R.string.settings_performance));
        // One press moves decoding to "Por hardware", stored below as pf_decode 1.
        assertEquals(s(R.string.settings_performance_tip, "Por hardware"), tip());
        assertTrue(tv.page().contains(s(R.string.settings_performance) + "|" + s(R.string.settings_performance_sub) + "|Por hardware"));
        assertEquals(1, a.getSharedPreferences("tvgo", 0).getInt("pf_decode", 0));
        // The subtitle style is the profile's own, and the player's subtitles take it at once.
        tv.press(s(R.string.settings_sub_size));
        // The key is prefixed with the profile id p1, so each profile keeps its own subtitle size;
        // one press moves it from 1 to 2.
        assertEquals(2, a.getSharedPreferences("tvgo", 0).getInt("p1_sub_size", 1));
        assertEquals(24f, ((TextView) a.findViewById(R.id.vod_subtitles)).getTextSize(), 0.01f);
        tv.keys("BACK");
        // BACK leaves the profile pages altogether rather than stepping back inside them.
        assertEquals(View.GONE, a.findViewById(R.id.profile_ui).getVisibility());
    }

    @Test public void accountShowsSubscriptionTvsAndPortalAndLinksWithACode() throws Exception {
        startUnlinked();
        // BACK on the activation dialog acts as its "Más tarde" choice.
        tv.keys("BACK");   // "Más tarde"
        profilePage(1);
        // Label and value are joined with a colon and two spaces.
        Tv.waitFor("the portal's data", () -> tv.page().contains(s(R.string.account_user) + ":  demo_hogar"));
        ApiClient api = ApiClient.get(a);
        assertTrue(tv.page(), tv.page().contains(s(R.string.account_state) + "|" + s(R.string.account_inactive)));
        // The link code and device id shown must be the ones ApiClient holds, in this order.
        assertTrue(tv.page().contains(s(R.string.account_link_code) + "|" + api.linkCode() + "|" + s(R.string.account_identifier) + "|" + api.deviceId()));
        assertTrue(tv.page().contains(s(R.string.account_tv_current)));
        assertTrue(tv.page().contains(s(R.string.account_status) + ":  "));

        tv.press(s(R.string.account_link_with_code));
        typeInAlert("482913");
        ok(android.R.id.button1);
        Tv.waitFor("linked", () -> tip().equals(s(R.string.account_link_ok)));
        Tv.waitFor("the customer", () -> tv.page().contains(s(R.string.account_customer) + "|Cliente Demo"));
        // Once linked, the page counts this TV as 1 of 3 allowed devices.
        assertTrue(tv.page().contains(s(R.string.account_devices_value, 1, 3)));

        // The customer's other TV, listed under "Mis teles" and taken off the account from here.
        otherTv("register", "{\"device_id\":\"tele-salon\",\"secret\":\"" + "s".repeat(32) + "\",\"device_name\":\"Tele del salón\"}");
        otherTv("link", "{\"device_id\":\"tele-salon\",\"code\":\"482913\"}");
        tv.press(s(R.string.account_my_tvs));
        Tv.waitFor("the TVs", () -> tv.page().contains("Tele del salón"));
        tv.press("Tele del salón");
        // Pressing the listed TV brings a confirmation, and button1 confirms the removal.
        ok(android.R.id.button1);
        Tv.waitFor("removed", () -> tip().equals(s(R.string.account_tv_removed)));
        // After removal the list is fetched again and holds only this TV.
        Tv.waitFor("the list again", () -> tv.page().contains(s(R.string.account_tv_current)) && !tv.page().contains("Tele del salón"));
    }

    @Test public void helpAndAboutShowVersionPortalStatusAndExportTheLog() throws Exception {
        startUnlinked();
        tv.keys("BACK");
        profilePage(2);
        // The help page shows the PIN hint with 0000.
        assertTrue(tv.page(), tv.page().startsWith(s(R.string.help_title)) && tv.page().contains(s(R.string.msg_pin_hint, "0000")));
        // One down from help reaches "Acerca de".
        tv.keys("DPAD_DOWN", "ENTER");
        assertTrue(tv.page(), tv.page().contains(s(R.string.about_version) + "|1.0.1"));
        Tv.waitFor("the portal's status", () -> tv.page().contains(s(R.string.about_status) + "|" + s(R.string.about_ok)));
        tv.press(s(R.string.about_export));
        // The export writes tvgo-log.txt into the app's external files directory, and the tip
        // names its absolute path.
        File log = new File(a.getExternalFilesDir(null), "tvgo-log.txt");
        assertEquals(s(R.string.about_export_ok, log.getAbsolutePath()), tip());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("canales en vivo: 8"));
    }

    @Test public void activationByQrCodeLinksTheTv() throws Exception {
        startUnlinked();
        // Right after startUnlinked the top window is the activation dialog.
        View d = top();
        String code = ((TextView) d.findViewById(R.id.act_code)).getText().toString();
        ImageView qr = d.findViewById(R.id.act_qr);
        // The QR bitmap appears some time after the dialog, so the test waits for it.
        Tv.waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // ZXing decodes the dialog's ARGB pixels back into the address the QR holds.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // The address carries the same code the dialog shows as text.
        assertEquals("https://api.console.example/cuenta?codigo=" + code, url);
        // The phone opens the address; the TV's polling sees the link.
        HttpURLConnection phone = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, phone.getResponseCode());
        phone.getInputStream().close();
        Tv.waitFor("the TV linked", () -> Tv.screen().contains(s(R.string.act_linked_title)));
        // ENTER dismisses the "linked" dialog before zapping.
        tv.keys("ENTER");
        zapToTheNotice();
    }

    @Test public void aFailedActivationStartIsTriedAgainWithTheButton() throws Exception {
        startUnlinked();
        tv.keys("BACK");   // "Más tarde"
        // The console no longer knows the TV's token: the next session start fails.
        a.getSharedPreferences("tvgo_console", 0).edit().putString("device_token", "olvidado")
                .putLong("device_token_exp", System.currentTimeMillis() + 86_400_000L).commit();
        tv.keys("CHANNEL_UP");
        Tv.waitFor("the error", () -> Tv.screen().contains(s(R.string.act_error)));
        // The retry button must start over and show a fresh six-character code.
        ok(R.id.act_check);
        Tv.waitFor("a new code", () -> Tv.screen().contains(s(R.string.act_waiting)));
        assertEquals(6, ((TextView) top().findViewById(R.id.act_code)).getText().length());
    }

    @Test public void emailSignInChecksTheAddressAndTheMailedCode() throws Exception {
        startUnlinked();
        ok(R.id.act_email);
        // "demo@" is refused at once, without waiting for any server reply.
        type(R.id.onb_email, "demo@");
        ok(R.id.onb_primary);
        assertTrue(Tv.screen(), Tv.screen().contains(s(R.string.onb_email_invalid)));
        // Spaces and capitals are accepted; the code step names the address trimmed and
        // lower-cased.
        type(R.id.onb_email, " Demo@TvGo.example ");
        ok(R.id.onb_primary);
        Tv.waitFor("the code step", () -> Tv.screen().contains(s(R.string.onb_existing_msg, "demo@tvgo.example")));
        String mailed = tv.standIn.mailedCode("demo@tvgo.example");
        // The wrong code is picked so that it never equals the mailed one: 111111 if the mailed
        // code is 000000, otherwise 000000.
        type(R.id.onb_code, mailed.equals("000000") ? "111111" : "000000");
        ok(R.id.onb_primary);
        Tv.waitFor("the refusal", () -> Tv.screen().contains("Código incorrecto"));
        type(R.id.onb_code, mailed);
        ok(R.id.onb_primary);
        Tv.waitFor("the account", () -> Tv.screen().contains(s(R.string.onb_done_title)));
        ok(R.id.onb_primary);
        zapToTheNotice();
    }

    @Test public void backOnTheCreatedAccountFinishesTheSignUp() throws Exception {
        startUnlinked();
        ok(R.id.act_email);
        type(R.id.onb_email, "nueva@tvgo.example");
        ok(R.id.onb_primary);
        Tv.waitFor("the code step", () -> Tv.screen().contains(s(R.string.onb_new_msg, "nueva@tvgo.example")));
        type(R.id.onb_code, tv.standIn.mailedCode("nueva@tvgo.example"));
        ok(R.id.onb_primary);
        Tv.waitFor("the account", () -> Tv.screen().contains(s(R.string.onb_done_title)));
        // Back as "Empezar a ver": the sign-up is over, not back at its email step.
        tv.keys("BACK");
        // After BACK, neither the intro nor the finished-account screen may be showing.
        assertFalse(Tv.screen(), Tv.screen().contains(s(R.string.onb_intro)) || Tv.screen().contains(s(R.string.onb_done_title)));
    }

    @Test public void linkCodeEntryTakesOnlyTheAccountsCode() throws Exception {
        startUnlinked();
        ok(R.id.act_email);
        // The secondary button of the sign-in screen opens code entry in an AlertDialog.
        ok(R.id.onb_secondary);
        // Four digits are refused locally, at once, with link_bad_code.
        typeInAlert("4829");
        ok(android.R.id.button1);
        assertEquals(s(R.string.link_bad_code), tip());
        // Six digits that aren't the account's code get past that check and are refused by the
        // console, so the test waits.
        typeInAlert("000000");
        ok(android.R.id.button1);
        Tv.waitFor("the refusal", () -> tip().equals(s(R.string.account_link_fail)));
        typeInAlert("482913");
        ok(android.R.id.button1);
        Tv.waitFor("the link", () -> tip().equals(s(R.string.link_done)));
        zapToTheNotice();
    }

    @Test public void syncBringsWhatTheConsoleHolds() throws Exception {
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen();
        // What the console holds for the profile: a film half seen and a favourite channel.
        ApiClient api = ApiClient.get(tv.app);
        api.setProfiles(new Profiles(tv.app));
        // Position 1_800_000 ms and duration 5_400_000 ms are expected back as 1800 and 5400
        // seconds.
        api.saveProgress("p1", "vod", "m2", null, 0, 0, 1_800_000, 5_400_000, false, "Verano en Valparaíso", "", "movie");
        api.addFavorite("p1", "channel", "ch3");
        a = tv.subscriptionChecked().start();
        // The tip reports the number of changes the sync applied, here 3.
        Tv.waitFor("the sync", () -> tip().equals(s(R.string.msg_sync_done, 3)));
        SharedPreferences sp = a.getSharedPreferences("tvgo", 0);
        assertEquals(1800, sp.getInt("p1_vod_prog_m2", 0));
        assertEquals(5400, sp.getInt("p1_vod_dur_m2", 0));
        // The half-seen film lands in the continue-watching set and the channel in the favourites
        // set.
        assertEquals(new HashSet<>(Arrays.asList("m2")), sp.getStringSet("p1_milista_cw", null));
        assertEquals(new HashSet<>(Arrays.asList("ch3")), sp.getStringSet("p1_favs", null));
    }

    @Test public void pagesSayWhenTheServersCantBeReached() throws Exception {
        tv = new Tv().profiles(Tv.ONE_PROFILE).noticesSeen().signed();
        tv.standIn.stop();
        a = tv.start();
        profilePage(1);
        // The account page shows "-" for the user and an error for the TV list.
        Tv.waitFor("the errors", () -> tv.page().contains(s(R.string.account_tvs_error)) && tv.page().contains(s(R.string.account_user) + ":  -"));
        assertTrue(tv.page(), tv.page().contains(s(R.string.account_check_failed) + "|" + s(R.string.account_retry)));
        // Two downs from the account entry reach the about entry, which helpAndAbout reaches with
        // one down from help.
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "ENTER");
        Tv.waitFor("the portal's status", () -> tv.page().contains(s(R.string.about_status) + "|" + s(R.string.about_offline)));
    }

    @Test public void subscriptionGateRules() throws Exception {
        tv = new Tv();
        ApiClient api = ApiClient.get(tv.app);
        SharedPreferences console = tv.app.getSharedPreferences("tvgo_console", 0);
        long now = System.currentTimeMillis();
        // Each row pairs the stored subscription JSON with the expected subscriptionProblem(); 8
        // days back is 8 × 86_400_000 ms, beyond the 7-day limit.
        String[][] cases = {
                { null, "sin_comprobar" },                                                  // never checked
                { "{\"active\":false}", "sin_suscripcion" },
                { "{\"active\":false,\"reason\":\"vencida\"}", "vencida" },
                { "{\"active\":true}", "sin_comprobar" },                                   // no check time
                { "{\"active\":true,\"_checked\":" + (now - 8 * 86_400_000L) + "}", "sin_comprobar" },   // older than 7 days
                { "{\"active\":true,\"_checked\":" + now + ",\"grace_days_left\":-2}", "" },
        };
        for (String[] c : cases) {
            // Putting null removes the key, which is how the never-checked case is set up.
            console.edit().putString("subscription", c[0]).commit();
            // String.valueOf keeps the failure message readable when the stored value is null.
            assertEquals(String.valueOf(c[0]), c[1], api.subscriptionProblem());
        }
        // The last stored row has grace_days_left -2, yet the grace days read back as 0.
        assertEquals(0, api.subscriptionGraceDays());
    }

    @Test public void syncMergeRules() throws Exception {
        // p2 and p3 differ only by letter case, so a server name "Leo" matches two local profiles.
        tv = new Tv().profiles("[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0},"
                + "{\"id\":\"p2\",\"name\":\"Leo\",\"avatar\":\"L\",\"type\":0},{\"id\":\"p3\",\"name\":\"leo\",\"avatar\":\"L\",\"type\":0}]");
        SharedPreferences sp = tv.app.getSharedPreferences("tvgo", 0);
        long localTs = System.currentTimeMillis();
        // Local state: progress for m2 (500, with meta stamped now) and m3 (700), both in
        // continue-watching, plus ch5 as a favourite.
        sp.edit().putInt("p1_vod_prog_m2", 500).putString("p1_cw_meta_m2", "{\"n\":\"Dos\",\"ts\":" + localTs + "}")
                .putInt("p1_vod_prog_m3", 700).putStringSet("p1_milista_cw", new HashSet<>(Arrays.asList("m2", "m3")))
                .putStringSet("p1_favs", new HashSet<>(Arrays.asList("ch5"))).commit();
        Profiles ps = new Profiles(tv.app);
        // The Host hands the controller this test's ApiClient, prefs and profiles; the sync
        // callbacks are left empty.
        SyncController sync = new SyncController(new SyncController.Host() {
            @Override public ApiClient api() { return ApiClient.get(tv.app); }
            @Override public SharedPreferences prefs() { return sp; }
            @Override public Profiles profiles() { return ps; }
            @Override public void onSynced(int changes) { }
            @Override public void log(String line) { }
        });
        // Server profile s1 "ANA" matches Ana regardless of case; s2's rows have no single local
        // profile.
        int touched = sync.merge(new JSONObject("{\"profiles\":[{\"id\":\"s1\",\"name\":\"ANA\"},{\"id\":\"s2\",\"name\":\"Leo\"}],"
                + "\"progress\":["
                + "{\"profile_id\":\"s1\",\"content_id\":\"m1\",\"position_ms\":90500,\"duration_ms\":5400000,\"updated_at\":\"2030-01-01T00:00:00Z\",\"title\":\"Uno\"},"
                + "{\"profile_id\":\"s1\",\"content_id\":\"m2\",\"position_ms\":9000,\"duration_ms\":5400000,\"updated_at\":\"2020-01-01T00:00:00Z\"},"
                + "{\"profile_id\":\"s1\",\"content_id\":\"m3\",\"completed\":true},"
                + "{\"profile_id\":\"s2\",\"content_id\":\"m4\",\"position_ms\":9000,\"duration_ms\":5400000}],"
                + "\"favorites\":[{\"profile_id\":\"s1\",\"content_id\":\"ch3\",\"content_type\":\"channel\"},"
                + "{\"profile_id\":\"s1\",\"content_id\":\"m9\"},"
                + "{\"profile_id\":\"s1\",\"content_id\":\"ch5\",\"content_type\":\"live\",\"deleted\":true}]}"));
        // "ANA" is Ana's alone and is remembered; two local profiles answer to "Leo", so s2 is left out.
        assertEquals("s1", sp.getString("srv_pf_p1", ""));
        assertFalse(sp.contains("p2_vod_prog_m4") || sp.contains("p3_vod_prog_m4"));
        // 90500 ms is stored as 90 seconds, the fraction dropped.
        assertEquals(90, sp.getInt("p1_vod_prog_m1", 0));
        assertEquals("Uno", new JSONObject(sp.getString("p1_cw_meta_m1", "")).getString("n"));
        assertEquals("an older row doesn't overwrite", 500, sp.getInt("p1_vod_prog_m2", 0));
        // m3, marked completed, loses its progress and its continue-watching entry.
        assertFalse("a finished title leaves", sp.contains("p1_vod_prog_m3"));
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2")), sp.getStringSet("p1_milista_cw", null));
        // ch3 is added as a channel favourite and ch5 (type "live", deleted) is removed; m9, with
        // no type, goes to p1_milista.
        assertEquals(new HashSet<>(Arrays.asList("ch3")), sp.getStringSet("p1_favs", null));
        assertEquals(new HashSet<>(Arrays.asList("m9")), sp.getStringSet("p1_milista", null));
        // merge reports 6 changes for this input.
        assertEquals(6, touched);
    }
}
