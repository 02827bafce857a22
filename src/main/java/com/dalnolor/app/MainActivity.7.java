package com.dalnolor.app;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity implements GuideAdapter.Host {

    PlayerEngine engine;
    Profiles profiles;
    private Catalog catalog;

    final List<Catalog.Item> live = new ArrayList<>();
    private Catalog.Item current;
    private String activeTab = "";
    private final Map<String, List<Catalog.Section>> tabCache = new ConcurrentHashMap<>();

    private static final String[][] TAB_COLS = {
            {"Películas", "_movies"}, {"Series", "_series"}, {"Anime", "_anime"}, {"Kids", "_kids"},
    };

    // VOD items by code, filled as shelf rows load
    final Map<String, Catalog.Item> vodIndex = new ConcurrentHashMap<>();
    // root column id per column name
    private final Map<String, Integer> rootCols = new ConcurrentHashMap<>();

    // views
    View liveUi;
    View catalogUi;
    private RecyclerView sections;
    private SectionAdapter catalogAdapter;
    private TextView catEmpty;
    private Banner banner;
    private EqualizerView radioEq;
    private TextView banStatus;
    private LinearLayout liveLoad;
    private View radioPanel;
    private String lastFocusedCard;

    private boolean guideOpen;
    boolean catalogMode;
    private boolean vodMode;
    private volatile boolean tabsPreloading;
    private volatile boolean userFetchActive;
    private final Object userFetchLock = new Object();
    private int tabReq;

    // ── splash / onboarding state ──
    private boolean splashUp = true;
    private int splashPct;

    private int onboardingStep = 0;
    private String onboardingProfileName = "";
    private int onboardingProfileType = 0;
    private EditText obProfileName;

    // ── kids mode ──
    private boolean kidsMode;

    // skip auto-tune and go straight into the catalog
    private boolean bootToHome;

    final Handler handler = new Handler(Looper.getMainLooper());
    // stops the muted stream a while after the catalog opens
    Runnable catalogStop;
    private final Runnable hideUi = () -> {
        // never hide the shell over the catalog or a vod player
        if (catalogMode || vodMode) return;
        if (guideOpen) setGuideOpen(false);
        setUiVisible(false);
    };

    /** Pending-callback handle for the idle tab preload. */
    private Runnable preloadIdleRun;

    // ── Onboarding wizard ────────────────────────────────────────────

    private View onboardingOverlay;

    private void onboardingNext() {
        // Step 1 is the name field; a blank entry keeps the name stored before.
        if (onboardingStep == 1 && obProfileName != null) {
            String name = obProfileName.getText().toString().trim();
            if (!name.isEmpty()) onboardingProfileName = name;
        }
        // Steps run from 0 to 3; moving past step 3 finishes onboarding.
        if (onboardingStep < 3) {
            onboardingStep++;
            updateOnboardingStep();
        } else {
            finishOnboarding();
        }
    }

    private void skipOnboardingProfile() {
        // Skipping uses the default name and type 0.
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
            // Onboarding type 1 maps to profile type 2; every other value maps to 0.
            int ptype = onboardingProfileType == 1 ? 2 : 0;
            if (profiles.add(onboardingProfileName, ptype) != null) {
                // The new profile is taken to be the last entry in the list.
                int idx = profiles.list().size() - 1;
                profiles.setActive(idx);
            }
            // A standard profile also gets a kids profile created alongside it.
            if (ptype == 0) {
                profiles.ensureKidsProfile(getString(R.string.profile_kids_default));
            }
        }

        getSharedPreferences("tvgo", MODE_PRIVATE).edit()
                .putBoolean("first_run_done", true).apply();

        // Restores focus to the shell views once the onboarding overlay is gone.
        if (liveUi instanceof ViewGroup) {
            ((ViewGroup) liveUi).setDescendantFocusability(
                    android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (catalogUi instanceof ViewGroup) {
            ((ViewGroup) catalogUi).setDescendantFocusability(
                    android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        onboardingOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            onboardingOverlay.setVisibility(View.GONE);
            engine.setMuted(false);
            rebuildLive();
            // After onboarding this tunes the resume channel, shows the splash when there are no
            // channels, or opens Inicio when bootToHome is set.
            if (!live.isEmpty() && !bootToHome) {
                tuneIndex(resumeIndex(), true);
            } else if (live.isEmpty() && !bootToHome) {
                splashUp = true;
                splashPct = 0;
                setSplash(20, getString(R.string.splash_ready));
            } else if (bootToHome) {
                enterCatalog("Inicio");
            }
        }).start();

        if (profiles != null && profiles.isKids()) {
            applyKidsTheme(true);
        }
    }

    /** Opens the catalog overlay over the muted player. */
    void enterCatalog(String tab) {
        hideSplash();
        // hideSplash runs before this guard, so a repeated call still hides the splash but does
        // not re-run the open sequence.
        if (catalogMode) { return; }
        catalogMode = true;
        catalogUi.animate().cancel();
        catalogUi.setVisibility(View.VISIBLE);

        catalogUi.setAlpha(0f);
        catalogUi.animate().alpha(1f).setDuration(300).withEndAction(
                () -> catalogUi.setVisibility(View.VISIBLE)).start();
        handler.removeCallbacks(hideUi);
        liveUi.animate().cancel();
        liveUi.setVisibility(View.GONE);
        if (guideOpen) setGuideOpen(false);
        liveLoad.setVisibility(View.GONE);
        radioPanel.setVisibility(View.GONE);
        radioEq.stopAnim();

        com.dalnolor.app.Profiles pv = profiles;
        // Kids profiles always land on the Kids tab, whatever tab was asked for.
        if (pv != null && pv.isKids() && !"Kids".equals(tab)) {
            tab = "Kids";
        }

        engine.setMuted(true);

        // stop the hidden stream 3 minutes after the catalog opens; re-armed on every open
        if (catalogStop != null) handler.removeCallbacks(catalogStop);
        // This runnable clears itself when it fires, so exitCatalog can tell a fired timer, which
        // needs a full restart, from a pending one.
        catalogStop = () -> { engine.stop(); catalogStop = null; };
        // 3 * 60_000 ms = 180 000 ms, which is three minutes.
        handler.postDelayed(catalogStop, 3 * 60_000L);
        liveLoad.setVisibility(View.GONE);

        showTab(tab);
        preloadTabs();
    }

    /** Closes the overlay and returns to the live player. */
    private void exitCatalog() {

        // drop the kids theme unless the active profile is a kids one
        if (kidsMode) {
            com.dalnolor.app.Profiles pk = profiles;
            if (pk == null || !pk.isKids()) {
                applyKidsTheme(false);
            }
        }
        catalogMode = false; activeTab = "";
        // Cancels the pending idle preload so it does not fire after the catalog has closed.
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
            if (engine.isPlaying()) {
                banStatus.setText(R.string.live_status_live);
                refreshEpgRow();
                return;
            }
        }
        if (current != null) {
            // When the licenses are stale, playback starts only in the callback, and only if the
            // user has not reopened the catalog or a VOD player meanwhile.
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
        if (sections != null) sections.scrollToPosition(0);
        com.dalnolor.app.Profiles pk = profiles;
        boolean wantKids = (pk != null && pk.isKids()) || "Kids".equals(tab);
        applyKidsTheme(wantKids);
        markTab(tab);

        View cur = getCurrentFocus();
        // Focus moves to the tab button only when it is not already inside the catalog, so an
        // existing focus is never taken away.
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

        com.dalnolor.app.Profiles pv = profiles;
        // The cache key joins the tab name with the active profile index, so each profile has its
        // own copy of the rows.
        String cacheKey = tab + "_" + (pv != null ? pv.activeIndex() : 0);
        List<Catalog.Section> cached = tabCache.get(cacheKey);
        if (cached != null) {
            applyTabSections(copySections(cached));
            return;
        }
        // Request counter that lets late results from an earlier tab switch be discarded.
        final int req = ++tabReq;
        catEmpty.setVisibility(View.GONE);
        if (catalogAdapter == null) {
            catalogAdapter = new SectionAdapter(new ArrayList<>(), this, true);
            sections.setAdapter(catalogAdapter);
        } else {
            // show skeleton placeholders while the rows load
            catalogAdapter.setSections(skeletonSections());
        }

        // fetch the rows off the main thread
        new Thread(() -> {
            setUserFetchActive(true);
            try {
                List<Catalog.Section> sections = fetchTabSections(tab);
                runOnUiThread(() -> {
                    // A newer showTab call bumps tabReq, so a slow fetch for a tab the user
                    // already left is dropped instead of overwriting the rows now on screen.
                    if (req != tabReq || !tab.equals(activeTab)) return;
                    applyTabSections(sections);
                });
            } catch (Throwable e) {
                com.dalnolor.app.AppLog.w("TvGo", "tab fetch failed", e);
                runOnUiThread(() -> {
                    if (req != tabReq || !tab.equals(activeTab)) return;
                    // keep the last-seen content and say so instead of blanking the tab
                    List<Catalog.Section> last = tabCache.get(tab);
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
            // Wakes every thread blocked in waitForUserFetch so it rechecks the flag.
            userFetchLock.notifyAll();
        }
    }

    /** Waits up to 10 s for a visible tab fetch to finish, so background work does
     * not compete with it. */
    private void waitForUserFetch() {
        synchronized (userFetchLock) {
            // The deadline is fixed once, so spurious wakeups and repeated notifies cannot stretch
            // the total wait past 10 s.
            long deadline = System.currentTimeMillis() + 10_000L;
            while (userFetchActive) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) return;
                try { userFetchLock.wait(remaining); }
                catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up waiting instead of swallowing the
                    // interrupt.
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
            // The live row holds at most the first 12 channels of the snapshot.
            for (int i = 0; i < snap.size() && i < 12; i++) hot.items.add(snap.get(i));
            if (!hot.items.isEmpty()) secList.add(hot);

            Catalog.Section cw = continueWatching("_featured");
            if (cw != null) secList.add(cw);
            loadColumnRows("_featured", secList, 8, lateShelf -> lateShelfRow(tab, secList, lateShelf));
            Catalog.Section recs = recommendations("_featured");
            if (recs != null) {
                // Recommendations go right after Continue Watching when it is the first row, else first
                int recAt = (secList.isEmpty() || !getString(R.string.section_continue_watching).equals(secList.get(0).title)) ? 0 : 1;
                secList.add(Math.min(recAt, secList.size()), recs);
            }
        } else {
            // one root column per tab
            String col = null;
            for (String[] tab2col : TAB_COLS) if (tab2col[0].equals(tab)) col = tab2col[1];
            if (col != null) loadColumnRows(col, secList, 12, lateShelf -> lateShelfRow(tab, secList, lateShelf));
        }
        // cache only tabs that produced rows
        com.dalnolor.app.Profiles pc = profiles;
        String cacheKey = tab + "_" + (pc != null ? pc.activeIndex() : 0);
        // An empty result is not cached, so the next visit to the tab tries the fetch again.
        if (!secList.isEmpty()) {
            tabCache.put(cacheKey, secList);
        }
        trimVodIndex();

        return secList;
    }

    private void lateShelfRow(String tab, List<Catalog.Section> target, Catalog.Section row) {
        runOnUiThread(() -> {
            com.dalnolor.app.Profiles pk = profiles;
            if (pk != null && pk.isKids()) {
                int[] kc = kidsColumnIds();
                // Kids profiles filter late rows the same way as the rest: VOD items by kids
                // column ids and channels by name.
                row.items.removeIf(it -> it.isVod()
                        ? !com.dalnolor.app.Profiles.kidsVodOk(it, kc)
                        : !com.dalnolor.app.Profiles.kidsChannelOk(it.name));
            }
            if (!adultAllowed()) {
                row.items.removeIf(this::isAdult);
            }
            // A row emptied by the filters is never added, so no blank shelf appears.
            if (row.items.isEmpty()) return;
            target.add(row);
            com.dalnolor.app.Profiles cp = profiles;
            String ck = tab + "_" + (cp != null ? cp.activeIndex() : 0);
            // putIfAbsent keeps whichever list was cached first; when this list is the cached one,
            // the late row just added also reaches later cache hits.
            tabCache.putIfAbsent(ck, target);
            if (!tab.equals(activeTab)) return;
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
        if (tabsPreloading || catalog == null) return;
        tabsPreloading = true;
        new Thread(() -> {
            // Home first
            com.dalnolor.app.Profiles ph = profiles;
            if (!tabCache.containsKey("Inicio_" + (ph != null ? ph.activeIndex() : 0))) {
                try { fetchTabSections("Inicio"); } catch (Throwable e) { }
            }
            // then the tab after the active one
            for (int i = 0; i < TAB_COLS.length; i++) {
                // Only the tab right after the active one is prefetched; the last tab and Inicio
                // have no next tab, so the loop fetches nothing more for them.
                if (!TAB_COLS[i][0].equals(activeTab)) continue;
                if (i + 1 >= TAB_COLS.length) continue;
                String tabName = TAB_COLS[i + 1][0];
                com.dalnolor.app.Profiles pp = profiles;
                // Kids profiles never prefetch tabs other than Kids.
                if (pp != null && pp.isKids() && !"Kids".equals(tabName)) break;
                String ck = tabName + "_" + (pp != null ? pp.activeIndex() : 0);
                if (tabCache.containsKey(ck)) break;
                try { fetchTabSections(tabName); } catch (Throwable e) { }
                break;
            }
            // This flag is cleared only when the thread finishes, so repeated enterCatalog calls
            // start no overlapping preload.
            tabsPreloading = false;
        }, "tvgo-preload").start();
        armIdlePreload();
    }

    /**
     * 6 s after the catalog opens, fetch every other uncached tab in the
     * background, each one waiting for any visible tab fetch first.
     */
    private void armIdlePreload() {
        if (preloadIdleRun != null) handler.removeCallbacks(preloadIdleRun);
        preloadIdleRun = () -> {
            // Cleared first so exitCatalog finds no pending callback to remove once this has run.
            preloadIdleRun = null;
            if (!catalogMode) return;
            new Thread(() -> {
                for (int i = 0; i < TAB_COLS.length; i++) {
                    // Checked before each tab so leaving the catalog stops the remaining fetches;
                    // a fetch already running still finishes.
                    if (!catalogMode) return;
                    waitForUserFetch();
                    String tabName = TAB_COLS[i][0];
                    com.dalnolor.app.Profiles pp = profiles;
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
        int rootId = engine.getPortal().rootColumnId(col);
        if (rootId <= 0) return;
        rootCols.put(col, rootId);
        JsonArray rows = engine.getPortal().fetchVodRows(rootId);
        if (rows == null) return;
        List<JsonObject> rowList = new ArrayList<>();
        for (JsonElement rowEl : rows) {
            if (rowList.size() >= maxRows) break;
            JsonObject rowObj = rowEl.getAsJsonObject();
            if (!rowObj.has("id") || rowObj.get("id").isJsonNull()
                    || rowObj.get("id").getAsInt() <= 0) continue;
            rowList.add(rowObj);
        }
        // ordered slots keep the row order whatever finishes first
        int n = rowList.size();
        // Each task writes only to its own slot index, so the shelves keep the portal's row order
        // whatever order the fetches finish in.
        final Catalog.Section[] slots = new Catalog.Section[n];
        CountDownLatch allRows = new CountDownLatch(rowList.size());
        // Waits here, before the row pool starts, so a preload does not compete with a tab fetch
        // the user is watching.
        waitForUserFetch();
        // The early latch opens once the first three rows have finished, or all of them if there
        // are fewer; with no rows its count is still 1 and nothing counts it down, so the 1.1 s
        // wait below runs to its timeout.
        CountDownLatch early = new CountDownLatch(
                Math.min(3, Math.max(1, rowList.size())));
        ExecutorService rowPool =
                Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "tvgo-tab-row");
            t.setDaemon(true);
            return t;
        });
        for (int r = 0; r < rowList.size(); r++) {
            final JsonObject rowObj = rowList.get(r);
            final int slot = r;
            rowPool.submit(() -> {
                try {
                    int cid = rowObj.get("id").getAsInt();
                    JsonObject shelf =
                            engine.getPortal().fetchShelfData(cid, 60, 1);
                    JsonArray assets =
                            shelf == null ? null : shelf.getAsJsonArray("assetList");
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
                        for (int i2 = 0; i2 < assets.size(); i2++) {
                            if (!assets.get(i2).isJsonObject()) continue;
                            Catalog.Item vi = Catalog.vodItem(assets.get(i2).getAsJsonObject(), rootId);
                            if (vi.code.isEmpty()) continue;
                            // Duplicate codes within one shelf are dropped; vodIndex keeps the
                            // first item seen for a code across all shelves.
                            if (!section.shelfCodes.add(vi.code)) continue;
                            vodIndex.putIfAbsent(vi.code, vi);
                            section.items.add(vi);
                        }
                    } catch (Throwable ignored) { }
                    // A shelf left with no items after the code filter leaves its slot null and is
                    // neither shown nor handed to onLate.
                    if (!section.items.isEmpty()) slots[slot] = section;
                } finally {
                    allRows.countDown();
                    early.countDown();
                }
            });
        }
        try { early.await(1100, TimeUnit.MILLISECONDS); }
        catch (Throwable ignored) { }
        // if no row has finished yet, give them a little longer
        if (!rowList.isEmpty() && allRows.getCount() >= rowList.size()) {
            try { allRows.await(2500, TimeUnit.MILLISECONDS); }
            catch (Throwable ignored) { }
        }
        for (Catalog.Section s : slots) if (s != null) out.add(s);
        // hand the rows that finish later to onLate
        if (allRows.getCount() > 0) {
            new Thread(() -> {
                try { allRows.await(30, TimeUnit.SECONDS); }
                catch (Throwable ignored) { }
                for (Catalog.Section s : slots) {
                    // The contains check skips rows already copied into out, so a row that was
                    // ready in time is not delivered twice.
                    if (s != null && !out.contains(s) && onLate != null) onLate.accept(s);
                }
            }, "tvgo-late").start();
        }
        rowPool.shutdown();
    }
}
