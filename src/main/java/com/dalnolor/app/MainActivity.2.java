package com.dalnolor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/** App principal: explorador de catálogo VOD + reproductor en vivo. */
public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    /** Shared daemon worker for portal fetches. */
    private static final ExecutorService fetchExec = Executors.newSingleThreadExecutor(r -> {
        // Daemon threads keep a stalled fetch from holding the process open; being
        // single-threaded, all portal fetches run one at a time in submission order.
        Thread t = new Thread(r, "tvgo-fetch");
        t.setDaemon(true);
        return t;
    });

    // Componentes UI
    private CategoryAdapter catAdapter;

    /** Catálogo VOD expuesto a los adaptadores compartidos. */
    public Catalog getCatalog() {
        return catalog;
    }
    View liveUi;
    private boolean bootToHome;
    private boolean onboardingFlow;
    private View guideDetail;
    private TextView gdFav, gdWatch;
    private RecyclerView guideCats, guideStrip, sections;
    private TextView netWarn;
    private TextView tip;
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;
    private TextView trackSubPreview, vodSubtitles;
    /** Veil that holds the last frame over the video during a VOD seek. */
    private ImageView vodSeekVeil;

    // Estado interno
    private volatile long appStartMs;
    private Banner banner;
    private Catalog catalog;
    private SectionAdapter catalogAdapter;
    private Catalog.Item current;
    private boolean splashHold;
    boolean catalogMode;
    private boolean vodMode;
    private boolean splashUp = true;
    private final java.util.List<Catalog.Item> liveFull = new java.util.ArrayList<>();
    final java.util.List<Catalog.Item> live = new java.util.ArrayList<>();
    private final List<String> recents =
        Collections.synchronizedList(new ArrayList<>());
    private int liveIdx = -1;
    private final Set<Integer> adultCatIds = ConcurrentHashMap.newKeySet();
    private final Map<String, Catalog.Item> adultItems = new ConcurrentHashMap<>();
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    PlayerEngine engine;
    private EngineController engineController;
    private SleepGuard sleepGuard;
    private EpgClient epgXml;
    Profiles profiles;
    private SubscriptionMonitor subMonitor;
    private Dialog subscribeDialog;
    private SyncController syncController;
    private UpdateChecker updateChecker;
    private volatile boolean liveFetchBusy;
    private volatile long liveFetchedAt;
    private volatile boolean liveLicensesFromCache;

    private TrackPanel trackPanel;
    private GuideFocusNavigator guideFocus;  // manages d-pad guide navigation

    final Handler handler = new Handler(Looper.getMainLooper());

    /** Loading overlay still up with no picture: tell the user the channel does not respond. */
    private final Runnable liveNoPicture = () -> {
        LinearLayout load = liveLoad;
        if (load == null) {
            return;
        }
        // Firing after the overlay was hidden is a no-op; the first rendered frame also removes
        // this callback.
        if (load.getVisibility() != View.VISIBLE) {
            return;
        }
        liveNoPictureShown = true;
        liveLoadTxt.setText(R.string.live_no_response);
    };

    /** Reloj del panel en vivo; fuera del catálogo también refresca la fila EPG. Cada 15 s. */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            clock.setText(CLOCK_FMT.format(new Date()));
            if (!catalogMode) {
                refreshEpgRow();
            }
            // The tick reposts itself, so calling run() once starts a 15 s loop that keeps going
            // for the life of the handler.
            handler.postDelayed(this, 15000L);
        }
    };

    private final Runnable dropSeekVeil = () -> {
        vodSeekVeil.setVisibility(View.GONE);
        vodSeekVeil.setImageDrawable(null);
    };

    /** Freezes the current frame into the seek veil, then drops the veil shortly after. */
    private final Runnable veilCapture = () -> {
        // If the veil was already hidden when the delayed capture fires, neither the freeze nor
        // the drop is scheduled.
        if (vodSeekVeil.getVisibility() != View.VISIBLE) {
            return;
        }
        freezeVeilFrame();
        handler.postDelayed(dropSeekVeil, 420L);
    };

    private final ExecutorService sfxExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tvgo-sfx");
        t.setDaemon(true);
        return t;
    });

    /** Periodic server sync every 2 minutes while the API is enabled. */
    private final Runnable syncWatch = new Runnable() {
        @Override
        public void run() {
            if (ApiClient.get(MainActivity.this).enabled() && !isFinishing() && profiles != null) {
                syncController.sync();
            }
            // Reposts every 2 minutes even when sync is skipped, so enabling the API later takes
            // effect at the next tick.
            handler.postDelayed(this, 120000L);
        }
    };

    @Override protected void onCreate(Bundle b) {
        final long t0 = appStartMs = System.currentTimeMillis();
        super.onCreate(b);
        AppLog.init(this);
        setContentView(R.layout.activity_main);
        bindViews();
        initEngine();
        initCatalog();
        initProfilesAndServices(t0);
    }

    private void initEngine() {
        engine  = new PlayerEngine(this);
        engineController = new EngineController(this, engine, handler,
            () -> {
                warmKidsColumns();
                // trim the glide disk cache
                TvGoGlideModule.trimDiskCache(this, 48L * 1024 * 1024);
            },
            () -> { if (splashUp) setSplash(40, getString(R.string.splash_engine)); });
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
        vodSubtitles = (TextView) findViewById(R.id.vod_subtitles);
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
        engine.setOnVideoRender(() -> {
            // VOD seek veil: a new frame rendered, capture it and drop the veil.
            ImageView veil = vodSeekVeil;
            if (veil != null && veil.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(dropSeekVeil);
                handler.removeCallbacks(veilCapture);
                // Each rendered frame pushes capture back 260 ms, so the veil is captured only
                // once frames stop arriving for that long, and then it is dropped 420 ms later by
                // veilCapture.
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
        engine.setSubtitleView(vodSubtitles);
        applySubStyle();
        applyDecodeMode();
        applyDataSaver();

        // All deferred setup lives in the controller.
        engineController.scheduleDeferred();

        registerAuthReceiver();
        clockTick.run();
        markTab("En vivo");
    }

    private void initCatalog() {
        try {
            catalog = new Catalog();
            // Any failure here is only logged, so catalog or catalogAdapter may stay null; the
            // live fetch checks catalog for null before using it.
            SectionAdapter adapter = catalogAdapter = new SectionAdapter(new ArrayList<>(), this);
            sections.setAdapter(adapter);
            setSplash(20, getString(R.string.msg_preparing_catalog));
        } catch (Throwable e) {
            Log.e("TvGo", "catalog failed", e);
        }
        try {
            EpgClient.init();
            epgXml = EpgClient.get();
            EpgClient.setHost(this);
            epgXml.setCacheFile(new File(getFilesDir(), "epg_cache.json"));
        } catch (Throwable ignored) {
        }
        // If EpgClient setup threw, a plain instance is used so epgXml is never null afterwards,
        // though it then has no cache file.
        if (epgXml == null) {
            epgXml = new EpgClient();
        }
        loadLiveCache();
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
        applySubStyle();
        if (profiles.isKids()) {
            applyKidsTheme(true);
        }
        String quality = getSharedPreferences("tvgo", 0).getString("pf_quality", null);
        if (quality != null) {
            engine.setVodQualityPref(quality);
        }
        paintAvatars();
    }

    private void initServices() {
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
                String date = shortDate(until);
                tip(date.isEmpty() ? getString(R.string.sub_grace_plain)
                    : getString(R.string.sub_grace_date, date));
            }
        });
        handler.postDelayed(this::maybeWarnGrace, 3500L);
        updateChecker.checkForUpdate();
        updateChecker.checkNotifications();
        // Ask for the device link code when the subscription requires it, outside the first-run flow.
        handler.postDelayed(() -> {
            ApiClient api = ApiClient.get(this);
            // Checked 6 s after start so that the async refresh calls above have a chance to
            // finish; it is skipped while onboarding is running.
            if (api.requireSubscription() && api.needsDeviceLink() && !onboardingFlow) {
                showLinkCodeEntry();
            }
        }, 6000L);
        syncController.sync();
        handler.postDelayed(syncWatch, 2 * 60_000L);
        // The saved list is comma-separated; an empty preference splits to a single empty string,
        // which the check below drops.
        for (String code : getSharedPreferences("tvgo", 0).getString(pk("recent_channels"), "").split(",")) {
            if (!code.isEmpty()) {
                recents.add(code);
            }
        }
    }

    private void patchLicenses(Map<String, JSONObject> lic) {
        int n = 0;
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
        String m = o.optString("license");
        // An empty license string or a missing or empty alts array keeps the existing value rather
        // than overwriting it.
        if (!m.isEmpty()) {
            it.media = m;
        }
        JSONArray alts = o.optJSONArray("alts");
        if (alts != null && alts.length() > 0) {
            it.alts = alts;
        }
        // Returns 1 for every item with an entry in the map, even if nothing in it was applied;
        // the total logged by patchLicenses counts matched channels.
        return 1;
    }

    private final java.util.List<Runnable> licenseAfter = new java.util.ArrayList<>();

    /** Runs the work queued until the channel licenses are ready. */
    private void drainLicenseAfters() {
        if (licenseAfter.isEmpty()) {
            return;
        }
        // A snapshot is taken and the queue cleared before running, so a task that queues more
        // work does not change the list being walked, and a thrown task does not stop the rest.
        java.util.List<Runnable> run = new java.util.ArrayList<>(licenseAfter);
        licenseAfter.clear();
        for (Runnable runnableItem : run) {
            try {
                runnableItem.run();
            } catch (Throwable ignored) {
            }
        }
    }

    private void applyDecodeMode() {
        SharedPreferences sp = getSharedPreferences("tvgo", 0);
        // decode mode slot, clamped to 0..2
        int m = Math.min(sp.getInt("pf_decode", 0), 2);
        engine.setDecodeMode(m);
    }

    private void applyDataSaver() {
        engine.setDataSaver(getSharedPreferences("tvgo", 0)
            .getBoolean("pf_datasaver", false));
    }

    /** Subtitle size/colour/background choices, indexed by the saved preference. */
    private static final float[] SUB_SIZES = {14f, 18f, 24f, 32f};
    private static final int[] SUB_COLORS =
        {0xFFFFFFFF, 0xFFFFE082, 0xFF80DEEA, 0xFFA5D6A7};
    private static final int[] SUB_BGS = {0x00000000, 0x88000000, 0xFF000000};

    private void refreshSubPreview() {
        if (trackSubPreview == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("tvgo", 0);
        // Indexes are capped to the last entry of each table, so a stored size of 9 picks
        // SUB_SIZES[3] = 32f; negative values are not guarded.
        int sz = Math.min(sp.getInt(pk("sub_size"), 1), SUB_SIZES.length - 1);
        int col = Math.min(sp.getInt(pk("sub_color"), 0), SUB_COLORS.length - 1);
        int bg = Math.min(sp.getInt(pk("sub_bg"), 0), SUB_BGS.length - 1);
        trackSubPreview.setTextSize(SUB_SIZES[sz]);
        trackSubPreview.setTextColor(SUB_COLORS[col]);
        // A zero entry and the fallback are the same transparent value, so this always sets
        // SUB_BGS[bg].
        trackSubPreview.setBackgroundColor(SUB_BGS[bg] != 0 ? SUB_BGS[bg] : 0x00000000);
    }

    private void applySubStyle() {
        SharedPreferences sp = getSharedPreferences("tvgo", 0);
        int sz = Math.min(sp.getInt(pk("sub_size"), 1), SUB_SIZES.length - 1);
        int col = Math.min(sp.getInt(pk("sub_color"), 0), SUB_COLORS.length - 1);
        int bg = Math.min(sp.getInt(pk("sub_bg"), 0), SUB_BGS.length - 1);
        engine.setSubtitleStyle(SUB_SIZES[sz], SUB_COLORS[col], SUB_BGS[bg]);
    }

    private void startLive(long t0) {
        rebuildLive();
        bootToHome = getSharedPreferences("tvgo", 0).getBoolean("pf_home_boot", false);
        boolean needSetup = !getSharedPreferences("tvgo", 0).getBoolean("first_run_done",
            false);
        boolean needProfile = profiles == null
            || profiles.list().isEmpty();
        // The first run or a missing profile stops at the ready splash; no channel is tuned and no
        // Home tab is opened.
        if (needSetup || needProfile) {
            setSplash(100, getString(R.string.splash_ready));
        } else if (bootToHome) {
            // Start on the Home tab instead of tuning a channel.
            enterCatalog("Inicio");
            setSplash(100, getString(R.string.splash_ready));
        } else {
            // Keep the splash up while the resume channel tunes.
            splashHold = true;
            if (!live.isEmpty()) {
                tuneIndex(resumeIndex(), true);
            }
        }

        // Heartbeat cada minuto.
        handler.postDelayed(heartbeatTick, 60_000);

        // Auto-close when the app stays inactive.
        sleepGuard = new SleepGuard(new SleepGuard.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public void closeApp() { MainActivity.this.finish(); }
        });
        resetSleepTimer();
        sleepGuard.start();

        long t1 = System.currentTimeMillis();
        Log.i("TvGo", "onCreate terminado en " + (t1 - t0) + " ms");

        // watchdog: if the splash is still up after 30s, dismiss it so the UI is never stuck.
        handler.postDelayed(() -> {
            // This watchdog only hides the splash and does not change splashHold.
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
                if (piGenres == null || piGenres.size() == 0) {
                    if (splashUp) {
                        setSplash(100, getString(R.string.splash_ready));
                    }
                    return;
                }
                java.util.List<CategoryAdapter.Cat> rows = new java.util.ArrayList<>();
                java.util.List<Integer> adultIds = new java.util.ArrayList<>();
                for (int i = 0; i < piGenres.size(); i++) {
                    JsonObject o = piGenres.get(i).getAsJsonObject();
                    String name = o.has("name") ? o.get("name").getAsString() : "";
                    int id = (o.has("id") && !o.get("id").isJsonNull())
                        ? o.get("id").getAsInt() : 0;
                    // Entries with no id (0), the id 76182 and the name "ChannelList" are left out
                    // of both the visible rows and the adult set.
                    if (id == 0 || id == 76182 || "ChannelList".equals(name)) {
                        continue; // synthetic "ChannelList" and id-less entries are skipped
                    }
                    // Adult categories never become regular rows; their ids go only into
                    // adultCatIds, and visibility is decided by setAdultVisible.
                    if (Profiles.isAdultCatName(name)) {
                        adultIds.add(id);
                    } else {
                        rows.add(new CategoryAdapter.Cat(id, name));
                    }
                }
                adultCatIds.addAll(adultIds);
                // The adapters are changed only on the UI thread; the lists are built on this
                // worker and handed over whole.
                runOnUiThread(() -> {
                    catAdapter.addPortalCats(rows);
                    catAdapter.setAdultVisible(adultAllowed());
                    catAdapter.setRadioVisible(!kidsProfile()); // radio stays out of the Kids world
                });
                if (!adultIds.isEmpty()) {
                    fetchAdultCatCodes();
                }
            } catch (Throwable e) {
            }
            if (splashUp) {
                setSplash(100, getString(R.string.splash_ready));
            }
            try {
                ApiClient.get(MainActivity.this).event("app_start",
                    System.currentTimeMillis() - appStartMs);
            } catch (Throwable ignored) {}
        }, "tvgo-cats");
        t.start();
        // The channel fetch starts at the same time as the category fetch, so the names and the
        // channel list arrive independently and in either order.
        fetchLiveChannels();
    }

    private void showNetWarn(boolean show) {
        TextView warn = netWarn;
        if (warn == null) {
            return;
        }
        warn.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) hideSplash();
    }

    private Runnable liveFetchRetry;

    /** Retries the live channel fetch in a minute. */
    private void scheduleLiveRetry() {
        Runnable pending = liveFetchRetry;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        // Only one retry is pending at a time: the previous runnable is removed before the new one
        // is stored, and the runnable clears the field when it fires.
        Runnable retry = liveFetchRetry = () -> {
            liveFetchRetry = null;
            // The delayed retry may fire after the activity is closing, so it checks first and
            // starts no fetch then.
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
                liveFetchBusy = true;
                runOnUiThread(() -> {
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
                    // This background thread blocks for at most 15 s; the UI thread never waits on
                    // this future.
                    channels = f.get(15, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    // Cancelling interrupts the worker so that the single fetch thread is not held
                    // by a stalled request; every later portal fetch waits behind it on the same
                    // executor.
                    f.cancel(true);
                    AppLog.w("TvGo", "fetchLiveChannels timed out");
                } catch (Throwable ee) {
                    AppLog.w("TvGo", "fetchLiveChannels failed: " + ee);
                }
                if (channels == null || channels.size() == 0) {
                    AppLog.e("Red", "no se pudieron cargar los canales");
                    runOnUiThread(() -> showNetWarn(true));
                    scheduleLiveRetry();
                    return;
                }

                // Cache the list for the next start.
                saveLiveCache(channels);
                final java.util.List<Catalog.Item> parsed = Catalog.parseLiveItems(channels);
                runOnUiThread(() -> {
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
                    // The busy flag is cleared here and again in the finally block; clearing twice
                    // is harmless because both writes store false on the UI thread.
                    liveFetchBusy = false;
                    Log.i("TvGo", "live catalog: " + live.size() + " channels");
                    AppLog.i("Red", "canales en vivo: " + live.size());
                    ensureXmlEpg();
                    // Inicio recién poblado: rebuild its rows with the live channels.
                    if (catalogMode && "Inicio".equals(activeTab)) {
                        tabCache.remove("Inicio");
                        showTab("Inicio");
                    }
                    // Keep the current channel when it is still in the list; otherwise tune the resume channel.
                    boolean still = false;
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
                    // Only when the current channel is gone and the user did not choose to boot to
                    // Home does this tune the resume channel; tuneIndex runs before the queued
                    // license work drains.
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

}
