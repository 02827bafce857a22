package com.dalnolor.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * The VOD sheet: the panel shown over the catalogue for a movie or series, with its
 * backdrop, title, metadata line, synopsis, play / restart / Mi Lista buttons, the
 * season selector, the episodes list and the SIMILARES row.
 *
 * All state the sheet shares with the rest of the app (the open item, progress, the
 * favorites flag, playback) is read/written through {@link Host}.
 */
final class VodSheet {

    /** Every reference the sheet reaches back into that it doesn't own. */
    interface Host {
        Activity activity();
        int dp(int dip);

        Catalog catalog();
        PortalClient portal();
        Map<String, Catalog.Item> vodIndex();

        Catalog.Item sheetItem();
        void setSheetItem(Catalog.Item item);
        boolean vodMode();

        boolean isFavorite(String code);
        int progressSec(String code);
        void play(Catalog.Item item);
        void playFromBeginning();
        void toggleMiLista();
        void resolveMetaAndOpen(Catalog.Item item);
        void focusCardByCode(String code);
        EpisodeStrip episodeStrip();

        // Alternative-version lookup used to fold other versions of a title into the
        // season selector.
        String searchRep(String code);
        List<Catalog.Item> searchGroup(String rep);

        /** Hand the controller the SIMILARES list to render (it owns the grid). */
        void showRelated(List<Catalog.Item> related);

        void runOnUiThread(Runnable r);
        void tip(int msgRes);
    }

    private final Host host;

    VodSheet(Host host) { this.host = host; }

    // ---- view refs (looked up by id in bind) ----
    private View vodSheet;
    private ImageView vsBackdrop;
    private TextView vsInitial, vsTitle, vsMeta, vsDesc, vsPlay, vsList, vsSeasonSel, vsRestart;
    private TextView vsEpsTitle, vsEpsLoading, vsSimilarTitle;
    private LinearLayout vsEpsList;
    private ScrollView vsScroll;
    private RecyclerView vsSimilar;
    private View seasonPopup;
    private ScrollView seasonScroll;
    private LinearLayout seasonRows;

    // ---- sheet state ----
    // Seasons / versions of the open title, as listed in the season selector.
    private final List<Catalog.Item> seasonItems = new ArrayList<>();
    // Codes belonging to the open series: the opened item plus the sibling seasons the
    // portal reported for it. Opening a code outside this set starts a new family.
    private final Set<String> sheetFamily = new HashSet<>();
    // Where each item's sheet was left scrolled, so reopening exactly the same item
    // drops back mid-sheet instead of at Play.
    private final Map<String, Integer> sheetScroll = new HashMap<>();
    // Per series key: the season code the user last picked — reopening the series card
    // goes straight to that season.
    private final Map<String, String> sheetSeasonCode = new HashMap<>();
    // The season the sheet opened automatically on behalf of a series card; once its
    // siblings load it may be swapped for the remembered/first season.
    private Catalog.Item sheetAutoItem;

