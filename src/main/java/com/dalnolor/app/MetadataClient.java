package com.dalnolor.app;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Ficha de un título (nota, año, género, sinopsis, fondo y póster) desde el servicio de metadatos
 * del ajuste metadata_url ({@code search?query=<título>&type=movie|tv → results[]}). Las respuestas,
 * también "sin resultado", se recuerdan por título.
 */
final class MetadataClient {
    /**
     * Fields the service doesn't send stay "" (score stays 0), so readers need no null checks.
     */
    static final class Meta {
        float score;
        String year = "", genre = "", overview = "", backdrop = "", poster = "";
    }

    interface Callback {
        void on(Meta md);
    }

    /**
     * Marks a title the service has no result for. Callbacks receive it as null.
     */
    private static final Meta NONE = new Meta();
    private static final Map<String, Meta> cache = new ConcurrentHashMap<>();
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tvgo-meta");
        t.setDaemon(true);
        return t;
    });
    private static volatile String base = "";

    private MetadataClient() {}

    /** Toma la dirección del servicio (lo llama PortalClient al crearse). */
    static void init(Context c) {
        base = c.getString(R.string.metadata_url);
    }

    /** Busca en segundo plano; cb recibe la ficha o null, fuera del hilo de UI. */
    static void fetch(String title, boolean isSeries, Callback cb) {
        // Keyed by type and by trimmed, lower-case title, so a movie and a series with the same
        // name are cached apart.
        String key = (isSeries ? "tv|" : "movie|") + (title == null ? "" : title.trim().toLowerCase(java.util.Locale.ROOT));
        Meta hit = cache.get(key);
        // Cached answers are still delivered on the IO pool, so the callback runs on the same kind
        // of thread either way.
        if (hit != null) { IO.execute(() -> cb.on(hit == NONE ? null : hit)); return; }
        IO.execute(() -> {
            Meta m = null;
            try { m = lookup(title, isSeries); } catch (Throwable t) { AppLog.w("TvGo", "metadata " + title + ": " + t); }
            // A null result is not cached, so the next fetch tries again. Null covers no service
            // address, a blank title, an HTTP error or an exception.
            if (m != null) cache.put(key, m);
            cb.on(m == NONE ? null : m);
        });
    }

    /** La ficha, NONE si el servicio no la tiene; lanza si no responde. */
    private static Meta lookup(String title, boolean isSeries) throws Exception {
        if (base.isEmpty() || title == null || title.trim().isEmpty()) return null;
        // base is used as a prefix with no separator added, so metadata_url must end exactly where
        // "search" belongs.
        Request req = new Request.Builder().url(base + "search?query=" + URLEncoder.encode(title.trim(), "UTF-8")
                + "&type=" + (isSeries ? "tv" : "movie")).header("Accept", "application/json").build();
        try (Response r = HTTP.newCall(req).execute()) {
            if (!r.isSuccessful() || r.body() == null) return null;
            JsonArray res = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonArray("results");
            if (res == null || res.size() == 0) return NONE;
            // Only the first result is used.
            JsonObject o = res.get(0).getAsJsonObject();
            Meta m = new Meta();
            m.score = o.has("score") ? o.get("score").getAsFloat() : 0f;
            m.year = str(o, "year");
            m.genre = str(o, "genre");
            m.overview = str(o, "overview");
            m.backdrop = str(o, "backdrop");
            m.poster = str(o, "poster");
            return m;
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, nested objects, arrays and JSON null all give "".
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
