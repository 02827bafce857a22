/*
 * Turns the language field of audio and subtitle tracks into a short code and a display name. norm
 * strips accents and case, reads tag-shaped values by their first part and scans free labels word
 * by word. readable maps that code to a string resource or to the JDK's Spanish name for the
 * language.
 */
package com.dalnolor.app;

import android.content.Context;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/** Idiomas de las pistas de audio/subtítulos: código normalizado y nombre legible. */
public final class Languages {
    private Languages() {}

    private static final Map<String, String> WORDS = new HashMap<>();
    static {
        for (String w : new String[] { "lat", "latam", "latin", "latino", "latina", "latinoamerica", "latinoamericano" })
            WORDS.put(w, "lat");
        for (String w : new String[] { "castellano", "castilian", "espana", "spain", "espanol", "spanish" })
            WORDS.put(w, "spa");
        for (String w : new String[] { "english", "ingles" }) WORDS.put(w, "eng");
        for (String w : new String[] { "portugues", "portuguese" }) WORDS.put(w, "por");
        for (String w : new String[] { "french", "frances", "fre" }) WORDS.put(w, "fra");
        for (String w : new String[] { "japanese", "japones" }) WORDS.put(w, "jpn");
        for (String w : new String[] { "italian", "italiano" }) WORDS.put(w, "ita");
        for (String w : new String[] { "german", "aleman", "ger" }) WORDS.put(w, "deu");
    }

    /**
     * "lat" para español latinoamericano (es-419, es-MX, "Latino"…), "spa" para castellano
     * (es, es-ES, "Castellano"…), el código ISO 639-2 para los demás; "" sin idioma.
     */
    public static String norm(String lang) {
        if (lang == null) return "";
        // NFD splits accented letters into a base letter plus a combining mark, so removing \p{M}
        // turns "Español" into "espanol", the form the WORDS keys use.
        String s = Normalizer.normalize(lang.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        if (s.matches("[a-z]{2,3}([-_][a-z0-9]+)*")) {
            String[] p = s.split("[-_]");
            if (p[0].equals("es") || p[0].equals("spa") || p[0].equals("esp"))
                return p.length == 1 || p[1].equals("es") ? "spa" : "lat";
            if (WORDS.containsKey(p[0])) return WORDS.get(p[0]);
            if (p[0].length() == 3) return p[0];
            // Two-letter codes go through Locale, so "en" becomes "eng". Codes the JDK does not
            // know come back unchanged.
            try { return new Locale(p[0]).getISO3Language(); } catch (MissingResourceException e) { return p[0]; }
        }
        // For a free label the first known word wins unless a later word means lat, so "Spanish
        // (Latino)" gives lat. With no known word, the whole normalized string is returned.
        String found = null;
        for (String w : s.split("[^a-z]+")) {
            String code = WORDS.get(w);
            if ("lat".equals(code)) return code;
            if (found == null) found = code;
        }
        return found != null ? found : s;
    }

    /** Nombre legible del idioma, "" si no se reconoce. */
    public static String readable(Context c, String lang) {
        String n = norm(lang);
        switch (n) {
            case "": return "";
            case "lat": return c.getString(R.string.lang_es_lat);
            case "spa": return c.getString(R.string.lang_es);
            case "eng": return c.getString(R.string.lang_en);
            case "por": return c.getString(R.string.lang_pt);
            case "fra": return c.getString(R.string.lang_fr);
            case "jpn": return c.getString(R.string.lang_ja);
            default:
                // Codes outside the switch, such as "ita", are matched against the ISO3 form of
                // each two-letter language and named in Spanish with a capital first letter. A
                // name equal to the code means the JDK has no name for it.
                for (String two : Locale.getISOLanguages()) {
                    Locale l = new Locale(two);
                    if (!l.getISO3Language().equals(n)) continue;
                    String d = l.getDisplayLanguage(new Locale("es"));
                    return d.isEmpty() || d.equals(two) ? "" : d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1);
                }
                return "";
        }
    }
}
