/*
 * Exercises the network-facing clients against StandIn under a TV-qualified Robolectric device.
 * Covered are the SET_AUTH broadcast (accepted or refused), the subscription notice and its Retry
 * before and after the device is marked paid, MetadataClient on an unknown title, and EpgClient's
 * now and next against the portal's own program list. Each test builds a fresh Tv in up,
 * configures it in its own order, and stops it in down.
 */
package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** PortalClient, MetadataClient and the XMLTV guide against the stand-in (stubs/), the signature
 *  handed in and the subscription gate; run under flock /tmp/tvgo-443.lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class PortalTest {
    /**
     * The application context, shared by the broadcasts, AuthStore and the clients.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Tv tv;

    @Before public void up() throws Exception { tv = new Tv(); }

    @After public void down() { tv.stop(); }

    @Test
    public void setAuthBroadcastIsKeptOnlyWhenThePortalAcceptsIt() throws Exception {
        MainActivity a = tv.profiles(Tv.ONE_PROFILE).noticesSeen().start();
        TextView tip = a.findViewById(R.id.center_tip);
        String refused = a.getString(R.string.msg_invalid_signature, a.getString(R.string.auth_invalid, "firma mal formada"));
        // A malformed signature is refused: the tip shows the formatted error and the stored value
        // stays "".
        app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH").putExtra("auth", "firma-rota"));
        Tv.waitFor("the refusal", () -> refused.equals(tip.getText().toString()));
        assertEquals("", AuthStore.get(app));

        File f = File.createTempFile("auth", ".txt");
        // The file carries a trailing newline, yet the stored value must equal Tv.AUTH exactly.
        Files.write(f.toPath(), (Tv.AUTH + "\n").getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH").putExtra("auth_file", f.getPath()));
        Tv.waitFor("the signature", () -> a.getString(R.string.auth_loaded).equals(tip.getText().toString()));
        assertEquals(Tv.AUTH, AuthStore.get(app));
    }

    @Test
    public void subscriptionNoticeRetriesAndLetsPlaybackThroughOnceTheDeviceIsPaid() throws Exception {
        // Signed but not paid, so the subscription gate stops playback.
        tv.profiles(Tv.ONE_PROFILE).noticesSeen().signed();
        ApiClient api = ApiClient.get(app);
        // Links the device to an account without a plan; the call must return true.
        assertTrue(api.linkDevice("482913"));   // the customer's account, which has no plan
        MainActivity a = tv.subscriptionChecked().start();
        TextView tip = a.findViewById(R.id.center_tip);
        // The resume channel: the notice instead of a picture; its Retry asks the console again.
        String notice = a.getString(R.string.sub_no_plan_msg, "Cliente Demo");
        Tv.waitFor("the notice", () -> Tv.screen().contains(notice));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog is the subscription notice, which holds the Retry button.
        TextView retry = d.findViewById(R.id.sub_retry);
        retry.requestFocus();
        tv.keys("ENTER");
        Tv.waitFor("the answer", () -> a.getString(R.string.sub_still_suspended).equals(tip.getText().toString()));
        // While still unpaid, Retry leaves the notice open and the button enabled for another try.
        assertTrue(retry.isEnabled() && d.isShowing());

        // Once StandIn marks this device paid, the next Retry closes the notice and the tip shows
        // the active state.
        tv.standIn.markPaid(api.deviceId());   // the test's own purchase
        retry.requestFocus();
        tv.keys("ENTER");
        Tv.waitFor("the notice closed", () -> !d.isShowing());
        assertEquals(a.getString(R.string.sub_active), tip.getText().toString());
        // Past the gate the engine runs, and the licence check still holds: no licence, no picture.
        tv.keys("CHANNEL_UP");
        TextView load = a.findViewById(R.id.live_load_txt);
        Tv.waitFor("the no-licence path", () -> a.getString(R.string.live_no_response).equals(load.getText().toString()));
        assertFalse(Tv.screen().contains(notice));
    }

    @Test
    public void metadataLeavesAnUnknownTitleAlone() throws Exception {
        new PortalClient(app);   // hands MetadataClient its address
        // Pre-filled with a non-null Meta, so assertNull proves the callback was called with null.
        MetadataClient.Meta[] got = {new MetadataClient.Meta()};
        CountDownLatch done = new CountDownLatch(1);
        MetadataClient.fetch("Título que no existe", false, m -> { got[0] = m; done.countDown(); });
        // Bounded wait of 10 s for the callback.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(got[0]);
    }

    @Test
    public void xmltvFeedGivesNowAndNextOfALiveChannel() throws Exception {
        tv.signed();
        JsonArray list = new PortalClient(app).fetchEpg("ch6", 76182).getAsJsonArray("programList");
        // Times are parsed in the default time zone, matching the one used for now below.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long now = System.currentTimeMillis();
        String nowTitle = null, nextTitle = null;
        // Finds the program whose [start, end) holds now and takes the entry after it as next; the
        // last entry is skipped because it has none.
        for (int i = 0; i < list.size() - 1; i++) {
            JsonObject p = list.get(i).getAsJsonObject();
            if (f.parse(p.get("startTime").getAsString()).getTime() <= now && now < f.parse(p.get("endTime").getAsString()).getTime()) {
                nowTitle = p.get("programName").getAsString();
                nextTitle = list.get(i + 1).getAsJsonObject().get("programName").getAsString();
            }
        }
        EpgClient.init();
        EpgClient epg = EpgClient.get();
        // Only this channel name is requested; refresh(null) runs before lookup, which returns
        // [now, next].
        epg.setWanted(Collections.singleton("Cine Clásico"));
        epg.refresh(null);
        EpgClient.Prog[] p = epg.lookup("Cine Clásico");
        assertNotNull(p);
        assertEquals(nowTitle, p[0].title);
        assertEquals(nextTitle, p[1].title);
    }
}
