/*
 * Drives playback sessions for live channels, radio and VOD on a single MediaPlayer. Each play
 * call runs begin on the caller's thread, which stops the previous session and bumps gen, and then
 * resolves the stream on the worker pool: live tries each license URL in turn, while VOD asks the
 * portal for playUrl. HLS lists are fetched here, narrowed to one variant, and handed to
 * MediaPlayer through a LocalProxy that a scheduled task keeps refreshed; other URLs go to
 * MediaPlayer directly. Player setup runs on the main handler, its callbacks are ignored once
 * player has moved on, and fail is the only path that reaches onError.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Motor de reproducción sobre android.media.MediaPlayer, en el surface (TextureView o SurfaceView)
 * que le da MainActivity.
 * <ul>
 * <li>Vivo: la licencia del canal (media, y después sus alts) es la URL firmada de la lista HLS.
 *     El motor la pide él mismo (OkHttp, hosts por DohResolver), elige variante si es maestra y la
 *     sirve al reproductor por LocalProxy, refrescándola cada target-duration. Respuestas del CDN:
 *     401 = falta la firma, 403 = firma rechazada, 409 = firma ya usada, 412 = firma de otro
 *     recurso, 404 = recurso inexistente; el resto, fallo del stream.</li>
 * <li>Radio: la URL de radio.m3u (HLS por el proxy, cualquier otra directa al reproductor).</li>
 * <li>VOD: la URL (playUrl) del detalle del portal, del item o de su episodio; sus variantes son
 *     las calidades.</li>
 * </ul>
 * Estados al Listener: "Conectando…", "Reconectando…" y "En vivo" (strings live_*). Los callbacks
 * pueden llegar fuera del hilo de UI.
 */
public class PlayerEngine {
    private static final String TAG = "TvGoEngine";
    private static final String UA = "TvGo (Android)";
    /**
     * The [:,] prefix keeps AVERAGE-BANDWIDTH from matching, so only the BANDWIDTH attribute
     * itself is read.
     */
    private static final Pattern ATTR_BW = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    /**
     * Group 2 is the height, which labels the variants and is compared with the screen height.
     */
    private static final Pattern ATTR_RES = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern TARGET = Pattern.compile("#EXT-X-TARGETDURATION:(\\d+)");

    /**
     * onStatus codes are 0 for connecting, 1 for reconnecting or buffering and 2 for playing.
     * onError comes only from fail, after the session has been stopped.
     */
    public interface Listener {
        void onStatus(String status, int code);
        void onUrl(String url, String label);
        void onError(String msg);
        default void onCompleted() {}
    }

    /** Pista de audio (type 2) o de texto (type 3) de MediaPlayer.TrackInfo. */
    public static final class TrackDesc {
        public final int type;
        public final String lang;
        public final String label;
        public final boolean selected;
        final int index;

        TrackDesc(int type, String lang, String label, boolean selected, int index) {
            this.type = type; this.lang = lang; this.label = label; this.selected = selected; this.index = index;
        }
    }

