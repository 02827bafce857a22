package com.dalnolor.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catálogo en vivo (sección "TV en Vivo") y los modelos Item/Section que usa toda la app.
 *
 * Claves del portal que leen los parsers (el portal y live_channels.json usan las mismas):
 * - canal en vivo (parseLiveItems / liveItem): code, name, description, channelNo, logo,
 *   license (URL firmada; su caducidad va en el parámetro expires=<epoch s>), alts, epgCode,
 *   restricted ("1" = adultos).
 * - asset VOD (vodItem): contentId, name, description, poster, backdrop, vodType ("0" = serie),
 *   programType, volumnCount, seasonNumber, score, year, genre, restricted.
 */
public class Catalog {

    static final String LIVE_TITLE = "TV en Vivo";

    public final List<Section> sections = new CopyOnWriteArrayList<>();
    /** Todos los items en vivo del catálogo; null hasta la primera carga. */
    public volatile List<Item> all;
    /**
     * The index is replaced whole and never changed in place, so find() sees either the old map or
     * the new one.
     */
    private volatile Map<String, Item> byCode = new HashMap<>();

    public Item find(String code) {
        return code == null ? null : byCode.get(code);
    }

    /** Reemplaza la lista en vivo (sección "TV en Vivo" y {@link #all}). */
    public void applyLiveItems(List<Item> items) {
        // Works on a copy, so later changes to the caller's list never reach all, the live section
        // or the index.
        List<Item> copy = new ArrayList<>(items);
        Map<String, Item> idx = new HashMap<>();
        // With duplicate codes, the first item in list order is the one find() returns.
        for (Item it : copy) idx.putIfAbsent(it.code, it);
        Section live = null;
        for (Section s : sections) if (LIVE_TITLE.equals(s.title)) { live = s; break; }
        // The live section is created once and put first; later calls find it by title and reuse
        // it.
        if (live == null) { live = new Section(LIVE_TITLE); sections.add(0, live); }
        // The section gets its own list, so editing the section's items leaves all untouched.
        live.items = new ArrayList<>(copy);
        // all is set before byCode, so a reader between the two lines sees the new list with the
        // old index.
        all = copy;
        byCode = idx;
    }

    public static List<Item> parseLiveItems(JsonArray arr) {
        List<Item> out = new ArrayList<>();
        if (arr == null) return out;
        try {
            // Re-serialised into org.json because liveItem reads org.json objects, the same form
            // as the cached channels.
            JSONArray ja = new JSONArray(arr.toString());
            for (int i = 0; i < ja.length(); i++) {
                // Entries that are not objects, or that have no code, are skipped.
                Item it = liveItem(ja.optJSONObject(i));
                if (it != null) out.add(it);
            }
        } catch (Throwable e) {
            AppLog.w("TvGo", "live list parse failed", e);
        }
        return out;
    }

    /** Canal en vivo desde un objeto del portal (o del caché); null sin code. */
    public static Item liveItem(JSONObject o) {
        if (o == null) return null;
        String code = o.optString("code", "");
        if (code.isEmpty()) return null;
        Item it = new Item(code, o.optString("name", ""), o.optString("description", ""), "live",
                o.optString("license", ""), o.optString("logo", ""), o.optInt("channelNo", 0));
        JSONArray alts = o.optJSONArray("alts");
        if (alts != null) it.alts = alts;
        it.epgCode = o.optString("epgCode", "");
        it.restricted = o.optString("restricted", "");
        return it;
    }

