package com.dalnolor.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Títulos, temporadas y episodios de películas/series tal como los nombra el portal. */
public final class VodFormat {
    private VodFormat() {}

    // Sin letra ni dígito antes / después (bordes de palabra también con acentos).
    private static final String WB = "(?<![\\p{L}\\p{N}])", WE = "(?![\\p{L}\\p{N}])";
    /**
     * UNICODE_CASE makes case-insensitive matching fold accented letters too, not just ASCII.
     */
    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    // "Temporada 2", "Temp. 2", "Season 2", "2ª Temporada", "T2", "S02" (también "S02E05").
    private static final Pattern SEASON = Pattern.compile(WB + "(?:(?:temporada|temp\\.?|season)\\s*(\\d{1,2})" + WE
            + "|(\\d{1,2})\\s*[ªº]?\\s*temporada" + WE + "|[ts](\\d{1,2})(?=e\\d|" + WE + "))", CI);
    // "Episodio 3", "Capítulo 3", "Cap. 3", "Ep 3", "E03", "1x03"; número inicial "3." / "03 -".
    private static final Pattern EPISODE = Pattern.compile(WB + "(?:(?:episodio|episode|cap[ií]tulo|cap\\.?|ep\\.?)\\s*\\d{1,4}"
            + "|e\\d{1,4}|\\d{1,2}x\\d{1,4})" + WE + "|^\\s*\\d{1,4}\\s*[.:)\\-–]", CI);
    // Etiquetas entre corchetes o paréntesis: "[LAT]", "(Subtitulado)", "(2019)".
    private static final Pattern TAGS = Pattern.compile("\\[[^\\]]*]|\\([^)]*\\)");
    /**
     * Characters trimSeps strips from both ends, so leftovers such as " - " or "." around removed
     * marks vanish.
     */
    private static final String SEPS = " -–—:|·.,#/";

    /** Año · género · temporada · episodios · puntuación, lo que se conozca. */
    public static String metaLine(Activity a, Catalog.Item it) {
        List<String> parts = new ArrayList<>();
        if (!it.year.isEmpty()) parts.add(it.year);
        if (!it.genre.isEmpty()) parts.add(it.genre);
        if (isSeriesItem(it)) {
            int sn = seasonNo(it);
            if (sn > 0) parts.add(a.getString(R.string.vod_season_label, sn));
            int eps = it.episodes != null ? it.episodes.length() : 0;
            if (eps > 0) parts.add(a.getString(R.string.meta_episodes, eps));
        }
        if (it.score > 0) parts.add(a.getString(R.string.meta_star, it.score));
        return android.text.TextUtils.join(a.getString(R.string.meta_sep), parts);
    }

    public static boolean isSeriesItem(Catalog.Item it) {
        // Any one signal is enough: vodType "0", more than one volume, a teleplay or anime
        // programType, or a non-empty episode list. Only VOD items qualify.
        return it != null && it.isVod() && ("0".equals(it.vodType) || it.volumnCount > 1
                || "teleplay".equals(it.programType) || "anime".equals(it.programType)
                || (it.episodes != null && it.episodes.length() > 0));
    }

    /** La temporada con el número más bajo; sin números, la primera; null si no hay. */
    public static Catalog.Item firstSeason(List<Catalog.Item> seasons) {
        if (seasons == null || seasons.isEmpty()) return null;
        Catalog.Item best = null;
        for (Catalog.Item s : seasons) {
            int n = seasonNo(s);
            // An unnumbered season is never picked while a numbered one exists; on equal numbers
            // the earlier one stays.
            if (n > 0 && (best == null || n < seasonNo(best))) best = s;
        }
        return best != null ? best : seasons.get(0);
    }

    /** Clave de la serie (mismo valor para todas sus temporadas y episodios); null sin nombre. */
    public static String seriesKey(String name) {
        return name == null ? null : baseTitle(name);
    }

    /** Título sin etiquetas [..]/(..) ni marcas de temporada. */
    public static String cleanTitle(String name) {
        if (name == null) return "";
        // Tags go first, so a season mark inside brackets leaves with its tag: "Casa (LAT)
        // Temporada 2" gives "Casa".
        String s = SEASON.matcher(TAGS.matcher(name).replaceAll(" ")).replaceAll(" ");
        return trimSeps(s.replaceAll("\\s+", " "));
    }

