package com.dalnolor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import standin.StandIn;

/** PlayerEngine, LocalProxy and DohResolver against the stand-in (run under flock /tmp/tvgo-443.lock). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private StandIn standIn;
    private Activity activity;
    private PlayerEngine engine;
    private final Rec rec = new Rec();

    @Before public void setUp() throws Exception {
        standIn = StandIn.start();   // here, not in @BeforeClass: the sandbox's TLS provider must be in place
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new PlayerEngine(activity);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @After public void tearDown() {
        engine.release();
        standIn.stop();
    }

    /** Listener that records what the engine reports, in order. */
    static final class Rec implements PlayerEngine.Listener {
        final List<String> ev = new CopyOnWriteArrayList<>();
        @Override public void onStatus(String s, int code) { ev.add("status:" + s); }
        @Override public void onUrl(String url, String label) { ev.add("url:" + url); }
        @Override public void onError(String msg) { ev.add("error:" + msg); }
        @Override public void onCompleted() { ev.add("completed"); }
        boolean has(String e) { return ev.contains(e); }
        long count(String e) { return ev.stream().filter(e::equals).count(); }
    }

    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    @Test public void proxyServesRewrittenPlaylistAndSegmentFromStandIn() throws Exception {
        // The segment host is resolved through the stand-in's DoH route and reached by IP, keeping TLS.
        assertArrayEquals(new String[] {"127.0.0.1"}, DohResolver.resolve("localhost"));
        assertEquals(0, DohResolver.resolve("nadie.example").length);
        String up = "https://localhost/hls/vod/m1/720p.m3u8";
        String text = new String(get(up), StandardCharsets.UTF_8);
        LocalProxy px = new LocalProxy(up, HashMap::new, Files.createTempDirectory("hls").toFile());
        try {
            px.setPlaylist(PlayerEngine.absolutize(text, HttpUrl.get(up)).getBytes(StandardCharsets.UTF_8));
            String served = new String(get(px.playlistUrl()), StandardCharsets.UTF_8);
            String seg = "/seg?u=https%3A%2F%2Flocalhost%2Fhls%2Fvod%2Fm1%2F720p-0.ts";
            assertTrue(served, served.contains(seg + "\n"));
            assertTrue(served.contains("#EXT-X-ENDLIST"));
            byte[] ts = get("http://127.0.0.1:" + px.port() + seg);
            assertEquals(8 * 188, ts.length);
            assertEquals(0x47, ts[0]);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + px.port()
                    + "/seg?u=https%3A%2F%2Flocalhost%2Fotro.ts").openConnection();
            assertEquals(403, c.getResponseCode());
        } finally {
            px.shutdown();
        }
    }

    @Test public void radioTuneReachesEnVivoThroughTheProxy() throws Exception {
        Catalog.Item radio = new Catalog.Item("r1", "Radio Andes", "", "live", "https://localhost/hls/radio/r1/index.m3u8");
        radio.radio = true;
        engine.playRadio(radio, null, rec);
        assertEquals("status:Conectando…", rec.ev.get(0));
        await(() -> rec.has("status:En vivo"));
        assertTrue(rec.ev.toString(), rec.has("url:" + radio.media));
        assertTrue(engine.isPlaying());
        engine.stop();
        assertFalse(engine.isPlaying());
    }

    @Test public void licenceAndCdnFailuresMapToTheirMessages() throws Exception {
        // The stand-in portal issues no licence, and its CDN refuses every signed URL.
        Catalog.Item none = new Catalog.Item("ch1", "Noticias 24", "", "live", "");
        engine.play(none, null, rec);
        await(() -> rec.has("error:" + activity.getString(R.string.msg_no_license)));

        Rec refused = new Rec();
        Catalog.Item signed = new Catalog.Item("ch1", "Noticias 24", "", "live",
                "https://localhost/live/ch1/index.m3u8?expires=4102444800&sig=0f3a");
        signed.alts.put("https://localhost/live/ch1/backup.m3u8?expires=4102444800&sig=77c1");
        engine.play(signed, null, refused);
        await(() -> refused.has("error:" + activity.getString(R.string.engine_signature_rejected)));
        assertTrue(refused.ev.toString(), refused.has("status:Reconectando…"));
        assertFalse(refused.ev.toString(), refused.has("status:En vivo"));
    }

    @Test public void vodResumesSeeksAndCompletes() throws Exception {
        activity.getSharedPreferences("tvgo_portal", 0).edit().putString("auth", "demo:5f2b9c7e0d4a41e8b3c6a9d27e1f0b84").commit();
        Catalog.Item movie = new Catalog.Item("m1", "La Última Estación", "", "vod", "");
        movie.vodType = "1";
        engine.playVod(movie, "", "", 0, 30, null, rec);   // MainActivity passes the saved progress in seconds
        await(() -> rec.has("status:En vivo"));
        assertTrue(rec.ev.toString(), rec.has("url:https://localhost/hls/vod/m1/index.m3u8"));
        assertEquals(600_000, engine.durationMs());
        assertEquals(30_000, engine.positionMs());
        assertEquals(Arrays.asList("480p", "720p"), engine.vodQualities());   // the master list's variants
        assertEquals("720p", engine.vodQuality());
        engine.seekBy(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90_000, engine.positionMs());
        engine.setVodQuality("480p");   // restarts on that variant at the same position
        await(() -> rec.count("status:En vivo") == 2);
        assertEquals("480p", engine.vodQuality());
        assertEquals(90_000, engine.positionMs());
        engine.seekBy(-200_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engine.positionMs());
        engine.toggle();
        assertFalse(engine.isPlaying());
        engine.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(rec.ev.toString(), rec.has("completed"));

        // An episode plays from its own entry in the series detail.
        Rec ep = new Rec();
        Catalog.Item season = new Catalog.Item("s1t1", "El Faro - Temporada 1", "", "vod", "");
        season.vodType = "0";
        engine.setVodQualityPref("480p");
        engine.playVod(season, "s1t1-e2", "Marea alta", 2, 0, null, ep);
        await(() -> ep.has("status:En vivo"));
        assertEquals("480p", engine.vodQuality());
        assertTrue(ep.ev.toString(), ep.has("url:https://localhost/hls/vod/s1t1-e2/index.m3u8"));
    }

    /** The device's track list (what MediaPlayer reports through TrackInfo). */
    @Implements(MediaPlayer.class)
    public static class TrackShadow extends ShadowMediaPlayer {
        static MediaPlayer.TrackInfo[] tracks;
        static int audio, text;
        @Implementation protected MediaPlayer.TrackInfo[] getTrackInfo() { return tracks; }
        @Implementation protected int getSelectedTrack(int type) { return type == 2 ? audio : type == 3 ? text : -1; }
        @Implementation protected void selectTrack(int i) { if (tracks[i].getTrackType() == 2) audio = i; else text = i; }
        @Implementation protected void deselectTrack(int i) { if (i == text) text = -1; }
    }

    static MediaPlayer.TrackInfo track(int type, String lang) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_LANGUAGE, lang);
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
    }

    @Config(shadows = TrackShadow.class)
    @Test public void tracksAreListedAndSelected() throws Exception {
        TrackShadow.tracks = new MediaPlayer.TrackInfo[] {track(1, "und"), track(2, "spa"), track(2, "eng"), track(3, "spa"), track(2, "und")};
        TrackShadow.audio = 1;
        TrackShadow.text = -1;
        assertTrue(engine.trackDescs().isEmpty());   // nothing prepared yet
        Catalog.Item radio = new Catalog.Item("r2", "Onda Sur", "", "live", "https://localhost/hls/radio/r2/index.m3u8");
        engine.playRadio(radio, null, rec);
        await(() -> rec.has("status:En vivo"));
        List<PlayerEngine.TrackDesc> t = engine.trackDescs();
        assertEquals(4, t.size());   // the video track is left out
        assertEquals("spa", t.get(0).lang);
        assertTrue(t.get(0).selected);
        assertEquals(3, t.get(2).type);
        assertEquals(null, t.get(3).lang);   // "und" = unknown language
        engine.selectTrackDesc(t.get(1));
        engine.selectTrackDesc(t.get(2));
        t = engine.trackDescs();
        assertFalse(t.get(0).selected);
        assertTrue(t.get(1).selected && t.get(2).selected);
        engine.disableSubtitles();
        assertFalse(engine.trackDescs().get(2).selected);
    }

    // ───── through MainActivity's listeners ─────

    /** A paid device with the portal signature and one adult profile (as NavTest), then the app. */
    private MainActivity launchApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try { WorkManager.initialize(app, new Configuration.Builder().build()); } catch (IllegalStateException already) { }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0c1d9b2f4e68");
        app.getSharedPreferences("tvgo_profiles", Context.MODE_PRIVATE).edit()
                .putString("profiles", "[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0}]")
                .putInt("active", 0).commit();
        app.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit().putBoolean("first_run_done", true).commit();
        app.getSharedPreferences("tvgo_portal", Context.MODE_PRIVATE).edit().putString("auth", PortalTest.AUTH).commit();
        ApiClient api = ApiClient.get(app);
        standIn.markPaid(api.deviceId());
        api.refreshSubscriptionAsync();
        await(() -> api.subscriptionProblem().isEmpty());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> a.live.size() >= 8);
        return a;
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Config(qualifiers = "w1280dp-h720dp-land-television")
    @Test public void appTuneHitsTheLicenceCheckAndRadioGoesLive() throws Exception {
        MainActivity a = launchApp();
        // The start-up tune: no licence from the stand-in portal, so the first retry is armed.
        await(() -> a.findViewById(R.id.ban_retry).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.live_no_response), text(a, R.id.live_load_txt));
        // The deferred start-up work has put the guide refresh in WorkManager.
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork(EngineController.EPG_WORK).get(5, TimeUnit.SECONDS).size());

        await(() -> ((java.util.Map<?, ?>) ReflectionHelpers.getField(a, "radioByNumber")).size() == 3);   // radio.m3u read
        for (int k : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1}) key(a, k);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the typed number is tuned
        await(() -> "En vivo".equals(text(a, R.id.radio_state)));
        assertEquals("Radio Andes", text(a, R.id.radio_name));
        assertEquals(View.GONE, a.findViewById(R.id.ban_retry).getVisibility());
        assertTrue(a.engine.isPlaying());
    }

    @Config(qualifiers = "w1280dp-h720dp-land-television")
    @Test public void appVodResumesSeeksAndClosesWhenDone() throws Exception {
        MainActivity a = launchApp();
        a.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit().putInt(a.pk("vod_prog_m6"), 30).commit();
        Catalog.Item movie = new Catalog.Item("m6", "Cartas a Elena", "", "vod", "");
        movie.vodType = "1";
        ReflectionHelpers.callInstanceMethod(a, "playVod", ClassParameter.from(Catalog.Item.class, movie));
        await(() -> a.findViewById(R.id.vod_curtain).getVisibility() == View.GONE);   // "En vivo"
        assertEquals(View.GONE, a.findViewById(R.id.vod_loading).getVisibility());
        assertEquals(30_000, a.engine.positionMs());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        long pos = a.engine.positionMs();
        assertTrue("at " + pos, pos >= 40_000 && pos < 41_000);
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(a.engine.isPlaying());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // Completed: the film counts as watched and the player closes (no next episode).
        assertEquals(View.GONE, a.findViewById(R.id.vod_ui).getVisibility());
        assertFalse(a.engine.isPlaying());
    }
}
