package com.dalnolor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perfiles de usuario: hasta 5, cada uno con sus propios datos guardados
 * (namespaced por prefijo, ver pk). Incluye filtros de contenido para el perfil KIDS
 * y para detectar elementos para adultos.
 */
public class Profiles {

    public static final int TYPE_ADULT = 0, TYPE_TEEN = 1, TYPE_KIDS = 2;

    public static class Profile {
        public String id, name, avatar;
        public int type;

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("name", name);
            o.put("avatar", avatar); o.put("type", type);
            return o;
        }
        public static Profile fromJson(JSONObject o) {
            Profile p = new Profile();
            p.id = o.optString("id"); p.name = o.optString("name");
            p.avatar = o.optString("avatar"); p.type = o.optInt("type", TYPE_ADULT);
            return p;
        }
        public String typeLabel() {
            switch (type) {
                case TYPE_KIDS: return "Infantil y familiar";
                case TYPE_TEEN: return "Hasta +13";
                default:        return "Adulto";
            }
        }
    }

    public static final int MAX = 5;
    private final SharedPreferences prefs;
    private final List<Profile> list = new ArrayList<>();
    private int active;

    public Profiles(Context ctx) {
        prefs = ctx.getSharedPreferences("tvgo_profiles", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        list.clear();
        String raw = prefs.getString("profiles", "");
        // A missing or corrupt JSON string leaves the list empty rather than failing construction.
        try { JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) list.add(Profile.fromJson(a.getJSONObject(i)));
        } catch (Throwable ignored) {}
        // Descarta los perfiles teen guardados
        if (list.removeIf(x -> x.type == TYPE_TEEN)) save();
        // The stored index is clamped so a list that shrank keeps it valid; with an empty list the
        // result is 0, which active() guards against.
        active = Math.max(0, Math.min(prefs.getInt("active", 0), list.size() - 1));
    }

    private void save() {
        try { JSONArray a = new JSONArray();
            for (Profile p : list) a.put(p.toJson());
            prefs.edit().putString("profiles", a.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** Crea el perfil infantil si aún no existe; null si ya hay uno o no se pudo crear. */
    public Profile ensureKidsProfile(String accountName) {
        for (Profile p : list) if (p.type == TYPE_KIDS) return null;
        return add(accountName, TYPE_KIDS);
    }

    /**
     * Returns the live list; changes made through it skip save().
     */
    public List<Profile> list() { return list; }
    public int activeIndex() { return active; }
    public Profile active() {
        if (list.isEmpty()) return null;
        return list.get(Math.max(0, Math.min(active, list.size() - 1)));
    }

    public void setActive(int i) {
        if (i >= 0 && i < list.size()) { active = i; prefs.edit().putInt("active", i).apply(); }
    }

    public Profile add(String name, int type) {
        if (list.size() >= MAX || name == null || name.trim().isEmpty()) return null;
        Profile p = new Profile();
        // The id comes from the clock modulo 100000, so it has at most five digits; it also
        // prefixes every key built by pk, so one that another profile holds is stepped past.
        long t = System.currentTimeMillis();
        do p.id = "p" + (t++ % 100000); while (list.stream().anyMatch(o -> p.id.equals(o.id)));
        // The avatar starts as the first letter of the trimmed name, which is never empty here.
        p.name = name.trim(); p.avatar = p.name.substring(0, 1).toUpperCase(Locale.ROOT);
        p.type = type; list.add(p); save(); return p;
    }

    public void rename(Profile p, String name) {
        if (p == null || name == null || name.trim().isEmpty()) return;
        p.name = name.trim();
        // Only a one-character letter avatar follows a rename; a chosen emoji of AVATARS is kept,
        // the one-char ones too.
        if (p.avatar != null && p.avatar.length() == 1 && !Arrays.asList(AVATARS).contains(p.avatar))
            p.avatar = p.name.substring(0, 1).toUpperCase(Locale.ROOT);
        save();
    }

    public boolean remove(Profile p) {
        // The last remaining profile can never be removed, so active() only returns null when
        // nothing has been loaded yet.
        if (p == null || list.size() <= 1) return false;
        int i = list.indexOf(p); if (i < 0) return false;
        list.remove(i);
        // Removing a profile before the active one shifts the index down with it, so active keeps
        // pointing at the same profile; the index is written back to prefs.
        if (i < active) active--;
        if (active >= list.size()) active = list.size() - 1;
        prefs.edit().putInt("active", active).apply();
        save(); return true;
    }

    public void setAvatar(Profile p, String emoji) {
        if (p == null || emoji == null || emoji.isEmpty()) return;
        p.avatar = emoji; save();
    }

    /** Avatares disponibles (emoji). */
    public static final String[] AVATARS = {
            "\ud83d\ude0e", "\ud83d\ude0a", "\ud83e\udd38", "\ud83e\udd16", "\ud83d\udc7d", "\ud83d\udc3b",
            "\ud83e\udd8a", "\ud83d\udc31", "\ud83d\udc36", "\ud83d\udc27", "\ud83e\udd89", "\ud83d\udc22",
            "\ud83d\udc2c", "\ud83e\udd81", "\ud83d\udc38", "\ud83d\udc79",
            "\ud83c\udfae", "\u26bd", "\ud83c\udfc0", "\ud83c\udfb8", "\ud83c\udfac", "\ud83c\udf55",
            "\ud83c\udf69", "\ud83c\udf53", "\ud83d\ude80", "\ud83c\udf1f", "\ud83d\udc51", "\ud83d\udc8e",
            "\ud83d\udd25", "\ud83c\udf88", "\ud83d\udc7b", "\ud83e\udd21"
    };

    public boolean isKids() { Profile p = active(); return p != null && p.type == TYPE_KIDS; }
    public boolean isTeen() { Profile p = active(); return p != null && p.type == TYPE_TEEN; }
    public boolean isAdult() { Profile p = active(); return p != null && p.type == TYPE_ADULT; }

    /** Clave namespaced para guardados del perfil activo. */
    public String pk(String key) {
        Profile p = active();
        // With no profiles, keys fall back to the "default" prefix shared by everyone.
        return (p == null ? "default" : p.id) + "_" + key;
    }

    // ---- Filtros de catálogo para el perfil Kids ----
    private static final String[] KIDS_WORDS = {
            "kids","kid ","infantil","niñ","cartoon","nick","disney","baby","clan","boing",
            "cbeebies","junior","pocoyo","peppa","paw patrol","patrulla","toon",
            "boomerang","cartoonito","babyfirst","duck tv","discovery kids",
            "dreamworks","lego","mundo gaturro"
    };
    private static final String[] ADULT_WORDS = {
            "xxx","porn","porno","playboy","hustler","venus","erotic","erotica","erótica",
            "sexo","sex","sexy","brazzer","brazzers","penthouse","dorcel","vivid","adulto",
            "adultos","sextreme","redlight","passie","xxl","babes","hardcore","bangbros","meiden"
    };
    private static final Set<String> ADULT_WORD_SET = new HashSet<>(Arrays.asList(ADULT_WORDS));
    private static final String[] ADULT_PHRASES = {
            "+18","18+","hot channel","private spice","only fans","blue hustler","hot club","adult channel","x rated"
    };

    public static boolean kidsChannelOk(String channelName) {
        if (channelName == null) return false;
        String n = channelName.toLowerCase(Locale.ROOT);
        // Matching is by substring, so "nick" also matches inside longer words; "kid " with its
        // trailing space needs a following space.
        for (String w : KIDS_WORDS) if (n.contains(w)) return true;
        return false;
    }

    /** Elemento VOD permitido en perfil Kids (categoría infantil conocida o nombre infantil). */
    public static boolean kidsVodOk(Catalog.Item i, int[] kidsSeriesCats) {
        // Only VOD items pass; a kids category match wins before the name check.
        if (i == null || !i.isVod()) return false;
        if (kidsSeriesCats != null) {
            for (int c : kidsSeriesCats) if (i.columnId == c) return true;
        }
        return kidsChannelOk(i.name);
    }

    public static boolean isAdultName(String name) {
        if (name == null) return false;
        // Spaces are padded at both ends so phrase checks can match at the very start or end of
        // the name.
        String n = " " + name.toLowerCase(Locale.ROOT) + " ";
        for (String w : ADULT_PHRASES) if (n.contains(w)) return true;
        StringBuilder word = new StringBuilder();
        for (int k = 0; k < n.length(); k++) {
            char c = n.charAt(k);
            // Words are runs of ASCII letters, digits and common Spanish accented letters; any
            // other char ends the word, so "sexy" matches as a whole word but "essex" does not.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == 'á' || c == 'é' || c == 'í' || c == 'ó' || c == 'ú' || c == 'ñ' || c == 'ü') {
                word.append(c);
            } else if (word.length() > 0) {
                if (ADULT_WORD_SET.contains(word.toString())) return true;
                word.setLength(0);
            }
        }
        // Kept as a final check for a word still in the buffer when the loop ends.
        return word.length() > 0 && ADULT_WORD_SET.contains(word.toString());
    }

    /** Nombre de categoría sugiere contenido adulto. */
    public static boolean isAdultCatName(String catName) {
        if (catName == null) return false;
        String n = catName.toLowerCase(Locale.ROOT);
        return n.contains("+18") || n.contains("18+") || n.contains("adult") || n.contains("xxx")
            || n.contains("porn") || n.contains("erotic");
    }

    /** Señal de contenido adulto del servidor o nombre de canal. */
    public static boolean isAdultContent(Catalog.Item i) {
        if (i == null) return false;
        // The server flag "1" takes priority and is not cached; only the name-based result is
        // stored on the item.
        if ("1".equals(i.restricted)) return true;
        Boolean cached = i.adultCache;
        if (cached == null) {
            cached = isAdultName(i.name);
            i.adultCache = cached;
        }
        return cached;
    }
}
