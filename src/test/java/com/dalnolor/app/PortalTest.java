package com.dalnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** PortalClient, MetadataClient and the XMLTV guide against the stand-in (stubs/); run under flock /tmp/tvgo-443.lock. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /** The signature stubs/standin.json knows. */
    static final String AUTH = "demo:5f2b9c7e0d4a41e8b3c6a9d27e1f0b84";

    private final Context app = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    @Before public void up() throws Exception {
        // A TV has an android_id; without one ApiClient makes up a new device id on every call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e33");
        standIn = StandIn.start();
    }

    @After public void down() { standIn.stop(); }

    /** AuthStore.put and its answer on the UI thread: {ok message, error message}. */
    private String[] putAuth(String auth) throws InterruptedException {
        String[] out = new String[2];
        AuthStore.put(app, auth, new AuthStore.Callback() {
            @Override public void onOk(String m) { out[0] = m; }
            @Override public void onErr(String m) { out[1] = m; }
        });
        for (int i = 0; i < 200 && out[0] == null && out[1] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out;
    }

    /** Runs the UI thread until the condition holds (10 s at most). */
    private static boolean await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ok.getAsBoolean();
    }

    /** Closes the subscription notice or activation dialog that the gate shows; false if none was up. */
    private static boolean closeGate() {
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d.findViewById(R.id.sub_retry) != null || d.findViewById(R.id.act_code) != null)) {
                d.dismiss();
                shown = true;
            }
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void setAuthBroadcastIsKeptOnlyWhenThePortalAcceptsIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tip = a.findViewById(R.id.center_tip);
        String refused = a.getString(R.string.msg_invalid_signature, a.getString(R.string.auth_invalid, "firma mal formada"));
        app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH").putExtra("auth", "firma-rota"));
        assertTrue(await(() -> refused.equals(tip.getText().toString())));
        assertEquals("", AuthStore.get(app));

        File f = File.createTempFile("auth", ".txt");
        Files.write(f.toPath(), (AUTH + "\n").getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH").putExtra("auth_file", f.getPath()));
        assertTrue(await(() -> a.getString(R.string.auth_loaded).equals(tip.getText().toString())));
        assertEquals(AUTH, AuthStore.get(app));
    }

    @Test
    public void subscriptionGateHoldsPlaybackUntilTheDeviceIsPaid() throws Exception {
        putAuth(AUTH);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApiClient api = ApiClient.get(app);
        assertTrue(await(() -> a.getCatalog().find("ch1") != null && api.requireSubscription()));
        Catalog.Item ch = a.getCatalog().find("ch1");
        TextView load = a.findViewById(R.id.live_load_txt);
        String noPicture = a.getString(R.string.live_no_response);

        closeGate();   // the start already tuned a channel into the gate
        a.onPlayRequested(ch);
        assertTrue(closeGate());
        assertTrue("the engine was not asked", !noPicture.equals(load.getText().toString()));

        standIn.markPaid(api.deviceId());
        assertTrue(await(() -> api.refreshSubscriptionBlocking(3000) && api.subscriptionActive()));
        closeGate();
        a.onPlayRequested(ch);
        // Past the gate the engine runs, and the licence check still holds: no licence, no picture.
        assertTrue(await(() -> noPicture.equals(load.getText().toString())));
    }

    @Test
    public void portalGivesWhatTheScreensRead() throws Exception {
        PortalClient pc = new PortalClient(app);
        assertNull("no signature, no session", pc.fetchLiveChannels());
        assertEquals(app.getString(R.string.auth_loaded), putAuth(AUTH)[0]);

        assertEquals("Noticias", pc.fetchLiveCategories().get(1).getAsJsonObject().get("name").getAsString());
        List<Catalog.Item> live = Catalog.parseLiveItems(pc.fetchLiveChannels());
        assertEquals(8, live.size());
        assertEquals("Noticias 24", live.get(0).name);
        assertEquals("no licence is ever issued", "", live.get(0).media);
        Catalog.Item adult = Catalog.liveItem(new JSONObject(pc.fetchLiveChannels(190).get(0).toString()));
        assertTrue(Profiles.isAdultContent(adult));
        assertTrue(pc.fetchEpg("ch1", 76182).getAsJsonArray("programList").size() > 0);

        int movies = pc.rootColumnId("_movies");
        int row = pc.fetchVodRows(movies).get(0).getAsJsonObject().get("id").getAsInt();
        JsonObject page2 = pc.fetchShelfData(row, 2, 2);
        assertEquals(3, page2.get("assetListTotalSize").getAsInt());
        Catalog.Item film = Catalog.vodItem(page2.getAsJsonArray("assetList").get(0).getAsJsonObject(), movies);
        assertEquals("Verano en Valparaíso", film.name);
        assertEquals(movies, film.columnId);
        JsonObject hit = pc.fetchSearch("faro").get(0).getAsJsonObject();
        assertEquals("teleplay", hit.get("programType").getAsString());
        JsonObject detail = pc.fetchItemDetail("s1t1", "0");
        JSONArray eps = VodFormat.sortedEps(new JSONArray(detail.getAsJsonArray("simpleProgramList").toString()));
        assertEquals(4, eps.length());
        assertTrue(eps.getJSONObject(0).getString("playUrl").endsWith(".m3u8"));
        assertEquals(2, detail.getAsJsonArray("sameSeasonSeriesList").size());

        JsonObject auth = pc.fetchAuthInfo();
        assertEquals("demo_hogar", auth.getAsJsonArray("authInfoList").get(0).getAsJsonObject().get("userName").getAsString());
        assertTrue(auth.get("remainingDays").getAsInt() > 0);
        assertTrue(!pc.accountTips().isEmpty());
        assertEquals(1, pc.fetchDevices().size());
        pc.heartbeat();
        assertEquals(15, pc.heartBeatMin());
    }

    @Test
    public void metadataFillsKnownTitlesOnly() throws Exception {
        new PortalClient(app);   // hands MetadataClient its address
        MetadataClient.Meta[] got = new MetadataClient.Meta[2];
        CountDownLatch done = new CountDownLatch(2);
        MetadataClient.fetch("Verano en Valparaíso", false, m -> { got[0] = m; done.countDown(); });
        MetadataClient.fetch("Título que no existe", false, m -> { got[1] = m; done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("2019", got[0].year);
        assertTrue(got[0].score > 0 && !got[0].backdrop.isEmpty());
        assertNull(got[1]);
    }

    @Test
    public void xmltvFeedGivesNowAndNextOfALiveChannel() throws Exception {
        putAuth(AUTH);
        JsonArray list = new PortalClient(app).fetchEpg("ch6", 76182).getAsJsonArray("programList");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long now = System.currentTimeMillis();
        String nowTitle = null, nextTitle = null;
        for (int i = 0; i < list.size() - 1; i++) {
            JsonObject p = list.get(i).getAsJsonObject();
            if (f.parse(p.get("startTime").getAsString()).getTime() <= now && now < f.parse(p.get("endTime").getAsString()).getTime()) {
                nowTitle = p.get("programName").getAsString();
                nextTitle = list.get(i + 1).getAsJsonObject().get("programName").getAsString();
            }
        }
        EpgClient.init();
        EpgClient epg = EpgClient.get();
        epg.setWanted(Collections.singleton("Cine Clásico"));
        epg.refresh(null);
        EpgClient.Prog[] p = epg.lookup("Cine Clásico");
        assertNotNull(p);
        assertEquals(nowTitle, p[0].title);
        assertEquals(nextTitle, p[1].title);
    }
}
