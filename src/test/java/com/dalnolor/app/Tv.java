package com.dalnolor.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * What the job tests share: the stand-in of stubs/, a TV's settings, and MainActivity started as
 * the start command starts it (AppLauncher). Tests that use it run under flock /tmp/tvgo-443.lock.
 */
final class Tv {
    /** The signature the stand-in's portal knows (stubs/standin.json). */
    static final String AUTH = "demo:5f2b9c7e0d4a41e8b3c6a9d27e1f0b84";
    /**
     * Its id p1 is the prefix of the per-profile preference keys the tests read and seed (p1_favs,
     * p1_vod_prog_…, p1_milista_cw).
     */
    static final String ONE_PROFILE = "[{\"id\":\"p1\",\"name\":\"Ana\",\"avatar\":\"A\",\"type\":0}]";

    final StandIn standIn;
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity a;

    /** A fresh process: the app's singletons of an earlier test are gone, the stand-in is up. */
    Tv() throws Exception {
        // Robolectric can run several tests in one class loader, so static singletons would still
        // hold the previous test's Application and state. Clearing them before anything calls
        // get() makes the next call build them anew for this test.
        clear(ApiClient.class, "instance");
        clear(EpgClient.class, "inst");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        // Without this, AppInitializer would not run its initializers again and WorkManager would
        // stay uninitialised.
        clear(androidx.startup.AppInitializer.class, "sInstance");   // so the new process starts WorkManager again
        // The device id must be in place before the first ApiClient.get(), which happens after the
        // constructor; paid() relies on that id.
        standIn = StandIn.start();
        // the TV's android_id, from which ApiClient takes its device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0c1d9b2f4e68");
    }

    /**
     * Static fields only, since the receiver is null. A renamed field throws NoSuchFieldException,
     * so every test fails at once instead of leaking state.
     */
    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Profiles as after the first-run wizard (JSON as Profiles keeps it), the first one active. */
    Tv profiles(String json) {
        // commit() writes synchronously, so the values are there before the activity reads them at
        // launch; apply() could still be pending.
        app.getSharedPreferences("tvgo_profiles", Context.MODE_PRIVATE).edit()
                .putString("profiles", json).putInt("active", 0).commit();
        // Without this flag the first-run wizard would come up instead of live TV.
        app.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit().putBoolean("first_run_done", true).commit();
        return this;
    }

    /** The console's welcome notice was seen on an earlier start, so no notice dialog comes up. */
    Tv noticesSeen() {
        app.getSharedPreferences("tvgo", Context.MODE_PRIVATE).edit()
                .putStringSet("notices_seen", java.util.Collections.singleton("bienvenida")).commit();
        return this;
    }

    /** The portal signature handed in, as the SET_AUTH broadcast does. */
    Tv signed() throws Exception {
        // A one-element array, because the callback can only change a captured variable through an
        // object.
        boolean[] ok = new boolean[1];
        AuthStore.put(app, AUTH, new AuthStore.Callback() {
            @Override public void onOk(String m) { ok[0] = true; }
            // On error ok stays false, and waitFor fails with the screen's texts.
            @Override public void onErr(String m) { }
        });
        // The callback may be posted to the main looper, which only runs while waitFor lets the UI
        // clock pass.
        waitFor("signature", () -> ok[0]);
        return this;
    }

    /** The console's answer on the subscription (unpaid) known from an earlier start, so the gate
     *  doesn't race the first check. */
    Tv subscriptionChecked() {
        // The check waits up to 10 000 ms; a false return (no answer in time) fails the test here.
        assertTrue(ApiClient.get(app).refreshSubscriptionBlocking(10_000));
        return this;
    }

    /** The test's own purchase: the stand-in marks this device paid. */
    Tv paid() throws Exception {
        ApiClient api = ApiClient.get(app);
        standIn.markPaid(api.deviceId());
        api.refreshSubscriptionAsync();
        // An empty problem means the refreshed subscription counts as paid.
        waitFor("subscription", () -> api.subscriptionProblem().isEmpty());
        return this;
    }

    MainActivity start() throws Exception {
        a = AppLauncher.launch();
        // 0.1 is in seconds, as in waitFor, where 200 passes make 20 s.
        AppLauncher.pass(0.1);
        return a;
    }

    /** Keys of the remote by KeyEvent name, each followed by a short pause. */
    void keys(String... names) throws Exception {
        for (String k : names) {
            AppLauncher.key(k);
            AppLauncher.pass(0.1);
        }
    }

    /** The texts of the profile area's page. */
    String page() { return texts(a.findViewById(R.id.pf_content)); }

    /** OK on the row of the profile area's page that shows this text. */
    void press(String text) throws Exception {
        ViewGroup c = a.findViewById(R.id.pf_content);
        for (int i = 0; i < c.getChildCount(); i++)
            if (texts(c.getChildAt(i)).contains(text)) {
                View row = c.getChildAt(i);
                // Focus and the key press are not used until the row has been laid out.
                waitFor(text + " on screen", row::isLaidOut);
                row.requestFocus();
                keys("ENTER");
                return;
            }
        throw new AssertionError("no row " + text + " in " + page());
    }

    /** The texts on screen (all windows). */
    static String screen() {
        return AppLauncher.shown();
    }

    /**
     * Depth first. Each TextView adds its text and "|", and views of other kinds add nothing.
     * Example: a row with a title and a subtitle gives "La llegada|Episodio 1|". Visibility is not
     * checked, so hidden texts count too.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Lets real time and the UI clock pass together until the condition holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        // 200 passes of 0.1 s are the 20 s bound. The condition is checked once more after the
        // loop, so it can still hold after the last pass.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) AppLauncher.pass(0.1);
        assertTrue("timed out waiting for " + what + " on\n" + screen(), cond.getAsBoolean());
    }

    void stop() {
        standIn.stop();
    }
}
