/*
 * Pulls server-side changes for each local profile on a background thread and merges them into the
 * shared preferences, where progress, continue-watching sets and favourites live under
 * profile-prefixed keys. sync walks the profiles, calls the API with each profile's cursor, passes
 * the response to merge and advances the cursor when the server returns one. merge maps server
 * profile ids to local ids, then applies progress rows and favourite rows, counting each local
 * entry it changes. shouldSyncNow and scheduleReset gate how often callers start a sync through
 * lastSyncAt.
 */
package com.dalnolor.app;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sincronización de bajada: por cada perfil con id de servidor trae los cambios desde el
 * último cursor y los mezcla en las prefs locales (progreso, "seguir viendo", favoritos).
 */
final class SyncController {

    /**
     * Since onSynced runs on the sync thread, a host that touches views must post to the UI thread
     * itself.
     */
    interface Host {
        ApiClient api();
        SharedPreferences prefs();
        Profiles profiles();
        void onSynced(int changes); // llamado desde el hilo de sync
        void log(String line);
    }

    private final Host host;
    /** Momento del último sync; limita los syncs a uno por minuto. */
    private long lastSyncAt;

    SyncController(Host host) {
        this.host = host;
    }

    /**
     * True when profiles are loaded and more than 60 s have passed; with lastSyncAt at 0 the first
     * check passes.
     */
    boolean shouldSyncNow() {
        return host.profiles() != null
                && System.currentTimeMillis() - lastSyncAt > 60_000;
    }

    /**
     * Clearing the timestamp makes the next shouldSyncNow true whenever the last run was.
     */
    void scheduleReset() {
        lastSyncAt = 0;
    }

    void sync() {
        final ApiClient api = host.api();
        if (!api.enabled() || host.profiles() == null) return;
        // Set before the thread starts, so shouldSyncNow refuses another sync for a minute even if
        // this one is still running or fails.
        lastSyncAt = System.currentTimeMillis();
        new Thread(() -> {
            try {
                SharedPreferences sp = host.prefs();
                int total = 0;
                boolean any = false;
                // Iterates over a copy of the list, so the profile list can change during the
                // network calls without disturbing this loop.
                for (Profiles.Profile p : new ArrayList<>(host.profiles().list())) {
                    String sid = api.serverIdFor(p.id);
                    if (sid == null) continue; // perfil sin id de servidor
                    // Null when this profile has never stored a cursor.
                    String since = sp.getString("sync_cursor_" + p.id, null);
                    JSONObject resp = api.sync(since, sid);
                    // A null response skips the profile and keeps its cursor, so the same range is
                    // requested next time.
                    if (resp == null) continue;
                    int merged = merge(resp);
                    total += merged;
                    if (merged > 0) any = true;
                    String cursor = resp.optString("synced_at", "");
                    // The cursor advances only after merge returns; an exception in merge ends the
                    // loop through the catch below, leaving this and later cursors unchanged.
                    if (!cursor.isEmpty())
                        sp.edit().putString("sync_cursor_" + p.id, cursor).apply();
                }
                // Called only when some merge touched entries; total sums the counts of all
                // profiles.
                if (any) host.onSynced(total);
            } catch (Throwable t) {
                host.log("sync (bajada): " + t);
            }
        }, "tvgo-sync-down").start();
    }

    /** Mezcla la respuesta del sync en las prefs locales; los borrados ganan siempre.
     *  Devuelve cuántas entradas locales tocó. */
    int merge(JSONObject resp) {
        // Each change is committed with its own apply, so work done before an exception stays
        // stored.
        SharedPreferences sp = host.prefs();
        // server_id → local_id a partir de las prefs "srv_pf_<local>"; si falta, se
        // resuelve por nombre de perfil.
        Map<String, String> srvToLocal = new HashMap<>();
        // Reverses prefs of the form srv_pf_<local> = <server id> into server id to local id.
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (e.getKey().startsWith("srv_pf_")
                    && e.getValue() instanceof String
                    && !((String) e.getValue()).isEmpty())
                srvToLocal.put((String) e.getValue(),
                        e.getKey().substring("srv_pf_".length()));
        }
        Map<String, String> byId = new HashMap<>();
        JSONArray profs = resp.optJSONArray("profiles");
        if (profs != null) {
            for (int i = 0; i < profs.length(); i++) {
                JSONObject ps = profs.optJSONObject(i);
                if (ps == null) continue;
                String sid = ps.optString("id", ""), pname = ps.optString("name", "");
                if (sid.isEmpty()) continue;
                String local = srvToLocal.get(sid);
                // Only server profiles without a stored mapping and with a name are looked up, by
                // case-insensitive name over local profiles.
                if (local == null && !pname.isEmpty() && host.profiles() != null) {
                    String fid = null;
                    int n = 0;
                    for (Profiles.Profile pp : host.profiles().list())
                        if (pp.name != null && pp.name.equalsIgnoreCase(pname)) {
                            fid = pp.id;
                            n++;
                        }
                    // With two local profiles with the same name, n is 2 and the server profile
                    // stays unmapped. A single match is saved as srv_pf_<local>, so later syncs
                    // map it by id.
                    if (n == 1) { // solo un match inequívoco
                        sp.edit().putString("srv_pf_" + fid, sid).apply();
                        local = fid;
                    }
                }
                if (local != null) byId.put(sid, local);
            }
        }
        // With no mapped profile no row can be attributed, so nothing is merged and 0 is returned.
        if (byId.isEmpty()) return 0;