    /** Episodios ordenados por seriesNumber (estable); null si no hay lista. */
    public static JSONArray sortedEps(JSONArray eps) {
        if (eps == null) return null;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < eps.length(); i++) list.add(eps.opt(i));
        // List.sort is stable, so equal numbers keep their list order. Entries without
        // seriesNumber, or that are not objects, sort last.
        list.sort((x, y) -> Integer.compare(epNum(x), epNum(y)));
        return new JSONArray(list);
    }

    private static int epNum(Object o) {
        return o instanceof JSONObject ? ((JSONObject) o).optInt("seriesNumber", Integer.MAX_VALUE) : Integer.MAX_VALUE;
    }

    /** Número de temporada dentro de un nombre; 0 si no lo trae. */
    public static int seasonNum(String name) {
        if (name == null) return 0;
        Matcher m = SEASON.matcher(name);
        if (!m.find()) return 0;
        // The group has at most two digits, so parseInt cannot overflow here.
        for (int g = 1; g <= 3; g++) if (m.group(g) != null) return Integer.parseInt(m.group(g));
        return 0;
    }

    /** Item para otra temporada de la serie que aún no está en el índice. */
    public static Catalog.Item seasonStub(Activity a, Catalog.Item series, String code, int seasonNo) {
        String base = cleanTitle(series.name);
        String name = seasonNo > 0 ? a.getString(R.string.season_stub, base, seasonNo) : base;
        // Only display fields and the season are taken from the series; the stub carries the given
        // code.
        Catalog.Item it = new Catalog.Item(code, name, "", "vod", "", series.img);
        it.backdrop = series.backdrop;
        it.vodType = series.vodType;
        it.programType = series.programType;
        it.columnId = series.columnId;
        it.season = seasonNo;
        return it;
    }

    /** Título normalizado (sin acentos, minúsculas, sin temporada) para agrupar temporadas. */
    public static String baseTitle(String name) {
        // NFD splits off diacritics and the mark removal drops them: "Canción [LAT] Temporada 2"
        // becomes "cancion".
        String n = Normalizer.normalize(cleanTitle(name), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Any run of other characters becomes one space, so "Dr. House" and "Dr House" give the
        // same key.
        return n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Temporada del item: la suya o la de su nombre; 0 si no se sabe. */
    public static int seasonNo(Catalog.Item it) {
        if (it == null) return 0;
        return it.season > 0 ? it.season : seasonNum(it.name);
    }

    /** Sin códigos repetidos y, dentro de la serie (base), una entrada por número de temporada. */
    public static List<Catalog.Item> dedupeSeasons(List<Catalog.Item> items, String base) {
        List<Catalog.Item> out = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        Set<Integer> seasons = new HashSet<>();
        for (Catalog.Item it : items) {
            // Repeated codes are dropped first, even outside the series; the first occurrence
            // wins.
            if (!codes.add(it.code)) continue;
            int n = seasonNo(it);
            boolean family = base != null && !base.isEmpty() && base.equals(baseTitle(it.name));
            // Only items of this series with a known season are limited to one per number; all
            // others pass.
            if (family && n > 0 && !seasons.add(n)) continue;
            out.add(it);
        }
        return out;
    }

    /** Nombre propio del episodio, sin la serie ni la numeración; "" si no tiene. */
    public static String episodeName(Catalog.Item series, String raw) {
        if (raw == null) return "";
        String s = TAGS.matcher(raw).replaceAll(" ");
        // SEASON runs before EPISODE: in "S02E05" it takes "S02" and leaves "E05" for EPISODE.
        s = EPISODE.matcher(SEASON.matcher(s).replaceAll(" ")).replaceAll(" ");
        s = trimSeps(s.replaceAll("\\s+", " "));
        String base = series == null ? "" : cleanTitle(series.name);
        // A name that repeats the series title loses it; the comparison ignores case.
        if (!base.isEmpty() && s.toLowerCase(Locale.ROOT).startsWith(base.toLowerCase(Locale.ROOT)))
            s = trimSeps(s.substring(base.length()));
        // An empty or all-digit remainder counts as no name, so episodeTitle falls back to its
        // default title.
        return s.matches("\\d*") ? "" : s;
    }

    /** Título a mostrar para un episodio: su nombre propio o "Episodio N". */
    public static String episodeTitle(Context c, Catalog.Item series, String raw, int num) {
        String name = episodeName(series, raw);
        return name.isEmpty() ? c.getString(R.string.episode_default, num) : name;
    }

    private static String trimSeps(String s) {
        int b = 0, e = s.length();
        while (b < e && SEPS.indexOf(s.charAt(b)) >= 0) b++;
        while (e > b && SEPS.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(b, e);
    }
}
