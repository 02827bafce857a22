package com.dalnolor.app;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    /** Datos de EPG cacheados por canal (programa actual y siguiente). */
    static class Epg {
        String code;
        long fetchedAt;
        String nextTitle;
        long nowEndMs;
        long nowStartMs;
        String nowTitle;
        String nowDesc = "";
    }

    private static final long BACK_EXIT_MS = 3000L;
    private static final int CW_MAX = 20;
    private static final long EPG_TTL_MS = 1800000L;
    private static final long FIRST_PAINT_MS = 1100L;
    private static final long KEEP_ALIVE_MS = 180000L;
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_BLOCKED_UNTIL = "blockedUntil";
    private static final String KEY_KIDS_PIN = "kids_pin";
    private static final long LICENSE_GAP_MS = 60_000L;
    private static final int LICENSE_MAX_FAILS = 3;
    private static final long LICENSE_STALE_MS = 1200000L;
    private static final String LIVE_CACHE_FILE = "live_channels.json";
    private static final long LIVE_CACHE_MAX_AGE = 21600000L;
    private static final long NEXT_WINDOW_MS = 30_000L;
    static final String PREFS = "tvgo";
    private static final int SHELF_PAGE = 60;
    private static final long SYNC_WATCH_MS = 120000L;
    static final String TAG = "TvGo";
    private static final long UI_HIDE_MS = 9000L;
    private static final long VOD_HIDE_MS = 8000L;
    private static final int VOD_INDEX_CAP = 5000;
    // Formato reloj reutilizado (HH:mm): una única instancia para todos los ticks del reloj.
    private static final SimpleDateFormat CLOCK_FMT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final String[][] TAB_COLS = {{"Pel\u00edculas", "_movies"}, {"Series", "_series"},
            {"Anime", "_anime"}, {"Kids", "_kids"}};
    private static final float[] SUB_SIZES = {14f, 18f, 24f, 32f};
    private static final int[] SUB_COLORS = {-1, -8062, -8331542, -5908825};
    private static final int[] SUB_BGS = {0, -2013265920, -16777216};
    private static final ExecutorService fetchExec =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "tvgo-fetch"); t.setDaemon(true); return t; });

    private OnboardingDialog accountOnboarding;
    private AccountSection accountSection;
    private ActivationDialog activationDialog;
    private volatile long appStartMs;
    private BroadcastReceiver authReceiver;
    private long backArmedAt;
    private ImageButton banFav;
    private ImageView banLogo;
    private TextView banName;
    private TextView banNext;
    private TextView banNum;
    private ProgressBar banProg;
    private TextView banStatus;
    private Banner banner;
    private volatile Set<String> blockedCache;
    private boolean bootToHome;
    private CategoryAdapter catAdapter;
    private TextView catEmpty;
    private Catalog catalog;
    private SectionAdapter catalogAdapter;
    private CatalogFocus catalogFocus;
    private CatalogKeys catalogKeys;
    boolean catalogMode;
    Runnable catalogStop;
    View catalogUi;
    private TextView clock;
    private Catalog.Item current;
    private Runnable digitTimer;
    PlayerEngine engine;
    private EngineController engineController;
    private volatile boolean epgOffline;
    private EpgClient epgXml;
    private EpisodeStrip episodeStrip;
    private volatile Set<String> favsCache;
    private long firstDrawAt;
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
    private HelpSection helpSection;
    private Runnable hoverPrefetch;
    private boolean kidsMode;
    private String lastFocusedCard;
    private Catalog.Item lastItem;
    private volatile long lastLicenseFailAt;
    private volatile long lastLicenseFetch;
    private boolean licenseStartPending;
    private Catalog.Item licenseWaitItem;
    private volatile boolean liveFetchBusy;
    private Runnable liveFetchRetry;
    private volatile long liveFetchedAt;
    private LiveKeys liveKeys;
    private volatile boolean liveLicenseBusy;
    private int liveLicenseFails;
    private volatile boolean liveLicensesFromCache;   // la sesión viva surgió del caché (licencias no refrescadas)
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;
    private Catalog.Item liveRetryItem;
    private int liveRetryN;
    View liveUi;
    private TextView menuAvatar;
    private TextView netWarn;
    private TextView numDisplay;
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
    private boolean onboardingFlow;
    private OnboardingKeys onboardingKeys;
    private View onboardingOverlay;
    private TextView pfCardAv;
    private TextView pfCardName;
    private TextView pfCardType;
    private LinearLayout pfContent;
    private LinearLayout pfNav;
    private PinDialog pinDialog;
    private PlayerKeys playerKeys;
    private Runnable preloadIdleRun;
    private ProfileChrome profileChrome;
    private ProfileMenu profileMenu;
    private boolean profileMode;
    private ProfileSection profileSection;
    private View profileUi;
    Profiles profiles;
    private EqualizerView radioEq;
    private ImageView radioLogo;
    private TextView radioName;
    private View radioPanel;
    private TextView radioState;
    private ProfileRows rows;
    private RecyclerView sections;
    private boolean seeking;
    private SettingsSection settingsSection;
    private SoundPool sfxPool;
    private Catalog.Item sheetItem;
    private boolean skipGuideOnDismiss;
    private SleepGuard sleepGuard;
    View splash;
    private ProgressBar splashBar;
    private boolean splashHold;   // sujeción del splash mientras arranca la caché/stream
    private TextView splashMsg;
    private int splashPct;
    private SubscriptionMonitor subMonitor;
    private Dialog subscribeDialog;
    private View surface;
    private SyncController syncController;
    private TextView tabAvatar;
    private int tabReq;
    private volatile boolean tabsPreloading;
    private TextView tip;
    private TrackPanel trackPanel;
    private TextView trackSubPreview;
    private UpdateChecker updateChecker;
    private volatile boolean userFetchActive;
    private int vodAutoN;
    private View vodCurtain;
    private int vodEpNum;
    private volatile JSONArray vodEps;
    private LinearLayout vodError;
    private TextView vodErrorMsg;
    Catalog.Item vodItem;
    private LinearLayout vodLoading;
    private TextView vodLoadingTxt;
    private boolean vodMode;
    private boolean vodPaused;
    private ImageView vodSeekVeil;
    private VodSheet vodSheet;
    private TextView vodSubtitles;
    private Runnable vodTick;
    View vodUi;
    private View vpDownHint;
    private TextView vpDur;
    private TextView vpEp;
    private TextView vpNext;
    private ImageView vpPause;
    private TextView vpPos;
    private ImageButton vpRestart;
    private TextView vpRestartLbl;
    private SeekBar vpSeek;
    private TextView vpTitle;
    private View vpUpnext;
    private ProgressBar vpUpnextBar;
    private TextView vpUpnextSub;
    private TextView vpUpnextTitle;
    private final List<Catalog.Item> allLive = new ArrayList<>();
    private final List<Catalog.Item> liveFull = new ArrayList<>();
    final List<Catalog.Item> live = new ArrayList<>();
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Catalog.Item> byNumber = new HashMap<>();
    private int liveIdx = -1;
    private int activeCatId = 0;
    private final List<Catalog.Item> radioLive = new CopyOnWriteArrayList<>();
    private final Map<Integer, Catalog.Item> radioByNumber = new ConcurrentHashMap<>();
    private final Set<String> radioDead = new HashSet<>();
    private final Map<Integer, List<Catalog.Item>> catCache = new ConcurrentHashMap<>();
    private final Set<Integer> adultCatIds = ConcurrentHashMap.newKeySet();
    private final Set<String> adultCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, Catalog.Item> adultItems = new ConcurrentHashMap<>();
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    final Map<String, Catalog.Item> vodIndex = new ConcurrentHashMap<>();
    private String vodEpId = "";
    private String vodEpTitle = "";
    private final Runnable liveRetryRun = this::liveRetryTick;
    private boolean liveNoPictureShown = false;
    // Si el loader del canal sigue visible, lo marca como "sin respuesta" en vez de girar para siempre.
    private final Runnable liveNoPicture = () -> {
        LinearLayout loader = this.liveLoad;
        // Skips the "no response" message when the loader has already been hidden, so a channel
        // that started in time is never marked as failing.
        if (loader == null) return;
        if (loader.getVisibility() != View.VISIBLE) return;
        liveNoPictureShown = true;
        liveLoadTxt.setText(R.string.live_no_response);
    };
    private final List<Runnable> licenseAfter = new ArrayList<>();
    private String vodRetryKey = "";
    private final Runnable vodAutoRun = this::vodRetryTick;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder digits = new StringBuilder();
    private boolean splashUp = true;
    private int onboardingStep = 0;
    private String onboardingProfileName = "";
    private int onboardingProfileType = 0;
    String backToMode = "live";
    int sfxClick = -1;
    int sfxMove = -1;
    private String pfSection = "perfil";
    // Latido periódico al portal; el intervalo lo da el portal (15 min por defecto).
    private final Runnable heartbeatTick = new Runnable() {
        @Override
        public void run() {
            // The heartbeat call runs on the EPG pool to keep network work off the main thread;
            // its errors are ignored so the schedule never stops.
            MainActivity.this.epgExec.execute(() -> {
                try {
                    MainActivity.this.engine.getPortal().heartbeat();
                } catch (Throwable ignored) {}
            });
            int heartBeatMin = MainActivity.this.engine.getPortal().heartBeatMin();
            // A non-positive interval from the portal falls back to 15 min; for example 0 gives 15
            // × 60,000 = 900,000 ms.
            int minutes = heartBeatMin <= 0 ? 15 : heartBeatMin;
            MainActivity.this.handler.postDelayed(this, minutes * 60000L);
        }
    };
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();
    private final Set<String> epgPending = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Integer> epgFails = new ConcurrentHashMap<>();
    private final Map<String, Long> epgRetryAt = new ConcurrentHashMap<>();
    // Con la EPG caída, reintenta cada 30 s sobre el canal actual (o el enfocado en la guía).
    private final Runnable epgRetryTick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling as soon as the EPG is back online; whatever sets epgOffline again
            // must repost this runnable.
            if (!MainActivity.this.epgOffline) {
                return;
            }
            Catalog.Item target = MainActivity.this.current;
            // With no channel playing, the guide's focused item is used instead; if neither exists
            // the tick only reschedules.
            if (target == null && MainActivity.this.guideOpen) {
                target = MainActivity.this.guideFocus.focusItem();
            }
            if (target != null) {
                MainActivity.this.fetchEpgFor(target);
            }
            MainActivity.this.handler.postDelayed(this, 30000L);
        }
    };
    private final ExecutorService epgExec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-epg");
        t.setDaemon(true);
        return t;
    });
    private final Runnable hideUi = () -> {
        // Auto-hide of the live overlay does not apply in catalog or VOD mode; in live mode it
        // also closes the guide.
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
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.clock.setText(MainActivity.CLOCK_FMT.format(new Date()));
            // The EPG row is refreshed only outside the catalog; the clock text is updated every
            // 15 s regardless.
            if (!MainActivity.this.catalogMode) {
                MainActivity.this.refreshEpgRow();
            }
            MainActivity.this.handler.postDelayed(this, 15000L);
        }
    };
    final SearchController search = new SearchController(this);
    private long lastZapTime = 0L;
    private final Handler zapHoldHandler = new Handler(Looper.getMainLooper());
    private final Object userFetchLock = new Object();
    private final Map<String, Integer> rootCols = new ConcurrentHashMap<>();
    volatile int[] kidsColsCache = null;
    private final Runnable dropSeekVeil = () -> {
        vodSeekVeil.setVisibility(View.GONE);
        vodSeekVeil.setImageDrawable(null);
    };
    private final Runnable veilCapture = () -> {
        // Only captures when the seek veil is still showing; the veil is dropped 420 ms after the
        // frame is frozen.
        if (vodSeekVeil.getVisibility() != View.VISIBLE) {
            return;
        }
        freezeVeilFrame();
        handler.postDelayed(dropSeekVeil, 420L);
    };
    // Oculta los controles del VOD (salvo en pausa o con el panel de pistas abierto) y bloquea su foco.
    private final Runnable hideVod = () -> {
        if (vodMode && !vodPaused) {
            TrackPanel panel = this.trackPanel;
            // An open track panel keeps the controls visible; the panel is expected to reschedule
            // hiding when it closes.
            if (panel != null && panel.isShowing()) {
                return;
            }
            vodUi.animate().alpha(0f).setDuration(120L).withEndAction(() -> {
                // Re-checks vodMode at the end of the 120 ms fade since playback may have left VOD
                // during the animation.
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
                    View focused = getCurrentFocus();
                    // Focus is cleared only if it sits inside the VOD controls, and descendants
                    // are then blocked so D-pad keys cannot land on hidden buttons.
                    if (focused != null && inView(focused, vodUi)) {
                        focused.clearFocus();
                    }
                    ((ViewGroup) vodUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            }).start();
        }
    };
    private final ExecutorService sfxExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tvgo-sfx");
        t.setDaemon(true);
        return t;
    });
    private final Runnable syncWatch = new Runnable() {
        @Override
        public void run() {
            // Sync runs only with the API enabled, profiles loaded and the activity alive, but the
            // check reschedules every SYNC_WATCH_MS (2 min) regardless.
            if (ApiClient.get(MainActivity.this).enabled() && !MainActivity.this.isFinishing()
                    && MainActivity.this.profiles != null) {
                MainActivity.this.syncController.sync();
            }
            MainActivity.this.handler.postDelayed(this, SYNC_WATCH_MS);
        }
    };
    private final long appStartAt = System.currentTimeMillis();

    /** Si el índice VOD supera el tope, conserva solo los códigos presentes en las pestañas cacheadas. */
    private void trimVodIndex() {
        // Only trims once the index passes VOD_INDEX_CAP (5000); below that every indexed item is
        // kept regardless of where it came from.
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
        // Iterates over a copy of the key set so entries can be removed mid-loop; any code not
        // found in a cached tab is dropped, including codes added by search or deep links, so the
        // index can shrink well below the cap in one pass.
        for (String code : new ArrayList<>(vodIndex.keySet())) {
            if (!keep.contains(code)) vodIndex.remove(code);
        }
    }

    private void liveRetryTick() {
        if (!catalogMode && !vodMode) {
            Catalog.Item item = this.current;
            if (item != null) startPlayback(item);
        }
    }

    private void vodRetryTick() {
        if (vodMode && vodItem != null) {
            vodError.setVisibility(View.GONE);
            playVod0(vodItem, vodEpId, vodEpTitle, vodEpNum);
        }
    }

    /** Guarda el catálogo live en disco vía fichero temporal + rename. */
    private void saveLiveCache(JsonArray array) {
        try {
            File f = new File(getFilesDir(), "live_channels.json");
            File tmp = new File(getFilesDir(), "live_channels.json.tmp");
            // Writes to a temporary file first so a crash mid-write never leaves a truncated
            // live_channels.json that loadLiveCache would then try to parse.
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            // renameTo can fail when the target already exists on some filesystems, so the old
            // file is deleted and the rename retried; if the second rename also fails, the
            // previous cache is gone and only the .tmp file remains.
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, "live cache save failed: " + e);
        }
    }

    private void loadLiveCache() {
        new Thread(() -> {
            try {
                File f = new File(getFilesDir(), "live_channels.json");
                // Files under 1024 bytes are treated as empty or broken and skipped without
                // deletion.
                if (!f.exists() || f.length() < 1024) return;

                // Cache older than LIVE_CACHE_MAX_AGE (21,600,000 ms = 6 h) is deleted rather than
                // loaded, so stale channel lists never reach the UI.
                if (System.currentTimeMillis() - f.lastModified() > LIVE_CACHE_MAX_AGE) {
                    f.delete();
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (FileInputStream fis = new FileInputStream(f)) {
                    // The stream buffer is presized to the file length, capped at
                    // Integer.MAX_VALUE, to avoid repeated regrowth while reading.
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
                    // The activity may have been torn down or not yet built its catalog by the
                    // time this runs; in that case the cached items are discarded.
                    if (catalog == null) return;
                    catalog.applyLiveItems(items);
                    // Starts from the file's modification time so liveLicensesStale measures age
                    // from when the data was actually written, not from now.
                    liveFetchedAt = f.lastModified();
                    rebuildLive();
                    // ¿el caché trae licencias vivas?
                    boolean alive = cacheLicenceAlive();
                    // If no sampled licence is still alive, the session is flagged as coming from
                    // cache so liveLicensesStale forces a portal refresh.
                    liveLicensesFromCache = !alive;
                    // A live licence resets the fetch time to now, which keeps liveLicensesStale
                    // false for the next LICENSE_STALE_MS (20 min).
                    if (alive) liveFetchedAt = System.currentTimeMillis();
                    if (guideAdapter != null) notifyGuideChanged(0);
                    Log.i(TAG, "live catalog (cache): " + live.size() + " channels");
                    // Auto-tunes from cache only when licences are alive, nothing is playing, no
                    // VOD or catalog is open and the boot did not ask for the home screen;
                    // splashHold keeps the splash up while the stream starts.
                    if (!liveLicensesFromCache && !live.isEmpty()
                            && current == null && !vodMode && !catalogMode && !bootToHome) {
                        if (liveUi != null) liveUi.setVisibility(View.VISIBLE);
                        Log.i(TAG, "tune from cache (licence alive)");
                        splashHold = true;
                        tuneIndex(resumeIndex(), true);
                    }
                    // Always asks for fresh licences afterwards, even when the cache looked alive;
                    // the call itself applies the gap and failure limits.
                    refreshLiveLicenses(null);
                });
            } catch (Throwable e) {
                AppLog.w(TAG, "live cache load failed: " + e);
            }
        }, "tvgo-livecache").start();
    }

    /** Muestrea uno de cada 7 canales: basta uno con licencia vigente más de 2 min. */
    private boolean cacheLicenceAlive() {
        // Expiry values are compared in seconds, so the clock is converted from milliseconds;
        // "alive" means expiring more than 120 s from now.
        long now = System.currentTimeMillis() / 1000L;
        List<Catalog.Item> src = allLiveSnapshot();
        long maxExp = 0; int withExp = 0;
        // Sampling every 7th channel keeps the check cheap on large lists; with 700 channels only
        // 100 are inspected, and the first live one returns true immediately.
        for (int i = 0; i < src.size(); i += 7) {
            Catalog.Item it = src.get(i);
            if (it == null) continue;
            long exp = it.licenseExpirySec();
            if (exp > 0) withExp++;
            if (exp > maxExp) maxExp = exp;
            if (exp > now + 120) return true;
        }
        // Only reached when no sampled channel qualified; logs how many samples had an expiry and
        // the best one found for diagnosis.
        Log.i(TAG, "cache licences: items=" + src.size() + " conCaducidad=" + withExp + " mejor=" + maxExp + " ahora=" + now);
        return false;
    }

    private boolean liveLicensesStale() {
        // La sesión salió del caché (licencias no refrescadas): hay que pedir al portal.
        if (liveLicensesFromCache) return true;
        // With no fetch recorded yet, licences are not considered stale; this only changes once a
        // cache load or portal fetch sets liveFetchedAt.
        if (liveFetchedAt <= 0) return false;
        return System.currentTimeMillis() - liveFetchedAt > LICENSE_STALE_MS;
    }

    /**
     * Refresca las licencias live desde el portal (incluidas las categorías adultas) y las
     * parchea sobre el catálogo. Corre en hilo; al terminar vuelve a la UI. Encola callbacks
     * porque varios llamadores pueden pedirlo a la vez.
     */
    private void refreshLiveLicenses(Runnable after) {
        // The callback is queued before any early return so every caller is eventually run by
        // drainLicenseAfters, whether a fetch starts, is skipped or is already running.
        if (after != null) licenseAfter.add(after);
        // While a licence fetch or a full live fetch is in progress, callers only queue; the
        // running fetch drains the queue when it finishes.
        if (liveLicenseBusy) return;
        if (liveFetchBusy) return;
        // Throttles to one request per LICENSE_GAP_MS (60 s); after LICENSE_MAX_FAILS (3)
        // consecutive failures the throttle holds for 5 min from the last failure.
        if (System.currentTimeMillis() - lastLicenseFetch < LICENSE_GAP_MS || liveLicenseFails >= LICENSE_MAX_FAILS) {
            // Tras demasiados fallos se espera 5 min antes de volver a intentarlo.
            if (liveLicenseFails < LICENSE_MAX_FAILS || System.currentTimeMillis() - lastLicenseFailAt <= 5 * 60_000L) {
                drainLicenseAfters();
                return;
            }
            // The 5-minute back-off has expired, so the failure count is reset and one more
            // attempt is allowed.
            liveLicenseFails = 0;
        }
        liveLicenseBusy = true;
        // Recorded before the thread starts so concurrent callers within the next 60 s are
        // throttled even if this fetch is still running.
        lastLicenseFetch = System.currentTimeMillis();
        new Thread(() -> {
            Map<String, JSONObject> cmds = new HashMap<>();
            // The result is "ok" if the main list or any adult category returned data; a single
            // adult category failing does not mark the whole refresh as failed.
            boolean ok = collectLicenses(engine.getPortal().fetchLiveChannels(), cmds);
            for (int catId : adultCatIds) {
                // Adult categories are fetched one by one into the same map, so a code present in
                // several lists keeps the last object received.
                try { ok |= collectLicenses(engine.getPortal().fetchLiveChannels(catId), cmds); } catch (Throwable ignored) {}
            }
            boolean allOk = ok;
            runOnUiThread(() -> {
                liveLicenseBusy = false;
                // Success clears the cache flag and failure count and patches licences on the UI
                // thread; failure increments the count and stamps the time used by the back-off.
                if (allOk) { liveFetchedAt = System.currentTimeMillis(); liveLicensesFromCache = false; liveLicenseFails = 0; patchLicenses(cmds); }
                else { liveLicenseFails++; lastLicenseFailAt = System.currentTimeMillis(); }

                drainLicenseAfters();
            });
        }, "tvgo-licenses").start();
    }

    private boolean collectLicenses(JsonArray src, Map<String, JSONObject> dst) {
        // Null or empty arrays count as failure, so a portal that answers with no channels
        // increments the failure count.
        if (src == null || src.size() == 0) return false;
        try {
            // Round-trips the Gson array through its string form to get org.json objects; any
            // parse error makes the whole array count as failed.
            JSONArray arr = new JSONArray(src.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String code = o.optString("code");
                // Entries without a code are skipped; a duplicate code replaces the earlier
                // object.
                if (!code.isEmpty()) dst.put(code, o);
            }
            return true;
        } catch (Throwable e) { return false; }
    }
}
