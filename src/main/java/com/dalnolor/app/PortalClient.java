package com.dalnolor.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cliente del portal IPTV: sesión con la firma que guarda AuthStore, categorías y canales en vivo,
 * EPG, columnas/filas/estantes VOD, búsqueda, detalle, datos de la cuenta y latido.
 *
 * <p>Llamadas bloqueantes (hilos de trabajo); un fallo devuelve null (o 0), nunca lanza. La
 * dirección es el ajuste portal_main, con portal_backup si la principal no responde; la EPG va a
 * epg_main / epg_backup. Sin firma guardada no hay sesión y todo devuelve null.
 */
public class PortalClient {
    private static final String TAG = "TvGoPortal";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client is shared by all instances. Every address tried costs up to 10 s to connect
     * plus 15 s to read.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private final Context app;
    private final String[] portalBases, epgBases;
    // Índice de la dirección que respondió la última vez (0 = principal, 1 = respaldo).
    private volatile int portalPick, epgPick;
    private volatile String session, sessionAuth;
    private volatile int heartBeatMin;
    private volatile String tips = "";
    private volatile Map<String, Integer> columns;

    public PortalClient(Context ctx) {
        // The application context is preferred so the client does not keep an Activity alive.
        app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        portalBases = new String[] {app.getString(R.string.portal_main), app.getString(R.string.portal_backup)};
        epgBases = new String[] {app.getString(R.string.epg_main), app.getString(R.string.epg_backup)};
        MetadataClient.init(app);
    }

    // ───── sesión ─────

    private static final class Answer {
        int code;
        JsonObject json;
    }

