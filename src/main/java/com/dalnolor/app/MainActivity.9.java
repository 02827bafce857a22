package com.dalnolor.app;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    private String vodEpId = "", vodEpTitle = "";

    Runnable catalogStop;
    PlayerEngine engine;
    private EngineController engineController;
    private EpisodeStrip episodeStrip;
    private volatile Set<String> favsCache;
    private boolean guideOpen;
    private EqualizerView radioEq;
    private View radioPanel;
    private View surface;
    private TrackPanel trackPanel;
    private VodSheet vodSheet;
    private TextView vodErrorMsg;
    private TextView vodLoadingTxt;
    private TextView vodSubtitles;
    private View vpDownHint;
    private TextView vpDur;
    private TextView vpEp;
    private TextView vpNext;
    private ImageView vpPause;
    private TextView vpPos;
    private SeekBar vpSeek;
    private TextView vpTitle;
    final Handler handler = new Handler(Looper.getMainLooper());

    // Título sin acentos, en minúsculas y reducido a letras/dígitos separados por espacios.
    private static String normTitle(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Example: "Canción Ñ-2!" becomes "cancion n 2".
        return n.replaceAll("[^a-z0-9]+", " ").trim();
    }

    // Columna raíz del portal según el texto de categoría; 0 si no se puede resolver.
    private int guessColumnFor(String cat) {
        try {
            String c = cat == null ? "" : cat.toLowerCase(Locale.ROOT);
            // Anime is checked first, and anything that matches neither anime nor series falls
            // back to movies.
            if (c.contains("anime")) return engine.getPortal().rootColumnId("Anime");
            if (c.contains("serie") || c.contains("teleplay")) return engine.getPortal().rootColumnId("Series");
            return engine.getPortal().rootColumnId("Peliculas");
        } catch (Throwable ignored) { return 0; }
    }
    // Reintento automático del VOD: hasta 3 intentos seguidos por item/episodio.
    private int vodAutoN = 0;
    private String vodRetryKey = "";
    private final Runnable vodAutoRun = this::vodRetryTick;

    Profiles profiles;
    View liveUi, vodUi, catalogUi, guide;
    private LinearLayout liveLoad;
    private TextView tip;
    private LinearLayout vodLoading, vodError;

    // Copia del item con otro nombre; si no trae temporada se deduce del nombre original.
    static Catalog.Item renamedCopy(Catalog.Item i, String name) {
        Catalog.Item x = new Catalog.Item(i.code, name, i.desc, i.kind, i.media, i.img, i.number);
        x.epgCode = i.epgCode; x.alts = i.alts; x.vodType = i.vodType; x.columnId = i.columnId;
        x.restricted = i.restricted; x.radio = i.radio; x.radioMeta = i.radioMeta;
        x.backdrop = i.backdrop; x.score = i.score; x.year = i.year; x.genre = i.genre;
        x.programType = i.programType; x.actors = i.actors; x.director = i.director;
        x.volumnCount = i.volumnCount; x.durationStr = i.durationStr;
        x.episodes = i.episodes; x.seriesId = i.seriesId; x.episodeNum = i.episodeNum;
        // A season of 0 or less means unknown, so it is deduced from the name.
        x.season = i.season>0 ? i.season : VodFormat.seasonNum(i.name);
        return x;
    }

    // Reproduce desde el inicio: borra el progreso guardado del episodio a reanudar y del item.
    private void playFromBeginning() {
        Catalog.Item it = sheetItem; if (it == null) return;
        // A negative index means there is no episode to resume, and only the item progress is
        // cleared.
        int ri = episodeStrip.resumeIndex(it);
        if (ri >= 0 && it.episodes != null) {
            JSONObject ep = it.episodes.optJSONObject(ri);
            if (ep != null) clearProgress(ep.optString("contentId"));
        }
        clearProgress(it.code);
        closeVodSheet(); playVod0(it, null, "", 0);
    }
    private void toggleMiLista() {
        if (sheetItem == null) return;
        Set<String> fa = getFavs();
        String pid = (profiles != null && profiles.active() != null) ? profiles.active().id : null;
        if (fa.contains(sheetItem.code)) {
            fa.remove(sheetItem.code);
            tip(getString(R.string.msg_removed_from_my_list));
            // The server is only updated when a profile is active. Local storage is always
            // updated.
            if (pid != null) ApiClient.get(this).removeFavorite(pid, "vod", sheetItem.code);
        } else {
            fa.add(sheetItem.code);
            tip(getString(R.string.msg_added_to_my_list));
            if (pid != null) ApiClient.get(this).addFavorite(pid, "vod", sheetItem.code);
        }
        // The set is written back under the profile-specific key. favsCache gets its own copy,
        // separate from the set that was written.
        getSharedPreferences("tvgo", 0).edit().putStringSet(pk("favs"), fa).apply();
        favsCache = new HashSet<>(fa);
        paintMiLista();
    }
    private void playFromSheet(String contentId, String eName, int eNum) {
        Catalog.Item it = sheetItem; if (it == null) return;
        closeVodSheet();
        playVod0(it, contentId, eName, eNum);
    }

    // Arranca el player VOD; si hay un episodio a reanudar, empieza por él.
    Catalog.Item vodItem; private int vodEpNum; private volatile JSONArray vodEps; private boolean vodMode; private boolean vodPaused; private boolean seeking;
    private void playVod(Catalog.Item it) {
        if (subscriptionBlocks()) return;
        int ri = episodeStrip.resumeIndex(it);
        if (ri >= 0 && it.episodes != null) {
            JSONObject ep = it.episodes.optJSONObject(ri);
            if (ep != null) { playVod0(it, ep.optString("contentId"), ep.optString("name"), ep.optInt("seriesNumber")); return; }
        }
        playVod0(it, null, "", 0);
    }
    private Catalog.Item sheetItem;
    private void playVod0(Catalog.Item it, String contentId, String epTitle, int epNum) {
        engineController.ensureBooted("vod");
        ensureVodViews(); vodMode = true; vodItem = it;
        vodEps = it.episodes;
        // Si una serie llega sin episodios, se piden en segundo plano y se guardan en el item.
        if (vodEps == null && VodFormat.isSeriesItem(it)) {
            new Thread(() -> {
                try {
                    JsonObject full = engine.getPortal().fetchItemDetail(it.code, it.vodType);
                    JSONArray eps = (full != null && full.has("simpleProgramList") && full.get("simpleProgramList").isJsonArray())
                            ? VodFormat.sortedEps(new JSONArray(full.getAsJsonArray("simpleProgramList").toString())) : null;
                    it.episodes = eps;
                    // Episodes are always stored on the item, but only become the active list if
                    // the user is still playing this same item when the request finishes.
                    if (eps != null && vodItem == it) vodEps = eps;
                } catch (Throwable ignored) {}
            }, "tvgo-eps").start();
        }
        vodEpId = contentId == null ? "" : contentId; vodEpNum = epNum; vodEpTitle = epTitle == null ? "" : epTitle;
        // Cortina con el backdrop del item mientras arranca el player.
        ImageView cImg = findViewById(R.id.vod_curtain_img);
        // Loading at a 48 px override gives a blurred low-resolution backdrop. Without a backdrop,
        // any earlier image is cleared.
        if (!it.backdrop.isEmpty()) Glide.with(cImg).load(it.backdrop).override(48).centerCrop().into(cImg);
        else { Glide.with(cImg).clear(cImg); cImg.setImageDrawable(null); }
        curtainView().setVisibility(View.VISIBLE);
        liveUi.animate().cancel(); liveUi.setAlpha(0f); liveUi.setVisibility(View.GONE);
        if (guideOpen) setGuideOpen(false); if (guide != null) guide.setVisibility(View.GONE); liveLoad.setVisibility(View.GONE); radioPanel.setVisibility(View.GONE);
        radioEq.stopAnim();
        catalogUi.setVisibility(View.GONE);
        vodUi.animate().cancel(); vodUi.setVisibility(View.VISIBLE); vodUi.setAlpha(0f);
        vodUi.animate().alpha(1f).setDuration(250).withEndAction(()->vodUi.setVisibility(View.VISIBLE)).start();
        handler.postDelayed(hideVod, 8000); vodPaused = false; vpPause.setVisibility(View.GONE);
        vpTitle.setText(it.name);
        // With no episode number, the item name is shown in place of the episode label.
        vpEp.setText(epNum > 0 ? "Episodio " + epNum + (epTitle == null||epTitle.isEmpty()?"":" · "+epTitle) : it.name);
        vpNext.setVisibility(View.GONE);
        engine.setMuted(false);
        // Pending catalog playback is cancelled so it cannot start over the VOD player.
        if (catalogStop != null) { handler.removeCallbacks(catalogStop); catalogStop = null; }
        vodLoading.setVisibility(View.VISIBLE); vodLoadingTxt.setText(R.string.msg_loading); vodError.setVisibility(View.GONE);
        // Reinicia el contador de reintentos al cambiar de item/episodio.
        handler.removeCallbacks(vodAutoRun);
        String rk = it.code + "|" + vodEpId;
        // The counter resets only when the item or episode changes, so repeated reloads of the
        // same content share one retry budget.
        if (!rk.equals(vodRetryKey)) { vodAutoN = 0; vodRetryKey = rk; }
        // Reanuda desde el progreso guardado del episodio, o del item si no hay episodio.
        long resumePos = progressSec(vodEpId != null && !vodEpId.isEmpty() ? vodEpId : it.code);
        // Posting to the curtain view delays the start until after the curtain and overlay changes
        // have been applied.
        findViewById(R.id.vod_curtain).post(() -> engine.playVod(it, vodEpId, epTitle, epNum, resumePos, surface, new PlayerEngine.Listener() {
            @Override public void onStatus(String s, int p) { runOnUiThread(() -> {
                if (s.startsWith("Reconectando")) { vodLoadingTxt.setText(R.string.live_reconnecting); vodLoading.setVisibility(View.VISIBLE); }
                else if (s.startsWith("Conectando")) { vodLoadingTxt.setText(R.string.msg_loading); vodLoading.setVisibility(View.VISIBLE); }
                else vodLoading.setVisibility(View.GONE);
                if ("En vivo".equals(s)) {
                    // Real playback clears the failure count, so a later error starts a fresh set
                    // of three retries.
                    vodAutoN = 0; // reproduciendo OK - reset retry counter
                    View cc = findViewById(R.id.vod_curtain); cc.setVisibility(View.GONE);
                }
            }); }
            @Override public void onUrl(String type, String url) { runOnUiThread(() -> {
                vodLoading.setVisibility(View.GONE); vodError.setVisibility(View.GONE);
                startVodTicker();
            // Track and aspect preferences are reapplied after delays, with aspect applied twice
            // at 600 and 1500 ms.
            handler.postDelayed(() -> trackPanel.applyTrackPrefs(), 1500);
                handler.postDelayed(() -> trackPanel.applyAspect(), 600); handler.postDelayed(() -> trackPanel.applyAspect(), 1500);
            });
            }
            @Override public void onError(String msg) { runOnUiThread(() -> {
                vodLoading.setVisibility(View.GONE);
                // The first three errors in a row only show a notice and schedule an automatic
                // retry 6 s later. The fourth shows the plain message and moves focus to the retry
                // button.
                vodAutoN++;
                if (vodAutoN <= 3) {
                    vodErrorMsg.setText(msg + getString(R.string.vod_retrying_suffix));
                    vodError.setVisibility(View.VISIBLE);
                    // The pending retry is removed first, so quick repeated errors leave only one
                    // retry scheduled.
                    handler.removeCallbacks(vodAutoRun); handler.postDelayed(vodAutoRun, 6000);
                    return;
                }
                vodErrorMsg.setText(msg); vodError.setVisibility(View.VISIBLE); vodError.post(() -> findViewById(R.id.vod_retry).requestFocus());
            }); }
            @Override public void onCompleted() { runOnUiThread(() -> {
                // Saving with position equal to duration marks the content as fully watched.
                saveProgress(engine.durationMs(), engine.durationMs());
                boolean auto = getSharedPreferences("tvgo", 0).getBoolean("pf_autonext", true);
                // playVod0 updates vodEpNum right away. An unchanged number means no next episode
                // was started, so the player closes.
                int epNumBefore = vodEpNum;
                if (auto) playNextEpisode();
                // Also checks vodMode, in case playNextEpisode led to a path that already closed
                // the player.
                if (vodMode && vodEpNum == epNumBefore) closeVodPlayer();
            }); }
        }));
    }

    // Ticker VOD: posición, barra de progreso, botón/aviso de siguiente episodio y guardado de progreso.
    private Runnable vodTick;
    private void startVodTicker() {
        stopVodTicker();
        vodTick = new Runnable() { int t;
            @Override public void run() {
                if (!vodMode) return;
                long pos = engine.positionMs(), dur = engine.durationMs();
                // The seek bar runs from 0 to 1000, and the product is computed as long to avoid
                // overflow. Example: pos 30000 and dur 120000 give 250. Updates pause while the
                // user is dragging.
                if (!seeking && dur > 0) { vpSeek.setProgress((int)(pos * 1000 / dur)); vpPos.setText(fmtTime(pos)); vpDur.setText("-" + fmtTime(Math.max(0, dur - pos))); }
                // Catches playback resuming outside vodToggle, then hides the pause icon and shows
                // the overlay again.
                if (vodPaused && engine.isPlaying()) { vodPaused = false; vpPause.setVisibility(View.GONE); pokeVod(); }
                updateUpNextNotice(pos, dur);
                // Botón de siguiente episodio en los últimos 2 minutos.
                boolean show = vodEps != null && dur > 0 && (dur - pos) < 120000 && vodEpNum < vodEps.length();
                if (show != (vpNext.getVisibility() == View.VISIBLE)) {
                    vpNext.setVisibility(show ? View.VISIBLE : View.GONE);
                    // If the button hiding holds focus, focus moves to the seek bar so it does not
                    // get lost.
                    if (!show && vpNext.hasFocus()) vpSeek.requestFocus();
                }
                // Progress is saved about every 10 ticks, which is roughly 10 s.
                if (++t >= 10 && dur > 0) { t = 0; saveProgress(pos, dur); }
                handler.postDelayed(this, 1000);
            } };
        handler.postDelayed(vodTick, 1000);
    }
    private void stopVodTicker() { if (vodTick != null) handler.removeCallbacks(vodTick); vodTick = null; }
    private void vodToggle() { engine.toggle(); vodPaused = !engine.isPlaying(); vpPause.setVisibility(vodPaused ? View.VISIBLE : View.GONE); pokeVod(); if (vodPaused) vpSeek.requestFocus(); }
    // Velo de seek: congela el último frame y lo mantiene 1.6 s tras el último paso de seek.
    private ImageView vodSeekVeil;
    private final Runnable dropSeekVeil = () -> { vodSeekVeil.setVisibility(View.GONE); vodSeekVeil.setImageDrawable(null); };
    private void armSeekVeil() {
        // The frame is captured only once per seek burst. Later steps just extend the timer, so
        // the first frozen frame stays on screen.
        if (vodSeekVeil.getVisibility() != View.VISIBLE) {
            freezeVeilFrame();
            vodSeekVeil.setVisibility(View.VISIBLE);
        }
        handler.removeCallbacks(dropSeekVeil); handler.postDelayed(dropSeekVeil, 1600);
    }
    private void freezeVeilFrame() {
        try {
            View v = surface;
            if (v instanceof TextureView) vodSeekVeil.setImageBitmap(((TextureView) v).getBitmap());
            else if (v instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) v;
                int w = sv.getWidth(), h = sv.getHeight();
                // A surface with no size yet cannot back a bitmap, so the veil stays empty.
                if (w <= 0 || h <= 0) return;
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                final Bitmap fb = bmp;
                // PixelCopy is asynchronous, and its result is delivered on the main handler. On
                // failure the veil keeps no image.
                PixelCopy.request(sv, fb, r -> { if (r == PixelCopy.SUCCESS) vodSeekVeil.setImageBitmap(fb); }, handler);
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Seeks are ignored while the loading panel is visible.
     */
    private void vodSeek(int s) { if (vodLoading != null && vodLoading.getVisibility() == View.VISIBLE) return; armSeekVeil(); engine.seekBy(s * 1000L); pokeVod(); }
    private void pokeVod() {
        vodUi.animate().cancel(); vodUi.setVisibility(View.VISIBLE);
        vodUi.setAlpha(1f);
   
        ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (vodSubtitles != null) { vodSubtitles.animate().cancel(); vodSubtitles.animate().translationY(-dp(96)).setDuration(250).start(); }
        // El hint inferior solo se muestra con el panel de pistas cerrado.
        if (vpDownHint != null && (trackPanel == null || !trackPanel.isShowing())) vpDownHint.setVisibility(View.VISIBLE);
        // While paused the overlay stays up. Otherwise it hides 8 s after the last interaction.
        handler.removeCallbacks(hideVod); if (!vodPaused) handler.postDelayed(hideVod, 8000);
    }
    // Aviso de siguiente episodio en los últimos 30 segundos, con barra de cuenta atrás.
    private View vpUpnext;
    private TextView vpUpnextTitle;
    private TextView vpUpnextSub;
    private ProgressBar vpUpnextBar;
    private void updateUpNextNotice(long pos, long dur) {
        if (vpUpnext == null) return;
        boolean autoNext = getSharedPreferences("tvgo", 0).getBoolean("pf_autonext", true);
        boolean eligible = autoNext && vodEps != null && dur > 0
                && vodEpNum < vodEps.length() && (dur - pos) <= 30000 && (dur - pos) > 0;
        if (!eligible) { if (vpUpnext.getVisibility() == View.VISIBLE) vpUpnext.setVisibility(View.GONE); return; }
        JSONObject nxt = nextEpisodeJson();
        if (nxt == null) { vpUpnext.setVisibility(View.GONE); return; }
        // Without seriesNumber, the label falls back to the current number plus one.
        int nEp = nxt.optInt("seriesNumber", vodEpNum + 1);
        long remaining = dur - pos;
        // Seconds are truncated, so 29500 ms remaining shows as 29.
        vpUpnextTitle.setText(getString(R.string.vod_upnext_in, (int) (remaining / 1000), nEp));
        vpUpnextSub.setText(VodFormat.episodeTitle(this, vodItem, nxt.optString("name", ""), nEp));
        vpUpnextBar.setMax(30000);
        // The bar max is the 30000 ms window, so the bar empties as the end approaches.
        vpUpnextBar.setProgress((int) remaining);
        if (vpUpnext.getVisibility() != View.VISIBLE) vpUpnext.setVisibility(View.VISIBLE);
    }
    // Episodio cuyo seriesNumber sigue al actual, o null si no hay.
    private JSONObject nextEpisodeJson() {
        if (vodEps == null) return null;
        for (int i = 0; i < vodEps.length(); i++) {
            JSONObject e = vodEps.optJSONObject(i);
            // An episode without seriesNumber is treated as its 1-based position in the list.
            if (e != null && e.optInt("seriesNumber", i + 1) == vodEpNum + 1) return e;
        }
        return null;
    }
    // Reproduce el siguiente episodio del mismo item.
    private void playNextEpisode() {
        if (vodEps == null || vodEpNum >= vodEps.length()) return;
        for (int i = 0; i < vodEps.length(); i++) {
            JSONObject e = vodEps.optJSONObject(i);
            if (e != null && e.optInt("seriesNumber", i + 1) == vodEpNum + 1) {
                String cid = e.optString("contentId"), nm = e.optString("name");
                // This runs before playVod0, while vodEpId still refers to the finished episode.
                clearProgress(vodEpId); // borra el progreso del episodio terminado
                playVod0(vodItem, cid, nm, vodEpNum + 1);
                return;
            }
        }
    }

    private void closeVodPlayer() {
        if (!vodMode) return;
        // Progress is saved before stop() and before vodMode goes false, while the engine still
        // reports the position.
        saveProgress(engine.positionMs(), engine.durationMs());
        vodMode = false; vodPaused = false; stopVodTicker(); handler.removeCallbacks(vodAutoRun);
        engine.stop();
        // Suelta el foco del overlay VOD y bloquea sus descendientes antes de ocultarlo.
        vodUi.clearFocus();
        // Blocking descendants keeps D-pad focus from landing on hidden player controls.
        if (vodUi instanceof ViewGroup) ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        vodUi.setVisibility(View.GONE);
        // Vuelve a la ficha si se abrió desde ella.
        if (sheetItem != null) { catalogUi.setVisibility(View.VISIBLE); vodSheet.show(); episodeStrip.wireFocus(); }
        else catalogUi.setVisibility(View.VISIBLE);
        vodLoading.setVisibility(View.GONE); curtainView().setVisibility(View.GONE); handler.removeCallbacks(hideVod);
        List<Catalog.Section> cached = tabCache.get(activeTab);
        // Sections are rebuilt from a copy of the cache, so the shared cached list is never
        // modified.
        if (cached != null) applyTabSections(copySections(cached));
        restoreFocusAfterVod();
    }
    // Foco sobre el card del item reproducido.
    private void restoreFocusAfterVod(){
        Catalog.Item it = vodItem; if (it == null) return;
        focusCardByCode(it.code);
    }
}
