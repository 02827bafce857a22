package com.dalnolor.app;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity principal del reproductor TVGo: vista en directo, guide de canales, splash y onboarding.
 */
public class MainActivity extends AppCompatActivity
        implements GuideAdapter.Host {

/** Datos del EPG "en ahora / siguiente" de un canal. */
    static class Epg {  // package-private: también lo usa GuideAdapter (Host)
        String nowTitle;      // programa en ahora
        String nowDesc = "";  // descripcion del programa en ahora (puede ir vacia)
        String nextTitle;     // programa siguiente
        long nowStartMs;      // inicio del "en ahora" (epoch ms)
        long nowEndMs;        // fin del "en ahora" (epoch ms)
        String code;          // code del canal
        long fetchedAt;       // caché
    }

    View liveUi, splash, catalogUi, guide;
    private RecyclerView guideStrip, guideCats;
    private View guideDetail;   // GD derecha: logo enorme + info
    private ImageView gdLogo, gdArt;
    private TextView gdDesc, gdInitial, gdLive, gdNum, gdName, gdNow, gdNext, gdWatch, gdFav;
    private ProgressBar gdProg;
    private TextView guideEmpty;
    private ProgressBar guideLoading;
    private boolean guideOpen;
    private TextView banNext;   // "PRÓXIMO: …" bajo el programa en ahora
    private TextView obTitle, obStep, obMsg, obNext, obBack, obSkip;
    private EditText obProfileName;
    private LinearLayout obProfileType;
    private TextView  obTypeAdult, obTypeTeen, obTypeKids;

    PlayerEngine engine;
    Profiles profiles;
    private CategoryAdapter catAdapter;
    private GuideAdapter guideAdapter;
    private CatalogFocus catalogFocus;
    private GuideFocusNavigator guideFocus;
    private GuideDetail guideDetailPanel;

    final List<Catalog.Item> live = new ArrayList<>();
    private int liveIdx = -1;
    private Catalog.Item current;
    private boolean vodMode = false;
    boolean catalogMode = false;
    private int activeCatId = 0; // 0 = todo; negativos = categorías especiales (-3 adultos, -4 radio)
    private TextView banStatus;                 // EPG en ahora
    private ProgressBar banProg;
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideUi = () -> {
        // Solo auto-ocultar la UI live: en VOD/Catálogo no se toca.
        if (!catalogMode && !vodMode) {
            if (guideOpen) setGuideOpen(false);
            setUiVisible(false);
        }
    };
    private boolean splashUp = true, splashHold = false;
    private int splashPct = 0; // la barra del splash solo avanza
    private ProgressBar splashBar;
    private TextView splashMsg;
    private View onboardingOverlay;
    private int onboardingStep = 0;
    private String onboardingProfileName = "";
    private int onboardingProfileType = 0; // 0=adulto, 1=infantil

    /** Extrae "en ahora / siguiente" de la respuesta EPG (programList); null si no hay ninguno. */
    private Epg parseEpg(String code, JsonObject obj) {
        if (obj == null) return null;
        JsonArray list = obj.has("programList") && obj.get("programList").isJsonArray()
                ? obj.getAsJsonArray("programList") : null;
        if (list == null || list.size() == 0) return null;
        // A new formatter per call: SimpleDateFormat is not thread-safe, and this parse may run
        // off the main thread. The pattern has no zone, so times are read in the device's default
        // time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long now = System.currentTimeMillis();
        Epg e = new Epg();
        e.code = code;
        boolean foundNow = false;
        for (int i = 0; i < list.size(); i++) {
            JsonObject p = list.get(i).getAsJsonObject();
            String title = p.has("programName") && !p.get("programName").isJsonNull()
                    ? p.get("programName").getAsString() : "";
            // Entries without a title are skipped entirely, even if they would have been the one
            // airing now.
            if (title.isEmpty()) continue;
            long start, end;
            try {
                start = fmt.parse(p.get("startTime").getAsString()).getTime();
                end = fmt.parse(p.get("endTime").getAsString()).getTime();
            } catch (Throwable t) {
                continue; // horario ilegible: se salta el programa
            }
            // A programme whose start and end both equal or bracket the current instant counts as
            // "now"; both bounds are inclusive, so a programme ending exactly now still matches.
            // If several entries overlap now, the last one in the list wins.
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
        // A result is returned if either title exists, so callers must handle an Epg with nowTitle
        // null and only nextTitle set.
        return e.nowTitle != null || e.nextTitle != null ? e : null;
    }

    /**
     * Actualiza la fila EPG del banner del canal actual; si el programa en ahora ya terminó, lo vuelve a pedir.
     */
    private void refreshEpgRow() {
        if (current == null) return;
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
        // The cache key is the EPG code when set, otherwise the channel code; fetch and lookup
        // must use the same rule or entries are never found.
        String code = current.epgCode.isEmpty() ? current.code : current.epgCode;
        Epg e = epgCache.get(code);
        int pct = epgProgress(current);
        if (pct >= 0) {
            banProg.setVisibility(View.VISIBLE);
            banProg.setProgress(pct);
        } else {
            banProg.setVisibility(View.GONE);
        }
        // Without a current programme the status text is left as it was; only the "next" line is
        // updated.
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
        // Re-fetch only when the cached "now" has ended; a stale entry is dropped first so the
        // next refresh doesn't show the old title again while the request is in flight.
        if (System.currentTimeMillis() > e.nowEndMs) {
            epgCache.remove(code);
            fetchEpgFor(current);
        }
    }

    void poke() {
        if (vodMode || catalogMode) return;
        setUiVisible(true);
        // UI live que se oculta sola tras 9 s sin tocar nada (salvo con el guide abierto).
        handler.removeCallbacks(hideUi);
        // 9000 ms inactivity timeout; any earlier pending hide is removed first so the timer
        // restarts on each call.
        if (!guideOpen) handler.postDelayed(hideUi, 9000);
    }

    /** ¿Esta vista cuelga (directa o indirectamente) de container? */
    private static boolean inView(View v, View container) {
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
        // Already visible and fully opaque: nothing to do. A UI that is VISIBLE but mid-fade
        // (alpha below 1) falls through and is faded back in.
        if (show && visible && liveUi.getAlpha() >= 1f) return; // ya visible
        if (!show && !visible) return;                 // ya oculto
        // Cancelar cualquier animación previa: el withEndAction de una de ocultar que terminara tarde
        // volvería a esconder la UI que se acaba de mostrar.
        liveUi.animate().cancel();
        if (show) {
            // Re-enfocable antes de revelar.
            if (liveUi instanceof ViewGroup)
                ((ViewGroup) liveUi).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            if (!visible) { liveUi.setAlpha(0f); liveUi.setVisibility(View.VISIBLE); }
            // The end action re-asserts VISIBLE in case an earlier hide had set GONE.
            liveUi.animate().alpha(1f).setDuration(400).withEndAction(() -> liveUi.setVisibility(View.VISIBLE)).start();
        } else {
            // Cerrar el guide antes de ocultar.
            if (guideOpen) setGuideOpen(false);
            // Soltar el foco si está dentro de la UI live.
            View f = getCurrentFocus();
            // Focus is cleared before blocking descendants, otherwise a focused child would keep
            // focus inside a view that is fading out.
            if (f != null && inView(f, liveUi)) f.clearFocus();
            // Mientras se desvanece, la UI live no puede recibir foco.
            if (liveUi instanceof ViewGroup)
                ((ViewGroup) liveUi).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            liveUi.animate().alpha(0f).setDuration(400).withEndAction(() -> liveUi.setVisibility(View.GONE)).start();
        }
    }

    /** Crea la vista del guide on-demand (ViewStub). */
    private void ensureGuideViews() {
        if (guide != null) return;
        ViewStub stub = findViewById(R.id.guide_stub);
        if (stub != null) stub.inflate();
        guide = findViewById(R.id.guide_panel);
        guideDetail = findViewById(R.id.guide_detail);
        guideEmpty = findViewById(R.id.guide_empty);
        guideLoading = findViewById(R.id.guide_loading);
        guideStrip = findViewById(R.id.guide_strip);
        if (guideStrip != null) guideStrip.setItemAnimator(null); // sin parpadeo al repintar
        // guideStrip is dereferenced here without the null check used one line above, so the
        // layout must contain guide_strip.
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
            Catalog.Item it = guideFocus.focusItem();
            if (it != null) onGuidePick(it);
        });
        if (gdFav != null) gdFav.setOnClickListener(v -> {
            Catalog.Item it = guideFocus.focusItem();
            if (it == null) return;
            toggleFav(it.code, it.name);
            guideDetailPanel.update(it);
            if (guideAdapter != null) guideAdapter.notifyCode(it.code);
        });
    }

    /** Repinta las filas visibles del guide sin parpadeo. */
    private void notifyGuideChanged(int left) {
        if (guideAdapter == null) return;
        // Mientras el guide hace scroll se aplaza el repintado (hasta 12 reintentos de 250 ms).
        if (guideStrip != null && guideStrip.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && left < 12) {
            handler.postDelayed(() -> notifyGuideChanged(left + 1), 250);
            return;
        }
        guideAdapter.repaintVisible();
    }

    /** Abre/cierra el guide de canales. */
    private void toggleGuide() {
        // Cargar las vistas del guide antes de abrir: son on-demand (ViewStub). ensureGuideViews es idempotente.
        if (!guideOpen) ensureGuideViews();
        // Si la categoría activa es Adultos (-3), se vuelve a Todo y se pide el PIN para restaurarla.
        if (!guideOpen && activeCatId == -3) {
            // Adults is never shown by default on opening: the list switches to All first and only
            // returns to -3 if the PIN callback runs; on cancel it stays on All.
            activeCatId = 0; int iv = catAdapter.indexOfId(0); if (iv >= 0) catAdapter.select(iv); applyActiveCat();
            pinAsk(getString(R.string.parental_adult_ask_title), getString(R.string.pin_parental_msg), () -> {
                activeCatId = -3; int ia = catAdapter.indexOfId(-3); if (ia >= 0) catAdapter.select(ia); applyActiveCat();
            }, null);
        }
        // Opening the guide removes the pending auto-hide, and poke() then schedules none while
        // the guide is open.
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
        handler.removeCallbacks(hideUi);
        // Al abrir, la lista se desplaza al canal actual, que recibe el foco.
        if (open) {
            if (liveIdx >= 0) {
                // One row above the current channel is scrolled into view so it isn't flush with
                // the top; e.g. liveIdx 5 scrolls to 4, liveIdx 0 stays at 0.
                guideStrip.scrollToPosition(Math.max(0, liveIdx - 1));
                // Focus is requested after a delay because the target row may not be laid out
                // until after the scroll.
                focusGuideRow(liveIdx);
            }
            guideDetailPanel.update(current != null ? current : (live.isEmpty() ? null : live.get(0)));
        }
    }

    /** Pide foco a la fila {@code idx} tras el relayout del RecyclerView. */
    private void focusGuideRow(int idx) {
        if (guideStrip == null) return;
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
                // Guards against a stale index: if the list changed and row idx no longer holds
                // the channel the navigator has, focus goes by channel instead of by position.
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
            // Up to 6 retries, 120 ms apart, plus the initial 80 ms and 40 ms delays; after that
            // the RecyclerView itself takes focus so focus is never lost.
            if (tries < 6) guideStrip.postDelayed(() -> focusGuideRowNow(idx, tries + 1), 120);
            else guideStrip.requestFocus();
        }, 40);
    }

    /** Bloquea el foco de la UI live y del catálogo mientras el guide está abierto. */
    private void blockFocusOutsideGuide(boolean guideOpen) {
        // On close, descendants get FOCUS_AFTER_DESCENDANTS, replacing whatever the live UI or
        // catalog had before, including the BEFORE value set by setUiVisible.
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
        // A channel missing from the current list switches category first, so that tune() finds it
        // in the refreshed list.
        int idx = indexOfCode(it);
        if (idx < 0) {
            if (it.radio) {
                activeCatId = -4; // Radio
                applyActiveCat();
            } else if (isAdult(it)) {
                // For adult channels tuning only happens inside the PIN callback; on cancel
                // nothing is tuned and the category stays the same.
                pinAsk(getString(R.string.parental_adult_ask_title), getString(R.string.pin_parental_msg), () -> {
                    activeCatId = -3; // Adultos
                    applyActiveCat();
                    tune(it);
                }, null);
                return;
            } else {
                activeCatId = 0;
                applyActiveCat();
            }
        }
        tune(it);
    }

    private void hideSplash() {
        splashHold = false;
        // splashHold is cleared before the check so a late setSplash(100) can't hold a splash that
        // is already going away.
        if (!splashUp) return;
        splashUp = false;
        // Fade del splash (0.4 s) al terminar la carga.
        splash.animate().alpha(0f).setDuration(400)
                .withEndAction(() -> {
                    splash.setVisibility(View.GONE);
                    // Onboarding si aún no se completó el primer arranque o si no hay perfiles.
                    SharedPreferences prefs = getSharedPreferences("tvgo", MODE_PRIVATE);
                    boolean hasProfile = profiles != null && !profiles.list().isEmpty();
                    // Onboarding shows if first run was never marked done or there is no profile,
                    // so deleting every profile brings it back.
                    if (!prefs.getBoolean("first_run_done", false) || !hasProfile) {
                        showOnboarding();
                    }
                })
                .start();
    }

    private void setSplash(int pct, String msg) {
        // Loading steps may report from background threads; views are only touched on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> setSplash(pct, msg));
            return;
        }
        // La barra solo avanza: nunca retrocede a un porcentaje menor.
        if (pct > splashPct) splashPct = pct;
        splashBar.setProgress(splashPct);
        splashMsg.setText(msg);
        if (pct >= 100 && splashUp) {
            // Si el splash debe seguir retenido, se queda en 95 con "conectando" hasta que se libere.
            if (splashHold) {
                // The bar is held at 95 even though splashPct may already be 100, so the UI
                // doesn't show a finished load while still connecting.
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
        // Only two profile types are offered here (0 adult, 1 kids), so the teen option is hidden.
        obTypeTeen.setVisibility(View.GONE);
        onboardingOverlay.setFocusable(true);
        onboardingOverlay.setFocusableInTouchMode(true);
        onboardingOverlay.requestFocus();
        onboardingOverlay.setOnKeyListener(null);
        // Focus the Next button after a short delay, once the overlay is laid out.
        obNext.postDelayed(() -> obNext.requestFocus(), 200);
    }

    private void updateOnboardingStep() {
        // Hide back button on first page; skip only visible during profile step.
        obBack.setVisibility(onboardingStep > 0 ? View.VISIBLE : View.GONE);
        // Skip applies only to the profile step (1).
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
        // Selected type shows in the highlight colour, the other in white; both are repainted so
        // exactly one is highlighted.
        obTypeAdult.setTextColor(onboardingProfileType == 0 ? 0xFFFFB020 : 0xFFFFFFFF);
        obTypeKids.setTextColor(onboardingProfileType == 1 ? 0xFFFFB020 : 0xFFFFFFFF);
    }
}
