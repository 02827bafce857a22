package com.dalnolor.app;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    /** Estado de una consulta EPG: programa actual + siguiente. */
    static class Epg {
        String code;
        String nowTitle;
        String nowDesc = "";
        String nextTitle;
        long nowStartMs;
        long nowEndMs;
        long fetchedAt;
    }

    PlayerEngine engine;
    boolean catalogMode = false;
    private EngineController engineController;
    private BroadcastReceiver authReceiver;
    private Banner banner;
    private Catalog catalog;
    private GuideAdapter guideAdapter;
    private GuideDetail guideDetailPanel;
    private GuideFocusNavigator guideFocus;
    private String lastFocusedCard;
    private RecyclerView sections;
    private SleepGuard sleepGuard;
    private TextView tip;

    private final List<Catalog.Item> allLive = new ArrayList<>();

    private Runnable hoverPrefetch;

    private Runnable preloadIdleRun;
    private SoundPool sfxPool;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable liveRetryRun = this::liveRetryTick;
    private final Runnable liveNoPicture = () -> {
        if (liveLoad == null || liveLoad.getVisibility() != View.VISIBLE) return;
        liveNoPictureShown = true;
        liveLoadTxt.setText(R.string.live_no_response);
    };
    private volatile java.util.Set<String> blockedCache;

    /** ¿Está bloqueado el canal (de forma permanente o hasta una hora dada)? */
    private boolean isBlocked(String code) {
        if (code == null) return false;
        if (blockedRead().contains(code)) return true;
        android.content.SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        String exp = p.getString(pk("blockedUntil") + "|" + code, "");
        if (!exp.isEmpty()) {
            long until = Long.parseLong(exp);
            if (until > System.currentTimeMillis()) return true;
            p.edit().remove(pk("blockedUntil") + "|" + code).apply(); // caducó
        }
        return false;
    }

    /** Selector de duración para bloquear un canal. */
    private void askBlockFor(String code, String name) {
        if (code == null || code.isEmpty()) return;
        final int[] mins = {30, 60, 180, 720, 1440};
        final String[] opts = {getString(R.string.duration_30m), getString(R.string.duration_1h), getString(R.string.duration_3h), getString(R.string.duration_12h), getString(R.string.duration_1d)};
        String who = (name != null && !name.isEmpty()) ? name : getString(R.string.label_channel);
        styleDialog(new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.guide_block_title, who))
                .setItems(opts, (dialog, which) -> {
                    if (which >= 0 && which < mins.length) blockFor(code, name, mins[which]);
                })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show());
    }

    /** Alterna el bloqueo permanente de un canal. */
    private void toggleBlock(String code, String name) {
        if (code == null || code.isEmpty()) return;
        java.util.Set<String> b = new java.util.HashSet<>(blockedRead());
        String n = (name != null && !name.isEmpty()) ? name : "Canal";
        if (b.contains(code)) { b.remove(code); tip(n + ": desbloqueado"); }
        else { b.add(code); tip(n + ": bloqueado (no se sintoniza)"); }
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putStringSet(pk("blocked"), b).apply();
        blockedCache = b;
        if (guideAdapter != null) notifyGuideChanged(0);
        // Refresca el panel de detalle del ítem con foco.
        Catalog.Item fi = guideFocus.focusItem();
        if (fi != null) guideDetailPanel.update(fi);
    }

    /** Bloquear el canal durante una duración concreta (en minutos). */
    private void blockFor(String code, String name, int minutes) {
        if (code == null || code.isEmpty() || minutes <= 0) return;
        String n = (name != null && !name.isEmpty()) ? name : "Canal";
        long until = System.currentTimeMillis() + minutes * 60_000L;
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putString(pk("blockedUntil") + "|" + code, String.valueOf(until)).apply();
        tip(n + ": bloqueado " + minutes + " min");
        if (guideAdapter != null) notifyGuideChanged(0);
        // Refresca el panel de detalle del ítem con foco.
        Catalog.Item fi = guideFocus.focusItem();
        if (fi != null) guideDetailPanel.update(fi);
    }

    private volatile java.util.Set<String> favsCache;
    /** Favoritos en caché (leídos de las prefs una sola vez por invalidación). */
    private java.util.Set<String> favsRead() {
        java.util.Set<String> c = favsCache;
        if (c != null) return c;
        android.content.SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        java.util.Set<String> s = p.getStringSet(pk("favs"), null);
        c = (s == null) ? new java.util.HashSet<>() : new java.util.HashSet<>(s);
        favsCache = c;
        return c;
    }

    /** Copia defensiva de los favoritos. */
    private java.util.Set<String> getFavs() { return new java.util.HashSet<>(favsRead()); }

    /** Nombres de los canales del catálogo en vivo. */
    public java.util.Set<String> liveCatalogNames() {
        java.util.Set<String> s = new java.util.HashSet<>();
        synchronized (allLive) {
            for (Catalog.Item it : allLive) if (it != null && it.name != null) s.add(it.name);
        }
        return s;
    }

    private long firstDrawAt;
    private SubscriptionMonitor subMonitor;
    private final long appStartAt = System.currentTimeMillis();

    public void onCardHover(Catalog.Item it) {
        if (it == null) return;
        lastFocusedCard = it.code;
        if (!catalogMode) return;
        if (!it.isVod()) return;
        boolean lacking = it.score <= 0 || it.year.isEmpty() || it.desc.isEmpty() || it.backdrop.isEmpty() || it.genre.isEmpty();
        if (!lacking) return;
        // Se posterga el fetch: sólo si el foco se queda un rato sobre la tarjeta se pide la metadata.
        if (hoverPrefetch != null) handler.removeCallbacks(hoverPrefetch);
        hoverPrefetch = () -> {
            hoverPrefetch = null;
            boolean isSeries = it.volumnCount > 1 || "0".equals(it.vodType)
                    || "teleplay".equals(it.programType) || "anime".equals(it.programType);
            MetadataClient.fetch(VodFormat.cleanTitle(it.name), isSeries, m -> runOnUiThread(() -> {
                if (m == null) return;
                if (it.score <= 0 && m.score > 0) it.score = m.score;
                if (it.year.isEmpty() && !m.year.isEmpty()) it.year = m.year;
                if (it.genre.isEmpty() && !m.genre.isEmpty()) it.genre = m.genre;
                if (it.backdrop.isEmpty() && !m.backdrop.isEmpty()) it.backdrop = m.backdrop;
                else if (it.backdrop.isEmpty() && !m.poster.isEmpty()) it.backdrop = m.poster;
            }));
        };
        handler.postDelayed(hoverPrefetch, 420);
    }

    public void onCardLong(Catalog.Item it) { if (it != null) onOpen(it); }

    /** Toast en el HUD; se oculta solo. */
    private void tip(String msg) {
        tip.setText(msg);
        tip.setVisibility(View.VISIBLE);
        tip.animate().cancel();
        tip.setAlpha(1f);
        tip.animate().alpha(0f).setStartDelay(1400).setDuration(300)
                .withEndAction(() -> tip.setVisibility(View.GONE)).start();
    }

    /** Escucha el broadcast SET_AUTH (firma en "auth" o en el fichero "auth_file"; "code" opcional para sintonizar). */
    private void registerAuthReceiver() {
        authReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                final String code = intent.getStringExtra("code");
                String auth = intent.getStringExtra("auth");
                if ((auth == null || auth.isEmpty()) && intent.hasExtra("auth_file")) {
                    try {
                        java.io.File f = new java.io.File(intent.getStringExtra("auth_file"));
                        byte[] b = new byte[(int) f.length()]; int r;
                        java.io.InputStream in = new java.io.FileInputStream(f);
                        for (int off = 0; off < b.length; off += r) {
                            r = in.read(b, off, b.length - off);
                            if (r < 0) break;
                        }
                        in.close();
                        auth = new String(b, java.nio.charset.StandardCharsets.UTF_8).trim();
                    } catch (Throwable t) { AppLog.w("TvGo", "auth_file read failed: " + t); }
                }
                if (auth == null || auth.isEmpty()) { tip(getString(R.string.msg_no_signature_auth)); return; }
                AuthStore.put(MainActivity.this, auth, new AuthStore.Callback() {
                    @Override public void onOk(String m) {
                        tip(m);
                        if (code != null && !code.isEmpty()) {
                            Catalog.Item c = catalog.find(code);
                            if (c != null) tune(c); else tip(getString(R.string.msg_channel_not_found_code, code));
                        }
                    }
                    @Override public void onErr(String m) {
                        tip(getString(R.string.msg_invalid_signature, m));
                    }
                });
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= 33)
            registerReceiver(authReceiver, new IntentFilter("com.dalnolor.app.SET_AUTH"), Context.RECEIVER_EXPORTED);
        else registerReceiver(authReceiver, new IntentFilter("com.dalnolor.app.SET_AUTH"));
    }

    @Override protected void onStop() {
        if (engine != null) engine.pause();
        handler.removeCallbacks(clockTick);
        handler.removeCallbacks(liveRetryRun);
        handler.removeCallbacks(hideUi);
        handler.removeCallbacks(liveNoPicture);
        banner.stopTicker();
        if (subMonitor != null) subMonitor.stop();
        if (preloadIdleRun != null) { handler.removeCallbacks(preloadIdleRun); preloadIdleRun = null; }
        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstDrawAt == 0) {
            firstDrawAt = System.currentTimeMillis();
            android.util.Log.i("TvGo", "primer dibujado: " + (firstDrawAt - appStartAt) + " ms desde el arranque");
        }
    }

    @Override protected void onStart() {
        super.onStart();
        if (engine != null) engine.resume();
        clockTick.run();
        if (catalogMode) banner.startTicker();
        if (subMonitor != null) subMonitor.start();
    }

    /** Liberar memoria cuando Android nos lo pide. */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            if (engine != null) engine.trimMemory();
            com.bumptech.glide.Glide.get(this).trimMemory(level);
        } catch (Throwable ignored) {}
    }

    /** Memoria baja: se recorta el motor y la caché de imágenes. */
    @Override public void onLowMemory() {
        super.onLowMemory();
        try {
            if (engine != null) engine.trimMemory();
            com.bumptech.glide.Glide.get(this).trimMemory(com.bumptech.glide.MemoryCategory.LOW.ordinal());
        } catch (Throwable ignored) {}
    }

    @Override protected void onDestroy() {
        if (engineController != null) engineController.cancel();
        handler.removeCallbacksAndMessages(null);
        if (sleepGuard != null) sleepGuard.stop();
        epgExec.shutdownNow();
        if (authReceiver != null) { try { unregisterReceiver(authReceiver); } catch (Throwable ignored) {} authReceiver = null; }
        if (engine != null) engine.release();
        if (sfxPool != null) { try { sfxPool.release(); } catch (Throwable ignored) {} sfxPool = null; }
        super.onDestroy();
    }

    private final ExecutorService epgExec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-epg"); t.setDaemon(true); return t;
    });

    private final Runnable hideUi = () -> {
        // Con el catálogo abierto o en VOD el HUD no se oculta.
        if (catalogMode || vodMode) return;
        if (guideOpen) setGuideOpen(false);
        setUiVisible(false);
    };

    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            clock.setText(CLOCK_FMT.format(new Date()));
            // Avanza el EPG en el panel inferior del live.
            if (!catalogMode) refreshEpgRow();
            handler.postDelayed(this, 15000);
        }
    };
}
