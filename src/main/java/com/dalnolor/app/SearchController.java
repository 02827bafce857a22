package com.dalnolor.app;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The search screen (view_search over the catalogue): an on-screen keyboard types the query, the
 * live channels are matched at once and the portal's catalogue a moment later; recent searches
 * and title completions help. Results are rails of cards whose picks come back through
 * {@link MainActivity#onOpen} to {@link #searchPick}. Created with the activity, before any view
 * exists, so nothing here touches a view until {@link #enterSearch}.
 */
final class SearchController {

    /** Code of every catalogue result → code of the card that stands for its title. */
    public final Map<String, String> searchRep = new HashMap<>();
    /** Card code → every version (season, language…) of that title the search found. */
    public final Map<String, List<Catalog.Item>> searchGroups = new HashMap<>();
    /** Root of view_search; null until the first search. */
    public View searchUi;

    /**
     * Key order of the on-screen keyboard. With SPACE, DELETE and CLEAR appended there are 40
     * keys, so five rows of eight.
     */
    private static final String KEYS = "abcdefghijklmnñopqrstuvwxyz1234567890";
    private static final String SPACE = "␣", DELETE = "⌫", CLEAR = "✕";
    private static final int KEYS_PER_ROW = 8, MAX_RECENTS = 8, MAX_SUGGEST = 4, MAX_CHANNELS = 30;
    /**
     * Wait after the last key press before searching. Each press restarts it.
     */
    static final long TYPING_PAUSE_MS = 400;

    private final MainActivity a;
    private final StringBuilder query = new StringBuilder();
    private final Runnable runSearch = this::search;
    /**
     * True only between enterSearch and exitSearch.
     */
    private boolean mode;
    /** Bumped by every search and exit, so a late portal answer for an older query is dropped. */
    private int searchSeq;
    private TextView field, emptyMsg;
    private ViewGroup kb, suggest, recents;
    private View hint, recentWrap, empty;
    private RecyclerView results;
    private SectionAdapter resultsAdapter;

    SearchController(MainActivity activity) {
        this.a = activity;
    }

    boolean isMode() {
        return mode;
    }

    /** Opens the search over the catalogue (entering it, muted, when coming from live TV). */
    void enterSearch() {
        if (mode) return;
        // The search sits over the catalogue, so coming from live TV the catalogue is entered
        // first.
        if (!a.catalogMode) a.enterCatalog("Inicio");
        // Views are made on first use only. Before this, searchUi and the other view fields are
        // null.
        ensureViews();
        mode = true;
        query.setLength(0);
        field.setText("");
        // The search takes the catalogue's background only when that is a plain colour.
        if (a.catalogUi.getBackground() instanceof ColorDrawable)
            searchUi.setBackgroundColor(((ColorDrawable) a.catalogUi.getBackground()).getColor());
        searchUi.setVisibility(View.VISIBLE);
        paintSearchHome();
        // Posted so it lands after the tab focus the catalogue posts when it opens.
        searchUi.post(this::focusKeys);
    }

    /** Closes the search and leaves focus on the catalogue's search tab. */
    void exitSearch() {
        if (!mode) return;
        mode = false;
        // Drops any portal answer still on its way and any search waiting for the typing pause.
        searchSeq++;
        a.handler.removeCallbacks(runSearch);
        searchUi.setVisibility(View.GONE);
        View tab = a.findViewById(R.id.tab_search);
        if (tab != null) tab.requestFocus();
    }

    /** Keys while searching (key-downs): Back leaves, a hardware keyboard types; the arrows move
     *  as usual but never out of the search screen. */
    boolean handleKey(KeyEvent e) {
        final int k = e.getKeyCode();
        switch (k) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                exitSearch();
                return true;
            case KeyEvent.KEYCODE_DEL:
                press(DELETE);
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                a.handler.removeCallbacks(runSearch);
                search();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                View cur = LiveKeys.focused(a);
                // Focus outside the search screen is brought back to the keyboard, and the key is
                // consumed.
                if (!LiveKeys.inView(cur, searchUi)) { focusKeys(); return true; }
                int dir = k == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : k == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : k == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                View next = cur.focusSearch(dir);
                // Nothing that way inside the search screen: stay put rather than reach the catalogue.
                return next == null || !LiveKeys.inView(next, searchUi);
            }
            default:
                break;
        }
        // Any other key that produces a printable character is typed. A space goes in as the SPACE
        // key, with its rules.
        int ch = e.getUnicodeChar();
        if (ch > 0 && !Character.isISOControl(ch)) {
            press(ch == ' ' ? SPACE : String.valueOf((char) ch));
            return true;
        }
        return false;
    }

    /** The screen without a query: the prompt and this profile's recent searches. With a query
     *  (e.g. after a profile change) the search runs again under the current profile. */
    void paintSearchHome() {
        if (searchUi == null) return;
        // A query of only spaces counts as empty.
        if (query.toString().trim().length() > 0) { search(); return; }
        resultsAdapter.setSections(new ArrayList<>());
        results.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        suggest.setVisibility(View.GONE);
        hint.setVisibility(View.VISIBLE);
        recents.removeAllViews();
        for (String q : loadRecents()) recents.addView(chip(q));
        recentWrap.setVisibility(recents.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** A result card was opened: remember the query, leave the search and open it as the
     *  catalogue would (a title's sheet, or tune a channel). */
    void searchPick(Catalog.Item item) {
        String q = query.toString().trim();
        // Blank queries are not kept. The recent is saved before the search closes and the item
        // opens.
        if (!q.isEmpty()) saveRecent(q);
        exitSearch();
        a.onOpen(item);
    }

    // ── typing ───────────────────────────────────────────────────────

    private void press(String key) {
        switch (key) {
            case DELETE: if (query.length() > 0) query.setLength(query.length() - 1); break;
            case CLEAR: query.setLength(0); break;
            // SPACE never starts the query and never doubles a space, so words are always split by
            // single spaces.
            case SPACE: if (query.length() > 0 && query.charAt(query.length() - 1) != ' ') query.append(' '); break;
            default: query.append(key); break;
        }
        field.setText(query);
        // Cancels the pending search. An empty query shows the home screen at once; otherwise a
        // new search is scheduled.
        a.handler.removeCallbacks(runSearch);
        if (query.toString().trim().isEmpty()) { paintSearchHome(); return; }
        paintSuggestions(query.toString().trim());
        // Searched once typing pauses, not on every key.
        a.handler.postDelayed(runSearch, TYPING_PAUSE_MS);
    }

    /** Runs the query now: channels at once, the portal's catalogue in the background. */
    private void search() {
        final String q = query.toString().trim();
        if (q.isEmpty()) { paintSearchHome(); return; }
        // Each run takes a fresh number. The background answer is applied only if no newer search
        // or exit came since.
        final int seq = ++searchSeq;
        final List<Catalog.Item> channels = matchChannels(q);
        // Channels are painted at once, and the catalogue is marked as pending.
        show(q, channels, null, true, false);
        new Thread(() -> {
            Map<String, String> rep = new HashMap<>();
            Map<String, List<Catalog.Item>> groups = new HashMap<>();
            List<Catalog.Item> found = null;
            try {
                found = portalSearch(q, rep, groups);
            } catch (Throwable t) {
                AppLog.w("TvGo", "search failed: " + t);
            }
            final List<Catalog.Item> vod = found;
            a.runOnUiThread(() -> {
                // Stale answers, or answers arriving after exit, are dropped whole, maps included.
                if (seq != searchSeq || !mode) return;
                searchRep.clear();
                searchRep.putAll(rep);
                searchGroups.clear();
                searchGroups.putAll(groups);
                show(q, channels, vod, false, vod == null);
            });
        }, "tvgo-search").start();
    }

    private List<Catalog.Item> matchChannels(String q) {
        String n = norm(q);
        List<Catalog.Item> out = new ArrayList<>();
        for (Catalog.Item it : a.allLiveSnapshot()) {
            if (out.size() >= MAX_CHANNELS) break;
            // A match is a name containing the normalised query, or the exact channel number: "7"
            // finds channel 7 but not 17.
            if ((norm(it.name).contains(n) || String.valueOf(it.number).equals(n)) && allowed(it)) out.add(it);
        }
        return out;
    }

    /** The portal's matches, one card per title: other versions of a title (same base title) are
     *  folded into its card through searchRep/searchGroups, which the sheet reads. */
    private List<Catalog.Item> portalSearch(String q, Map<String, String> rep, Map<String, List<Catalog.Item>> grp)
            throws Exception {
        JsonArray groups = a.engine.getPortal().fetchSearch(q);
        Map<String, List<Catalog.Item>> byTitle = new LinkedHashMap<>();
        // A code the portal returns in more than one group counts only once, as its first copy.
        Set<String> seen = new LinkedHashSet<>();
        if (groups != null) for (JsonElement g : groups) {
            JsonElement list = g.isJsonObject() ? ((JsonObject) g).get("itemList") : null;
            if (list == null || !list.isJsonArray()) continue;
            for (JsonElement o : list.getAsJsonArray()) {
                if (!o.isJsonObject()) continue;
                Catalog.Item it = Catalog.vodItem(o.getAsJsonObject(), 0);
                if (it == null || it.code.isEmpty() || !allowed(it) || !seen.add(it.code)) continue;
                // Versions are grouped by normalised base title. The LinkedHashMap keeps the
                // portal's order of first appearance.
                byTitle.computeIfAbsent(norm(VodFormat.baseTitle(it.name)), t -> new ArrayList<>()).add(it);
            }
        }
        List<Catalog.Item> cards = new ArrayList<>();
        for (List<Catalog.Item> versions : byTitle.values()) {
            Catalog.Item first = versions.get(0);
            // A single version is shown as it is. Several become one card: a copy of the first,
            // renamed to its cleaned title.
            cards.add(versions.size() > 1 ? MainActivity.renamedCopy(first, VodFormat.cleanTitle(first.name)) : first);
            grp.put(first.code, versions);
            // Every version, the first one included, maps to the code of the first.
            for (Catalog.Item v : versions) rep.put(v.code, first.code);
        }
        return cards;
    }

    /** The profile's rules, as for the catalogue's rows: no adult titles unless allowed, and a
     *  kids profile sees only kids channels and titles. */
    private boolean allowed(Catalog.Item it) {
        if (!a.adultAllowed() && a.isAdult(it)) return false;
        // Without profiles, or on a non-kids profile, everything past the adult rule is allowed.
        if (a.profiles == null || !a.profiles.isKids()) return true;
        return it.isVod() ? Profiles.kidsVodOk(it, a.kidsColumnIds()) : Profiles.kidsChannelOk(it.name);
    }

    /** Paints the results (pending: the portal hasn't answered yet; failed: it couldn't). */
    private void show(String q, List<Catalog.Item> channels, List<Catalog.Item> vod, boolean pending, boolean failed) {
        List<Catalog.Section> secs = new ArrayList<>();
        addSection(secs, R.string.filter_channels, channels);
        if (vod != null) {
            List<Catalog.Item> films = new ArrayList<>(), series = new ArrayList<>();
            // Series go to their own rail, and everything else counts as a film.
            for (Catalog.Item it : vod) (VodFormat.isSeriesItem(it) ? series : films).add(it);
            addSection(secs, R.string.filter_movies, films);
            addSection(secs, R.string.filter_series, series);
        }
        hint.setVisibility(View.GONE);
        resultsAdapter.setSections(secs);
        results.setVisibility(secs.isEmpty() ? View.GONE : View.VISIBLE);
        empty.setVisibility(secs.isEmpty() ? View.VISIBLE : View.GONE);
        // The message only shows when no rail has items. While pending it says the catalogue is
        // still being searched.
        emptyMsg.setText(pending ? a.getString(R.string.search_searching_catalog)
                : failed ? a.getString(R.string.search_portal_error) : a.getString(R.string.msg_search_empty, q));
    }

    private void addSection(List<Catalog.Section> secs, int title, List<Catalog.Item> items) {
        // An empty list adds no rail, so a query with no matches leaves secs empty.
        if (items.isEmpty()) return;
        Catalog.Section s = new Catalog.Section(a.getString(title));
        s.items.addAll(items);
        secs.add(s);
    }

    /** Up to four known titles (channels, catalogue) that start with what was typed. */
    private void paintSuggestions(String q) {
        String n = norm(q);
        Set<String> titles = new LinkedHashSet<>();
        List<Catalog.Item> known = new ArrayList<>(a.allLiveSnapshot());
        known.addAll(a.vodIndex.values());
        for (Catalog.Item it : known) {
            // At most four distinct titles, taken in order: live channels first, then the
            // catalogue index.
            if (titles.size() >= MAX_SUGGEST) break;
            String t = it.isVod() ? VodFormat.cleanTitle(it.name) : it.name;
            // A title equal to what was typed is skipped, since completing it would add nothing.
            if (!t.isEmpty() && norm(t).startsWith(n) && !norm(t).equals(n) && allowed(it)) titles.add(t);
        }
        while (suggest.getChildCount() > 1) suggest.removeViewAt(1);   // child 0 is the label
        for (String t : titles) suggest.addView(chip(t));
        suggest.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ── recent searches (per profile) ────────────────────────────────

    private List<String> loadRecents() {
        String raw = a.getSharedPreferences(MainActivity.PREFS, 0).getString(a.pk("search_recent"), "");
        List<String> out = new ArrayList<>();
        // Stored as one newline-joined string. Empty pieces are skipped, so nothing stored yields
        // no recents.
        for (String q : raw.split("\n")) if (!q.isEmpty()) out.add(q);
        return out;
    }

    private void saveRecent(String q) {
        List<String> list = loadRecents();
        // A repeat in any letter case moves to the front instead of appearing twice. Only the
        // newest eight are kept.
        list.removeIf(x -> x.equalsIgnoreCase(q));
        list.add(0, q);
        while (list.size() > MAX_RECENTS) list.remove(list.size() - 1);
        a.getSharedPreferences(MainActivity.PREFS, 0).edit().putString(a.pk("search_recent"), String.join("\n", list)).apply();
    }

    // ── views ────────────────────────────────────────────────────────

    private void ensureViews() {
        if (searchUi != null) return;
        ViewStub stub = a.findViewById(R.id.search_stub);
        // The stub is only found before its first inflate.
        if (stub != null) stub.inflate();
        searchUi = a.findViewById(R.id.search_ui);
        field = searchUi.findViewById(R.id.sr_field);
        kb = searchUi.findViewById(R.id.sr_kb);
        suggest = searchUi.findViewById(R.id.sr_suggest);
        hint = searchUi.findViewById(R.id.sr_hint);
        recentWrap = searchUi.findViewById(R.id.sr_recent_wrap);
        recents = searchUi.findViewById(R.id.sr_recents);
        empty = searchUi.findViewById(R.id.sr_empty);
        emptyMsg = searchUi.findViewById(R.id.sr_empty_msg);
        results = searchUi.findViewById(R.id.sr_results);
        results.setLayoutManager(new LinearLayoutManager(a));
        results.setItemAnimator(null);
        results.setAdapter(resultsAdapter = new SectionAdapter(new ArrayList<>(), a, false));
        searchUi.findViewById(R.id.sr_back).setOnClickListener(v -> exitSearch());
        List<String> labels = new ArrayList<>();
        for (char c : KEYS.toCharArray()) labels.add(String.valueOf(c));
        labels.addAll(Arrays.asList(SPACE, DELETE, CLEAR));
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            // A new row starts every eight keys: index 8 opens the second row and 32 the fifth.
            if (i % KEYS_PER_ROW == 0) { row = new LinearLayout(a); kb.addView(row); }
            final String label = labels.get(i);
            // Keys are shown upper case, but press gets the original lower-case label, so the
            // query stays lower case.
            TextView key = keyView(label.toUpperCase(Locale.ROOT));
            key.setOnClickListener(v -> { a.playSfx(a.sfxClick, 0.8f); press(label); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(44), a.dp(44));
            lp.setMargins(a.dp(2), a.dp(2), a.dp(2), a.dp(2));
            row.addView(key, lp);
        }
    }

    private TextView keyView(String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setGravity(android.view.Gravity.CENTER);
        t.setTextSize(18);
        t.setTextColor(a.getResources().getColor(R.color.tv_text));
        t.setBackgroundResource(R.drawable.bg_kb_key);
        t.setFocusable(true);
        t.setClickable(true);
        return t;
    }

    /** A recent search or a completion: picking it searches for that text. */
    private TextView chip(String text) {
        TextView t = keyView(text);
        t.setBackgroundResource(R.drawable.bg_chip_off);
        t.setGravity(android.view.Gravity.CENTER_VERTICAL);
        t.setSingleLine(true);
        t.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        t.setOnClickListener(v -> {
            query.setLength(0);
            query.append(text);
            field.setText(query);
            a.handler.removeCallbacks(runSearch);
            suggest.setVisibility(View.GONE);
            // Picking a chip replaces the query and searches at once, without the typing pause.
            search();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(6);
        t.setLayoutParams(lp);
        return t;
    }

    private void focusKeys() {
        // Only while searching, and only once the keyboard rows exist. Focus goes to the first key
        // of the first row.
        if (!mode || kb.getChildCount() == 0) return;
        ((ViewGroup) kb.getChildAt(0)).getChildAt(0).requestFocus();
    }

    /** Lower case without accents, for matching ("Películas" ~ "peliculas"). */
    private static String norm(String s) {
        // NFD splits accented letters into a base letter and a mark, and the marks are dropped:
        // "Niño" becomes "nino". Null is treated as "".
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.toLowerCase(Locale.ROOT).trim();
    }
}