    /** Resolve the sheet views and wire the click/focus listeners. */
    void bind() {
        Activity a = host.activity();
        vodSheet = a.findViewById(R.id.vod_sheet);
        vsBackdrop = a.findViewById(R.id.vs_backdrop);
        vsInitial = a.findViewById(R.id.vs_initial);
        vsTitle = a.findViewById(R.id.vs_title);
        vsMeta = a.findViewById(R.id.vs_meta);
        vsDesc = a.findViewById(R.id.vs_desc);
        vsPlay = a.findViewById(R.id.vs_play);
        vsList = a.findViewById(R.id.vs_list);
        vsEpsTitle = a.findViewById(R.id.vs_eps_title);
        vsEpsLoading = a.findViewById(R.id.vs_eps_loading);
        vsEpsList = a.findViewById(R.id.vs_eps_list);
        vsScroll = a.findViewById(R.id.vs_scroll);
        vsSeasonSel = a.findViewById(R.id.vs_season_sel);
        vsRestart = a.findViewById(R.id.vs_restart);
        seasonPopup = a.findViewById(R.id.season_popup);
        seasonRows = a.findViewById(R.id.season_rows);
        seasonScroll = a.findViewById(R.id.season_scroll);
        vsSimilarTitle = a.findViewById(R.id.vs_similar_title);
        vsSimilar = a.findViewById(R.id.vs_similar);
        vsSimilar.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));

        a.findViewById(R.id.vs_close).setOnClickListener(v -> close());

        View endRate = a.findViewById(R.id.end_rate_main);
        if (endRate != null) endRate.setOnClickListener(v -> host.tip(R.string.rate_soon));

        // Play hides the sheet (keeping sheetItem) and starts the open item.
        vsPlay.setOnClickListener(v -> {
            Catalog.Item it = host.sheetItem();
            if (it == null) return;
            hideForPlayback();
            host.play(it);
        });
        // Restart: always plays from zero (bare play resumes if there's saved progress).
        vsRestart.setOnClickListener(v -> host.playFromBeginning());
        // Open the season selector popup on the current season.
        vsSeasonSel.setOnClickListener(v -> openSeasonPopup());

        View vsRate = a.findViewById(R.id.vs_rate_main);
        if (vsRate != null) vsRate.setOnClickListener(v -> host.tip(R.string.rate_soon));

        vsList.setOnClickListener(v -> host.toggleMiLista());
        // Tapping the dim outside the popup dismisses it.
        seasonPopup.setOnClickListener(v -> closeSeasonPopup());
    }

    /** Open the movie/series sheet. */
    void open(Catalog.Item it) {
        Activity a = host.activity();
        if (it == null) return;
        // Metadata-only items are swapped for the catalogue's full item; if neither the
        // catalogue nor the VOD index knows the code, the host resolves it first.
        Catalog catalog = host.catalog();
        if (it.fromMeta && catalog != null) {
            Catalog.Item full = catalog.find(it.code);
            if (full == null) {
                if (host.vodIndex().get(it.code) == null) { host.resolveMetaAndOpen(it); return; }
                full = it;
            }
            // Re-enter with the catalogue's full item. The recursion ends because that item is a
            // different object and is handled as a normal open.
            if (full != it) { open(full); return; }
        }
        // Leaving the automatically opened season for another (non series-card) item
        // forgets the auto-open.
        if (sheetAutoItem != null && it != sheetAutoItem && !it.seriesCard) {
            sheetAutoItem = null;
        }
        // Keep the sibling family while one of its seasons opens; a separate card ends it.
        if (!sheetFamily.contains(it.code)) sheetFamily.clear();
        sheetFamily.add(it.code);

        host.setSheetItem(it);
        // Cancel any running close fade first. Otherwise its end action would set the sheet GONE
        // after this open made it VISIBLE.
        vodSheet.animate().cancel();
        // Always start the fade-in from fully transparent.
        vodSheet.setAlpha(0f);
        vodSheet.setVisibility(View.VISIBLE);
        // The end action re-asserts VISIBLE in case a fade-out started meanwhile and hid the view.
        vodSheet.animate().alpha(1f).setDuration(200).withEndAction(() -> vodSheet.setVisibility(View.VISIBLE)).start();

        vsTitle.setText(it.name);
        vsMeta.setText(VodFormat.metaLine(a, it));
        vsDesc.setText(it.desc.isEmpty() ? a.getString(R.string.msg_no_description) : it.desc);
        // Tile fallback under the backdrop: initials on a per-title colour.
        vsInitial.setText(it.initials());
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setColor(it.tileColor());
        vsInitial.setBackground(tileBg);
        vsInitial.setVisibility(View.VISIBLE);
        if (!it.backdrop.isEmpty()) Glide.with(vsBackdrop).load(it.backdrop).centerCrop().into(vsBackdrop);
        else { Glide.with(vsBackdrop).clear(vsBackdrop); vsBackdrop.setImageDrawable(null); }
        paintFavorite();
        // "Continue watching" plus a Restart button when there is a saved position
        // (a resumable episode, or more than 30 s into this item); otherwise plain Play.
        boolean resume = host.episodeStrip().resumeIndex(it) >= 0 || host.progressSec(it.code) > 30;
        vsPlay.setText(resume ? a.getString(R.string.msg_continue_watching) : a.getString(R.string.msg_play));
        vsRestart.setVisibility(resume ? View.VISIBLE : View.GONE);
        // Default landing is play.
        vsPlay.requestFocus();
        // Focus is requested again after layout because the first request can land before the
        // sheet is attached or measured. The check skips it if the sheet closed in between.
        vodSheet.post(() -> {
            if (vodSheet.getVisibility() == View.VISIBLE) vsPlay.requestFocus();
        });
        // Restore the scroll position last left on this item; other items start at the top.
        Integer savedScroll = sheetScroll.get(it.code);
        // Reset to the top first, so an item with no saved position never inherits the previous
        // item's scroll.
        vsScroll.scrollTo(0, 0);
        if (savedScroll != null && savedScroll > 0) {
            // Delayed so the panel is laid out before scrolling.
            vsScroll.postDelayed(() -> vsScroll.scrollTo(0, savedScroll), 150);
        }

        // Fill in missing score/backdrop/year/description/genre after the sheet paints.
        enrichSheet(it);

        // Series show the episodes section; the loading label stays visible while the
        // portal detail fetch is in flight.
        boolean seriesItem = VodFormat.isSeriesItem(it);
        vsEpsList.removeAllViews();
        vsEpsTitle.setVisibility(View.GONE);
        vsEpsLoading.setVisibility(seriesItem ? View.VISIBLE : View.GONE);
        paintRelatedRows(it);            // season selector + SIMILARES

        // A series card opens one of its seasons: the one remembered for this series,
        // otherwise the first known season.
        if (it.seriesCard && host.sheetItem() == it) {
            Catalog.Item preferred = VodFormat.firstSeason(seasonItems);
            String rememberedSeason = sheetSeasonCode.get(VodFormat.seriesKey(it.name));
            if (rememberedSeason != null && !rememberedSeason.isEmpty() && preferred != null) {
                for (Catalog.Item candidate : seasonItems) {
                    if (rememberedSeason.equals(candidate.code)) { preferred = candidate; break; }
                }
            }
            // Stop after the nested open, so the rest of this call doesn't repaint episodes for
            // the series card over the chosen season.
            if (preferred != null && !preferred.code.equals(it.code)) {
                sheetAutoItem = preferred;
                open(preferred);
                return;
            }
        }

        // Episodes already known for this item are painted right away, before the fetch.
        if (it.episodes != null && it.episodes.length() > 0) {
            vsEpsTitle.setVisibility(View.VISIBLE);
            host.episodeStrip().paint(it, it.episodes);
        }
        if (seriesItem) {
            String real = VodFormat.cleanTitle(it.name);
            if (!real.isEmpty()) vsTitle.setText(real);
            loadEpisodes(it);
        } else {
            vsEpsLoading.setVisibility(View.GONE);
        }
    }

    private void loadEpisodes(Catalog.Item it) {
        Activity a = host.activity();
        PortalClient portal = host.portal();
        // Fetch the item detail off the UI thread: episode list, season number and the
        // other seasons of the same series.
        new Thread(() -> {
            try {
                com.google.gson.JsonObject d = portal.fetchItemDetail(it.code, it.vodType);
                JSONArray eps = null;
                if (d != null && d.has("simpleProgramList") && d.get("simpleProgramList").isJsonArray())
                    eps = new JSONArray(d.getAsJsonArray("simpleProgramList").toString());
                // Written to the item even when the result is empty, so a later open paints these
                // episodes before any fetch.
                eps = it.episodes = VodFormat.sortedEps(eps);
                int sn = 0;
                try { if (d != null && d.has("name") && !d.get("name").isJsonNull())
                        sn = VodFormat.seasonNum(d.get("name").getAsString()); } catch (Throwable ignored) { }
                if (sn > 0) it.season = sn;
                final JSONArray fEps = eps;
                final int fSn = sn;
                host.runOnUiThread(() -> {
                    // User opened a different item meanwhile — discard so a late fetch
                    // doesn't paint a stale sheet.
                    if (host.sheetItem() != it) return;
                    // The fetch is over: with no episodes (or no answer) the loading label goes too.
                    vsEpsLoading.setVisibility(View.GONE);
                    if (fEps != null && fEps.length() > 0) { vsEpsTitle.setVisibility(View.VISIBLE); host.episodeStrip().paint(it, fEps); }
                    if (fSn > 0) paintRelatedRows(it);   // season now known → re-paint the selector
                });
                // Other seasons of the series, ordered by season number: indexed items where
                // known, otherwise season stubs; merged into the season selector.
                List<Catalog.Item> sibs = new ArrayList<>();
                com.google.gson.JsonArray sameSeason = (d != null && d.has("sameSeasonSeriesList")
                        && d.get("sameSeasonSeriesList").isJsonArray()) ? d.getAsJsonArray("sameSeasonSeriesList") : null;
                if (sameSeason != null) {
                    List<com.google.gson.JsonObject> metaSibs = new ArrayList<>();
                    for (com.google.gson.JsonElement e : sameSeason) {
                        com.google.gson.JsonObject r = e.getAsJsonObject();
                        String code = r.has("contentId") ? r.get("contentId").getAsString() : "";
                        // The open item itself and entries without a contentId are left out of the
                        // siblings.
                        if (!code.isEmpty() && !code.equals(it.code))
                            metaSibs.add(r);
                    }
                    java.util.Collections.sort(metaSibs, (x, y) -> Integer.compare(
                            x.has("seasonNumber") ? x.get("seasonNumber").getAsInt() : 999,
                            y.has("seasonNumber") ? y.get("seasonNumber").getAsInt() : 999));
                    for (com.google.gson.JsonObject r : metaSibs) {
                        String code = r.get("contentId").getAsString();
                        if (code.isEmpty()) continue;
                        int siblingSeason = r.has("seasonNumber") ? r.get("seasonNumber").getAsInt() : 0;
                        // An indexed item is preferred over a stub. Note that setting stub.season
                        // on it also updates the shared index entry.
                        Catalog.Item stub = host.vodIndex().get(code);
                        if (stub == null) stub = VodFormat.seasonStub(a, it, code, siblingSeason);
                        if (siblingSeason > 0) stub.season = siblingSeason;
                        sibs.add(stub);
                    }
                    host.runOnUiThread(() -> {
                        // Only checks that some sheet is still open and that it belongs to this
                        // family. A sibling season opened meanwhile still receives the merge.
                        if (host.sheetItem() == null) return;
                        if (!sheetFamily.contains(it.code)) return;
                        mergeSeasons(it, sibs);
                    });
                }
            } catch (Throwable ignored) { }
        }, "tvgo-eps").start();
    }

    /** Set the Mi Lista label to match this item's favorite state. */
    void paintFavorite() {
        Catalog.Item it = host.sheetItem();
        boolean fav = it != null && host.isFavorite(it.code);
        vsList.setText(fav ? R.string.msg_in_my_list : R.string.msg_add_to_my_list);
    }

    /** Hide the sheet for playback but don't clear sheetItem. */
    void hideForPlayback() {
        if (seasonPopup != null) seasonPopup.setVisibility(View.GONE);
        // Remember where this sheet was scrolled so reopening the same item lands in place.
        Catalog.Item cur = host.sheetItem();
        // Keyed by code, so every Item object with the same code shares one saved position.
        if (cur != null) sheetScroll.put(cur.code, vsScroll.getScrollY());
        vodSheet.animate().cancel();
        vodSheet.setVisibility(View.GONE);
        // Drop the loading overlay too so it doesn't float over the player.
        View overlay = host.activity().findViewById(R.id.vod_loading);
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    /**
     * Close the sheet with a fade, clear the open item and, outside VOD mode, land focus
     * on the card the user opened.
     */
    void close() {
        if (seasonPopup != null) seasonPopup.setVisibility(View.GONE);
        // Keep the scroll position this sheet was left at, so a reopen of the same item
        // resumes here.
        Catalog.Item closing = host.sheetItem();
        if (closing != null) sheetScroll.put(closing.code, vsScroll.getScrollY());
        String code = closing == null ? null : closing.code;
        // The card code is captured before sheetItem is cleared, because the end action runs about
        // 150 ms later.
        vodSheet.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            vodSheet.setVisibility(View.GONE);
            if (!host.vodMode() && code != null) host.focusCardByCode(code);
        }).start();
        // Cleared right away rather than at the end of the fade, so in-flight fetches and
        // enrichment see the sheet as closed at once.
        host.setSheetItem(null);
        View ov = host.activity().findViewById(R.id.vod_loading);
        if (ov != null) ov.setVisibility(View.GONE);
    }

    private void paintRelatedRows(Catalog.Item it) {
        Activity a = host.activity();
        String base = VodFormat.baseTitle(it.name);
        // Same base title → season selector; other VOD items (up to 15) → SIMILARES.
        seasonItems.clear();
        List<Catalog.Item> rel = new ArrayList<>();
        for (Catalog.Item o : host.vodIndex().values()) {
            // Compares both identity and code, so another Item object for the open code is never
            // listed as a season or as similar.
            if (!o.isVod() || o == it || o.code.equals(it.code)) continue;
            // An empty base title matches nothing, so in that case everything goes to SIMILARES.
            // That list is capped at 15 in index iteration order.
            if (!base.isEmpty() && VodFormat.baseTitle(o.name).equals(base)) seasonItems.add(o); else if (rel.size() < 15) rel.add(o);
        }
        // When every other VOD item shares the base title, fall back to up to 15 of them as
        // SIMILARES, so the row is not empty.
        if (rel.isEmpty()) for (Catalog.Item o : host.vodIndex().values()) {
            if (o.isVod() && o != it && !o.code.equals(it.code)) { if (rel.size() < 15) rel.add(o); else break; }
        }
        // Add the other versions from the search group of this item, without duplicates.
        String searchRepCode = host.searchRep(it.code);
        List<Catalog.Item> alias = searchRepCode == null ? null : host.searchGroup(searchRepCode);
        Catalog.Item selected = it;
        if (alias != null) {
            for (Catalog.Item item : alias) {
                // Prefer the search group's object for the open code, so the selection check below
                // uses the alias entry.
                if (item.code.equals(it.code)) selected = item;
                boolean seen = false;
                for (Catalog.Item existing : seasonItems)
                    if (existing.code.equals(item.code)) { seen = true; break; }
                if (!seen) seasonItems.add(item);
            }
        }
        boolean seen = false;
        for (Catalog.Item candidate : seasonItems)
            if (candidate.code.equals(selected.code)) { seen = true; break; }
        // Add the open item itself when it isn't listed yet and has a season number
        // (or the list is otherwise empty).
        if (!seen && (VodFormat.seasonNo(selected) > 0 || currentSeasonNo() > 0 || seasonItems.isEmpty()))
            seasonItems.add(selected);
        dedupeSeasons();
        // Sorted after dedupe. Unnumbered items (season 0) sort first.
        seasonItems.sort((x, y) -> Integer.compare(VodFormat.seasonNo(x), VodFormat.seasonNo(y)));
        // The selector shows for series and for items with more than one season/version;
        // the view is shared, so it must be hidden explicitly otherwise.
        boolean isSeries = VodFormat.isSeriesItem(it);
        if (isSeries || seasonItems.size() > 1) {
            int sn = currentSeasonNo();
            vsSeasonSel.setText(sn > 0 ? a.getString(R.string.vod_season_pick, sn)
                                         : a.getString(R.string.vod_seasons));
            vsSeasonSel.setVisibility(View.VISIBLE);
        } else {
            vsSeasonSel.setVisibility(View.GONE);
        }
        if (!rel.isEmpty()) {
            vsSimilarTitle.setVisibility(View.VISIBLE);
            host.showRelated(rel);
        } else {
            vsSimilarTitle.setVisibility(View.GONE);
            // Null tells the controller to clear the grid, so a previous item's row doesn't
            // linger.
            host.showRelated(null);
        }
    }

    private void dedupeSeasons() {
        // Fewer than two entries can't contain a duplicate, so the VodFormat pass is skipped.
        if (seasonItems.size() < 2) return;
        Catalog.Item current = host.sheetItem();
        String base = current == null ? "" : VodFormat.baseTitle(current.name);
        List<Catalog.Item> deduped = VodFormat.dedupeSeasons(seasonItems, base);
        seasonItems.clear();
        seasonItems.addAll(deduped);
    }

    /**
     * Merge sibling seasons reported by the portal into the season list, refresh the
     * selector, and swap an auto-opened season for the remembered/first one.
     */
    private void mergeSeasons(Catalog.Item current, List<Catalog.Item> found) {
        if (found == null || found.isEmpty()) return;
        Set<String> seen = new HashSet<>();
        for (Catalog.Item s : seasonItems) seen.add(s.code);
        // The open item's code is treated as already present, so the portal can never add it as a
        // second row.
        seen.add(current.code);
        boolean grew = false;
        for (Catalog.Item r : found) {
            // Every reported code joins the family even if already listed. A later open of that
            // season then keeps the family instead of clearing it.
            sheetFamily.add(r.code);
            if (seen.add(r.code)) {
                seasonItems.add(r);
                grew = true;
            }
        }
        // Nothing new means the selector, popup and focus wiring are already current.
        if (!grew) return;
        dedupeSeasons();
        seasonItems.sort((x, y) -> Integer.compare(VodFormat.seasonNo(x), VodFormat.seasonNo(y)));
        if (seasonItems.size() > 1) {
            Catalog.Item selected = host.sheetItem() == null ? current : host.sheetItem();
            int sn = 0;
            for (Catalog.Item s : seasonItems) if (s.code.equals(selected.code)) { sn = VodFormat.seasonNo(s); break; }
            if (sn <= 0) sn = currentSeasonNo();
            vsSeasonSel.setText(sn > 0 ? host.activity().getString(R.string.vod_season_pick, sn)
                                       : host.activity().getString(R.string.vod_seasons));
            vsSeasonSel.setVisibility(View.VISIBLE);
        }
        // New season rows change the focus order, so the episode strip's focus links are rebuilt.
        host.episodeStrip().wireFocus();
        // A popup showing the single "loading" row is rebuilt with the real list.
        if (seasonPopup != null && seasonPopup.getVisibility() == View.VISIBLE) openSeasonPopup();
        // The auto-opened season was chosen before the siblings were known; now that they
        // are, switch to the remembered or first season.
        Catalog.Item opened = host.sheetItem();
        if (opened != null && opened == sheetAutoItem) {
            sheetAutoItem = null;
            Catalog.Item preferred = VodFormat.firstSeason(seasonItems);
            String desired = sheetSeasonCode.get(VodFormat.seriesKey(opened.name));
            if (desired != null && !desired.isEmpty() && preferred != null)
                for (Catalog.Item season : seasonItems)
                    if (desired.equals(season.code)) { preferred = season; break; }
            // open() runs after sheetAutoItem is cleared, so this swap happens at most once per
            // auto-open.
            if (preferred != null && !preferred.code.equals(opened.code)) open(preferred);
        }
    }

    private void openSeasonPopup() {
        Activity a = host.activity();
        // Other seasons may still be loading: show a single "loading" row instead.
        if (seasonItems.size() < 2) {
            seasonRows.removeAllViews();
            TextView note = new TextView(a);
            note.setText(R.string.vod_season_loading);
            note.setTextColor(a.getResources().getColor(R.color.tv_text_dim));
            note.setTextSize(15f);
            note.setPadding(host.dp(16), host.dp(14), host.dp(16), host.dp(14));
            seasonRows.addView(note);
            ViewGroup.LayoutParams lp = seasonScroll.getLayoutParams();
            // One loading row: 56 dp height.
            lp.height = host.dp(56);
            seasonScroll.setLayoutParams(lp);
            seasonPopup.setVisibility(View.VISIBLE);
            return;
        }
        int sel = 0;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < seasonItems.size(); i++) {
            Catalog.Item si = seasonItems.get(i);
            int season = VodFormat.seasonNo(si);
            // A season number shared by several rows can't label them; use the name instead.
            boolean uniqueNumber = season > 0;
            if (season > 0) {
                for (Catalog.Item other : seasonItems)
                    if (other != si && VodFormat.seasonNo(other) == season) { uniqueNumber = false; break; }
            }
            labels.add(uniqueNumber ? a.getString(R.string.vod_season_label, season) : si.name);
            // If several rows count as current, the last one wins as the focused row. When none
            // does, focus starts on row 0.
            if (isCurrentSeason(si)) sel = i;
        }

        seasonRows.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int idx = i;
            View row = LayoutInflater.from(a).inflate(R.layout.item_season, seasonRows, false);
            TextView name = row.findViewById(R.id.season_name);
            TextView check = row.findViewById(R.id.season_check);
            boolean cur = isCurrentSeason(seasonItems.get(i));
            name.setText(labels.get(i));
            check.setVisibility(cur ? View.VISIBLE : View.GONE);
            row.setSelected(cur);
            // Explicit text colour swap on focus.
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setOnFocusChangeListener((v, hasFocus) -> {
                name.setTextColor(a.getResources().getColor(hasFocus ? R.color.tv_on_primary : R.color.tv_text));
                check.setTextColor(a.getResources().getColor(hasFocus ? R.color.tv_on_primary : R.color.tv_primary));
            });
            row.setOnClickListener(v -> pickSeason(idx));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, host.dp(46));
            if (i > 0) rlp.topMargin = host.dp(2);
            row.setLayoutParams(rlp);
            seasonRows.addView(row);
        }
        // Show at most 7 rows; longer lists scroll.
        int shown = Math.min(labels.size(), 7);
        ViewGroup.LayoutParams lp = seasonScroll.getLayoutParams();
        // Example: 10 seasons give 7 × 46 dp = 322 dp, and the rest scroll. This ignores the 2 dp
        // top margins, so the last shown row may be slightly clipped.
        lp.height = host.dp(46) * shown;
        seasonScroll.setLayoutParams(lp);
        seasonPopup.setVisibility(View.VISIBLE);
        // Focus the selected season after the popup has been laid out.
        final int focusSelected = sel;
        seasonScroll.post(() -> {
            if (seasonPopup.getVisibility() != View.VISIBLE) return;
            focusSeasonRow(focusSelected);
        });
    }

    /** The season number of the item open in this sheet. */
    private int currentSeasonNo() {
        Catalog.Item current = host.sheetItem();
        if (current == null) return 0;
        for (Catalog.Item season : seasonItems)
            if (season.code.equals(current.code)) return VodFormat.seasonNo(season);
        // Falls back to the item's own number when it isn't listed in the selector.
        return VodFormat.seasonNo(current);
    }

    /** True for the open item, or for the first listed item with the open season's number. */
    private boolean isCurrentSeason(Catalog.Item item) {
        Catalog.Item current = host.sheetItem();
        if (item == null || current == null) return false;
        if (item.code.equals(current.code)) return true;
        int currentNo = currentSeasonNo();
        if (currentNo <= 0) return false;
        Catalog.Item match = null;
        for (Catalog.Item candidate : seasonItems)
            if (VodFormat.seasonNo(candidate) == currentNo) { match = candidate; break; }
        // Only the first listed item with that number counts, so duplicates of a number don't all
        // show as checked.
        return match != null && match.code.equals(item.code);
    }

    private void focusSeasonRow(int row) {
        if (seasonRows == null) return;
        int count = seasonRows.getChildCount();
        // Clamped to the rows present. With no rows the index is -1, which getChildAt turns into
        // null.
        row = Math.max(0, Math.min(row, count - 1));
        View target = seasonRows.getChildAt(row);
        if (target == null) return;
        target.requestFocus();
        seasonScroll.post(() ->
                seasonScroll.smoothScrollTo(0, Math.max(0, target.getTop() - host.dp(8))));
    }

    private void pickSeason(int idx) {
        closeSeasonPopup();
        // Checked after the popup closes, because the list may have changed since the row was
        // built.
        if (idx < 0 || idx >= seasonItems.size()) return;
        Catalog.Item chosen = seasonItems.get(idx);
        // Remember the user's season for this series so reopening the series card follows it.
        Catalog.Item cur = host.sheetItem();
        // Keyed by the current item's series key. That assumes seasons of one series share
        // seriesKey(name).
        if (cur != null) sheetSeasonCode.put(VodFormat.seriesKey(cur.name), chosen.code);
        open(chosen);
    }

    private void closeSeasonPopup() { seasonPopup.setVisibility(View.GONE); }

    private int seasonSelPos() {
        for (int i = 0; i < seasonItems.size(); i++) if (isCurrentSeason(seasonItems.get(i))) return i;
        return 0;
    }

    // ---- visibility / focus accessors the key dispatcher needs ----
    boolean isShowing() { return vodSheet != null && vodSheet.getVisibility() == View.VISIBLE; }
    boolean seasonPopupVisible() { return seasonPopup != null && seasonPopup.getVisibility() == View.VISIBLE; }
    boolean isInSeasonPopup(View v) { return inView(v, seasonPopup); }
    boolean contains(View v) { return inView(v, vodSheet); }
    void closeSeasons() { closeSeasonPopup(); }
    void focusCurrentSeason() { focusSeasonRow(seasonSelPos()); }
    void focusPlay() { if (vsPlay != null) vsPlay.requestFocus(); }

    /** Make the sheet visible, bring it to front and park focus on Play. */
    void show() {
        if (vodSheet == null) return;
        vodSheet.setVisibility(View.VISIBLE);
        vodSheet.setAlpha(1f);
        vodSheet.bringToFront();
        focusPlay();
    }

    private static boolean inView(View v, View root) {
        // Walks up through the parents and stops at the first one that isn't a View, such as the
        // view root.
        while (v != null) { if (v == root) return true; v = v.getParent() instanceof View ? (View) v.getParent() : null; }
        return false;
    }

    // Fetch missing score/year/genre/description/backdrop from MetadataClient and apply
    // them only if this item's sheet is still showing; existing values are never overwritten.
    private void enrichSheet(Catalog.Item it) {
        // Nothing is fetched when every field is already set. Score 0 or below counts as missing.
        if (!(it.score <= 0f || it.year.isEmpty() || it.desc.isEmpty() || it.backdrop.isEmpty() || it.genre.isEmpty())) return;
        boolean isSeries = VodFormat.isSeriesItem(it);
        MetadataClient.fetch(VodFormat.cleanTitle(it.name), isSeries, md -> host.runOnUiThread(() -> {
            // Results arriving after close, or after another item opened, are dropped.
            if (md == null || host.sheetItem() != it || vodSheet.getVisibility() != View.VISIBLE) return;
            // Score, year and genre are stored on the item, but the meta line isn't repainted
            // here. They show on the next open.
            if (it.score <= 0f && md.score > 0f) it.score = md.score;
            if (it.year.isEmpty() && !md.year.isEmpty()) it.year = md.year;
            if (it.genre.isEmpty() && !md.genre.isEmpty()) it.genre = md.genre;
            // The overview is only displayed and is not stored in it.desc, so it is fetched again
            // next time.
            if (it.desc.isEmpty() && !md.overview.isEmpty()) vsDesc.setText(md.overview);
            boolean needBackdrop = it.backdrop.isEmpty();
            if (needBackdrop && !md.backdrop.isEmpty()) it.backdrop = md.backdrop;
            // A poster is only a fallback when there is no backdrop at all.
            else if (needBackdrop && !md.poster.isEmpty()) it.backdrop = md.poster;
            if (needBackdrop && !it.backdrop.isEmpty())
                Glide.with(vsBackdrop).load(it.backdrop).centerCrop().into(vsBackdrop);
        }));
    }

    // ---- the SIMILARES RecyclerView is populated by the controller (which owns its adapter) ----
    void clearRelated() { if (vsSimilar != null) vsSimilar.setAdapter(null); }
    void setRelated(RecyclerView.Adapter<?> adapter) {
        if (vsSimilar != null) vsSimilar.setAdapter(adapter);
    }

    // Key handling while the sheet is showing. BACK/ESCAPE closes the season popup or the
    // sheet; other keys pull stray focus back into the popup or onto Play.
    boolean handleKey(KeyEvent e) {
        final int code = e.getKeyCode();
        Activity a = host.activity();
        if (seasonPopupVisible()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) { closeSeasons(); return true; }
            // LEFT and RIGHT are swallowed while the popup is open, so focus can't leave it
            // sideways.
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) {
                View cf = a.getCurrentFocus();
                // Focus is already inside the popup, so the key is left to normal navigation.
                if (cf != null && isInSeasonPopup(cf)) return false;
                focusCurrentSeason();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) { close(); return true; }
        // Focus outside the sheet is pulled back to Play; the event itself is not consumed.
        View cur = a.getCurrentFocus();
        // The key is not consumed, so after Play takes focus it still moves from there.
        if (cur == null || !contains(cur)) focusPlay();
        return false;
    }

    // Views the episode strip paints into.
    LinearLayout episodesList() { return vsEpsList; }
    TextView episodesTitle() { return vsEpsTitle; }
    TextView episodesLoading() { return vsEpsLoading; }
    ScrollView episodesScroll() { return vsScroll; }
    View seasonSelector() { return vsSeasonSel; }
    View playButton() { return vsPlay; }
    View listButton() { return vsList; }
    View restartButton() { return vsRestart; }
}
