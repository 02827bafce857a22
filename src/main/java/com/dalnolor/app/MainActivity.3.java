package com.dalnolor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single activity that hosts live TV, the guide, the VOD catalog and onboarding; helper classes
 * reach its state through small Host interfaces, so fields those helpers read directly stay
 * package-private instead of private.
 */
public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    // EPG
    /** Cache EPG por código. */
    static class Epg {
        /**
         * nowDesc starts as an empty string while the other titles start null, so description text
         * can be shown without a null check; code is the cache key used in epgCache.
         */
        String code, nowTitle, nextTitle, nowDesc = "";
        /**
         * Times are epoch milliseconds; fetchedAt records when this entry was loaded, letting
         * callers judge its age.
         */
        long nowStartMs, nowEndMs, fetchedAt;
    }

    // -- vistas ------------------------------------------------------------
    private ImageButton banFav;
    private ImageView banLogo;
    private TextView banName;
    private TextView banNext;
    private TextView banNum;
    private ProgressBar banProg;
    private TextView banStatus;
    private CategoryAdapter catAdapter;
    private TextView catEmpty;
    private CatalogFocus catalogFocus;
    private CatalogKeys catalogKeys;
    boolean catalogMode;
    View catalogUi;
    private TextView clock;
    private volatile boolean epgOffline;
    private EpgClient epgXml;
    /**
     * Volatile because the sync callback clears it to null to force a reload, and readers may run
     * on other threads; null means "not loaded yet", not "no favorites".
     */
    private volatile Set<String> favsCache;
    private ImageView gdArt;
    private TextView gdDesc;
    private TextView gdFav;
    private TextView gdInitial;
    private TextView gdLive;
    private ImageView gdLogo;
    private TextView gdName;
    private TextView gdNext;
    private TextView gdNow;
    private TextView gdNum;
    private ProgressBar gdProg;
    private TextView gdWatch;
    View guide;
    private GuideAdapter guideAdapter;
    private RecyclerView guideCats;
    private View guideDetail;
    private GuideDetail guideDetailPanel;
    private TextView guideEmpty;
    private GuideFocusNavigator guideFocus;
    private ProgressBar guideLoading;
    private boolean guideOpen;
    private RecyclerView guideStrip;
    private LiveKeys liveKeys;
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;
    View liveUi;
    private TextView menuAvatar;
    private TextView netWarn;
    private TextView numDisplay;
    private TextView obBack;
    private TextView obNext;
    private EditText obProfileName;
    private TextView obSkip;
    private OnboardingKeys onboardingKeys;
    private View onboardingOverlay;
    private PlayerKeys playerKeys;
    private ProfileMenu profileMenu;
    private ProfileSection profileSection;
    private EqualizerView radioEq;
    private ImageView radioLogo;
    private TextView radioName;
    private View radioPanel;
    private TextView radioState;
    private RecyclerView sections;
    private ProgressBar splashBar;
    private TextView splashMsg;
    private SyncController syncController;
    private TextView tabAvatar;
    private TextView tip;
    private UpdateChecker updateChecker;
    private boolean vodPaused;
    private VodSheet vodSheet;
    View vodUi;
    private SeekBar vpSeek;

    // -- state -------------------------------------------------------------
    /** Canales en vivo (vista local). */
    final List<Catalog.Item> live = new ArrayList<>();
    /**
     * Synchronized because recents may be touched from background threads as well as the UI
     * thread; iteration still needs external locking on the list.
     */
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());

    Profiles profiles;
    private Catalog.Item current;
    // catálogo
    private String activeTab = "";
    /**
     * Keys are the tab name plus "_" and the active profile index, e.g. "Series_2", so each
     * profile keeps its own cached sections for the same tab.
     */
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    // vistas/estado compartidos con otras clases del paquete -> package, no private.
    View splash;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread and may touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private int onboardingStep = 0;
    private int onboardingProfileType = 0;
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();
    // ── Componentes modulares (lógica extraída de la Activity) ──────────
    final SearchController search = new SearchController(this);

    /**
     * Conecta las vistas (encontradas por id, agrupadas por fase), el menú de perfil,
     * los controles del visor en vivo y los controladores.
     */
    private void bindViews() {
        bindCoreViews();
        bindProfileMenu();
        bindLiveControls();
        bindControllers();
    }

    /**
     * Instala el reproductor y localiza las vistas compartidas del layout unificado,
     * crea los adaptadores de guía y categorías y prepara la lista de secciones.
     */
    private void bindCoreViews() {
        // The video surface is installed before any other view lookup, so playback has a place to
        // render regardless of which later bind step runs.
        installSurface(findViewById(R.id.video_container));
        liveUi = findViewById(R.id.live_ui);
        catalogUi = findViewById(R.id.catalog_ui);
        splash = findViewById(R.id.splash);
        numDisplay = findViewById(R.id.num_display);
        clock = findViewById(R.id.live_clock);
        tip = findViewById(R.id.center_tip);
        netWarn = findViewById(R.id.net_warn);
        liveLoad = findViewById(R.id.live_load);
        radioPanel = findViewById(R.id.radio_panel);
        radioLogo = findViewById(R.id.radio_logo);
        radioName = findViewById(R.id.radio_name);
        radioState = findViewById(R.id.radio_state);
        radioEq = findViewById(R.id.radio_eq);
        liveLoadTxt = findViewById(R.id.live_load_txt);
        splashMsg = findViewById(R.id.splash_msg);
        splashBar = findViewById(R.id.splash_bar);
        banNum = findViewById(R.id.ban_num);
        banLogo = findViewById(R.id.ban_logo);
        banName = findViewById(R.id.ban_name);
        banStatus = findViewById(R.id.ban_status);
        banFav = findViewById(R.id.ban_fav);
        banNext = findViewById(R.id.ban_next);
        guideEmpty = findViewById(R.id.guide_empty);
        guideLoading = findViewById(R.id.guide_loading);
        // The guide adapter shares the live list itself, so changes to live must be followed by a
        // notify call on the UI thread.
        guideAdapter = new GuideAdapter(live, this);
        // The detail panel never holds state of its own; every getter reads the activity's current
        // field, so views bound later are still seen.
        guideDetailPanel = new GuideDetail(new GuideDetail.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            // guideFocus is read when the callback runs, not now, so it may be assigned after this
            // panel is created.
            @Override public void setFocusItem(Catalog.Item i) { guideFocus.setFocusItem(i); }
            @Override public void fetchEpg(Catalog.Item i) { fetchEpgFor(i); }
            @Override public Epg epg(String code) { return epgCache.get(code); }
            @Override public int epgProgress(Catalog.Item i) { return MainActivity.this.epgProgress(i); }
            @Override public boolean isFavorite(String code) { return MainActivity.this.isFav(code); }
            // Offline if either the flag set here or the XML EPG client says so; a null client
            // counts as online.
            @Override public boolean epgOffline() { return epgOffline || (epgXml != null && epgXml.isOffline()); }
            @Override public Catalog.Item current() { return current; }
            @Override public TextView num() { return gdNum; }
            @Override public TextView name() { return gdName; }
            @Override public View liveBadge() { return gdLive; }
            @Override public TextView initial() { return gdInitial; }
            @Override public ImageView logo() { return gdLogo; }
            @Override public ImageView art() { return gdArt; }
            @Override public TextView now() { return gdNow; }
            @Override public TextView next() { return gdNext; }
            @Override public ProgressBar progress() { return gdProg; }
            @Override public TextView desc() { return gdDesc; }
            @Override public TextView watch() { return gdWatch; }
            @Override public TextView favorite() { return gdFav; }
        });
        // The strip is attached only if already found; at this point it may still be null, in
        // which case the adapter runs without one.
        if (guideStrip != null) guideAdapter.attachStrip(guideStrip);

        // Adaptador de categorías para el menú lateral del visor.
        catAdapter = new CategoryAdapter(this::onCategoryPick, R.layout.item_guide_cat);
        banProg = findViewById(R.id.ban_prog);
        // Precarga las estaciones de radio en background y refresca la guía cuando llegan.
        new Thread(() -> {
            loadRadioList();
            // The null check covers the adapter being dropped before the background load finishes.
            runOnUiThread(() -> { if (guideAdapter != null) notifyGuideChanged(0); });
        }, "tvgo-radio").start();
        // Radio is hidden for kids profiles, so kidsProfile() must already be valid when core
        // views are bound.
        catAdapter.setRadioVisible(!kidsProfile());

        sections = findViewById(R.id.sections_list);
        catEmpty = findViewById(R.id.cat_empty);
        sections.setLayoutManager(new LinearLayoutManager(this));
        // Item animations are turned off on the section list.
        sections.setItemAnimator(null);           // sin animaciones
    }

    private void bindProfileMenu() {
        profileMenu = new ProfileMenu(new ProfileMenu.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Profiles profiles() { return profiles; }
            @Override public void switchTo(int i) { if (profileSection != null) profileSection.switchTo(i); }
            @Override public void enterProfile(String k) { MainActivity.this.enterProfile(k); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
            // Blocking descendants on both roots keeps remote D-pad focus inside the open profile
            // menu; releasing restores normal focus search.
            @Override public void blockFocus(boolean block) {
                int d = block ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS;
                if (liveUi instanceof ViewGroup) ((ViewGroup) liveUi).setDescendantFocusability(d);
                if (catalogUi instanceof ViewGroup) ((ViewGroup) catalogUi).setDescendantFocusability(d);
            }
        });
        profileMenu.bind();
    }

    private void bindLiveControls() {
        findViewById(R.id.zap_up).setOnClickListener(v -> zap(1));
        findViewById(R.id.zap_down).setOnClickListener(v -> zap(-1));
        // Ignored while nothing is tuned, since there is no channel code to toggle.
        banFav.setOnClickListener(v -> { if (current != null) toggleFav(current.code, current.name); });
        findViewById(R.id.ban_guide).setOnClickListener(v -> toggleGuide());
        findViewById(R.id.ban_last).setOnClickListener(v -> backChannel());
        // Retry restarts the current channel from scratch and does nothing if none is playing.
        findViewById(R.id.ban_retry).setOnClickListener(v -> { if (current != null) startPlayback(current); });

        findViewById(R.id.menu_search).setOnClickListener(v -> search.enterSearch());
        menuAvatar = findViewById(R.id.menu_avatar);
        menuAvatar.setOnClickListener(v -> profileMenu.open(menuAvatar));
        // "En vivo" no hace nada en el menú; el resto navega a catálogo.
        findViewById(R.id.menu_live).setOnClickListener(v -> { /* ya estamos en vivo */ });
        wireMenu(R.id.menu_home, "Inicio");
        wireMenu(R.id.menu_movies, "Películas");
        wireMenu(R.id.menu_series, "Series");
        wireMenu(R.id.menu_anime, "Anime");
        wireMenu(R.id.menu_kids, "Kids");
        // The live tab goes through kidsGate, so leaving the catalog for live TV can be gated by
        // the kids profile.
        findViewById(R.id.tab_live).setOnClickListener(v -> kidsGate(this::exitCatalog));
        findViewById(R.id.tab_home).setOnClickListener(v -> showTab("Inicio"));
        findViewById(R.id.tab_movies).setOnClickListener(v -> showTab("Películas"));
        findViewById(R.id.tab_series).setOnClickListener(v -> showTab("Series"));
        findViewById(R.id.tab_anime).setOnClickListener(v -> showTab("Anime"));
        findViewById(R.id.tab_kids).setOnClickListener(v -> showTab("Kids"));
        findViewById(R.id.tab_search).setOnClickListener(v -> search.enterSearch());
        tabAvatar = findViewById(R.id.tab_avatar);
        tabAvatar.setOnClickListener(v -> profileMenu.open(tabAvatar));
    }

    private void bindControllers() {
        bindSystemControllers();
        bindKeyControllers();
        bindPlaybackControllers();
        bindProfileControllers();
    }

    private void bindSystemControllers() {
        updateChecker = new UpdateChecker(new UpdateChecker.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ApiClient api() { return ApiClient.get(MainActivity.this); }
            // Every host reads the same "tvgo" private preferences file that the sync callback
            // reads.
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
            @Override public void runOnUiThread(Runnable r) { MainActivity.this.runOnUiThread(r); }
        });

        syncController = new SyncController(new SyncController.Host() {
            @Override public ApiClient api() { return ApiClient.get(MainActivity.this); }
            @Override public Profiles profiles() { return profiles; }
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            // Called with n, the count shown in the completion tip; it may arrive from a worker
            // thread, hence the hop to the UI thread.
            @Override public void onSynced(int n) {
                // En el hilo principal: refresca favoritos/recientes desde las prefs y
                // rehace el tab activo.
                runOnUiThread(() -> {
                    // Dropping the cache makes the next favorite lookup re-read the synced prefs.
                    favsCache = null;
                    recents.clear();
                    // Recents are stored as one comma-joined string per profile key; empty pieces,
                    // such as from an empty string, are skipped.
                    for (String c : getSharedPreferences("tvgo", MODE_PRIVATE)
                            .getString(pk("recent_channels"), "").split(",")) if (!c.isEmpty()) recents.add(c);
                    // Only the visible tab is rebuilt: its cache entry is removed so showTab
                    // refetches instead of reusing stale sections.
                    if (catalogMode && !activeTab.isEmpty()) {
                        // Must match the key format used when filling tabCache; with no profiles
                        // loaded, index 0 is assumed.
                        String tabKey = activeTab + "_" + (profiles != null ? profiles.activeIndex() : 0);
                        tabCache.remove(tabKey); showTab(activeTab);
                    }
                    tip(getString(R.string.msg_sync_done, n));
                });
            }
            @Override public void log(String msg) { AppLog.w("TvGo", msg); }
        });

    }

    private void bindKeyControllers() {
        onboardingKeys = new OnboardingKeys(new OnboardingKeys.Host() {
            @Override public View overlay() { return onboardingOverlay; }
            @Override public int step() { return onboardingStep; }
            @Override public View next() { return obNext; }
            @Override public View skip() { return obSkip; }
            @Override public View back() { return obBack; }
            @Override public View nameField() { return obProfileName; }
            @Override public void toggleType() {
                // Profile type flips between 0 and 1; any other value becomes 0.
                onboardingProfileType = onboardingProfileType == 0 ? 1 : 0;
                updateProfileTypeUI();
            }
            @Override public void nextStep() { onboardingNext(); }
            @Override public void skipProfile() { skipOnboardingProfile(); }
            @Override public void goBack() { onboardingBack(); }
        });

        liveKeys = new LiveKeys(new LiveKeys.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public View liveUi() { return liveUi; }
            @Override public View guide() { return guide; }
            @Override public View guideCats() { return guideCats; }
            @Override public View guideDetail() { return guideDetail; }
            @Override public boolean guideOpen() { return guideOpen; }
            // Back goes to the activity's own handler, not the framework default, so guide and
            // overlay closing are handled first.
            @Override public boolean onBackPressed() { return onBackPressedLocal(); }
            @Override public View guideColumnTarget(View cur, boolean right) { return MainActivity.this.guideColumnTarget(cur, right); }
            @Override public void refocusGuideRow() { MainActivity.this.refocusGuideRow(); }
            @Override public void poke() { MainActivity.this.poke(); }
            @Override public void zap(int delta) { MainActivity.this.zap(delta); }
            @Override public void toggleGuide() { MainActivity.this.toggleGuide(); }
            @Override public boolean focusAdjacentTab(int dir) { return MainActivity.this.focusAdjacentTab(dir); }
            @Override public void setUiVisible(boolean v) { MainActivity.this.setUiVisible(v); }
            @Override public void enterCatalog(String tab) { MainActivity.this.enterCatalog(tab); }
            @Override public void enterSearch() { search.enterSearch(); }
            @Override public void toggleFavorite() {
                if (current != null) MainActivity.this.toggleFav(current.code, current.name);
            }
            @Override public void backChannel() { MainActivity.this.backChannel(); }
            @Override public void pushDigit(int d) { MainActivity.this.pushDigit(d); }
        });

        catalogFocus = new CatalogFocus(new CatalogFocus.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public RecyclerView sections() { return sections; }
            @Override public Handler handler() { return handler; }
            // Returns the tab at call time, so focus logic always sees the latest activeTab.
            @Override public String activeTab() { return activeTab; }
        });

        playerKeys = new PlayerKeys(new PlayerKeys.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public View vodUi() { return vodUi; }
            @Override public View seekBar() { return vpSeek; }
            @Override public boolean vodPaused() { return vodPaused; }
            @Override public void pokeVod() { MainActivity.this.pokeVod(); }
            @Override public void vodSeek(int delta) { MainActivity.this.vodSeek(delta); }
            @Override public void vodToggle() { MainActivity.this.vodToggle(); }
            @Override public void openSettings() { MainActivity.this.openTrackPopup(); }
            @Override public void closePlayer() { MainActivity.this.closeVodPlayer(); }
        });

        catalogKeys = new CatalogKeys(new CatalogKeys.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public void enterSearch() { search.enterSearch(); }
            @Override public VodSheet sheet() { return vodSheet; }
            @Override public void closeSheet() { closeVodSheet(); }
            @Override public void exitCatalog() { MainActivity.this.exitCatalog(); }
            @Override public void focusFirstRail() { MainActivity.this.focusFirstRail(); }
            @Override public boolean moveNextRail() { return moveFocusToNextRail(); }
            @Override public boolean movePrevRail() { return moveFocusToPrevRail(); }
            @Override public void focusTabBar() { MainActivity.this.focusTabBar(); }
            @Override public boolean isHeroButton(View v) { return MainActivity.isHeroButton(v); }
        });

    }
}
