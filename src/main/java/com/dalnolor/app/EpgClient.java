package com.dalnolor.app;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Guía EPG (XMLTV) para la UI de canales vivos: "ahora / luego" por canal.
 *
 * Las fuentes son los feeds regionales de epgshare01 ({@code CL1/AR1/MX1/SA1: epg_ripper_*.xml.gz});
 * sus canales se casan por nombre contra los nombres de las listas de TV en vivo.
 */
public class EpgClient {

    private static final String TAG = "TvGoEpg";

    /**
     * Order matters: channel ids and name keys are kept first-come, so a channel found in an
     * earlier feed wins over the same one in a later feed.
     */
    private static final String[] FEEDS = {
        "https://epgshare01.online/epgshare01/epg_ripper_CL1.xml.gz",
        "https://epgshare01.online/epgshare01/epg_ripper_AR1.xml.gz",
        "https://epgshare01.online/epgshare01/epg_ripper_MX1.xml.gz",
        "https://epgshare01.online/epgshare01/epg_ripper_SA1.xml.gz",
    };

    /**
     * Connection retries are off; a failed load is handled by the backoff in scheduleRetry instead
     * of being retried right away.
     */
    private static final OkHttpClient EPG_HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    public static class Prog {
        public long start;     // epoch ms
        public long stop;
        public String title = "";
        public String desc = "";
    }

    private static EpgClient inst;
    public static EpgClient get() { return inst; }
    public static void init() { if (inst == null) inst = new EpgClient(); }

    // Host al que pedir los títulos del catálogo: la activity. Weak para no retener la Activity.
    private static java.lang.ref.WeakReference<MainActivity> hostRef;
    public static void setHost(MainActivity a) { hostRef = (a == null) ? null : new java.lang.ref.WeakReference<>(a); }

    /** Títulos de las listas de TV en vivo vía la activity host (vacío si no hay host). */
    static java.util.Set<String> wantedNames() {
        MainActivity a = hostRef == null ? null : hostRef.get();
        return a == null ? new HashSet<>() : a.liveCatalogNames();
    }

    /** Claves de canal → feed-id XMLTV. */
    private volatile Map<String, String> feedIdForName = new HashMap<>();
    /** Por feed-id: programas del feed. */
    private volatile Map<String, List<Prog>> progs = new HashMap<>();
    /** Epoch ms de la última carga exitosa (0 = nunca). */
    private volatile long loadedAt = 0;
    // Backoff tras una carga fallida (ver EpgBackoff): no se reintenta antes de nextRetryAt.
    private volatile int failCount = 0;
    private volatile long nextRetryAt = 0;
    /**
     * Offline means a load has failed and nothing usable has been loaded yet. Data restored from
     * cache still counts as ready.
     */
    public boolean isOffline() { return failCount > 0 && !isReady(); }
    private volatile boolean loading = false;   // guarda contra cargas concurrentes
    // Nombres normalizados de las listas de TV en vivo: solo se guardan los canales del feed
    // que casan con alguno de estos.
    private volatile java.util.Set<String> wanted =
            java.util.Collections.synchronizedSet(new HashSet<>());
    private volatile File cacheFile;

    // Ventana de programas retenidos, respecto a la hora del parseo.
    private static final long KEEP_BEFORE = 6L * 3600_000L;  // 6h antes
    private static final long KEEP_AFTER  = 24L * 3600_000L; // 24h después
    // Tope de tamaño del cache en disco.
    private static final long CACHE_MAX_BYTES = 8L * 1024 * 1024;
    // Esquema de la cache persistida: un valor distinto descarta la cache (se vuelve a parsear).
    private static final int CACHE_VERSION = 2;
    // Edad máxima de los datos antes de volver a descargar los feeds.
    private static final long TTL_MS = 21600000L;

    /**
     * loadedAt comes either from the cache timestamp or from a completed download.
     */
    public boolean isReady() { return loadedAt > 0; }

