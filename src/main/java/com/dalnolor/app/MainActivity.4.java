package com.dalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    Profiles profiles;
    private ProfileSection profileSection;
    private AccountSection accountSection;
    private SettingsSection settingsSection;
    private HelpSection helpSection;

    /** TV en vivo filtrada (sin adultos; en perfil infantil sólo canales aptos). */
    private final List<Catalog.Item> allLive = new ArrayList<>();
    /** TV en vivo SIN filtrar (incluye adultos). */
    private final List<Catalog.Item> liveFull = new ArrayList<>();
    /** Historial de canales recientes. */
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());
    /** Número de canal → item, sobre la lista filtrada; se rehace en rebuildLive(). */
    private final Map<Integer, Catalog.Item> byNumber = new HashMap<>();
    /** Emisoras de radio cargadas desde assets/radio.m3u (una sola vez). */
    private final List<Catalog.Item> radioLive = new CopyOnWriteArrayList<>();
    private final Map<Integer, Catalog.Item> radioByNumber = new ConcurrentHashMap<>();

    private ProfileRows rows;
    private ProfileChrome profileChrome;

    private Catalog catalog;
    /** Items VOD indexados por id. */
    final Map<String, Catalog.Item> vodIndex = new ConcurrentHashMap<>();

    /** Caché de favoritos; null = hay que releerlos. */
    private volatile Set<String> favsCache;

    /** Controlador de reproducción. */
    PlayerEngine engine;

    private View surface;
    View catalogUi, vodUi;
    private View profileUi;
    private SeekBar vpSeek;
    private TextView vodSubtitles;
    View liveUi;

    /** Panel de pistas/calidad/velocidad/audio/subs/aspecto. */
    private TrackPanel trackPanel;

    private TextView tip;

    boolean catalogMode = false;
    private boolean profileMode = false;
    private String pfSection = "perfil";   // sección activa del apartado Perfil
    private LinearLayout pfNav, pfContent;
    private TextView pfCardAv, pfCardName, pfCardType;
    /** true = vod (player VOD fullscreen), false = live. */
    private boolean vodMode = false;
    Catalog.Item vodItem;
    private Catalog.Item current;
    private volatile JSONArray vodEps;
    private int vodEpNum;
    private String vodEpId = "";
    private String vodEpTitle = "";
    int sfxClick = -1, sfxMove = -1;
    String backToMode = "live";

    final Handler handler = new Handler(Looper.getMainLooper());

    /** Búsqueda (rep/grupos, resultados) — ver {@link SearchController}. */
    final SearchController search = new SearchController(this);

    /** Item de la ficha abierta. */
    private Catalog.Item sheetItem;

    /** Overlay de ficha VOD — ver {@link VodSheet}. */
    private VodSheet vodSheet;

    /** Franja de episodios + selector de temporada — ver {@link EpisodeStrip}. */
    private EpisodeStrip episodeStrip;

    /**
     * Wires the episode strip, track panel and VOD sheet to this activity through their Host
     * interfaces. The getters read the fields on each call, so the collaborators always see the
     * current values. The lambdas dereference vodSheet lazily, so it can be created after
     * episodeStrip.
     */
    private void bindPlaybackControllers() {
        episodeStrip = new EpisodeStrip(new EpisodeStrip.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public LinearLayout list() { return vodSheet.episodesList(); }
            @Override public TextView title() { return vodSheet.episodesTitle(); }
            @Override public TextView loading() { return vodSheet.episodesLoading(); }
            @Override public ScrollView scroll() { return vodSheet.episodesScroll(); }
            @Override public View seasonSelector() { return vodSheet.seasonSelector(); }
            @Override public View playButton() { return vodSheet.playButton(); }
            @Override public View listButton() { return vodSheet.listButton(); }
            @Override public View restartButton() { return vodSheet.restartButton(); }
            @Override public View rateRow() { return findViewById(R.id.vs_rate_row); }
            @Override public int progressPct(String id) { return MainActivity.this.progressPct(id); }
            @Override public int progressSec(String id) { return MainActivity.this.progressSec(id); }
            @Override public void playEpisode(Catalog.Item series, String eid, String title, int idx) {
                MainActivity.this.playEpisode(series, eid, title, idx);
            }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
        });

        trackPanel = new TrackPanel(new TrackPanel.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public PlayerEngine engine() { return engine; }
            // Every prefs() host returns the same "tvgo" file. pk(base) gives the per-profile key
            // inside it.
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public String key(String base) { return pk(base); }
            @Override public Catalog.Item vodItem() { return vodItem; }
            @Override public JSONArray vodEps() { return vodEps; }
            @Override public int vodEpNum() { return vodEpNum; }
            @Override public boolean vodMode() { return vodMode; }
            @Override public View vodUi() { return vodUi; }
            @Override public View vodCtl() { return findViewById(R.id.vod_ctl); }
            @Override public View vodSubtitles() { return vodSubtitles; }
            @Override public View surface() { return surface; }
            @Override public Handler handler() { return handler; }
            @Override public void saveProgress(long pos, long dur) { MainActivity.this.saveProgress(pos, dur); }
            @Override public void playVod0(Catalog.Item item, String eid, String eTitle, int eNum) {
                MainActivity.this.playVod0(item, eid, eTitle, eNum);
            }
            @Override public void applySubStyle() { MainActivity.this.applySubStyle(); }
            @Override public void refreshSubPreview() { MainActivity.this.refreshSubPreview(); }
            @Override public void pokeVod() { MainActivity.this.pokeVod(); }
            @Override public void focusSeek() { if (vpSeek != null) vpSeek.requestFocus(); }
            @Override public void cancelHideUi() { handler.removeCallbacks(hideVod); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
        });

        vodSheet = new VodSheet(new VodSheet.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Catalog catalog() { return catalog; }
            @Override public Map<String, Catalog.Item> vodIndex() { return vodIndex; }
            // Reads engine at call time. It must be set before the sheet asks for the portal.
            @Override public PortalClient portal() { return engine.getPortal(); }
            @Override public EpisodeStrip episodeStrip() { return episodeStrip; }
            @Override public String searchRep(String id) { return search.searchRep.get(id); }
            @Override public List<Catalog.Item> searchGroup(String id) { return search.searchGroups.get(id); }
            @Override public Catalog.Item sheetItem() { return sheetItem; }
            @Override public void setSheetItem(Catalog.Item it) { sheetItem = it; }
            @Override public int progressSec(String id) { return MainActivity.this.progressSec(id); }
            @Override public boolean isFavorite(String catKey) { return isFav(catKey); }
            @Override public void play(Catalog.Item it) { MainActivity.this.playVod(it); }
            @Override public void playFromBeginning() { MainActivity.this.playFromBeginning(); }
            @Override public void toggleMiLista() { MainActivity.this.toggleMiLista(); }
            @Override public void tip(int resId) { MainActivity.this.tip(MainActivity.this.getString(resId)); }
            @Override public void runOnUiThread(Runnable r) { MainActivity.this.runOnUiThread(r); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
            @Override public void focusCardByCode(String code) { MainActivity.this.focusCardByCode(code); }
            @Override public boolean vodMode() { return vodMode; }
            @Override public void resolveMetaAndOpen(Catalog.Item seed) { MainActivity.this.resolveMetaAndOpen(seed); }
            @Override public void showRelated(List<Catalog.Item> related) {
                // A null list clears the related row. Otherwise a copy is handed to the adapter,
                // so later changes to the caller's list do not affect it.
                if (related == null) vodSheet.clearRelated();
                else vodSheet.setRelated(new SectionAdapter.CardAdapter(new ArrayList<>(related), MainActivity.this));
            }
        });
    }

    /**
     * Wires the profile panel sections. This must run after the views read here exist: pf_back and
     * liveUi are dereferenced directly at the end.
     */
    private void bindProfileControllers() {
        profileChrome = new ProfileChrome(new ProfileChrome.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public View liveUi() { return liveUi; }
            @Override public View catalogUi() { return catalogUi; }
            @Override public View profileUi() { return profileUi; }
            @Override public LinearLayout nav() { return pfNav; }
            @Override public TextView cardAvatar() { return pfCardAv; }
            @Override public TextView cardName() { return pfCardName; }
            @Override public TextView cardType() { return pfCardType; }
            @Override public Profiles profiles() { return profiles; }
            @Override public String section() { return pfSection; }
            @Override public void select(String section) { pfSelect(section); }
            @Override public boolean profileMode() { return profileMode; }
            @Override public void profileMode(boolean on) { profileMode = on; }
            @Override public boolean catalogMode() { return catalogMode; }
            @Override public String backToMode() { return backToMode; }
            @Override public void backToMode(String mode) { backToMode = mode; }
            @Override public void mute(boolean on) { engine.setMuted(on); }
            @Override public void poke() { MainActivity.this.poke(); }
            @Override public void sfxMove() { playSfx(sfxMove, 0.5f); }
            @Override public void sfxClick() { playSfx(sfxClick, 0.8f); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
        });

        profileSection = new ProfileSection(new ProfileSection.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ProfileRows rows() { return rows; }
            @Override public Profiles profiles() { return profiles; }
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public String milistaKey() { return pk("milista"); }
            @Override public String section() { return pfSection; }
            @Override public void select(String section) { pfSelect(section); }
            @Override public void show(String section) { pfShow(section); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
            @Override public boolean pinIsSet() { return MainActivity.this.pinIsSet(); }
            @Override public void pinAsk(String title, String hint, Runnable onOk) { MainActivity.this.pinAsk(title, hint, onOk); }
            @Override public void pinSet(Runnable onOk) { MainActivity.this.pinSet(onOk); }
            @Override public void styleDialog(Dialog dlg) { MainActivity.this.styleDialog(dlg); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
            @Override public void applyProfile() { MainActivity.this.applyProfile(); }
            @Override public void applyProfileFilters() { MainActivity.this.applyProfileFilters(); }
            @Override public void rebuildLive() { MainActivity.this.rebuildLive(); }
            @Override public void paintProfileCard() { MainActivity.this.paintProfileCard(); }
            @Override public void paintAvatars() { MainActivity.this.paintAvatars(); }
            // Clearing the cache makes the next getFavs() reread the favorites. Call it after any
            // change to the favorites.
            @Override public void invalidateFavorites() { favsCache = null; }
            @Override public Set<String> favorites() { return getFavs(); }
            @Override public Map<String, Catalog.Item> vodIndex() { return vodIndex; }
            @Override public List<String> recents() { return recents; }
        });

        accountSection = new AccountSection(new AccountSection.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ProfileRows rows() { return rows; }
            @Override public ApiClient api() { return ApiClient.get(MainActivity.this); }
            @Override public Handler handler() { return handler; }
            @Override public LinearLayout content() { return pfContent; }
            @Override public String section() { return pfSection; }
            @Override public void show(String section) { pfShow(section); }
            @Override public void select(String section) { pfSelect(section); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
            @Override public void styleDialog(AlertDialog dlg) { MainActivity.this.styleDialog(dlg); }
            @Override public String shortDate(String iso) { return MainActivity.shortDate(iso); }
            @Override public PortalClient portal() { return engine.getPortal(); }
        });

        settingsSection = new SettingsSection(new SettingsSection.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ProfileRows rows() { return rows; }
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public String key(String base) { return pk(base); }
            @Override public String section() { return pfSection; }
            @Override public void show(String section) { pfShow(section); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
            @Override public boolean pinIsSet() { return MainActivity.this.pinIsSet(); }
            @Override public void pinAsk(String title, String hint, Runnable onOk) { MainActivity.this.pinAsk(title, hint, onOk); }
            @Override public void pinSet(Runnable onOk) { MainActivity.this.pinSet(onOk); }
            @Override public void applyProfileFilters() { MainActivity.this.applyProfileFilters(); }
            @Override public void applySubStyle() { MainActivity.this.applySubStyle(); }
            @Override public void applyDataSaver() { MainActivity.this.applyDataSaver(); }
            @Override public void applyDecodeMode() { MainActivity.this.applyDecodeMode(); }
            @Override public void swapRenderView() { MainActivity.this.swapRenderView(); }
            @Override public void clearHistory() { MainActivity.this.clearProfileHistory(); }
            @Override public void clearCaches() { MainActivity.this.clearAppCaches(); }
            @Override public void shareApp() { MainActivity.this.shareApp(); }
        });

        helpSection = new HelpSection(new HelpSection.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ProfileRows rows() { return rows; }
            @Override public String packageVersion() {
                // Any failure reading the package info shows the "unknown version" string instead
                // of throwing.
                try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                catch (Throwable e) { return getString(R.string.about_version_unknown); }
            }
            @Override public String portalStatus() {
                try {
                    // A null auth info counts as offline, and so does any exception.
                    JsonObject a = engine.getPortal().fetchAuthInfo();
                    return getString(a != null ? R.string.about_ok : R.string.about_offline);
                } catch (Throwable e) { return getString(R.string.about_offline); }
            }
            @Override public String exportLog() { return AppLog.export(MainActivity.this); }
            @Override public String defaultPin() { return getString(R.string.pin_default); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
        });

        // Botón back del panel: sale del perfil.
        findViewById(R.id.pf_back).setOnClickListener(v -> exitProfile());
        // Cualquier toque sobre el live muestra la UI. Devolvemos false (no
        // consume), así el toque sigue llegando a sus listeners originales.
        liveUi.setOnTouchListener((v, e) -> { poke(); return false; });
    }

    // ───── controlador ─────

    /** Crea el surface de video (TextureView o SurfaceView según el ajuste
     *  "pf_render") y lo mete al inicio del contenedor, detrás de la UI. */
    private void installSurface(FrameLayout frame) {
        // Removes the previous surface before adding the new one, so repeated swaps never stack
        // several video views in the container.
        if (surface != null) frame.removeView(surface);
        int r = getSharedPreferences("tvgo", MODE_PRIVATE).getInt("pf_render", 0);
        // pf_render == 1 selects SurfaceView. Any other value, including the default 0, selects
        // TextureView.
        surface = (r == 1) ? new SurfaceView(this) : new TextureView(this);
        surface.setKeepScreenOn(true);
        // Tap sobre el video = mostrar UI del modo activo (VOD o en vivo).
        surface.setOnClickListener(v -> {
            // Taps reveal the controls of the active mode only.
            if (vodMode) pokeVod(); else poke();
        });
        // Index 0 keeps the video behind every UI layer already in the frame.
        frame.addView(surface, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // trackPanel is null on the first install (it is built in bindPlaybackControllers). Later
        // installs reapply the saved aspect to the fresh view.
        if (trackPanel != null) trackPanel.applyAspect();
    }

    /** Cambia TextureView ↔ SurfaceView re-adjuntando el nuevo surface y
     *  relanzando la reproducción en curso. */
    private void swapRenderView() {
        // The old surface is dropped, so playback must be restarted on the new one. VOD resumes
        // the same item and episode, and live retunes the current channel.
        installSurface((FrameLayout) findViewById(R.id.video_container));
        if (vodMode && vodItem != null) playVod0(vodItem, vodEpId, vodEpTitle, vodEpNum);
        else if (current != null) tune(current);
    }

    private void wireMenu(int id, String cat) {
        findViewById(id).setOnClickListener(v -> enterCatalog(cat));
    }

    // ───── helpers ─────

    /** Copia de allLive tomada bajo el monitor, para que un rebuildLive()
     *  concurrente no modifique la lista a mitad de una iteración. */
    List<Catalog.Item> allLiveSnapshot() {
        // Iterate over this copy instead of allLive. rebuildLive() clears and refills allLive
        // under the same monitor.
        synchronized (allLive) { return new ArrayList<>(allLive); }
    }

    /**
     * Rebuilds allLive, liveFull and byNumber from the catalog under the allLive monitor, so
     * allLiveSnapshot() never copies a half-built list. Call it again after a profile or catalog
     * change. Otherwise the filtered list keeps the previous profile's channels.
     */
    private void rebuildLive() {
        synchronized (allLive) {
            allLive.clear();
            liveFull.clear();
            byNumber.clear();
            // With no catalog yet, all three collections are left empty. applyActiveCat() is
            // skipped in that case because of the early return.
            if (catalog == null) return;
            Catalog.Section sec = null;
            for (Catalog.Section s : catalog.sections)
                if ("TV en Vivo".equals(s.title) && !s.items.isEmpty()) { sec = s; break; }
            // Uses the first non-empty "TV en Vivo" section when one exists, otherwise the whole
            // catalog. Either way the isLive() check below keeps only live items.
            List<Catalog.Item> live = sec != null ? sec.items : catalog.all;
            if (live == null) live = new ArrayList<>();
            boolean kids = profiles != null && profiles.isKids();
            for (Catalog.Item it : live) {
                // Items without a code are dropped from every list, including liveFull. Only live
                // items with a code can be tuned.
                if (!it.isLive() || it.code.isEmpty()) continue;
                liveFull.add(it); // catálogo completo, con adultos
                // Adult channels stay in liveFull but never reach allLive or byNumber. Kids
                // profiles also drop channels whose name fails kidsChannelOk.
                if (isAdult(it)) continue;
                if (kids && !Profiles.kidsChannelOk(it.name)) continue;
                allLive.add(it);
                // byNumber sólo con la lista filtrada de este perfil; gana el
                // primer canal con cada número.
                if (it.number > 0 && !byNumber.containsKey(it.number)) byNumber.put(it.number, it);
            }
            // Orden por número (los sin número al final). Es estable, así que
            // los que comparten número quedan adyacentes en su orden original.
            allLive.sort((x, y) -> Integer.compare(
                    x.number > 0 ? x.number : Integer.MAX_VALUE,
                    y.number > 0 ? y.number : Integer.MAX_VALUE));
        }
        // Runs outside the monitor, after the lists are final, so the active category repaints
        // from the new filtered list.
        applyActiveCat();
    }

    /** Carga la lista de emisoras de radio desde assets/radio.m3u (una sola
     *  vez). Cada #EXTINF seguido de su URL produce un Item con radio=true y
     *  radioMeta=género, tomado de "group-title" o, si falta, de lo que sigue
     *  al último '|' de la línea. */
    private void loadRadioList() {
        // The list is loaded at most once. A parse failure that added no station leaves radioLive
        // empty, so a later call retries. A failure partway through keeps the stations already
        // added.
        if (!radioLive.isEmpty()) return;
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(getAssets().open("radio.m3u"), "UTF-8"));
            String line, extinf = null, logo = "", grp = "";
            // Station numbers start at 9001 (9000 + n). Both the id "radio:n" and the number go up
            // only when a station is actually created, so orphan #EXTINF lines do not leave gaps.
            int n = 1;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // The attributes of the latest #EXTINF are kept until its URL line arrives. A
                // second #EXTINF before any URL replaces the first one.
                if (line.startsWith("#EXTINF")) {
                    logo = m3uAttr(line, "tvg-logo");
                    grp = m3uAttr(line, "group-title");
                    if (grp.isEmpty()) {
                        int bar = line.lastIndexOf('|');
                        // With no group-title, the text after the last '|' is used as the genre.
                        // For "#EXTINF:-1,Radio Uno | Rock" that gives "Rock". bar > 0 ignores a
                        // '|' in the first position.
                        if (bar > 0) grp = line.substring(bar + 1).trim();
                    }
                    extinf = line;
                } else if (extinf != null && !line.isEmpty() && !line.startsWith("#")) {
                    // línea URL que sigue al #EXTINF
                    String name = extinf.substring(extinf.lastIndexOf(',') + 1).trim();
                    int bar = name.lastIndexOf('|');
                    if (bar > 0) name = name.substring(0, bar).trim();
                    name = name.replace("\u272a", "").trim();
                    Catalog.Item it = new Catalog.Item("radio:" + n, name, "", "live", line, logo, 9000 + n);
                    it.radio = true; it.radioMeta = grp;
                    radioLive.add(it);
                    radioByNumber.put(9000 + n, it);
                    // extinf is reset so the same #EXTINF cannot produce a second station from a
                    // following URL line.
                    n++; extinf = null;
                }
            }
            br.close();
            Log.i("TvGo", "radio list: " + radioLive.size() + " stations");
        } catch (Throwable t) {
            // Any read or parse error is logged and swallowed, and the stations parsed so far
            // remain.
            AppLog.w("TvGo", "radio.m3u parse failed", t);
        }
    }
}