    /** Una petición a la primera dirección que responda (sin error 5xx). */
    private Answer send(boolean epg, String path, JsonObject body, String sess) throws IOException {
        String[] bases = epg ? epgBases : portalBases;
        int first = epg ? epgPick : portalPick;
        IOException last = null;
        for (int i = 0; i < bases.length; i++) {
            // Tries start at the last address that answered and wrap around. With pick 1 and two
            // bases, the order is 1, then 0.
            int k = (first + i) % bases.length;
            Request.Builder rb = new Request.Builder().url(bases[k] + path).header("Accept", "application/json");
            if (sess != null) rb.header("Authorization", "Bearer " + sess);
            if (body != null) rb.post(RequestBody.create(body.toString(), JSON));
            try (Response r = HTTP.newCall(rb.build()).execute()) {
                String s = r.body() == null ? "" : r.body().string();
                // A 5xx counts as that address being down, so the next one is tried. Any other
                // code, 4xx included, is final.
                if (r.code() >= 500) { last = new IOException("HTTP " + r.code()); continue; }
                // The next request starts at the address that answered this one.
                if (epg) epgPick = k; else portalPick = k;
                Answer a = new Answer();
                a.code = r.code();
                // A body that is not a JSON object leaves json null; the status code is still
                // returned.
                try { a.json = JsonParser.parseString(s).getAsJsonObject(); } catch (RuntimeException e) { a.json = null; }
                return a;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("sin dirección del portal");
    }

    /**
     * Inicia sesión con esta firma. null = aceptada (queda como sesión de este cliente); si no, el
     * motivo del rechazo. Lanza IOException si el portal no responde.
     */
    String signIn(String auth) throws IOException {
        JsonObject b = new JsonObject();
        b.addProperty("auth", auth);
        b.addProperty("deviceId", ApiClient.get(app).deviceId());
        b.addProperty("deviceName", Build.MODEL == null ? "TV" : Build.MODEL);
        Answer a = send(false, "login", b, null);
        // The login counts as accepted only with a 2xx and a "session" field.
        if (a.code / 100 == 2 && a.json != null && a.json.has("session")) {
            // Session and firma are set together, so call() never pairs a session with the wrong
            // firma.
            synchronized (this) {
                session = a.json.get("session").getAsString();
                sessionAuth = auth;
            }
            heartBeatMin = num(a.json, "heartBeatMin");
            return null;
        }
        // The reason is the portal's "error" field, or "HTTP <code>" if there is none.
        return a.json != null && a.json.has("error") ? a.json.get("error").getAsString() : "HTTP " + a.code;
    }

    /** La respuesta de una llamada con sesión; la sesión se (re)abre si falta, cambió la firma o caducó. */
    private JsonObject call(boolean epg, String path, JsonObject body) {
        try {
            String auth = AuthStore.get(app);
            // With no stored firma, nothing is sent.
            if (auth.isEmpty()) return null;
            // Two attempts at most. A 401 drops the session and retries once with a new login; a
            // second 401 ends with null.
            for (int attempt = 0; attempt < 2; attempt++) {
                String sess;
                // A session is reused only if it was opened with the current firma, so a changed
                // firma forces a new login.
                synchronized (this) { sess = auth.equals(sessionAuth) ? session : null; }
                if (sess == null) {
                    String why = signIn(auth);
                    if (why != null) { Log.w(TAG, "login refused: " + why); return null; }
                    sess = session;
                }
                Answer a = send(epg, path, body, sess);
                if (a.code == 401) {
                    // The session is cleared only if it is still the one that got the 401, so a
                    // newer one opened by another thread is kept.
                    synchronized (this) { if (sess.equals(session)) session = null; }
                    continue;
                }
                return a.code / 100 == 2 ? a.json : null;
            }
        } catch (IOException e) {
            Log.w(TAG, path + ": " + e);
        }
        return null;
    }

    private JsonArray list(String path, String key) {
        JsonObject o = call(false, path, null);
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static int num(JsonObject o, String k) {
        // A missing, null or non-numeric field reads as 0.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; } catch (RuntimeException e) { return 0; }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    // ───── llamadas que usa la app ─────

    /** Latido de la sesión; el portal responde con el intervalo del siguiente. */
    public void heartbeat() {
        JsonObject o = call(false, "heartbeat", new JsonObject());
        // Only a positive interval replaces the stored one.
        if (o != null && num(o, "heartBeatMin") > 0) heartBeatMin = num(o, "heartBeatMin");
    }

    /** Minutos entre latidos que pidió el portal (0 = aún no lo dijo). No bloquea. */
    public int heartBeatMin() { return heartBeatMin; }

    /** Todos los canales en vivo (sin las categorías adultas), con code/license/alts… */
    public JsonArray fetchLiveChannels() { return list("channels", "channelList"); }

    public JsonArray fetchLiveChannels(int catId) { return list("channels?category=" + catId, "channelList"); }

    /** Categorías en vivo: objetos {id, name}. */
    public JsonArray fetchLiveCategories() { return list("categories", "categoryList"); }

    /** authInfoList[{userName, productName, invalidTime}], userIdentity, remainingDays; guarda el aviso. */
    public JsonObject fetchAuthInfo() {
        JsonObject o = call(false, "authinfo", null);
        // The notice resets to "" when absent, and is left unchanged when the call fails.
        if (o != null) tips = o.has("tips") && o.get("tips").isJsonPrimitive() ? o.get("tips").getAsString() : "";
        return o;
    }

    public JsonArray fetchDevices() { return list("devices", "deviceList"); }

    /** Aviso de la cuenta del último fetchAuthInfo ("" si no hay); seguro en el hilo de UI. */
    public String accountTips() { return tips; }

    /** programList[{programName, startTime, endTime}] (yyyyMMddHHmmss) del canal. */
    public JsonObject fetchEpg(String code, int catId) {
        return call(true, "programs?code=" + enc(code) + "&cat=" + catId, null);
    }

    /** Id de la columna raíz VOD ("_movies", "_series", "_anime", "_kids", "_featured"); 0 si no hay. */
    public int rootColumnId(String key) {
        Map<String, Integer> m = columns;
        // The column map is fetched once and cached. A failed fetch is not cached, so the next
        // call retries; concurrent first calls may each fetch.
        if (m == null) {
            JsonArray arr = list("vod/columns", "columnList");
            if (arr == null) return 0;
            m = new HashMap<>();
            for (JsonElement e : arr) {
                JsonObject c = e.getAsJsonObject();
                m.put(c.get("key").getAsString(), num(c, "id"));
            }
            // The map is published only once complete, so readers never see it half filled.
            columns = m;
        }
        Integer id = m.get(key);
        return id == null ? 0 : id;
    }

    /** Filas {id, name} de una columna raíz. */
    public JsonArray fetchVodRows(int rootId) { return list("vod/rows?column=" + rootId, "rowList"); }

    /** Una página del estante: assetList y assetListTotalSize. */
    public JsonObject fetchShelfData(int col, int pageSize, int page) {
        return call(false, "vod/shelf?row=" + col + "&size=" + pageSize + "&page=" + page, null);
    }

    /** Grupos {programType, itemList[assets]} que casan con el título. */
    public JsonArray fetchSearch(String title) { return list("vod/search?q=" + enc(title), "groupList"); }

    /** El asset con playUrl, simpleProgramList (episodios) y sameSeasonSeriesList (temporadas). */
    public JsonObject fetchItemDetail(String code, String vodType) {
        return call(false, "vod/detail?code=" + enc(code) + "&vodType=" + enc(vodType), null);
    }
}