    /** Restaura los mapas desde el cache en disco; devuelve su timestamp o 0. */
    private long tryLoadCache() {
        File cf = cacheFile;
        if (cf == null || !cf.exists()) return 0;
        // The size is checked before reading and again while reading, because the file can grow
        // between the two.
        if (cf.length() > CACHE_MAX_BYTES) {
            Log.w(TAG, "epg cache too big: " + cf.length());
            return 0;
        }
        try (InputStream in = new FileInputStream(cf);
             java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                if (buf.size() > CACHE_MAX_BYTES) return 0;
            }
            JSONObject j = new JSONObject(buf.toString("UTF-8"));
            // Candado de esquema: mismatch = descartar (se vuelve a parsear).
            if (j.optInt("v") != CACHE_VERSION) {
                Log.w(TAG, "epg cache schema " + j.optInt("v")
                        + " != " + CACHE_VERSION + " — descartada");
                return 0;
            }
            JSONObject idsJ = j.optJSONObject("ids");
            JSONObject progJ = j.optJSONObject("progs");
            if (idsJ == null || progJ == null) return 0;

            Map<String, List<Prog>> newProgs = new HashMap<>();
            java.util.Iterator<String> feedIds = progJ.keys();
            while (feedIds.hasNext()) {
                String feedId = feedIds.next();
                JSONArray items = progJ.optJSONArray(feedId);
                if (items == null) continue;
                List<Prog> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    // The cache stores only start, stop and title, so programs restored from disk
                    // always have an empty desc.
                    JSONArray t = items.optJSONArray(i); // [start,stop,title]
                    if (t == null || t.length() < 3) continue;
                    Prog pr = new Prog();
                    pr.start = t.optLong(0);
                    pr.stop = t.optLong(1);
                    pr.title = t.optString(2);
                    list.add(pr);
                }
                if (!list.isEmpty()) newProgs.put(feedId, list);
            }
            Map<String, String> newIds = new HashMap<>();
            java.util.Iterator<String> it = idsJ.keys();
            while (it.hasNext()) {
                String feedId = it.next();
                // One name per feed id is stored, so only the name written last for that id
                // survives a save and restore.
                String name = idsJ.optString(feedId); // feedId → name
                // The compact key is rebuilt from the stored name, the same way loadAll builds it.
                newIds.putIfAbsent(name, feedId);
                // Doble llave como en loadAll: nombre normalizado y compactado.
                newIds.putIfAbsent(name.replace(" ", ""), feedId);
            }
            progs = newProgs;
            feedIdForName = newIds;
            Log.i(TAG, "xmltv cache restored: " + newIds.size()
                    + " name keys, " + newProgs.size() + " feeds");
            // A missing "ts" yields 0, which callers treat as "no cache".
            return j.optLong("ts");
        } catch (Throwable t) {
            // Cache corrupta o ilegible: se ignora.
            Log.w(TAG, "epg cache read failed", t);
            return 0;
        }
    }

    public void setCacheFile(File f) { this.cacheFile = f; }

    public void setWanted(java.util.Set<String> names) {
        java.util.Set<String> s = java.util.Collections.synchronizedSet(new HashSet<>());
        if (names != null) {
            for (String n : names) {
                String k = norm(n);
                if (!k.isEmpty()) s.add(k);
            }
        }
        this.wanted = s;
    }

    /** Carga síncrona: cache en disco primero y descarga de los feeds si ya venció. */
    public synchronized void refresh(Runnable onDone) {
        // The method is synchronized, but ensure runs its work on another thread, so the loading
        // flag is what keeps the two from loading at the same time.
        if (loading) return;                       // ya hay una carga en curso
        // While backoff is active the call does nothing at all, and it does not even read the
        // cache.
        if (System.currentTimeMillis() < nextRetryAt) return; // backoff activo tras fallos
        loading = true;
        try {
            long cachedTs = tryLoadCache();
            if (cachedTs > 0) loadedAt = cachedTs;
            // TTL_MS is 21,600,000 ms, which is 6 hours.
            if (loadedAt > 0 && (System.currentTimeMillis() - loadedAt) < TTL_MS) {
                return;                             // la cache sigue vigente
            }
            loadAll();
            loadedAt = System.currentTimeMillis();
            // Éxito: reiniciamos el backoff.
            failCount = 0;
            nextRetryAt = 0;
            saveCache();
            // onDone runs only after a download. A return on fresh cache skips it.
            if (onDone != null) onDone.run();
        } catch (Throwable t) {
            scheduleRetry();
            Log.w(TAG, "epg background refresh failed", t);
        } finally {
            loading = false;
        }
    }

    /**
     * Fija los nombres buscados y, si los datos vencieron, carga en un hilo aparte.
     * {@code onDone} se llama tras restaurar la cache y otra vez tras la descarga.
     */
    public synchronized void ensure(java.util.Set<String> mustInclude, Runnable onDone) {
        // A null set keeps the current wanted names, while an empty set clears them so nothing
        // matches.
        if (mustInclude != null) {
            java.util.Set<String> target = new HashSet<>();
            for (String n : mustInclude) {
                String k = norm(n);
                if (!k.isEmpty()) target.add(k);
            }
            this.wanted = target;
        }
        if (loading) return;                       // ya hay una carga en curso
        if (System.currentTimeMillis() < nextRetryAt) return; // backoff activo tras fallos
        // With fresh data no thread is started, and onDone is not called.
        if (loadedAt > 0 && (System.currentTimeMillis() - loadedAt) < TTL_MS) return; // datos vigentes

        loading = true;
        Thread thread = new Thread(() -> {
            try {
                long cachedTs = tryLoadCache();
                if (cachedTs > 0) {
                    loadedAt = cachedTs;
                    // onDone can run twice in one load, first with the disk cache and again after
                    // the download.
                    if (onDone != null) onDone.run();   // aviso inmediato con la cache del disco
                    // Con cache vigente salimos acá; si no, se descarga.
                    if ((System.currentTimeMillis() - cachedTs) < TTL_MS) return;
                }
                loadAll();
                // Reaching this line means loadAll returned. A single failed feed does not throw,
                // so it still counts as a success; only a load with every feed failed throws.
                loadedAt = System.currentTimeMillis();
                // Éxito: reiniciamos el backoff.
                failCount = 0;
                nextRetryAt = 0;
                saveCache();
                if (onDone != null) onDone.run();
            } catch (Throwable t) {
                scheduleRetry();
                Log.w(TAG, "epg feed load failed", t);
            } finally {
                loading = false;
            }
        }, "tvgo-xmltv");
        thread.setDaemon(true);
        thread.start();
    }

    private void saveCache() {
        File cf = cacheFile;
        if (cf == null) return;
        try {
            JSONObject j = new JSONObject();
            j.put("v", CACHE_VERSION);               // candado de esquema (ver tryLoadCache)
            j.put("ts", System.currentTimeMillis());
            JSONObject idsJ = new JSONObject();
            for (Map.Entry<String, String> e : feedIdForName.entrySet()) {
                idsJ.put(e.getValue(), e.getKey());  // feedId → name
            }
            j.put("ids", idsJ);
            JSONObject progJ = new JSONObject();
            for (Map.Entry<String, List<Prog>> e : progs.entrySet()) {
                JSONArray items = new JSONArray();
                for (Prog pr : e.getValue()) {
                    JSONArray t = new JSONArray();
                    t.put(pr.start);
                    t.put(pr.stop);
                    t.put(pr.title);
                    items.put(t);
                }
                progJ.put(e.getKey(), items);
            }
            j.put("progs", progJ);
            // Writing to a temp file and renaming it keeps tryLoadCache from seeing a half-written
            // file. If the rename fails, the file is written directly.
            File tmp = new File(cf.getParent(), cf.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(j.toString().getBytes("UTF-8"));
            }
            if (!tmp.renameTo(cf)) {
                if (!tmp.delete()) {
                    cf.delete();
                }
                try (FileOutputStream out = new FileOutputStream(cf)) { // fallback directo
                    out.write(j.toString().getBytes("UTF-8"));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "epg cache write failed", t);
        }
    }

    private void scheduleRetry() {
        failCount++;
        nextRetryAt = System.currentTimeMillis() + EpgBackoff.delayFor(failCount);
    }

    /** Devuelve {now,next} o null si el canal no tiene datos/el EPG no está listo. */
    public Prog[] lookup(String channelName) {
        // This returns null until a cache restore or a download has set loadedAt.
        if (loadedAt == 0) return null;
        String key = norm(channelName);
        String fid = feedIdForName.get(key);
        // The compact key lets "canal 13" and "canal13" style differences still reach the same
        // feed id.
        if (fid == null) fid = feedIdForName.get(compact(channelName)); // doble llave normalizada/compactada
        if (fid == null) return null;
        List<Prog> list = progs.get(fid);
        if (list == null) return null;
        long now = System.currentTimeMillis();
        Prog cur = null, nxt = null;
        // The list is walked in feed order. For example, at 10:30 with 10:00–11:00 and
        // 11:00–12:00, the result is cur = the first program and nxt = the second.
        for (Prog pr : list) {
            if (now >= pr.start && now < pr.stop) { cur = pr; }
            else if (cur != null && pr.start >= cur.stop && nxt == null) { nxt = pr; break; }
            else if (cur == null && pr.start > now && nxt == null) { nxt = pr; }
        }
        // A result can have cur null, but never both cur and nxt null.
        if (cur == null && nxt == null) return null;
        return new Prog[]{cur, nxt};
    }

    private void loadAll() throws Exception {
        // Kept in feed order, so an earlier feed's channel wins a wanted name (see FEEDS).
        Map<String, String> ids = new java.util.LinkedHashMap<>();
        Map<String, List<Prog>> newProgs = new HashMap<>();
        long t0 = System.currentTimeMillis();
        int loaded = 0;
        for (String url : FEEDS) {
            try {
                parseFeed(url, ids, newProgs);
                loaded++;
            } catch (Throwable t) {
                // Un feed caído/truncado no corta el ciclo: los demás siguen.
                Log.w(TAG, "feed failed " + url + ": " + t);
            }
            // Pausa breve entre feeds; si nos interrumpen, se corta el ciclo.
            try { Thread.sleep(140); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // With every feed down the data held stays, and the caller backs off as after any failure.
        if (loaded == 0) throw new Exception("no EPG feed loaded");

        // ids maps feed channel id to wanted key. This map flips it to wanted key to feed id,
        // under both the spaced and the compacted key.
        Map<String, String> newIds = new HashMap<>();
        for (Map.Entry<String, String> e : ids.entrySet()) {
            // Doble llave: nombre normalizado y compactado, ambos al mismo feed-id.
            newIds.putIfAbsent(e.getValue(), e.getKey());
            newIds.putIfAbsent(e.getValue().replace(" ", ""), e.getKey());
        }
        // Both maps are replaced as whole objects, so lookup never sees a half-built map.
        feedIdForName = newIds;
        progs = newProgs;

        Log.i(TAG, "xmltv loaded: " + ids.size() + " matched feed channels, "
                + progs.size() + " with programs, wanted=" + wanted.size()
                + ", " + (System.currentTimeMillis() - t0) + " ms");
    }

    private void parseFeed(String feedUrl, Map<String, String> ids,
                           Map<String, List<Prog>> newProgs) throws Exception {
        Request req = new Request.Builder().url(feedUrl)
                .header("User-Agent", "okhttp/3.12.12")
                .header("Accept-Encoding", "gzip")
                .build();
        Response resp = EPG_HTTP.newCall(req).execute();
        InputStream in = null;
        try (ResponseBody body = resp.body()) {
            if (!resp.isSuccessful() || body == null) {
                throw new Exception("HTTP " + resp.code() + " en feed " + feedUrl);
            }
            in = body.byteStream();
            String encoding = resp.header("Content-Encoding");

            // The .gz files are compressed whatever the response headers say.
            if ("gzip".equalsIgnoreCase(encoding) || feedUrl.endsWith(".gz")) {
                in = new GZIPInputStream(in);
            }

            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(in, "UTF-8");

            int eventType = xp.getEventType();

            // La zona horaria viene en el propio timestamp XMLTV (patrón Z).
            SimpleDateFormat fmt =
                    new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            String channelId = null;
            String displayName = null;

            // Ventana de retención (ver KEEP_BEFORE/KEEP_AFTER arriba).
            final long keepFrom = System.currentTimeMillis() - KEEP_BEFORE;
            final long keepTo = System.currentTimeMillis() + KEEP_AFTER;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xp.getName();

                    // Captura el ID del canal
                    if ("channel".equals(tagName)) {
                        // A channel is matched when its <channel> element is read. Programmes are
                        // kept only for ids already matched, so channels listed after their
                        // programmes lose them.
                        channelId = xp.getAttributeValue(null, "id");
                        displayName = null;

                        // Avanza hasta obtener el display-name para saber si este canal
                        // lo queremos guardar o no
                        while (!(eventType == XmlPullParser.END_TAG
                                && "channel".equals(xp.getName()))
                                && eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = xp.next();
                            if (eventType == XmlPullParser.START_TAG
                                    && "display-name".equals(xp.getName())) {
                                // Each display-name overwrites the one before, so the last one in
                                // the channel is used.
                                displayName = xp.nextText();
                            }
                        }

                        if (displayName == null) displayName = "";

                        String matchedKey = matchKey(displayName, channelId);
                        if (matchedKey != null && channelId != null) {
                            // putIfAbsent keeps the first matched key for an id that repeats
                            // across feeds.
                            ids.putIfAbsent(channelId, matchedKey);
                        }
                    }
                    // Captura el programa de TV
                    else if ("programme".equals(tagName)) {
                        String cid = xp.getAttributeValue(null, "channel");
                        String startStr = xp.getAttributeValue(null, "start");
                        String stopStr = xp.getAttributeValue(null, "stop");
                        String title = null;
                        String desc = null;

                        // Recorre el programa buscando el primer <title> y el primer <desc>
                        while (!(eventType == XmlPullParser.END_TAG
                                && "programme".equals(xp.getName()))
                                && eventType != XmlPullParser.END_DOCUMENT) {

                            eventType = xp.next();

                            if (eventType == XmlPullParser.START_TAG) {
                                if ("title".equals(xp.getName()) && title == null) {
                                    title = xp.nextText();
                                } else if ("desc".equals(xp.getName()) && desc == null) {
                                    desc = xp.nextText();
                                }
                            }
                        }

                        // Si el programa es de un canal que tenemos en las listas y
                        // tiene titulo, procesamos
                        if (cid != null && ids.containsKey(cid) && title != null) {
                            try {
                                Prog pr = new Prog();
                                pr.start = fmt.parse(startStr).getTime();
                                pr.stop = fmt.parse(stopStr).getTime();
                                pr.title = title;
                                if (desc != null) pr.desc = desc.trim();

                                // A program is kept if it overlaps the window from 6 h before to
                                // 24 h after the parse time, even when it only partly overlaps.
                                if (pr.stop >= keepFrom && pr.start <= keepTo) {
                                    List<Prog> list = newProgs.get(cid);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        newProgs.put(cid, list);
                                    }
                                    list.add(pr);
                                }
                            } catch (Throwable ignored) {
                                // Ignora si el formato de la fecha del xml viene corrupto
                            }
                        }
                    }

                }
                // This also steps past the END_TAG that the inner loops stopped on.
                eventType = xp.next();
            }
        } finally {
            // Tras el body se cierra también el stream (incluido el GZIPInputStream).
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Clave de las listas que casa con el canal del feed (nombre o id), o null. */
    private String matchKey(String name, String chId) {
        // The channel id is matched too, with dots turned into spaces so ids with dotted suffixes
        // can normalize to a wanted name.
        String nameKey = norm(name);
        String idKey = norm(chId == null ? "" : chId.replace('.', ' '));
        if (wanted.contains(nameKey)) return nameKey;
        if (wanted.contains(idKey)) return idKey;
        // Comparación compactada: tolera diferencias de espaciado.
        String nameCompact = nameKey.replace(" ", ""), idCompact = idKey.replace(" ", "");
        // This loop only adds compacted matches, since the exact ones already returned above.
        for (String k : wanted) {
            if (k.isEmpty()) continue;
            String kc = k.replace(" ", "");
            if (nameKey.equals(k) || idKey.equals(k) || nameCompact.equals(kc) || idCompact.equals(kc)) return k;
        }
        // Contención como último recurso (ambos lados de al menos 4 caracteres compactados):
        // gana la clave más larga.
        String bestContained = null;
        for (String k : wanted) {
            String kc = k.replace(" ", "");
            if (kc.length() < 4) continue;
            boolean nameOverlaps = nameCompact.length() >= 4
                    && (nameCompact.contains(kc) || kc.contains(nameCompact));
            boolean idOverlaps = idCompact.length() >= 4
                    && (idCompact.contains(kc) || kc.contains(idCompact));
            if (nameOverlaps || idOverlaps) {
                // The longest key wins. On equal length the first one seen wins, which depends on
                // set iteration order.
                if (bestContained != null && k.length() <= bestContained.length()) {
                    continue;
                }
                else bestContained = k;
            }
        }
        return bestContained;
    }

    /**
     * Accents, bracketed text, punctuation and filler words are removed. Example: "Canal 13
     * (Chile) HD" becomes "13". A name made only of filler becomes "".
     */
    static String norm(String s) {
        if (s == null) return "";
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        d = d.toLowerCase(Locale.ROOT);
        // Brackets are removed before the non-alphanumeric pass, because that pass would otherwise
        // leave their contents as tokens.
        d = d.replaceAll("\\([^)]*\\)", " ");
        // Todo lo que no sea alfanumérico pasa a espacio.
        d = d.replaceAll("[^a-z0-9 ]", " ");
        StringBuilder sb = new StringBuilder();
        for (String tok : d.split("\\s+")) {
            if (tok.isEmpty() || FILLER.contains(tok)) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(tok);
        }
        return sb.toString().trim();
    }

    private static String compact(String s) {
        return norm(s).replace(" ", "");
    }

    // Palabras que no distinguen un canal de otro y se descartan al normalizar.
    private static final java.util.Set<String> FILLER = new HashSet<>(java.util.Arrays.asList(
            "canal", "channel", "tv", "television", "hd", "fhd", "uhd", "sd",
            "cl", "cl2", "chile", "ar", "argentina", "mx", "mexico", "pe", "peru",
            "co", "colombia", "sv", "ni", "rd", "uy", "cr", "hn", "gt", "do", "pa",
            "ec", "bo", "py", "ve", "cu", "pr", "us", "br", "uy2", "jujuy",
            "saeta", "espanol", "esp", "latino", "latin", "america", "sur", "norte",
            "latinoamerica", "latam", "la", "el", "los", "las", "en", "vivo",
            "signal", "senal", "plus", "the", "network", "networks",
            "international", "de", "del"));
}