        int touched = 0;
        JSONArray progress = resp.optJSONArray("progress");
        if (progress != null) {
            for (int i = 0; i < progress.length(); i++) {
                JSONObject it = progress.optJSONObject(i);
                if (it == null) continue;
                String pid = byId.get(it.optString("profile_id", ""));
                if (pid == null) continue;
                String cid = it.optString("content_id", "");
                if (cid.isEmpty()) continue;
                // Deleted or completed rows drop progress, duration, card meta and the id from the
                // continue-watching set; this counts only when progress or meta existed locally.
                if (it.optBoolean("deleted", false) || it.optBoolean("completed", false)) {
                    // borrado o terminado: se quita de "seguir viendo"
                    String vp = pid + "_vod_prog_" + cid;
                    if (sp.contains(vp) || sp.contains(pid + "_cw_meta_" + cid)) {
                        Set<String> l = new HashSet<>(sp.getStringSet(pid + "_milista_cw",
                                new HashSet<>()));
                        l.remove(cid);
                        sp.edit().remove(vp)
                                .remove(pid + "_vod_dur_" + cid)
                                .remove(pid + "_cw_meta_" + cid)
                                .putStringSet(pid + "_milista_cw", l).apply();
                        touched++;
                    }
                    continue;
                }
                // Server times are ms and local progress is whole seconds: 90500 ms becomes 90.
                // Rows under one second or without a duration are ignored.
                int posS = it.optInt("position_ms", 0) / 1000;
                int durS = it.optInt("duration_ms", 0) / 1000;
                if (posS <= 0 || durS <= 0) continue;
                // La fila del server pisa el progreso local solo si no existe o si su
                // updated_at es más nuevo que el ts de la meta local.
                String vodKey = pid + "_vod_prog_" + cid;
                long rowTs = isoMs(it.optString("updated_at", ""));
                String cwMeta = sp.getString(pid + "_cw_meta_" + cid, "");
                long localTs = 0;
                if (!cwMeta.isEmpty())
                    try {
                        localTs = new JSONObject(cwMeta).optLong("ts", 0);
                    } catch (Throwable ignored) {
                    }
                // Accepted when there is no local progress, or when updated_at is later than the
                // meta ts. An unparsable updated_at gives 0, so an existing local value always
                // wins.
                boolean accept = !sp.contains(vodKey)
                        || (rowTs > 0 && rowTs > localTs);
                SharedPreferences.Editor e = sp.edit();
                if (accept) {
                    e.putInt(vodKey, posS)
                            .putInt(pid + "_vod_dur_" + cid, durS);
                    touched++;
                }
                // The id joins the continue-watching set even when the position was rejected, and
                // this alone does not count as touched.
                Set<String> l = new HashSet<>(sp.getStringSet(pid + "_milista_cw",
                        new HashSet<>()));
                l.add(cid);
                e.putStringSet(pid + "_milista_cw", l);
                // Meta de la tarjeta de "seguir viendo": nombre + imagen + ts.
                String metaKey = pid + "_cw_meta_" + cid;
                String pTitle = it.optString("title", "");
                String pImg = it.optString("image", "");
                String oldMeta = sp.getString(metaKey, null);
                // Meta is rewritten only when the position was accepted or no meta existed, so a
                // rejected row cannot replace the local card. The title falls back to the content
                // id and ts to the current time.
                if (accept || oldMeta == null) {
                    JSONObject cw = new JSONObject();
                    try {
                        cw.put("n", pTitle.isEmpty() ? cid : pTitle);
                        if (!pImg.isEmpty()) {
                            cw.put("i", pImg);
                            cw.put("b", pImg);
                        }
                        cw.put("ts", rowTs > 0 ? rowTs : System.currentTimeMillis());
                        String newMeta = cw.toString();
                        // Identical JSON is neither written nor counted.
                        if (!newMeta.equals(oldMeta)) {
                            e.putString(metaKey, newMeta);
                            touched++;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // One apply per row commits position, set and meta together.
                e.apply();
            }
        }
        // Favoritos: canales/live → favs, el resto → milista.
        JSONArray favs = resp.optJSONArray("favorites");
        if (favs != null) {
            for (int i = 0; i < favs.length(); i++) {
                JSONObject it = favs.optJSONObject(i);
                if (it == null) continue;
                String pid = byId.get(it.optString("profile_id", ""));
                if (pid == null) continue;
                String cid = it.optString("content_id", "");
                if (cid.isEmpty()) continue;
                // A missing content_type counts as vod, so the id goes to milista.
                String ct = it.optString("content_type", "vod");
                boolean channels = ct.equals("channel") || ct.equals("live");
                String key = pid + "_" + (channels ? "favs" : "milista");
                // The set is copied before editing, because the set returned by getStringSet must
                // not be modified.
                Set<String> s = new HashSet<>(sp.getStringSet(key, new HashSet<>()));
                if (it.optBoolean("deleted", false)) {
                    // Removals and additions count only when they actually change the set.
                    if (s.remove(cid)) {
                        sp.edit().putStringSet(key, s).apply();
                        touched++;
                    }
                } else if (s.add(cid)) {
                    sp.edit().putStringSet(key, s).apply();
                    touched++;
                }
            }
        }
        return touched;
    }

    /** ISO-8601 UTC → ms (solo los primeros 19 caracteres); 0 si no parsea. */
    private static long isoMs(String iso) {
        try {
            // Anything after the seconds, such as a fraction or zone suffix, is cut off, and the
            // time is always read as UTC.
            if (iso == null || iso.length() < 19) return 0;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Any parse failure falls to the catch and yields 0, which callers treat as no
            // timestamp.
            return f.parse(iso.substring(0, 19)).getTime();
        } catch (Throwable t) {
            return 0;
        }
    }
}