    private final Activity activity;
    private final PortalClient portal;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs stream resolution, the VOD start tasks and the periodic playlist refresh on two daemon
     * threads.
     */
    private final ScheduledExecutorService worker = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-engine");
        t.setDaemon(true);
        return t;
    });
    /**
     * Built lazily by http(); it is volatile for the double-checked locking there.
     */
    private volatile OkHttpClient http;

    // Sesión: cada arranque o parada sube gen; el trabajo de una sesión anterior se descarta.
    private volatile int gen;
    private volatile Listener listener;
    private MediaPlayer player;
    /**
     * prepared gates every control call through ready(). pausedByStop is set only by pause(), so
     * resume() does not restart a pause made with toggle().
     */
    private boolean prepared, pausedByStop;
    private LocalProxy proxy;
    private ScheduledFuture<?> refresh;
    /**
     * hooked is the surface view whose holder callback or texture listener is already installed,
     * so attach adds one only once per view.
     */
    private View surfaceView, hooked;
    /**
     * The Surface built around a TextureView's texture; setSurface owns it and releases it.
     */
    private Surface surface;
    private long playStartMs;
    private volatile int videoW, videoH;
    /**
     * Hooks set by the UI: onVideoSize runs after each size change, and onVideoRender runs on
     * rendering start and, with a TextureView, on every frame update.
     */
    private Runnable onVideoSize, onVideoRender;

    private TextView subtitleView;
    private float subSize = 18f;
    /**
     * subBg starts at 0, a fully transparent ARGB colour.
     */
    private int subColor = 0xFFFFFFFF, subBg;
    private volatile int decodeMode;
    private volatile boolean dataSaver;
    private boolean muted;

    // VOD: variantes {etiqueta, url} de la lista maestra y la elegida.
    private volatile String vodQualityPref;
    /**
     * Replaced rather than mutated by begin and openHls, so code iterating an older list is not
     * affected.
     */
    private volatile List<String[]> vodSources = new ArrayList<>();
    private volatile String vodQuality = "";
    /**
     * Set by begin for VOD sessions; setVodQuality acts only while it is true.
     */
    private boolean vodActive;

    public PlayerEngine(Activity activity) {
        this.activity = activity;
        this.portal = new PortalClient(activity);
        // Points DohResolver at the configured server before any stream request resolves hosts.
        DohResolver.setServer(activity.getString(R.string.doh_url));
    }

    public PortalClient getPortal() { return portal; }

    /** Arranque del motor (EngineController): el cliente HTTP de los streams. */
    void boot() { http(); }

    /**
     * Double-checked lazy build. Hosts resolve through DohResolver and fall back to the system
     * resolver when it returns no addresses. fetch calls this too, so streams play even if boot
     * never ran.
     */
    private OkHttpClient http() {
        OkHttpClient c = http;
        if (c == null) synchronized (this) {
            if (http == null) http = new OkHttpClient.Builder()
                    .dns(host -> {
                        String[] ips = DohResolver.resolve(host);
                        if (ips.length == 0) return Dns.SYSTEM.lookup(host);
                        List<InetAddress> out = new ArrayList<>();
                        for (String ip : ips) out.add(InetAddress.getByName(ip));
                        return out;
                    })
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            c = http;
        }
        return c;
    }

    // ───── arranque ─────

    public void play(Catalog.Item item, View surface, Listener l) {
        // begin runs here on the caller's thread and stops the previous session before the worker
        // starts resolving URLs.
        int g = begin(surface, l, false);
        worker.execute(() -> {
            // Candidate URLs in order: media first, then each alt's license field (or the alt
            // itself when it is not an object), with duplicates skipped.
            List<String> urls = new ArrayList<>();
            if (!item.media.isEmpty()) urls.add(item.media);
            for (int i = 0; item.alts != null && i < item.alts.length(); i++) {
                Object a = item.alts.opt(i);
                String u = a instanceof JSONObject ? ((JSONObject) a).optString("license") : String.valueOf(a);
                if (!u.isEmpty() && !urls.contains(u)) urls.add(u);
            }
            if (urls.isEmpty()) { fail(g, l, activity.getString(R.string.msg_no_license)); return; }
            String err = null;
            // Each URL is tried until one reaches MediaPlayer. The loop also stops once a newer
            // session bumps gen, and only the last failure's message is reported.
            for (int i = 0; i < urls.size() && g == gen; i++) {
                // From the second candidate on, the UI shows reconnecting (code 1).
                if (i > 0) status(l, R.string.live_reconnecting, 1);
                try { openHls(g, urls.get(i), item.name, 0, l, false); return; }
                catch (Throwable t) { err = message(t); AppLog.w(TAG, "live " + item.code + " #" + i + ": " + t); }
            }
            // Also reached when gen changed before any attempt was made; fail then drops the
            // report because the session is no longer current.
            fail(g, l, err);
        });
    }

    public void playRadio(Catalog.Item item, View surface, Listener l) {
        int g = begin(surface, l, false);
        // Radio skips the license list: its URL goes straight to open, which chooses between the
        // proxy and direct playback.
        worker.execute(() -> open(g, item.media, item.name, 0, l, false));
    }

    public void playVod(Catalog.Item item, String episodeId, String epTitle, int epNum, long resume, View surface, Listener l) {
        begin(surface, l, true);
        worker.execute(new VodStartTask(this, item, episodeId, epTitle, epNum, resume, surface, l));
    }

    /** Trabajo de playVod: la URL del portal y el arranque, reanudando en resumeSec segundos. */
    static void startVod(PlayerEngine e, Catalog.Item item, String episodeId, String epTitle,
                         int epNum, long resumeSec, View surface, Listener l) {
        // gen is read here, after begin has run. If another play call has replaced the listener in
        // the meantime, this task is stale and quits.
        int g = e.gen;
        if (l != e.listener) return;
        // Without an episode id, the item itself is played.
        String id = episodeId == null || episodeId.isEmpty() ? item.code : episodeId;
        String url = "";
        try {
            JsonObject d = e.portal.fetchItemDetail(item.code, item.vodType);
            // For an episode, the entry in simpleProgramList with a matching contentId supplies
            // playUrl, and the last match wins. Without that list, or for the item itself, the
            // detail's own playUrl is used.
            if (d != null && !id.equals(item.code) && d.has("simpleProgramList") && d.get("simpleProgramList").isJsonArray()) {
                for (JsonElement ep : d.getAsJsonArray("simpleProgramList"))
                    if (ep.isJsonObject() && id.equals(str(ep.getAsJsonObject(), "contentId"))) url = str(ep.getAsJsonObject(), "playUrl");
            } else url = str(d, "playUrl");
        } catch (Throwable t) {
            AppLog.w(TAG, "vod detail " + id + ": " + t);
        }
        // A failed or empty lookup reports not-found rather than the exception.
        if (url.isEmpty()) { e.fail(g, l, e.activity.getString(R.string.engine_cdn_not_found)); return; }
        String label = epNum > 0 ? epTitle : item.name;
        // Resume comes in seconds and is clamped at 0; for example, 95 s resumes at 95000 ms.
        e.open(g, url, label == null ? "" : label, Math.max(0, resumeSec) * 1000L, l, true);
    }

    /** Sesión nueva: para la anterior, avisa "Conectando…" y devuelve su gen. */
    private int begin(View surface, Listener l, boolean vod) {
        // stopPlayer bumps gen, so any work still running for the previous session sees a
        // mismatch.
        stopPlayer();
        surfaceView = surface;
        listener = l;
        vodActive = vod;
        // Only VOD clears the variant list; live and radio sessions leave the last VOD values in
        // place.
        if (vod) { vodSources = new ArrayList<>(); vodQuality = ""; }
        playStartMs = System.currentTimeMillis();
        videoW = videoH = 0;
        status(l, R.string.live_connecting, 0);
        return gen;
    }

    /** HLS (.m3u8) por el proxy; cualquier otra URL directa al reproductor. */
    private void open(int g, String url, String label, long resumeMs, Listener l, boolean vod) {
        try {
            if (url == null || url.isEmpty()) throw new IOException("sin URL");
            // The choice looks only at the path, so a query string after .m3u8 still counts as
            // HLS. HttpUrl.get throws on non-HTTP URLs, which ends in fail with the generic error.
            if (HttpUrl.get(url).encodedPath().endsWith(".m3u8")) openHls(g, url, label, resumeMs, l, vod);
            else main.post(() -> startPlayer(g, url, url, label, resumeMs, l, vod));
        } catch (Throwable t) {
            AppLog.w(TAG, "open " + url + ": " + t);
            // Errors before playback starts, including a failed master or media fetch, end the
            // session through fail, with the text chosen by message().
            fail(g, l, message(t));
        }
    }

    private void openHls(int g, String url, String label, long resumeMs, Listener l, boolean vod) throws IOException {
        // A master list is recognised by any #EXT-X-STREAM-INF tag, and its chosen variant is
        // fetched as the media playlist, so at most two requests happen before playback.
        String media = url, text = fetch(url);
        if (text.contains("#EXT-X-STREAM-INF")) {
            List<String[]> vars = variants(text, HttpUrl.get(url));
            if (vars.isEmpty()) throw new IOException("lista maestra vacía");
            // Live ignores the VOD preference and picks by mode only.
            String[] pick = pickVariant(vars, vod ? vodQualityPref : null);
            if (vod) { vodSources = vars; vodQuality = pick[0]; }
            media = pick[1];
            text = fetch(media);
        }
        final String mediaUrl = media;
        LocalProxy px = new LocalProxy(mediaUrl, PlayerEngine::cdnHeaders, new File(activity.getCacheDir(), "hls"));
        px.setPlaylist(absolutize(text, HttpUrl.get(mediaUrl)).getBytes(StandardCharsets.UTF_8));
        // Pairs with the lock in stopPlayer. Either this session is still current, and proxy and
        // refresh are published where stopPlayer will cancel them, or gen has moved on and the new
        // proxy is shut down here.
        synchronized (this) {
            if (g != gen) { px.shutdown(); return; }
            proxy = px;
            if (!text.contains("#EXT-X-ENDLIST")) {
                Matcher m = TARGET.matcher(text);
                // Refresh period in seconds: the target duration, or 6 if it is absent, and never
                // less than 2. For example, TARGETDURATION:1 refreshes every 2 s and :10 every 10
                // s.
                long every = Math.max(2, m.find() ? Long.parseLong(m.group(1)) : 6);
                refresh = worker.scheduleWithFixedDelay(() -> {
                    // The catch keeps the schedule alive, because an exception escaping the task
                    // would stop scheduleWithFixedDelay from running it again.
                    try { px.setPlaylist(absolutize(fetch(mediaUrl), HttpUrl.get(mediaUrl)).getBytes(StandardCharsets.UTF_8)); }
                    catch (Throwable t) { AppLog.w(TAG, "playlist refresh: " + t); }
                }, every, every, TimeUnit.SECONDS);
            }
        }
        // MediaPlayer reads the proxy's local playlist, while the listener later receives the
        // original url through onUrl.
        main.post(() -> startPlayer(g, px.playlistUrl(), url, label, resumeMs, l, vod));
    }

    private static Map<String, String> cdnHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", UA);
        return h;
    }

    private String fetch(String url) throws IOException {
        try (Response r = http().newCall(new Request.Builder().url(url).header("User-Agent", UA).build()).execute()) {
            // Any non-2xx status becomes a CdnRefusal that carries the code, which message maps to
            // a specific text.
            if (!r.isSuccessful()) throw new CdnRefusal(r.code());
            return r.body() == null ? "" : r.body().string();
        }
    }

    private static final class CdnRefusal extends IOException {
        final int code;
        CdnRefusal(int code) { super("HTTP " + code); this.code = code; }
    }

    private String message(Throwable t) {
        int code = t instanceof CdnRefusal ? ((CdnRefusal) t).code : 0;
        // Example: a 409 gives engine_signature_reused, and a 500 is still an IOException, so it
        // gives engine_stream_failed. A non-IO error, such as a bad URL, gives engine_error.
        int res = code == 401 ? R.string.engine_missing_cdn_signature
                : code == 403 ? R.string.engine_signature_rejected
                : code == 409 ? R.string.engine_signature_reused
                : code == 412 ? R.string.engine_signature_mismatch
                : code == 404 ? R.string.engine_cdn_not_found
                : t instanceof IOException ? R.string.engine_stream_failed : R.string.engine_error;
        return activity.getString(res);
    }

    /** Líneas de URI de la lista hechas absolutas (LocalProxy solo reescribe las absolutas). */
    static String absolutize(String text, HttpUrl base) {
        // Each line is trimmed and ended again with \n. Tag lines and blank lines pass through,
        // and a line that does not resolve is kept as it is.
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n")) {
            String s = line.trim();
            HttpUrl u = s.isEmpty() || s.startsWith("#") ? null : base.resolve(s);
            sb.append(u != null ? u.toString() : s).append('\n');
        }
        return sb.toString();
    }

    /** Variantes {etiqueta, url, ancho de banda, alto} de una lista maestra. */
    private static List<String[]> variants(String text, HttpUrl base) {
        List<String[]> out = new ArrayList<>();
        String[] lines = text.split("\n");
        // The URI must be the line right after each #EXT-X-STREAM-INF, which is why the loop stops
        // one line early.
        for (int i = 0; i < lines.length - 1; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
            Matcher bw = ATTR_BW.matcher(lines[i]), res = ATTR_RES.matcher(lines[i]);
            String b = bw.find() ? bw.group(1) : "0", h = res.find() ? res.group(2) : "0";
            HttpUrl u = base.resolve(lines[i + 1].trim());
            if (u == null) continue;
            // Label example: RESOLUTION=1280x720 gives "720p", and BANDWIDTH=2500000 alone gives
            // "2500 kbps".
            String label = !h.equals("0") ? h + "p" : (Long.parseLong(b) / 1000) + " kbps";
            out.add(new String[] {label, u.toString(), b, h});
        }
        return out;
    }

    /**
     * La calidad preferida si está; si no, por modo: ahorro de datos o fluido (2) = la de menor
     * ancho de banda, calidad (1) = la mayor, automático = la mayor que cabe en la pantalla.
     */
    private String[] pickVariant(List<String[]> vars, String pref) {
        for (String[] v : vars) if (v[0].equals(pref)) return v;
        // Example with a 1080-pixel-high screen and variants 480p at 1 M, 1080p at 5 M and 2160p
        // at 12 M: lo is 480p, hi is 2160p and fit is 1080p. Ties keep the earlier variant, and a
        // variant without RESOLUTION has height 0, so it always fits.
        String[] lo = vars.get(0), hi = lo, fit = null;
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        for (String[] v : vars) {
            long b = Long.parseLong(v[2]);
            if (b < Long.parseLong(lo[2])) lo = v;
            if (b > Long.parseLong(hi[2])) hi = v;
            if (Integer.parseInt(v[3]) <= screen && (fit == null || b > Long.parseLong(fit[2]))) fit = v;
        }
        if (dataSaver || decodeMode == 2) return lo;
        // fit is null only when every variant is taller than the screen, and then the highest
        // bandwidth is used.
        return decodeMode == 1 || fit == null ? hi : fit;
    }

    // ───── reproductor (hilo de UI) ─────

    private void startPlayer(int g, String src, String url, String label, long resumeMs, Listener l, boolean vod) {
        // A newer session started while this call was queued on the main thread.
        if (g != gen) return;
        MediaPlayer p = new MediaPlayer();
        // Each listener below compares mp with player, so callbacks from a released player are
        // ignored.
        player = p;
        prepared = false;
        p.setOnPreparedListener(mp -> {
            if (mp != player) return;
            prepared = true;
            applyVolume();
            // The resume position is applied before start, once preparation has finished.
            if (resumeMs > 0) mp.seekTo((int) resumeMs);
            mp.start();
            l.onUrl(url, label);
            status(l, R.string.live_status_live, 2);
        });
        // fail receives the current gen here, which is this session's as long as mp is still
        // player, since stopPlayer clears player and bumps gen together.
        p.setOnCompletionListener(mp -> {
            if (mp != player) return;
            // Un vivo que termina es una caída: MainActivity reintenta.
            if (vod) l.onCompleted(); else fail(gen, l, activity.getString(R.string.engine_stream_failed));
        });
        p.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) { AppLog.w(TAG, "player error " + what + "/" + extra); fail(gen, l, activity.getString(R.string.engine_open_failed)); }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        p.setOnInfoListener((mp, what, extra) -> {
            if (mp != player) return false;
            // Buffering switches the status between reconnecting (1) and live (2) without stopping
            // the session.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) status(l, R.string.live_reconnecting, 1);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) status(l, R.string.live_status_live, 2);
            else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendered();
            return false;
        });
        p.setOnVideoSizeChangedListener((mp, w, h) -> {
            if (mp != player) return;
            videoW = w;
            videoH = h;
            if (onVideoSize != null) onVideoSize.run();
        });
        p.setOnTimedTextListener((mp, t) -> { if (mp == player) showSubtitle(t == null ? "" : t.getText()); });
        try {
            p.setDataSource(src);
            // attach runs between setDataSource and prepareAsync. If no surface exists yet, the
            // hooks installed there connect it later.
            attach(p);
            p.prepareAsync();
        } catch (Throwable t) {
            AppLog.w(TAG, "setDataSource " + src + ": " + t);
            fail(g, l, activity.getString(R.string.engine_open_failed));
        }
    }

    /** Imagen al surface actual; si aún no existe, se engancha cuando aparezca. */
    private void attach(MediaPlayer p) {
        View v = surfaceView;
        // With a SurfaceView, the holder is handed over only once its surface is valid; otherwise
        // HolderHook sets it in surfaceCreated.
        if (v instanceof SurfaceView) {
            SurfaceHolder h = ((SurfaceView) v).getHolder();
            if (hooked != v) { hooked = v; h.addCallback(new HolderHook(v)); }
            if (h.getSurface() != null && h.getSurface().isValid()) p.setDisplay(h);
        } else if (v instanceof TextureView) {
            TextureView tv = (TextureView) v;
            if (hooked != v) { hooked = v; tv.setSurfaceTextureListener(new TextureHook(v)); }
            // A TextureView needs a Surface built around its SurfaceTexture, which setSurface
            // keeps so that it can be released later.
            if (tv.getSurfaceTexture() != null) setSurface(p, new Surface(tv.getSurfaceTexture()));
        }
    }

    private void setSurface(MediaPlayer p, Surface s) {
        // The new surface is set on the player before the previous one is released; with a null
        // player the old surface is only released.
        if (p != null) p.setSurface(s);
        if (surface != null) surface.release();
        surface = s;
    }

    private final class HolderHook implements SurfaceHolder.Callback {
        final View view;
        HolderHook(View view) { this.view = view; }
        /**
         * Both hooks check that their view is still surfaceView, since a hook stays installed on a
         * view the engine may no longer use.
         */
        @Override public void surfaceCreated(SurfaceHolder h) { if (surfaceView == view && player != null) player.setDisplay(h); }
        @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
        @Override public void surfaceDestroyed(SurfaceHolder h) { if (surfaceView == view && player != null) player.setDisplay(null); }
    }

    private final class TextureHook implements TextureView.SurfaceTextureListener {
        final View view;
        TextureHook(View view) { this.view = view; }
        /**
         * A new texture replaces and releases the previous Surface through setSurface, even when
         * no player exists yet.
         */
        @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { if (surfaceView == view) setSurface(player, new Surface(st)); }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
        /**
         * Returning true lets the TextureView release its SurfaceTexture; the Surface built around
         * it is released here.
         */
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { if (surfaceView == view) setSurface(player, null); return true; }
        /**
         * Fires for every new frame, so onVideoRender can run many times in one session.
         */
        @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { if (surfaceView == view) rendered(); }
    }

    private void rendered() {
        Runnable r = onVideoRender;
        if (r != null) r.run();
    }

    private void status(Listener l, int res, int code) {
        if (l != null) l.onStatus(activity.getString(res), code);
    }

    /** Fin con error de la sesión g (si sigue siendo la actual): se para y se avisa. */
    private void fail(int g, Listener l, String msg) {
        // Posted to the main thread so that the stop and onError happen there. The gen check drops
        // errors from sessions already replaced or stopped.
        main.post(() -> {
            if (g != gen) return;
            stopPlayer();
            l.onError(msg == null ? activity.getString(R.string.engine_error) : msg);
        });
    }

    private void stopPlayer() {
        MediaPlayer p;
        LocalProxy px;
        synchronized (this) {
            // gen, refresh, proxy and player change together under the lock that openHls also
            // takes, so a session cannot publish a proxy after it has been stopped.
            gen++;
            if (refresh != null) refresh.cancel(false);
            refresh = null;
            px = proxy;
            proxy = null;
            p = player;
            player = null;
        }
        prepared = false;
        pausedByStop = false;
        if (p != null) {
            // reset errors are ignored so that release always runs.
            try { p.reset(); } catch (Throwable ignored) {}
            p.release();
        }
        if (px != null) px.shutdown();
        // Releases the TextureView surface and clears any subtitle on screen.
        setSurface(null, null);
        showSubtitle("");
    }

    private void applyVolume() {
        MediaPlayer p = player;
        // onPrepared calls this again, so a mute set while connecting also applies.
        if (p != null) p.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
    }

    // ───── control ─────

    public void stop() { stopPlayer(); listener = null; vodActive = false; }

    /** onStop: pausa lo que suena; resume() lo retoma. */
    public void pause() {
        MediaPlayer p = ready();
        // pausedByStop is set only when something was actually playing, so resume() does not start
        // a player that was not playing.
        if (p != null && p.isPlaying()) { p.pause(); pausedByStop = true; }
    }

    public void resume() {
        MediaPlayer p = ready();
        // pausedByStop is cleared either way, so a second resume() does nothing.
        if (pausedByStop && p != null) p.start();
        pausedByStop = false;
    }

    public void toggle() {
        MediaPlayer p = ready();
        if (p == null) return;
        if (p.isPlaying()) p.pause(); else p.start();
    }

    /** El reproductor si ya está preparado; null si no. */
    private MediaPlayer ready() {
        MediaPlayer p = player;
        // Every control and query below goes through this, so before onPrepared they do nothing or
        // return 0 or an empty result.
        return prepared ? p : null;
    }

    public void release() {
        stop();
        // After shutdownNow the executor rejects new work, so this engine cannot play again.
        worker.shutdownNow();
    }

    /** Presión de memoria: suelta la caché de segmentos en RAM y las conexiones ociosas. */
    public void trimMemory() {
        LocalProxy px = proxy;
        if (px != null) px.trimMemory();
        OkHttpClient c = http;
        if (c != null) c.connectionPool().evictAll();
    }

    public boolean isPlaying() {
        MediaPlayer p = ready();
        return p != null && p.isPlaying();
    }

    public void setMuted(boolean on) { muted = on; applyVolume(); }

    public long positionMs() {
        MediaPlayer p = ready();
        return p != null ? p.getCurrentPosition() : 0;
    }

    public long durationMs() {
        MediaPlayer p = ready();
        // getDuration can be negative when no duration is known, as on live streams; that case is
        // reported as 0.
        return p != null ? Math.max(0, p.getDuration()) : 0;
    }

    public void seekToMs(long ms) {
        MediaPlayer p = ready();
        if (p != null) p.seekTo((int) Math.max(0, ms));
    }

    public void seekBy(long ms) {
        // Clamped to the duration when one is known, and to 0 by seekToMs. For example, at 5 s,
        // seekBy(-10000) goes to 0; with a 60 s duration at 55 s, seekBy(10000) goes to 60 s.
        long d = durationMs(), t = positionMs() + ms;
        seekToMs(d > 0 ? Math.min(t, d) : t);
    }

    public void setOnVideoSize(Runnable r) { onVideoSize = r; }

    public void setOnVideoRender(Runnable r) { onVideoRender = r; }

    public long getPlayStartMs() { return playStartMs; }

    public int videoW() { return videoW; }

    public int videoH() { return videoH; }

    // ───── subtítulos ─────

    public void setSubtitleView(TextView v) { subtitleView = v; applySubStyle(); }

    public void setSubtitleStyle(float sizeSp, int color, int bgColor) {
        subSize = sizeSp;
        subColor = color;
        subBg = bgColor;
        applySubStyle();
    }

    /**
     * Runs when the view or the style changes, so a style set before any view exists is applied
     * once setSubtitleView is called.
     */
    private void applySubStyle() {
        TextView v = subtitleView;
        if (v == null) return;
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, subSize);
        v.setTextColor(subColor);
        v.setBackgroundColor(subBg);
    }

    private void showSubtitle(String text) {
        TextView v = subtitleView;
        if (v == null) return;
        // The view is captured now and updated on the main thread; empty text hides it.
        main.post(() -> {
            v.setText(text);
            v.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    // ───── ajustes y pistas ─────

    public void setDecodeMode(int mode) { decodeMode = mode; }

    public void setDataSaver(boolean on) { dataSaver = on; }

    public void setVodQualityPref(String q) { vodQualityPref = q; }

    public List<String> vodQualities() {
        List<String> out = new ArrayList<>();
        // Labels in master-list order; the list stays empty until a VOD master list has been read.
        for (String[] v : vodSources) out.add(v[0]);
        return out;
    }

    public String vodQuality() { return vodQuality; }

    /** Cambia la calidad del VOD en curso y sigue desde la misma posición. */
    public void setVodQuality(String q) {
        Listener l = listener;
        // Acts only while a VOD plays, with a listener, and for a label different from the current
        // one; an unknown label does nothing.
        if (!vodActive || l == null || q == null || q.equals(vodQuality)) return;
        for (String[] v : vodSources) {
            if (!v[0].equals(q)) continue;
            long pos = positionMs();
            // begin clears vodSources, so the list is saved and restored to keep the quality
            // choices available.
            List<String[]> keep = vodSources;
            int g = begin(surfaceView, l, true);
            vodSources = keep;
            vodQuality = q;
            // Opens the variant URL directly, skipping the master list. Its label becomes the
            // onUrl label, and playback resumes at pos.
            worker.execute(() -> open(g, v[1], q, pos, l, true));
            return;
        }
    }

    public List<TrackDesc> trackDescs() {
        List<TrackDesc> out = new ArrayList<>();
        MediaPlayer p = ready();
        if (p == null) return out;
        try {
            MediaPlayer.TrackInfo[] info = p.getTrackInfo();
            int audio = p.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            int text = p.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            for (int i = 0; info != null && i < info.length; i++) {
                int type = info[i].getTrackType();
                // Only audio and timed-text tracks are listed. index keeps the position in
                // getTrackInfo, which is what selectTrack expects.
                if (type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) continue;
                String lang = info[i].getLanguage();
                // An "und" language becomes null. Type 2 is MEDIA_TRACK_TYPE_AUDIO, so audio
                // tracks are compared with the selected audio track and the others with the
                // selected text track.
                out.add(new TrackDesc(type, "und".equals(lang) ? null : lang, "", i == (type == 2 ? audio : text), i));
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "tracks: " + t);
        }
        return out;
    }

    public void selectTrackDesc(TrackDesc t) {
        MediaPlayer p = ready();
        if (p != null && t != null) {
            // A failed selection is only logged.
            try { p.selectTrack(t.index); } catch (Throwable e) { AppLog.w(TAG, "selectTrack: " + e); }
        }
    }

    public void disableSubtitles() {
        MediaPlayer p = ready();
        if (p != null) {
            try {
                int i = p.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
                // getSelectedTrack returns a negative value when no text track is selected.
                if (i >= 0) p.deselectTrack(i);
            } catch (Throwable e) { AppLog.w(TAG, "deselectTrack: " + e); }
        }
        // The subtitle on screen is cleared even when no player is ready.
        showSubtitle("");
    }

    private static String str(JsonObject o, String k) {
        // A missing object or a non-primitive value gives an empty string.
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }
}
