package com.dalnolor.app;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    /* ---------- core ---------- */
    PlayerEngine engine;
    Profiles profiles;          // null = default
    private Catalog catalog;

    /* ---------- mode ---------- */
    View catalogUi;
    boolean catalogMode;
    private boolean profileMode;
    private boolean vodMode;

    /* ---------- live channel list ---------- */
    /** Unfiltered live channel list. */
    private final List<Catalog.Item> liveFull = new ArrayList<>();
    final List<Catalog.Item> live = new ArrayList<>();          // channels of the active category
    private GuideAdapter guideAdapter;
    private GuideFocusNavigator guideFocus;
    private RecyclerView guideStrip;
    private TextView guideEmpty;
    private ProgressBar guideLoading;
    private GuideDetail guideDetailPanel;
    private boolean guideOpen;
    private TextView tip;
    private LinearLayout liveLoad;
    private TextView liveLoadTxt;

    private TextView banNum, banName, banStatus;
    private ImageButton banFav;
    private ImageView banLogo;

    private CategoryAdapter catAdapter;
    private int activeCatId = 0;

    private volatile boolean epgOffline;
    private boolean licenseStartPending;
    private Catalog.Item lastItem;
    private Catalog.Item current, licenseWaitItem;
    private final List<String> recents = Collections.synchronizedList(new ArrayList<>());
    private int liveIdx = -1;

    private final List<Catalog.Item> radioLive = new CopyOnWriteArrayList<>();
    private final Map<Integer, List<Catalog.Item>> catCache = new ConcurrentHashMap<>();
    private final Set<Integer> adultCatIds = ConcurrentHashMap.newKeySet();
    private final Set<String> adultCodes = ConcurrentHashMap.newKeySet();
    // Adult channels by code, collected from the adult categories.
    private final Map<String, Catalog.Item> adultItems = new ConcurrentHashMap<>();
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();
    private final Runnable liveRetryRun = this::liveRetryTick;

    final Handler handler = new Handler(Looper.getMainLooper());

    /* ---------- EPG ---------- */
    private EpgClient epgXml;
    final Map<String, Epg> epgCache = new ConcurrentHashMap<>();
    private final Set<String> epgPending = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Integer> epgFails = new ConcurrentHashMap<>();
    private final Map<String, Long> epgRetryAt = new ConcurrentHashMap<>();
    private final ExecutorService epgExec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-epg"); t.setDaemon(true); return t; });
    final SearchController search = new SearchController(this);

    static class Epg {
        String code;
        String nowTitle = null, nextTitle = null;
        // Absolute programme bounds (ms). Used to render elapsed/remaining time.
        long nowStartMs = 0, nowEndMs = 0;
        String nowDesc = "";
        long fetchedAt;
    }

    /** Read a single quoted attribute value from an EXTINF tag. */
    private static String m3uAttr(String extinf, String name) {
        // Returns "" when the attribute is missing or its value is empty or unterminated.
        int i = extinf.indexOf(name + "=\"");
        if (i < 0) return "";
        i += name.length() + 2;
        int j = extinf.indexOf('"', i);
        return j > i ? extinf.substring(i, j) : "";
    }

    private void applyActiveCat() {
        LiveCategoryFilter.Result out = LiveCategoryFilter.apply(
                activeCatId, allLiveSnapshot(), liveFull,
                adultItems.values(), radioLive, catCache,
                getFavs(), new ArrayList<>(recents),
                profiles != null && profiles.isKids(), adultAllowed(), adultCodes
        );
        live.clear();
        live.addAll(out.items);
        String empty = getString(out.emptyRes);
        // The index is looked up again because the current channel may sit elsewhere, or be
        // missing (-1), in the new list.
        liveIdx = indexOfCode(current);
        if (guideAdapter != null) notifyGuideChanged(0);
        if (guideStrip != null) { guideStrip.scrollToPosition(0); guideFocus.clearFocusItem(); }
        if (guideEmpty != null) {
            guideEmpty.setText(empty);
            boolean empty1 = live.isEmpty();
            guideEmpty.setVisibility(empty1 ? View.VISIBLE : View.GONE);
        }
        if (guideOpen && liveIdx >= 0 && guideStrip != null) {
            // Keeps two channels of context above the current one when the guide is open.
            guideStrip.scrollToPosition(Math.max(0, liveIdx - 2));
        }
    }

    private void onCategoryPick(CategoryAdapter.Cat c) {
        // Category id -3 is the adult category; it is entered only after the PIN is checked, or
        // created if none is set yet, and a cancel puts the selector back on the category that was
        // active.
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
                pinSet(() -> {
                    tip(getString(R.string.msg_pin_created_safe));
                    apply.run();
                }, cancel);
            }
            return;
        }
        activeCatId = c.id;
        // Ids of 0 or less are built locally from the full list and need no portal fetch.
        if (c.id <= 0) {
            applyActiveCat();
            return;
        }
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
                    JSONArray ja = new JSONArray(arr.toString());
                    Map<String, Catalog.Item> idx = new HashMap<>();
                    for (Catalog.Item it : allLiveSnapshot()) {
                        idx.put(it.code, it);
                    }
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.optJSONObject(i);
                        if (o == null) continue;
                        // Only codes already in the live list are kept, so a category never adds
                        // channels the full list lacks.
                        Catalog.Item full = idx.get(o.optString("code"));
                        if (full != null) items.add(full);
                    }
                }
                catCache.put(c.id, items);
                runOnUiThread(() -> {
                    guideLoading.setVisibility(View.GONE);
                    // The result is cached either way, but only applied if the user has not picked
                    // another category meanwhile.
                    if (activeCatId == c.id) applyActiveCat();
                });
            } catch (Throwable e) {
                // On failure nothing is cached, so picking the category again retries the fetch.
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
        // Needs both an adult profile and the pf_adult switch; with no profile it is always false.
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
                        // A code missing from the catalog gets an item built from the portal entry
                        // itself.
                        if (it == null) it = Catalog.liveItem(o);
                        if (it == null) continue;
                        // changed is true only for codes not seen before, so a refetch that finds
                        // nothing new causes no list rebuild.
                        if (adultCodes.add(code)) changed = true;
                        adultItems.put(code, it);
                    }
                } catch (Throwable e) {
                    AppLog.w("TvGo", "adult cat fetch failed for " + cid, e);
                }
            }
            if (!changed) return;
            runOnUiThread(this::rebuildLive);
        }, "tvgo-adultcat").start();
    }

    /** Profile changed: drop the tab and category caches and re-apply the
     *  adult/kids filters to the channel list. */
    private void applyProfileFilters() {
        // EPG caches are keyed by channel code and stay.
        tabCache.clear();
        catCache.clear();
        // Leaves the adult category always, and the -4 category only when the new profile is a
        // kids profile.
        if (activeCatId == -3 || (activeCatId == -4 && kidsProfile())) {
            // The active category is no longer allowed for this profile; back to 'All'.
            activeCatId = 0;
            catAdapter.select(0);
        }
        catAdapter.setAdultVisible(adultAllowed());
        catAdapter.setRadioVisible(!kidsProfile());
        rebuildLive();
        // Switches channel only when the playing one was filtered out and something is left; with
        // an empty list the current channel stays.
        if (current != null && !live.contains(current) && !live.isEmpty()) {
            boolean keepCat = catalogMode;
            tuneIndex(0, true);          // current channel is filtered out — switch to the first one
            // tuneIndex leaves the catalog to play, so catalog mode is restored (muted) when the
            // profile or search screen was open.
            if (keepCat && (profileMode || search.isMode())) { catalogMode = true; catalogUi.setVisibility(View.VISIBLE); engine.setMuted(true); }
        }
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
        String lastCode = sp.getString(pk("prev_channel"), null);
        int idx = -1;
        for (int i = 0; i < live.size(); i++) {
            String code = live.get(i).code;
            // Restores the back-channel target only if it is in the current list.
            if (lastCode != null && code.equals(lastCode)) lastItem = live.get(i);
            if (curCode != null && code.equals(curCode)) idx = i;
        }
        if (idx >= 0) return idx;
        // Falls back to channel number 22 when no saved code matches, then to index 0; with an
        // empty list 0 is still returned, and tuneIndex then ignores it.
        for (int i = 0; i < live.size(); i++) {           // first run / unknown code
            if (live.get(i).number == 22) return i;
        }
        return 0;
    }

    /** Step through the channel list, skipping blocked channels. */
    private void zap(int step) {
        if (live.isEmpty()) return;
        // Throttle: ignore rapid-fire zaps within 500ms.
        long now = System.currentTimeMillis();
        // lastZapTime is set only when a zap goes through, so held keys produce at most one zap
        // per 500 ms.
        if (now - lastZapTime < 500) return;
        lastZapTime = now;
        // With no current index, a forward zap starts at the first channel and a backward zap at
        // the last; otherwise floorMod wraps both ends, e.g. index 0 with step -1 in a 10-channel
        // list gives 9.
        int i = liveIdx < 0
                ? (step > 0 ? 0 : live.size() - 1)
                : Math.floorMod(liveIdx + step, live.size());
        // Walks at most one full lap; if every channel is blocked the loop stops on a blocked one
        // and the check below keeps it from tuning.
        for (int attempts = 0; attempts < live.size() && isBlocked(live.get(i).code); attempts++) {
            i = Math.floorMod(i + step, live.size());
        }
        if (isBlocked(live.get(i).code)) return;
        tuneIndex(i, true);
    }
    private long lastZapTime = 0;

    private int indexOfCode(Catalog.Item it) {
        if (it == null) return -1;
        for (int i = 0; i < live.size(); i++) {
            if (live.get(i).code.equals(it.code)) return i;
        }
        return -1;
    }

    /** Switch to a channel of the current list. */
    private void tune(Catalog.Item it) {
        int i = indexOfCode(it);
        // A channel outside the current category list is not tuned; its programme sheet opens
        // instead.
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
        if (i < 0 || i >= live.size()) return;
        if (play && subscriptionBlocks()) return;
        Catalog.Item it = live.get(i);
        Catalog.Item old = current;
        // Only a real change of channel updates the back-channel target, so re-tuning the same
        // channel keeps it.
        if (old != null && !old.code.equals(it.code)) lastItem = old;
        current = it;
        liveIdx = i;
        handler.removeCallbacks(liveRetryRun);
        findViewById(R.id.ban_retry).setVisibility(View.GONE);

        // A non-adult channel takes us out of the adult category.
        if (activeCatId == -3 && !isAdult(it)) leaveAdultCat();

        android.util.Log.i("TvGo", "tuneIndex: idx=" + i + " code=" + it.code + " num=" + it.number + " name=" + it.name);
        android.util.Log.i("TvGo", "tuneIndex: banNum=" + (banNum != null ? "OK" : "NULL") + " banName=" + (banName != null ? "OK" : "NULL"));
        updateBanner();   // sets banNum/banName/banStatus + logo + fav star
        if (guideAdapter != null) guideAdapter.setCurrent(it.code);
        // Moves the code to the front; the list holds at most 8 codes, newest first, and is saved
        // as a comma-joined string.
        synchronized (recents) { recents.remove(it.code); recents.add(0, it.code); }
        while (recents.size() > 8) recents.remove(recents.size() - 1);
        StringBuilder rb = new StringBuilder();
        // Iterates over a copy so other threads touching recents cannot break the loop.
        for (String c : new ArrayList<>(recents)) { if (rb.length() > 0) rb.append(','); rb.append(c); }
        getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                .putString(pk("last_channel"), it.code).putString(pk("prev_channel"), lastItem != null ? lastItem.code : null).putString(pk("recent_channels"), rb.toString()).apply();
        fetchEpgFor(it);
        prefetchNeighborEpg(i);
        // A non-playing tune still saves the channel and fetches EPG, but leaves the stream and
        // licences alone.
        if (!play) { poke(); return; }

        // Stale live licences: refresh them first, then start the channel
        // if it is still the selected one.
        if (liveLicensesStale()) {
            liveLoadTxt.setText(R.string.msg_loading);
            liveLoad.setVisibility(View.VISIBLE);
            licenseWaitItem = it;
            // A fast run of zaps while licences are stale triggers one refresh; each zap only
            // replaces licenseWaitItem, and the callback starts whichever channel was picked last.
            if (!licenseStartPending) {
                licenseStartPending = true;           // hızlı dizide tek refresh
                refreshLiveLicenses(() -> {
                    licenseStartPending = false;
                    Catalog.Item w = licenseWaitItem;
                    licenseWaitItem = null;
                    // Starts nothing if the user has moved to another channel, the catalog or VOD
                    // while the refresh ran.
                    if (w != null && w == current && !catalogMode && !vodMode)
                        startPlayback(w);
                });
            }
        } else {
            startPlayback(it);
        }
        poke();
    }

    private void prefetchNeighborEpg(int index) {
        if (live.isEmpty()) return;
        // Prefetches both neighbours with wraparound, so the first and last channels count as
        // neighbours.
        Catalog.Item right = live.get(Math.floorMod(index + 1, live.size()));
        Catalog.Item left = live.get(Math.floorMod(index - 1, live.size()));
        fetchEpgFor(right);
        fetchEpgFor(left);
    }

    /** Last-channel toggle: jump to the previously-watched channel. */
    private void backChannel() {
        if (lastItem == null) { tip(getString(R.string.msg_no_previous_channel)); return; }
        tuneAny(lastItem);
    }

    private void updateBanner() {
        if (current == null) return;
        // Channel number, or '-' for unnumbered channels.
        banNum.setText(current.number > 0 ? String.valueOf(current.number) : "-");
        banName.setText(current.name);
        banStatus.setText(R.string.live_status_live);
        // Reflect whether this channel is favourited.
        banFav.setImageResource(isFav(current.code) ? R.drawable.ic_star_on : R.drawable.ic_star_off);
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
        Set<String> names = new HashSet<>();
        for (Catalog.Item it : allLiveSnapshot()) if (it != null && it.name != null) names.add(it.name);
        epgXml.ensure(names, () -> runOnUiThread(() -> {
            if (current != null) {
                String c = current.epgCode.isEmpty() ? current.code : current.epgCode;
                Epg epgNow = epgCache.get(c);
                // Only an entry with neither now nor next is dropped and fetched again, now that
                // the XML guide can fill it.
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
        if (it.radio) return;
        String code = it.epgCode.isEmpty() ? it.code : it.epgCode;
        Long retryAt = epgRetryAt.get(code);
        // While a code is in its backoff window nothing is fetched; if the portal is offline the
        // row is still repainted so it can show that state.
        if (retryAt != null && System.currentTimeMillis() < retryAt) {
            if (epgOffline) runOnUiThread(this::refreshEpgRow);
            return;
        }
        Epg cached = epgCache.get(code);
        // A hit younger than 30 minutes (1800000 ms) only repaints the row; no request is made.
        if (cached != null && System.currentTimeMillis() - cached.fetchedAt < 1800000L) {
            runOnUiThread(this::refreshEpgRow);
            return;
        }
        // Only one fetch per code may be in flight; the code leaves epgPending on the UI thread
        // once the worker ends, even after a failure.
        if (!epgPending.add(code)) return;
        epgExec.execute(() -> {
            try {
                // Checked again on the worker, because another fetch for the same code may have
                // filled the cache between the UI-thread check and this task running.
                Epg fresh = epgCache.get(code);
                if (fresh != null && System.currentTimeMillis() - fresh.fetchedAt < 1800000L) {
                    epgPending.remove(code);
                    return;
                }
                JsonObject src;
                try {
                    PortalClient portal = engine.getPortal();
                    int cat = activeCatId;
                    // virtual categories (<= 0) fall back to a fixed portal category
                    src = portal.fetchEpg(code, cat <= 0 ? 76182 : cat);
                } catch (Throwable e) {
                    src = null;
                }
                if (src == null) {
                    onEpgFailure(code);
                } else {
                    epgFails.remove(code);
                    epgRetryAt.remove(code);
                    epgOffline = false;
                }
                // The portal answer is parsed even when it failed (src null); a null Epg here
                // falls through to the XML guide lookup by channel name.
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
                if (epg == null) epg = new Epg();
                epg.code = code;
                epg.fetchedAt = System.currentTimeMillis();
                // Empty results are only cached once the XML guide is ready.
                if (epg.nowTitle != null || epg.nextTitle != null || epgXml.isReady()) {
                    epgCache.put(code, epg);
                }
            } catch (Throwable ignored) {}
            runOnUiThread(() -> {
                epgPending.remove(code);
                if (current != null) refreshEpgRow();
                if (guideAdapter != null) notifyGuideChanged(0);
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
        // The failure count grows by one per failure and picks the delay, so repeated failures of
        // one code wait longer each time; a portal success clears both the count and the retry
        // time.
        long delay = EpgBackoff.delayFor(epgFails.merge(code, 1, Integer::sum));
        epgRetryAt.put(code, System.currentTimeMillis() + delay);
        // Only the first failure while online schedules the retry tick; later failures just push
        // their own retry time.
        if (!epgOffline) {
            epgOffline = true;
            handler.postDelayed(epgRetryTick, delay);
        }
    }
}