    /** Item VOD desde un asset del portal; columnId = la columna raíz de la que viene. */
    public static Item vodItem(JsonObject a, int rootColumnId) {
        Item it = new Item(str(a, "contentId"), str(a, "name"), str(a, "description"), "vod", "",
                str(a, "poster"));
        it.columnId = rootColumnId;
        it.backdrop = str(a, "backdrop");
        it.vodType = str(a, "vodType");
        it.programType = str(a, "programType");
        it.volumnCount = (int) num(a, "volumnCount");
        it.season = (int) num(a, "seasonNumber");
        // A missing or non-positive seasonNumber falls back to VodFormat.seasonNum on the name.
        if (it.season <= 0) it.season = VodFormat.seasonNum(it.name);
        it.score = (float) num(a, "score");
        it.year = str(a, "year");
        it.genre = str(a, "genre");
        it.restricted = str(a, "restricted");
        // True only for vodType "0" when no positive season came from the portal or the name.
        it.seriesCard = "0".equals(it.vodType) && it.season <= 0;
        return it;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // Missing keys, JSON null, objects and arrays all read as "".
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String k) {
        // Missing or non-numeric values read as 0. Callers cast the result, which truncates: "3.9"
        // becomes 3.
        try { return Double.parseDouble(str(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    public static class Section {
        public String title;
        public List<Item> items = new ArrayList<>();
        // Paginado del shelf: columna, columna raíz, última página y total (-1 = desconocido).
        public int shelfColId, shelfParent, shelfPage;
        public int shelfTotal = -1;
        public final Set<String> shelfCodes = new HashSet<>();
        public volatile boolean shelfLoading;

        public Section(String title) { this.title = title; }
    }

    public static class Item {
        /**
         * expires must start the string or follow ?, & or ;. So "a=1&expires=123" gives 123, but
         * "noexpires=5" does not match.
         */
        private static final Pattern EXPIRES = Pattern.compile("(?:^|[?&;])expires=(\\d+)");
        private static final int[] TILE_COLORS = {
                0xFF1E5AA8, 0xFF8E2C48, 0xFF2E7D5B, 0xFF6A3FA0,
                0xFFB0552A, 0xFF27707F, 0xFF7A6A1E, 0xFF4A5568
        };

        public String code, name, desc, kind, media, img;
        public int number;
        public String epgCode = "";
        public JSONArray alts = new JSONArray();
        public String vodType = "";
        public int columnId;
        public String restricted = "";
        public volatile Boolean adultCache;
        public boolean radio;
        public String radioMeta = "";
        public String backdrop = "";
        public float score;
        public String year = "", genre = "";
        public String programType = "";
        public String actors = "", director = "", durationStr = "", seriesId = "";
        public int volumnCount, episodeNum, season;
        public volatile JSONArray episodes;
        public boolean skeleton, fromMeta, seriesCard;

        public Item(String code, String name, String desc, String kind, String media, String img, int number) {
            // Null strings become "" so callers never need null checks. kind is kept exactly as
            // given.
            this.code = code == null ? "" : code;
            this.name = name == null ? "" : name;
            this.desc = desc == null ? "" : desc;
            this.kind = kind;
            this.media = media == null ? "" : media;
            this.img = img == null ? "" : img;
            this.number = number;
        }

        public Item(String code, String name, String desc, String kind, String media, String img) {
            this(code, name, desc, kind, media, img, 0);
        }

        public Item(String code, String name, String desc, String kind, String media) {
            this(code, name, desc, kind, media, "", 0);
        }

        public boolean isLive() { return "live".equals(kind); }
        public boolean isVod() { return "vod".equals(kind); }

        /** Caducidad (epoch s) de la licencia que trae media (expires=...); 0 si no trae. */
        public long licenseExpirySec() {
            Matcher m = media == null ? null : EXPIRES.matcher(media);
            if (m == null || !m.find()) return 0;
            // A digit run too long for a long gives 0, the same as having no expiry.
            try { return Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return 0; }
        }

        /** Hasta dos iniciales del nombre (o del código) para la tarjeta sin imagen. */
        public String initials() {
            // Takes the first letter or digit of each word, up to two. "Canal 13 HD" gives "C1". A
            // blank name falls back to the code, and no usable character gives "?".
            String src = name == null || name.trim().isEmpty() ? code : name;
            StringBuilder sb = new StringBuilder();
            boolean start = true;
            for (int i = 0; src != null && i < src.length() && sb.length() < 2; i++) {
                char c = src.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    if (start) sb.append(c);
                    start = false;
                } else {
                    start = true;
                }
            }
            return sb.length() == 0 ? "?" : sb.toString().toUpperCase(Locale.ROOT);
        }

        /** Color estable de la tarjeta, derivado del nombre (o del código). */
        public int tileColor() {
            String src = name == null || name.isEmpty() ? code : name;
            // Hashed in lower case so names differing only in case share a colour. floorMod keeps
            // negative hashes within 0..7.
            int h = src == null ? 0 : src.toLowerCase(Locale.ROOT).hashCode();
            return TILE_COLORS[Math.floorMod(h, TILE_COLORS.length)];
        }
    }
}
