package com.dalnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command's host (run.sh), not a test: surefire's default includes skip it; run it with
 * -Dtest=AppLauncher -Drun.steps="…". It starts the stand-in of stubs/ in this JVM and launches
 * MainActivity as a TV does (1280x720 landscape television, native graphics); MediaPlayer's
 * Robolectric shadow is the device, playing what the stand-in (or LocalProxy) serves. Steps: a
 * KeyEvent.KEYCODE_ name (DPAD_DOWN, ENTER, BACK, 7, CHANNEL_UP…), wait:N (seconds) or auth:FILE
 * (SET_AUTH broadcast with auth_file, as the maker's other app on the TV, holding its permission, sends it). After the launch and each
 * step it prints the texts on screen and writes target/run/NN-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * 24 h = 86,400,000 ms, the length given to a list without #EXT-X-ENDLIST.
     */
    private static final int LIVE_MS = 24 * 3600 * 1000;
    private int shots;

    @Test
    public void run() throws Exception {
        // Started before the launch so the app's first requests find it, and stopped only after
        // the last step.
        standin.StandIn stubs = standin.StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        launch();
        pass(0.1);
        screen("launch");
        // An unset property yields one empty string, which the next line skips.
        for (String step : System.getProperty("run.steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) {
                // Fractional seconds are accepted: wait:2.5 advances 2,500 ms.
                pass(Double.parseDouble(step.substring(5)));
            } else if (step.startsWith("auth:")) {
                app.sendBroadcast(new Intent("com.dalnolor.app.SET_AUTH")
                        .putExtra("auth_file", new File(step.substring(5)).getAbsolutePath()));
                pass(0.5);
            } else {
                key(step);
                pass(0.3);
            }
            screen(step);
        }
        stubs.stop();
    }

    /** Starts the app as the TV does: its device, its process (manifest providers) and MainActivity from the launcher. */
    static MainActivity launch() throws Exception {
        // Registered before the activity exists so that every MediaPlayer the app creates is
        // answered by device().
        ShadowMediaPlayer.setMediaInfoProvider(AppLauncher::device);
        ShadowChoreographer.setPaused(true); // frames come with the clock (vsync), animations take their time
        // Without touch mode, focus is drawn and moved as it is with a D-pad.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        // the maker's other app on the TV, which sends SET_AUTH from this process here, holds its permission
        shadowOf(app).grantPermissions("com.dalnolor.app.permission.SET_AUTH");
        // as Android does when the app's process starts: its manifest's content providers are created
        // (androidx.startup's starts WorkManager)
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Robolectric's Activity.getCurrentFocus() answers a field of its own (null); a TV's answers the focused view
        a.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(a).setCurrentFocus(now));
        // The listener fires only on changes, so the focus already held at launch is recorded
        // here.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        return a;
    }

    /** Real time and the main looper's clock advance together, so network threads and UI posts both progress. */
    static void pass(double seconds) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Steps of at most 100 ms: 0.25 s runs as 100, 100 and 50. Sleeping lets real threads run
        // while idleFor moves the looper clock by the same amount.
        for (long left = Math.round(seconds * 1000); left > 0; left -= 100) {
            long ms = Math.min(100, left);
            Thread.sleep(ms);
            main.idleFor(Duration.ofMillis(ms));
        }
        // Runs whatever became due on the last step.
        main.idle();
    }

    /** Windows in z-order (activity first, then dialogs and popups), the shown ones. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v.isShown()) shown.add(v);
        return shown;
    }

    /** Down and up to the topmost focusable window; an unhandled arrow moves focus as ViewRootImpl does. */
    static void key(String name) throws Exception {
        // Accepts names with or without the KEYCODE_ prefix, in any case; an unknown name throws
        // NoSuchFieldException.
        int code = KeyEvent.class.getField("KEYCODE_" + name.toUpperCase(Locale.ROOT).replaceFirst("^KEYCODE_", "")).getInt(null);
        List<View> w = windows();
        // If every window is not focusable, the topmost shown one is used. With no shown window,
        // get on the empty list throws.
        View root = w.get(w.size() - 1);
        for (int i = w.size() - 1; i >= 0; i--) {
            if ((((WindowManager.LayoutParams) w.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root = w.get(i);
                break;
            }
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both events share one down time, as a single press does.
            KeyEvent ev = new KeyEvent(now, SystemClock.uptimeMillis(), action, code, 0);
            ev.setSource(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
            // Focus is moved by hand only for a DOWN that no view handled.
            if (root.dispatchKeyEvent(ev) || action != KeyEvent.ACTION_DOWN) continue;
            int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            if (dir == 0) continue;
            View focused = root.findFocus();
            if (focused == null) {
                // With nothing focused, an arrow restores the default focus instead of searching
                // from a view.
                root.restoreDefaultFocus();
            } else {
                View next = focused.focusSearch(dir);
                if (next != null && next != focused) next.requestFocus(dir);
            }
        }
    }

    /** The texts on screen, window by window in drawing order (focused view's in [brackets]). */
    static String shown() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) {
            List<String> texts = new ArrayList<>();
            texts(root, root.findFocus(), false, texts);
            if (!texts.isEmpty()) out.append("   ").append(String.join(" | ", texts)).append('\n');
        }
        return out.toString();
    }

    /** Prints the texts shown, window by window in drawing order, and writes the screen as a PNG. */
    private void screen(String step) throws Exception {
        StringBuilder out = new StringBuilder("== ").append(step).append('\n').append(shown());
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK); // the display where no window draws (a video surface with no picture)
        for (View root : windows()) {
            // placed by its gravity, as the window manager does; dimmed behind if it asks
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            // The dim is drawn on the composite before this window, so it darkens every window
            // below it.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, at);
            // each window in its own buffer (a video surface's hole stays a hole), then composed
            Bitmap layer = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(layer));
            c.drawBitmap(layer, at.left, at.top, null);
            layer.recycle();
        }
        // Two-digit counter plus the step with other characters replaced: the launch is
        // 00-launch.png, and a later "wait:2" becomes NN-wait_2.png.
        File png = new File(System.getProperty("run.out", "target/run"), String.format(Locale.ROOT, "%02d-%s.png", shots++, step.replaceAll("[^\\w.-]", "_")));
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.print(out.append("   [").append(png).append("]\n"));
    }

    /** Texts in the focused view are in [brackets]. */
    private static void texts(View v, View focused, boolean inFocus, List<String> out) {
        // A hidden or fully transparent view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        // Once inside the focused view, every text below it is bracketed.
        inFocus |= v == focused;
        // getGlobalVisibleRect is false for views clipped entirely off screen.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            String t = ((TextView) v).getText().toString().replace('\n', ' ');
            out.add(inFocus ? "[" + t + "]" : t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), focused, inFocus, out);
    }

    /**
     * The device: plays what this machine serves (the stand-in's names all resolve to loopback through
     * the hosts file; LocalProxy listens on 127.0.0.1), for the length its HLS list gives, a live list
     * without end for a day. Anything else can't be opened.
     */
    private static ShadowMediaPlayer.MediaInfo device(DataSource source) {
        try {
            // The URL sits in a private field of DataSource; any failure here returns null, which
            // means the source cannot be opened.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            URL url = new URL((String) f.get(source));
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) return null;
            return new ShadowMediaPlayer.MediaInfo(length(url), 300);
        } catch (Exception e) {
            return null;
        }
    }

    private static int length(URL url) throws Exception {
        String list;
        try (InputStream in = url.openStream()) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher variant = Pattern.compile("#EXT-X-STREAM-INF[^\n]*\n([^\n#]+)").matcher(list);
        // A master list is followed to its first variant, resolved relative to the list's own URL.
        if (variant.find()) return length(new URL(url, variant.group(1).trim()));
        if (!list.startsWith("#EXTM3U") || !list.contains("#EXT-X-ENDLIST")) return LIVE_MS;
        double s = 0;
        for (Matcher m = Pattern.compile("#EXTINF:([\\d.]+)").matcher(list); m.find(); ) s += Double.parseDouble(m.group(1));
        // Sum of #EXTINF durations: segments of 10, 10 and 4.5 s give 24,500 ms.
        return (int) (s * 1000);
    }
}
