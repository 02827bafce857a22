package com.dalnolor.app;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    // ---- Player ----
    PlayerEngine engine;
    private Catalog.Item current;

    // ---- Views (guía) ----
    private GuideAdapter guideAdapter;
    private GuideDetail guideDetailPanel;
    View liveUi;
    View catalogUi;

    // ---- Búsqueda / avatares ----
    final SearchController search = new SearchController(this);
    private TextView menuAvatar, tabAvatar, pfCardAv;

    // ---- Datos / estado compartidos con SearchController ----
    final List<Catalog.Item> live = new ArrayList<>();
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());   // canales recientes
    private final Map<Integer, List<Catalog.Item>> catCache = new ConcurrentHashMap<>();

    // ========== Tabs (pestañas) ==========
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    boolean catalogMode;
    Runnable catalogStop;
    private OnboardingDialog accountOnboarding;
    private ActivationDialog activationDialog;
    private boolean onboardingFlow;
    private PinDialog pinDialog;

    final Handler handler = new Handler(Looper.getMainLooper());
    int sfxClick = -1;
    int sfxMove = -1;

    private TextView tip;

    // ---- Perfiles ----
    Profiles profiles;
    private boolean profileMode;
    private String pfSection = "perfil";                     // última sección abierta

    // ---- EPG ----
    // key = epgCode del canal (o su code si no tiene)
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();
    static class Epg {
        String code, nowTitle, nowDesc = "", nextTitle; long nowStartMs, nowEndMs, fetchedAt;
    }

    // ---- Estado de la guía ----
    private boolean guideOpen;

    // ---- Estado del video on-demand (sheet) ----
    private Catalog.Item sheetItem;          // item abierto (serie o película del sheet)

    // ---- Bloqueos y favoritos (cache de las preferencias) ----
    private volatile Set<String> blockedCache;
    private volatile Set<String> favsCache;

    // Si está activo, cerrar el aviso de suscripción no abre la guía.
    private boolean skipGuideOnDismiss;

    /**
     * Aviso de suscripción: vencida/suspendida, sin plan, sin comprobar o sin vincular.
     */
    private Dialog subscribeDialog;
    private SubscriptionMonitor subMonitor;
    private SleepGuard sleepGuard;
    private SyncController syncController;

    private void showSubscribeDialog(String kind) {
        // Only one subscription notice is shown at a time. A second call while it is visible does
        // nothing, even if the kind differs.
        if (subscribeDialog != null && subscribeDialog.isShowing()) return;  // ya abierto
        ApiClient api = ApiClient.get(this);
        JSONObject sub = api.subscription();
        String name = sub == null ? "" : sub.optString("customer_name", "");
        String title, message, code = ""; int icon = R.drawable.ic_lock;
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
        d.findViewById(R.id.sub_btn).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.sub_retry).setOnClickListener(v -> retrySubscription(d));
        d.setOnDismissListener(dd -> {
            // Clear the field only if it still points to this dialog, so a newer notice stored
            // meanwhile is not forgotten.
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
        btn.setEnabled(false); btn.setText(getString(R.string.sub_checking));
        ApiClient api = ApiClient.get(this);
        Thread t = new Thread(() -> {
            boolean answered = api.refreshSubscriptionBlocking(3000L);
            // The subscription counts as active only if the server answered within the timeout and
            // reports no problem. A timeout is treated as still blocked.
            boolean active   = answered && api.subscriptionProblem().isEmpty();
            runOnUiThread(() -> {
                // The user may have closed the notice while the check ran. In that case the result
                // is dropped and nothing is played.
                if (!d.isShowing()) return;
                if (active) {
                    // This flag must be set before dismiss(), because the dismiss listener reads
                    // it and would otherwise open the guide over the playback that is about to
                    // start.
                    skipGuideOnDismiss = true;
                    d.dismiss();
                    tip(getString(R.string.sub_active));
                    Catalog.Item cur = current;
                    if (cur != null) startPlayback(cur);
                    return;
                }
                btn.setEnabled(true); btn.setText(getString(R.string.account_retry));
                // This tells apart a server that answered "still blocked" from no answer at all.
                tip(answered ? getString(R.string.sub_still_suspended)
                             : getString(R.string.sub_no_contact));
            });
        }, "tvgo-subs-retry");
        // A daemon thread does not keep the process alive if the activity goes away mid-request.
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
        // The pattern with milliseconds is tried first, then the one without. A string that fits
        // neither gives "".
        for (String pat : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(pat, java.util.Locale.US);
                // The input is parsed as UTC. The result is then formatted in the device's default
                // zone, so the day can shift near midnight.
                in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                java.util.Date d = in.parse(utcIso);
                if (d != null) return new java.text.SimpleDateFormat("dd/MM", new java.util.Locale("es", "CL")).format(d);
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private void styleOnboardingField(EditText field) {
        field.setBackgroundResource(R.drawable.bg_search_field);
        int pad = dp(14);
        field.setPadding(pad, pad, pad, pad);
        field.setTextColor(getResources().getColor(R.color.tv_text));
        field.setHintTextColor(getResources().getColor(R.color.tv_text_mute));
        field.setSingleLine(true);
    }

    private void showAccountOnboarding() {
        // The guards check both dialogs because the activation flow can hand over to the email
        // flow. Either one being visible means onboarding is already on screen.
        if (onboardingFlow && activationDialog != null && activationDialog.isShowing()) return;
        if (onboardingFlow && accountOnboarding != null && accountOnboarding.isShowing()) return;
        onboardingFlow = true;
        activationDialog = new ActivationDialog(this, new ActivationDialog.Callbacks() {
            @Override public void onFinished(int status, String kind) {
                onboardingFlow = false;
                activationDialog = null;
                refreshAndPlay();
            }

            @Override public void onUseEmail() {
                // onboardingFlow is deliberately left true here, since the flow continues in the
                // email dialog.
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

            @Override public void onLinkCode() {
                // Switching to code entry ends this dialog's flow. showLinkCodeEntry sets the flag
                // again right away.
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
        onboardingFlow = true;
        EditText input = new EditText(this);
        input.setHint(getString(R.string.account_link_hint));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter only caps input at 6 characters. Shorter codes are rejected by the
        // regex check on click.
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
        // The click listener is attached after the dialog is shown, replacing the builder's null
        // listener. This way an invalid or failed code keeps the dialog open instead of
        // auto-dismissing it.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String code = input.getText().toString().trim();
                // The code must be exactly six ASCII digits, e.g. "012345". Leading zeros are kept
                // because it stays a string.
                if (!code.matches("\\d{6}")) { tip(getString(R.string.link_bad_code)); return; }
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button is disabled while the request runs, so repeated presses don't start
                // parallel link requests.
                positive.setEnabled(false);
                ApiClient api = ApiClient.get(this);
                Thread t = new Thread(() -> {
                    boolean ok = api.linkDevice(code);
                    runOnUiThread(() -> {
                        // If the dialog was cancelled during the request, the result is ignored.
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
        dialog.setOnDismissListener(d -> onboardingFlow = false);
        styleDialog(dialog);
        dialog.show();
    }

    /** Tras vincular/canjear, releer la suscripción y arrancar el canal actual. */
    private void refreshAndPlay() {
        ApiClient api = ApiClient.get(this);
        Thread t = new Thread(() -> {
            // The refresh result is not checked. Playback is attempted even if the refresh timed
            // out, and any remaining block is decided by startPlayback.
            api.refreshSubscriptionBlocking(3000L);
            runOnUiThread(() -> {
                Catalog.Item cur = current;
                // If nothing was tuned yet, there is nothing to start.
                if (cur != null) startPlayback(cur);
            });
        }, "tvgo-onboard-play");
        t.setDaemon(true); t.start();
    }

    @Override protected void onResume() {
        super.onResume();
        if (syncController != null && syncController.shouldSyncNow()) syncController.sync();
    }

    /** Aplica al Dialog su fondo redondeado (bg_dialog). */
    private void styleDialog(Dialog d) {
        if (d == null || d.getWindow() == null) return;
        d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
    }

    /** Borra canales recientes y progreso/duración VOD del perfil activo. */
    private void clearProfileHistory() {
        SharedPreferences sp = getSharedPreferences("tvgo", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(pk("recent_channels"));
        ed.remove(pk("last_channel"));
        ed.remove(pk("prev_channel"));
        ed.remove(pk("milista") + "_cw");
        // With no active profile the prefix is empty. Keys starting with "_vod_prog_" or
        // "_vod_dur_" are then removed.
        String profileId = profiles.active() == null ? "" : profiles.active().id;
        // The key set is copied before iterating so the loop works on a stable snapshot. Removals
        // go through the editor and apply at the end.
        for (String k : new HashSet<>(sp.getAll().keySet())) {
            if (k.startsWith(profileId + "_vod_prog_") || k.startsWith(profileId + "_vod_dur_"))
                ed.remove(k);
        }
        ed.apply();
        recents.clear();
        // The in-memory list is cleared too, so the category view stops showing the removed
        // channels without a reload.
        applyActiveCat();
    }

    /** Limpia el caché de imágenes en disco y el de pestañas. */
    private void clearAppCaches() {
        new Thread(() -> {
            try {
                com.bumptech.glide.Glide.get(MainActivity.this).clearDiskCache();
                // The tab cache is cleared only if the Glide disk clear did not throw. The toast
                // is shown either way.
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
        // A link is appended only when the server provides one, e.g. "text\nlink".
        if (!link.isEmpty()) msg = msg + "\n" + link;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share_chooser, appName)));
    }

    private void ensurePinDialog() {
        if (pinDialog != null) return;
        pinDialog = new PinDialog(this, new PinDialog.Host() {
            public View liveUi() { return liveUi; }
            public View catalogUi() { return catalogUi; }
            public String pin() { return pinGet(); }
            public void savePin(String pin) {
                getSharedPreferences("tvgo", MODE_PRIVATE).edit().putString("kids_pin", pin).apply();
            }
            public SharedPreferences prefs() { return getSharedPreferences("tvgo", MODE_PRIVATE); }
            public Handler handler() { return handler; }
            public int dp(int v) { return MainActivity.this.dp(v); }
            public void sfxMove() { playSfx(sfxMove, 0.5f); }
            public void sfxClick() { playSfx(sfxClick, 0.85f); }
            // Closing the PIN dialog from the profile screen reopens the section that was last
            // shown there.
            public void onClosed() { if (profileMode) pfShow(pfSection); }
        });
    }

    // PIN parental.
    private String pinGet() { return getSharedPreferences("tvgo", MODE_PRIVATE).getString("kids_pin", getString(R.string.pin_default)); }
    private boolean pinIsSet() { return getSharedPreferences("tvgo", MODE_PRIVATE).contains("kids_pin"); }

    /**
     * Pide ingresar el PIN y ejecuta una acción.
     */
    private void pinAsk(String title, String sub, Runnable onOk) { pinAsk(title, sub, onOk, null); }
    /** Igual que pinAsk pero con onCancel. */
    private void pinAsk(String title, String sub, Runnable onOk, Runnable onCancel) {
        ensurePinDialog();
        pinDialog.ask(title, sub, onOk, onCancel);
    }

    /**
     * Pide CREAR un PIN nuevo.
     */
    private void pinSet(Runnable onSaved) { pinSet(onSaved, null); }
    /** Igual que pinSet pero con onCancel. */
    private void pinSet(Runnable onSaved, Runnable onCancel) {
        ensurePinDialog();
        pinDialog.set(onSaved, onCancel);
    }

    private void applyProfile() {
        // The kids theme applies for a kids profile or while the "Kids" tab is active.
        applyKidsTheme(profiles.isKids() || "Kids".equals(activeTab));
        applySubStyle();
        paintAvatars();
        paintProfileCard();
        recents.clear();
        String rec = getSharedPreferences("tvgo", MODE_PRIVATE).getString(pk("recent_channels"), "");
        // Splitting "" yields one empty element, so empty tokens are skipped to keep recents
        // empty.
        for (String c : rec.split(",")) if (!c.isEmpty()) recents.add(c);
        // El catálogo depende del perfil activo: se vacían los caches del anterior.
        tabCache.clear(); catCache.clear();
        rebuildLive();
        if (!activeTab.isEmpty() && catalogMode) showTab(activeTab);
        // Si el canal que se estaba viendo NO existe para el perfil nuevo, caer al primero.
        if (current != null && !live.contains(current) && !live.isEmpty()) {
            // catalogMode is captured before tuneIndex, because tuning can leave catalog mode.
            boolean wasVod = catalogMode;
            // This falls back to the first channel only when the current one is missing and the
            // new list is not empty. Otherwise the current item stays.
            tuneIndex(0, true);
            // Si se estaba en el perfil o en la búsqueda, volver al catálogo con el player mudo.
            if (wasVod && (profileMode || search.isMode())) {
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
        // "U" is shown when there is no active profile.
        String av = pr == null ? "U" : pr.avatar;
        if (menuAvatar != null) menuAvatar.setText(av);
        if (tabAvatar != null) tabAvatar.setText(av);
        if (pfCardAv != null) pfCardAv.setText(av);
    }

    private void resetSleepTimer() {
        SleepGuard guard = sleepGuard;
        if (guard != null) guard.touch();
    }

    // ==========================================================================
    //  OPENER (entrada genérica desde portada / filas del catálogo)
    // ==========================================================================

    public void onOpen(Catalog.Item item) {
        // In search mode every pick is routed to the search controller, before any VOD or live
        // handling.
        if (search.isMode()) { search.searchPick(item); return; }
        if (item.isVod()) { openVodSheet(item); return; }
        if (catalogMode && item.isLive()) {
            // Canal en vivo desde el catálogo: salir al player con sonido.
            catalogMode = false;
            catalogUi.setVisibility(View.GONE);
            markTab("En vivo");
            engine.setMuted(false);
            Runnable stop = catalogStop;
            // The pending catalog stop is cancelled so it does not fire after the user has chosen
            // live playback.
            if (stop != null) {
                handler.removeCallbacks(stop);
                catalogStop = null;
            }
            tuneAny(item);
            poke();
            return;
        }
        ProgramSheet.open(this, item);
    }

    public void playEpisode(Catalog.Item item, String s, String s1, int i) {
        sheetItem = item;
        playFromSheet(s, s1, i);
    }

    @Override
    public void onGuidePick(Catalog.Item item) {
        // Picking the channel already playing just closes the guide instead of retuning.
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
        String[] opts = isBlocked(code)
                ? new String[]{getString(R.string.guide_opt_unblock), getString(R.string.guide_opt_block_for)}
                : new String[]{getString(R.string.guide_opt_block), getString(R.string.guide_opt_block_for)};
        styleDialog(new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(opts, (d, w) -> {
                    // The index matches the option arrays: 0 toggles the block, 1 blocks for a
                    // period.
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
        // EPG entries are keyed by epgCode, falling back to the channel code when epgCode is
        // empty. All epg methods must use the same rule.
        String key = item.epgCode.isEmpty() ? item.code : item.epgCode;
        Epg epg = epgCache.get(key);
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
            long left = epg.nowEndMs - System.currentTimeMillis();
            // Once the current program has ended, no "next" text is shown.
            if (left <= 0L) return null;
            // The value is whole minutes, rounded down. For example, 90000 ms left gives "en 1
            // min", and 30000 ms gives "ahora".
            long mins = left / 60000L;
            return (mins <= 0L ? "ahora" : mins == 1L ? "en 1 min" : "en " + mins + " min") + ": " + epg.nextTitle;
        }
        return null;
    }

    @Override
    public int epgProgress(Catalog.Item item) {
        String key = item.epgCode.isEmpty() ? item.code : item.epgCode;
        Epg epg = epgCache.get(key);
        // The end must be after the start, so total is positive and the division is safe.
        if (epg != null && epg.nowTitle != null && epg.nowEndMs > epg.nowStartMs) {
            long total = epg.nowEndMs - epg.nowStartMs;
            long elapsed = System.currentTimeMillis() - epg.nowStartMs;
            // For example, a 60-minute program 15 minutes in gives 900000*100/3600000 = 25.
            // Outside the program window the result is -1.
            if (elapsed >= 0L && elapsed <= total) return (int) (elapsed * 100L / total);
        }
        return -1;
    }

    public void onPlayRequested(Catalog.Item item) {
        tuneAny(item);
    }

    @Override
    public boolean isFav(String code) {
        return favsRead().contains(code);
    }

    public void toggleFav(String code, String name) {
        Set<String> favs = getFavs();
        if (favs.contains(code)) {
            favs.remove(code);
            tip(getString(R.string.msg_removed_from_favorites));
        } else {
            favs.add(code);
            tip(getString(R.string.msg_added_to_favorites));
        }
        // The whole set is written under the profile-scoped key.
        getSharedPreferences("tvgo", MODE_PRIVATE).edit().putStringSet(pk("favs"), favs).apply();
        // The cache gets its own copy, so later edits to favs don't change what readers see.
        favsCache = new HashSet<>(favs);
        updateBanner();
        if (guideAdapter != null) notifyGuideChanged(0);
    }

    private Set<String> blockedRead() {
        Set<String> b = blockedCache;
        if (b != null) return b;
        Set<String> saved = getSharedPreferences("tvgo", MODE_PRIVATE).getStringSet(pk("blocked"), null);
        // A copy is taken because the set returned by getStringSet must not be modified. An absent
        // key gives an empty set, which is cached as well.
        b = saved == null ? new HashSet<>() : new HashSet<>(saved);
        blockedCache = b; return b;
    }
}
