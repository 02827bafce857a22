package com.dalnolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente HTTP para la TvGo Console: registro del dispositivo, config remota,
 * suscripción, perfiles y sincronización.
 *
 * <p>Si no hay URL base configurada, la consola queda deshabilitada. Casi
 * todas las llamadas son best-effort: los fallos se registran o se ignoran.
 */
final class ApiClient {
    private static final String TAG = "TvGoApi";
    private static final String PREFS = "tvgo_console";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String USER_AGENT = "TvGo/49902 (Android)";
    /** Antigüedad máxima (7 días) de una comprobación de suscripción cacheada. */
    private static final long SUB_CACHE_MAX_MS = 604800000L;

    private static ApiClient instance;

    static synchronized ApiClient get(Context c) {
        // Stores the application context, not the caller's, so a singleton never holds an
        // Activity.
        if (instance == null) instance = new ApiClient(c.getApplicationContext());
        return instance;
    }

    private final Context app;
    /**
     * A single thread: all background tasks run one after another in submission order. As a daemon
     * it does not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tvgo-console");
        t.setDaemon(true);
        return t;
    });
    private final okhttp3.OkHttpClient http;

    private ApiClient(Context c) {
        this.app = c;
        this.http = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Device ID persistido. Si no hay uno guardado, o el guardado tiene guion
     * y como mucho 13 caracteres, se reemplaza por el android_id; si éste no
     * sirve, se conserva el guardado, y si no lo hay, se toman los primeros
     * 13 caracteres de un UUID aleatorio.
     */
    String deviceId() {
        SharedPreferences p = prefs();
        String id = p.getString("device_id", "");
        // A stored id containing a dash and at most 13 characters has the shape of the UUID
        // fallback below. Such ids are retried against android_id on each call, so the real
        // android_id replaces the random one once it becomes readable.
        if (id == null || id.trim().isEmpty() || (id.contains("-") && id.length() <= 13)) {
            String aid = null;
            try {
                aid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {}
            // "9774d56d682e549c" es el android_id compartido por muchos dispositivos defectuosos.
            if (aid == null || aid.trim().isEmpty() || "9774d56d682e549c".equals(aid)) {
                // The first 13 characters of a UUID are 8 hex digits, a dash and 4 hex digits.
                // That shape is what the check above recognises; one already stored is kept.
                if (id == null || !id.contains("-")) id = UUID.randomUUID().toString().substring(0, 13);
            } else {
                id = aid;
            }
            // Persisted so the id stays stable across calls and restarts.
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** URL-encode (UTF-8); si falla devuelve el texto sin cambios. */
    private static String urlEncode(String s) {
        // On failure the text is returned as is, unencoded, in the query.
        try { s = java.net.URLEncoder.encode(s, "UTF-8"); } catch (Throwable ignored) {}
        return s;
    }

    /** Secret aleatorio de 32 bytes por instalación (Base64), enviado al registrar y vincular. */
    private String deviceSecret() {
        SharedPreferences p = prefs();
        String s = p.getString("device_secret", "");
        // Anything shorter than 32 characters is treated as missing and regenerated. 32 random
        // bytes encode to 44 Base64 characters with NO_WRAP, so a stored secret always passes this
        // check.
        if (s == null || s.length() < 32) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            s = Base64.encodeToString(b, Base64.NO_WRAP);
            p.edit().putString("device_secret", s).apply();
        }
        return s;
    }

    /** Device JWT Bearer cacheado. Si no hay o expirará pronto, lo pide con POST /api/app/register. */
    private String deviceToken() {
        SharedPreferences p = prefs();
        String token = p.getString("device_token", "");
        long exp = p.getLong("device_token_exp", 0L);
        long now = System.currentTimeMillis();
        // Margen de 1h antes de la expiración.
        if (token != null && !token.isEmpty() && exp > now + 3600_000L) return token;
        // Renovación: una sola petición a la vez.
        synchronized (TOKEN_LOCK) {
            // Re-read under the lock. Another thread may have renewed the token while this one
            // waited, so only the first waiter actually calls register.
            token = p.getString("device_token", "");
            exp = p.getLong("device_token_exp", 0L);
            now = System.currentTimeMillis();
            if (token != null && !token.isEmpty() && exp > now + 3600_000L) return token;
            // The network call runs while TOKEN_LOCK is held. Every thread needing a token blocks
            // until this register finishes or times out.
            return registerDevice();
        }
    }
    /**
     * Static, so it is shared by the whole process; there is only one instance anyway.
     */
    private static final Object TOKEN_LOCK = new Object();

    /**
     * true si el backend respondió 409 al registrar: hace falta vincular el
     * dispositivo con un código. Se limpia al registrar o vincular con éxito.
     */
    boolean needsDeviceLink() {
        return prefs().getBoolean("device_link_required", false);
    }

    /** Borra el token cacheado para que el próximo request re-registre. */
    private void clearDeviceToken() {
        prefs().edit().remove("device_token").remove("device_token_exp").apply();
    }

    /** POST /api/app/register → cachea JWT en prefs y lo devuelve. */
    private String registerDevice() {
        // With no backend this returns "", and newRequest then builds the request without an
        // Authorization header.
        if (!enabled()) return "";
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId());
            body.put("secret", deviceSecret());
            body.put("device_name", deviceName());
            body.put("platform", "android-tv");
            body.put("version", "TvGo 1.0.1");
        } catch (Throwable t) { return ""; }
        Request req = new Request.Builder()
                .url(baseUrl() + "/api/app/register")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", USER_AGENT)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // Solo el Response se cierra (libera el socket); el cliente se reutiliza.
        try (okhttp3.Response r = http.newCall(req).execute()) {
            // The body is read before the status check so that the error body also ends up in the
            // log.
            String s = r.body() == null ? "" : r.body().string();
            if (!r.isSuccessful()) {
                // 409 = el dispositivo debe vincularse con un código.
                if (r.code() == 409) prefs().edit().putBoolean("device_link_required", true).apply();
                Log.w(TAG, "register -> " + r.code() + " " + s);
                // A failed register drops any cached token, so no stale Bearer is sent afterwards.
                clearDeviceToken();
                return "";
            }
            JSONObject j = new JSONObject(s);
            String token = j.optString("token", "");
            // expires_in is read in seconds.
            int expiresIn = j.optInt("expires_in", 0);
            // A response without a token or with expires_in of 0 or less caches nothing. The next
            // request will try to register again.
            if (token.isEmpty() || expiresIn <= 0) return "";
            prefs().edit()
                    .putBoolean("device_link_required", false)
                    .putString("device_token", token)
                    .putLong("device_token_exp", System.currentTimeMillis() + expiresIn * 1000L)
                    .apply();
            return token;
        } catch (Throwable t) {
            Log.e(TAG, "register: " + t);
            return "";
        }
    }

