/*
 * Drives PlayerEngine's failure path: a live item is played whose main and alternative URLs are
 * both refused, and the listener must report a reconnect status and the signature-rejected error,
 * never the live status. setUp starts StandIn for each test, then an Activity that has been set up
 * and an engine bound to it. tearDown releases the engine before stopping StandIn.
 */
package com.dalnolor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** PlayerEngine's failure path against the stand-in (run under flock /tmp/tvgo-443.lock). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private StandIn standIn;
    private Activity activity;
    private PlayerEngine engine;

    @Before public void setUp() throws Exception {
        standIn = StandIn.start();   // here, not in @BeforeClass: the sandbox's TLS provider must be in place
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new PlayerEngine(activity);
    }

    @After public void tearDown() {
        engine.release();
        standIn.stop();
    }

    /** Listener that records what the engine reports, in order. */
    static final class Rec implements PlayerEngine.Listener {
        /**
         * A thread-safe list, since the engine may report from other threads while await polls
         * has().
         */
        final List<String> ev = new CopyOnWriteArrayList<>();
        @Override public void onStatus(String s, int code) { ev.add("status:" + s); }
        @Override public void onUrl(String url, String label) { ev.add("url:" + url); }
        @Override public void onError(String msg) { ev.add("error:" + msg); }
        @Override public void onCompleted() { ev.add("completed"); }
        boolean has(String e) { return ev.contains(e); }
    }

    private static void await(BooleanSupplier ok) throws InterruptedException {
        // Idles the main looper before each 20 ms sleep so callbacks posted to it get delivered;
        // 500 rounds give about 10 s.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test public void everySignedUrlRefusedEndsOnTheCdnsMessage() throws Exception {
        // The stand-in's CDN refuses every signed URL: the alternative is tried, then the refusal is told.
        Rec refused = new Rec();
        Catalog.Item signed = new Catalog.Item("ch1", "Noticias 24", "", "live",
                "https://localhost/live/ch1/index.m3u8?expires=4102444800&sig=0f3a");
        // One alternative URL, so the engine has a second source to try after the first is
        // refused.
        signed.alts.put("https://localhost/live/ch1/backup.m3u8?expires=4102444800&sig=77c1");
        engine.play(signed, null, refused);
        await(() -> refused.has("error:" + activity.getString(R.string.engine_signature_rejected)));
        // The list of events doubles as the failure message, showing the order reported.
        assertTrue(refused.ev.toString(), refused.has("status:Reconectando…"));
        assertFalse(refused.ev.toString(), refused.has("status:En vivo"));
    }
}
