/*
 * Runs a television app from one activity: live channels with a banner, side guide and number
 * entry; a catalog of video-on-demand tabs built from portal shelf rows; a full-screen on-demand
 * player that saves progress; and profile, parental PIN, onboarding and subscription screens.
 * Portal, guide and cache work runs on worker threads or executors, and results come back to the
 * main-thread handler, which also runs the UI timers. Channels flow from the catalog through
 * rebuildLive into allLive, then through applyActiveCat into the visible live list that tuneIndex
 * and startPlayback read. Preference keys are made per profile by pk, and helper controllers reach
 * shared state through their Host callbacks.
 */
package com.dalnolor.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App principal: explorador de catálogo VOD + reproductor en vivo.
 * <p>
 * Single activity that hosts live TV, the guide, the VOD catalog and onboarding; helper classes
 * reach its state through small Host interfaces, so fields those helpers read directly stay
 * package-private instead of private.
 * <p>
 * Activity principal del reproductor TVGo: vista en directo, guide de canales, splash y onboarding.
 */
public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

/** Datos del EPG "en ahora / siguiente" de un canal. */
    static class Epg {  // package-private: también lo usa GuideAdapter (Host)
        /**
         * Either title may stay null. parseEpg returns an Epg only when one of them is set, but
         * the XML fallback or a bare new Epg can leave both null, and fetchEpgFor still caches
         * such an entry once the XML guide reports ready.
         */
        String nowTitle;      // programa en ahora
        String nowDesc = "";  // descripcion del programa en ahora (puede ir vacia)
        String nextTitle;     // programa siguiente
        /**
         * nowStartMs and nowEndMs drive epgProgress and the expiry checks. When the end is not
         * after the start, epgProgress reports -1 and the progress bars are hidden.
         */
        long nowStartMs;      // inicio del "en ahora" (epoch ms)
        long nowEndMs;        // fin del "en ahora" (epoch ms)
        String code;          // code del canal
        /**
         * Compared with EPG_TTL_MS: an entry younger than 30 minutes is reused by fetchEpgFor
         * without asking the portal again.
         */
        long fetchedAt;       // caché
    }

    /**
     * A second Back press inside this window finishes the activity in onBackPressedLocal; a later
     * press only arms the window again.
     */
    private static final long BACK_EXIT_MS = 3000L;
    private static final int CW_MAX = 20;
    /**
     * 30 minutes, that is 30 × 60 × 1000 = 1,800,000 ms, before a cached now/next entry is fetched
     * again.
     */
    private static final long EPG_TTL_MS = 1800000L;
    /**
     * How long loadColumnRows waits for its first rows (up to three) before returning what it has
     * to the visible tab.
     */
    private static final long FIRST_PAINT_MS = 1100L;
    /**
     * 3 minutes; enterCatalog posts catalogStop with this delay so the muted live stream behind
     * the catalog stops after it.
     */
    private static final long KEEP_ALIVE_MS = 180000L;
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_BLOCKED_UNTIL = "blockedUntil";
    private static final String KEY_KIDS_PIN = "kids_pin";
    /**
     * Minimum spacing between license refreshes. Inside this gap refreshLiveLicenses does not
     * fetch and runs the queued callbacks with the licenses already held.
     */
    private static final long LICENSE_GAP_MS = 60_000L;
    /**
     * After this many failed refreshes in a row, refreshLiveLicenses waits 5 minutes from the last
     * failure before trying again.
     */
    private static final int LICENSE_MAX_FAILS = 3;
    /**
     * 20 minutes. Licenses older than this make liveLicensesStale true, so tuning and leaving the
     * catalog refresh them before a stream starts.
     */
    private static final long LICENSE_STALE_MS = 1200000L;
    private static final String LIVE_CACHE_FILE = "live_channels.json";
    /**
     * 6 hours. loadLiveCache deletes an older cache file instead of parsing it.
     */
    private static final long LIVE_CACHE_MAX_AGE = 21600000L;
    /**
     * The up-next notice shows in the last 30 s of an episode, and its bar counts down across this
     * window.
     */
    private static final long NEXT_WINDOW_MS = 30_000L;
    /**
     * Name of the shared preferences file; most of this class passes the same literal "tvgo"
     * directly.
     */
    static final String PREFS = "tvgo";
    /**
     * Page size asked for each shelf page, both for the first page in loadShelfRow and for the
     * later pages in loadShelfMore.
     */
    private static final int SHELF_PAGE = 60;
    /**
     * 2 minutes between runs of syncWatch.
     */
    private static final long SYNC_WATCH_MS = 120000L;
    static final String TAG = "TvGo";
    /**
     * Idle time before the live UI hides itself; poke and the playback listener arm it.
     */
    private static final long UI_HIDE_MS = 9000L;
    /**
     * Idle time before the on-demand controls fade out through hideVod.
     */
    private static final long VOD_HIDE_MS = 8000L;
    /**
     * Once vodIndex grows past this many codes, trimVodIndex keeps only those still present in
     * cached tabs.
     */
    private static final int VOD_INDEX_CAP = 5000;
    // Formato reloj reutilizado (HH:mm): una única instancia para todos los ticks del reloj.
    private static final SimpleDateFormat CLOCK_FMT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /** Tabs del catálogo: título visible → clave de su columna raíz. */
    private static final String[][] TAB_COLS = {{"Pel\u00edculas", "_movies"}, {"Series", "_series"},
            {"Anime", "_anime"}, {"Kids", "_kids"}};

    /** Subtitle size/colour/background choices, indexed by the saved preference. */
    private static final float[] SUB_SIZES = {14f, 18f, 24f, 32f};
    /**
     * Saved indexes are clamped with Math.min to the last entry, so a saved value larger than the
     * table picks the last colour.
     */
    private static final int[] SUB_COLORS =
        {0xFFFFFFFF, 0xFFFFE082, 0xFF80DEEA, 0xFFA5D6A7};
    /**
     * The first entry is fully transparent, so index 0 means no subtitle background.
     */
    private static final int[] SUB_BGS = {0x00000000, 0x88000000, 0xFF000000};

    /** Shared daemon worker for portal fetches. */
    private static final ExecutorService fetchExec = Executors.newSingleThreadExecutor(r -> {
        // Daemon threads do not keep the process alive. Being a single-thread executor, tasks
        // submitted here run one after another.
        Thread t = new Thread(r, "tvgo-fetch");
        t.setDaemon(true);
        return t;
    });

    /**
     * Email onboarding dialog while it is open; its callbacks set this back to null.
     */
    private OnboardingDialog accountOnboarding;

    private AccountSection accountSection;
    /**
     * Device activation dialog opened by showAccountOnboarding; set to null when it finishes, is
     * dismissed or hands over to the email path.
     */
    private ActivationDialog activationDialog;

    // Estado interno
    private volatile long appStartMs;
    /**
     * Registered in registerAuthReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver authReceiver;
    /**
     * Time of the last Back press that armed the exit window.
     */
    private long backArmedAt;

    // -- vistas ------------------------------------------------------------
    private ImageButton banFav;
    private ImageView banLogo;
    private TextView banName;
    private TextView banNext;
    private TextView banNum;
    private ProgressBar banProg;
    private TextView banStatus;              // EPG en ahora

    /**
     * Hero banner of the catalog. applyTabSections builds it from the tab's sections, and its
     * ticker is started in onStart only in catalog mode and stopped by exitCatalog and onStop.
     */
    private Banner banner;

    // ---- Bloqueos y favoritos (cache de las preferencias) ----
    private volatile Set<String> blockedCache;

    // skip auto-tune and go straight into the catalog
    private boolean bootToHome;

    // Componentes UI
    private CategoryAdapter catAdapter;
    private TextView catEmpty;          // null = default
    /**
     * Holds the live items from the portal or the disk cache. It stays null if initCatalog fails,
     * and most readers check for that.
     */
    private Catalog catalog;
    /**
     * Adapter of the vertical row list; created here or lazily in showTab, applyTabSections and
     * ensureCatalogAdapter.
     */
    private SectionAdapter catalogAdapter;
    private CatalogFocus catalogFocus;
    private CatalogKeys catalogKeys;

    // ---- Modos de alto nivel (compartidos entre controllers) ----
    boolean catalogMode;
    // stops the muted stream a while after the catalog opens
    Runnable catalogStop;

    /* ---------- mode ---------- */
    View catalogUi;
    private TextView clock;
    /**
     * Channel last set by tuneIndex. It survives catalog and on-demand play, so exitCatalog,
     * retries and swapRenderView can restart it.
     */
    private Catalog.Item current;
    /**
     * Pending resolution of typed digits; pushDigit cancels and replaces it on each new digit.
     */
    private Runnable digitTimer;

    /** Controlador de reproducción. */
    PlayerEngine engine;
    /**
     * Boots the engine lazily through ensureBooted and runs the deferred start-up work.
     */
    private EngineController engineController;

    /**
     * Set on the first EPG failure and cleared by any portal reply; while set, epgRetryTick keeps
     * retrying every 30 s.
     */
    private volatile boolean epgOffline;

    /* ---------- EPG ---------- */
    private EpgClient epgXml;

    /** Franja de episodios + selector de temporada — ver {@link EpisodeStrip}. */
    private EpisodeStrip episodeStrip;
    /**
     * Favourites read lazily by favsRead; null forces a reload from preferences, e.g. after a sync
     * or a profile change.
     */
    private volatile Set<String> favsCache;

    /**
     * Zero until the window first gains focus, when the time to first draw is logged once.
     */
    private long firstDrawAt;
    /**
     * Guide detail views, found by ensureGuideViews after the guide stub inflates and handed to
     * GuideDetail through its Host getters.
     */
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
    View guide;          // channels of the active category
    /**
     * Adapter built over the live list itself, so changes made to live show only after
     * notifyGuideChanged repaints.
     */
    private GuideAdapter guideAdapter;
    private RecyclerView guideCats;
    private View guideDetail;
    private GuideDetail guideDetailPanel;
    private TextView guideEmpty;
    /**
     * Tracks which guide row holds focus; its focusItem feeds the detail panel and the Watch and
     * Fav buttons.
     */
    private GuideFocusNavigator guideFocus;
    private ProgressBar guideLoading;

    // ---- Estado de la guía ----
    private boolean guideOpen;
    /**
     * Null until ensureGuideViews inflates the guide stub, which is why several callers check it
     * first.
     */
    private RecyclerView guideStrip;
    private HelpSection helpSection;

    /**
     * Delayed metadata fetch armed by onCardHover; each new hover cancels the previous one.
     */
    private Runnable hoverPrefetch;

    // ── kids mode ──
    private boolean kidsMode;
    /**
     * Code of the last hovered card, used by restoreCardFocus; showTab clears it so a newly opened
     * tab starts at the top.
     */
    private String lastFocusedCard;
    /**
     * Channel shown before the current one, for the back-channel toggle; resumeIndex also restores
     * it from preferences at start.
     */
    private Catalog.Item prevChannel;
    /**
     * Time of the last failed license refresh; the 5-minute pause after repeated failures counts
     * from here.
     */
    private volatile long lastLicenseFailAt;
    /**
     * Start time of the last license refresh. Zeroing it, as the first live playback error does,
     * lifts the 60 s gap for the next call.
     */
    private volatile long lastLicenseFetch;
    /**
     * True while the refresh started from tuneIndex is in flight; quick zapping during it only
     * updates licenseWaitItem.
     */
    private boolean licenseStartPending;
    /**
     * Latest channel waiting for licenses. When the refresh ends only this one is started, and
     * only if it is still the current channel.
     */
    private Catalog.Item licenseWaitItem;
    /**
     * True during the full channel fetch; refreshLiveLicenses returns at once while it is set, and
     * the fetch's finally block drains the queued callbacks.
     */
    private volatile boolean liveFetchBusy;

    /**
     * Pending one-minute retry of fetchLiveChannels, cancelled when another retry is scheduled.
     */
    private Runnable liveFetchRetry;
    /**
     * When the live licenses were last known fresh; zero means unknown and is not counted as
     * stale.
     */
    private volatile long liveFetchedAt;
    private LiveKeys liveKeys;
    /**
     * True while a license refresh thread runs; further calls only queue their callback.
     */
    private volatile boolean liveLicenseBusy;
    /**
     * Failed license refreshes in a row; reset on success or when the 5-minute pause has passed.
     */
    private int liveLicenseFails;
    private volatile boolean liveLicensesFromCache;   // la sesión viva surgió del caché (licencias no refrescadas)
    /**
     * Loading overlay of the live player; the no-picture runnable and the playback listener change
     * its text.
     */
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;
    private Catalog.Item liveRetryItem;
    /**
     * Failures of liveRetryItem since its last resolved URL; it picks the retry delay and drops a
     * radio station after two.
     */
    private int liveRetryN;

    // views
    View liveUi;
    private TextView menuAvatar;
    private TextView netWarn;
    private TextView numDisplay;
    /**
     * Onboarding wizard views, null until ensureOnboardingViews inflates the stub.
     */
    private TextView obBack;
    private TextView obMsg;
    private TextView obNext;
    private EditText obProfileName;
    private LinearLayout obProfileType;
    private TextView obSkip;
    private TextView obStep;
    private TextView obTitle;
    private TextView obTypeAdult;
    private TextView obTypeKids;
    private TextView obTypeTeen;
    /**
     * True while an activation, email or link-code flow is open; subscriptionBlocks then blocks
     * playback without opening another prompt.
     */
    private boolean onboardingFlow;
    private OnboardingKeys onboardingKeys;

    // ── Onboarding wizard ────────────────────────────────────────────

    private View onboardingOverlay;
    private TextView pfCardAv;
    private TextView pfCardName;
    private TextView pfCardType;
    /**
     * Container the profile sections render into; pfShow empties it before drawing a section.
     */
    private LinearLayout pfContent;
    private LinearLayout pfNav;
    /**
     * Created lazily by ensurePinDialog on the first PIN request.
     */
    private PinDialog pinDialog;
    private PlayerKeys playerKeys;

    /** Pending-callback handle for the idle tab preload. */
    private Runnable preloadIdleRun;
    private ProfileChrome profileChrome;
    private ProfileMenu profileMenu;
    /**
     * True while the profile screen is open; ProfileChrome switches it through its Host.
     */
    private boolean profileMode = false;
    private ProfileSection profileSection;
    private View profileUi;

    // ---- Perfiles ----
    Profiles profiles;

    // ---- Radio / música ----
    private EqualizerView radioEq;
    private ImageView radioLogo;
    private TextView radioName;
    private View radioPanel;
    private TextView radioState;

    private ProfileRows rows;
    /**
     * Vertical list of catalog rows; each row holds its own horizontal list of cards.
     */
    private RecyclerView sections;
    /**
     * True while the user drags the seek bar, so the on-demand ticker leaves the bar and time
     * labels alone.
     */
    private boolean seeking;
    private SettingsSection settingsSection;

    // Sonido de UI
    private SoundPool sfxPool;

    // ---- Estado del video on-demand (sheet) ----
    private Catalog.Item sheetItem;          // item abierto (serie o película del sheet)

    // Si está activo, cerrar el aviso de suscripción no abre la guía.
    private boolean skipGuideOnDismiss;
    /**
     * Closes the app after inactivity; dispatchKeyEvent touches it on each key event.
     */
    private SleepGuard sleepGuard;
    // vistas/estado compartidos con otras clases del paquete -> package, no private.
    View splash;
    private ProgressBar splashBar;
    private boolean splashHold;   // sujeción del splash mientras arranca la caché/stream
    private TextView splashMsg;
    private int splashPct = 0; // la barra del splash solo avanza
    /**
     * Started in onStart and stopped in onStop.
     */
    private SubscriptionMonitor subMonitor;

    /**
     * Aviso de suscripción: vencida/suspendida, sin plan, sin comprobar o sin vincular.
     */
    private Dialog subscribeDialog;

    /**
     * Current render view, a TextureView or a SurfaceView; installSurface replaces it and each
     * play call is handed this view.
     */
    private View surface;
    private SyncController syncController;
    private TextView tabAvatar;
    /**
     * Number of the latest tab request; a background result is applied only when its number is
     * still the latest and its tab is still active.
     */
    private int tabReq;
    /**
     * Keeps preloadTabs from running two preload threads at once.
     */
    private volatile boolean tabsPreloading;

    /**
     * Short message view shown and faded by tip().
     */
    private TextView tip;

    /** Panel de pistas/calidad/velocidad/audio/subs/aspecto. */
    private TrackPanel trackPanel;
    private TextView trackSubPreview;
    private UpdateChecker updateChecker;
    /**
     * True while a visible tab is being fetched; background preloads wait on userFetchLock until
     * it clears or 10 s pass.
     */
    private volatile boolean userFetchActive;
    // Reintento automático del VOD: hasta 3 intentos seguidos por item/episodio.
    private int vodAutoN = 0;
    private View vodCurtain;
    /**
     * Episode number given to playVod0; 0 when no episode was chosen.
     */
    private int vodEpNum;
    /**
     * Episode list of the item playing. The episode fetch in playVod0 may set it later, and
     * TrackPanel reads it through its Host.
     */
    private volatile JSONArray vodEps;
    private LinearLayout vodError;
    private TextView vodErrorMsg;

    // Arranca el player VOD; si hay un episodio a reanudar, empieza por él.
    Catalog.Item vodItem;
    private LinearLayout vodLoading;
    private TextView vodLoadingTxt;
    /** true = vod (player VOD fullscreen), false = live. */
    private boolean vodMode = false;
    /**
     * Mirrors the engine's paused state; while true, hideVod leaves the controls up.
     */
    private boolean vodPaused;
    // Velo de seek: congela el último frame y lo mantiene 1.6 s tras el último paso de seek.
    private ImageView vodSeekVeil;

    /** Overlay de ficha VOD — ver {@link VodSheet}. */
    private VodSheet vodSheet;
    /**
     * Subtitle text view; pokeVod lifts it 96 dp while the controls show and hideVod lowers it
     * again.
     */
    private TextView vodSubtitles;

    // Ticker VOD: posición, barra de progreso, botón/aviso de siguiente episodio y guardado de progreso.
    private Runnable vodTick;

    /**
     * Root of the on-demand controls; null until ensureVodViews inflates the stub.
     */
    View vodUi;
    private View vpDownHint;
    private TextView vpDur;
    private TextView vpEp;
    private TextView vpNext;
    private ImageView vpPause;
    private TextView vpPos;
    private ImageButton vpRestart;
    private TextView vpRestartLbl;
    /**
     * Seek bar on a 0 to 1000 scale, thousandths of the duration.
     */
    private SeekBar vpSeek;
    private TextView vpTitle;
    // Aviso de siguiente episodio en los últimos 30 segundos, con barra de cuenta atrás.
    private View vpUpnext;
    private ProgressBar vpUpnextBar;
    private TextView vpUpnextSub;
    private TextView vpUpnextTitle;

    /** TV en vivo filtrada (sin adultos; en perfil infantil sólo canales aptos). */
    private final List<Catalog.Item> allLive = new ArrayList<>();

    /* ---------- live channel list ---------- */
    /** Unfiltered live channel list. */
    private final List<Catalog.Item> liveFull = new ArrayList<>();

    // -- state -------------------------------------------------------------
    /** Canales en vivo (vista local). */
    final List<Catalog.Item> live = new ArrayList<>();
    /**
     * Most-recent-first channel codes, cut to 8 in tuneIndex and saved as a comma list;
     * recommendations also walks it.
     */
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());   // canales recientes
    /** Número de canal → item, sobre la lista filtrada; se rehace en rebuildLive(). */
    private final Map<Integer, Catalog.Item> byNumber = new HashMap<>();
    /**
     * Index of current inside live, or -1 when the current channel is not in the visible list.
     */
    private int liveIdx = -1;
    private int activeCatId = 0; // 0 = todo; negativos = categorías especiales (-3 adultos, -4 radio)
    /** Emisoras de radio cargadas desde assets/radio.m3u (una sola vez). */
    private final List<Catalog.Item> radioLive = new CopyOnWriteArrayList<>();
    /**
     * Keys are 9000 plus the station's 1-based position in radio.m3u; pushDigit looks here after
     * byNumber.
     */
    private final Map<Integer, Catalog.Item> radioByNumber = new ConcurrentHashMap<>();
    // Emisoras caídas (no responden).
    private final Set<String> radioDead = new HashSet<>();
    /**
     * Channels of a portal category by id, matched against allLive; emptied on every profile
     * change.
     */
    private final Map<Integer, List<Catalog.Item>> catCache = new ConcurrentHashMap<>();
    /**
     * Ids of portal categories whose names Profiles marks as adult, collected by
     * loadLiveCategories.
     */
    private final Set<Integer> adultCatIds = ConcurrentHashMap.newKeySet();
    /**
     * Channel codes found in adult categories; isAdult counts them as adult even without their own
     * flag.
     */
    private final Set<String> adultCodes = ConcurrentHashMap.newKeySet();
    // Adult channels by code, collected from the adult categories.
    private final Map<String, Catalog.Item> adultItems = new ConcurrentHashMap<>();

    /** Celda actual (categoría LIVE) o tab fija (Inicio/PEL./SERIES/…). */
    private String activeTab = "";
    /**
     * Loaded sections per tab and profile, keyed by tab name, underscore and active profile index,
     * e.g. "Series_1".
     */
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();

    // VOD items by code, filled as shelf rows load
    final Map<String, Catalog.Item> vodIndex = new ConcurrentHashMap<>();
    private String vodEpId = "";            // episodio en curso; vacío → se usa vodItem
    private String vodEpTitle = "";

    /**
     * Bound once so the same instance can later be removed from the handler.
     */
    private final Runnable liveRetryRun = this::liveRetryTick;

    // Aviso de "sin respuesta" si el canal tarda demasiado en dar imagen.
    private boolean liveNoPictureShown = false;

    /** Loading overlay still up with no picture: tell the user the channel does not respond. */
    private final Runnable liveNoPicture = () -> {
        LinearLayout load = liveLoad;
        if (load == null) {
            return;
        }
        if (load.getVisibility() != View.VISIBLE) {
            return;
        }
        // Marks the warning as shown so later connecting statuses in startPlayback's listener do
        // not overwrite it with the loading text.
        liveNoPictureShown = true;
        liveLoadTxt.setText(R.string.live_no_response);
    };

    /**
     * Callbacks waiting for a license refresh; drainLicenseAfters runs and clears them on the main
     * thread.
     */
    private final java.util.List<Runnable> licenseAfter = new java.util.ArrayList<>();
    /**
     * Item code and episode id of the last playVod0 as "code|episode"; a change resets vodAutoN.
     */
    private String vodRetryKey = "";
    private final Runnable vodAutoRun = this::vodRetryTick;
    /**
     * Main-thread handler that carries the delayed work of this class; onDestroy clears all its
     * callbacks and messages.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    // Índice numérico
    private final StringBuilder digits = new StringBuilder();

    // ── splash / onboarding state ──
    private boolean splashUp = true;

    /**
     * Wizard page: 0 welcome, 1 profile, 2 navigation, 3 ready.
     */
    private int onboardingStep = 0;
    private String onboardingProfileName = "";
    private int onboardingProfileType = 0; // 0=adulto, 1=infantil
    /**
     * Mode to go back to when the profile screen closes; ProfileChrome reads and writes it.
     */
    String backToMode = "live";
    /**
     * SoundPool sample ids, -1 until initSfx loads them; playSfx ignores ids not above zero.
     */
    int sfxClick = -1;
    int sfxMove = -1;
    private String pfSection = "perfil";                     // última sección abierta
    // Latido periódico al portal; el intervalo lo da el portal (15 min por defecto).
    private final Runnable heartbeatTick = new Runnable() {
        @Override
        public void run() {
            // The heartbeat call runs on the EPG executor rather than the main thread; failures
            // are ignored and the next beat is still scheduled below.
            MainActivity.this.epgExec.execute(() -> {
                try {
                    MainActivity.this.engine.getPortal().heartbeat();
                } catch (Throwable ignored) {}
            });
            // A non-positive interval from the portal falls back to 15 minutes, e.g. 0 gives 15 ×
            // 60000 = 900,000 ms before the next beat.
            int heartBeatMin = MainActivity.this.engine.getPortal().heartBeatMin();
            int minutes = heartBeatMin <= 0 ? 15 : heartBeatMin;
            MainActivity.this.handler.postDelayed(this, minutes * 60000L);
        }
    };

    // ---- EPG ----
    // key = epgCode del canal (o su code si no tiene)
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();
    /**
     * Codes with a fetch queued or running; add returns false for a code already there, which
     * fetchEpgFor uses to skip duplicates.
     */
    private final Set<String> epgPending = Collections.synchronizedSet(new HashSet<>());
    /**
     * Failures in a row per code, turned into a delay by EpgBackoff.
     */
    private final Map<String, Integer> epgFails = new ConcurrentHashMap<>();
    /**
     * Per-code time before which fetchEpgFor does not ask the portal again.
     */
    private final Map<String, Long> epgRetryAt = new ConcurrentHashMap<>();
    // Con la EPG caída, reintenta cada 30 s sobre el canal actual (o el enfocado en la guía).
    private final Runnable epgRetryTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once a portal reply clears epgOffline.
            if (!MainActivity.this.epgOffline) {
                return;
            }
            Catalog.Item target = MainActivity.this.current;
            // With no channel tuned, the channel focused in the guide is retried instead.
            if (target == null && MainActivity.this.guideOpen) {
                target = MainActivity.this.guideFocus.focusItem();
            }
            if (target != null) {
                MainActivity.this.fetchEpgFor(target);
            }
            MainActivity.this.handler.postDelayed(this, 30000L);
        }
    };
    /**
     * Two daemon threads, so one slow EPG request does not hold up the next.
     */
    private final ExecutorService epgExec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-epg");
        t.setDaemon(true);
        return t;
    });
    private final Runnable hideUi = () -> {
        // Posted by poke and the playback listener; in catalog or on-demand mode it does nothing.
        if (!catalogMode && !vodMode) {
            if (guideOpen) {
                setGuideOpen(false);
            }
            setUiVisible(false);
        }
    };

    private final Runnable clearDigits = () -> {
        digits.setLength(0);
        numDisplay.setVisibility(View.GONE);
    };

    /** Reloj del panel en vivo; fuera del catálogo también refresca la fila EPG. Cada 15 s. */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            // CLOCK_FMT is used only from this tick on the main thread, so the shared
            // SimpleDateFormat is not touched by two threads at once.
            clock.setText(CLOCK_FMT.format(new Date()));
            if (!catalogMode) {
                refreshEpgRow();
            }
            // Re-posts itself; onStop removes it and onStart calls run directly to restart it.
            handler.postDelayed(this, 15000L);
        }
    };

    /** Búsqueda (rep/grupos, resultados) — ver {@link SearchController}. */
    final SearchController search = new SearchController(this);
    /**
     * Time of the last accepted zap, used by the 500 ms throttle in zap and by the 300 ms hold
     * check in dispatchKeyEvent.
     */
    private long lastZapTime = 0L;
    private final Handler zapHoldHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor for userFetchActive: waitForUserFetch waits on it and setUserFetchActive notifies
     * all waiters.
     */
    private final Object userFetchLock = new Object();

    /** Columna raíz por clave de tab del catálogo. "_featured" no filtra por columna. */
    private final Map<String, Integer> rootCols =
            new ConcurrentHashMap<>();
    /** IDs de las columnas kids del portal, cargados en segundo plano por warmKidsColumns(). */
    volatile int[] kidsColsCache = null;

    private final Runnable dropSeekVeil = () -> {
        // Clearing the drawable lets go of the frozen bitmap once the veil is hidden.
        vodSeekVeil.setVisibility(View.GONE);
        vodSeekVeil.setImageDrawable(null);
    };

    /** Freezes the current frame into the seek veil, then drops the veil shortly after. */
    private final Runnable veilCapture = () -> {
        // Acts only while the veil is up; a frame rendered after the veil dropped needs no
        // capture.
        if (vodSeekVeil.getVisibility() != View.VISIBLE) {
            return;
        }
        // Swaps in the newest frame, then hides the veil 420 ms later; onVideoRender cancels this
        // pair when another frame arrives first.
        freezeVeilFrame();
        handler.postDelayed(dropSeekVeil, 420L);
    };
    // Oculta los controles del VOD (salvo en pausa o con el panel de pistas abierto) y bloquea su foco.
    private final Runnable hideVod = () -> {
        // A paused player or an open track panel keeps the controls visible.
        if (vodMode && !vodPaused) {
            TrackPanel panel = this.trackPanel;
            if (panel != null && panel.isShowing()) {
                return;
            }
            vodUi.animate().alpha(0f).setDuration(120L).withEndAction(() -> {
                // Checked again when the fade ends, because the player may have closed meanwhile.
                if (vodMode) {
                    vodUi.setVisibility(View.GONE);
                    View downHint = this.vpDownHint;
                    if (downHint != null) {
                        downHint.setVisibility(View.GONE);
                    }
                    TextView subtitles = this.vodSubtitles;
                    if (subtitles != null) {
                        subtitles.animate().translationY(0f).setDuration(250L).start();
                    }
                    // Focus is cleared before descendants are blocked, so the remote does not land
                    // on hidden controls.
                    View focused = getCurrentFocus();
                    if (focused != null && inView(focused, vodUi)) {
                        focused.clearFocus();
                    }
                    ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            }).start();
        }
    };

    /**
     * Runs initSfx off the main thread, since SoundPool.load reads resources.
     */
    private final ExecutorService sfxExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tvgo-sfx");
        t.setDaemon(true);
        return t;
    });
    private final Runnable syncWatch = new Runnable() {
        @Override
        public void run() {
            // Syncs only when the API client is enabled, the activity is not finishing and
            // profiles exist; the watch is re-posted every 2 minutes either way.
            if (ApiClient.get(MainActivity.this).enabled() && !MainActivity.this.isFinishing()
                    && MainActivity.this.profiles != null) {
                MainActivity.this.syncController.sync();
            }
            MainActivity.this.handler.postDelayed(this, SYNC_WATCH_MS);
        }
    };
    /**
     * Set at construction, before onCreate, as the base for the first-draw log.
     */
    private final long appStartAt = System.currentTimeMillis();

    /** Si el índice VOD supera el tope, conserva solo los códigos presentes en las pestañas cacheadas. */
    private void trimVodIndex() {
        // Codes referenced by any cached tab are kept and the rest removed, so the index can drop
        // well under the cap or stay above it when the cached tabs alone hold more.
        if (vodIndex.size() <= VOD_INDEX_CAP) return;
        Set<String> keep = new HashSet<>();
        for (List<Catalog.Section> list : tabCache.values()) {
            if (list == null) continue;
            for (Catalog.Section section : list) {
                if (section == null) continue;
                for (Catalog.Item item : section.items) {
                    if (item != null && !item.code.isEmpty()) keep.add(item.code);
                }
            }
        }
        // Iterates a copy of the keys so removing entries does not disturb the loop.
        for (String code : new ArrayList<>(vodIndex.keySet())) {
            if (!keep.contains(code)) vodIndex.remove(code);
        }
    }

    private void liveRetryTick() {
        // Posted by the live playback error path; it restarts the current channel only while the
        // live player is in front.
        if (!catalogMode && !vodMode) {
            Catalog.Item item = this.current;
            if (item != null) startPlayback(item);
        }
    }

    private void vodRetryTick() {
        // Retries the same item and episode that failed; playVod0's error path posts it after 6 s
        // for at most three errors in a row.
        if (vodMode && vodItem != null) {
            vodError.setVisibility(View.GONE);
            playVod0(vodItem, vodEpId, vodEpTitle, vodEpNum);
        }
    }

    /** Guarda el catálogo live en disco vía fichero temporal + rename. */
    private void saveLiveCache(JsonArray array) {
        try {
            // Writing to a .tmp file first keeps a reader from seeing a half-written cache; if
            // rename fails, the old file is deleted and the rename tried again.
            File f = new File(getFilesDir(), "live_channels.json");
            File tmp = new File(getFilesDir(), "live_channels.json.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, "live cache save failed: " + e);
        }
    }

    private void loadLiveCache() {
        // Reads, checks and parses the cache on its own thread, then applies it on the main
        // thread.
        new Thread(() -> {
            try {
                File f = new File(getFilesDir(), "live_channels.json");
                // A missing file or one under 1 KB is treated as unusable and left alone.
                if (!f.exists() || f.length() < 1024) return;

                // Older than 6 hours: deleted so the next start does not read it again.
                if (System.currentTimeMillis() - f.lastModified() > LIVE_CACHE_MAX_AGE) {
                    f.delete();
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (FileInputStream fis = new FileInputStream(f)) {
                    // The buffer is sized to the file length up front and filled in 16 KB reads.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(f.length(), Integer.MAX_VALUE));
                    byte[] buf = new byte[16384]; int n;
                    while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
                    sb.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                }

                JsonArray arr = JsonParser.parseString(sb.toString()).getAsJsonArray();
                if (arr == null || arr.size() == 0) return;

                List<Catalog.Item> items = Catalog.parseLiveItems(arr);
                if (items.isEmpty()) return;

                runOnUiThread(() -> {
                    // A null catalog means initCatalog failed, so there is nothing to apply the
                    // items to.
                    if (catalog == null) return;
                    catalog.applyLiveItems(items);
                    // The file time is stamped first, so old cached data counts as stale until
                    // cacheLicenceAlive finds a valid license.
                    liveFetchedAt = f.lastModified();
                    rebuildLive();
                    // ¿el caché trae licencias vivas?
                    boolean alive = cacheLicenceAlive();
                    // The session is marked as cache-born when no sampled license is still valid,
                    // which makes liveLicensesStale true.
                    liveLicensesFromCache = !alive;
                    if (alive) liveFetchedAt = System.currentTimeMillis();
                    if (guideAdapter != null) notifyGuideChanged(0);
                    Log.i(TAG, "live catalog (cache): " + live.size() + " channels");
                    // Tunes straight from cache only when licenses are alive, nothing is tuned yet
                    // and no catalog, on-demand or home boot is active; the splash is held until a
                    // picture arrives.
                    if (!liveLicensesFromCache && !live.isEmpty()
                            && current == null && !vodMode && !catalogMode && !bootToHome) {
                        if (liveUi != null) liveUi.setVisibility(View.VISIBLE);
                        Log.i(TAG, "tune from cache (licence alive)");
                        splashHold = true;
                        tuneIndex(resumeIndex(), true);
                    }
                    // A refresh is asked for in any case; the gap, busy and failure checks in
                    // refreshLiveLicenses decide whether it actually runs.
                    refreshLiveLicenses(null);
                });
            } catch (Throwable e) {
                AppLog.w(TAG, "live cache load failed: " + e);
            }
        }, "tvgo-livecache").start();
    }

    /** Muestrea uno de cada 7 canales: basta uno con licencia vigente más de 2 min. */
    private boolean cacheLicenceAlive() {
        // Seconds, to compare with licenseExpirySec.
        long now = System.currentTimeMillis() / 1000L;
        List<Catalog.Item> src = allLiveSnapshot();
        long maxExp = 0; int withExp = 0;
        // Checks indices 0, 7, 14 and on, e.g. 100 channels sample 15; the first license valid
        // more than 120 s from now ends the scan with true.
        for (int i = 0; i < src.size(); i += 7) {
            Catalog.Item it = src.get(i);
            if (it == null) continue;
            long exp = it.licenseExpirySec();
            if (exp > 0) withExp++;
            if (exp > maxExp) maxExp = exp;
            if (exp > now + 120) return true;
        }
        // Reached only when no sampled license is alive; the counts help tell an expired cache
        // from one without expiry data.
        Log.i(TAG, "cache licences: items=" + src.size() + " conCaducidad=" + withExp + " mejor=" + maxExp + " ahora=" + now);
        return false;
    }

    private boolean liveLicensesStale() {
        // La sesión salió del caché (licencias no refrescadas): hay que pedir al portal.
        if (liveLicensesFromCache) return true;
        // No fetch time yet means nothing to compare, so not stale.
        if (liveFetchedAt <= 0) return false;
        // E.g. licenses fetched 21 minutes ago exceed the 20-minute limit and count as stale.
        return System.currentTimeMillis() - liveFetchedAt > LICENSE_STALE_MS;
    }

    /**
     * Refresca las licencias live desde el portal (incluidas las categorías adultas) y las
     * parchea sobre el catálogo. Corre en hilo; al terminar vuelve a la UI. Encola callbacks
     * porque varios llamadores pueden pedirlo a la vez.
     */
    private void refreshLiveLicenses(Runnable after) {
        // Queued before any check: a refresh in progress runs it when it ends, a running channel
        // fetch drains it in its finally block, and a throttled call drains it at once.
        if (after != null) licenseAfter.add(after);
        if (liveLicenseBusy) return;
        if (liveFetchBusy) return;
        // Inside the 60 s gap, or after 3 failures within 5 minutes of the last, no fetch happens
        // and queued work runs with the current licenses; after 3 failures and more than 5 minutes
        // the counter resets and a fetch goes ahead even inside the gap.
        if (System.currentTimeMillis() - lastLicenseFetch < LICENSE_GAP_MS || liveLicenseFails >= LICENSE_MAX_FAILS) {
            // Tras demasiados fallos se espera 5 min antes de volver a intentarlo.
            if (liveLicenseFails < LICENSE_MAX_FAILS || System.currentTimeMillis() - lastLicenseFailAt <= 5 * 60_000L) {
                drainLicenseAfters();
                return;
            }
            liveLicenseFails = 0;
        }
        // Marked busy and stamped before the thread starts, so another call on the main thread
        // sees it at once.
        liveLicenseBusy = true;
        lastLicenseFetch = System.currentTimeMillis();
        new Thread(() -> {
            Map<String, JSONObject> cmds = new HashMap<>();
            // The general list and then each adult category are merged into one map by code; a
            // later list replaces an earlier entry with the same code.
            boolean ok = collectLicenses(engine.getPortal().fetchLiveChannels(), cmds);
            for (int catId : adultCatIds) {
                // A failing adult category does not fail the refresh; ok ends true when any list
                // arrived.
                try { ok |= collectLicenses(engine.getPortal().fetchLiveChannels(catId), cmds); } catch (Throwable ignored) {}
            }
            boolean allOk = ok;
            runOnUiThread(() -> {
                liveLicenseBusy = false;
                // On success the licenses are patched onto the items already held; on failure only
                // the failure counters change.
                if (allOk) { liveFetchedAt = System.currentTimeMillis(); liveLicensesFromCache = false; liveLicenseFails = 0; patchLicenses(cmds); }
                else { liveLicenseFails++; lastLicenseFailAt = System.currentTimeMillis(); }

                drainLicenseAfters();
            });
        }, "tvgo-licenses").start();
    }

    /**
     * Converts the Gson array to org.json through its text; a null or empty list returns false, so
     * an empty reply does not count as success.
     */
    private boolean collectLicenses(JsonArray src, Map<String, JSONObject> dst) {
        if (src == null || src.size() == 0) return false;
        try {
            JSONArray arr = new JSONArray(src.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String code = o.optString("code");
                // Entries without a code are skipped; a later entry with the same code replaces
                // the earlier one.
                if (!code.isEmpty()) dst.put(code, o);
            }
            return true;
        } catch (Throwable e) { return false; }
    }

    /** Catálogo VOD expuesto a los adaptadores compartidos. */
    public Catalog getCatalog() {
        return catalog;
    }

    @Override protected void onCreate(Bundle b) {
        // t0 goes down to startLive for the onCreate timing log; appStartMs also feeds the
        // app_start event.
        final long t0 = appStartMs = System.currentTimeMillis();
        super.onCreate(b);
        AppLog.init(this);
        // bindViews first creates the views and controllers the later steps read; initCatalog
        // needs sections from it, and initProfiles calls the engine, so initEngine comes before
        // it.
        setContentView(R.layout.activity_main);
        bindViews();
        initEngine();
        initCatalog();
        initProfilesAndServices(t0);
    }

    private void initEngine() {
        engine  = new PlayerEngine(this);
        // Two callbacks for EngineController: one warms the kids column cache and trims the image
        // disk cache, the other moves the splash to 40 while it is still up.
        engineController = new EngineController(this, engine, handler,
            () -> {
                warmKidsColumns();
                // trim the glide disk cache
                TvGoGlideModule.trimDiskCache(this, TvGoGlideModule.DISK_CACHE_BYTES);
            },
            () -> { if (splashUp) setSplash(40, getString(R.string.splash_engine)); });
        // The navigator reads the guide views and live indices through this Host; indexOfCode is a
        // linear scan over live.
        guideFocus   = new GuideFocusNavigator(new GuideFocusNavigator.Host() {
            @Override public RecyclerView cats() { return guideCats; }
            @Override public RecyclerView strip() { return guideStrip; }
            @Override public View detail() { return guideDetail; }
            @Override public View watch() { return gdWatch; }
            @Override public View fav() { return gdFav; }
            @Override public int itemCount() { return live.size(); }
            @Override public int currentIndex() { return liveIdx; }
            @Override public int indexOfCode(String code) {
                for (int i = 0; i < live.size(); i++) if (live.get(i).code.equals(code)) return i;
                return -1;
            }
        });
        vodSubtitles = findViewById(R.id.vod_subtitles);
        // Sound effects load on their own thread so onCreate does not wait for them.
        sfxExec.execute(() -> initSfx());
        engine.setOnVideoSize(() -> {
            // Re-apply the aspect once the stream size is known; retried a few times
            // since the surface may settle late.
            handler.postDelayed(() -> {
                TrackPanel tp = trackPanel;
                if (tp != null) {
                    tp.applyAspect();
                }
            }, 100L);
            handler.postDelayed(() -> {
                TrackPanel tp = trackPanel;
                if (tp != null) {
                    tp.applyAspect();
                }
            }, 500L);
            handler.postDelayed(() -> {
                TrackPanel tp = trackPanel;
                if (tp != null) {
                    tp.applyAspect();
                }
            }, 1000L);
        });
        // Called when the engine reports a rendered frame: besides the seek veil, it ends the
        // splash, cancels the no-picture warning and hides the live loader.
        engine.setOnVideoRender(() -> {
            // VOD seek veil: a new frame rendered, capture it and drop the veil.
            ImageView veil = vodSeekVeil;
            if (veil != null && veil.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(dropSeekVeil);
                handler.removeCallbacks(veilCapture);
                // The capture runs 260 ms after the latest frame; frames arriving faster keep
                // pushing it back.
                handler.postDelayed(veilCapture, 260);
            }
            hideSplash();
            handler.removeCallbacks(liveNoPicture);
            LinearLayout load = liveLoad;
            if (load != null) {
                load.setVisibility(View.GONE);
            }
            // time from playback start to the first rendered frame
            try {
                ApiClient.get(MainActivity.this).event("first_frame",
                    System.currentTimeMillis() - engine.getPlayStartMs());
            } catch (Throwable ignored) {}
        });
        // applySubStyle runs here before profiles exist, so pk returns bare keys; initProfiles
        // applies it again with the per-profile keys.
        engine.setSubtitleView(vodSubtitles);
        applySubStyle();
        applyDecodeMode();
        applyDataSaver();

        // All deferred setup lives in the controller.
        engineController.scheduleDeferred();

        // The receiver and clock start here, and the live tab is marked as active.
        registerAuthReceiver();
        clockTick.run();
        markTab("En vivo");
    }

    private void initCatalog() {
        // A failure here leaves catalog null, which later code checks before use.
        try {
            catalog = new Catalog();
            catalogAdapter = new SectionAdapter(new ArrayList<>(), this);
            sections.setAdapter(catalogAdapter);
            setSplash(20, getString(R.string.msg_preparing_catalog));
        } catch (Throwable e) {
            Log.e("TvGo", "catalog failed", e);
        }
        // Any failure while setting up the shared guide client is ignored; the fallback below
        // makes sure epgXml is not null afterwards.
        try {
            EpgClient.init();
            epgXml = EpgClient.get();
            EpgClient.setHost(this);
            epgXml.setCacheFile(new File(getFilesDir(), "epg_cache.json"));
        } catch (Throwable ignored) {
        }
        if (epgXml == null) {
            epgXml = new EpgClient();
        }
        // Started after catalog exists, since the cache load applies its items to it.
        loadLiveCache();
        // The banner reaches the activity only through this Host: playback, sheet opening and
        // emptying the catalog adapter.
        banner = new Banner(new Banner.Host() {
            @Override
            public Activity activity() {
                return MainActivity.this;
            }

            @Override
            public Handler handler() {
                return handler;
            }

            @Override
            public void play(Catalog.Item item) {
                playVod(item);
            }

            @Override
            public void openSheet(Catalog.Item item) {
                openVodSheet(item);
            }

            @Override
            public void ensureCatalogAdapter() {
                MainActivity.this.ensureCatalogAdapter();
            }
        });
        // Cached banner data can show before the portal answers.
        banner.loadCache();
    }

    private void initProfilesAndServices(long t0) {
        initProfiles();
        initServices();
        startLive(t0);
    }

    private void initProfiles() {
        profiles = new Profiles(this);
        ApiClient.get(this).setProfiles(profiles);
        // Applied again now that profiles exist, so the per-profile subtitle keys are read.
        applySubStyle();
        if (profiles.isKids()) {
            applyKidsTheme(true);
        }
        // The on-demand quality preference is global rather than per profile, since it is read
        // without pk.
        String quality = getSharedPreferences("tvgo", MODE_PRIVATE).getString("pf_quality", null);
        if (quality != null) {
            engine.setVodQualityPref(quality);
        }
        paintAvatars();
    }

    private void initServices() {
        // Account link, account data and subscription are refreshed in the background at start.
        ApiClient.get(this).autoLinkAsync();
        ApiClient.get(this).refreshAsync();
        ApiClient.get(this).refreshSubscriptionAsync();
        subMonitor = new SubscriptionMonitor(this, new SubscriptionMonitor.Host() {
            @Override
            public boolean isPlaying() {
                return engine != null && engine.isPlaying();
            }

            @Override
            public boolean canCheck() {
                // The monitor does not check while the subscription notice is showing.
                return subscribeDialog == null || !subscribeDialog.isShowing();
            }

            @Override
            public void stopPlayback() {
                if (engine != null) {
                    engine.stop();
                }
                if (liveLoad != null) {
                    liveLoad.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBlocked(String reason) {
                subscriptionBlocks();
            }

            @Override
            public void onGrace(int days, String until) {
                // shortDate returns an empty string for an unparseable date, which picks the
                // message without a date.
                String date = shortDate(until);
                tip(date.isEmpty() ? getString(R.string.sub_grace_plain)
                    : getString(R.string.sub_grace_date, date));
            }
        });
        // The grace reminder waits 3.5 s after start.
        handler.postDelayed(this::maybeWarnGrace, 3500L);
        updateChecker.checkForUpdate();
        updateChecker.checkNotifications();
        // Ask for the device link code when the subscription requires it, outside the first-run flow.
        handler.postDelayed(() -> {
            ApiClient api = ApiClient.get(this);
            if (api.requireSubscription() && api.needsDeviceLink() && !onboardingFlow) {
                showLinkCodeEntry();
            }
        }, 6000L);
        // One sync right away, then the 2-minute watch.
        syncController.sync();
        handler.postDelayed(syncWatch, SYNC_WATCH_MS);
        // Recent channels come from the per-profile comma list; the empty piece that splitting an
        // empty string yields is skipped.
        for (String code : getSharedPreferences("tvgo", MODE_PRIVATE).getString(pk("recent_channels"), "").split(",")) {
            if (!code.isEmpty()) {
                recents.add(code);
            }
        }
    }

    private void patchLicenses(Map<String, JSONObject> lic) {
        int n = 0;
        // Both the unfiltered list and the adult items are patched; adultItems may hold items
        // built from category replies that are not in the catalog.
        for (Catalog.Item e : liveFull) {
            n += patchLicense(e, lic);
        }
        for (Catalog.Item e : adultItems.values()) {
            n += patchLicense(e, lic);
        }
        Log.i("TvGo", "licenses refreshed on " + n + " channels");
    }

    private int patchLicense(Catalog.Item it, Map<String, JSONObject> lic) {
        JSONObject o = lic.get(it.code);
        if (o == null) {
            return 0;
        }
        // An empty license keeps the old media; a missing or empty alts array keeps the old
        // alternates; the entry still counts as patched.
        String m = o.optString("license");
        if (!m.isEmpty()) {
            it.media = m;
        }
        JSONArray alts = o.optJSONArray("alts");
        if (alts != null && alts.length() > 0) {
            it.alts = alts;
        }
        return 1;
    }

    /** Runs the work queued until the channel licenses are ready. */
    private void drainLicenseAfters() {
        if (licenseAfter.isEmpty()) {
            return;
        }
        // Copied and cleared before running, so a callback that queues new work adds to the now
        // empty list instead of the one being walked.
        java.util.List<Runnable> run = new java.util.ArrayList<>(licenseAfter);
        licenseAfter.clear();
        for (Runnable runnableItem : run) {
            // A failing callback does not stop the others.
            try {
                runnableItem.run();
            } catch (Throwable ignored) {
            }
        }
    }

    private void applyDecodeMode() {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        // decode mode slot, clamped to 0..2
        int m = Math.min(sp.getInt("pf_decode", 0), 2);
        engine.setDecodeMode(m);
    }

    private void applyDataSaver() {
        engine.setDataSaver(getSharedPreferences("tvgo", MODE_PRIVATE)
            .getBoolean("pf_datasaver", false));
    }

    private void refreshSubPreview() {
        if (trackSubPreview == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        // Same clamping as applySubStyle; e.g. a saved sub_size of 7 becomes index 3, a 32 sp
        // preview.
        int sz = Math.min(sp.getInt(pk("sub_size"), 1), SUB_SIZES.length - 1);
        int col = Math.min(sp.getInt(pk("sub_color"), 0), SUB_COLORS.length - 1);
        int bg = Math.min(sp.getInt(pk("sub_bg"), 0), SUB_BGS.length - 1);
        trackSubPreview.setTextSize(SUB_SIZES[sz]);
        trackSubPreview.setTextColor(SUB_COLORS[col]);
        trackSubPreview.setBackgroundColor(SUB_BGS[bg] != 0 ? SUB_BGS[bg] : 0x00000000);
    }

    private void applySubStyle() {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        int sz = Math.min(sp.getInt(pk("sub_size"), 1), SUB_SIZES.length - 1);
        int col = Math.min(sp.getInt(pk("sub_color"), 0), SUB_COLORS.length - 1);
        int bg = Math.min(sp.getInt(pk("sub_bg"), 0), SUB_BGS.length - 1);
        // The engine gets the size, colour and background picked by the clamped indexes.
        engine.setSubtitleStyle(SUB_SIZES[sz], SUB_COLORS[col], SUB_BGS[bg]);
    }

    private void startLive(long t0) {
        rebuildLive();
        // pf_home_boot: start in the catalog's Home tab instead of a channel.
        bootToHome = getSharedPreferences("tvgo", MODE_PRIVATE).getBoolean("pf_home_boot", false);
        boolean needSetup = !getSharedPreferences("tvgo", MODE_PRIVATE).getBoolean("first_run_done",
            false);
        boolean needProfile = profiles == null
            || profiles.list().isEmpty();
        // First run or no profile: the splash just completes, and hideSplash then opens
        // onboarding.
        if (needSetup || needProfile) {
            setSplash(100, getString(R.string.splash_ready));
        } else if (bootToHome) {
            // Start on the Home tab instead of tuning a channel.
            enterCatalog("Inicio");
            setSplash(100, getString(R.string.splash_ready));
        } else {
            // Keep the splash up while the resume channel tunes.
            splashHold = true;
            // With no channels yet, the cache load or fetchLiveChannels tunes the resume channel
            // once they arrive.
            if (!live.isEmpty()) {
                tuneIndex(resumeIndex(), true);
            }
        }

        // Primer latido al cabo de un minuto; después, al intervalo que da el portal.
        handler.postDelayed(heartbeatTick, 60_000);

        // Auto-close when the app stays inactive.
        sleepGuard = new SleepGuard(new SleepGuard.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public void closeApp() { MainActivity.this.finish(); }
        });
        // The sleep timer starts counting from now.
        resetSleepTimer();
        sleepGuard.start();

        Log.i("TvGo", "onCreate terminado en " + (System.currentTimeMillis() - t0) + " ms");

        // watchdog: if the splash is still up after 30s, dismiss it so the UI is never stuck.
        handler.postDelayed(() -> {
            if (splashUp) {
                hideSplash();
            }
        }, 30000);

        // live: category names first, then the full channel list.
        loadLiveCategories(t0);
    }

    private void loadLiveCategories(long t0) {
        // live: categories FIRST (shows names while the rest fills in);
        Thread t = new Thread(() -> {

            try {
                JsonArray piGenres = engine.getPortal().fetchLiveCategories();
                // No categories: the splash completes and this thread stops; the channel fetch was
                // already started by the caller.
                if (piGenres == null || piGenres.size() == 0) {
                    if (splashUp) {
                        setSplash(100, getString(R.string.splash_ready));
                    }
                    return;
                }
                List<CategoryAdapter.Cat> rows = new ArrayList<>();
                List<Integer> adultIds = new ArrayList<>();
                for (int i = 0; i < piGenres.size(); i++) {
                    JsonObject o = piGenres.get(i).getAsJsonObject();
                    String name = o.has("name") ? o.get("name").getAsString() : "";
                    int id = (o.has("id") && !o.get("id").isJsonNull())
                        ? o.get("id").getAsInt() : 0;
                    if (id == 0 || id == 76182 || "ChannelList".equals(name)) {
                        continue; // synthetic "ChannelList" and id-less entries are skipped
                    }
                    // Adult categories stay out of the visible list; their ids are kept to fetch
                    // their channel codes.
                    if (Profiles.isAdultCatName(name)) {
                        adultIds.add(id);
                    } else {
                        rows.add(new CategoryAdapter.Cat(id, name));
                    }
                }
                // Shared set, read later by refreshLiveLicenses and fetchAdultCatCodes from other
                // threads.
                adultCatIds.addAll(adultIds);
                runOnUiThread(() -> {
                    catAdapter.addPortalCats(rows);
                    catAdapter.setAdultVisible(adultAllowed());
                    catAdapter.setRadioVisible(!kidsProfile()); // radio stays out of the Kids world
                });
                // Adult codes are needed before isAdult can hide those channels that carry no
                // adult flag.
                if (!adultIds.isEmpty()) {
                    fetchAdultCatCodes();
                }
            } catch (Throwable e) {
                AppLog.w("TvGo", "live categories failed", e);
            }
            // Also reached after an exception, so the splash still completes.
            if (splashUp) {
                setSplash(100, getString(R.string.splash_ready));
            }
            try {
                ApiClient.get(MainActivity.this).event("app_start",
                    System.currentTimeMillis() - appStartMs);
            } catch (Throwable ignored) {}
        }, "tvgo-cats");
        t.start();
        fetchLiveChannels();
    }

    private void showNetWarn(boolean show) {
        TextView warn = netWarn;
        if (warn == null) {
            return;
        }
        // Showing the warning drops the splash so the warning can be seen.
        warn.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) hideSplash();
    }

    /** Retries the live channel fetch in a minute. */
    private void scheduleLiveRetry() {
        // Replaces any pending retry, so several failures leave one retry pending rather than a
        // chain.
        Runnable pending = liveFetchRetry;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        Runnable retry = liveFetchRetry = () -> {
            liveFetchRetry = null;
            // Skipped when the activity is finishing or destroyed by the time it fires.
            if (!isFinishing() && !isDestroyed()) {
                fetchLiveChannels();
            }
        };
        handler.postDelayed(retry, 60_000);
    }

    private void fetchLiveChannels() {
        Thread tl = new Thread(() -> {
            try {
                Log.i("TvGo", "fetching live channels...");
                // Set on the worker at the start; the finally block clears it on the main thread.
                liveFetchBusy = true;
                runOnUiThread(() -> {
                    // In on-demand mode the live loader stays hidden.
                    if (vodMode) {
                        return;
                    }
                    View ui = liveUi;
                    if (ui != null) {
                        ui.setVisibility(View.VISIBLE);
                    }
                    liveLoadTxt.setText(R.string.msg_loading_channels);
                    liveLoad.setVisibility(View.VISIBLE);
                });

                // portal fetch on the shared worker, bounded to 15 s
                Future<JsonArray> f = fetchExec.submit(
                    () -> engine.getPortal().fetchLiveChannels());
                JsonArray channels = null;
                try {
                    // Bounded wait of 15 s; on timeout the task is cancelled with interruption and
                    // channels stays null.
                    channels = f.get(15, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    f.cancel(true);
                    AppLog.w("TvGo", "fetchLiveChannels timed out");
                } catch (Throwable ee) {
                    AppLog.w("TvGo", "fetchLiveChannels failed: " + ee);
                }
                // No channels: the warning shows and a retry is scheduled in a minute.
                if (channels == null || channels.size() == 0) {
                    AppLog.e("Red", "no se pudieron cargar los canales");
                    runOnUiThread(() -> showNetWarn(true));
                    scheduleLiveRetry();
                    return;
                }

                // Cache the list for the next start.
                saveLiveCache(channels);
                // Parsed on the worker so the main thread only applies the result.
                final List<Catalog.Item> parsed = Catalog.parseLiveItems(channels);
                runOnUiThread(() -> {
                    // Channels arrived, so the splash and any network warning go away.
                    if (splashUp) {
                        hideSplash();
                    }
                    showNetWarn(false);
                    Catalog cat = catalog;
                    if (cat == null) return;
                    cat.applyLiveItems(parsed);
                    liveFetchedAt = System.currentTimeMillis();
                    liveLicensesFromCache = false; // URLs come straight from the portal
                    rebuildLive();
                    notifyGuideChanged(0);
                    liveFetchBusy = false;
                    Log.i("TvGo", "live catalog: " + live.size() + " channels");
                    AppLog.i("Red", "canales en vivo: " + live.size());
                    // The XML guide is asked to cover the new channel names.
                    ensureXmlEpg();
                    // Inicio recién poblado: rebuild its rows with the live channels.
                    if (catalogMode && "Inicio".equals(activeTab)) {
                        // Home was cached before channels arrived, so its cache entry is dropped
                        // and the tab rebuilt with the live row.
                        tabCache.remove("Inicio_" + (profiles != null ? profiles.activeIndex() : 0));
                        showTab("Inicio");
                    }
                    // Keep the current channel when it is still in the list; otherwise tune the resume channel.
                    boolean still = false;
                    // The current channel is looked up by code and replaced with the new instance,
                    // which carries the fresh stream data.
                    if (current != null) {
                        for (int k = 0; k < live.size(); k++) {
                            if (live.get(k).code.equals(current.code)) {
                                current = live.get(k);
                                liveIdx = k;
                                updateBanner();
                                still = current != null;
                                break;
                            }
                        }
                    }
                    // Current channel gone, or none yet, and not booting to Home: the resume
                    // channel is tuned.
                    if (!still && !live.isEmpty() && !bootToHome) {
                        View ui = liveUi;
                        if (ui != null) {
                            ui.setVisibility(View.VISIBLE);
                        }
                        tuneIndex(resumeIndex(), true);
                        drainLicenseAfters();
                        preloadTabs();
                        return;
                    }
                    if (live.isEmpty()) {
                        hideSplash();
                    }
                    drainLicenseAfters();
                    preloadTabs();
                });
            } catch (Throwable t) {
                // Any error lands here with a warning and a retry; the finally block below still
                // runs.
                AppLog.w("TvGo", "live catalog fetch failed", t);
                runOnUiThread(() -> showNetWarn(true));
                scheduleLiveRetry();
            } finally {
                // Never leave liveFetchBusy stuck.
                runOnUiThread(() -> { liveFetchBusy = false; drainLicenseAfters(); });
            }
        }, "tvgo-livedata");
        tl.start();
    }

    /**
     * Conecta las vistas (encontradas por id, agrupadas por fase), el menú de perfil,
     * los controles del visor en vivo y los controladores.
     */
    private void bindViews() {
        // Core views come first, since the profile menu, live controls and controllers read them.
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
        // The render view goes to index 0 of video_container, behind the overlays.
        installSurface(findViewById(R.id.video_container));
        liveUi = findViewById(R.id.live_ui);
        catalogUi = findViewById(R.id.catalog_ui);
        profileUi = findViewById(R.id.profile_ui); pfNav = findViewById(R.id.pf_nav); pfContent = findViewById(R.id.pf_content);
        pfCardAv = findViewById(R.id.pf_card_av); pfCardName = findViewById(R.id.pf_card_name); pfCardType = findViewById(R.id.pf_card_type);
        rows = new ProfileRows(this, pfContent);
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
        // The adapter reads live directly; applyActiveCat refills that list in place.
        guideAdapter = new GuideAdapter(live, this);
        guideDetailPanel = new GuideDetail(new GuideDetail.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public void setFocusItem(Catalog.Item i) { guideFocus.setFocusItem(i); }
            @Override public void fetchEpg(Catalog.Item i) { fetchEpgFor(i); }
            @Override public Epg epg(String code) { return epgCache.get(code); }
            @Override public int epgProgress(Catalog.Item i) { return MainActivity.this.epgProgress(i); }
            @Override public boolean isFavorite(String code) { return MainActivity.this.isFav(code); }
            // Offline when the portal EPG failed or the XML guide reports offline.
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
        // guideStrip is still null at this point in onCreate, since only ensureGuideViews assigns
        // it and also attaches the adapter.
        if (guideStrip != null) guideAdapter.attachStrip(guideStrip);

        // Adaptador de categorías para el menú lateral del visor.
        catAdapter = new CategoryAdapter(this::onCategoryPick, R.layout.item_guide_cat);
        banProg = findViewById(R.id.ban_prog);
        // Precarga las estaciones de radio en background y refresca la guía cuando llegan.
        new Thread(() -> {
            loadRadioList();
            runOnUiThread(() -> { if (guideAdapter != null) notifyGuideChanged(0); });
        }, "tvgo-radio").start();
        // A kids profile hides the radio category.
        catAdapter.setRadioVisible(!kidsProfile());

        sections = findViewById(R.id.sections_list);
        catEmpty = findViewById(R.id.cat_empty);
        sections.setLayoutManager(new LinearLayoutManager(this));
        sections.setItemAnimator(null);           // sin animaciones
    }

    private void bindProfileMenu() {
        profileMenu = new ProfileMenu(new ProfileMenu.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Profiles profiles() { return profiles; }
            @Override public void switchTo(int i) { if (profileSection != null) profileSection.switchTo(i); }
            @Override public void enterProfile(String k) { MainActivity.this.enterProfile(k); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
            // Blocks focus in the live and catalog screens while the menu is open and restores
            // after-descendants focus when it closes.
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
        banFav.setOnClickListener(v -> { if (current != null) toggleFav(current.code, current.name); });
        findViewById(R.id.ban_guide).setOnClickListener(v -> toggleGuide());
        findViewById(R.id.ban_last).setOnClickListener(v -> backChannel());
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
        // The live tab goes through kidsGate so a leftover kids theme is dropped before returning
        // to live.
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
        // The update checker is handed activity, API client, preferences, tips and main-thread
        // posting through its Host.
        updateChecker = new UpdateChecker(new UpdateChecker.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public ApiClient api() { return ApiClient.get(MainActivity.this); }
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public void tip(String msg) { MainActivity.this.tip(msg); }
            @Override public void runOnUiThread(Runnable r) { MainActivity.this.runOnUiThread(r); }
        });

        syncController = new SyncController(new SyncController.Host() {
            @Override public ApiClient api() { return ApiClient.get(MainActivity.this); }
            @Override public Profiles profiles() { return profiles; }
            @Override public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            @Override public void onSynced(int n) {
                // En el hilo principal: refresca favoritos/recientes desde las prefs y
                // rehace el tab activo.
                runOnUiThread(() -> {
                    // Null favourites force the next read to pick up the synced set.
                    favsCache = null;
                    recents.clear();
                    for (String c : getSharedPreferences("tvgo", MODE_PRIVATE)
                            .getString(pk("recent_channels"), "").split(",")) if (!c.isEmpty()) recents.add(c);
                    if (catalogMode && !activeTab.isEmpty()) {
                        // The active tab's cache entry is dropped so showTab fetches again instead
                        // of reusing rows from before the sync.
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
                // Toggles between adult (0) and kids (1).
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

    private void bindPlaybackControllers() {
        // The Host getters read VodSheet's views on each call, so they need ensureVodViews to have
        // bound them.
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
            // Opening the panel cancels the auto-hide of the controls.
            @Override public void cancelHideUi() { handler.removeCallbacks(hideVod); }
            @Override public int dp(int v) { return MainActivity.this.dp(v); }
        });

        vodSheet = new VodSheet(new VodSheet.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Catalog catalog() { return catalog; }
            @Override public Map<String, Catalog.Item> vodIndex() { return vodIndex; }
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
            // A null list clears the related row; otherwise a card adapter over a copy of the list
            // is shown.
            @Override public void showRelated(List<Catalog.Item> related) {
                if (related == null) vodSheet.clearRelated();
                else vodSheet.setRelated(new SectionAdapter.CardAdapter(new ArrayList<>(related), MainActivity.this));
            }
        });
    }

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
            // Mute follows the profile screen through this callback.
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
                // Version name from the package manager, or a fixed text on any failure.
                try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                catch (Throwable e) { return getString(R.string.about_version_unknown); }
            }
            // Makes a portal call; a null reply or an exception reads as offline.
            @Override public String portalStatus() {
                try {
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
        // On a swap the previous view is removed first, so the container holds one render view.
        if (surface != null) frame.removeView(surface);
        // pf_render 1 picks a SurfaceView; any other value a TextureView.
        int r = getSharedPreferences("tvgo", MODE_PRIVATE).getInt("pf_render", 0);
        surface = (r == 1) ? new SurfaceView(this) : new TextureView(this);
        surface.setKeepScreenOn(true);
        // Tap sobre el video = mostrar UI del modo activo (VOD o en vivo).
        surface.setOnClickListener(v -> {
            if (vodMode) pokeVod(); else poke();
        });
        frame.addView(surface, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // trackPanel is still null during the first install from bindCoreViews, so aspect is
        // applied only on later swaps.
        if (trackPanel != null) trackPanel.applyAspect();
    }

    /** Cambia TextureView ↔ SurfaceView re-adjuntando el nuevo surface y
     *  relanzando la reproducción en curso. */
    private void swapRenderView() {
        // The new view has no stream attached, so what was playing restarts on it: the on-demand
        // item with its episode, or else the current channel.
        installSurface(findViewById(R.id.video_container));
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
        // Callers iterate this copy without holding the lock.
        synchronized (allLive) { return new ArrayList<>(allLive); }
    }

    private void rebuildLive() {
        // Rebuilt under the allLive monitor so allLiveSnapshot does not see a half-filled list.
        synchronized (allLive) {
            allLive.clear();
            liveFull.clear();
            byNumber.clear();
            // With no catalog the lists stay empty.
            if (catalog == null) return;
            Catalog.Section sec = null;
            // Prefers a non-empty "TV en Vivo" section; otherwise it falls back to every catalog
            // item, of which isLive below keeps the channels.
            for (Catalog.Section s : catalog.sections)
                if ("TV en Vivo".equals(s.title) && !s.items.isEmpty()) { sec = s; break; }
            List<Catalog.Item> live = sec != null ? sec.items : catalog.all;
            if (live == null) live = new ArrayList<>();
            boolean kids = profiles != null && profiles.isKids();
            for (Catalog.Item it : live) {
                // Items that are not live or have no code are left out of both lists.
                if (!it.isLive() || it.code.isEmpty()) continue;
                liveFull.add(it); // catálogo completo, con adultos
                // Adult channels stay in liveFull only; a kids profile also drops channels that
                // kidsChannelOk rejects by name.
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
        // Applied after the monitor is released; it builds the visible list from a snapshot.
        applyActiveCat();
    }

    /** Carga la lista de emisoras de radio desde assets/radio.m3u (una sola
     *  vez). Cada #EXTINF seguido de su URL produce un Item con radio=true y
     *  radioMeta=género, tomado de "group-title" o, si falta, de lo que sigue
     *  al último '|' de la línea. */
    private void loadRadioList() {
        // Loaded once; a non-empty list means an earlier call already filled it.
        if (!radioLive.isEmpty()) return;
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(getAssets().open("radio.m3u"), "UTF-8"));
            // extinf keeps the pending #EXTINF line until its URL line arrives.
            String line, extinf = null, logo = "", grp = "";
            // Stations are numbered from 1 in file order, giving codes radio:1, radio:2 and
            // channel numbers 9001, 9002.
            int n = 1;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    logo = m3uAttr(line, "tvg-logo");
                    grp = m3uAttr(line, "group-title");
                    if (grp.isEmpty()) {
                        // Without group-title, the text after the last '|' is the genre, e.g. a
                        // line ending ",Radio X|Pop" gives Pop.
                        int bar = line.lastIndexOf('|');
                        if (bar > 0) grp = line.substring(bar + 1).trim();
                    }
                    extinf = line;
                } else if (extinf != null && !line.isEmpty() && !line.startsWith("#")) {
                    // línea URL que sigue al #EXTINF
                    String name = extinf.substring(extinf.lastIndexOf(',') + 1).trim();
                    // The name is the text after the last comma of the #EXTINF line, cut at its
                    // last '|', e.g. "Radio X|Pop" becomes "Radio X".
                    int bar = name.lastIndexOf('|');
                    if (bar > 0) name = name.substring(0, bar).trim();
                    // Removes that marker character from station names.
                    name = name.replace("\u272a", "").trim();
                    // Kind live with the URL line as media; radio=true makes startPlayback use
                    // playRadio.
                    Catalog.Item it = new Catalog.Item("radio:" + n, name, "", "live", line, logo, 9000 + n);
                    it.radio = true; it.radioMeta = grp;
                    radioLive.add(it);
                    radioByNumber.put(9000 + n, it);
                    // extinf is reset, so a second URL line without a new #EXTINF is ignored.
                    n++; extinf = null;
                }
            }
            br.close();
            Log.i("TvGo", "radio list: " + radioLive.size() + " stations");
        } catch (Throwable t) {
            AppLog.w("TvGo", "radio.m3u parse failed", t);
        }
    }

    /** Read a single quoted attribute value from an EXTINF tag. */
    private static String m3uAttr(String extinf, String name) {
        // E.g. for tvg-logo="a.png", i points just past the opening quote and the value runs to
        // the next quote; an empty value or no closing quote gives an empty string.
        int i = extinf.indexOf(name + "=\"");
        if (i < 0) return "";
        i += name.length() + 2;
        int j = extinf.indexOf('"', i);
        return j > i ? extinf.substring(i, j) : "";
    }

    private void applyActiveCat() {
        // LiveCategoryFilter picks the visible channels for activeCatId from these sources; its
        // items replace live in place so the guide adapter sees them.
        LiveCategoryFilter.Result out = LiveCategoryFilter.apply(
                activeCatId, allLiveSnapshot(), liveFull,
                adultItems.values(), radioLive, catCache,
                getFavs(), new ArrayList<>(recents),
                profiles != null && profiles.isKids(), adultAllowed(), adultCodes
        );
        live.clear();
        live.addAll(out.items);
        String empty = getString(out.emptyRes);
        // The current channel may be missing from the new list, giving -1.
        liveIdx = indexOfCode(current);
        if (guideAdapter != null) notifyGuideChanged(0);
        // Back to the top, and the navigator forgets its focused channel.
        if (guideStrip != null) { guideStrip.scrollToPosition(0); guideFocus.clearFocusItem(); }
        if (guideEmpty != null) {
            guideEmpty.setText(empty);
            guideEmpty.setVisibility(live.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // With the guide open, scrolls so the current channel sits two rows below the top where
        // possible.
        if (guideOpen && liveIdx >= 0 && guideStrip != null) {
            guideStrip.scrollToPosition(Math.max(0, liveIdx - 2));
        }
    }

    private void onCategoryPick(CategoryAdapter.Cat c) {
        // -3 is the adult category: it is applied only after the PIN, and cancelling reselects the
        // category that was active.
        if (c.id == -3) {                   // adult category: PIN first
            Runnable cancel = () -> {
                int p = catAdapter.indexOfId(activeCatId);
                if (p >= 0) catAdapter.select(p);
            };
            Runnable apply = () -> {
                activeCatId = -3;
                applyActiveCat();
            };
            if (pinIsSet()) {
                pinAsk(getString(R.string.parental_adult_ask_title),
                        getString(R.string.pin_parental_msg), apply, cancel);
            } else {
                // No PIN yet: the user creates one first, then the category opens.
                pinSet(() -> {
                    tip(getString(R.string.msg_pin_created_safe));
                    apply.run();
                }, cancel);
            }
            return;
        }
        activeCatId = c.id;
        // Zero and negative ids are categories the filter builds locally, so nothing is fetched.
        if (c.id <= 0) {
            applyActiveCat();
            return;
        }
        // A category fetched before is applied from the cache.
        if (catCache.containsKey(c.id)) {
            applyActiveCat();
            return;
        }
        tip(getString(R.string.msg_loading_category, c.name));
        if (guideLoading != null) guideLoading.setVisibility(View.VISIBLE);
        if (guideEmpty != null) guideEmpty.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                JsonArray arr = engine.getPortal().fetchLiveChannels(c.id);
                List<Catalog.Item> items = new ArrayList<>();
                if (arr != null) {
                    // The reply is matched by code against allLive, so only channels this profile
                    // may see appear; other codes are dropped.
                    JSONArray ja = new JSONArray(arr.toString());
                    Map<String, Catalog.Item> idx = new HashMap<>();
                    for (Catalog.Item it : allLiveSnapshot()) {
                        idx.put(it.code, it);
                    }
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.optJSONObject(i);
                        if (o == null) continue;
                        Catalog.Item full = idx.get(o.optString("code"));
                        if (full != null) items.add(full);
                    }
                }
                // Stored even when empty, so the category is not fetched again until the caches
                // are cleared.
                catCache.put(c.id, items);
                runOnUiThread(() -> {
                    guideLoading.setVisibility(View.GONE);
                    // Applied only if no other category was picked meanwhile.
                    if (activeCatId == c.id) applyActiveCat();
                });
            } catch (Throwable e) {
                AppLog.w("TvGo", "category fetch failed for " + c.id, e);
                runOnUiThread(() -> guideLoading.setVisibility(View.GONE));
            }
        }, "tvgo-cat").start();
    }

    /* ---------- per-profile namespacing (prefs keys) ---------- */

    /** Per-profile preference key. */
    String pk(String key) { return profiles != null ? profiles.pk(key) : key; }

    /** Adult channels need an adult profile with the adult switch turned on. */
    boolean adultAllowed() {
        return profiles != null && profiles.isAdult()
                && getSharedPreferences("tvgo", MODE_PRIVATE).getBoolean("pf_adult", false);
    }

    private boolean kidsProfile() { return profiles != null && profiles.isKids(); }

    /** Leave the adult category and go back to 'All'. */
    private void leaveAdultCat() {
        if (activeCatId != -3) return;
        activeCatId = 0;
        int p = catAdapter.indexOfId(0);
        if (p >= 0) catAdapter.select(p);
        applyActiveCat();
    }

    /** Is this channel adult content (by its own flags or a fetched adult category)? */
    boolean isAdult(Catalog.Item it) {
        return it != null && (Profiles.isAdultContent(it) || adultCodes.contains(it.code));
    }

    /* ---------- adult content ---------- */

    private void fetchAdultCatCodes() {
        // Walks the adult categories collecting codes and items; a catalog item is preferred, else
        // one is built from the reply.
        new Thread(() -> {
            boolean changed = false;
            for (int cid : adultCatIds) {
                try {
                    JsonArray arr = engine.getPortal().fetchLiveChannels(cid);
                    if (arr == null) continue;
                    JSONArray ja = new JSONArray(arr.toString());
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.optJSONObject(i);
                        if (o == null) continue;
                        String code = o.optString("code");
                        if (code.isEmpty()) continue;
                        Catalog.Item it = catalog != null ? catalog.find(code) : null;
                        if (it == null) it = Catalog.liveItem(o);
                        if (it == null) continue;
                        // changed is set only for a new code, so a repeat fetch that finds nothing
                        // new skips the rebuild.
                        if (adultCodes.add(code)) changed = true;
                        adultItems.put(code, it);
                    }
                } catch (Throwable e) {
                    AppLog.w("TvGo", "adult cat fetch failed for " + cid, e);
                }
            }
            if (!changed) return;
            // isAdult now sees the new codes, so rebuildLive takes those channels out of allLive.
            runOnUiThread(this::rebuildLive);
        }, "tvgo-adultcat").start();
    }

    /** Profile changed: drop the tab and category caches and re-apply the
     *  adult/kids filters to the channel list. */
    private void applyProfileFilters() {
        // EPG caches are keyed by channel code and stay.
        tabCache.clear();
        catCache.clear();
        // Adults is reset on any profile change, and Radio too when the new profile is kids; both
        // fall back to All.
        if (activeCatId == -3 || (activeCatId == -4 && kidsProfile())) {
            // The active category is no longer allowed for this profile; back to 'All'.
            activeCatId = 0;
            catAdapter.select(0);
        }
        catAdapter.setAdultVisible(adultAllowed());
        catAdapter.setRadioVisible(!kidsProfile());
        rebuildLive();
        // When the current channel is filtered out the first channel is tuned. startPlayback ends
        // catalog mode, so the catalog is shown again muted if it was up behind the profile screen
        // or search.
        if (current != null && !live.contains(current) && !live.isEmpty()) {
            boolean keepCat = catalogMode;
            tuneIndex(0, true);          // current channel is filtered out — switch to the first one
            if (keepCat && (profileMode || search.isMode())) { catalogMode = true; catalogUi.setVisibility(View.VISIBLE); engine.setMuted(true); }
        }
        // The open tab is rebuilt under the new filters.
        if (catalogMode && !activeTab.isEmpty()) showTab(activeTab);
        if (guideAdapter != null) notifyGuideChanged(0);
    }

    // dp → px.
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Index to start on: the last channel saved for this profile, else
     * channel number 22, else the first one. Also restores the previous
     * channel for the back-channel toggle.
     */
    private int resumeIndex() {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        String curCode = sp.getString(pk("last_channel"), null);
        String prevCode = sp.getString(pk("prev_channel"), null);
        int idx = -1;
        for (int i = 0; i < live.size(); i++) {
            String code = live.get(i).code;
            // The same pass restores prevChannel, so back-channel works right after start.
            if (prevCode != null && code.equals(prevCode)) prevChannel = live.get(i);
            if (curCode != null && code.equals(curCode)) idx = i;
        }
        // The last saved channel wins when it is still in the visible list.
        if (idx >= 0) return idx;
        for (int i = 0; i < live.size(); i++) {           // first run / unknown code
            if (live.get(i).number == 22) return i;
        }
        return 0;
    }

    /** Step through the channel list, skipping blocked channels. */
    private void zap(int step) {
        // Nothing to zap through.
        if (live.isEmpty()) return;
        // Throttle: ignore rapid-fire zaps within 500ms.
        long now = System.currentTimeMillis();
        if (now - lastZapTime < 500) return;
        lastZapTime = now;
        // With no current index, up starts at the first channel and down at the last; otherwise
        // floorMod wraps, e.g. index 0 with step -1 among 50 channels gives 49.
        int i = liveIdx < 0
                ? (step > 0 ? 0 : live.size() - 1)
                : Math.floorMod(liveIdx + step, live.size());
        // Skips blocked channels for at most one full lap.
        for (int attempts = 0; attempts < live.size() && isBlocked(live.get(i).code); attempts++) {
            i = Math.floorMod(i + step, live.size());
        }
        // Every channel blocked: nothing is tuned.
        if (isBlocked(live.get(i).code)) return;
        tuneIndex(i, true);
    }

    private int indexOfCode(Catalog.Item it) {
        if (it == null) return -1;
        for (int i = 0; i < live.size(); i++) {
            if (live.get(i).code.equals(it.code)) return i;
        }
        return -1;
    }

    /** Switch to a channel of the current list. */
    private void tune(Catalog.Item it) {
        // A channel outside the visible list opens its programme sheet instead of tuning.
        int i = indexOfCode(it);
        if (i < 0) {
            // Not in the current list — open its programme sheet instead.
            ProgramSheet.open(this, it);
            return;
        }
        tuneIndex(i, true);
    }

    /** @param play false = update the banner, recents and EPG only; no new
     *  stream is started. */
    private void tuneIndex(int i, boolean play) {
        // Out-of-range indices are ignored.
        if (i < 0 || i >= live.size()) return;
        // The subscription check comes only with play; a banner-only update goes through even when
        // blocked.
        if (play && subscriptionBlocks()) return;
        Catalog.Item it = live.get(i);
        Catalog.Item old = current;
        // prevChannel moves only when the channel changes, so tuning the same one again keeps the
        // back target.
        if (old != null && !old.code.equals(it.code)) prevChannel = old;
        current = it;
        liveIdx = i;
        // A retry pending from the previous channel is cancelled.
        handler.removeCallbacks(liveRetryRun);
        findViewById(R.id.ban_retry).setVisibility(View.GONE);

        // A non-adult channel takes us out of the adult category.
        if (activeCatId == -3 && !isAdult(it)) leaveAdultCat();

        Log.i("TvGo", "tuneIndex: idx=" + i + " code=" + it.code + " num=" + it.number + " name=" + it.name);
        Log.i("TvGo", "tuneIndex: banNum=" + (banNum != null ? "OK" : "NULL") + " banName=" + (banName != null ? "OK" : "NULL"));
        updateBanner();   // sets banNum/banName/banStatus + logo + fav star
        if (guideAdapter != null) guideAdapter.setCurrent(it.code);
        // Moved to the front under the list's own lock, then cut to 8 entries below.
        synchronized (recents) { recents.remove(it.code); recents.add(0, it.code); }
        while (recents.size() > 8) recents.remove(recents.size() - 1);
        // Saved as a comma list together with the last and previous channel codes.
        StringBuilder rb = new StringBuilder();
        for (String c : new ArrayList<>(recents)) { if (rb.length() > 0) rb.append(','); rb.append(c); }
        getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                .putString(pk("last_channel"), it.code).putString(pk("prev_channel"), prevChannel != null ? prevChannel.code : null).putString(pk("recent_channels"), rb.toString()).apply();
        // EPG for this channel and both neighbours, so titles are cached before the next zap.
        fetchEpgFor(it);
        prefetchNeighborEpg(i);
        if (!play) { poke(); return; }

        // Stale live licences: refresh them first, then start the channel
        // if it is still the selected one.
        if (liveLicensesStale()) {
            liveLoadTxt.setText(R.string.msg_loading);
            liveLoad.setVisibility(View.VISIBLE);
            // Only the latest channel is remembered; earlier ones in a quick zap sequence are
            // never started.
            licenseWaitItem = it;
            if (!licenseStartPending) {
                licenseStartPending = true;           // hızlı dizide tek refresh
                refreshLiveLicenses(() -> {
                    licenseStartPending = false;
                    Catalog.Item w = licenseWaitItem;
                    licenseWaitItem = null;
                    // Started only if it is still the current channel and the live player is in
                    // front.
                    if (w != null && w == current && !catalogMode && !vodMode)
                        startPlayback(w);
                });
            }
        } else {
            // Fresh licenses: playback starts at once.
            startPlayback(it);
        }
        poke();
    }

    private void prefetchNeighborEpg(int index) {
        if (live.isEmpty()) return;
        // Wraps, so channel 0's left neighbour is the last channel.
        Catalog.Item right = live.get(Math.floorMod(index + 1, live.size()));
        Catalog.Item left = live.get(Math.floorMod(index - 1, live.size()));
        fetchEpgFor(right);
        fetchEpgFor(left);
    }

    /** Last-channel toggle: jump to the previously-watched channel. */
    private void backChannel() {
        if (prevChannel == null) { tip(getString(R.string.msg_no_previous_channel)); return; }
        tuneAny(prevChannel);
    }

    private void updateBanner() {
        // Nothing tuned yet.
        if (current == null) return;
        // Channel number, or '-' for unnumbered channels.
        banNum.setText(current.number > 0 ? String.valueOf(current.number) : "-");
        banName.setText(current.name);
        banStatus.setText(R.string.live_status_live);
        // Reflect whether this channel is favourited.
        banFav.setImageResource(isFav(current.code) ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        // A logo URL loads through Glide; without one the view is cleared first so a late load
        // from another channel does not land.
        if (!current.img.isEmpty()) {
            Glide.with(banLogo).load(current.img).centerInside().into(banLogo);
        } else {
            Glide.with(banLogo).clear(banLogo);
            banLogo.setImageResource(R.drawable.ic_tv);
        }
        refreshEpgRow();
    }

    /** Make sure the XML guide covers all live channels; once it is ready,
     *  retry an empty now/next of the current channel and refresh the guide. */
    private void ensureXmlEpg() {
        // The XML guide is asked for every live channel name; its callback runs on the main
        // thread.
        Set<String> names = new HashSet<>();
        for (Catalog.Item it : allLiveSnapshot()) if (it != null && it.name != null) names.add(it.name);
        epgXml.ensure(names, () -> runOnUiThread(() -> {
            if (current != null) {
                // An empty entry for the current channel may have been stored before the XML guide
                // was ready; removing it lets fetchEpgFor try again with that fallback.
                String c = current.epgCode.isEmpty() ? current.code : current.epgCode;
                Epg epgNow = epgCache.get(c);
                if (epgNow != null && epgNow.nowTitle == null && epgNow.nextTitle == null) {
                    epgCache.remove(c);
                    fetchEpgFor(current);
                }
            }
            if (guideAdapter != null) notifyGuideChanged(0);
        }));
    }

    /* ---- EPG (portal now/next + XML guide fallback, per-code backoff) ---- */

    /** Now/next for a channel: portal first, then the XML guide. Results are
     *  cached for 30 minutes; failing codes wait for their backoff. */
    private void fetchEpgFor(Catalog.Item it) {
        // Radio stations have no EPG.
        if (it.radio) return;
        // The key is the channel's epgCode, or its code when empty; every EPG cache lookup in this
        // class uses the same rule.
        String code = it.epgCode.isEmpty() ? it.code : it.epgCode;
        // Still in backoff: no request; while offline the banner row is repainted.
        Long retryAt = epgRetryAt.get(code);
        if (retryAt != null && System.currentTimeMillis() < retryAt) {
            if (epgOffline) runOnUiThread(this::refreshEpgRow);
            return;
        }
        Epg cached = epgCache.get(code);
        // A fresh entry, under 30 minutes old, is reused and only the row repainted.
        if (cached != null && System.currentTimeMillis() - cached.fetchedAt < EPG_TTL_MS) {
            runOnUiThread(this::refreshEpgRow);
            return;
        }
        // Another fetch of this code is already pending.
        if (!epgPending.add(code)) return;
        epgExec.execute(() -> {
            try {
                // Checked again on the worker, since another fetch may have filled the cache
                // between queueing and running.
                Epg fresh = epgCache.get(code);
                if (fresh != null && System.currentTimeMillis() - fresh.fetchedAt < EPG_TTL_MS) {
                    epgPending.remove(code);
                    return;
                }
                JsonObject src;
                try {
                    PortalClient portal = engine.getPortal();
                    // The category is read once; it is sent with the request as-is.
                    int cat = activeCatId;
                    // virtual categories (<= 0) fall back to a fixed portal category
                    src = portal.fetchEpg(code, cat <= 0 ? 76182 : cat);
                } catch (Throwable e) {
                    src = null;
                }
                // A null reply counts as a failure for backoff; any reply, even one without
                // programmes, resets this code's failures and the offline flag.
                if (src == null) {
                    onEpgFailure(code);
                } else {
                    epgFails.remove(code);
                    epgRetryAt.remove(code);
                    epgOffline = false;
                }
                // No usable portal programmes: the XML guide is looked up by channel name, slot 0
                // being now and slot 1 next.
                Epg epg = parseEpg(code, src);
                if (epg == null) {
                    EpgClient.Prog[] progs = epgXml.lookup(it.name);
                    if (progs != null) {
                        epg = new Epg();
                        if (progs[0] != null) {
                            epg.nowTitle = progs[0].title;
                            epg.nowStartMs = progs[0].start;
                            epg.nowEndMs = progs[0].stop;
                            if (progs[0].desc != null) epg.nowDesc = progs[0].desc;
                        }
                        if (progs[1] != null) epg.nextTitle = progs[1].title;
                    }
                }
                // Neither source had data: an empty Epg is built and cached only under the rule
                // below.
                if (epg == null) epg = new Epg();
                epg.code = code;
                epg.fetchedAt = System.currentTimeMillis();
                // Empty results are only cached once the XML guide is ready.
                if (epg.nowTitle != null || epg.nextTitle != null || epgXml.isReady()) {
                    epgCache.put(code, epg);
                }
            } catch (Throwable ignored) {}
            // Reached even after an exception, so pending is cleared and the UI repaints.
            runOnUiThread(() -> {
                epgPending.remove(code);
                if (current != null) refreshEpgRow();
                if (guideAdapter != null) notifyGuideChanged(0);
                // The detail panel updates only when the guide's focused channel uses this EPG
                // key.
                Catalog.Item focused = guideFocus.focusItem();
                if (guideOpen && focused != null
                        && (focused.epgCode.isEmpty() ? focused.code : focused.epgCode).equals(code)) {
                    guideDetailPanel.update(focused);
                }
            });
        });
    }

    /** Count a failure for the code, set its retry time and, on the first
     *  failure, schedule the EPG retry tick. */
    private void onEpgFailure(String code) {
        // merge counts up from 1, and EpgBackoff turns the count into a delay.
        long delay = EpgBackoff.delayFor(epgFails.merge(code, 1, Integer::sum));
        epgRetryAt.put(code, System.currentTimeMillis() + delay);
        // The retry tick is armed only on the change to offline; once armed it reschedules itself
        // every 30 s.
        if (!epgOffline) {
            epgOffline = true;
            handler.postDelayed(epgRetryTick, delay);
        }
    }

    /** Extrae "en ahora / siguiente" de la respuesta EPG (programList); null si no hay ninguno. */
    private Epg parseEpg(String code, JsonObject obj) {
        if (obj == null) return null;
        JsonArray list = obj.has("programList") && obj.get("programList").isJsonArray()
                ? obj.getAsJsonArray("programList") : null;
        if (list == null || list.size() == 0) return null;
        // A new formatter per call, since SimpleDateFormat is not thread-safe and this runs on the
        // EPG pool.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long now = System.currentTimeMillis();
        Epg e = new Epg();
        e.code = code;
        boolean foundNow = false;
        for (int i = 0; i < list.size(); i++) {
            JsonObject p = list.get(i).getAsJsonObject();
            String title = p.has("programName") && !p.get("programName").isJsonNull()
                    ? p.get("programName").getAsString() : "";
            if (title.isEmpty()) continue;
            long start, end;
            try {
                start = fmt.parse(p.get("startTime").getAsString()).getTime();
                end = fmt.parse(p.get("endTime").getAsString()).getTime();
            } catch (Throwable t) {
                continue; // horario ilegible: se salta el programa
            }
            // A programme covering now becomes now, and the first titled one after it becomes
            // next. Before now is found, the first one starting in the future is next; e.g. at
            // 10:30 with 10:00–11:00 and 11:00–12:00, the first is now and the second next.
            if (now >= start && now <= end) {
                e.nowTitle = title;
                e.nowStartMs = start;
                e.nowEndMs = end;
                foundNow = true;
            } else if (foundNow && e.nextTitle == null) {
                e.nextTitle = title;
            } else if (!foundNow && start > now && e.nextTitle == null) {
                e.nextTitle = title;
            }
        }
        // Null when neither title was found, so the caller tries the XML guide.
        return e.nowTitle != null || e.nextTitle != null ? e : null;
    }

    /**
     * Actualiza la fila EPG del banner del canal actual; si el programa en ahora ya terminó, lo vuelve a pedir.
     */
    private void refreshEpgRow() {
        if (current == null) return;
        // Radio shows a live status and its genre line, with no progress bar.
        if (current.radio) {
            banStatus.setText(R.string.live_status_live);
            banProg.setVisibility(View.GONE);
            if (!current.radioMeta.isEmpty()) {
                banNext.setVisibility(View.VISIBLE);
                banNext.setText(getString(R.string.msg_radio_prefix, current.radioMeta));
            } else {
                banNext.setVisibility(View.VISIBLE);
                banNext.setText(R.string.msg_radio);
            }
            return;
        }
        String code = current.epgCode.isEmpty() ? current.code : current.epgCode;
        Epg e = epgCache.get(code);
        // The bar shows only while the current programme's progress is known.
        int pct = epgProgress(current);
        if (pct >= 0) {
            banProg.setVisibility(View.VISIBLE);
            banProg.setProgress(pct);
        } else {
            banProg.setVisibility(View.GONE);
        }
        // Without a current programme only a next title is shown; banStatus keeps its earlier
        // text.
        if (e == null || e.nowTitle == null) {
            if (e != null && e.nextTitle != null) {
                banNext.setVisibility(View.VISIBLE);
                banNext.setText(getString(R.string.msg_next_program, e.nextTitle));
            } else banNext.setVisibility(View.GONE);
            return;
        }
        banStatus.setText(e.nowTitle);
        if (e.nextTitle != null) {
            banNext.setVisibility(View.VISIBLE);
            banNext.setText(getString(R.string.msg_next_program, e.nextTitle));
        } else {
            banNext.setVisibility(View.GONE);
        }
        // Programme over: the entry is dropped and fetched again, e.g. a show ending at 21:00 and
        // a refresh at 21:00:05.
        if (System.currentTimeMillis() > e.nowEndMs) {
            epgCache.remove(code);
            fetchEpgFor(current);
        }
    }

    void poke() {
        // The live UI only; the other modes have their own controls.
        if (vodMode || catalogMode) return;
        setUiVisible(true);
        // UI live que se oculta sola tras 9 s sin tocar nada (salvo con el guide abierto).
        handler.removeCallbacks(hideUi);
        if (!guideOpen) handler.postDelayed(hideUi, UI_HIDE_MS);
    }

    /** ¿Esta vista cuelga (directa o indirectamente) de container? */
    private static boolean inView(View v, View container) {
        // Walks up the parent chain from the view's parent, so a view equal to container itself
        // returns false.
        ViewParent p = v == null ? null : v.getParent();
        while (p != null) {
            if (p == container) return true;
            p = p.getParent();
        }
        return false;
    }

    /** Navegación por las filas del catálogo: lógica compartida en CatalogFocus. */
    private boolean moveFocusToNextRail() {
        return catalogFocus.next();
    }

    private boolean moveFocusToPrevRail() {
        return catalogFocus.prev();
    }

    private boolean focusFirstRail() {
        return catalogFocus.firstRail();
    }

    private void focusTabBar() {
        catalogFocus.tabBar();
    }

    private boolean hasHeroRow() {
        return catalogFocus.hasHeroRow();
    }

    private static boolean isHeroButton(View v) {
        return CatalogFocus.isHeroButton(v);
    }

    /** Muestra/oculta la UI live con un fade de 0.4 s. */
    private void setUiVisible(boolean show) {
        if (show && (vodMode || catalogMode)) return;   // en VOD/catálogo no se usa esta UI
        // Visible de verdad = VISIBLE y opaco.
        boolean visible = liveUi.getVisibility() == View.VISIBLE;
        // Already fully shown: nothing to do.
        if (show && visible && liveUi.getAlpha() >= 1f) return; // ya visible
        if (!show && !visible) return;                 // ya oculto
        // Cancelar cualquier animación previa: el withEndAction de una de ocultar que terminara tarde
        // volvería a esconder la UI que se acaba de mostrar.
        liveUi.animate().cancel();
        if (show) {
            // Re-enfocable antes de revelar.
            if (liveUi instanceof ViewGroup)
                ((ViewGroup) liveUi).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            // From hidden, the fade starts at alpha 0.
            if (!visible) { liveUi.setAlpha(0f); liveUi.setVisibility(View.VISIBLE); }
            liveUi.animate().alpha(1f).setDuration(400).withEndAction(() -> liveUi.setVisibility(View.VISIBLE)).start();
        } else {
            // Cerrar el guide antes de ocultar.
            if (guideOpen) setGuideOpen(false);
            // Soltar el foco si está dentro de la UI live.
            View f = getCurrentFocus();
            if (f != null && inView(f, liveUi)) f.clearFocus();
            // Mientras se desvanece, la UI live no puede recibir foco.
            if (liveUi instanceof ViewGroup)
                ((ViewGroup) liveUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            liveUi.animate().alpha(0f).setDuration(400).withEndAction(() -> liveUi.setVisibility(View.GONE)).start();
        }
    }

    /** Crea la vista del guide on-demand (ViewStub). */
    private void ensureGuideViews() {
        // Inflated once; guide is non-null afterwards.
        if (guide != null) return;
        ViewStub stub = findViewById(R.id.guide_stub);
        if (stub != null) stub.inflate();
        guide = findViewById(R.id.guide_panel);
        guideDetail = findViewById(R.id.guide_detail);
        guideEmpty = findViewById(R.id.guide_empty);
        guideLoading = findViewById(R.id.guide_loading);
        guideStrip = findViewById(R.id.guide_strip);
        if (guideStrip != null) guideStrip.setItemAnimator(null); // sin parpadeo al repintar
        guideStrip.setLayoutManager(new LinearLayoutManager(this));
        guideStrip.setAdapter(guideAdapter);
        guideCats = findViewById(R.id.guide_cats);
        guideCats.setLayoutManager(new LinearLayoutManager(this));
        guideCats.setAdapter(catAdapter);
        // GD: logo enorme + nombre + programa.
        gdLogo = findViewById(R.id.gd_logo); gdArt = findViewById(R.id.gd_art); gdDesc = findViewById(R.id.gd_desc); gdInitial = findViewById(R.id.gd_initial); gdLive = findViewById(R.id.gd_live);
        gdNum = findViewById(R.id.gd_num); gdName = findViewById(R.id.gd_name);
        gdNow = findViewById(R.id.gd_now); gdProg = findViewById(R.id.gd_prog);
        gdNext = findViewById(R.id.gd_next);
        gdWatch = findViewById(R.id.gd_watch);
        gdFav = findViewById(R.id.gd_fav);
        // Botones del detalle: actúan sobre el canal enfocado en el guide.
        if (gdWatch != null) gdWatch.setOnClickListener(v -> {
            // Watch goes through onGuidePick, which just closes the guide when the focused channel
            // is already playing.
            Catalog.Item it = guideFocus.focusItem();
            if (it != null) onGuidePick(it);
        });
        // Fav toggles the focused channel and repaints its detail and its row.
        if (gdFav != null) gdFav.setOnClickListener(v -> {
            Catalog.Item it = guideFocus.focusItem();
            if (it == null) return;
            toggleFav(it.code, it.name);
            guideDetailPanel.update(it);
            if (guideAdapter != null) guideAdapter.notifyCode(it.code);
        });
    }

    /** Repinta las filas visibles del guide sin parpadeo. */
    private void notifyGuideChanged(int tries) {
        if (guideAdapter == null) return;
        // Mientras el guide hace scroll se aplaza el repintado (hasta 12 reintentos de 250 ms).
        if (guideStrip != null && guideStrip.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && tries < 12) {
            handler.postDelayed(() -> notifyGuideChanged(tries + 1), 250);
            return;
        }
        // After 12 tries, about 3 s, it repaints even while the list scrolls.
        guideAdapter.repaintVisible();
    }

    /** Abre/cierra el guide de canales. */
    private void toggleGuide() {
        // Cargar las vistas del guide antes de abrir: son on-demand (ViewStub). ensureGuideViews es idempotente.
        if (!guideOpen) ensureGuideViews();
        // Si la categoría activa es Adultos (-3), se vuelve a Todo y se pide el PIN para restaurarla.
        if (!guideOpen && activeCatId == -3) {
            // Opening the guide does not start in the adult list: All is shown and the PIN can
            // restore Adults.
            activeCatId = 0; int allPos = catAdapter.indexOfId(0); if (allPos >= 0) catAdapter.select(allPos); applyActiveCat();
            pinAsk(getString(R.string.parental_adult_ask_title), getString(R.string.pin_parental_msg), () -> {
                activeCatId = -3; int adultPos = catAdapter.indexOfId(-3); if (adultPos >= 0) catAdapter.select(adultPos); applyActiveCat();
            }, null);
        }
        // Toggles, then keeps the live UI up.
        setGuideOpen(!guideOpen);
        poke();
    }

    private void setGuideOpen(boolean open) {
        if (open) ensureGuideViews();            // idempotente
        guideOpen = open;
        if (guide != null) guide.setVisibility(open ? View.VISIBLE : View.GONE);
        // La barra del canal se oculta mientras el guide está abierto.
        View bn = findViewById(R.id.channel_banner);
        if (bn != null) bn.setVisibility(open ? View.GONE : View.VISIBLE);
        blockFocusOutsideGuide(open);
        // No auto-hide while the guide is open; poke arms it again only when closed.
        handler.removeCallbacks(hideUi);
        // Al abrir, la lista se desplaza al canal actual, que recibe el foco.
        if (open) {
            if (liveIdx >= 0) {
                // Scrolls so one row sits above the current channel.
                guideStrip.scrollToPosition(Math.max(0, liveIdx - 1));
                focusGuideRow(liveIdx);
            }
            // The detail shows the current channel, else the first in the list, else nothing.
            guideDetailPanel.update(current != null ? current : (live.isEmpty() ? null : live.get(0)));
        }
    }

    /** Pide foco a la fila {@code idx} tras el relayout del RecyclerView. */
    private void focusGuideRow(int idx) {
        if (guideStrip == null) return;
        // 80 ms lets the scroll lay out before focus is requested.
        guideStrip.postDelayed(() -> focusGuideRowNow(idx, 0), 80);
    }

    /** Reintenta (hasta 6 veces) dar foco a la fila idx. */
    private void focusGuideRowNow(int idx, int tries) {
        if (guideStrip == null) return;
        guideStrip.postDelayed(() -> {
            RecyclerView.ViewHolder vh = guideStrip.findViewHolderForAdapterPosition(idx);
            if (vh != null && vh.itemView != null) {
                // Si el canal enfocado según el navegador no es el de la fila idx, se re-enfoca su fila.
                Catalog.Item mine = guideFocus.focusItem();
                // If the navigator's focused channel differs from this row, its own row gets focus
                // instead.
                if (idx < live.size() && mine != null && !live.get(idx).code.equals(mine.code)) {
                    refocusGuideRow();
                    return;
                }
                vh.itemView.requestFocus();
                return;
            }
            // La fila idx aún no está en el árbol: foco a la primera fila enfocable que exista.
            for (int i = 0; i < guideStrip.getChildCount(); i++) {
                View c = guideStrip.getChildAt(i);
                if (c != null && c.isFocusable()) {
                    c.requestFocus();
                    return;
                }
            }
            // Up to six more tries 120 ms apart, each adding its 40 ms post, then the list itself
            // takes focus.
            if (tries < 6) guideStrip.postDelayed(() -> focusGuideRowNow(idx, tries + 1), 120);
            else guideStrip.requestFocus();
        }, 40);
    }

    /** Bloquea el foco de la UI live y del catálogo mientras el guide está abierto. */
    private void blockFocusOutsideGuide(boolean guideOpen) {
        // Open guide: the live and catalog screens cannot take focus; closed: focus goes back to
        // their children.
        int d = guideOpen ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS;
        if (liveUi instanceof ViewGroup) ((ViewGroup) liveUi).setDescendantFocusability(d);
        if (catalogUi instanceof ViewGroup) ((ViewGroup) catalogUi).setDescendantFocusability(d);
    }

    /** Destino de ◀▶ entre las columnas del guide, o null si no aplica (lógica en GuideFocusNavigator). */
    private View guideColumnTarget(View from, boolean right) {
        return guideFocus.columnTarget(from, right);
    }

    /** Devuelve el foco a la fila actual del guide. */
    private void refocusGuideRow() {
        guideFocus.refocusRow();
    }

    /**
     * Sintoniza un canal cualquiera. Si no está en la lista live actual, cambia antes a la
     * categoría que lo contiene (Radio, Adultos con PIN o Todo).
     */
    void tuneAny(Catalog.Item it) {
        int idx = indexOfCode(it);
        if (idx < 0) {
            // Radio switches to the Radio category (-4) so the station is in live.
            if (it.radio) {
                activeCatId = -4; // Radio
                applyActiveCat();
            } else if (isAdult(it)) {
                // Adult needs the PIN; the tune happens in its callback, so nothing is tuned on
                // cancel.
                pinAsk(getString(R.string.parental_adult_ask_title), getString(R.string.pin_parental_msg), () -> {
                    activeCatId = -3; // Adultos
                    applyActiveCat();
                    tune(it);
                }, null);
                return;
            } else {
                // Other channels fall back to All; tune opens a programme sheet if the channel is
                // still absent.
                activeCatId = 0;
                applyActiveCat();
            }
        }
        tune(it);
    }

    private void hideSplash() {
        // The hold is released in any case, even when the splash is already gone.
        splashHold = false;
        if (!splashUp) return;
        splashUp = false;
        // Fade del splash (0.4 s) al terminar la carga.
        splash.animate().alpha(0f).setDuration(400)
                .withEndAction(() -> {
                    splash.setVisibility(View.GONE);
                    // Onboarding si aún no se completó el primer arranque o si no hay perfiles.
                    SharedPreferences prefs = getSharedPreferences("tvgo", MODE_PRIVATE);
                    boolean hasProfile = profiles != null && !profiles.list().isEmpty();
                    // Onboarding follows the splash on first run or with no profile.
                    if (!prefs.getBoolean("first_run_done", false) || !hasProfile) {
                        showOnboarding();
                    }
                })
                .start();
    }

    private void setSplash(int pct, String msg) {
        // Re-posts itself to the main thread when called from a worker, e.g. the category thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> setSplash(pct, msg));
            return;
        }
        // La barra solo avanza: nunca retrocede a un porcentaje menor.
        if (pct > splashPct) splashPct = pct;
        splashBar.setProgress(splashPct);
        splashMsg.setText(msg);
        // Reaching 100 ends the splash unless a channel start holds it; then it rests at 95 until
        // hideSplash runs from the first frame, a playback error or the 30 s watchdog.
        if (pct >= 100 && splashUp) {
            // Si el splash debe seguir retenido, se queda en 95 con "conectando" hasta que se libere.
            if (splashHold) {
                splashBar.setProgress(95);
                splashMsg.setText(R.string.live_connecting);
            } else {
                hideSplash();
            }
        }
    }

    private void ensureOnboardingViews() {
        if (onboardingOverlay != null) return;
        ViewStub stub = findViewById(R.id.onboarding_stub);
        if (stub != null) stub.inflate();
        onboardingOverlay = findViewById(R.id.onboarding);
        obTitle = findViewById(R.id.ob_title);
        obStep = findViewById(R.id.ob_step);
        obMsg = findViewById(R.id.ob_msg);
        obNext = findViewById(R.id.ob_next);
        obBack = findViewById(R.id.ob_back);
        obSkip = findViewById(R.id.ob_skip);
        obProfileName = findViewById(R.id.ob_profile_name);
        obProfileType = findViewById(R.id.ob_profile_type);
        obTypeAdult = findViewById(R.id.ob_type_adult);
        obTypeTeen = findViewById(R.id.ob_type_teen);
        obTypeKids = findViewById(R.id.ob_type_kids);
    }

    /**
     * Onboarding welcome: single overlay in 4 steps.
     */
    private void showOnboarding() {
        ensureOnboardingViews();
        onboardingStep = 0;
        // The default name is prefilled for the profile step.
        onboardingProfileName = getString(R.string.profile_default_name);
        // El audio queda mudo mientras el overlay está delante del video.
        engine.setMuted(true);
        onboardingOverlay.setVisibility(View.VISIBLE);
        onboardingOverlay.setAlpha(1f);
        onboardingOverlay.bringToFront();
        // Encerrar el foco en el overlay: la UI live y el catálogo de debajo no pueden recibirlo.
        if (liveUi instanceof ViewGroup)
            ((ViewGroup) liveUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (catalogUi instanceof ViewGroup)
            ((ViewGroup) catalogUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        updateOnboardingStep();
        obNext.setOnClickListener(v -> onboardingNext());
        obBack.setOnClickListener(v -> onboardingBack());
        obSkip.setOnClickListener(v -> skipOnboardingProfile());
        obTypeAdult.setOnClickListener(v -> { onboardingProfileType = 0; updateProfileTypeUI(); });
        obTypeKids.setOnClickListener(v -> { onboardingProfileType = 1; updateProfileTypeUI(); });
        // Only adult and kids are offered; the teen option is hidden.
        obTypeTeen.setVisibility(View.GONE);
        onboardingOverlay.setFocusable(true);
        onboardingOverlay.setFocusableInTouchMode(true);
        onboardingOverlay.requestFocus();
        // Keys reach OnboardingKeys through dispatchKeyEvent instead.
        onboardingOverlay.setOnKeyListener(null);
        // Focus the Next button after a short delay, once the overlay is laid out.
        obNext.postDelayed(() -> obNext.requestFocus(), 200);
    }

    private void updateOnboardingStep() {
        // Hide back button on first page; skip only visible during profile step.
        obBack.setVisibility(onboardingStep > 0 ? View.VISIBLE : View.GONE);
        obSkip.setVisibility(onboardingStep == 1 ? View.VISIBLE : View.GONE);
        switch (onboardingStep) {
            case 0:
                // ---- WELCOME ----
                obTitle.setText(getString(R.string.ob_title_welcome));
                obStep.setText(getString(R.string.ob_step_format, 1));
                obMsg.setText(getString(R.string.ob_msg_welcome));
                obProfileName.setVisibility(View.GONE);
                obProfileType.setVisibility(View.GONE);
                obNext.setText(getString(R.string.ob_btn_next));
                break;
            case 1:
                // ---- PROFILE ----
                obTitle.setText(getString(R.string.ob_title_profile));
                obStep.setText(getString(R.string.ob_step_format, 2));
                obMsg.setText(getString(R.string.ob_msg_profile));
                obProfileName.setVisibility(View.VISIBLE);
                // Selected so typing replaces the prefilled name.
                obProfileName.setText(onboardingProfileName);
                obProfileName.selectAll();
                obProfileType.setVisibility(View.VISIBLE);
                updateProfileTypeUI();
                obNext.setText(getString(R.string.ob_btn_next));
                obNext.requestFocus();
                break;
            case 2:
                // ---- NAV ----
                obTitle.setText(getString(R.string.ob_title_nav));
                obStep.setText(getString(R.string.ob_step_format, 3));
                obMsg.setText(getString(R.string.ob_msg_nav));
                obProfileName.setVisibility(View.GONE);
                obProfileType.setVisibility(View.GONE);
                obNext.setText(getString(R.string.ob_btn_next));
                break;
            case 3:
                // ---- READY ----
                obTitle.setText(getString(R.string.ob_title_ready));
                obStep.setText(getString(R.string.ob_step_format, 4));
                obMsg.setText(getString(R.string.ob_msg_ready));
                obProfileName.setVisibility(View.GONE);
                obProfileType.setVisibility(View.GONE);
                obNext.setText(getString(R.string.ob_btn_start));
                break;
        }
    }

    private void updateProfileTypeUI() {
        // The chosen type is painted in the accent colour, the other in white.
        obTypeAdult.setTextColor(onboardingProfileType == 0 ? 0xFFFFB020 : 0xFFFFFFFF);
        obTypeKids.setTextColor(onboardingProfileType == 1 ? 0xFFFFB020 : 0xFFFFFFFF);
    }

    private void onboardingNext() {
        if (onboardingStep == 1 && obProfileName != null) {
            String name = obProfileName.getText().toString().trim();
            // An empty name keeps the earlier one.
            if (!name.isEmpty()) onboardingProfileName = name;
        }
        if (onboardingStep < 3) {
            onboardingStep++;
            updateOnboardingStep();
        } else {
            finishOnboarding();
        }
    }

    private void skipOnboardingProfile() {
        // Skip resets to the default name and adult type, then moves on as Next does.
        onboardingProfileName = getString(R.string.profile_default_name);
        onboardingProfileType = 0;
        if (onboardingStep < 3) {
            onboardingStep++;
            updateOnboardingStep();
        } else {
            finishOnboarding();
        }
    }

    private void onboardingBack() {
        if (onboardingStep > 0) {
            onboardingStep--;
            updateOnboardingStep();
        }
    }

    private void finishOnboarding() {
        if (profiles != null) {
            // Wizard type 1 (kids) is stored as profile type 2; adult stays 0.
            int ptype = onboardingProfileType == 1 ? 2 : 0;
            // The new profile becomes active when add returns non-null; it is the last in the
            // list.
            if (profiles.add(onboardingProfileName, ptype) != null) {
                profiles.setActive(profiles.list().size() - 1);
            }
            // An adult first profile also gets a kids profile from ensureKidsProfile.
            if (ptype == 0) {
                profiles.ensureKidsProfile(getString(R.string.profile_kids_default));
            }
            paintAvatars();
        }

        getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).apply();

        if (liveUi instanceof ViewGroup) {
            ((ViewGroup) liveUi).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (catalogUi instanceof ViewGroup) {
            ((ViewGroup) catalogUi).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        // After the fade: sound back on, channels rebuilt under the new profile, then the resume
        // channel, the splash again when there are no channels yet, or Home.
        onboardingOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            onboardingOverlay.setVisibility(View.GONE);
            engine.setMuted(false);
            rebuildLive();
            if (!live.isEmpty() && !bootToHome) {
                tuneIndex(resumeIndex(), true);
            } else if (live.isEmpty() && !bootToHome) {
                // splashPct is reset so the bar can run again from 20.
                splashUp = true;
                splashPct = 0;
                setSplash(20, getString(R.string.splash_ready));
            } else if (bootToHome) {
                enterCatalog("Inicio");
            }
        }).start();

        // A kids profile gets its theme at once.
        if (profiles != null && profiles.isKids()) {
            applyKidsTheme(true);
        }
    }

    /** Opens the catalog overlay over the muted player. */
    void enterCatalog(String tab) {
        // The splash is dismissed even when the catalog is already open.
        hideSplash();
        if (catalogMode) { return; }
        catalogMode = true;
        catalogUi.animate().cancel();
        catalogUi.setVisibility(View.VISIBLE);

        // Fades in from 0 over 300 ms.
        catalogUi.setAlpha(0f);
        catalogUi.animate().alpha(1f).setDuration(300).withEndAction(
                () -> catalogUi.setVisibility(View.VISIBLE)).start();
        // The live UI, guide, loader and radio panel are hidden under the catalog.
        handler.removeCallbacks(hideUi);
        liveUi.animate().cancel();
        liveUi.setVisibility(View.GONE);
        if (guideOpen) setGuideOpen(false);
        liveLoad.setVisibility(View.GONE);
        radioPanel.setVisibility(View.GONE);
        radioEq.stopAnim();

        Profiles pv = profiles;
        // A kids profile is kept on the Kids tab.
        if (pv != null && pv.isKids() && !"Kids".equals(tab)) {
            tab = "Kids";
        }

        // The live stream keeps playing, muted, behind the catalog.
        engine.setMuted(true);

        // stop the hidden stream 3 minutes after the catalog opens; re-armed on every open
        if (catalogStop != null) handler.removeCallbacks(catalogStop);
        // Clears itself when it fires, so exitCatalog can tell whether the stream was stopped.
        catalogStop = () -> { engine.stop(); catalogStop = null; };
        // The muted stream is kept alive for three minutes.
        handler.postDelayed(catalogStop, KEEP_ALIVE_MS);
        liveLoad.setVisibility(View.GONE);

        showTab(tab);
        // Neighbouring tabs start loading in the background.
        preloadTabs();
    }

    /** Closes the overlay and returns to the live player. */
    private void exitCatalog() {

        // drop the kids theme unless the active profile is a kids one
        if (kidsMode) {
            // The kids theme stays only for a kids profile.
            Profiles pk = profiles;
            if (pk == null || !pk.isKids()) {
                applyKidsTheme(false);
            }
        }
        // activeTab empty marks the catalog as closed for late tab results and the preload.
        catalogMode = false; activeTab = "";
        if (preloadIdleRun != null) { handler.removeCallbacks(preloadIdleRun); preloadIdleRun = null; }
        banner.stopTicker();
        catalogUi.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction(()->{catalogUi.setVisibility(View.GONE);})
                .start();
        markTab("En vivo");
        poke();
        engine.setMuted(false);
        // The stop timer had not fired yet: cancel it, and if the stream is still
        // playing just unmute it instead of restarting playback.
        if (catalogStop != null) {
            handler.removeCallbacks(catalogStop); catalogStop = null;
            // Still playing muted: only the sound comes back, no restart.
            if (engine.isPlaying()) {
                banStatus.setText(R.string.live_status_live);
                refreshEpgRow();
                return;
            }
        }
        // Stream stopped or never started: it restarts, after a license refresh when they are
        // stale.
        if (current != null) {
            if (liveLicensesStale()) {
                refreshLiveLicenses(() -> {
                    if (!catalogMode && !vodMode && current != null) startPlayback(current);
                });
            } else {
                startPlayback(current);
            }
        }
    }

    /** Switch to a tab — cached instantly, fresh-fetched in background if needed. */
    private void showTab(String tab) {
        if (catalog == null) return;
        activeTab = tab;
        // back to the top for the new tab and forget the last focused card
        lastFocusedCard = null;
        // A new tab starts at the top.
        if (sections != null) sections.scrollToPosition(0);
        Profiles pk = profiles;
        // Kids theme for a kids profile or the Kids tab.
        boolean wantKids = (pk != null && pk.isKids()) || "Kids".equals(tab);
        applyKidsTheme(wantKids);
        markTab(tab);

        View cur = getCurrentFocus();
        // When focus is outside the catalog, the tab button gets it after layout.
        if (cur == null || !inView(cur, catalogUi)) {
            View target = null;
            switch (tab) {
                case "Pel\u00edculas": target = findViewById(R.id.tab_movies); break;
                case "Series": target = findViewById(R.id.tab_series); break;
                case "Anime": target = findViewById(R.id.tab_anime); break;
                case "Kids": target = findViewById(R.id.tab_kids); break;
                case "Inicio": target = findViewById(R.id.tab_home); break;
            }
            if (target != null) catalogUi.post(target::requestFocus);
        }

        Profiles pv = profiles;
        // Same key format as tabCache, e.g. "Anime_0" for profile index 0.
        String cacheKey = tab + "_" + (pv != null ? pv.activeIndex() : 0);
        List<Catalog.Section> cached = tabCache.get(cacheKey);
        // A cached tab shows at once from a copy, so the filters in applyTabSections do not change
        // the cached lists.
        if (cached != null) {
            applyTabSections(copySections(cached));
            return;
        }
        // req is compared below to drop results from tabs left meanwhile.
        final int req = ++tabReq;
        catEmpty.setVisibility(View.GONE);
        // A new adapter, or skeleton rows in the existing one while the data loads.
        if (catalogAdapter == null) {
            catalogAdapter = new SectionAdapter(new ArrayList<>(), this, true);
            sections.setAdapter(catalogAdapter);
        } else {
            // show skeleton placeholders while the rows load
            catalogAdapter.setSections(skeletonSections());
        }

        // fetch the rows off the main thread
        new Thread(() -> {
            // Marks a visible fetch so background preloads wait for it.
            setUserFetchActive(true);
            try {
                List<Catalog.Section> sections = fetchTabSections(tab);
                runOnUiThread(() -> {
                    // Dropped if another tab was requested or opened since.
                    if (req != tabReq || !tab.equals(activeTab)) return;
                    applyTabSections(sections);
                });
            } catch (Throwable e) {
                AppLog.w("TvGo", "tab fetch failed", e);
                runOnUiThread(() -> {
                    if (req != tabReq || !tab.equals(activeTab)) return;
                    // keep the last-seen content and say so instead of blanking the tab
                    List<Catalog.Section> last = tabCache.get(cacheKey);
                    // A failed fetch shows the cached rows with an offline note, else a failure
                    // message.
                    if (last != null && !last.isEmpty()) {
                        applyTabSections(copySections(last));
                        catEmpty.setText(getString(R.string.tab_saved_offline, tab));
                        catEmpty.setVisibility(View.VISIBLE);
                        return;
                    }
                    catEmpty.setText(getString(R.string.tab_load_failed, tab));
                    catEmpty.setVisibility(View.VISIBLE);
                });
            } finally {
                setUserFetchActive(false);
            }
        }, "tvgo-tab").start();
    }

    private void setUserFetchActive(boolean active) {
        synchronized (userFetchLock) {
            userFetchActive = active;
            userFetchLock.notifyAll();
        }
    }

    /** Waits up to 10 s for a visible tab fetch to finish, so background work does
     * not compete with it. */
    private void waitForUserFetch() {
        synchronized (userFetchLock) {
            long deadline = System.currentTimeMillis() + 10_000L;
            // Loops because wait can return early; returns at the 10 s deadline even if the fetch
            // still runs.
            while (userFetchActive) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) return;
                try { userFetchLock.wait(remaining); }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); return;
                }
            }
        }
    }

    /** Background fetch for any tab — returns internal Section objects. */
    private List<Catalog.Section> fetchTabSections(String tab) {
        final List<Catalog.Section> secList = new ArrayList<>();

        if ("Inicio".equals(tab)) {
            // live channels right now + Continue Watching + featured rows + Recommendations
            Catalog.Section hot = new Catalog.Section(getString(R.string.msg_live_now));
            List<Catalog.Item> snap = allLiveSnapshot();
            // Up to the first 12 live channels form the live-now row.
            for (int i = 0; i < snap.size() && i < 12; i++) hot.items.add(snap.get(i));
            if (!hot.items.isEmpty()) secList.add(hot);

            Catalog.Section cw = continueWatching("_featured");
            if (cw != null) secList.add(cw);
            // Home reads up to 8 rows from the featured column; rows that arrive late are appended
            // through lateShelfRow.
            loadColumnRows("_featured", secList, 8, lateShelf -> lateShelfRow(tab, secList, lateShelf));
            Catalog.Section recs = recommendations("_featured");
            if (recs != null) {
                // Recommendations go right after Continue Watching when it is the first row, else
                // first; late rows may be added to secList on the UI thread meanwhile (lateShelfRow)
                synchronized (secList) {
                    // E.g. with [Continue watching, A, B] the recommendations go to index 1; with
                    // a live-now row first they go to index 0.
                    int recAt = (secList.isEmpty() || !getString(R.string.section_continue_watching).equals(secList.get(0).title)) ? 0 : 1;
                    secList.add(Math.min(recAt, secList.size()), recs);
                }
            }
        } else {
            // one root column per tab
            String col = null;
            // Category tabs map to their root column through TAB_COLS; an unknown tab yields no
            // rows.
            for (String[] tab2col : TAB_COLS) if (tab2col[0].equals(tab)) col = tab2col[1];
            if (col != null) loadColumnRows(col, secList, 12, lateShelf -> lateShelfRow(tab, secList, lateShelf));
        }
        // cache only tabs that produced rows
        Profiles pc = profiles;
        String cacheKey = tab + "_" + (pc != null ? pc.activeIndex() : 0);
        // The same list object is cached, so rows appended later by lateShelfRow also land in the
        // cache.
        if (!secList.isEmpty()) {
            tabCache.put(cacheKey, secList);
        }
        // The index may have grown with this tab's rows.
        trimVodIndex();

        return secList;
    }

    private void lateShelfRow(String tab, List<Catalog.Section> target, Catalog.Section row) {
        // On the main thread the late row is filtered the same way as applyTabSections, appended,
        // and shown when that list is still on screen.
        runOnUiThread(() -> {
            Profiles pk = profiles;
            if (pk != null && pk.isKids()) {
                int[] kc = kidsColumnIds();
                row.items.removeIf(it -> it.isVod()
                        ? !Profiles.kidsVodOk(it, kc)
                        : !Profiles.kidsChannelOk(it.name));
            }
            if (!adultAllowed()) {
                row.items.removeIf(this::isAdult);
            }
            // Nothing left after filtering.
            if (row.items.isEmpty()) return;
            synchronized (target) { target.add(row); }
            Profiles cp = profiles;
            String ck = tab + "_" + (cp != null ? cp.activeIndex() : 0);
            // putIfAbsent caches the list when it had no rows before this late one.
            tabCache.putIfAbsent(ck, target);
            if (!tab.equals(activeTab)) return;
            // owns checks that the adapter still shows this exact list; a cached copy shown later
            // is a different list and is left alone.
            RecyclerView.Adapter a = sections.getAdapter();
            if (a instanceof SectionAdapter) {
                SectionAdapter sa = (SectionAdapter) a;
                // only append when the adapter still shows this list
                if (sa.owns(target)) {
                    sa.notifyLastAppended();
                    catEmpty.setVisibility(View.GONE);
                }
            }
        });
    }

    /** Pre-fetch home and the tab after the active one in the background, then arm the idle preload. */
    private void preloadTabs() {
        // One preload at a time, and only once the catalog exists.
        if (tabsPreloading || catalog == null) return;
        tabsPreloading = true;
        new Thread(() -> {
            // Home first
            Profiles ph = profiles;
            // Home first when not cached for this profile.
            if (!tabCache.containsKey("Inicio_" + (ph != null ? ph.activeIndex() : 0))) {
                try { fetchTabSections("Inicio"); } catch (Throwable e) { }
            }
            // then the tab after the active one
            for (int i = 0; i < TAB_COLS.length; i++) {
                // Then only the tab right after the active one in TAB_COLS; a kids profile skips
                // non-Kids tabs, e.g. active Series preloads Anime.
                if (!TAB_COLS[i][0].equals(activeTab)) continue;
                if (i + 1 >= TAB_COLS.length) continue;
                String tabName = TAB_COLS[i + 1][0];
                Profiles pp = profiles;
                if (pp != null && pp.isKids() && !"Kids".equals(tabName)) break;
                String ck = tabName + "_" + (pp != null ? pp.activeIndex() : 0);
                if (tabCache.containsKey(ck)) break;
                try { fetchTabSections(tabName); } catch (Throwable e) { }
                break;
            }
            // Cleared at the end so the next call can preload again.
            tabsPreloading = false;
        }, "tvgo-preload").start();
        // Armed on the main thread right away, while the preload thread runs.
        armIdlePreload();
    }

    /**
     * 6 s after the catalog opens, fetch every other uncached tab in the
     * background, each one waiting for any visible tab fetch first.
     */
    private void armIdlePreload() {
        if (preloadIdleRun != null) handler.removeCallbacks(preloadIdleRun);
        preloadIdleRun = () -> {
            preloadIdleRun = null;
            // Skipped when the catalog closed before the 6 s passed.
            if (!catalogMode) return;
            new Thread(() -> {
                for (int i = 0; i < TAB_COLS.length; i++) {
                    // Stops as soon as the catalog closes.
                    if (!catalogMode) return;
                    waitForUserFetch();
                    String tabName = TAB_COLS[i][0];
                    Profiles pp = profiles;
                    // Kids profiles preload only Kids; the active and cached tabs are skipped.
                    if (pp != null && pp.isKids() && !"Kids".equals(tabName)) continue;
                    if (tabName.equals(activeTab)) continue;
                    String ck = tabName + "_" + (pp != null ? pp.activeIndex() : 0);
                    if (tabCache.containsKey(ck)) continue;
                    try { fetchTabSections(tabName); } catch (Throwable e) { }
                }
            }, "tvgo-preload-idle").start();
        };
        handler.postDelayed(preloadIdleRun, 6_000L);
    }

    /**
     * Loads up to maxRows shelf rows of a root column into out. The rows are
     * fetched on a small pool; rows that are not ready after the short waits
     * are handed to onLate once they arrive.
     */
    private void loadColumnRows(String col, List<Catalog.Section> out,
                                int maxRows, Consumer<Catalog.Section> onLate) {
        // No root column for this key: no rows.
        int rootId = engine.getPortal().rootColumnId(col);
        if (rootId <= 0) return;
        // Remembered so continueWatching can filter by the tab's column.
        rootCols.put(col, rootId);
        JsonArray rows = engine.getPortal().fetchVodRows(rootId);
        if (rows == null) return;
        List<JsonObject> rowList = new ArrayList<>();
        for (JsonElement rowEl : rows) {
            // At most maxRows rows, keeping only those with a positive id.
            if (rowList.size() >= maxRows) break;
            JsonObject rowObj = rowEl.getAsJsonObject();
            if (!rowObj.has("id") || rowObj.get("id").isJsonNull()
                    || rowObj.get("id").getAsInt() <= 0) continue;
            rowList.add(rowObj);
        }
        // ordered slots keep the row order whatever finishes first
        int n = rowList.size();
        // Each task writes its own slot, so the output follows the portal order whatever finishes
        // first.
        final Catalog.Section[] slots = new Catalog.Section[n];
        CountDownLatch allRows = new CountDownLatch(rowList.size());
        // Waits here, before the row pool starts, so a preload does not compete with a tab fetch
        // the user is watching (the tab fetch itself, on "tvgo-tab", does not wait for itself).
        if (!"tvgo-tab".equals(Thread.currentThread().getName())) waitForUserFetch();
        // early opens once up to three rows, at least one, have finished or failed.
        CountDownLatch early = new CountDownLatch(
                Math.min(3, Math.max(1, rowList.size())));
        // A new pool per call; shutdown below lets submitted rows finish.
        ExecutorService rowPool =
                Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "tvgo-tab-row");
            t.setDaemon(true);
            return t;
        });
        for (int r = 0; r < rowList.size(); r++) {
            final JsonObject rowObj = rowList.get(r);
            final int slot = r;
            rowPool.submit(new SectionLoadTask(this, rowObj, rootId, slots, slot, allRows, early));
        }
        // Waits up to 1.1 s for the first rows.
        try { early.await(FIRST_PAINT_MS, TimeUnit.MILLISECONDS); }
        catch (Throwable ignored) { }
        // if no row has finished yet, give them a little longer
        if (!rowList.isEmpty() && allRows.getCount() >= rowList.size()) {
            // Up to 2.5 s more, only when not one row has finished yet.
            try { allRows.await(2500, TimeUnit.MILLISECONDS); }
            catch (Throwable ignored) { }
        }
        // Rows finished so far go out in order.
        for (Catalog.Section s : slots) if (s != null) out.add(s);
        // hand the rows that finish later to onLate
        if (allRows.getCount() > 0) {
            // A watcher waits up to 30 s for the rest, then hands each finished slot not already
            // in out to onLate.
            new Thread(() -> {
                try { allRows.await(30, TimeUnit.SECONDS); }
                catch (Throwable ignored) { }
                for (Catalog.Section s : slots) {
                    if (s != null && !out.contains(s) && onLate != null) onLate.accept(s);
                }
            }, "tvgo-late").start();
        }
        rowPool.shutdown();
    }

    /** One shelf row of loadColumnRows, run on its row pool by SectionLoadTask. */
    void loadShelfRow(JsonObject rowObj, int rootId, Catalog.Section[] slots,
                      int slot, CountDownLatch allRows, CountDownLatch early) {
        try {
            // First page of this row's shelf.
            int cid = rowObj.get("id").getAsInt();
            JsonObject shelf =
                    engine.getPortal().fetchShelfData(cid, SHELF_PAGE, 1);
            JsonArray assets =
                    shelf == null ? null : shelf.getAsJsonArray("assetList");
            // An empty shelf leaves the slot null, so the row is not shown.
            if (assets == null || assets.size() == 0) return;
            Catalog.Section section = new Catalog.Section(
                rowObj.has("name") && !rowObj.get("name").isJsonNull()
                        ? rowObj.get("name").getAsString() : "");
            // shelf paging identity
            section.shelfColId = cid;
            section.shelfParent = rootId;
            section.shelfPage = 1;
            try {
                if (shelf.has("assetListTotalSize")
                        && !shelf.get("assetListTotalSize").isJsonNull()) {
                    section.shelfTotal = shelf.get("assetListTotalSize").getAsInt();
                }
            } catch (Throwable ignored) { }
            try {
                for (int i = 0; i < assets.size(); i++) {
                    if (!assets.get(i).isJsonObject()) continue;
                    Catalog.Item vi = Catalog.vodItem(assets.get(i).getAsJsonObject(), rootId);
                    if (vi.code.isEmpty()) continue;
                    // shelfCodes drops duplicates within the row; vodIndex keeps the first item
                    // seen for a code.
                    if (!section.shelfCodes.add(vi.code)) continue;
                    vodIndex.putIfAbsent(vi.code, vi);
                    section.items.add(vi);
                }
            } catch (Throwable ignored) { }
            // A row with no valid items leaves its slot empty.
            if (!section.items.isEmpty()) slots[slot] = section;
        } finally {
            // Counted down in finally, so failures also release the waits in loadColumnRows.
            allRows.countDown();
            early.countDown();
        }
    }

    /**
     * Carga la siguiente página de un shelf de catálogo. De a una a la vez (sec.shelfLoading).
     * Los items nuevos pasan por el mismo filtro kids/adultos de la carga inicial y dedup por
     * code, y se notifican al card adapter.
     */
    public void loadShelfMore(final Catalog.Section sec, final SectionAdapter.CardAdapter card) {
        // Stops when a page is loading, the row is not a shelf, or everything is in; e.g.
        // shelfTotal 130 with 120 items still loads the next page.
        if (sec == null || sec.shelfColId <= 0 || sec.shelfLoading) return;
        if (sec.shelfTotal >= 0 && sec.items.size() >= sec.shelfTotal) return; // ya traje todo
        // Set before the thread starts, so a second scroll request returns at once.
        sec.shelfLoading = true;
        new Thread(() -> {
            List<Catalog.Item> added = new ArrayList<>();
            try {
                // Asks for the page after the last one loaded.
                JsonObject r =
                        engine.getPortal().fetchShelfData(sec.shelfColId, SHELF_PAGE, sec.shelfPage + 1);
                JsonArray al = r == null ? null : r.getAsJsonArray("assetList");
                if (al == null || al.size() == 0) {
                    sec.shelfTotal = sec.items.size(); // sin más: fijo el total = lo traído
                } else {
                    sec.shelfPage++;
                    for (int i = 0; i < al.size(); i++) {
                        if (!al.get(i).isJsonObject()) continue;
                        Catalog.Item it = Catalog.vodItem(al.get(i).getAsJsonObject(), sec.shelfParent);
                        if (it.code.isEmpty() || !sec.shelfCodes.add(it.code)) continue; // sin code o dup
                        vodIndex.putIfAbsent(it.code, it);
                        added.add(it);
                    }
                }
            } catch (Throwable ignore) { }
            // Cleared before the UI step, so the next scroll can ask again.
            sec.shelfLoading = false;
            if (added.isEmpty()) return;
            runOnUiThread(() -> {
                // The same kids and adult filters as the first load.
                if (profiles != null && profiles.isKids()) {
                    int[] kk = kidsColumnIds();
                    added.removeIf(it -> it.isVod()
                            ? !Profiles.kidsVodOk(it, kk) : !Profiles.kidsChannelOk(it.name));
                }
                if (!adultAllowed()) added.removeIf(this::isAdult);
                if (added.isEmpty()) return;
                // Inserted after the current end; the card adapter is told only if it still shows
                // this section.
                int pos = sec.items.size();
                sec.items.addAll(added);
                if (card != null && card.sec == sec) {
                    card.notifyItemRangeInserted(pos, added.size());
                }
                refreshShelfCount(sec);
            });
        }, "tvgo-shelf").start();
    }

    /** Actualiza el conteo del shelf en el header de su sección. */
    private void refreshShelfCount(Catalog.Section sec) {
        if (sections == null) return;
        RecyclerView.Adapter<?> a = sections.getAdapter();
        if (!(a instanceof SectionAdapter)) return;
        ((SectionAdapter) a).refreshCount(sec, sections);
    }

    /** Sección "Continuar viendo": los vod/series con progreso guardado (>0s), más recientes
     *  primero y uno por serie. Con la clave de un tab de categoría solo entran los de su
     *  columna raíz. Vacía → null. */
    private Catalog.Section continueWatching(String tabCol) {
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        // Continue-watching codes live in the per-profile set under the milista key plus "_cw".
        Set<String> set = p.getStringSet(pk("milista") + "_cw", null);
        if (set == null || set.isEmpty()) return null;
        // Filtro por tab: "_featured" o una columna desconocida muestran todo.
        Integer wantColBox = tabCol == null || "_featured".equals(tabCol) ? null : rootCols.get(tabCol);
        int wantCol = wantColBox == null ? -1 : wantColBox;
        Catalog.Section sec = new Catalog.Section(getString(R.string.section_continue_watching));
        // Copia: no se itera el set vivo de SharedPreferences.
        List<String> codes = new ArrayList<>(set);
        Map<String, Long> ts = new HashMap<>();
        for (String code : codes) ts.put(code, cwMetaTs(code)); // 1 lectura/code, no por comparación
        codes.sort((a, b) -> Long.compare(ts.get(b), ts.get(a)));       // más reciente primero
        // Dedup por serie: queda el episodio más reciente de cada una.
        Set<String> seenSeries = new HashSet<>();
        for (String code : codes) {
            Catalog.Item it = vodIndex.get(code);
            if (it == null) it = cwMetaItem(code);   // entre sesiones: viene de la meta guardada
            // Items without saved progress are left out.
            if (it == null || progressSec(code) <= 0) continue;
            // A positive wantCol filters by column, e.g. the Series tab keeps items whose columnId
            // equals the Series root column.
            if (wantCol > 0 && it.columnId != wantCol) continue;
            String key = code;
            String sk = VodFormat.seriesKey(it.name);
            if (sk != null && !sk.isEmpty()) key = sk;
            // Codes are sorted newest first, so the episode kept for a series is the most recent
            // one.
            if (!seenSeries.add(key)) continue;
            sec.items.add(it);
        }
        return sec.items.isEmpty() ? null : sec;
    }

    /** Sección "Recomendado": cruza los programType (género) de "Continuar viendo" y de lo
     *  visto en la sesión con el catálogo cacheado (vodIndex) y sugiere hasta 12 títulos del
     *  mismo género que no estén ya en curso. Sin historial → null. */
    private Catalog.Section recommendations(String tabCol) {
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> cw = p.getStringSet(pk("milista") + "_cw", null);
        Set<String> genres = new HashSet<>();
        if (cw != null) {                                   // tus "Continuar viendo"
            for (String code : cw) {
                Catalog.Item it = vodIndex.get(code);
                if (it == null) it = cwMetaItem(code);
                if (it != null && it.programType != null && !it.programType.isEmpty())
                    genres.add(it.programType);
            }
        }
        // recents holds channel codes, so this adds genres only for codes also present in
        // vodIndex.
        for (String code : recents) {                       // historial reciente de la sesión
            Catalog.Item it = vodIndex.get(code);
            if (it != null && it.programType != null && !it.programType.isEmpty())
                genres.add(it.programType);
        }
        if (genres.isEmpty()) return null;                  // sin historial → sin recomendación
        Catalog.Section sec = new Catalog.Section(getString(R.string.section_recommended));
        Set<String> taken = new HashSet<>();
        // Walks vodIndex in its map order and stops at 12 titles.
        for (Catalog.Item v : vodIndex.values()) {
            if (!v.isVod() || v.programType == null || v.programType.isEmpty()) continue;
            if (!genres.contains(v.programType)) continue;     // mismo género que tu historial
            if (taken.contains(v.code)) continue;
            if (cw != null && cw.contains(v.code)) continue;   // ya lo tenés en seguir viendo
            taken.add(v.code);
            sec.items.add(v);
            if (sec.items.size() >= 12) break;
        }
        return sec.items.isEmpty() ? null : sec;
    }

    /** Meta persistida de un "Continuar viendo": ts para ordenar más-reciente-primero. */
    private long cwMetaTs(String code) {
        // Missing or unreadable meta gives 0, which sorts as oldest.
        try {
            SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
            String raw = p.getString(pk("cw_meta_" + code), null);
            return raw == null ? 0L : new JSONObject(raw).optLong("ts");
        } catch (Throwable ignore) { return 0L; }
    }

    /** Rearma un item desde su meta persistida; null si no hay meta o no tiene nombre. */
    private Catalog.Item cwMetaItem(String code) {
        try {
            SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
            String raw = p.getString(pk("cw_meta_" + code), null);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            String type = o.optString("k");
            // The kind defaults to vod when the meta has none.
            Catalog.Item it = new Catalog.Item(code, o.optString("n"), "", type.isEmpty() ? "vod" : type, "", o.optString("i"));
            it.backdrop = o.optString("b");
            it.columnId = o.optInt("c");
            it.vodType  = o.optString("t");
            it.programType = o.optString("p");
            it.volumnCount = o.optInt("v");
            it.season      = o.optInt("s");
            // Marca que el item sale de la meta guardada y no de una respuesta del portal.
            it.fromMeta = true;
            // A nameless meta yields null, so callers skip it.
            return it.name.isEmpty() ? null : it;
        } catch (Throwable ignore) { return null; }
    }

    /** Copia defensiva para el catálogo: secciones cacheadas -> secciones vivas. */
    private static List<Catalog.Section> copySections(List<Catalog.Section> src) {
        // New Section objects with copied item lists, so removing items from the copy leaves the
        // cache as it was; only the title and items carry over.
        List<Catalog.Section> out = new ArrayList<>();
        if (src == null) return out;
        for (Catalog.Section s : src) {
            if (s == null) continue;
            Catalog.Section ns = new Catalog.Section(s.title);
            ns.items.addAll(s.items);
            out.add(ns);
        }
        return out;
    }

    /** Secciones ya cargadas -> catálogo: filtros kids/adultos + "Continuar viendo" + banner +
     *  vodIndex + SectionAdapter + foco. */
    private void applyTabSections(List<Catalog.Section> secs) {
        // Perfil kids: vod solo de columnas kids, canales por nombre; secciones vacías afuera.
        if (profiles != null && profiles.isKids()) {
            // Kids profiles keep on-demand items from kids columns and channels passing the name
            // check; empty sections go.
            int[] kidCols = kidsColumnIds();
            for (Catalog.Section s : secs) {
                s.items.removeIf(it -> it.isVod()
                        ?   !Profiles.kidsVodOk(it, kidCols) : !Profiles.kidsChannelOk(it.name));
            }
            secs.removeIf(s -> s.items.isEmpty());
        }
        // Without adult access, adult items and sections left empty are removed.
        if (!adultAllowed()) {
            for (Catalog.Section s : secs) s.items.removeIf(this::isAdult);
            secs.removeIf(s -> s.items.isEmpty());
        }
        // "Continuar viendo" se recalcula abajo para el tab activo.
        secs.removeIf(s -> getString(R.string.section_continue_watching).equals(s.title));
        // Home and unknown tabs use the featured key, which has no column filter.
        String tabCol = "_featured";
        for (String[] tc : TAB_COLS) {
            if (tc[0].equals(activeTab)) tabCol = tc[1];
        }
        Catalog.Section cw = continueWatching(tabCol);
        if (cw != null) {
            int cwAt = !secs.isEmpty() && getString(R.string.msg_live_now).equals(secs.get(0).title)
                    ? 1 : 0; // después de la sección en vivo si encabeza
            secs.add(cwAt, cw);
        }
        // Mensaje centrado por tab en vez del hueco vacío.
        catEmpty.setText(getString(R.string.tab_empty, activeTab));
        catEmpty.setVisibility(secs.isEmpty() ? View.VISIBLE : View.GONE);
        banner.build(secs);
        // Every on-demand item on screen is indexed for lookups by code.
        for (Catalog.Section s : secs) {
            for (Catalog.Item it : s.items) {
                if (it.isVod() && !it.code.isEmpty()) vodIndex.putIfAbsent(it.code, it);
            }
        }
        if (catalogAdapter == null) {
            catalogAdapter = new SectionAdapter(secs, this);
            sections.setAdapter(catalogAdapter);
        } else {
            catalogAdapter.setSections(secs);
        }
        // A remembered card gets focus back; otherwise the list returns to the top.
        if (lastFocusedCard != null) {
            restoreCardFocus();
        } else {
            sections.post(() -> {
                RecyclerView rv = sections;
                if (rv != null) rv.scrollToPosition(0);
            });
        }
    }

    /** Vuelve el foco a la última card enfocada (por tag). No-op si nunca hubo. */
    private void restoreCardFocus() {
        // Searches the laid-out card rows for a view tagged with the code; cards scrolled out of
        // view are not found.
        final String card = lastFocusedCard;
        if (card == null || sections == null) return;
        sections.post(() -> {
            int n = sections.getChildCount();
            for (int i = 0; i < n; i++) {
                View row = sections.getChildAt(i);
                if (!(row instanceof ViewGroup)) continue;
                RecyclerView cards = row.findViewById(R.id.section_row);
                if (cards == null) continue;
                for (int c = 0; c < cards.getChildCount(); c++) {
                    View v = cards.getChildAt(c);
                    if (card.equals(v.getTag())) { v.requestFocus(); return; }
                }
            }
        });
    }

    /** 3 secciones × 10 skeletons: pinta el catálogo apenas toca un tab, sin esperar la API. */
    private List<Catalog.Section> skeletonSections() {
        // Placeholders shown while a tab loads.
        List<Catalog.Section> out = new ArrayList<>();
        for (String title : new String[] { "", "", "" }) {
            Catalog.Section s = new Catalog.Section(title);
            for (int i = 0; i < 10; i++) {
                Catalog.Item it = new Catalog.Item("", "", "", "vod", "");
                // skeleton marks an item the adapter draws as a placeholder.
                it.skeleton = true;
                s.items.add(it);
            }
            out.add(s);
        }
        return out;
    }

    /** IDs de las columnas kids del caché; sin caché, vacío. */
    int[] kidsColumnIds() {
        int[] c = kidsColsCache;
        if (c != null) return c;
        return new int[0];
    }

    /** Busca en segundo plano la columna raíz kids y la guarda en kidsColsCache. */
    private void warmKidsColumns() {
        new Thread(() -> {
            try {
                // Only the kids root column is cached, as a one-element array; until it returns,
                // kidsColumnIds is empty.
                int kid = engine.getPortal().rootColumnId("_kids");
                kidsColsCache = new int[] { kid };
            } catch (Throwable ignore) { }
        }, "tvgo-kidscols").start();
    }

    public List<Catalog.Item> getBannerItems() {
        return banner.items();
    }

    public void bindBannerView(View root) {
        banner.bind(root);
    }

    /** Deja el catálogo sin secciones, creando el adapter si todavía no existe. */
    private void ensureCatalogAdapter() {
        // Creates the adapter if needed, otherwise empties its sections.
        if (catalogAdapter == null) {
            catalogAdapter = new SectionAdapter(new ArrayList<>(), this, true);
            sections.setAdapter(catalogAdapter);
        } else {
            catalogAdapter.setSections(new ArrayList<>());
        }
    }

    /** Infla el stub del reproductor VoD una sola vez y enlaza sus vistas. */
    private void ensureVodViews() {
        // Inflated once; vodUi is non-null afterwards.
        if (vodUi != null) return;
        ViewStub stub = findViewById(R.id.vod_stub);
        if (stub != null) stub.inflate();
        bindVodViews();
    }

    void openVodSheet(Catalog.Item item) {
        ensureVodViews();
        if (vodSheet != null) vodSheet.open(item);
    }

    private void closeVodSheet() {
        if (vodSheet != null) vodSheet.close();
    }

    private void paintMiLista() {
        if (vodSheet != null) vodSheet.paintFavorite();
    }

    private void openTrackPopup() {
        if (trackPanel != null) trackPanel.open();
    }

    private void bindVodViews() {
        // The sheet and the track panel bind their own views from the inflated stub first.
        if (vodSheet != null) vodSheet.bind();
        if (trackPanel != null) trackPanel.bind();
        vodSeekVeil = findViewById(R.id.vod_seek_veil);
        vodCurtain = findViewById(R.id.vod_curtain);
        vpRestart = findViewById(R.id.vp_restart);
        vpRestartLbl = findViewById(R.id.vp_restart_lbl);
        vodUi = findViewById(R.id.vod_ui);
        vpTitle = findViewById(R.id.vp_title);
        vpEp = findViewById(R.id.vp_ep);
        vpPos = findViewById(R.id.vp_pos);
        vpDur = findViewById(R.id.vp_dur);
        vpSeek = findViewById(R.id.vp_seek);
        vpNext = findViewById(R.id.vp_next);
        vpPause = findViewById(R.id.vp_pause);
        vpDownHint = findViewById(R.id.vp_down_hint);
        trackSubPreview = findViewById(R.id.track_sub_preview);
        vpPause.setOnClickListener(v -> vodToggle());
        findViewById(R.id.vp_back).setOnClickListener(v -> closeVodPlayer());
        vpRestart.setOnFocusChangeListener((v, hasFocus) ->
                vpRestartLbl.setVisibility(hasFocus ? View.VISIBLE : View.GONE));
        // Reiniciar: al inicio y sin progreso guardado.
        vpRestart.setOnClickListener(v -> {
            // Restart seeks to 0 and wipes the saved progress of the episode, or of the item when
            // no episode plays.
            engine.seekToMs(0L);
            String code;
            if (vodEpId.isEmpty()) {
                Catalog.Item item = vodItem;
                code = item == null ? "" : item.code;
            } else {
                code = vodEpId;
            }
            clearProgress(code);
            pokeVod();
        });
        vpNext.setOnClickListener(v -> playNextEpisode());
        vpUpnext = findViewById(R.id.vp_upnext);
        vpUpnextTitle = findViewById(R.id.vp_upnext_title);
        vpUpnextSub = findViewById(R.id.vp_upnext_sub);
        vpUpnextBar = findViewById(R.id.vp_upnext_bar);
        // A manual retry resets the automatic count and cancels a pending automatic retry.
        findViewById(R.id.vod_retry).setOnClickListener(v -> {
            vodAutoN = 0;
            vodError.setVisibility(View.GONE);
            handler.removeCallbacks(vodAutoRun);
            playVod0(vodItem, vodEpId, vodEpTitle, vodEpNum);
        });
        findViewById(R.id.vod_quit).setOnClickListener(v -> closeVodPlayer());
        // La barra va de 0 a 1000 (milésimas de la duración).
        vpSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the labels; e.g. progress 250 of a 40-minute video
                // (2,400,000 ms) shows 10:00 and -30:00.
                if (!fromUser) return;
                long dur = engine.durationMs();
                if (dur > 0L) {
                    long pos = progress * dur / 1000L;
                    vpPos.setText(fmtTime(pos));
                    vpDur.setText("-" + fmtTime(dur - pos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeks once on release, to the same thousandth, behind the seek veil.
                long dur = engine.durationMs();
                if (dur > 0L) {
                    armSeekVeil();
                    engine.seekToMs(dur * bar.getProgress() / 1000L);
                }
                seeking = false;
            }
        });
        // Flechas izquierda/derecha: saltos de 5 s.
        vpSeek.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down left and right are taken; others fall through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { vodSeek(-5); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { vodSeek(5); return true; }
            return false;
        });
        vodLoading = findViewById(R.id.vod_loading);
        vodLoadingTxt = findViewById(R.id.vod_loading_txt);
        vodError = findViewById(R.id.vod_error);
        vodErrorMsg = findViewById(R.id.vod_error_msg);
    }

    /** Busca en el portal el título del item, guarda la meta del primer resultado que coincide
     *  y abre su ficha. Sin título o sin coincidencia avisa con un tip. */
    private void resolveMetaAndOpen(Catalog.Item orig) {
        // A blank title cannot be searched.
        String title = orig.name == null ? "" : orig.name.trim();
        if (title.isEmpty()) {
            tip(getString(R.string.msg_title_unavailable));
            return;
        }
        tip(getString(R.string.msg_searching_title, title));
        new Thread(() -> {
            Catalog.Item found = null;
            try {
                // One portal search by title; matching runs on this thread.
                JsonArray groups = engine.getPortal().fetchSearch(title);
                if (groups != null) {
                    // Labelled loop, so the first match ends both loops.
                    search:
                    for (JsonElement g : groups) {
                        if (!g.isJsonObject()) continue;
                        JsonObject group = g.getAsJsonObject();
                        JsonArray items = group.has("itemList") && group.get("itemList").isJsonArray()
                                ? group.getAsJsonArray("itemList") : null;
                        if (items == null) continue;
                        String programType = group.has("programType") && !group.get("programType").isJsonNull()
                                ? group.get("programType").getAsString() : "";
                        for (int i = 0; i < items.size(); i++) {
                            if (!items.get(i).isJsonObject()) continue;
                            Catalog.Item cand = Catalog.vodItem(items.get(i).getAsJsonObject(), 0);
                            // The first item whose normalized title matches wins, and its column
                            // is guessed from the group's programType.
                            if (cand != null && !cand.code.isEmpty() && sameTitle(cand.name, title)) {
                                cand.columnId = guessColumnFor(programType);
                                found = cand;
                                break search;
                            }
                        }
                    }
                }
            } catch (Throwable ignore) { }
            final Catalog.Item match = found;
            runOnUiThread(() -> {
                if (match == null) {
                    tip(getString(R.string.msg_title_unavailable));
                    return;
                }
                // Keeps the season of the item that was opened.
                match.season = orig.season;
                // Saved as continue-watching meta so cwMetaItem can rebuild the item later.
                JSONObject o = new JSONObject();
                try {
                    o.put("n", VodFormat.cleanTitle(match.name));
                    o.put("i", match.img);
                    o.put("b", match.backdrop);
                    o.put("c", match.columnId);
                    o.put("t", match.vodType == null ? "" : match.vodType);
                    o.put("p", match.programType != null ? match.programType : "");
                    o.put("v", match.volumnCount);
                    o.put("s", match.season);
                    o.put("ts", System.currentTimeMillis());
                    getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                            .putString(pk("cw_meta_" + match.code), o.toString()).apply();
                } catch (Throwable ignore) { }
                openVodSheet(match);
            });
        }, "tvgo-resolve").start();
    }

    /** Títulos iguales, o uno prefijo del otro, tras normalizar; vacío nunca coincide. */
    private static boolean sameTitle(String a, String b) {
        String na = normTitle(a);
        String nb = normTitle(b);
        // A prefix counts as a match in both directions, so "Dune" matches "Dune Part Two"; an
        // empty side (a title of symbols only) matches nothing.
        return !na.isEmpty() && !nb.isEmpty() && (na.equals(nb) || na.startsWith(nb) || nb.startsWith(na));
    }

    // Título sin acentos, en minúsculas y reducido a letras/dígitos separados por espacios.
    private static String normTitle(String s) {
        if (s == null) return "";
        // E.g. "Amélie: Part 2!" becomes "amelie part 2": NFD splits the accent off, the marks are
        // removed, text is lower-cased and runs of other characters become single spaces.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return n.replaceAll("[^a-z0-9]+", " ").trim();
    }

    // Columna raíz del portal según el texto de categoría; 0 si no se puede resolver.
    private int guessColumnFor(String cat) {
        try {
            // Anime first, then series or teleplay; anything else is treated as movies.
            String c = cat == null ? "" : cat.toLowerCase(Locale.ROOT);
            if (c.contains("anime")) return engine.getPortal().rootColumnId("_anime");
            if (c.contains("serie") || c.contains("teleplay")) return engine.getPortal().rootColumnId("_series");
            return engine.getPortal().rootColumnId("_movies");
        } catch (Throwable ignored) { return 0; }
    }

    // Copia del item con otro nombre; si no trae temporada se deduce del nombre original.
    static Catalog.Item renamedCopy(Catalog.Item i, String name) {
        // Copies the fields one by one into a new item with the new name.
        Catalog.Item x = new Catalog.Item(i.code, name, i.desc, i.kind, i.media, i.img, i.number);
        x.epgCode = i.epgCode; x.alts = i.alts; x.vodType = i.vodType; x.columnId = i.columnId;
        x.restricted = i.restricted; x.radio = i.radio; x.radioMeta = i.radioMeta;
        x.backdrop = i.backdrop; x.score = i.score; x.year = i.year; x.genre = i.genre;
        x.programType = i.programType; x.actors = i.actors; x.director = i.director;
        x.volumnCount = i.volumnCount; x.durationStr = i.durationStr;
        x.episodes = i.episodes; x.seriesId = i.seriesId; x.episodeNum = i.episodeNum;
        // A season from the item, else one parsed from its name.
        x.season = i.season>0 ? i.season : VodFormat.seasonNum(i.name);
        return x;
    }

    // Reproduce desde el inicio: borra el progreso guardado del episodio a reanudar y del item.
    private void playFromBeginning() {
        // Clears the resume episode's progress and the item's, then plays the item from the start
        // with no episode.
        Catalog.Item it = sheetItem; if (it == null) return;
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
        // My List uses the same per-profile favs set as channel favourites.
        Set<String> fa = getFavs();
        // Without an active profile the change stays local and nothing is sent to the server.
        String pid = (profiles != null && profiles.active() != null) ? profiles.active().id : null;
        if (fa.contains(sheetItem.code)) {
            fa.remove(sheetItem.code);
            tip(getString(R.string.msg_removed_from_my_list));
            if (pid != null) ApiClient.get(this).removeFavorite(pid, "vod", sheetItem.code);
        } else {
            fa.add(sheetItem.code);
            tip(getString(R.string.msg_added_to_my_list));
            if (pid != null) ApiClient.get(this).addFavorite(pid, "vod", sheetItem.code);
        }
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putStringSet(pk("favs"), fa).apply();
        favsCache = new HashSet<>(fa);
        paintMiLista();
    }
    private void playFromSheet(String contentId, String eName, int eNum) {
        // Closes the sheet before playing; closeVodPlayer can reopen it since sheetItem stays set.
        Catalog.Item it = sheetItem; if (it == null) return;
        closeVodSheet();
        playVod0(it, contentId, eName, eNum);
    }
    private void playVod(Catalog.Item it) {
        // A blocking subscription stops here, before any screen changes.
        if (subscriptionBlocks()) return;
        // A series with a resume episode starts that episode with its contentId, name and
        // seriesNumber.
        int ri = episodeStrip.resumeIndex(it);
        if (ri >= 0 && it.episodes != null) {
            JSONObject ep = it.episodes.optJSONObject(ri);
            if (ep != null) { playVod0(it, ep.optString("contentId"), ep.optString("name"), ep.optInt("seriesNumber")); return; }
        }
        playVod0(it, null, "", 0);
    }
    private void playVod0(Catalog.Item it, String contentId, String epTitle, int epNum) {
        // Boots the engine if it is not yet running.
        engineController.ensureBooted("vod");
        ensureVodViews(); vodMode = true; vodItem = it;
        vodEps = it.episodes;
        // Si una serie llega sin episodios, se piden en segundo plano y se guardan en el item.
        if (vodEps == null && VodFormat.isSeriesItem(it)) {
            new Thread(() -> {
                try {
                    // Fetched in the background; the player starts without waiting.
                    JsonObject full = engine.getPortal().fetchItemDetail(it.code, it.vodType);
                    JSONArray eps = (full != null && full.has("simpleProgramList") && full.get("simpleProgramList").isJsonArray())
                            ? VodFormat.sortedEps(new JSONArray(full.getAsJsonArray("simpleProgramList").toString())) : null;
                    // Stored on the item whether or not it is still the one playing.
                    it.episodes = eps;
                    // Episodes are always stored on the item, but only become the active list if
                    // the user is still playing this same item when the request finishes (checked
                    // on the UI thread, where vodItem and vodEps change).
                    if (eps != null) runOnUiThread(() -> { if (vodItem == it) vodEps = eps; });
                } catch (Throwable ignored) {}
            }, "tvgo-eps").start();
        }
        // Null ids and titles become empty strings.
        vodEpId = contentId == null ? "" : contentId; vodEpNum = epNum; vodEpTitle = epTitle == null ? "" : epTitle;
        // Cortina con el backdrop del item mientras arranca el player.
        ImageView cImg = findViewById(R.id.vod_curtain_img);
        // The backdrop loads at 48 px as a blurred-looking curtain behind the loader.
        if (!it.backdrop.isEmpty()) Glide.with(cImg).load(it.backdrop).override(48).centerCrop().into(cImg);
        else { Glide.with(cImg).clear(cImg); cImg.setImageDrawable(null); }
        curtainView().setVisibility(View.VISIBLE);
        // Live, guide, radio and catalog screens are hidden behind the player.
        liveUi.animate().cancel(); liveUi.setAlpha(0f); liveUi.setVisibility(View.GONE);
        if (guideOpen) setGuideOpen(false); if (guide != null) guide.setVisibility(View.GONE); liveLoad.setVisibility(View.GONE); radioPanel.setVisibility(View.GONE);
        radioEq.stopAnim();
        catalogUi.setVisibility(View.GONE);
        vodUi.animate().cancel(); vodUi.setVisibility(View.VISIBLE); vodUi.setAlpha(0f);
        vodUi.animate().alpha(1f).setDuration(250).withEndAction(()->vodUi.setVisibility(View.VISIBLE)).start();
        // Auto-hide armed 8 s out; the pause icon is hidden.
        handler.postDelayed(hideVod, VOD_HIDE_MS); vodPaused = false; vpPause.setVisibility(View.GONE);
        vpTitle.setText(it.name);
        // E.g. episode 3 titled "Pilot" shows "Episodio 3 · Pilot"; without an episode number the
        // item name shows.
        vpEp.setText(epNum > 0 ? "Episodio " + epNum + (epTitle == null||epTitle.isEmpty()?"":" · "+epTitle) : it.name);
        vpNext.setVisibility(View.GONE);
        engine.setMuted(false);
        // Cancelling catalogStop keeps the stream-stop timer from stopping on-demand play.
        if (catalogStop != null) { handler.removeCallbacks(catalogStop); catalogStop = null; }
        vodLoading.setVisibility(View.VISIBLE); vodLoadingTxt.setText(R.string.msg_loading); vodError.setVisibility(View.GONE);
        // Reinicia el contador de reintentos al cambiar de item/episodio.
        handler.removeCallbacks(vodAutoRun);
        // The count carries over across retries of one item and episode, so errors stop retrying
        // after three until a new pair plays or the stream goes live.
        String rk = it.code + "|" + vodEpId;
        if (!rk.equals(vodRetryKey)) { vodAutoN = 0; vodRetryKey = rk; }
        // Reanuda desde el progreso guardado del episodio, o del item si no hay episodio.
        long resumePos = progressSec(vodEpId != null && !vodEpId.isEmpty() ? vodEpId : it.code);
        // Posted to the curtain so playback starts after the new views are laid out.
        findViewById(R.id.vod_curtain).post(() -> engine.playVod(it, vodEpId, epTitle, epNum, resumePos, surface, new PlayerEngine.Listener() {
            @Override public void onStatus(String s, int p) { runOnUiThread(() -> {
                // Engine status strings drive the loader: reconnecting and connecting show it,
                // anything else hides it.
                if (s.startsWith("Reconectando")) { vodLoadingTxt.setText(R.string.live_reconnecting); vodLoading.setVisibility(View.VISIBLE); }
                else if (s.startsWith("Conectando")) { vodLoadingTxt.setText(R.string.msg_loading); vodLoading.setVisibility(View.VISIBLE); }
                else vodLoading.setVisibility(View.GONE);
                // Live status: retries reset and the curtain comes down.
                if ("En vivo".equals(s)) {
                    vodAutoN = 0; // reproduciendo OK - reset retry counter
                    findViewById(R.id.vod_curtain).setVisibility(View.GONE);
                }
            }); }
            // A resolved URL starts the ticker and applies track preferences and aspect after the
            // stream settles.
            @Override public void onUrl(String url, String label) { runOnUiThread(() -> {
                vodLoading.setVisibility(View.GONE); vodError.setVisibility(View.GONE);
                startVodTicker();
            handler.postDelayed(() -> trackPanel.applyTrackPrefs(), 1500);
                handler.postDelayed(() -> trackPanel.applyAspect(), 600); handler.postDelayed(() -> trackPanel.applyAspect(), 1500);
            });
            }
            // Up to three errors show a retrying note and schedule an automatic retry after 6 s;
            // the fourth leaves the error up with focus on Retry.
            @Override public void onError(String msg) { runOnUiThread(() -> {
                vodLoading.setVisibility(View.GONE);
                vodAutoN++;
                if (vodAutoN <= 3) {
                    vodErrorMsg.setText(msg + getString(R.string.vod_retrying_suffix));
                    vodError.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(vodAutoRun); handler.postDelayed(vodAutoRun, 6000);
                    return;
                }
                vodErrorMsg.setText(msg); vodError.setVisibility(View.VISIBLE); vodError.post(() -> findViewById(R.id.vod_retry).requestFocus());
            }); }
            // Finished: progress is saved at 100%, which removes it; auto-next may start the next
            // episode, and if the episode number did not change the player closes.
            @Override public void onCompleted() { runOnUiThread(() -> {
                saveProgress(engine.durationMs(), engine.durationMs());
                boolean auto = getSharedPreferences("tvgo", MODE_PRIVATE).getBoolean("pf_autonext", true);
                int epNumBefore = vodEpNum;
                if (auto) playNextEpisode();
                if (vodMode && vodEpNum == epNumBefore) closeVodPlayer();
            }); }
        }));
    }
    private void startVodTicker() {
        // A running ticker is stopped first, so only one exists.
        stopVodTicker();
        vodTick = new Runnable() { int t;
            @Override public void run() {
                if (!vodMode) return;
                long pos = engine.positionMs(), dur = engine.durationMs();
                // Bar in thousandths, e.g. 30 minutes into 60 gives 500.
                if (!seeking && dur > 0) { vpSeek.setProgress((int)(pos * 1000 / dur)); vpPos.setText(fmtTime(pos)); vpDur.setText("-" + fmtTime(Math.max(0, dur - pos))); }
                // Resumed elsewhere: the paused state and pause icon are cleared.
                if (vodPaused && engine.isPlaying()) { vodPaused = false; vpPause.setVisibility(View.GONE); pokeVod(); }
                updateUpNextNotice(pos, dur);
                // Botón de siguiente episodio en los últimos 2 minutos.
                boolean show = vodEps != null && dur > 0 && (dur - pos) < 120000 && vodEpNum < vodEps.length();
                if (show != (vpNext.getVisibility() == View.VISIBLE)) {
                    vpNext.setVisibility(show ? View.VISIBLE : View.GONE);
                    if (!show && vpNext.hasFocus()) vpSeek.requestFocus();
                }
                // Saves every tenth tick, about every 10 s.
                if (++t >= 10 && dur > 0) { t = 0; saveProgress(pos, dur); }
                handler.postDelayed(this, 1000);
            } };
        // First tick in 1 s; each tick re-posts itself while in on-demand mode.
        handler.postDelayed(vodTick, 1000);
    }
    /**
     * Removing the pending tick ends the loop.
     */
    private void stopVodTicker() { if (vodTick != null) handler.removeCallbacks(vodTick); vodTick = null; }
    /**
     * The paused state is read back from the engine after toggling; when paused the seek bar gets
     * focus and the controls stay up.
     */
    private void vodToggle() { engine.toggle(); vodPaused = !engine.isPlaying(); vpPause.setVisibility(vodPaused ? View.VISIBLE : View.GONE); pokeVod(); if (vodPaused) vpSeek.requestFocus(); }
    /**
     * Freezes a frame only when the veil is not up yet; each seek pushes the drop to 1.6 s after
     * the last one.
     */
    private void armSeekVeil() {
        if (vodSeekVeil.getVisibility() != View.VISIBLE) {
            freezeVeilFrame();
            vodSeekVeil.setVisibility(View.VISIBLE);
        }
        handler.removeCallbacks(dropSeekVeil); handler.postDelayed(dropSeekVeil, 1600);
    }
    /**
     * A TextureView hands over its bitmap directly; a SurfaceView needs an asynchronous PixelCopy
     * into a bitmap of its size, delivered on the handler.
     */
    private void freezeVeilFrame() {
        try {
            View v = surface;
            if (v instanceof TextureView) vodSeekVeil.setImageBitmap(((TextureView) v).getBitmap());
            else if (v instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) v;
                int w = sv.getWidth(), h = sv.getHeight();
                // Not laid out yet: nothing to copy.
                if (w <= 0 || h <= 0) return;
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                PixelCopy.request(sv, bmp, r -> { if (r == PixelCopy.SUCCESS) vodSeekVeil.setImageBitmap(bmp); }, handler);
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Ignored while loading; otherwise seeks by s seconds, e.g. -5 jumps back 5000 ms.
     */
    private void vodSeek(int s) { if (vodLoading != null && vodLoading.getVisibility() == View.VISIBLE) return; armSeekVeil(); engine.seekBy(s * 1000L); pokeVod(); }
    private void pokeVod() {
        // Cancels a running fade and shows the controls at full opacity.
        vodUi.animate().cancel(); vodUi.setVisibility(View.VISIBLE);
        vodUi.setAlpha(1f);
   
        ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (vodSubtitles != null) { vodSubtitles.animate().cancel(); vodSubtitles.animate().translationY(-dp(96)).setDuration(250).start(); }
        // El hint inferior solo se muestra con el panel de pistas cerrado.
        if (vpDownHint != null && (trackPanel == null || !trackPanel.isShowing())) vpDownHint.setVisibility(View.VISIBLE);
        // Auto-hide is armed again only while playing.
        handler.removeCallbacks(hideVod); if (!vodPaused) handler.postDelayed(hideVod, VOD_HIDE_MS);
    }
    private void updateUpNextNotice(long pos, long dur) {
        if (vpUpnext == null) return;
        // Eligible in the last 30 s with auto-next on and an episode number below the list size;
        // e.g. 12 s left shows "in 12 s" with the bar at 12000 of 30000.
        boolean autoNext = getSharedPreferences("tvgo", MODE_PRIVATE).getBoolean("pf_autonext", true);
        boolean eligible = autoNext && vodEps != null && dur > 0
                && vodEpNum < vodEps.length() && (dur - pos) <= NEXT_WINDOW_MS && (dur - pos) > 0;
        if (!eligible) { if (vpUpnext.getVisibility() == View.VISIBLE) vpUpnext.setVisibility(View.GONE); return; }
        JSONObject nxt = nextEpisodeJson();
        if (nxt == null) { vpUpnext.setVisibility(View.GONE); return; }
        // The next episode number from the JSON, else current plus one.
        int nEp = nxt.optInt("seriesNumber", vodEpNum + 1);
        long remaining = dur - pos;
        // Remaining time in whole seconds goes into the title.
        vpUpnextTitle.setText(getString(R.string.vod_upnext_in, (int) (remaining / 1000), nEp));
        vpUpnextSub.setText(VodFormat.episodeTitle(this, vodItem, nxt.optString("name", ""), nEp));
        vpUpnextBar.setMax(30000);
        vpUpnextBar.setProgress((int) remaining);
        if (vpUpnext.getVisibility() != View.VISIBLE) vpUpnext.setVisibility(View.VISIBLE);
    }
    // Episodio cuyo seriesNumber sigue al actual, o null si no hay.
    private JSONObject nextEpisodeJson() {
        if (vodEps == null) return null;
        // Scans the whole list, e.g. vodEpNum 0 or 1 both look for episode 2.
        for (int i = 0; i < vodEps.length(); i++) {
            JSONObject e = vodEps.optJSONObject(i);
            // An episode without seriesNumber is treated as its 1-based position in the list; with
            // no episode number the season plays from its first episode, as the track panel shows.
            if (e != null && e.optInt("seriesNumber", i + 1) == Math.max(1, vodEpNum) + 1) return e;
        }
        return null;
    }
    // Reproduce el siguiente episodio del mismo item.
    private void playNextEpisode() {
        // Same lookup as nextEpisodeJson; no match means nothing happens.
        if (vodEps == null || vodEpNum >= vodEps.length()) return;
        for (int i = 0; i < vodEps.length(); i++) {
            JSONObject e = vodEps.optJSONObject(i);
            if (e != null && e.optInt("seriesNumber", i + 1) == Math.max(1, vodEpNum) + 1) {
                String cid = e.optString("contentId"), nm = e.optString("name");
                // The finished episode's progress is cleared before the next one starts.
                clearProgress(vodEpId); // borra el progreso del episodio terminado
                playVod0(vodItem, cid, nm, Math.max(1, vodEpNum) + 1);
                return;
            }
        }
    }

    private void closeVodPlayer() {
        if (!vodMode) return;
        // Saved before stopping, while the engine still knows position and duration.
        saveProgress(engine.positionMs(), engine.durationMs());
        // Ticker and automatic retry end with the player.
        vodMode = false; vodPaused = false; stopVodTicker(); handler.removeCallbacks(vodAutoRun);
        engine.stop();
        // Suelta el foco del overlay VOD y bloquea sus descendientes antes de ocultarlo.
        vodUi.clearFocus();
        if (vodUi instanceof ViewGroup) ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        vodUi.setVisibility(View.GONE);
        // Vuelve a la ficha si se abrió desde ella.
        if (sheetItem != null) { catalogUi.setVisibility(View.VISIBLE); vodSheet.show(); episodeStrip.wireFocus(); }
        else catalogUi.setVisibility(View.VISIBLE);
        vodLoading.setVisibility(View.GONE); curtainView().setVisibility(View.GONE); handler.removeCallbacks(hideVod);
        // The cached tab is applied again so continue-watching shows the new progress.
        List<Catalog.Section> cached = tabCache.get(activeTab + "_" + (profiles != null ? profiles.activeIndex() : 0));
        if (cached != null) applyTabSections(copySections(cached));
        restoreFocusAfterVod();
    }
    // Foco sobre el card del item reproducido.
    private void restoreFocusAfterVod(){
        // The card of the item just played gets focus.
        Catalog.Item it = vodItem; if (it == null) return;
        focusCardByCode(it.code);
    }

    // ====================================================================
    // VOD (series/pelis) a nivel de MainActivity
    // ====================================================================
    private void focusCardByCode(String code) {
        // Uses the rows on screen, else the cached rows of the active tab.
        if (code == null || code.isEmpty()) return;
        // secciones actuales: las del adapter o, si no, las de la caché de la tab
        List<Catalog.Section> all = null;
        if (sections != null && sections.getAdapter() instanceof SectionAdapter)
            all = ((SectionAdapter) sections.getAdapter()).getSections();
        // Falls back to the cache when the adapter is not a SectionAdapter.
        if (all == null) all = tabCache.get(activeTab + "_" + (profiles != null ? profiles.activeIndex() : 0));
        if (all == null) return;
        for (Catalog.Section sec : all) {
            for (int i = 0; i < sec.items.size(); i++) {
                Catalog.Item it = sec.items.get(i);
                if (it == null || !code.equals(it.code)) continue;
                final List<Catalog.Section> fAll = all;
                final int idx = i;
                // posición de la fila en el rows del adapter (hero+secciones)
                sections.post(() -> {
                    // The row position counts the hero row first when the adapter has one.
                    int secPos = fAll.indexOf(sec) + (hasHeroRow() ? 1 : 0);
                    RecyclerView.ViewHolder svh =
                            sections.findViewHolderForAdapterPosition(secPos);
                    // That row is not laid out (scrolled away): a card of the item on screen takes it.
                    if (!(svh instanceof SectionAdapter.SectionHolder)) { lastFocusedCard = code; restoreCardFocus(); return; }
                    RecyclerView row = ((SectionAdapter.SectionHolder) svh).row;
                    if (row == null) return;
                    // item ya enlazado: foco directo
                    RecyclerView.ViewHolder ivh =
                            row.findViewHolderForAdapterPosition(idx);
                    // Focus only when the card is bound; otherwise nothing happens.
                    if (ivh != null) ivh.itemView.requestFocusFromTouch();
                });
                return;
            }
        }
    }

    /** duración en milisegundos a reloj m:ss o h:mm:ss. */
    private static String fmtTime(long ms) {
        // E.g. 3,725,000 ms gives 1:02:05; 65,000 ms gives 1:05.
        long s = Math.max(0, ms / 1000);
        if (s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void saveProgress(long posMs, long durMs) {
        // Id del episodio actual; si no hay, el del ítem
        final String id = vodEpId.isEmpty() ? (vodItem == null ? "" : vodItem.code) : vodEpId;
        // No id or no duration: nothing to save.
        if (id.isEmpty() || durMs <= 0) return;
        final String parentCode = vodItem == null ? "" : vodItem.code;
        // remapped when an episode id differs from its series code; progress is then kept under
        // both.
        final boolean remapped = !parentCode.isEmpty() && !parentCode.equals(id);
        // E.g. 57 minutes of 60 is 95%, counted as finished.
        int pct = (int) (posMs * 100 / durMs);
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> cw = new HashSet<>(sp.getStringSet(pk("milista") + "_cw", new HashSet<>()));
        SharedPreferences.Editor ed = sp.edit();
        if (pct >= 95) { // completado -> fuera de continuar + progreso a cero
            cw.remove(id);
            ed.remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id)).remove(pk("cw_meta_" + id));
            // si el id difiere del ítem padre, el progreso del padre también se va
            if (remapped) {
                cw.remove(parentCode);
                ed.remove(pk("vod_prog_" + parentCode)).remove(pk("vod_dur_" + parentCode)).remove(pk("cw_meta_" + parentCode));
            }
            // Finished: the trimmed set is written back.
            ed.putStringSet(pk("milista") + "_cw", cw).apply();
            // Backend: marca el ítem como completado.
            Profiles pr = profiles;
            String pid = pr != null && pr.active() != null ? pr.active().id : null;
            // The server gets the completion only with an active profile and an enabled client.
            if (pid != null && ApiClient.get(this).enabled())
                ApiClient.get(this).saveProgress(pid, "vod", id, parentCode,
                        vodItem != null ? vodItem.season : 0, 0, posMs, durMs,
                        true, null, null, kindOf(vodItem));
            return;
        }
        // Stored in whole seconds.
        cw.add(id);
        ed.putInt(pk("vod_prog_" + id), (int) (posMs / 1000))
          .putInt(pk("vod_dur_" + id), (int) (durMs / 1000));
        // Si el id difiere del ítem padre, el progreso se guarda también bajo el padre.
        if (remapped) {
            cw.add(parentCode);
            ed.putInt(pk("vod_prog_" + parentCode), (int) (posMs / 1000))
              .putInt(pk("vod_dur_" + parentCode), (int) (durMs / 1000));
        }
        // The card metadata goes under the parent when remapped, so the continue-watching card
        // shows the series rather than the episode. Its timestamp also ranks the entry for
        // pruning, so it is saved first: the entry just watched is the newest, not the oldest.
        saveCwMeta(sp, remapped ? parentCode : id, vodItem);
        // Pruning runs after the meta is saved, so the entry just watched has the newest
        // timestamp.
        pruneContinueWatching(ed, cw);
        ed.putStringSet(pk("milista") + "_cw", cw).apply();
        // Backend: id = episodio real; serie/kind para agrupar.
        Profiles pr = profiles;
        String pid = pr != null && pr.active() != null ? pr.active().id : null;
        // The server gets the real episode id, the parent code, title, image and kind.
        if (pid != null && ApiClient.get(this).enabled())
            ApiClient.get(this).saveProgress(pid, "vod", id, parentCode,
                    vodItem != null ? vodItem.season : 0, 0, posMs, durMs,
                    false, vodItem != null ? VodFormat.cleanTitle(vodItem.name) : null,
                    vodItem != null ? vodItem.img : null, kindOf(vodItem));
    }

    /** Tipo para el backend: series vs movie. */
    private static String kindOf(Catalog.Item it) {
        // vodType "0" maps to series; anything else, including a null item, to movie.
        return it != null && "0".equals(it.vodType) ? "series" : "movie";
    }

    // Máximo de entradas en "continuar viendo"; al superarlo se podan las más viejas.
    private static final int MAX_CONTINUE = 20;

    private void pruneContinueWatching(SharedPreferences.Editor ed, Set<String> cw) {
        // Nothing to prune at or under 20 entries.
        if (cw.size() <= MAX_CONTINUE) return;
        List<String> ids = new ArrayList<>(cw);
        Map<String, Long> ts = new HashMap<>();
        for (String i : ids) ts.put(i, cwMetaTs(i));
        // Oldest first by meta timestamp, so e.g. 23 entries drop the 3 oldest with their progress
        // and meta.
        ids.sort((a, b) -> Long.compare(ts.get(a), ts.get(b)));
        for (int n = ids.size() - MAX_CONTINUE, i = 0; i < n && i < ids.size(); i++) {
            String id = ids.get(i);
            cw.remove(id);
            ed.remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id))
              .remove(pk("cw_meta_" + id));
        }
    }

    /** Metadata de la tarjeta de "continuar viendo": título, imágenes, tipo,
     *  temporada y marca de tiempo del guardado. */
    private void saveCwMeta(SharedPreferences sp, String id, Catalog.Item it) {
        // Nothing to save without an item or id.
        if (it == null || id.isEmpty()) return;
        try {
            JSONObject m = new JSONObject();
            String title = VodFormat.cleanTitle(it.name);
            m.put("n", title.isEmpty() ? it.name : title);
            m.put("i", it.img);
            m.put("b", it.backdrop);
            m.put("c", it.columnId);
            m.put("t", it.vodType == null ? "" : it.vodType);
            m.put("p", it.programType == null ? "" : it.programType);
            m.put("k", it.kind == null ? "" : it.kind);
            m.put("v", it.volumnCount);
            // The season from the item, else one parsed from its name.
            m.put("s", it.season > 0 ? it.season : VodFormat.seasonNum(it.name));
            m.put("ts", System.currentTimeMillis());
            // apply updates the in-memory preferences at once, so pruneContinueWatching right
            // after reads this timestamp.
            sp.edit().putString(pk("cw_meta_" + id), m.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private void clearProgress(String id) {
        // An empty or null id is ignored.
        if (id == null || id.isEmpty()) return;
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> cw = new HashSet<>(sp.getStringSet(pk("milista") + "_cw", new HashSet<>()));
        cw.remove(id);
        sp.edit().remove(pk("vod_prog_" + id)).remove(pk("vod_dur_" + id)).remove(pk("cw_meta_" + id))
           .putStringSet(pk("milista") + "_cw", cw).apply();
    }

    /** Segundos de progreso guardados; 0 si no hay. */
    private int progressSec(String id) {
        // Progress in seconds under the per-profile key.
        return getSharedPreferences("tvgo", MODE_PRIVATE).getInt(pk("vod_prog_" + id), 0);
    }

    /** Segundos que FALTAN para terminar el item (progreso guardado vs duración
     *  guardada). 0 = sin progreso o sin dur. */
    public int remainingSec(String id) {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        return remainingSec(sp.getInt(pk("vod_prog_" + id), 0),
                            sp.getInt(pk("vod_dur_" + id), 0));
    }

    /** Falta REAL: duración total menos lo visto. 0 sin progreso o sin duración. */
    static int remainingSec(int prog, int dur) {
        // E.g. progress 600 s of 2400 s leaves 1800 s.
        return (dur > 0 && prog > 0) ? Math.max(0, dur - prog) : 0;
    }

    /** Porcentaje guardado (vod_prog/vod_dur) para la barrita de progreso de
     *  las tarjetas VOD; 0 = sin progreso (no dibuja barra). */
    public int progressPct(String id) {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        int p = sp.getInt(pk("vod_prog_" + id), 0), d = sp.getInt(pk("vod_dur_" + id), 0);
        // E.g. 600 of 2400 s is 25; capped at 100.
        return d > 0 ? Math.min(100, p * 100 / d) : 0;
    }

    /**
     * Aplica el tema del modo perfil: KIDS usa su color de fondo y OCULTA
     * las entradas de películas, series y anime; adultos lo muestra todo.
     */
    private void applyKidsTheme(boolean kids) {
        kidsMode = kids;
        // The background colour follows the mode.
        int bg = getResources().getColor(kids ? R.color.tv_kids_bg : R.color.tv_bg);
        // cubre el catálogo, la búsqueda y los perfiles
        catalogUi.setBackgroundColor(bg);
        if (search.searchUi != null)
            search.searchUi.setBackgroundColor(bg);
        if (profileUi != null) profileUi.setBackgroundColor(bg);
        View menuMovies = findViewById(R.id.menu_movies);
        View menuSeries = findViewById(R.id.menu_series);
        View menuAnime = findViewById(R.id.menu_anime);
        // Kids mode hides the movies, series and anime menu entries.
        if (menuMovies != null) menuMovies.setVisibility(kids ? View.GONE : View.VISIBLE);
        if (menuSeries != null) menuSeries.setVisibility(kids ? View.GONE : View.VISIBLE);
        if (menuAnime != null) menuAnime.setVisibility(kids ? View.GONE : View.VISIBLE);
        // KIDS siempre visible.
        View menuKids = findViewById(R.id.menu_kids);
        if (menuKids != null) menuKids.setVisibility(View.VISIBLE);
    }

    /** Gate KIDS: si el modo kids sigue activo pero el perfil ya no es kids,
     *  restaura el tema de adultos; después ejecuta la acción. */
    private void kidsGate(Runnable action) {
        // Drops a leftover kids theme before running the action.
        if (kidsMode) {
            Profiles p = profiles;
            if (p == null || !p.isKids()) {
                applyKidsTheme(false);
            }
        }
        action.run();
    }

    /** Pinta cápsula liquid-glass con acento sólo en el tab activo.
     *  El estado del menú lateral refleja el MODO (catalogMode), no la categoría. */
    void markTab(String activeLabel) {
        // Labels match the names passed to showTab; "En vivo" matches none, so all five tabs show
        // unselected.
        int[] ids = {R.id.tab_home, R.id.tab_movies, R.id.tab_series, R.id.tab_anime, R.id.tab_kids};
        String[] labels = {"Inicio", "Películas", "Series", "Anime", "Kids"};
        for (int i = 0; i < ids.length; i++) {
            TextView tv = findViewById(ids[i]);
            boolean on = labels[i].equals(activeLabel);
            tv.setBackgroundResource(on ? R.drawable.bg_pill_accent : R.drawable.bg_pill_glass);
            tv.setTextColor(getResources().getColor(on ? R.color.tv_on_primary : R.color.tv_text_dim));
            tv.setTypeface(tv.getTypeface(), on ? Typeface.BOLD : Typeface.NORMAL);
        }
        // LIVE: mismo patrón pastilla + acento; el tint del icono acompaña al texto.
        TextView itv = findViewById(R.id.menu_live);
        // The live pill follows the mode and is lit while the catalog is closed.
        boolean ion = !catalogMode;
        itv.setBackgroundResource(ion ? R.drawable.bg_pill_accent : R.drawable.bg_pill_glass);
        int itc = getResources().getColor(ion ? R.color.tv_on_primary : R.color.tv_text_dim);
        itv.setTextColor(itc);
        itv.setTypeface(itv.getTypeface(), ion ? Typeface.BOLD : Typeface.NORMAL);
        TextViewCompat.setCompoundDrawableTintList(itv, ColorStateList.valueOf(itc));
    }

    /** Cortina VOD: el campo si ya existe, si no la vista `vod_curtain` por id. */
    private View curtainView() { return vodCurtain != null ? vodCurtain : findViewById(R.id.vod_curtain); }

    private void hideVodViews() {
        // Each view is checked, since the on-demand stub may not be inflated.
        if (vodUi != null) vodUi.setVisibility(View.GONE);
        if (vodLoading != null) vodLoading.setVisibility(View.GONE);
        if (vodError != null) vodError.setVisibility(View.GONE);
        if (vodCurtain != null) vodCurtain.setVisibility(View.GONE);
    }

    private void startPlayback(Catalog.Item item) {
        // Nothing changes when the subscription blocks.
        if (subscriptionBlocks()) {
            return;
        }
        // Boots the engine if it is not yet running.
        engineController.ensureBooted("play");
        Log.i("TvGo", "startPlayback " + item.code);
        AppLog.i("Vivo", "zapeo " + item.code + " (" + item.name + ")");
        // Leaves on-demand and catalog mode and shows the live UI at full opacity.
        vodMode = false;
        stopVodTicker();
        hideVodViews();
        catalogMode = false;
        catalogUi.setVisibility(View.GONE);
        Log.i("TvGo", "startPlayback: liveUi=".concat(this.liveUi == null ? "NULL" : "OK"));
        View liveUi = this.liveUi;
        if (liveUi != null) {
            liveUi.animate().cancel();
            this.liveUi.setAlpha(1.0F);
            this.liveUi.setVisibility(View.VISIBLE);
        }
        // Sound on; a pending catalog stop is cancelled.
        engine.setMuted(false);
        Runnable catalogStop = this.catalogStop;
        if (catalogStop != null) {
            handler.removeCallbacks(catalogStop);
            this.catalogStop = null;
        }
        // Un canal nuevo reinicia el contador de reintentos.
        if (liveRetryItem == null || !item.code.equals(liveRetryItem.code)) {
            liveRetryN = 0;
            liveRetryItem = item;
        }
        // Loader on; the no-picture warning arms for 12 s and the first rendered frame cancels it.
        handler.removeCallbacks(liveRetryRun);
        liveLoadTxt.setText(R.string.msg_loading);
        liveLoad.setVisibility(View.VISIBLE);
        liveNoPictureShown = false;
        handler.removeCallbacks(liveNoPicture);
        handler.postDelayed(liveNoPicture, 12000L);
        findViewById(R.id.ban_retry).setVisibility(View.GONE);
        // The splash moves to 80 while it is still up.
        if (splashUp) {
            setSplash(80, "Conectando al canal.");
        }
        // Radio shows its panel with name, logo and a connecting state.
        if (item.radio) {
            radioName.setText(item.name);
            radioState.setText(R.string.live_connecting);
            if (item.img != null && !item.img.isEmpty()) {
                Glide.with(radioLogo).load(item.img).centerInside().into(radioLogo);
            } else {
                Glide.with(radioLogo).clear(radioLogo);
                radioLogo.setImageResource(R.drawable.ic_volume);
            }
            radioPanel.setVisibility(View.VISIBLE);
            radioEq.stopAnim();
        } else {
            radioPanel.setVisibility(View.GONE);
            radioEq.stopAnim();
        }
        PlayerEngine.Listener listener = new PlayerEngine.Listener() {
            @Override
            public void onStatus(String status, int code) {
                MainActivity.this.runOnUiThread(() -> {
                    if ("En vivo".equals(status) || status.startsWith("En vivo")) {
                        MainActivity.this.banStatus.setText(R.string.live_status_live);
                    }
                    // The loader shows only for connecting or reconnecting while the live player
                    // is in front.
                    boolean showLoader = !MainActivity.this.catalogMode && !MainActivity.this.vodMode
                            && (status.startsWith("Reconectando") || status.startsWith("Conectando"));
                    // Keeps the no-response text once shown.
                    if (!MainActivity.this.liveNoPictureShown) {
                        MainActivity.this.liveLoadTxt.setText(R.string.msg_loading);
                    }
                    MainActivity.this.liveLoad.setVisibility(showLoader ? View.VISIBLE : View.GONE);
                    if (item.radio) {
                        MainActivity.this.radioState.setText(status);
                    }
                    // Live status: EPG row refreshed and the retry button hidden.
                    if ("En vivo".equals(status)) {
                        MainActivity.this.refreshEpgRow();
                        MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.GONE);
                        if (item.radio) {
                            MainActivity.this.radioState.setText(R.string.live_status_live);
                            MainActivity.this.radioEq.startAnim();
                        }
                    }
                });
            }

            @Override
            public void onUrl(String url, String label) {
                MainActivity.this.runOnUiThread(() -> {
                    if (item.radio) {
                        MainActivity.this.liveLoad.setVisibility(View.GONE);
                    }
                    // A URL means the stream resolved: the retry count and pending retry are
                    // cleared.
                    MainActivity.this.liveRetryN = 0;
                    MainActivity.this.handler.removeCallbacks(MainActivity.this.liveRetryRun);
                    MainActivity.this.handler.postDelayed(() -> MainActivity.this.trackPanel.applyAspect(), 600L);
                    MainActivity.this.handler.postDelayed(() -> MainActivity.this.trackPanel.applyAspect(), 1500L);
                    MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.GONE);
                    if (item.radio) {
                        MainActivity.this.radioState.setText(R.string.live_status_live);
                        MainActivity.this.radioEq.startAnim();
                    }
                    MainActivity.this.refreshEpgRow();
                    // Replaces a connecting or reconnecting text with the live status.
                    if (MainActivity.this.banStatus.getText() == null
                            || MainActivity.this.banStatus.getText().toString().startsWith("Conectando")
                            || MainActivity.this.banStatus.getText().toString().startsWith("Reconectando")) {
                        MainActivity.this.banStatus.setText(R.string.live_status_live);
                    }
                    // Re-arms the 9 s auto-hide when the live UI is up and the guide closed.
                    if (MainActivity.this.liveUi.getVisibility() == View.VISIBLE) {
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.hideUi);
                        if (!MainActivity.this.guideOpen) {
                            MainActivity.this.handler.postDelayed(MainActivity.this.hideUi, UI_HIDE_MS);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                MainActivity.this.runOnUiThread(() -> {
                    // A video failure shows the no-response text with the loader; radio only hides
                    // the loader.
                    if (item.radio) {
                        MainActivity.this.liveLoad.setVisibility(View.GONE);
                    } else {
                        MainActivity.this.liveNoPictureShown = true;
                        MainActivity.this.liveLoadTxt.setText(R.string.live_no_response);
                        MainActivity.this.liveLoad.setVisibility(View.VISIBLE);
                    }
                    // Counted per channel; startPlayback reset it only when the channel changed.
                    MainActivity.this.liveRetryN++;
                    // Emisora que falla dos veces: se descarta y se pasa a la siguiente.
                    if (item.radio && MainActivity.this.liveRetryN >= 2) {
                        MainActivity.this.radioDead.add(item.code);
                        // The station leaves the radio list, number map and visible list.
                        MainActivity.this.radioLive.remove(item);
                        MainActivity.this.radioByNumber.remove(item.number);
                        MainActivity.this.live.remove(item);
                        if (MainActivity.this.guideAdapter != null) {
                            MainActivity.this.notifyGuideChanged(0);
                        }
                        MainActivity.this.tip(MainActivity.this.getString(R.string.msg_station_failed_skip));
                        if (!MainActivity.this.live.isEmpty()) {
                            // After removing the station, the same index now points at the next
                            // one; floorMod wraps past the end.
                            int nextIdx = Math.floorMod(MainActivity.this.liveIdx, MainActivity.this.live.size());
                            // Outside the live player the stream is stopped and only the banner
                            // moves.
                            if (!MainActivity.this.catalogMode && !MainActivity.this.vodMode) {
                                MainActivity.this.tuneIndex(nextIdx, true);
                            } else {
                                MainActivity.this.engine.stop();
                                MainActivity.this.tuneIndex(nextIdx, false);
                            }
                        }
                        return;
                    }
                    // Primer fallo: refrescar licencias y reintentar pronto.
                    if (MainActivity.this.liveRetryN == 1) {
                        // Zeroed to lift the 60 s gap for this refresh.
                        MainActivity.this.lastLicenseFetch = 0L;
                        MainActivity.this.refreshLiveLicenses(null);
                        MainActivity.this.banStatus.setText(MainActivity.this.getString(R.string.msg_retry_attempt, 1));
                        MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.VISIBLE);
                        MainActivity.this.setUiVisible(true);
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.hideUi);
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.liveRetryRun);
                        // Quick retry after 2.5 s, with the retry button and live UI shown.
                        MainActivity.this.handler.postDelayed(MainActivity.this.liveRetryRun, 2500L);
                        MainActivity.this.hideSplash();
                        return;
                    }
                    // Retries 2 and 3 wait 8 s, the fourth and later 30 s.
                    MainActivity.this.banStatus.setText(MainActivity.this.getString(R.string.msg_retry_attempt,
                            MainActivity.this.liveRetryN));
                    if (item.radio) {
                        MainActivity.this.radioState.setText(MainActivity.this.getString(R.string.msg_retry_attempt,
                                MainActivity.this.liveRetryN));
                        MainActivity.this.radioEq.stopAnim();
                    }
                    MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.VISIBLE);
                    MainActivity.this.setUiVisible(true);
                    MainActivity.this.handler.removeCallbacks(MainActivity.this.hideUi);
                    MainActivity.this.handler.removeCallbacks(MainActivity.this.liveRetryRun);
                    // Backoff: reintentos rápidos al principio, luego más espaciados.
                    MainActivity.this.handler.postDelayed(MainActivity.this.liveRetryRun,
                            MainActivity.this.liveRetryN < 4 ? 8000L : 30000L);
                    // From the second failure on, licenses refresh only when stale.
                    if (MainActivity.this.liveLicensesStale()) {
                        MainActivity.this.refreshLiveLicenses(null);
                    }
                    MainActivity.this.hideSplash();
                });
            }
        };
        // Radio and video go through different engine calls with the same listener.
        if (item.radio) {
            engine.playRadio(item, surface, listener);
        } else {
            engine.play(item, surface, listener);
        }
    }

    private void pushDigit(int digit) {
        // Digits keep adding to the number until the timer resolves it.
        digits.append(digit);
        numDisplay.setText(digits.toString());
        numDisplay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(clearDigits);
        Runnable digitTimer = this.digitTimer;
        if (digitTimer != null) {
            handler.removeCallbacks(digitTimer);
        }
        // Captured now, so the timer resolves the number as typed; e.g. typing 1 with channels
        // 10–19 waits 1.6 s, while 19 with no longer number starting 19 resolves in 0.3 s.
        String typed = digits.toString();
        // Each new digit replaces the pending timer, so only the full number resolves.
        this.digitTimer = () -> {
            digits.setLength(0);
            numDisplay.setVisibility(View.GONE);
            // digits only ever holds appended ints, so parsing cannot see non-digit text; a sequence
            // too long for an int (ten digits and more) is no channel number.
            int number = typed.length() > 9 ? -1 : Integer.parseInt(typed);
            // Channel numbers first, then radio numbers.
            Catalog.Item item = byNumber.get(number);
            if (item == null) {
                item = radioByNumber.get(number);
            }
            if (item != null) {
                tuneAny(item);
            } else {
                tip(getString(R.string.msg_channel_not_found));
            }
        };
        // Se espera más si el número tecleado puede seguir creciendo.
        handler.postDelayed(this.digitTimer, couldExtend(typed) ? 1600L : 300L);
    }

    // ¿Existe algún canal o emisora cuyo número empiece por este prefijo y sea más largo?
    private boolean couldExtend(String s) {
        // E.g. "90" can extend when station 9001 exists.
        for (Integer n : byNumber.keySet()) {
            String ns = String.valueOf(n);
            if (ns.length() > s.length() && ns.startsWith(s)) return true;
        }
        for (Integer n : radioByNumber.keySet()) {
            String ns = String.valueOf(n);
            if (ns.length() > s.length() && ns.startsWith(s)) return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Each key event counts as activity for the sleep guard.
        resetSleepTimer();
        // OK cierra el diálogo de suscripción en cualquier modo.
        Dialog subscribeDialog = this.subscribeDialog;
        // On key up, OK or Enter closes the subscription notice whatever else is open.
        if (subscribeDialog != null && subscribeDialog.isShowing() && e.getAction() == KeyEvent.ACTION_UP) {
            int kc = e.getKeyCode();
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                this.subscribeDialog.dismiss();
                return true;
            }
        }
        // Onboarding gets every key action, down and up, before anything below.
        if (onboardingKeys.isShowing()) {
            if (onboardingKeys.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        // From here only key-down events are routed; other actions go to the default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int kc = e.getKeyCode();

        // Teclas mantenidas: seek en VOD, zap continuo en vivo.
        if (e.getRepeatCount() > 0) {
            // Held left/right or rewind/fast-forward seek 5 s per repeat, unless the track panel
            // is open.
            if (vodMode) {
                TrackPanel trackPanel = this.trackPanel;
                if ((trackPanel == null || !trackPanel.isShowing())
                        && (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT
                        || kc == KeyEvent.KEYCODE_MEDIA_REWIND || kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    pokeVod();
                    boolean d = (kc == KeyEvent.KEYCODE_DPAD_RIGHT || kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                    vodSeek(d ? 5 : -5);
                    return true;
                }
            }
            // Held up/down in live zaps when over 300 ms passed since the last zap; other repeats
            // are swallowed.
            if (!vodMode && !catalogMode && !guideOpen && (kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (System.currentTimeMillis() - lastZapTime > 300L) {
                    zap(kc == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
                }
                return true;
            }
            return super.dispatchKeyEvent(e);
        }

        // Los paneles abiertos reciben las teclas antes que los atajos del reproductor.
        PinDialog pinDialog = this.pinDialog;
        // Overlays are checked topmost first: PIN, track panel, profile menu, search, profile
        // screen, on-demand sheet, then the player, catalog and live keys.
        if (pinDialog != null && pinDialog.isShowing()) {
            if (this.pinDialog.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        TrackPanel trackPanel = this.trackPanel;
        if (trackPanel != null && trackPanel.isShowing()) {
            if (this.trackPanel.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        ProfileMenu profileMenu = this.profileMenu;
        if (profileMenu != null && profileMenu.isShowing()) {
            if (this.profileMenu.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        if (search.isMode()) {
            if (search.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        // In the profile screen Back or Escape leave it; for any other key, focus that strayed
        // outside is sent back to the profile nav.
        if (profileMode) {
            if (kc != KeyEvent.KEYCODE_BACK && kc != KeyEvent.KEYCODE_ESCAPE) {
                // Si el foco quedó fuera de la vista de perfil, se devuelve a su navegación.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    View cf = getCurrentFocus();
                    if (cf != null && !inView(cf, profileUi)) {
                        focusProfileNav();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(e);
            }
            exitProfile();
            return true;
        }
        // The sheet handles its own keys before the player or catalog.
        VodSheet vodSheet = this.vodSheet;
        if (vodSheet != null && vodSheet.isShowing()) {
            if (this.vodSheet.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        if (vodMode) {
            if (playerKeys.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        if (catalogMode) {
            if (catalogKeys.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        // Live mode is the fallback when no overlay or mode took the key.
        if (liveKeys.handleKey(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    private boolean onBackPressedLocal() {
        // Modal de PIN/confirmación consume Back.
        PinDialog pinDialog = this.pinDialog;
        if (pinDialog != null && pinDialog.isShowing()) {
            this.pinDialog.close();
            return true;
        }
        if (search.isMode()) {
            search.exitSearch();
            return true;
        }
        if (profileMode) {
            exitProfile();
            return true;
        }
        if (guideOpen) {
            toggleGuide();
            return true;
        }
        // A hidden live UI: Back only reveals it.
        if (liveUi.getVisibility() != View.VISIBLE) {
            poke();
            return true;
        }
        // Doble pulsación de Back en menos de 3 s cierra la app.
        long now = System.currentTimeMillis();
        // E.g. a second Back 2 s after the first exits; after 4 s it arms again instead.
        if (now - backArmedAt < BACK_EXIT_MS) {
            finish();
            return true;
        }
        backArmedAt = now;
        tip(getString(R.string.msg_press_back_exit));
        return true;
    }

    private void initSfx() {
        try {
            // Up to 4 sounds at once; on any error sfxPool stays null and playSfx stays silent.
            sfxPool = new SoundPool.Builder().setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            sfxClick = sfxPool.load(this, R.raw.kb_click, 1);
            sfxMove = sfxPool.load(this, R.raw.nav_move, 1);
        } catch (Throwable e) {
            sfxPool = null;
        }
    }

    void playSfx(int soundId, float volume) {
        SoundPool sfxPool = this.sfxPool;
        // No pool or an unloaded sample: silent.
        if (sfxPool != null && soundId > 0) {
            try {
                sfxPool.play(soundId, volume, volume, 1, 0, 1.0F);
            } catch (Throwable e) {
                // Los efectos de sonido son opcionales.
            }
        }
    }

    private void enterProfile() {
        profileChrome.enter();
    }

    private void enterProfile(String section) {
        profileChrome.enter(section);
    }

    private void focusProfileNav() {
        profileChrome.focusNav();
    }

    private void exitProfile() {
        profileChrome.exit();
    }

    private void paintProfileCard() {
        profileChrome.paintCard();
    }

    private boolean focusAdjacentTab(int direction) {
        return TopTabs.focusAdjacent(this, direction);
    }

    private void pfSelect(String pfSection) {
        // En perfil infantil, Parental y Configuración piden PIN.
        Profiles profiles = this.profiles;
        // Kids profiles must pass the PIN to open parental or settings; reselecting the open
        // section skips it.
        if (profiles != null && profiles.isKids() && ("parental".equals(pfSection) || "config".equals(pfSection))
                && !pfSection.equals(this.pfSection)) {
            pinAsk(getString(R.string.parental_title), getString(R.string.pin_parental_msg), () -> {
                this.pfSection = pfSection;
                profileChrome.paintNav();
                pfShow(pfSection);
            });
            return;
        }
        this.pfSection = pfSection;
        profileChrome.paintNav();
        pfShow(pfSection);
    }

    private void pfShow(String section) {
        // Each section draws into the emptied container.
        pfContent.removeAllViews();
        switch (section) {
            case "suscripcion":
                accountSection.suscripcion();
                break;
            case "acerca":
                helpSection.about();
                break;
            case "config":
                settingsSection.config();
                break;
            // The cuenta section stacks the subscription, teles and account sections.
            case "cuenta":
                accountSection.suscripcion();
                accountSection.teles();
                accountSection.cuenta();
                break;
            case "perfil":
                profileSection.perfil();
                break;
            case "ayuda":
                helpSection.help();
                break;
            case "lista":
                profileSection.milista();
                break;
            case "teles":
                accountSection.teles();
                break;
            case "parental":
                profileSection.parental();
                break;
            // Unknown names fall back to the profile section.
            default:
                profileSection.perfil();
                break;
        }
    }

    // Devuelve true si la reproducción debe bloquearse (sin vínculo, sin dispositivo o sin suscripción).
    private boolean subscriptionBlocks() {
        ApiClient client = ApiClient.get(this);
        // Without a subscription requirement nothing blocks.
        if (!client.requireSubscription()) {
            return false;
        }
        // Device not linked: loaders and splash go away and the link-code entry opens, unless an
        // onboarding flow already has the screen.
        if (client.needsDeviceLink()) {
            if (onboardingFlow) {
                return true;
            }
            handler.removeCallbacks(liveNoPicture);
            LinearLayout liveLoad = this.liveLoad;
            if (liveLoad != null) {
                liveLoad.setVisibility(View.GONE);
            }
            LinearLayout vodLoading = this.vodLoading;
            if (vodLoading != null) {
                vodLoading.setVisibility(View.GONE);
            }
            if (splashUp) {
                hideSplash();
            }
            showLinkCodeEntry();
            return true;
        }
        // An answer older than a minute starts a background refresh; this call still decides on
        // the cached state.
        if (client.subscriptionAgeMs() > 60000L) {
            client.refreshSubscriptionAsync();
        }
        // Empty problem means playback may go ahead, with a grace reminder if due.
        String problem = client.subscriptionProblem();
        if (problem.isEmpty()) {
            maybeWarnGrace();
            return false;
        }
        // This problem opens the account activation flow instead of the notice.
        if ("sin_dispositivo".equals(problem)) {
            if (onboardingFlow) {
                return true;
            }
            handler.removeCallbacks(liveNoPicture);
            LinearLayout liveLoad = this.liveLoad;
            if (liveLoad != null) {
                liveLoad.setVisibility(View.GONE);
            }
            LinearLayout vodLoading = this.vodLoading;
            if (vodLoading != null) {
                vodLoading.setVisibility(View.GONE);
            }
            if (splashUp) {
                hideSplash();
            }
            showAccountOnboarding();
            return true;
        }
        // Any other problem shows the subscription notice.
        handler.removeCallbacks(liveNoPicture);
        LinearLayout liveLoad = this.liveLoad;
        if (liveLoad != null) {
            liveLoad.setVisibility(View.GONE);
        }
        LinearLayout vodLoading = this.vodLoading;
        if (vodLoading != null) {
            vodLoading.setVisibility(View.GONE);
        }
        if (splashUp) {
            hideSplash();
        }
        showSubscribeDialog(problem);
        return true;
    }

    private void showSubscribeDialog(String kind) {
        // One notice at a time.
        if (subscribeDialog != null && subscribeDialog.isShowing()) return;  // ya abierto
        ApiClient api = ApiClient.get(this);
        JSONObject sub = api.subscription();
        // The customer name picks between personal and generic messages.
        String name = sub == null ? "" : sub.optString("customer_name", "");
        String title, message, code = ""; int icon = R.drawable.ic_lock;
        // Title and text by problem; with no customer name and no known problem, the link code is
        // shown so the device can be linked.
        if ("vencida".equals(kind)) {
            title = getString(R.string.sub_expired_title);
            message = name.isEmpty() ? getString(R.string.sub_expired_self) : getString(R.string.sub_expired_customer, name);
        } else if ("sin_comprobar".equals(kind)) {
            title = getString(R.string.sub_check_title);
            message = getString(R.string.sub_check_msg);
            icon = R.drawable.ic_tv;
        } else if ("suspendida".equals(kind)) {
            title = getString(R.string.sub_suspended_title);
            message = name.isEmpty() ? getString(R.string.sub_suspended_self) : getString(R.string.sub_suspended_customer, name);
        } else if (!name.isEmpty()) {
            title = getString(R.string.sub_no_plan_title);
            message = getString(R.string.sub_no_plan_msg, name);
        } else {
            // Sin cliente asociado: se muestra el código de vinculación.
            title = getString(R.string.sub_missing_title);
            message = getString(R.string.sub_missing_msg);
            code = api.linkCode();
        }
        Dialog d = SubscriptionNotice.show(this, title, message, code, icon);
        subscribeDialog = d;
        // Close and Retry buttons of the notice.
        d.findViewById(R.id.sub_btn).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.sub_retry).setOnClickListener(v -> retrySubscription(d));
        d.setOnDismissListener(dd -> {
            // Cleared only when this dialog is still the current one.
            if (subscribeDialog == d) subscribeDialog = null;
            if (skipGuideOnDismiss) {
                // Se cerró tras un reintento exitoso: la reproducción ya arrancó.
                skipGuideOnDismiss = false; return;
            }
            // Si no hay nada reproduciéndose, abrir la guía. En modo catálogo no.
            if (catalogMode) return;
            if (engine == null || !engine.isPlaying()) {
                if (!guideOpen && !live.isEmpty()) toggleGuide();
            }
        });
    }

    /** "Reintentar": vuelve a consultar la suscripción y, si ya está
     *  activa, cierra el aviso y arranca la reproducción. */
    private void retrySubscription(Dialog d) {
        TextView btn = d.findViewById(R.id.sub_retry);
        // The button is disabled during the check so it cannot be pressed twice.
        btn.setEnabled(false); btn.setText(getString(R.string.sub_checking));
        ApiClient api = ApiClient.get(this);
        Thread t = new Thread(() -> {
            // Waits up to 3 s; active only when the server answered and reports no problem.
            boolean answered = api.refreshSubscriptionBlocking(3000L);
            boolean active   = answered && api.subscriptionProblem().isEmpty();
            runOnUiThread(() -> {
                // The user closed the notice meanwhile: nothing to update.
                if (!d.isShowing()) return;
                if (active) {
                    // skipGuideOnDismiss keeps the dismiss listener from opening the guide.
                    skipGuideOnDismiss = true;
                    d.dismiss();
                    tip(getString(R.string.sub_active));
                    Catalog.Item cur = current;
                    if (cur != null) startPlayback(cur);
                    return;
                }
                btn.setEnabled(true); btn.setText(getString(R.string.account_retry));
                tip(answered ? getString(R.string.sub_still_suspended)
                             : getString(R.string.sub_no_contact));
            });
        }, "tvgo-subs-retry");
        t.setDaemon(true); t.start();
    }

    /** Avisa los días de gracia restantes, si hay monitor de suscripción. */
    private void maybeWarnGrace() {
        SubscriptionMonitor m = subMonitor;
        if (m != null) m.warnGrace();
    }

    /** "yyyy-MM-ddTHH:mm:ss[.SSS]Z" → "dd/MM" (zona local). */
    private static String shortDate(String utcIso) {
        if (utcIso == null || utcIso.isEmpty()) return "";
        // With and without milliseconds; both parse as UTC and format in the es-CL locale;
        // unparseable input gives an empty string.
        for (String pat : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(pat, java.util.Locale.US);
                in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                java.util.Date d = in.parse(utcIso);
                if (d != null) return new java.text.SimpleDateFormat("dd/MM", new java.util.Locale("es", "CL")).format(d);
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private void styleOnboardingField(EditText field) {
        // Same look as the search field.
        field.setBackgroundResource(R.drawable.bg_search_field);
        int pad = dp(14);
        field.setPadding(pad, pad, pad, pad);
        field.setTextColor(getResources().getColor(R.color.tv_text));
        field.setHintTextColor(getResources().getColor(R.color.tv_text_mute));
        field.setSingleLine(true);
    }

    private void showAccountOnboarding() {
        // No second dialog while one of the flows is showing.
        if (onboardingFlow && activationDialog != null && activationDialog.isShowing()) return;
        if (onboardingFlow && accountOnboarding != null && accountOnboarding.isShowing()) return;
        onboardingFlow = true;
        // Finishing refreshes the subscription and plays; dismissing just ends the flow.
        activationDialog = new ActivationDialog(this, new ActivationDialog.Callbacks() {
            @Override public void onFinished(int status, String kind) {
                onboardingFlow = false;
                activationDialog = null;
                refreshAndPlay();
            }

            @Override public void onUseEmail() {
                // The hand-over keeps onboardingFlow set for the email dialog.
                activationDialog = null;
                showEmailOnboarding();
            }

            @Override public void onDismissed() {
                onboardingFlow = false;
                activationDialog = null;
            }
        });
        activationDialog.show();
    }

    private void showEmailOnboarding() {
        if (onboardingFlow && accountOnboarding != null && accountOnboarding.isShowing()) return;
        onboardingFlow = true;
        accountOnboarding = new OnboardingDialog(this, new OnboardingDialog.Callbacks() {
            @Override public void onFinished(int status, String kind) {
                onboardingFlow = false;
                accountOnboarding = null;
                refreshAndPlay();
            }

            // The link-code path ends this dialog and opens the code entry.
            @Override public void onLinkCode() {
                onboardingFlow = false;
                accountOnboarding = null;
                showLinkCodeEntry();
            }

            @Override public void onDismissed() {
                onboardingFlow = false;
                accountOnboarding = null;
            }
        });
        accountOnboarding.show();
    }

    /**
     * Ruta "ya tengo código": pide un código de 6 dígitos y
     * enlaza el dispositivo con él.
     */
    private void showLinkCodeEntry() {
        // Set until the dialog closes; other onboarding prompts wait.
        onboardingFlow = true;
        EditText input = new EditText(this);
        input.setHint(getString(R.string.account_link_hint));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only, at most 6.
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6) });
        styleOnboardingField(input);
        int pad = dp(16);
        input.setPadding(pad, pad, pad, pad);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.link_title))
                .setMessage(getString(R.string.link_msg))
                .setView(input)
                .setPositiveButton(getString(R.string.action_link), null)
                .setNegativeButton(getString(R.string.action_cancel), null)
                .create();
        // The positive button is wired after show, replacing the default so an invalid code does
        // not close the dialog.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String code = input.getText().toString().trim();
                // Exactly six digits.
                if (!code.matches("\\d{6}")) { tip(getString(R.string.link_bad_code)); return; }
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Disabled while the link request runs, enabled again on failure.
                positive.setEnabled(false);
                ApiClient api = ApiClient.get(this);
                Thread t = new Thread(() -> {
                    boolean ok = api.linkDevice(code);
                    runOnUiThread(() -> {
                        // The dialog was closed meanwhile: nothing to do.
                        if (!dialog.isShowing()) return;
                        if (!ok) {
                            positive.setEnabled(true);
                            tip(getString(R.string.account_link_fail));
                            return;
                        }
                        onboardingFlow = false;
                        dialog.dismiss();
                        tip(getString(R.string.link_done));
                        refreshAndPlay();
                    });
                }, "tvgo-link-device");
                t.setDaemon(true); t.start();
            });
            input.requestFocus();
        });
        // Any close ends the flow.
        dialog.setOnDismissListener(d -> onboardingFlow = false);
        styleDialog(dialog);
        dialog.show();
    }

    /** Tras vincular/canjear, releer la suscripción y arrancar el canal actual. */
    private void refreshAndPlay() {
        ApiClient api = ApiClient.get(this);
        // Waits up to 3 s for the subscription, then restarts the current channel; startPlayback
        // checks the block again.
        Thread t = new Thread(() -> {
            api.refreshSubscriptionBlocking(3000L);
            runOnUiThread(() -> {
                Catalog.Item cur = current;
                if (cur != null) startPlayback(cur);
            });
        }, "tvgo-onboard-play");
        t.setDaemon(true); t.start();
    }

    @Override protected void onResume() {
        super.onResume();
        // Syncs on resume when the controller says it is due.
        if (syncController != null && syncController.shouldSyncNow()) syncController.sync();
    }

    /** Aplica al Dialog su fondo redondeado (bg_dialog). */
    private void styleDialog(Dialog d) {
        if (d == null || d.getWindow() == null) return;
        // Rounded dialog background.
        d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
    }

    /** Borra canales recientes y progreso/duración VOD del perfil activo. */
    private void clearProfileHistory() {
        // Recent, last and previous channels and the continue-watching set are removed for this
        // profile.
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(pk("recent_channels"));
        ed.remove(pk("last_channel"));
        ed.remove(pk("prev_channel"));
        ed.remove(pk("milista") + "_cw");
        // Progress keys are found by the active profile id as prefix, e.g. an id "p1" removes keys
        // starting with "p1_vod_prog_".
        String profileId = profiles.active() == null ? "" : profiles.active().id;
        for (String k : new HashSet<>(sp.getAll().keySet())) {
            if (k.startsWith(profileId + "_vod_prog_") || k.startsWith(profileId + "_vod_dur_"))
                ed.remove(k);
        }
        ed.apply();
        // The in-memory recents and the visible list follow.
        recents.clear();
        applyActiveCat();
    }

    /** Limpia el caché de imágenes en disco y el de pestañas. */
    private void clearAppCaches() {
        new Thread(() -> {
            try {
                // clearDiskCache runs on a background thread, as Glide requires.
                Glide.get(MainActivity.this).clearDiskCache();
                tabCache.clear();
            } catch (Throwable ignored) {}
            runOnUiThread(() -> tip(getString(R.string.settings_cache_cleared)));
        }, "tvgo-cache").start();
    }

    /** Comparte el texto de la app (y su enlace, si hay) por el selector nativo. */
    private void shareApp() {
        String appName = getString(R.string.app_name);
        String msg = getString(R.string.settings_share_text, appName);
        String link = ApiClient.get(this).shareUrl();
        // The share link is appended when the API provides one.
        if (!link.isEmpty()) msg = msg + "\n" + link;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share_chooser, appName)));
    }

    private void ensurePinDialog() {
        if (pinDialog != null) return;
        // Created once and reused for every PIN request.
        pinDialog = new PinDialog(this, new PinDialog.Host() {
            public View liveUi() { return liveUi; }
            public View catalogUi() { return catalogUi; }
            public String pin() { return pinGet(); }
            public void savePin(String pin) {
                // The PIN is saved under the global kids_pin key, shared by all profiles.
                getSharedPreferences("tvgo", MODE_PRIVATE).edit().putString("kids_pin", pin).apply();
            }
            public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            public Handler handler() { return handler; }
            public int dp(int v) { return MainActivity.this.dp(v); }
            public void sfxMove() { playSfx(sfxMove, 0.5f); }
            public void sfxClick() { playSfx(sfxClick, 0.85f); }
            // Closing the PIN redraws the open profile section.
            public void onClosed() { if (profileMode) pfShow(pfSection); }
        });
    }

    // PIN parental.
    private String pinGet() { return getSharedPreferences("tvgo", MODE_PRIVATE).getString("kids_pin", getString(R.string.pin_default)); }
    /**
     * Set means any saved PIN; pinGet falls back to the default resource when none is saved.
     */
    private boolean pinIsSet() { return getSharedPreferences("tvgo", MODE_PRIVATE).contains("kids_pin"); }

    /**
     * Pide ingresar el PIN y ejecuta una acción.
     */
    private void pinAsk(String title, String sub, Runnable onOk) { pinAsk(title, sub, onOk, null); }
    /** Igual que pinAsk pero con onCancel. */
    private void pinAsk(String title, String sub, Runnable onOk, Runnable onCancel) {
        ensurePinDialog();
        // onCancel may be null.
        pinDialog.ask(title, sub, onOk, onCancel);
    }

    /**
     * Pide CREAR un PIN nuevo.
     */
    private void pinSet(Runnable onSaved) { pinSet(onSaved, null); }
    /** Igual que pinSet pero con onCancel. */
    private void pinSet(Runnable onSaved, Runnable onCancel) {
        ensurePinDialog();
        // onCancel may be null.
        pinDialog.set(onSaved, onCancel);
    }

    private void applyProfile() {
        // Kids theme for a kids profile or when the Kids tab is open.
        applyKidsTheme(profiles.isKids() || "Kids".equals(activeTab));
        applySubStyle();
        paintAvatars();
        paintProfileCard();
        // Recents reloaded from the new profile's keys.
        recents.clear();
        String rec = getSharedPreferences("tvgo", MODE_PRIVATE).getString(pk("recent_channels"), "");
        for (String c : rec.split(",")) if (!c.isEmpty()) recents.add(c);
        // El catálogo depende del perfil activo: se vacían los caches del anterior.
        tabCache.clear(); catCache.clear();
        // Adult and radio visibility follow the new profile.
        catAdapter.setAdultVisible(adultAllowed()); catAdapter.setRadioVisible(!kidsProfile());
        rebuildLive();
        if (!activeTab.isEmpty() && catalogMode) showTab(activeTab);
        // Si el canal que se estaba viendo NO existe para el perfil nuevo, caer al primero.
        if (current != null && !live.contains(current) && !live.isEmpty()) {
            // tuneIndex starts playback and leaves catalog mode, so the flag is kept to restore
            // it.
            boolean wasCatalog = catalogMode;
            tuneIndex(0, true);
            // Si se estaba en el perfil o en la búsqueda, volver al catálogo con el player mudo.
            if (wasCatalog && (profileMode || search.isMode())) {
                // Back to the catalog with the player muted.
                catalogMode = true; catalogUi.setVisibility(View.VISIBLE);
                engine.setMuted(true);
            }
        }
        // Si estaba navegando el catálogo, repintar las filas bajo el perfil nuevo.
        if (catalogMode && !activeTab.isEmpty()) showTab(profiles.isKids() ? "Kids" : activeTab);
        // Repintar también la guía.
        if (guideAdapter != null) notifyGuideChanged(0);
        // Si estaba la búsqueda, refrescar para que respete el perfil nuevo.
        if (search.isMode()) search.paintSearchHome();
    }

    /** Pinta el avatar del perfil activo en menú, tabs y card del perfil. */
    private void paintAvatars() {
        if (profiles == null) return;
        Profiles.Profile pr = profiles.active();
        // "U" when no profile is active.
        String av = pr == null ? "U" : pr.avatar;
        if (menuAvatar != null) menuAvatar.setText(av);
        if (tabAvatar != null) tabAvatar.setText(av);
        if (pfCardAv != null) pfCardAv.setText(av);
    }

    private void resetSleepTimer() {
        SleepGuard guard = sleepGuard;
        // No guard yet during early start-up.
        if (guard != null) guard.touch();
    }

    // ==========================================================================
    //  OPENER (entrada genérica desde portada / filas del catálogo)
    // ==========================================================================

    public void onOpen(Catalog.Item item) {
        // Search picks first, then on-demand items open their sheet.
        if (search.isMode()) { search.searchPick(item); return; }
        if (item.isVod()) { openVodSheet(item); return; }
        // A live item from the catalog leaves the catalog with sound and tunes it.
        if (catalogMode && item.isLive()) {
            // Canal en vivo desde el catálogo: salir al player con sonido.
            catalogMode = false;
            catalogUi.setVisibility(View.GONE);
            markTab("En vivo");
            engine.setMuted(false);
            Runnable stop = catalogStop;
            if (stop != null) {
                handler.removeCallbacks(stop);
                catalogStop = null;
            }
            tuneAny(item);
            poke();
            return;
        }
        // Anything else opens a programme sheet.
        ProgramSheet.open(this, item);
    }

    public void playEpisode(Catalog.Item item, String contentId, String epName, int epNum) {
        // The series becomes the sheet item so closeVodPlayer returns to its sheet.
        sheetItem = item;
        playFromSheet(contentId, epName, epNum);
    }

    @Override
    public void onGuidePick(Catalog.Item item) {
        // Picking the channel already playing just closes the guide.
        if (current != null && item.code.equals(current.code)) {
            if (guideOpen) toggleGuide();
            return;
        }
        tune(item);
        if (guideOpen) guideDetailPanel.update(item);
    }

    @Override
    public void onGuideLongPress(Catalog.Item item) {
        if (item == null) return;
        String code = item.code;
        String name = item.name;
        // The first option toggles the permanent block, the second asks a duration.
        String[] opts = isBlocked(code)
                ? new String[]{getString(R.string.guide_opt_unblock), getString(R.string.guide_opt_block_for)}
                : new String[]{getString(R.string.guide_opt_block), getString(R.string.guide_opt_block_for)};
        styleDialog(new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(opts, (d, w) -> {
                    if (w == 0) toggleBlock(code, name);
                    else if (w == 1) askBlockFor(code, name);
                }).setNegativeButton(R.string.guide_opt_cancel, null).show());
    }

    @Override
    public void onGuideFocus(Catalog.Item item) {
        guideDetailPanel.update(item);
    }

    @Override
    public String epgLine(Catalog.Item item) {
        String key = item.epgCode.isEmpty() ? item.code : item.epgCode;
        Epg epg = epgCache.get(key);
        // An expired programme is dropped and fetched again; null until the new data arrives.
        if (epg == null) return null;
        // Programa vencido: descartarlo y pedir el EPG de nuevo.
        if (epg.nowEndMs > 0L && System.currentTimeMillis() > epg.nowEndMs) {
            epgCache.remove(key);
            fetchEpgFor(item);
            return null;
        }
        return epg.nowTitle;
    }

    @Override
    public String epgNext(Catalog.Item item) {
        String key = item.epgCode.isEmpty() ? item.code : item.epgCode;
        Epg epg = epgCache.get(key);
        if (epg != null && epg.nextTitle != null && !epg.nextTitle.isEmpty()) {
            // E.g. 7.5 minutes left gives "en 7 min: Title"; under a minute "ahora"; a passed end
            // time gives null.
            long left = epg.nowEndMs - System.currentTimeMillis();
            if (left <= 0L) return null;
            long mins = left / 60000L;
            return (mins <= 0L ? "ahora" : mins == 1L ? "en 1 min" : "en " + mins + " min") + ": " + epg.nextTitle;
        }
        return null;
    }

    @Override
    public int epgProgress(Catalog.Item item) {
        String key = item.epgCode.isEmpty() ? item.code : item.epgCode;
        Epg epg = epgCache.get(key);
        // E.g. 15 minutes into a 60-minute show gives 25; outside the slot or without a title, -1.
        if (epg != null && epg.nowTitle != null && epg.nowEndMs > epg.nowStartMs) {
            long total = epg.nowEndMs - epg.nowStartMs;
            long elapsed = System.currentTimeMillis() - epg.nowStartMs;
            if (elapsed >= 0L && elapsed <= total) return (int) (elapsed * 100L / total);
        }
        return -1;
    }

    public void onPlayRequested(Catalog.Item item) {
        tuneAny(item);
    }

    @Override
    public boolean isFav(String code) {
        // Reads the cached favourites.
        return favsRead().contains(code);
    }

    public void toggleFav(String code, String name) {
        // Works on a copy, saved and cached again below.
        Set<String> favs = getFavs();
        if (favs.contains(code)) {
            favs.remove(code);
            tip(getString(R.string.msg_removed_from_favorites));
        } else {
            favs.add(code);
            tip(getString(R.string.msg_added_to_favorites));
        }
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putStringSet(pk("favs"), favs).apply();
        // The cache is replaced with the saved set, then banner and guide repaint.
        favsCache = new HashSet<>(favs);
        updateBanner();
        if (guideAdapter != null) notifyGuideChanged(0);
    }

    private Set<String> blockedRead() {
        // Loaded lazily and replaced by toggleBlock.
        Set<String> b = blockedCache;
        if (b != null) return b;
        Set<String> saved = getSharedPreferences("tvgo", MODE_PRIVATE).getStringSet(pk("blocked"), null);
        b = saved == null ? new HashSet<>() : new HashSet<>(saved);
        blockedCache = b; return b;
    }

    /** ¿Está bloqueado el canal (de forma permanente o hasta una hora dada)? */
    private boolean isBlocked(String code) {
        if (code == null) return false;
        if (blockedRead().contains(code)) return true;
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        // Timed blocks are epoch ms strings under the blockedUntil key plus '|' and the code.
        String exp = p.getString(pk("blockedUntil") + "|" + code, "");
        if (!exp.isEmpty()) {
            long until = Long.parseLong(exp);
            if (until > System.currentTimeMillis()) return true;
            // An expired timed block is removed on read.
            p.edit().remove(pk("blockedUntil") + "|" + code).apply(); // caducó
        }
        return false;
    }

    /** Selector de duración para bloquear un canal. */
    private void askBlockFor(String code, String name) {
        if (code == null || code.isEmpty()) return;
        // Minutes matching the labels: 30 min, 1 h, 3 h, 12 h, 1 day.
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
        // A copy, so the cached set is replaced rather than changed in place.
        Set<String> b = new HashSet<>(blockedRead());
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
        // E.g. 180 minutes blocks until now plus 10,800,000 ms.
        long until = System.currentTimeMillis() + minutes * 60_000L;
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putString(pk("blockedUntil") + "|" + code, String.valueOf(until)).apply();
        tip(n + ": bloqueado " + minutes + " min");
        if (guideAdapter != null) notifyGuideChanged(0);
        // Refresca el panel de detalle del ítem con foco.
        Catalog.Item fi = guideFocus.focusItem();
        if (fi != null) guideDetailPanel.update(fi);
    }
    /** Favoritos en caché (leídos de las prefs una sola vez por invalidación). */
    private Set<String> favsRead() {
        // Loaded from preferences once until invalidated.
        Set<String> c = favsCache;
        if (c != null) return c;
        SharedPreferences p = getSharedPreferences("tvgo", MODE_PRIVATE);
        Set<String> s = p.getStringSet(pk("favs"), null);
        c = (s == null) ? new HashSet<>() : new HashSet<>(s);
        favsCache = c;
        return c;
    }

    /** Copia defensiva de los favoritos. */
    private Set<String> getFavs() { return new HashSet<>(favsRead()); }

    /** Nombres de los canales del catálogo en vivo. */
    public Set<String> liveCatalogNames() {
        // Built under the allLive lock.
        Set<String> s = new HashSet<>();
        synchronized (allLive) {
            for (Catalog.Item it : allLive) if (it != null && it.name != null) s.add(it.name);
        }
        return s;
    }

    public void onCardHover(Catalog.Item it) {
        if (it == null) return;
        // Remembered even outside catalog mode, for focus restore.
        lastFocusedCard = it.code;
        if (!catalogMode) return;
        if (!it.isVod()) return;
        // A fetch only when some detail is missing.
        boolean lacking = it.score <= 0 || it.year.isEmpty() || it.desc.isEmpty() || it.backdrop.isEmpty() || it.genre.isEmpty();
        if (!lacking) return;
        // Se posterga el fetch: sólo si el foco se queda un rato sobre la tarjeta se pide la metadata.
        if (hoverPrefetch != null) handler.removeCallbacks(hoverPrefetch);
        hoverPrefetch = () -> {
            hoverPrefetch = null;
            // Treated as series with several volumes, vodType "0", or a teleplay or anime
            // programType.
            boolean isSeries = it.volumnCount > 1 || "0".equals(it.vodType)
                    || "teleplay".equals(it.programType) || "anime".equals(it.programType);
            MetadataClient.fetch(VodFormat.cleanTitle(it.name), isSeries, m -> runOnUiThread(() -> {
                if (m == null) return;
                // Fills only empty fields; the poster stands in for a missing backdrop.
                if (it.score <= 0 && m.score > 0) it.score = m.score;
                if (it.year.isEmpty() && !m.year.isEmpty()) it.year = m.year;
                if (it.genre.isEmpty() && !m.genre.isEmpty()) it.genre = m.genre;
                if (it.backdrop.isEmpty() && !m.backdrop.isEmpty()) it.backdrop = m.backdrop;
                else if (it.backdrop.isEmpty() && !m.poster.isEmpty()) it.backdrop = m.poster;
            }));
        };
        // Waits 420 ms of steady focus before fetching.
        handler.postDelayed(hoverPrefetch, 420);
    }

    /**
     * A long press opens like a click.
     */
    public void onCardLong(Catalog.Item it) { if (it != null) onOpen(it); }

    /** Toast en el HUD; se oculta solo. */
    private void tip(String msg) {
        // Visible 1.4 s, then fades over 0.3 s; a new tip cancels the fade of the last one.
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
                // The file is read fully into a buffer of its length; a short read stops early.
                if ((auth == null || auth.isEmpty()) && intent.hasExtra("auth_file")) {
                    try {
                        java.io.File f = new java.io.File(intent.getStringExtra("auth_file"));
                        byte[] b = new byte[(int) f.length()]; int r;
                        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                            for (int off = 0; off < b.length; off += r) {
                                r = in.read(b, off, b.length - off);
                                if (r < 0) break;
                            }
                        }
                        auth = new String(b, java.nio.charset.StandardCharsets.UTF_8).trim();
                    } catch (Throwable t) { AppLog.w("TvGo", "auth_file read failed: " + t); }
                }
                // No signature: a tip and nothing else.
                if (auth == null || auth.isEmpty()) { tip(getString(R.string.msg_no_signature_auth)); return; }
                // AuthStore.put answers through onOk or onErr; a code extra tunes that channel on
                // success.
                AuthStore.put(MainActivity.this, auth, new AuthStore.Callback() {
                    @Override public void onOk(String m) {
                        tip(m);
                        if (code != null && !code.isEmpty()) {
                            // Looked up in the catalog, not the visible list; tune opens a sheet
                            // when the channel is not in live.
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
        // Only apps signed by the same maker hold the permission (AndroidManifest.xml) and may send it.
        String perm = "com.dalnolor.app.permission.SET_AUTH";
        // API 33 and up take the exported flag when registering.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            registerReceiver(authReceiver, new IntentFilter("com.dalnolor.app.SET_AUTH"), perm, null, Context.RECEIVER_EXPORTED);
        else registerReceiver(authReceiver, new IntentFilter("com.dalnolor.app.SET_AUTH"), perm, null);
    }

    @Override protected void onStop() {
        // Pauses the engine and cancels the clock, live retry, auto-hide and no-picture callbacks;
        // onStart restarts the clock.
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
        // Logged once, on the first focus gain.
        if (hasFocus && firstDrawAt == 0) {
            firstDrawAt = System.currentTimeMillis();
            Log.i("TvGo", "primer dibujado: " + (firstDrawAt - appStartAt) + " ms desde el arranque");
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Resumes the engine, clock, banner ticker in catalog mode and the subscription monitor.
        if (engine != null) engine.resume();
        clockTick.run();
        if (catalogMode) banner.startTicker();
        if (subMonitor != null) subMonitor.start();
    }

    /** Liberar memoria cuando Android nos lo pide. */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // Frees engine memory and Glide's caches at the given level.
            if (engine != null) engine.trimMemory();
            Glide.get(this).trimMemory(level);
        } catch (Throwable ignored) {}
    }

    /** Memoria baja: se recorta el motor y la caché de imágenes. */
    @Override public void onLowMemory() {
        super.onLowMemory();
        try {
            if (engine != null) engine.trimMemory();
            // Low memory trims the image cache completely.
            Glide.get(this).trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } catch (Throwable ignored) {}
    }

    @Override protected void onDestroy() {
        // The controller's pending start-up work is cancelled first.
        if (engineController != null) engineController.cancel();
        // Drops every pending post, including the self-rescheduling ticks.
        handler.removeCallbacksAndMessages(null);
        if (sleepGuard != null) sleepGuard.stop();
        // Executors shut down, the receiver unregistered, and engine and sound pool released.
        epgExec.shutdownNow();
        sfxExec.shutdown();
        if (authReceiver != null) { try { unregisterReceiver(authReceiver); } catch (Throwable ignored) {} authReceiver = null; }
        if (engine != null) engine.release();
        if (sfxPool != null) { try { sfxPool.release(); } catch (Throwable ignored) {} sfxPool = null; }
        super.onDestroy();
    }
}
