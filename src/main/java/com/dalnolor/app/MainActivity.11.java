package com.dalnolor.app;

import android.app.Dialog;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    private AccountSection accountSection;
    private long backArmedAt;                 // momento del primer Back en vivo
    private TextView banStatus;
    private CatalogKeys catalogKeys;

    // ---- Modos de alto nivel (compartidos entre controllers) ----
    boolean catalogMode;
    Runnable catalogStop;
    View catalogUi;
    private Runnable digitTimer;
    PlayerEngine engine;
    private EngineController engineController;
    private GuideAdapter guideAdapter;
    private boolean guideOpen;
    private HelpSection helpSection;
    private volatile long lastLicenseFetch;
    private LiveKeys liveKeys;
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;
    private Catalog.Item liveRetryItem;
    private int liveRetryN;
    View liveUi;
    private TextView numDisplay;
    private boolean onboardingFlow;
    private OnboardingKeys onboardingKeys;
    private LinearLayout pfContent;
    private PinDialog pinDialog;
    private PlayerKeys playerKeys;
    private ProfileChrome profileChrome;
    private ProfileMenu profileMenu;
    private boolean profileMode;
    private ProfileSection profileSection;
    private View profileUi;
    Profiles profiles;

    // ---- Radio / música ----
    private EqualizerView radioEq;
    private ImageView radioLogo;
    private TextView radioName;
    private View radioPanel;
    private TextView radioState;
    private SettingsSection settingsSection;

    // Sonido de UI
    private SoundPool sfxPool;
    private Dialog subscribeDialog;
    private View surface;
    private TextView tip;
    private TrackPanel trackPanel;
    private LinearLayout vodLoading;
    private boolean vodMode;
    private VodSheet vodSheet;

    // ---- Lista de canales en vivo y mapeo número→canal ----
    final List<Catalog.Item> live = new ArrayList<>();
    private final Map<Integer, Catalog.Item> byNumber = new HashMap<>();
    private int liveIdx = -1;   // índice del canal en vivo actual en `live`

    private final List<Catalog.Item> radioLive = new CopyOnWriteArrayList<>();
    private final Map<Integer, Catalog.Item> radioByNumber = new ConcurrentHashMap<>();
    // Emisoras caídas (no responden).
    private final Set<String> radioDead = new HashSet<>();

    private final Runnable liveRetryRun = this::liveRetryTick;

    // Aviso de "sin respuesta" si el canal tarda demasiado en dar imagen.
    private boolean liveNoPictureShown = false;
    private final Runnable liveNoPicture = () -> {
        LinearLayout liveLoad = this.liveLoad;
        if (liveLoad == null) {
            return;
        }
        if (liveLoad.getVisibility() != View.VISIBLE) {
            return;
        }
        liveNoPictureShown = true;
        liveLoadTxt.setText(R.string.live_no_response);
    };

    final Handler handler = new Handler(Looper.getMainLooper());

    // Índice numérico
    private final StringBuilder digits = new StringBuilder();
    private boolean splashUp = true;
    int sfxClick = -1;
    int sfxMove = -1;
    private String pfSection = "perfil";

    private final Runnable hideUi = () -> {
        // En catálogo/VOD la capa no se oculta sola.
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

    final SearchController search = new SearchController(this);
    private long lastZapTime = 0L;

    private void startPlayback(Catalog.Item item) {
        // Returns before any state changes when playback is blocked, so the current mode and views
        // stay as they were.
        if (subscriptionBlocks()) {
            return;
        }
        engineController.ensureBooted("play");
        Log.i("TvGo", "startPlayback " + item.code);
        AppLog.i("Vivo", "zapeo " + item.code + " (" + item.name + ")");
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
        engine.setMuted(false);
        // A pending catalog auto-stop would otherwise fire and stop this new live playback.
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
        handler.removeCallbacks(liveRetryRun);
        liveLoadTxt.setText(R.string.msg_loading);
        liveLoad.setVisibility(View.VISIBLE);
        liveNoPictureShown = false;
        handler.removeCallbacks(liveNoPicture);
        // If no picture arrives within 12 s, the loader text changes to no-response; any earlier
        // pending check is cancelled first so only one timer runs.
        handler.postDelayed(liveNoPicture, 12000L);
        findViewById(R.id.ban_retry).setVisibility(View.GONE);
        if (splashUp) {
            setSplash(80, "Conectando al canal.");
        }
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
                // Engine callbacks can arrive off the main thread; every view change is moved onto
                // the UI thread.
                MainActivity.this.runOnUiThread(() -> {
                    if ("En vivo".equals(status) || status.startsWith("En vivo")) {
                        MainActivity.this.banStatus.setText(R.string.live_status_live);
                    }
                    boolean catalogMode = MainActivity.this.catalogMode;
                    boolean showLoader = !catalogMode && !MainActivity.this.vodMode
                            && (status.startsWith("Reconectando") || status.startsWith("Conectando"));
                    // Once the no-response message is showing, later status updates keep it
                    // instead of going back to the loading text.
                    if (!MainActivity.this.liveNoPictureShown) {
                        MainActivity.this.liveLoadTxt.setText(R.string.msg_loading);
                    }
                    MainActivity.this.liveLoad.setVisibility(showLoader ? View.VISIBLE : View.GONE);
                    if (item.radio) {
                        MainActivity.this.radioState.setText(status);
                    }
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
                    // A working URL resets the retry count, so a later drop starts the backoff
                    // again from the short delays.
                    MainActivity.this.liveRetryN = 0;
                    MainActivity.this.handler.removeCallbacks(MainActivity.this.liveRetryRun);
                    // The aspect ratio is applied twice, at 0.6 s and 1.5 s, because the video
                    // size may not be known yet when the URL first arrives.
                    MainActivity.this.handler.postDelayed(() -> MainActivity.this.trackPanel.applyAspect(), 600L);
                    MainActivity.this.handler.postDelayed(() -> MainActivity.this.trackPanel.applyAspect(), 1500L);
                    MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.GONE);
                    if (item.radio) {
                        MainActivity.this.radioState.setText(R.string.live_status_live);
                        MainActivity.this.radioEq.startAnim();
                    }
                    MainActivity.this.refreshEpgRow();
                    // The status text is only overwritten while it still shows a connecting state,
                    // so a status already set by onStatus is kept.
                    if (MainActivity.this.banStatus.getText() == null
                            || MainActivity.this.banStatus.getText().toString().startsWith("Conectando")
                            || MainActivity.this.banStatus.getText().toString().startsWith("Reconectando")) {
                        MainActivity.this.banStatus.setText(R.string.live_status_live);
                    }
                    // The auto-hide is rearmed only if the overlay is visible and the guide is
                    // closed, so an open guide is never hidden under the user.
                    if (MainActivity.this.liveUi.getVisibility() == View.VISIBLE) {
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.hideUi);
                        if (!MainActivity.this.guideOpen) {
                            MainActivity.this.handler.postDelayed(MainActivity.this.hideUi, 9000L);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                MainActivity.this.runOnUiThread(() -> {
                    if (item.radio) {
                        MainActivity.this.liveLoad.setVisibility(View.GONE);
                    } else {
                        MainActivity.this.liveNoPictureShown = true;
                        MainActivity.this.liveLoadTxt.setText(R.string.live_no_response);
                        MainActivity.this.liveLoad.setVisibility(View.VISIBLE);
                    }
                    MainActivity.this.liveRetryN++;
                    // Emisora que falla dos veces: se descarta y se pasa a la siguiente.
                    if (item.radio && MainActivity.this.liveRetryN >= 2) {
                        MainActivity.this.radioDead.add(item.code);
                        MainActivity.this.radioLive.remove(item);
                        MainActivity.this.radioByNumber.remove(item.number);
                        MainActivity.this.live.remove(item);
                        if (MainActivity.this.guideAdapter != null) {
                            MainActivity.this.notifyGuideChanged(0);
                        }
                        MainActivity.this.tip(MainActivity.this.getString(R.string.msg_station_failed_skip));
                        if (!MainActivity.this.live.isEmpty()) {
                            // Once the failed station is removed, the next one shifts into its
                            // slot, so the same index now points at the following station;
                            // floorMod keeps it in range when the list shrank, e.g. liveIdx 5 with
                            // 5 items left wraps to 0.
                            int nextIdx = Math.floorMod(MainActivity.this.liveIdx, MainActivity.this.live.size());
                            // Outside live mode the next station is tuned without the live
                            // overlay, after stopping the engine so the current audio does not
                            // keep playing in the background.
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
                        MainActivity.this.lastLicenseFetch = 0L;
                        MainActivity.this.refreshLiveLicenses(null);
                        MainActivity.this.banStatus.setText(MainActivity.this.getString(R.string.msg_retry_attempt, 1));
                        MainActivity.this.findViewById(R.id.ban_retry).setVisibility(View.VISIBLE);
                        MainActivity.this.setUiVisible(true);
                        // The overlay stays up while a retry is pending, so its auto-hide timer is
                        // cancelled here.
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.hideUi);
                        MainActivity.this.handler.removeCallbacks(MainActivity.this.liveRetryRun);
                        MainActivity.this.handler.postDelayed(MainActivity.this.liveRetryRun, 2500L);
                        MainActivity.this.hideSplash();
                        return;
                    }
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
                    if (MainActivity.this.liveLicensesStale()) {
                        MainActivity.this.refreshLiveLicenses(null);
                    }
                    MainActivity.this.hideSplash();
                });
            }
        };
        if (item.radio) {
            engine.playRadio(item, surface, listener);
        } else {
            engine.play(item, surface, listener);
        }
    }

    private void pushDigit(int digit) {
        digits.append(digit);
        numDisplay.setText(digits.toString());
        numDisplay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(clearDigits);
        Runnable digitTimer = this.digitTimer;
        if (digitTimer != null) {
            handler.removeCallbacks(digitTimer);
        }
        String typed = digits.toString();
        // The typed string is captured now, so the timer tunes exactly what was typed even though
        // the buffer is cleared inside it.
        Runnable runnable = this.digitTimer = () -> {
            digits.setLength(0);
            numDisplay.setVisibility(View.GONE);
            // digits only ever holds appended ints, so parsing cannot see non-digit text; a long
            // enough sequence can still overflow int.
            int number = Integer.parseInt(typed);
            // Live channels take priority over radio stations when both use the same number.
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
        handler.postDelayed(runnable, couldExtend(typed) ? 1600L : 300L);
    }

    // ¿Existe algún canal o emisora cuyo número empiece por este prefijo y sea más largo?
    private boolean couldExtend(String s) {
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
        // Every key, including key-up and repeats, resets the sleep timer before any handler can
        // consume it.
        resetSleepTimer();
        // OK cierra el diálogo de suscripción en cualquier modo.
        Dialog subscribeDialog = this.subscribeDialog;
        // The subscribe dialog is closed on key-up, so the matching key-down has already gone to
        // the dialog and does not also trigger an action underneath.
        if (subscribeDialog != null && subscribeDialog.isShowing() && e.getAction() == KeyEvent.ACTION_UP) {
            int kc = e.getKeyCode();
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                this.subscribeDialog.dismiss();
                return true;
            }
        }
        if (onboardingKeys.isShowing()) {
            if (onboardingKeys.handleKey(e)) return true;
            return super.dispatchKeyEvent(e);
        }
        // Everything below sees only key-down events; key-ups go to default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int kc = e.getKeyCode();

        // Teclas mantenidas: seek en VOD, zap continuo en vivo.
        if (e.getRepeatCount() > 0) {
            if (vodMode) {
                TrackPanel trackPanel = this.trackPanel;
                if ((trackPanel == null || !trackPanel.isShowing())
                        && (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT
                        || kc == KeyEvent.KEYCODE_MEDIA_REWIND || kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    pokeVod();
                    boolean d = (kc == KeyEvent.KEYCODE_DPAD_RIGHT || kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                    // Each repeat seeks 5 units in the key's direction, as long as the track panel
                    // is not open.
                    vodSeek(d ? 5 : -5);
                    return true;
                }
            }
            if (!vodMode && !catalogMode && !guideOpen && (kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Zapping while a key is held is limited to one channel per 300 ms, judged by
                // lastZapTime; the repeat is consumed even when skipped.
                if (System.currentTimeMillis() - lastZapTime > 300L) {
                    zap(kc == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
                }
                return true;
            }
            return super.dispatchKeyEvent(e);
        }

        // Los paneles abiertos reciben las teclas antes que los atajos del reproductor.
        PinDialog pinDialog = this.pinDialog;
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
        if (profileMode) {
            // In profile view, Back and Escape always leave the profile; any other key passes
            // through unless focus has moved outside the profile view.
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
        // When the overlay is hidden, Back just brings it back; exit is only armed while the
        // overlay is visible.
        if (liveUi.getVisibility() != View.VISIBLE) {
            poke();
            return true;
        }
        // Doble pulsación de Back en menos de 3 s cierra la app.
        long now = System.currentTimeMillis();
        // Two Back presses less than 3 s apart close the app; the first only shows the hint.
        if (now - backArmedAt < 3000L) {
            finish();
            return true;
        }
        backArmedAt = now;
        tip(getString(R.string.msg_press_back_exit));
        return true;
    }

    private void initSfx() {
        try {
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
        // Load ids of 0 or less, including the initial -1, are ignored, so sounds that never
        // loaded are skipped.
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
        // The PIN is asked only on the way into Parental or Config on a kids profile; reselecting
        // the section already shown does not ask again.
        if (profiles != null && profiles.isKids() && ("parental".equals(pfSection) || "config".equals(pfSection))
                && !pfSection.equals(this.pfSection)) {
            pinAsk(getString(R.string.parental_title), getString(R.string.pin_parental_msg), () -> {
                // The section is switched only inside the PIN callback, so a cancelled PIN leaves
                // the current section in place.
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
        // Content is cleared first because each section adds its views to pfContent; "cuenta" adds
        // three of them in a row.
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
            // An unknown section name falls back to the profile page.
            default:
                profileSection.perfil();
                break;
        }
    }

    // Devuelve true si la reproducción debe bloquearse (sin vínculo, sin dispositivo o sin suscripción).
    private boolean subscriptionBlocks() {
        ApiClient client = ApiClient.get(this);
        // If no subscription is required, nothing is checked and playback is never blocked.
        if (!client.requireSubscription()) {
            return false;
        }
        if (client.needsDeviceLink()) {
            // During onboarding, playback is blocked without opening another link or onboarding
            // screen on top of it.
            if (onboardingFlow) {
                return true;
            }
            // Before a blocking screen is shown, the loaders and the no-picture timer are cleared
            // so no spinner or no-response message stays behind.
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
        // A subscription state older than 60 s triggers a background refresh, but this check still
        // uses the cached value.
        if (client.subscriptionAgeMs() > 60000L) {
            client.refreshSubscriptionAsync();
        }
        String problem = client.subscriptionProblem();
        // An empty problem string means the user may play; a grace-period warning may still be
        // shown.
        if (problem.isEmpty()) {
            maybeWarnGrace();
            return false;
        }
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
}