    /**
     * Request builder con Bearer auto-adjunto. Si no hay device_token válido
     * intenta registrar uno primero. El header se añade sólo si hay token.
     */
    private Request.Builder newRequest(String path) {
        Request.Builder b = new Request.Builder()
                .url(baseUrl() + path)
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT);
        // Can block on a synchronous register when no valid token is cached. Calling this from the
        // UI thread means network I/O on that thread.
        String tok = deviceToken();
        if (tok != null && !tok.isEmpty()) {
            b.header("Authorization", "Bearer " + tok);
        }
        return b;
    }

    /** Código de vinculación de 6 caracteres (derivado estable del device_id). */
    String linkCode() {
        SharedPreferences p = prefs();
        String code = p.getString("link_code", "");
        if (code.isEmpty()) {
            // Takes the first 6 characters after removing dashes. A UUID fallback leaves 12 hex
            // characters and a 16-character android_id leaves 16, so substring(0, 6) has enough
            // input. The code is cached on first use and is not recomputed if device_id changes
            // later.
            code = deviceId().replace("-", "").substring(0, 6).toUpperCase(java.util.Locale.US);
            p.edit().putString("link_code", code).apply();
        }
        return code;
    }

    public String baseUrl() {
        String u = "https://api.console.example";
        // The resource is read only when the literal is empty.
        if (u == null || u.trim().isEmpty()) u = app.getString(R.string.console_url);
        if (u == null) return "";
        u = u.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * URL para compartir: account_url de la suscripción cacheada; si no hay,
     * baseUrl + share_path.
     */
    String shareUrl() {
        JSONObject s = subscription();
        String url = s != null ? s.optString("account_url", "") : "";
        if (!url.isEmpty()) return url;
        String base = baseUrl();
        if (base.isEmpty()) return "";
        return base + app.getString(R.string.share_path);
    }

    boolean enabled() {
        return !baseUrl().isEmpty();
    }

    /** Último config remoto cacheado (objeto JSON). Vacío si nunca hubo sync. */
    JSONObject config() {
        String s = prefs().getString("config", "");
        if (s.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * Objeto "config" anidado dentro del blob cacheado, o el blob completo si
     * no lo trae. Las banderas de "features" se leen desde aquí.
     */
    private JSONObject remoteConfig() {
        JSONObject root = config();
        JSONObject inner = root.optJSONObject("config");
        return inner != null ? inner : root;
    }

    /**
     * ¿El operador exige suscripción activa? Default false: solo true si el
     * config cacheado lo afirma explícitamente en features.require_subscription.
     */
    boolean requireSubscription() {
        try {
            JSONObject f = remoteConfig().optJSONObject("features");
            // Missing features means false: only an explicit true requires a subscription.
            return f != null && f.optBoolean("require_subscription", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Mensaje del banner de modo mantenimiento (maintenance.message en la raíz
     * del config cacheado), o vacío si no hay.
     */
    String maintenanceMessage() {
        try {
            // Read from the root of the cached blob, not from the nested "config" object.
            JSONObject m = config().optJSONObject("maintenance");
            return m != null ? m.optString("message", "") : "";
        } catch (Throwable t) { return ""; }
    }

    /**
     * Bandera features.defer_engine_boot del config remoto. Default true: solo
     * es false si el config la pone explícitamente a false.
     */
    boolean deferEngineBoot() {
        try {
            JSONObject f = remoteConfig().optJSONObject("features");
            // Missing features, or missing key, means true: only an explicit false turns it off.
            return f == null || f.optBoolean("defer_engine_boot", true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Pide la config remota (GET /api/app/config) en background y la cachea en
     * prefs. Nunca lanza; si no hay URL no hace nada.
     */
    void refreshAsync() {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                JSONObject j = get("/api/app/config?device_id=" + urlEncode(deviceId()));
                if (j != null) {
                    // Stored only when the GET returned a non-empty 2xx body. On failure the
                    // previous config is kept.
                    prefs().edit().putString("config", j.toString()).apply();
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /** POST /api/app/onboarding/start {email, device_id, device_name} */
    JSONObject onboardingStart(String email) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("device_id", deviceId());
            body.put("device_name", deviceName());
        } catch (Throwable t) { return null; }
        return postForResult("/api/app/onboarding/start", body);
    }

    /** POST /api/app/onboarding/verify {email, device_id, device_name, code} */
    JSONObject onboardingVerify(String email, String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("device_id", deviceId());
            body.put("device_name", deviceName());
            body.put("code", code);
        } catch (Throwable t) { return null; }
        return postForResult("/api/app/onboarding/verify", body);
    }

    /** Nombre legible del dispositivo ("marca modelo", máx. 80 caracteres). */
    private String deviceName() {
        try {
            String m = Build.MODEL;
            String b = Build.BRAND;
            if (m == null || m.trim().isEmpty()) return "TV";
            if (b == null || b.trim().isEmpty()) return m;
            String full = b + " " + m;
            // Truncated to 80 characters. Without a model this returns "TV"; without a brand, the
            // model alone.
            return full.length() > 80 ? full.substring(0, 80) : full;
        } catch (Throwable t) { return "TV"; }
    }

    // ─── Activación por links (flujo TV) ─────────────────────────────────

    /** POST /api/app/activation/session {device_id, device_name}: crea una sesión de activación. */
    JSONObject activationSessionStart() {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId());
            body.put("device_name", deviceName());
        } catch (Throwable t) { return null; }
        return postForResult("/api/app/activation/session", body);
    }

    /** GET /api/app/activation/session/<session_id> */
    JSONObject activationStatus(String sessionId) {
        return get("/api/app/activation/session/" + urlEncode(sessionId));
    }

    /** GET /api/app/devices?device_id=<this> */
    JSONObject tvDevices() {
        return get("/api/app/devices?device_id=" + urlEncode(deviceId()));
    }

    /** POST /api/app/devices/<id>/revoke?device_id=<this> */
    boolean revokeTvDevice(String tvDeviceId) {
        return post("/api/app/devices/" + urlEncode(tvDeviceId) + "/revoke?device_id=" + urlEncode(deviceId()), new JSONObject());
    }

    /** POST con resultado completo (incluye body de error). Nunca lanza. */
    private JSONObject postForResult(String path, JSONObject body) {
        Request req = newRequest(path)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (okhttp3.Response r = http.newCall(req).execute()) {
            // 401 → tiramos el token cacheado para re-registrar en la próxima llamada.
            if (r.code() == 401) clearDeviceToken();
            String s = r.body() == null ? "" : r.body().string();
            if (!s.isEmpty()) {
                try { return new JSONObject(s); } catch (Throwable t) { /* cuerpo no-JSON */ }
            }
            // An empty or non-JSON body becomes {ok:false, error:"HTTP <code>"}. The result is
            // null only when the request itself throws.
            JSONObject err = new JSONObject();
            err.put("ok", false);
            err.put("error", "HTTP " + r.code());
            return err;
        } catch (Throwable t) {
            Log.e(TAG, "POST " + path + ": " + t);
            return null;
        }
    }

    /** Estado de suscripción último cacheado (nunca lanza). Lleva _checked (epoch ms) si lo comprobó alguna vez. */
    JSONObject subscription() {
        String s = prefs().getString("subscription", "");
        if (s.isEmpty()) return null;
        try { return new JSONObject(s); } catch (Throwable t) { return null; }
    }

    /**
     * Motivo por el que la suscripción no cuenta como activa, o "" si lo está.
     * Sin caché → "sin_comprobar"; inactiva → su "reason" o "sin_suscripcion";
     * activa pero comprobada hace más de 7 días (o nunca) → "sin_comprobar".
     */
    String subscriptionProblem() {
        JSONObject s = subscription();
        if (s == null) return "sin_comprobar";
        if (!s.optBoolean("active", false)) {
            String r = s.optString("reason", "");
            return r.isEmpty() ? "sin_suscripcion" : r;
        }
        long checked = s.optLong("_checked", 0L);
        if (checked <= 0L
                || System.currentTimeMillis() - checked > SUB_CACHE_MAX_MS) {
            return "sin_comprobar";
        }
        return "";
    }

    /** true mientras la suscripción cacheada esté activa y la caché sea fresca. */
    boolean subscriptionActive() {
        return subscriptionProblem().isEmpty();
    }

    /** Días de gracia que indica el servidor (grace_days_left), 0 si no hay dato. */
    int subscriptionGraceDays() {
        JSONObject s = subscription();
        // A negative grace_days_left is clamped to 0.
        return s != null ? Math.max(0, s.optInt("grace_days_left", 0)) : 0;
    }

    /** Fecha límite de gracia (grace_until), o "" si no hay. */
    String subscriptionGraceUntil() {
        JSONObject s = subscription();
        return s != null ? s.optString("grace_until", "") : "";
    }

    /** Edad de la última comprobación cacheada, o MAX si no hay ninguna. */
    long subscriptionAgeMs() {
        JSONObject s = subscription();
        if (s == null) return Long.MAX_VALUE;
        long checked = s.optLong("_checked", 0L);
        // Clamped to 0 in case the clock went backwards after the check.
        return checked > 0L ? Math.max(0L, System.currentTimeMillis() - checked)
                : Long.MAX_VALUE;
    }

    /**
     * Fuerza una comprobación fresca contra el backend y espera el resultado
     * (máximo [timeoutMs]). Devuelve true si obtuvo una respuesta y actualizó
     * la caché.
     */
    boolean refreshSubscriptionBlocking(long timeoutMs) {
        if (!enabled()) return false;
        java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(1);
        boolean[] ok = {false};
        io.execute(() -> {
            try {
                JSONObject j = get("/api/app/subscription?device_id=" + urlEncode(deviceId()));
                if (j != null) {
                    // The check time is added to the server response itself, so the cache carries
                    // its own age.
                    j.put("_checked", System.currentTimeMillis());
                    prefs().edit().putString("subscription", j.toString()).apply();
                    ok[0] = true;
                }
            } catch (Throwable ignored) {}
            // Always reached, because the catch above swallows every Throwable.
            done.countDown();
        });
        // Waits at most timeoutMs. If the wait times out this returns false, yet the task keeps
        // running and may update the cache later.
        try { done.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        // Safe to read after await: countDown/await give the needed visibility between threads.
        return ok[0];
    }


    // ─── Auto-link ───────────────────────────────────────────────────────
    // Envía en background (device_id + secret + device_name + platform +
    // version) a /api/app/auto-link, sin intervención del usuario.
    void autoLinkAsync() {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId());
                body.put("secret", deviceSecret());
                // Sends Build.MODEL only, not the "brand model" from deviceName.
                body.put("device_name", Build.MODEL == null ? "unknown" : Build.MODEL);
                body.put("platform", "android-tv");
                body.put("version", "TvGo 1.0.1");
                post("/api/app/auto-link", body);
            } catch (Throwable ignored) {}
        });
    }

    /** Trae el estado en segundo plano, cacheándolo con la hora de comprobación. */
    void refreshSubscriptionAsync() {
        if (!enabled()) return;
        // Merges concurrent calls: while one refresh is queued or running, further calls return
        // without queuing another.
        if (!subRefreshing.compareAndSet(false, true)) return;
        io.execute(() -> {
            try {
                JSONObject j = get("/api/app/subscription?device_id=" + urlEncode(deviceId()));
                if (j != null) {
                    j.put("_checked", System.currentTimeMillis());
                    prefs().edit().putString("subscription", j.toString()).apply();
                }
            } catch (Throwable ignored) {}
            // Reset even when the request failed, so the next call can try again.
            subRefreshing.set(false);
        });
    }
    private final AtomicBoolean subRefreshing = new AtomicBoolean(false);
    /**
     * POST /api/app/link → vincula este dispositivo con un código de acceso.
     * Espera la respuesta hasta 15 s. Si el backend responde {@code ok:true},
     * descarta el token, re-registra, refresca la suscripción y devuelve true.
     */
    boolean linkDevice(String code) {
        if (!enabled() || code == null || code.trim().isEmpty()) return false;
        final boolean[] ok = {false};
        final java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(1);
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // The code is trimmed and upper-cased before sending.
                body.put("code", code.trim().toUpperCase());
                body.put("device_id", deviceId());
                body.put("secret", deviceSecret());
                body.put("device_name", Build.MODEL == null ? "unknown" : Build.MODEL);
                body.put("platform", "android-tv");
                body.put("version", "TvGo 1.0.1");
                // The request carries the old Bearer, if any. It is discarded only after a
                // successful ok:true.
                Request req = newRequest("/api/app/link")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                try (okhttp3.Response r = http.newCall(req).execute()) {
                    String s = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful() || s.isEmpty()) {
                        Log.w(TAG, "linkDevice HTTP " + r.code() + ": " + s);
                    } else {
                        JSONObject j = new JSONObject(s);
                        if (j.optBoolean("ok", false)) {
                            // Descartamos el token anterior para forzar un registro nuevo.
                            prefs().edit()
                                    .putBoolean("device_link_required", false)
                                    .remove("device_token")
                                    .remove("device_token_exp")
                                    .apply();
                            // Re-registramos ya para que las siguientes llamadas usen el nuevo Bearer.
                            registerDevice();
                            // Queued on the same single thread, so it runs only after this task
                            // finishes.
                            refreshSubscriptionAsync();
                            ok[0] = true;
                        } else {
                            Log.w(TAG, "linkDevice failed: " + s);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "linkDevice: " + t);
            } finally {
                done.countDown();
            }
        });
        // The 15 s include time spent waiting behind other tasks on the single io thread. On
        // timeout this returns false even if the link completes later. The interrupt is consumed
        // without being restored.
        try { done.await(15, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        return ok[0];
    }

    /** Lista de perfiles compartidos por este device → array (puede ser null si falla). */
    JSONArray profiles() {
        if (!enabled()) return null;
        try {
            JSONObject j = get("/api/app/profiles?device_id=" + urlEncode(deviceId()));
            return j == null ? null : j.optJSONArray("items");
        } catch (Throwable t) { return null; }
    }

    /** Crea un perfil compartido en el server. Devuelve el id servidor o null. */
    String createProfile(String name, boolean isKids) {
        if (!enabled()) return null;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId());
            body.put("name", name);
            body.put("is_kids", isKids);
            JSONObject j = postWithResponse("/api/app/profiles", body);
            // optString with a null fallback: returns null when the response has no "id".
            return j == null ? null : j.optString("id", null);
        } catch (Throwable t) { return null; }
    }

    /**
     * POST /api/app/progress — persiste el avance en la consola. Best-effort:
     * si aún no hay un profile_id del server, se crea el perfil en el server
     * con el mismo nombre y se cachea la asociación local→server. Nunca lanza.
     */
    void saveProgress(String localProfileId, String contentType, String contentId,
                      String seriesId, int season, int episode,
                      long positionMs, long durationMs, boolean completed,
                      String title, String image, String kind) {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                String serverPid = serverProfileId(localProfileId);
                // Without a server profile the progress is dropped without retry.
                if (serverPid == null) return;
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId());
                body.put("profile_id", serverPid);
                body.put("content_type", contentType);
                body.put("content_id", contentId);
                // Optional fields are omitted when empty, null, or 0 or less (season/episode),
                // instead of being sent empty.
                if (seriesId != null && !seriesId.isEmpty()) body.put("series_id", seriesId);
                if (season > 0) body.put("season", season);
                if (episode > 0) body.put("episode", episode);
                body.put("position_ms", positionMs);
                body.put("duration_ms", durationMs);
                body.put("completed", completed);
                if (title != null && !title.isEmpty()) body.put("title", title);
                if (image != null && !image.isEmpty()) body.put("image", image);
                if (kind != null && !kind.isEmpty()) body.put("kind", kind);
                post("/api/app/progress", body);
            } catch (Throwable ignored) {}
        });
    }

    /** POST /api/app/favorites → guarda un favorito. */
    void addFavorite(String localProfileId, String contentType, String contentId) {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                String serverPid = serverProfileId(localProfileId);
                // Same as in saveProgress: without a server profile nothing is sent.
                if (serverPid == null) return;
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId());
                body.put("profile_id", serverPid);
                body.put("content_type", contentType);
                body.put("content_id", contentId);
                post("/api/app/favorites", body);
            } catch (Throwable ignored) {}
        });
    }

    /** DELETE /api/app/favorites — quita un favorito. */
    void removeFavorite(String localProfileId, String contentType, String contentId) {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                String serverPid = serverProfileId(localProfileId);
                if (serverPid == null) return;
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId());
                body.put("profile_id", serverPid);
                body.put("content_type", contentType);
                body.put("content_id", contentId);
                Request req = newRequest("/api/app/favorites")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .delete(RequestBody.create(body.toString(), JSON)).build();
                try (okhttp3.Response r = http.newCall(req).execute()) {
                    if (!r.isSuccessful()) Log.w(TAG, "DELETE favorites -> " + r.code());
                }
            } catch (Throwable ignored) {}
        });
    }

    /** POST /api/app/ratings → guarda una valoración. */
    void saveRating(String localProfileId, String contentType, String contentId, int value) {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                String serverPid = serverProfileId(localProfileId);
                if (serverPid == null) return;
                JSONObject body = new JSONObject();
                body.put("device_id", deviceId());
                body.put("profile_id", serverPid);
                body.put("content_type", contentType);
                body.put("content_id", contentId);
                body.put("value", value);
                post("/api/app/ratings", body);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * GET /api/app/sync — devuelve el JSONObject crudo o null si no hay
     * backend / falla.
     */
    JSONObject sync(String sinceIso, String serverPid) {
        if (!enabled()) return null;
        try {
            return get("/api/app/sync?device_id=" + urlEncode(deviceId())
                    + (sinceIso != null ? "&since=" + urlEncode(sinceIso) : "")
                    + (serverPid != null ? "&profile_id=" + urlEncode(serverPid) : ""));
        } catch (Throwable t) { return null; }
    }

    JSONObject sync(String sinceIso) { return sync(sinceIso, null); }

    /** PATCH /api/app/profiles/&lt;id&gt; → renombra un perfil. */
    boolean renameProfile(String serverPid, String name) {
        if (!enabled() || serverPid == null) return false;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId());
            body.put("name", name);
            JSONObject r = patchWithResponse("/api/app/profiles/" + urlEncode(serverPid), body);
            // Any successful response with a non-empty body counts as renamed.
            return r != null;
        } catch (Throwable t) { return false; }
    }

    /** DELETE /api/app/profiles/&lt;id&gt; → elimina un perfil en el server. */
    boolean deleteProfile(String serverPid) {
        if (!enabled() || serverPid == null) return false;
        io.execute(() -> {
            try {
                Request req = newRequest("/api/app/profiles/" + urlEncode(serverPid) + "?device_id=" + urlEncode(deviceId()))
                        .delete().build();
                try (okhttp3.Response r = http.newCall(req).execute()) {
                    if (!r.isSuccessful()) Log.w(TAG, "DELETE profile -> " + r.code());
                }
            } catch (Throwable ignored) {}
        });
        // Returns true once the task is queued, before the DELETE is sent; the server result does
        // not reach the caller.
        return true;
    }

    String serverIdFor(String localProfileId) { return serverProfileId(localProfileId); }

    private JSONObject postWithResponse(String path, JSONObject body) {
        return sendWithResponse("POST", path, body);
    }

    private JSONObject patchWithResponse(String path, JSONObject body) {
        return sendWithResponse("PATCH", path, body);
    }

    private JSONObject sendWithResponse(String method, String path, JSONObject body) {
        Request req = newRequest(path)
                .header("Content-Type", "application/json; charset=utf-8")
                .method(method, RequestBody.create(body.toString(), JSON))
                .build();
        try (okhttp3.Response r = http.newCall(req).execute()) {
            if (r.code() == 401) clearDeviceToken();
            String s = r.body() == null ? "" : r.body().string();
            // Success requires 2xx and a non-empty body. A 204 returns null just like an error.
            if (r.isSuccessful() && !s.isEmpty()) return new JSONObject(s);
            Log.w(TAG, method + " " + path + " -> " + r.code() + " body=" + s);
            return null;
        } catch (Throwable t) {
            Log.e(TAG, method + " " + path + ": " + t);
            return null;
        }
    }

    /**
     * GET /api/releases/latest → el manifiesto de actualización si su
     * version_code es mayor que el de esta versión; si no, null.
     */
    JSONObject checkForUpdate() {
        if (!enabled()) return null;
        try {
            JSONObject j = get("/api/releases/latest?device_id=" + urlEncode(deviceId()));
            if (j == null) return null;
            int code = j.optInt("version_code", 0);
            // Nunca ofrecer una versión anterior o igual a la instalada.
            return code > 2 ? j : null;
        } catch (Throwable t) { return null; }
    }

    /** Fire-and-forget: reporta un evento de uso a la consola. No hace nada si el backend no está configurado. */
    void event(String eventName, long value) { event(eventName, value, null); }

    void event(final String eventName, final long value, final JSONObject meta) {
        if (!enabled()) return;
        io.execute(() -> {
            try {
                JSONObject e = new JSONObject();
                e.put("device_id", deviceId());
                e.put("event", eventName);
                e.put("value", value);
                e.put("at", System.currentTimeMillis());
                // meta is attached as a nested object only when provided.
                if (meta != null) e.put("meta", meta);
                post("/api/app/events", e);
            } catch (Throwable ignored) {
                // La telemetría nunca debe romper la app.
            }
        });
    }

    /**
     * Reporta un problema con un canal (POST /api/app/reports) con el código
     * y detalle opcionales. Best-effort, nunca lanza.
     */
    void reportChannel(final String channelId, final String channelName,
            final String code, final String message) {
        // Without a channelId nothing is reported.
        if (!enabled() || channelId == null || channelId.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("device_id", deviceId());
                b.put("channel_id", channelId);
                if (channelName != null && !channelName.isEmpty()) b.put("channel_name", channelName);
                // code and detail are sent even when empty; only null is omitted.
                if (code != null) b.put("code", code);
                if (message != null) b.put("detail", message);
                post("/api/app/reports", b);
            } catch (Throwable ignored) { /* la telemetría nunca rompe la app */ }
        });
    }

    /** Trae las notificaciones del backend (lista cruda). null si no hay backend o falla. */
    JSONArray fetchNotifications() {
        if (!enabled()) return null;
        try {
            JSONObject j = get("/api/app/notifications?device_id=" + urlEncode(deviceId()));
            return j == null ? null : j.optJSONArray("notifications");
        } catch (Throwable t) { return null; }
    }

    /** Gestor de perfiles locales, usado para mapear perfiles locales al server. */
    private volatile Profiles profilesRef;
    void setProfiles(Profiles p) { this.profilesRef = p; }

    /**
     * Resuelve un profile_id local al profile_id del server usando la
     * asociación cacheada en prefs; si no la hay, crea el perfil en el server
     * y la guarda. Devuelve null si el perfil local no existe o todo falla.
     */
    private String serverProfileId(String localProfileId) {
        if (localProfileId == null || localProfileId.isEmpty()) return null;
        String key = "srv_pf_" + localProfileId;
        SharedPreferences p = prefs();
        String cached = p.getString(key, "");
        // Once cached, the association is never revalidated. If the server deletes the profile,
        // this id is still returned.
        if (!cached.isEmpty()) return cached;
        Profiles profiles = profilesRef;
        if (profiles == null) return null;
        Profiles.Profile lp = null;
        // Looks the profile up by exact id. Without a registered Profiles (setProfiles) or a
        // matching profile, this returns null.
        for (Profiles.Profile candidate : profiles.list()) {
            if (localProfileId.equals(candidate.id)) { lp = candidate; break; }
        }
        if (lp == null) return null;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId());
            body.put("name", lp.name);
            // is_kids is true only for type 2.
            body.put("is_kids", lp.type == 2);
            JSONObject r = postWithResponse("/api/app/profiles", body);
            String sp = r == null ? "" : r.optString("id", "");
            // Only a non-empty id is cached, so a failed create is retried on the next call.
            if (sp.isEmpty()) return null;
            prefs().edit().putString(key, sp).apply();
            return sp;
        } catch (Throwable t) { return null; }
    }

    // ── helpers HTTP ─────────────────────────────────────────────────────

    private JSONObject get(String path) {
        Request req = newRequest(path)
                .header("Content-Type", "application/json; charset=utf-8")
                .get().build();
        try (okhttp3.Response r = http.newCall(req).execute()) {
            String s = r.body() == null ? "" : r.body().string();
            // A 2xx with an empty body returns null, just like an error.
            if (r.isSuccessful() && !s.isEmpty()) return new JSONObject(s);
            if (r.code() == 401) clearDeviceToken();
            Log.w(TAG, "GET " + path + " -> " + r.code() + " body=" + s);
            return null;
        } catch (Throwable t) {
            Log.e(TAG, "GET " + path + ": " + t);
            return null;
        }
    }

    private boolean post(String path, JSONObject body) {
        Request req = newRequest(path)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (okhttp3.Response r = http.newCall(req).execute()) {
            String s = r.body() == null ? "" : r.body().string();
            // In post any 2xx is enough; the body is read only for the error log.
            if (r.isSuccessful()) return true;
            if (r.code() == 401) clearDeviceToken();
            Log.w(TAG, "POST " + path + " -> " + r.code() + " body=" + s);
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "POST " + path + ": " + t);
            return false;
        }
    }
}
