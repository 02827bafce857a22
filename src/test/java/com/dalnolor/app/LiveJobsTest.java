package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The live jobs of issue 11 through MainActivity as the start command runs it (run under
 *  flock /tmp/tvgo-443.lock): start, watching, the guide, category filters, favourites and
 *  blocks, parental PIN and kids mode, the sleep guard, the background EPG refresh and the
 *  program sheet; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class LiveJobsTest {
    private static final String KIDS_AND_ADULT = "[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0},"
            + "{\"id\":\"p2\",\"name\":\"Leo\",\"avatar\":\"L\",\"type\":2}]";
    private Tv tv;
    private MainActivity a;

    @After public void down() { if (tv != null) tv.stop(); }

    /** A paid TV with the signature, as after onboarding; the app started and its channels in. */
    private MainActivity paidTv(Tv t) throws Exception {
        // Notices, signature and payment are set before start so onboarding's gates are already
        // passed.
        tv = t.noticesSeen().signed().paid();
        a = tv.start();
        // The live list fills asynchronously after start.
        Tv.waitFor("channels", () -> !a.live.isEmpty());
        return a;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private void waitText(int id, String want) throws Exception {
        Tv.waitFor(want, () -> a.findViewById(id) != null && want.equals(text(id)));
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private RecyclerView cats() throws Exception {
        RecyclerView cats = a.findViewById(R.id.guide_cats);
        // More than four category rows must be laid out before any is picked.
        Tv.waitFor("categories", () -> cats.getChildCount() > 4);
        return cats;
    }

    /** Picks the guide's category row with this name. */
    private void pickCategory(String name) throws Exception {
        RecyclerView cats = cats();
        for (int i = 0; i < cats.getChildCount(); i++)
            if (Tv.texts(cats.getChildAt(i)).equals(name + "|")) { cats.getChildAt(i).performClick(); AppLauncher.pass(0.1); return; }
        throw new AssertionError("no category " + name + " in " + Tv.texts(cats));
    }

    private String codes() {
        StringBuilder b = new StringBuilder();
        for (Catalog.Item it : a.live) b.append(it.code).append(' ');
        // trim drops the last space, and an empty list gives "".
        return b.toString().trim();
    }

    @Test public void firstStartRunsTheWizardThenResumesTheChannel() throws Exception {
        tv = new Tv().noticesSeen().signed().paid();
        a = tv.start();
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        Tv.waitFor("wizard", () -> Tv.screen().contains("Paso 1 de 4"));
        assertEquals(View.GONE, a.splash.getVisibility());
        tv.keys("ENTER", "ENTER", "ENTER");
        // Three ENTERs move from step 1 to step 4.
        assertTrue(Tv.screen().contains("Paso 4 de 4"));
        tv.keys("ENTER");
        Tv.waitFor("resume channel", () -> a.findViewById(R.id.onboarding).getVisibility() == View.GONE
                && "Noticias 24".equals(text(R.id.ban_name)));
        // "Yo" (adult, now active) and the kids profile beside it.
        assertEquals(2, a.profiles.list().size());
        assertEquals("Yo", a.profiles.active().name);
        assertEquals(2, a.profiles.list().get(1).type);
        // 0.6 s is past the 500 ms throttle, so the key below is not dropped.
        AppLauncher.pass(0.6);   // one zap per 500 ms
        tv.keys("CHANNEL_UP");
        assertEquals("Canal Andino", text(R.id.ban_name));

        // The next start goes straight to the channel last watched, the one before it kept.
        MainActivity next = tv.start();
        Tv.waitFor("resumed", () -> "Canal Andino".equals(((TextView) next.findViewById(R.id.ban_name)).getText().toString()));
        tv.keys("LAST_CHANNEL");
        assertEquals("Noticias 24", ((TextView) next.findViewById(R.id.ban_name)).getText().toString());
    }

    @Test public void aLicensedChannelPlaysAfterTheRetry() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        // The portal issues no licence: the resume channel asks to retry.
        Tv.waitFor("retry", () -> a.findViewById(R.id.ban_retry).getVisibility() == View.VISIBLE);
        assertEquals("Noticias 24", text(R.id.ban_name));
        assertEquals(a.getString(R.string.live_no_response), text(R.id.live_load_txt));

        // Behind the licence check: the channel's signed URL is refused by the CDN, its
        // alternative is served.
        Catalog.Item ch = a.live.get(0);
        // The channel's media and one "license" alternative are replaced before the retry.
        ch.media = "https://localhost/live/ch1/index.m3u8?expires=4102444800&sig=0f3a";
        ch.alts = new JSONArray().put(new JSONObject().put("license", "https://localhost/hls/radio/r1/index.m3u8"));
        a.findViewById(R.id.ban_retry).performClick();
        Tv.waitFor("playing", () -> a.engine.isPlaying() && a.findViewById(R.id.live_load).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.ban_retry).getVisibility());
        assertFalse(text(R.id.ban_status).startsWith("Reconectando"));
    }

    @Test public void guideShowsNowNextAndTheDetailOfTheFocusedChannel() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        tv.keys("GUIDE");
        Tv.waitFor("row focus", () -> a.getCurrentFocus() != null && a.getCurrentFocus().getParent() == a.findViewById(R.id.guide_strip));
        waitText(R.id.gd_name, "Noticias 24");
        assertEquals("Canal 1", text(R.id.gd_num));
        assertEquals(a.getString(R.string.watch_watching), text(R.id.gd_watch));
        Tv.waitFor("now/next", () -> text(R.id.gd_now).startsWith("Ahora: ") && text(R.id.gd_next).startsWith("Después: "));
        // substring(7) drops the 7 chars of "Ahora: " and substring(9) the 9 chars of "Después: ",
        // leaving the bare titles.
        assertFollows(text(R.id.gd_now).substring(7), text(R.id.gd_next).substring(9),
                "Informe Matinal", "Edición Central", "Mundo Hoy", "Economía al Día");
        // The row shows the same programme, then what follows and when.
        String row = Tv.texts(((RecyclerView) a.findViewById(R.id.guide_strip)).getChildAt(0));
        // The row carries the current title, then the next one after a colon, each closed by "|".
        assertTrue(row, row.contains(text(R.id.gd_now).substring(7) + "|") && row.contains(": " + text(R.id.gd_next).substring(9) + "|"));

        tv.keys("DPAD_DOWN");
        waitText(R.id.gd_name, "Canal Andino");
        assertEquals(a.getString(R.string.watch_watch_now), text(R.id.gd_watch));
        Tv.waitFor("now of channel 2", () -> text(R.id.gd_now).startsWith("Ahora: "));
        // OK on the row tunes it; the guide stays open on it.
        tv.keys("ENTER");
        assertEquals(a.getString(R.string.watch_watching), text(R.id.gd_watch));
        tv.keys("BACK");
        assertEquals("Canal Andino", text(R.id.ban_name));
    }

    private static void assertFollows(String now, String next, String... shows) {
        int i = Arrays.asList(shows).indexOf(now);
        assertTrue(now, i >= 0);
        // The schedule wraps, so the show after "Economía al Día" is "Informe Matinal" again.
        assertEquals(shows[(i + 1) % shows.length], next);
    }

    @Test public void categoryFiltersRecentsAdultsAndRadio() throws Exception {
        Tv t = new Tv().profiles(Tv.ONE_PROFILE);
        // Written before start, so the "Adultos" category appears and 2468 is the PIN it asks for.
        t.app.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit().putBoolean("pf_adult", true).putString("kids_pin", "2468").commit();
        paidTv(t);
        waitText(R.id.ban_name, "Noticias 24");
        AppLauncher.pass(0.6);
        tv.keys("CHANNEL_UP");
        tv.keys("GUIDE");
        pickCategory("Recientes");
        // Most recent first: ch2 was tuned after ch1.
        assertEquals("ch2 ch1", codes());

        // The adult channels come only with the PIN.
        pickCategory("Adultos");
        assertTrue(Tv.screen().contains(a.getString(R.string.parental_adult_ask_title)));
        tv.keys("2", "4", "6", "8");
        Tv.waitFor("adult channels", () -> "ch90".equals(codes()));

        pickCategory("Radio");
        assertEquals(3, a.live.size());
        ((RecyclerView) a.findViewById(R.id.guide_strip)).getChildAt(1).performClick();
        waitText(R.id.radio_state, "En vivo");
        assertEquals("Onda Sur", text(R.id.radio_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.radio_panel).getVisibility());
        // The equaliser animation runs only while the station plays.
        assertTrue(((ValueAnimator) ReflectionHelpers.getField(a.findViewById(R.id.radio_eq), "anim")).isRunning());
    }

    @Test public void favouriteAndBlockedChannels() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        waitText(R.id.ban_name, "Noticias 24");
        tv.keys("BOOKMARK");
        assertTrue(Tv.screen().contains(a.getString(R.string.msg_added_to_favorites)));
        tv.keys("GUIDE");
        pickCategory("Favoritos");
        assertEquals("ch1", codes());
        assertEquals(a.getString(R.string.guide_fav_on), text(R.id.gd_fav));

        // A long press on a row blocks the channel: zapping passes it by.
        pickCategory("Todos");
        RecyclerView strip = a.findViewById(R.id.guide_strip);
        Tv.waitFor("rows", () -> strip.getChildCount() > 2);
        strip.getChildAt(1).performLongClick();
        AppLauncher.pass(0.2);
        tv.keys("ENTER");   // "Bloquear canal"
        assertTrue(Tv.screen().contains("Canal Andino: bloqueado"));
        tv.keys("BACK");
        AppLauncher.pass(0.6);
        tv.keys("CHANNEL_UP");
        assertEquals("Deportes Uno", text(R.id.ban_name));
    }

    @Test public void kidsModeAndLeavingItWithThePin() throws Exception {
        Tv t = new Tv().profiles(KIDS_AND_ADULT);
        // Index 1 makes Leo, the type 2 profile, active at start.
        t.app.getSharedPreferences("tvgo_profiles", Context.MODE_PRIVATE).edit().putInt("active", 1).commit();
        paidTv(t);
        // Only the kids channel, no radio, and the menu without films, series and anime.
        waitText(R.id.ban_name, "Peques Junior");
        assertEquals("ch5", codes());
        assertEquals(View.GONE, a.findViewById(R.id.menu_movies).getVisibility());
        tv.keys("GUIDE");
        assertFalse(Tv.texts(cats()), Tv.texts(cats()).contains("Radio|"));
        tv.keys("BACK");

        // Leaving the kids profile asks for the PIN (the default one while none was chosen).
        a.findViewById(R.id.menu_avatar).performClick();
        AppLauncher.pass(0.1);
        ((ViewGroup) a.findViewById(R.id.pmenu_profiles)).getChildAt(0).performClick();   // "Ana"
        AppLauncher.pass(0.1);
        assertTrue(Tv.screen(), Tv.screen().contains(a.getString(R.string.profile_switch_kids_title)));
        tv.keys("1", "2", "3", "4");
        Tv.waitFor("wrong pin", () -> Tv.screen().contains(a.getString(R.string.msg_pin_wrong, 1)));
        // A wrong PIN leaves the kids profile active.
        assertEquals("Leo", a.profiles.active().name);
        tv.keys("0", "0", "0", "0");
        Tv.waitFor("adult profile", () -> "Ana".equals(a.profiles.active().name));
        // The adult profile sees all eight channels again.
        assertEquals(8, a.live.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_movies).getVisibility());
        tv.keys("GUIDE");
        Tv.waitFor("radio row", () -> Tv.texts(a.findViewById(R.id.guide_cats)).contains("Radio|"));
    }

    @Test public void sleepGuardWarnsThenClosesTheApp() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        Object guard = ReflectionHelpers.getField(a, "sleepGuard");
        // Behind the wall clock the guard reads: 3 h 55 min without a key.
        ReflectionHelpers.setField(guard, "lastActivity", System.currentTimeMillis() - 235 * 60_000L);
        idle(61_000);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warn.isShowing());
        assertEquals(a.getString(R.string.sleep_title), shadowOf(warn).getTitle().toString());
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the warning counts as activity, so another minute does not close the app.
        idle(61_000);
        assertFalse(a.isFinishing());

        // Four hours: the app closes, with no further warning.
        ReflectionHelpers.setField(guard, "lastActivity", System.currentTimeMillis() - 4 * 3600_000L);
        idle(61_000);
        assertTrue(a.isFinishing());
    }

    @Test public void backgroundEpgRefreshRenewsAStaleGuide() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        WorkManager wm = WorkManager.getInstance(a);
        Tv.waitFor("scheduled", () -> {
            try { return !wm.getWorkInfosForUniqueWork(EngineController.EPG_WORK).get().isEmpty(); }
            catch (Exception e) { return false; }
        });
        WorkInfo work = wm.getWorkInfosForUniqueWork(EngineController.EPG_WORK).get().get(0);
        EpgClient epg = EpgClient.get();
        File cache = new File(a.getFilesDir(), "epg_cache.json");
        // Waits for the first load to finish so it cannot overwrite the stale state set below.
        Tv.waitFor("guide", () -> epg.lookup("Deportes Dos") != null && cache.exists() && !(Boolean) ReflectionHelpers.getField(epg, "loading"));

        // Six hours on (behind the wall clock EpgClient reads) the guide has gone stale.
        ReflectionHelpers.setField(epg, "loadedAt", System.currentTimeMillis() - 7 * 3600_000L);
        // The programmes are emptied and the cache deleted, so a lookup can only succeed after the
        // worker reloads the guide.
        ReflectionHelpers.setField(epg, "progs", new HashMap<>());
        cache.delete();
        // The periodic work runs.
        WorkerParameters p = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(), new WorkerParameters.RuntimeExtras(),
                0, 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new EpgRefreshWorker(a, p).doWork());
        EpgClient.Prog[] now = epg.lookup("Deportes Dos");
        assertTrue(Arrays.asList("Básquet Liga", "Motor Total", "Polideportivo", "Goles de la Fecha").contains(now[0].title));
        assertTrue(cache.exists());
    }

    @Test public void aRefreshWithEveryFeedDownKeepsTheGuideAndBacksOff() throws Exception {
        tv = new Tv();
        EpgClient.init();
        EpgClient epg = EpgClient.get();
        epg.setWanted(java.util.Collections.singleton("Deportes Dos"));
        epg.refresh(null);
        String now = epg.lookup("Deportes Dos")[0].title;
        // Seven hours on the guide is stale, and the network is down: every feed fails.
        ReflectionHelpers.setField(epg, "loadedAt", System.currentTimeMillis() - 7 * 3600_000L);
        tv.standIn.stop();
        epg.refresh(null);
        // A refresh with all feeds failing leaves the last guide in place.
        assertEquals(now, epg.lookup("Deportes Dos")[0].title);
        // A future nextRetryAt shows the client backed off instead of retrying at once.
        assertTrue(System.currentTimeMillis() < (Long) ReflectionHelpers.getField(epg, "nextRetryAt"));
    }

    @Test public void programSheetOfAChannelOutsideTheCategory() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        tv.keys("GUIDE");
        pickCategory("Deportes");
        Tv.waitFor("sports", () -> "ch3 ch4".equals(codes()));
        // Another app on the TV asks for channel 7 (SET_AUTH with its code).
        tv.app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH").putExtra("auth", Tv.AUTH).putExtra("code", "ch7"));
        Tv.waitFor("sheet", () -> Tv.screen().contains("[Reproducir]"));
        String sheet = Tv.screen();
        // ch7 is outside the Deportes filter, yet its sheet still opens.
        assertTrue(sheet, sheet.contains("Series Plus | TV en vivo | Sin licencia | Series de estreno."));
        tv.keys("ENTER");
        Tv.waitFor("tuned", () -> "Series Plus".equals(text(R.id.ban_name)));
        assertFalse(Tv.screen().contains("Reproducir"));
        // Tuning it drops the category filter, and the full list of eight comes back.
        assertEquals(8, a.live.size());
    }

    // ───── the rules those jobs rest on ─────

    private int retries() { return (Integer) ReflectionHelpers.getField(a, "liveRetryN"); }

    /** Waits past the retry's delay: not before {@code ms} (less the wait's own slack), then it comes. */
    private void retryAfter(long ms, int attempt) throws Exception {
        // Idles to 400 ms short of the expected delay and checks the attempt has not come yet,
        // then 800 ms more so it must have come. This gives a window of ±400 ms. For
        // retryAfter(8_000, 3), nothing new by 7.6 s and attempt 3 by 8.4 s.
        idle(ms - 400);
        assertEquals(attempt - 1, retries());
        idle(800);
        Tv.waitFor("attempt " + attempt, () -> retries() == attempt);
    }

    @Test public void retriesBackOffAndAStationThatFailsTwiceIsSkipped() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        Tv.waitFor("first failure", () -> retries() == 1);
        // Attempt 1 is the failure at start, so the delays run 2.5 s, 8 s, 8 s, then 30 s between
        // attempts 4 and 5.
        retryAfter(2_500, 2);    // the first retry comes soon,
        retryAfter(8_000, 3);    // the next ones 8 s apart,
        retryAfter(8_000, 4);
        retryAfter(30_000, 5);   // from the fourth on every 30 s

        // A station that fails twice leaves the list; the next one plays.
        ((Map<Integer, Catalog.Item>) ReflectionHelpers.getField(a, "radioByNumber")).get(9002).media =
                "https://localhost/hls/radio/r9/index.m3u8";
        tv.keys("9", "0", "0", "2");
        idle(300);
        // Tuning 9002 fails once, and the panel stays on Onda Sur.
        Tv.waitFor("station fails", () -> retries() == 1 && "Onda Sur".equals(text(R.id.radio_name)));
        // Idling past the 2.5 s first retry lets the station fail a second time, which takes it
        // out of the radio list.
        idle(2_600);
        Tv.waitFor("next station", () -> "Clásica 99".equals(text(R.id.radio_name)) && "En vivo".equals(text(R.id.radio_state)));
        // radio:2 is gone from the live list and the stations on either side of it remain.
        assertEquals("radio:1 radio:3", codes());
        // The same number typed again no longer maps to any station.
        tv.keys("9", "0", "0", "2");
        idle(300);
        assertTrue(Tv.screen().contains(a.getString(R.string.msg_channel_not_found)));
    }

    @Test public void zapWrapsIsThrottledAndTypedNumbersWaitWhileTheyCanGrow() throws Exception {
        paidTv(new Tv().profiles(Tv.ONE_PROFILE));
        waitText(R.id.ban_name, "Noticias 24");
        AppLauncher.pass(0.6);
        // The 600 ms before lets the first CHANNEL_DOWN through. Going down from channel 1 wraps
        // to the last channel.
        tv.keys("CHANNEL_DOWN", "CHANNEL_DOWN");   // the second within 500 ms is dropped
        assertEquals("Música Latina", text(R.id.ban_name));

        // "9" may still become 9001 (a station): it waits; "4" can't grow: it tunes at once.
        tv.keys("9");
        // After 600 ms "9" still shows because it could still grow into 9001.
        idle(600);
        assertEquals("9", text(R.id.num_display));
        // By 1.7 s in all the wait is over, and a lone 9 matches no channel.
        idle(1_100);
        assertEquals(View.GONE, a.findViewById(R.id.num_display).getVisibility());
        assertTrue(Tv.screen().contains(a.getString(R.string.msg_channel_not_found)));
        tv.keys("4");
        // A single "4" tunes within 300 ms because no longer number starts with it.
        idle(300);
        assertEquals("Deportes Dos", text(R.id.ban_name));
        // Ten digits are too many for any number: no channel, and the app goes on.
        tv.keys("9", "9", "9", "9", "9", "9", "9", "9", "9", "9");
        // Ten digits must not overflow into some channel number, so the display clears and the
        // current channel stays.
        idle(400);
        assertEquals(View.GONE, a.findViewById(R.id.num_display).getVisibility());
        assertEquals("Deportes Dos", text(R.id.ban_name));

        // Blocked for 30 min, a channel is passed by; once that time is over it is reached again.
        tv.keys("GUIDE");
        RecyclerView strip = a.findViewById(R.id.guide_strip);
        Tv.waitFor("rows", () -> strip.findViewHolderForAdapterPosition(4) != null);
        strip.findViewHolderForAdapterPosition(4).itemView.performLongClick();   // Peques Junior
        AppLauncher.pass(0.2);
        tv.keys("DPAD_DOWN", "ENTER");   // "Bloquear durante…"
        AppLauncher.pass(0.2);
        tv.keys("ENTER");                // 30 min
        tv.keys("BACK");
        AppLauncher.pass(0.6);
        tv.keys("CHANNEL_UP");
        // From Deportes Dos, CHANNEL_UP passes over the blocked ch5.
        assertEquals("Cine Clásico", text(R.id.ban_name));
        String key = a.pk("blockedUntil") + "|ch5";
        assertTrue(a.getSharedPreferences("tvgo", 0).contains(key));
        // The block end is kept as a millisecond string. Setting it 1 ms in the past makes the
        // block over.
        a.getSharedPreferences("tvgo", 0).edit().putString(key, String.valueOf(System.currentTimeMillis() - 1)).commit();
        AppLauncher.pass(0.6);
        tv.keys("CHANNEL_DOWN");
        assertEquals("Peques Junior", text(R.id.ban_name));
        // An expired block entry is removed once the channel is reached.
        assertFalse(a.getSharedPreferences("tvgo", 0).contains(key));
    }

    @Test public void pinIsChosenTwiceLocksAfterFiveMistakesAndTheGuideForgetsAdults() throws Exception {
        Tv t = new Tv().profiles(Tv.ONE_PROFILE);
        t.app.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit().putBoolean("pf_adult", true).commit();
        paidTv(t);
        tv.keys("GUIDE");
        // No PIN yet: it is chosen, and must be typed the same twice.
        pickCategory("Adultos");
        assertTrue(Tv.screen().contains(a.getString(R.string.pin_choose_title)));
        tv.keys("1", "3", "5", "7");
        idle(200);
        tv.keys("7", "5", "3", "1");
        idle(200);
        assertTrue(Tv.screen().contains(a.getString(R.string.pin_mismatch)));
        tv.keys("1", "3", "5", "7");
        idle(200);
        tv.keys("1", "3", "5", "7");
        Tv.waitFor("adult channels", () -> "ch90".equals(codes()));
        assertEquals("1357", a.getSharedPreferences("tvgo", 0).getString("kids_pin", ""));

        // Reopened, the guide is back on all channels and asks the PIN again; five wrong ones lock it.
        tv.keys("BACK", "GUIDE");
        // Reopening the guide resets the list to all channels before any PIN.
        assertEquals(8, a.live.size());
        // Five wrong PINs in a row.
        for (int i = 1; i <= 5; i++) {
            tv.keys("0", "0", "0", "0");
            idle(200);
        }
        assertTrue(Tv.screen().contains(a.getString(R.string.msg_pin_blocked)));
        // The failure count is persisted in preferences, not held only in the dialog.
        assertEquals(5, a.getSharedPreferences("tvgo", 0).getInt("pin_fail_total", 0));
        tv.keys("1", "3", "5", "7");   // ignored while locked
        // A correct PIN during the lock must not unlock the adult channels.
        idle(200);
        assertEquals(8, a.live.size());
        tv.keys("BACK");   // cancelled: all channels stay
        assertFalse(Tv.screen().contains(a.getString(R.string.msg_pin_blocked)));
        assertEquals(8, a.live.size());
    }

    @Test public void adultAndKidsChannelsAreToldByTheirNames() {
        assertTrue(Profiles.isAdultName("Canal Sexy"));
        // "Essex" holds "sex" inside a word, which must not count.
        assertFalse(Profiles.isAdultName("Essex Noticias"));   // a whole word only
        assertTrue(Profiles.isAdultCatName("Adultos +18"));
        assertFalse(Profiles.isAdultCatName("Deportes"));
        assertTrue(Profiles.kidsChannelOk("Peques Junior"));
        assertFalse(Profiles.kidsChannelOk("Noticias 24"));
        Catalog.Item flagged = new Catalog.Item("x", "Cine", "", "live", "");
        flagged.restricted = "1";   // the portal's own flag wins over the name
        assertTrue(Profiles.isAdultContent(flagged));
    }
}
