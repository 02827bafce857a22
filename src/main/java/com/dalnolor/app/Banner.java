package com.dalnolor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The catalogue's hero row (SectionAdapter's banner, layout item_banner): a few featured titles
 *  of the shown tab, one at a time, rotating every few seconds. The last hero is kept in the
 *  prefs so the next start shows it before any tab has loaded. */
final class Banner {

    interface Host {
        Activity activity();
        Handler handler();
        void play(Catalog.Item item);
        void openSheet(Catalog.Item item);
        /** Makes sure the catalogue list has its adapter (empty if new). */
        void ensureCatalogAdapter();
    }

    /**
     * At most 6 heroes.
     */
    private static final int MAX = 6;
    static final long ROTATE_MS = 8000;
    private static final String CACHE_KEY = "hero_cache";

    private final Host host;
    private final List<Catalog.Item> items = new ArrayList<>();
    private int index;
    /** The hero view last bound by SectionAdapter. */
    private View root;

    /**
     * Reposts itself every ROTATE_MS even when it does not rotate; only stopTicker() ends it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            View r = root;
            // Not while the user is on its buttons: the title under them must not change.
            if (items.size() > 1 && r != null && r.isShown() && !r.hasFocus()) {
                index = (index + 1) % items.size();
                paint();
            }
            host.handler().postDelayed(this, ROTATE_MS);
        }
    };

    Banner(Host host) {
        this.host = host;
    }

    /** The hero items (empty: no hero row). */
    List<Catalog.Item> items() {
        return items;
    }

    /** Restores the hero saved by the last build(). */
    void loadCache() {
        items.clear();
        try {
            JSONArray arr = new JSONArray(prefs().getString(CACHE_KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Keys must match save(). Cached items are always typed "vod".
                Catalog.Item it = new Catalog.Item(o.getString("c"), o.optString("n"), o.optString("d"),
                        "vod", "", o.optString("i"));
                it.backdrop = o.optString("b");
                it.vodType = o.optString("t");
                it.programType = o.optString("p");
                it.columnId = o.optInt("col");
                it.volumnCount = o.optInt("v");
                it.year = o.optString("y");
                it.genre = o.optString("g");
                it.score = (float) o.optDouble("s", 0);
                items.add(it);
            }
        } catch (Exception e) {
            items.clear();
        }
        index = 0;
        // The hero row can show before any tab has loaded.
        if (!items.isEmpty()) host.ensureCatalogAdapter();
    }

    /** Picks the hero from the rows about to be shown: the first title of each rail, then the
     *  second, … (VOD with art only, no repeats, not Continue watching). */
    void build(List<Catalog.Section> secs) {
        boolean had = !items.isEmpty();
        String cw = host.activity().getString(R.string.section_continue_watching);
        List<Catalog.Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Round-robin: with rails A, B, C of 3 items each, the order is A0, B0, C0, A1, B1, C1.
        for (int round = 0; round < MAX && out.size() < MAX; round++) {
            for (Catalog.Section s : secs) {
                if (round >= s.items.size() || cw.equals(s.title) || out.size() >= MAX) continue;
                Catalog.Item it = s.items.get(round);
                // Needs a code and at least one image; the code also removes duplicates across
                // rails.
                if (it.isVod() && !it.skeleton && !it.code.isEmpty()
                        && !(it.backdrop.isEmpty() && it.img.isEmpty()) && seen.add(it.code)) out.add(it);
            }
        }
        items.clear();
        items.addAll(out);
        index = 0;
        // An empty pick keeps the old cache, so the next start still has a hero.
        if (!out.isEmpty()) save();
        // The hero row appearing or going away changes every row position below it.
        RecyclerView list = host.activity().findViewById(R.id.sections_list);
        // Only a change between empty and non-empty shifts positions.
        if (had != !items.isEmpty() && list != null && list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
        paint();
        if (!items.isEmpty()) startTicker();
    }

    /** Binds the hero view (item_banner) to the current title. */
    void bind(View view) {
        root = view;
        View play = view.findViewById(R.id.vban_play);
        if (play != null) {
            // A film plays at once; a series opens its sheet to pick the episode. Long press: the sheet.
            play.setOnClickListener(v -> {
                Catalog.Item it = current();
                if (it != null && VodFormat.isSeriesItem(it)) host.openSheet(it); else if (it != null) host.play(it);
            });
            play.setOnLongClickListener(v -> {
                Catalog.Item it = current();
                if (it != null) host.openSheet(it);
                return true;
            });
        }
        paint();
    }

    void startTicker() {
        // Removes any pending tick first, so only one is ever queued.
        stopTicker();
        host.handler().postDelayed(tick, ROTATE_MS);
    }

    void stopTicker() {
        host.handler().removeCallbacks(tick);
    }

    private Catalog.Item current() {
        // The modulo keeps index in range even if items shrank.
        return items.isEmpty() ? null : items.get(index % items.size());
    }

    private void paint() {
        View r = root;
        Catalog.Item it = current();
        if (r == null || it == null) return;
        Context c = r.getContext();
        ImageView bg = r.findViewById(R.id.vban_bg);
        if (bg != null) Glide.with(bg).load(it.backdrop.isEmpty() ? it.img : it.backdrop).centerCrop().into(bg);
        text(r, R.id.vban_type, c.getString(VodFormat.isSeriesItem(it) ? R.string.badge_featured_series : R.string.badge_featured_movie));
        text(r, R.id.vban_title, VodFormat.cleanTitle(it.name));
        text(r, R.id.vban_meta, VodFormat.metaLine(host.activity(), it));
        text(r, R.id.vban_desc, it.desc);
        ViewGroup dots = r.findViewById(R.id.vban_dots);
        if (dots == null) return;
        dots.removeAllViews();
        // A single hero shows no dots.
        for (int i = 0; items.size() > 1 && i < items.size(); i++) {
            TextView d = new TextView(c);
            d.setText("●");
            d.setPadding(4, 0, 4, 0);
            d.setTextColor(c.getResources().getColor(i == index ? R.color.tv_primary : R.color.tv_text_mute));
            dots.addView(d);
        }
    }

    private static void text(View root, int id, CharSequence s) {
        TextView t = root.findViewById(id);
        if (t != null) t.setText(s);
    }

    private void save() {
        JSONArray arr = new JSONArray();
        try {
            for (Catalog.Item it : items) {
                arr.put(new JSONObject().put("c", it.code).put("n", it.name).put("d", it.desc).put("i", it.img)
                        .put("b", it.backdrop).put("t", it.vodType).put("p", it.programType).put("col", it.columnId)
                        .put("v", it.volumnCount).put("y", it.year).put("g", it.genre).put("s", it.score));
            }
        } catch (Exception ignored) {
        }
        prefs().edit().putString(CACHE_KEY, arr.toString()).apply();
    }

    private android.content.SharedPreferences prefs() {
        return host.activity().getSharedPreferences("tvgo", Context.MODE_PRIVATE);
    }
}
