/*
 * STAND-IN, not part of the app: one HTTPS server on 127.0.0.1:443 that replaces, for tests and
 * local runs, the servers TvGo talks to and that can't be had here. Its data is stubs/standin.json;
 * its state (devices, tokens, profiles, progress, sessions) lives in memory.
 * <ul>
 * <li>Console API of ApiClient (https://api.console.example, via the hosts file): /api/app/... and
 *     /api/releases/latest; /cuenta is the customer's web page (?codigo= confirms an activation).</li>
 * <li>IPTV portal (string settings portal_main / portal_backup): /portal/login, heartbeat,
 *     categories, channels, authinfo, devices, vod/columns|rows|shelf|search|detail; its EPG
 *     (epg_main / epg_backup): /epg/programs.</li>
 * <li>XMLTV feeds of EpgClient (https://epgshare01.online): /epgshare01/epg_ripper_{CL1,AR1,MX1,SA1}.xml.gz.</li>
 * <li>Streams (the detail's playUrl, radio.m3u): /hls/vod/&lt;contentId&gt;/index.m3u8, /hls/radio/&lt;id&gt;/index.m3u8;
 *     placeholder art /img/{p,b,l}/&lt;id&gt;.png; metadata (metadata_url): /meta/search?query=&amp;type=movie|tv.</li>
 * <li>Live CDN (channel licences): /live/… refuses every signed URL (403), like a licence server.</li>
 * <li>DNS-over-HTTPS for DohResolver, RFC 8484 JSON style: GET /dns-query?name=&lt;host&gt;&amp;type=A →
 *     {"Status":0,"Answer":[{"name":host,"type":1,"TTL":300,"data":"127.0.0.1"}]}; unknown names → {"Status":3}.</li>
 * </ul>
 * Purchase check: the subscription answers unpaid (active false) unless test code calls
 * {@link #markPaid(String)}. Licence check: no channel licence is ever issued (license is "").
 * Tests: {@code StandIn s = StandIn.start(); ... s.stop();}. Start command:
 * {@code java -cp <gson.jar> -Djdk.net.hosts.file=stubs/tls/hosts ... stubs/standin/StandIn.java}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn implements HttpHandler {
    private static final String DIR = System.getProperty("standin.dir", "stubs");
    private static final String[] FEEDS = {"CL1", "AR1", "MX1", "SA1"};

    private final JsonObject data = JsonParser.parseString(read("standin.json")).getAsJsonObject();
    private final String base = data.get("base").getAsString();
    private final JsonObject portalData = data.getAsJsonObject("portal");
    private final JsonObject vod = data.getAsJsonObject("vod");
    private final JsonObject consoleData = data.getAsJsonObject("console");
    private final List<JsonObject> accounts = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private HttpsServer server;

    // Console state
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, JsonObject> activations = new HashMap<>();
    private final Map<String, String> mailed = new HashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> progress = new LinkedHashMap<>();
    private final Map<String, JsonObject> favorites = new LinkedHashMap<>();
    // Portal state: session → {user, deviceId, deviceName, loginAt}
    private final Map<String, JsonObject> portalSessions = new HashMap<>();

    private static final class Device {
        final String id; String name = "", secret, account; boolean revoked, paid; long seen;
        Device(String id) { this.id = id; }
    }

    private StandIn() {
        for (JsonElement a : consoleData.getAsJsonArray("accounts")) accounts.add(a.getAsJsonObject().deepCopy());
    }

    /** Starts the stand-in on 127.0.0.1:443 (-Dstandin.port to change it). */
    public static StandIn start() throws Exception {
        StandIn s = new StandIn();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(DIR, "tls", "server.p12").toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // "TLS" = the first provider offering it (Conscrypt under Robolectric; a SunJSSE context breaks there).
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 443)), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.server.createContext("/", s);
        s.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); }

    /** Test-only: the purchase went through for this device (no route or setting can do this). */
    public synchronized void markPaid(String deviceId) { device(deviceId).paid = true; }

    /** Test-only: the console publishes a newer release (no route or setting can do this). */
    public synchronized void publishRelease(int versionCode, String versionName, boolean mandatory) {
        JsonObject r = consoleData.getAsJsonObject("release");
        r.addProperty("version_code", versionCode);
        r.addProperty("version_name", versionName);
        r.addProperty("mandatory", mandatory);
    }

    /** The code the email sign-in "sent" (it is printed, not mailed). */
    public synchronized String mailedCode(String email) { return mailed.get(email.toLowerCase(Locale.ROOT)); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stand-in] escuchando en https://127.0.0.1:" + Integer.getInteger("standin.port", 443));
        Thread.currentThread().join();
    }

    // ───── HTTP plumbing ─────

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static Reply fail(int code, String msg) { return json(code, obj("ok", false, "error", msg)); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String q = ex.getRequestURI().getRawQuery();
            Map<String, String> qs = new HashMap<>();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) qs.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = raw.trim().startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : new JsonObject();
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), qs, body, ex.getRequestHeaders());
            }
        } catch (Throwable t) {
            r = fail(500, String.valueOf(t));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(String m, String p, Map<String, String> q, JsonObject b, Headers h) throws IOException {
        if (p.startsWith("/api/")) return console(m, p, q, b, h);
        if (p.startsWith("/portal/") || p.startsWith("/epg/")) return portal(p, q, b, h);
        if (p.startsWith("/epgshare01/epg_ripper_")) return xmltv(p.substring(23).replace(".xml.gz", ""));
        if (p.startsWith("/hls/")) return hls(p.substring(5).split("/"));
        if (p.startsWith("/img/")) return png(p);
        if (p.equals("/meta/search")) return meta(q.getOrDefault("query", ""), "tv".equals(q.get("type")));
        if (p.equals("/dns-query")) return doh(q.getOrDefault("name", ""), q.getOrDefault("type", "A"));
        if (p.startsWith("/live/")) return text(403, "firma rechazada");   // live CDN: refuses every signed URL
        if (p.equals("/cuenta")) return webAccount(q.get("codigo"));
        return fail(404, "no encontrado");
    }

    // ───── console API (ApiClient) ─────

    private Device device(String id) { return devices.computeIfAbsent(id, Device::new); }

    private JsonObject account(String id) {
        for (JsonObject a : accounts) if (a.get("id").getAsString().equals(id)) return a;
        return null;
    }

    private String accountUrl() { return consoleData.get("account_url").getAsString(); }

    private Reply console(String m, String p, Map<String, String> q, JsonObject b, Headers h) {
        if (p.equals("/api/app/register")) return register(b);
        Device d = null;
        String auth = h.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            d = tokens.get(auth.substring(7));
            if (d == null) return fail(401, "token no válido");
        }
        String id = q.containsKey("device_id") ? q.get("device_id") : str(b, "device_id");
        if (d == null && id.isEmpty()) return fail(400, "falta device_id");
        if (d == null) d = device(id);
        d.seen = System.currentTimeMillis();
        String owner = d.account != null ? "acc:" + d.account : "dev:" + d.id;
        String[] seg = p.split("/");   // "", api, app, name, [id], [action]
        String name = seg.length > 3 ? seg[3] : "";
        switch (m + " " + name) {
            case "GET config": return json(200, consoleData.getAsJsonObject("config"));
            case "GET subscription": return json(200, subscription(d));
            case "POST auto-link": {
                String tv = d.id.replace("-", "");
                tv = tv.substring(0, Math.min(6, tv.length())).toUpperCase(Locale.US);
                for (JsonObject a : accounts)
                    if (a.getAsJsonArray("tv_codes").contains(new JsonPrimitive(tv))) link(d, a, str(b, "secret"));
                return json(200, obj("ok", true, "linked", d.account != null));
            }
            case "POST link": {
                for (JsonObject a : accounts)
                    if (a.get("link_code").getAsString().equals(str(b, "code"))) {
                        link(d, a, str(b, "secret"));
                        return json(200, obj("ok", true, "account_url", accountUrl()));
                    }
                return fail(404, "Código no válido");
            }
            case "POST activation": {
                String code = sixDigits();
                activations.put(code, obj("device_id", d.id, "created", System.currentTimeMillis()));
                return json(200, obj("ok", true, "code", code, "url", accountUrl() + "?codigo=" + code, "expires_in", 600));
            }
            case "GET activation": {
                JsonObject s = activations.get(seg.length > 5 ? seg[5] : "");
                if (s == null) return fail(404, "sesión desconocida");
                if (s.has("linked")) return json(200, obj("ok", true, "linked", true, "status", "linked",
                        "trial_days", 0, "account_url", accountUrl()));
                boolean expired = System.currentTimeMillis() - s.get("created").getAsLong() > 600_000L;
                return json(200, obj("ok", true, "linked", false, "status", expired ? "expired" : "pending"));
            }
            case "POST onboarding": return onboarding(d, seg.length > 4 ? seg[4] : "", b);
            case "GET devices": {
                JsonArray list = new JsonArray();
                for (Device o : devices.values())
                    if (o == d || (d.account != null && d.account.equals(o.account)))
                        list.add(obj("id", o.id, "name", o.name, "current", o == d, "last_seen_at", iso(o.seen)));
                return json(200, obj("ok", true, "devices", list));
            }
            case "POST devices": {
                Device t = devices.get(seg.length > 4 ? seg[4] : "");
                if (t == null || (t != d && (d.account == null || !d.account.equals(t.account)))) return fail(404, "dispositivo desconocido");
                t.account = null;
                t.revoked = true;
                tokens.values().removeIf(x -> x == t);
                return json(200, obj("ok", true));
            }
            case "POST profiles": {
                String pid = "p" + (profiles.size() + 1);
                JsonObject pf = obj("id", pid, "name", str(b, "name"), "is_kids", b.has("is_kids") && b.get("is_kids").getAsBoolean(), "owner", owner);
                profiles.put(pid, pf);
                return json(200, public_(pf));
            }
            case "PATCH profiles": case "DELETE profiles": {
                JsonObject pf = profiles.get(seg.length > 4 ? seg[4] : "");
                if (pf == null || !owner.equals(str(pf, "owner")) || pf.has("deleted")) return fail(404, "perfil desconocido");
                if (m.equals("DELETE")) pf.addProperty("deleted", true);
                else pf.addProperty("name", str(b, "name"));
                return json(200, obj("ok", true, "id", str(pf, "id"), "name", str(pf, "name")));
            }
            case "POST progress": case "POST favorites": case "DELETE favorites": {
                JsonObject pf = profiles.get(str(b, "profile_id"));
                if (pf == null || !owner.equals(str(pf, "owner"))) return fail(404, "perfil desconocido");
                JsonObject row = b.deepCopy();
                row.remove("device_id");
                row.addProperty("updated_ms", System.currentTimeMillis());
                String key = str(b, "profile_id") + "|" + str(b, "content_id");
                if (name.equals("progress")) progress.put(key, row);
                else {
                    row.addProperty("deleted", m.equals("DELETE"));
                    favorites.put(key, row);
                }
                return json(200, obj("ok", true));
            }
            case "POST events": return json(200, obj("ok", true));
            case "GET sync": return json(200, sync(owner, q.get("since"), q.get("profile_id")));
            case "GET latest": return json(200, consoleData.getAsJsonObject("release"));
            case "GET notifications": return json(200, obj("ok", true, "notifications", consoleData.getAsJsonArray("notifications")));
            default: return fail(404, "ruta desconocida");
        }
    }

    private Reply register(JsonObject b) {
        String id = str(b, "device_id"), secret = str(b, "secret");
        if (id.isEmpty() || secret.length() < 32) return fail(400, "registro incompleto");
        Device d = device(id);
        // A revoked TV, or one that comes back with another secret (a reinstall), must be linked again.
        if (d.revoked || (d.secret != null && !d.secret.equals(secret))) return fail(409, "device_link_required");
        d.secret = secret;
        d.name = str(b, "device_name");
        d.seen = System.currentTimeMillis();
        String token = hex(24);
        tokens.put(token, d);
        return json(200, obj("token", token, "expires_in", 86400));
    }

    private void link(Device d, JsonObject acc, String secret) {
        d.account = acc.get("id").getAsString();
        d.revoked = false;
        // A link without a secret (activation, email) takes the next one the TV registers with.
        d.secret = secret.isEmpty() ? null : secret;
    }

    private JsonObject subscription(Device d) {
        JsonObject acc = d.account == null ? null : account(d.account);
        JsonObject s = obj("ok", true, "active", d.paid, "account_url", accountUrl());
        if (!d.paid) s.addProperty("reason", acc == null ? "sin_dispositivo" : "sin_suscripcion");
        else s.addProperty("expires_at", LocalDate.now().plusDays(30).toString());
        if (acc != null) {
            int used = 0;
            for (Device o : devices.values()) if (d.account.equals(o.account)) used++;
            s.addProperty("customer_name", str(acc, "name"));
            s.addProperty("customer_email", str(acc, "email"));
            s.addProperty("devices_allowed", acc.get("devices_allowed").getAsInt());
            s.addProperty("devices_used", used);
            if (d.paid && !str(acc, "plan").isEmpty()) s.add("plan", obj("name", str(acc, "plan")));
        }
        return s;
    }

    private Reply onboarding(Device d, String step, JsonObject b) {
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return json(400, obj("ok", false, "error", obj("message", "Correo no válido")));
        JsonObject acc = null;
        for (JsonObject a : accounts) if (email.equals(str(a, "email"))) acc = a;
        if (step.equals("start")) {
            String code = sixDigits();
            mailed.put(email, code);
            System.out.println("[stand-in] correo para " + email + ": tu código de TvGo es " + code);
            return json(200, obj("ok", true, "exists", acc != null, "account_url", accountUrl()));
        }
        if (!str(b, "code").equals(mailed.get(email))) return json(400, obj("ok", false, "error", obj("message", "Código incorrecto")));
        mailed.remove(email);
        if (acc == null) {
            acc = obj("id", "a" + (accounts.size() + 1), "email", email, "name", email.substring(0, email.indexOf('@')),
                    "plan", "", "devices_allowed", 2, "link_code", sixDigits(), "tv_codes", new JsonArray());
            accounts.add(acc);
        }
        link(d, acc, "");
        return json(200, obj("ok", true, "trial_days", 0, "account_url", accountUrl()));
    }

    private JsonObject sync(String owner, String since, String profileId) {
        long from = 0;
        try { if (since != null) from = Instant.parse(since).toEpochMilli(); } catch (Exception ignored) { }
        JsonArray pfs = new JsonArray(), prog = new JsonArray(), favs = new JsonArray();
        for (JsonObject pf : profiles.values()) if (owner.equals(str(pf, "owner")) && !pf.has("deleted")) pfs.add(public_(pf));
        for (int pass = 0; pass < 2; pass++) {
            for (JsonObject row : (pass == 0 ? progress : favorites).values()) {
                JsonObject pf = profiles.get(str(row, "profile_id"));
                if (pf == null || !owner.equals(str(pf, "owner")) || row.get("updated_ms").getAsLong() <= from) continue;
                if (profileId != null && !profileId.equals(str(row, "profile_id"))) continue;
                JsonObject out = row.deepCopy();
                out.addProperty("updated_at", iso(out.remove("updated_ms").getAsLong()));
                (pass == 0 ? prog : favs).add(out);
            }
        }
        return obj("ok", true, "synced_at", iso(System.currentTimeMillis()), "profiles", pfs, "progress", prog, "favorites", favs);
    }

    private static JsonObject public_(JsonObject pf) {
        JsonObject o = pf.deepCopy();
        o.remove("owner");
        return o;
    }

    /** The customer's web page; with ?codigo= it confirms a TV's activation code for the first account. */
    private Reply webAccount(String code) {
        if (code == null) return text(200, "TvGo: cuenta de " + str(accounts.get(0), "name"));
        JsonObject s = activations.get(code);
        if (s == null || s.has("linked")) return text(404, "Código desconocido");
        s.addProperty("linked", true);
        link(device(str(s, "device_id")), accounts.get(0), "");
        return text(200, "Televisor vinculado a la cuenta de " + str(accounts.get(0), "name"));
    }

    // ───── IPTV portal (PortalClient) ─────

    private Reply portal(String p, Map<String, String> q, JsonObject b, Headers h) {
        if (p.equals("/portal/login")) return portalLogin(b);
        String auth = h.getFirst("Authorization");
        JsonObject s = auth == null ? null : portalSessions.get(auth.replace("Bearer ", ""));
        if (s == null) return fail(401, "sesión no válida");
        JsonObject user = portalUser(str(s, "auth"));
        JsonArray out = new JsonArray();
        switch (p) {
            case "/portal/heartbeat":
                return json(200, obj("heartBeatMin", portalData.get("heartBeatMin").getAsInt()));
            case "/portal/categories":
                for (JsonElement c : portalData.getAsJsonArray("categories")) out.add(c);
                return json(200, obj("categoryList", out));
            case "/portal/channels": {
                int cat = Integer.parseInt(q.getOrDefault("category", "0"));
                boolean all = cat == 0 || cat == portalData.get("allCategory").getAsInt();
                for (JsonElement e : portalData.getAsJsonArray("channels")) {
                    JsonObject c = e.getAsJsonObject();
                    boolean in = all ? !c.has("restricted") : c.getAsJsonArray("cats").contains(new JsonPrimitive(cat));
                    if (in) out.add(channel(c));
                }
                return json(200, obj("channelList", out));
            }
            case "/portal/authinfo": {
                LocalDate until = LocalDate.parse(str(user, "validUntil"));
                long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), until));
                out.add(obj("userName", str(user, "userName"), "productName", str(user, "productName"), "invalidTime", until.toString()));
                return json(200, obj("authInfoList", out, "userIdentity", str(user, "userIdentity"),
                        "remainingDays", days, "tips", str(user, "tips")));
            }
            case "/portal/devices": {
                Map<String, JsonObject> byDevice = new LinkedHashMap<>();
                for (JsonObject o : portalSessions.values())
                    if (str(o, "auth").equals(str(s, "auth")))
                        byDevice.put(str(o, "deviceId"), obj("deviceId", str(o, "deviceId"), "deviceName", str(o, "deviceName"),
                                "lastLogin", iso(o.get("loginAt").getAsLong())));
                byDevice.values().forEach(out::add);
                return json(200, obj("deviceList", out));
            }
            case "/epg/programs": {
                JsonObject c = channelByCode(q.getOrDefault("code", ""));
                if (c == null) return fail(404, "canal desconocido");
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                for (Object[] pr : schedule(c))
                    out.add(obj("programName", pr[2], "startTime", f.format(new Date((Long) pr[0])), "endTime", f.format(new Date((Long) pr[1]))));
                return json(200, obj("programList", out));
            }
            case "/portal/vod/columns":
                for (JsonElement c : vod.getAsJsonArray("columns")) out.add(c);
                return json(200, obj("columnList", out));
            case "/portal/vod/rows":
                for (JsonElement e : vod.getAsJsonArray("rows"))
                    if (str(e.getAsJsonObject(), "column").equals(q.get("column")))
                        out.add(obj("id", e.getAsJsonObject().get("id"), "name", str(e.getAsJsonObject(), "name")));
                return json(200, obj("rowList", out));
            case "/portal/vod/shelf": {
                JsonArray items = null;
                for (JsonElement e : vod.getAsJsonArray("rows"))
                    if (str(e.getAsJsonObject(), "id").equals(q.get("row"))) items = e.getAsJsonObject().getAsJsonArray("items");
                if (items == null) return fail(404, "fila desconocida");
                int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "60")));
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
                for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) out.add(asset(assetByCode(items.get(i).getAsString())));
                return json(200, obj("assetList", out, "assetListTotalSize", items.size()));
            }
            case "/portal/vod/search": {
                String needle = norm(q.getOrDefault("q", ""));
                for (String type : new String[] {"movie", "teleplay", "anime"}) {
                    JsonArray items = new JsonArray();
                    for (JsonElement e : vod.getAsJsonArray("assets")) {
                        JsonObject a = e.getAsJsonObject();
                        if (!needle.isEmpty() && type.equals(str(a, "programType")) && norm(str(a, "name")).contains(needle)) items.add(asset(a));
                    }
                    if (items.size() > 0) out.add(obj("programType", type, "itemList", items));
                }
                return json(200, obj("groupList", out));
            }
            case "/portal/vod/detail": {
                JsonObject a = assetByCode(q.getOrDefault("code", ""));
                if (a == null) return fail(404, "contenido desconocido");
                JsonObject d = asset(a);
                JsonArray eps = new JsonArray(), seasons = new JsonArray();
                JsonArray names = a.has("episodes") ? a.getAsJsonArray("episodes") : new JsonArray();
                for (int i = 0; i < names.size(); i++) {
                    String ep = str(a, "contentId") + "-e" + (i + 1);
                    eps.add(obj("contentId", ep, "name", names.get(i).getAsString(), "seriesNumber", i + 1, "playUrl", playUrl(ep)));
                }
                // A season plays from its first episode.
                d.addProperty("playUrl", playUrl(names.size() > 0 ? str(a, "contentId") + "-e1" : str(a, "contentId")));
                for (JsonElement e : vod.getAsJsonArray("assets")) {
                    JsonObject o = e.getAsJsonObject();
                    if (a.has("series") && str(a, "series").equals(str(o, "series")))
                        seasons.add(obj("contentId", str(o, "contentId"), "seasonNumber", o.get("seasonNumber")));
                }
                d.add("simpleProgramList", eps);
                d.add("sameSeasonSeriesList", seasons);
                return json(200, d);
            }
            default: return fail(404, "ruta desconocida");
        }
    }

    private JsonObject portalUser(String auth) {
        for (JsonElement u : portalData.getAsJsonArray("users"))
            if (str(u.getAsJsonObject(), "auth").equals(auth)) return u.getAsJsonObject();
        return null;
    }

    private Reply portalLogin(JsonObject b) {
        String auth = str(b, "auth").trim();
        // A signature is "<user>:<32 hex digits>"; anything else is malformed.
        if (!auth.matches("[A-Za-z0-9_.-]{3,32}:[0-9a-f]{32}")) return json(400, obj("error", "firma mal formada"));
        if (portalUser(auth) == null) return json(403, obj("error", "firma no reconocida"));
        String session = hex(16);
        portalSessions.put(session, obj("auth", auth, "deviceId", str(b, "deviceId"), "deviceName", str(b, "deviceName"),
                "loginAt", System.currentTimeMillis()));
        return json(200, obj("session", session, "heartBeatMin", portalData.get("heartBeatMin").getAsInt(),
                "userIdentity", str(portalUser(auth), "userIdentity")));
    }

    private JsonObject channel(JsonObject c) {
        JsonObject o = obj("code", str(c, "code"), "name", str(c, "name"), "description", str(c, "description"),
                "channelNo", c.get("channelNo"), "logo", base + "/img/l/" + str(c, "code") + ".png",
                "license", "", "alts", new JsonArray(), "epgCode", "");   // no licence is ever issued
        if (c.has("restricted")) o.addProperty("restricted", str(c, "restricted"));
        return o;
    }

    private JsonObject channelByCode(String code) {
        for (JsonElement e : portalData.getAsJsonArray("channels"))
            if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject assetByCode(String code) {
        for (JsonElement e : vod.getAsJsonArray("assets"))
            if (str(e.getAsJsonObject(), "contentId").equals(code)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject asset(JsonObject a) {
        JsonObject o = a.deepCopy();
        for (String k : new String[] {"minutes", "episodes", "series"}) o.remove(k);
        if (a.has("episodes")) o.addProperty("volumnCount", a.getAsJsonArray("episodes").size());
        o.addProperty("poster", base + "/img/p/" + str(a, "contentId") + ".png");
        o.addProperty("backdrop", base + "/img/b/" + str(a, "contentId") + ".png");
        return o;
    }

    private String playUrl(String contentId) { return base + "/hls/vod/" + contentId + "/index.m3u8"; }

    /** The channel's programmes from 3 h before to 12 h after now: fixed slots cycling its shows. */
    private static List<Object[]> schedule(JsonObject c) {
        long slot = (c.has("slot") ? c.get("slot").getAsInt() : 60) * 60_000L, now = System.currentTimeMillis();
        JsonArray shows = c.getAsJsonArray("shows");
        List<Object[]> out = new ArrayList<>();
        for (long k = Math.floorDiv(now - 3 * 3600_000L, slot); k * slot < now + 12 * 3600_000L; k++)
            out.add(new Object[] {k * slot, (k + 1) * slot, shows.get((int) Math.floorMod(k, (long) shows.size())).getAsString()});
        return out;
    }

    // ───── XMLTV feeds (EpgClient) ─────

    private Reply xmltv(String feed) throws IOException {
        if (!Arrays.asList(FEEDS).contains(feed)) return fail(404, "feed desconocido");
        // The real epgshare01 feeds carry actual listings. This stub only writes channels from the
        // data whose feed field matches, and fills each channel's programmes from schedule. That
        // means its shows repeat in fixed slots, and every programme's desc is just the channel's
        // description.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"tvgo-stand-in\">\n");
        List<JsonObject> chans = new ArrayList<>();
        for (JsonElement e : portalData.getAsJsonArray("channels"))
            if (feed.equals(str(e.getAsJsonObject(), "feed"))) chans.add(e.getAsJsonObject());
        for (JsonObject c : chans)   // every channel before the programmes
            x.append("<channel id=\"").append(str(c, "code")).append('.').append(feed.toLowerCase(Locale.ROOT))
                    .append("\"><display-name>").append(esc(str(c, "name"))).append("</display-name></channel>\n");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        for (JsonObject c : chans)
            for (Object[] pr : schedule(c))
                x.append("<programme start=\"").append(f.format(new Date((Long) pr[0]))).append("\" stop=\"")
                        .append(f.format(new Date((Long) pr[1]))).append("\" channel=\"").append(str(c, "code")).append('.')
                        .append(feed.toLowerCase(Locale.ROOT)).append("\"><title>").append(esc((String) pr[2]))
                        .append("</title><desc>").append(esc(str(c, "description"))).append("</desc></programme>\n");
        x.append("</tv>\n");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bo)) { gz.write(x.toString().getBytes(StandardCharsets.UTF_8)); }
        return new Reply(200, "application/gzip", bo.toByteArray());
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ───── streams, art, metadata, DoH ─────

    /**
     * vod/&lt;contentId or episode id&gt;/index.m3u8: master list of the data's qualities, each a whole
     * list (&lt;q&gt;.m3u8) of 10 s &lt;q&gt;-n.ts segments; radio/&lt;id&gt;/index.m3u8: live list of 6 s n.aac.
     */
    private Reply hls(String[] s) {
        if (s.length != 3) return fail(404, "stream desconocido");
        boolean radio = s[0].equals("radio");
        int minutes = 0;
        if (radio) {
            for (JsonElement e : data.getAsJsonArray("radio")) if (str(e.getAsJsonObject(), "id").equals(s[1])) minutes = -1;
        } else if (s[0].equals("vod")) {
            JsonObject a = assetByCode(s[1].replaceAll("-e\\d+$", ""));
            if (a != null) minutes = a.get("minutes").getAsInt();
        }
        if (minutes == 0) return fail(404, "stream desconocido");
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        JsonArray qualities = data.getAsJsonArray("vodQualities");
        if (s[2].equals("index.m3u8") && radio) {
            long seq = System.currentTimeMillis() / 6000;
            m.append("#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (long i = seq; i < seq + 3; i++) m.append("#EXTINF:6.0,\n").append(i).append(".aac\n");
            return new Reply(200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (s[2].equals("index.m3u8")) {
            for (JsonElement e : qualities)
                m.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(str(e.getAsJsonObject(), "bandwidth")).append(",RESOLUTION=")
                        .append(str(e.getAsJsonObject(), "resolution")).append('\n').append(str(e.getAsJsonObject(), "name")).append(".m3u8\n");
            return new Reply(200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
        }
        String q = s[2].replaceAll("(-\\d+\\.ts|\\.m3u8)$", "");
        boolean known = false;
        for (JsonElement e : qualities) known |= str(e.getAsJsonObject(), "name").equals(q);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (radio && s[2].endsWith(".aac")) {
            // ADTS frames (AAC LC, 44.1 kHz, mono), 6 s worth, each carrying a silent frame.
            byte[] silent = {0x01, 0x40, 0x20, 0x07};
            int len = 7 + silent.length;
            for (int i = 0; i < 259; i++) {
                o.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (len >> 11)), (byte) (len >> 3),
                        (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
                o.write(silent, 0, silent.length);
            }
            return new Reply(200, "audio/aac", o.toByteArray());
        }
        if (radio || !known) return fail(404, "segmento desconocido");
        if (s[2].endsWith(".m3u8")) {
            m.append("#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < minutes * 6; i++) m.append("#EXTINF:10.0,\n").append(q).append('-').append(i).append(".ts\n");
            m.append("#EXT-X-ENDLIST\n");
            return new Reply(200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
        }
        // MPEG-TS null packets (PID 0x1FFF): a valid, empty transport stream.
        for (int i = 0; i < 8; i++) {
            byte[] pk = new byte[188];
            pk[0] = 0x47; pk[1] = 0x1F; pk[2] = (byte) 0xFF; pk[3] = 0x10;
            o.write(pk, 0, pk.length);
        }
        return new Reply(200, "video/mp2t", o.toByteArray());
    }

    /** Placeholder art: one solid colour per id; p = poster 2:3, b = backdrop 16:9, l = logo 1:1. */
    private Reply png(String p) throws IOException {
        String[] s = p.split("/");
        if (s.length != 4 || !s[3].endsWith(".png")) return fail(404, "imagen desconocida");
        int w = s[2].equals("b") ? 320 : s[2].equals("l") ? 96 : 120, h = s[2].equals("b") ? 180 : s[2].equals("l") ? 96 : 180;
        int c = s[3].hashCode();
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {   // darkish colours, so light text on them stays readable
            row[1 + x * 3] = (byte) (40 + (c & 0x7F)); row[2 + x * 3] = (byte) (40 + ((c >> 8) & 0x7F)); row[3 + x * 3] = (byte) (40 + ((c >> 16) & 0x7F));
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) raw.write(row, 0, row.length);
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        byte[] buf = new byte[65536];
        int n = z.deflate(buf);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", Arrays.copyOf(buf, n));
        chunk(o, "IEND", new byte[0]);
        return new Reply(200, "image/png", o.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] d) throws IOException {
        o.write(new byte[] {(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        o.write(t);
        o.write(d);
        long v = crc.getValue();
        o.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** Title lookup in the metadata list: same normalised title first, then one containing the other. */
    private Reply meta(String query, boolean series) {
        String k = norm(query);
        JsonObject best = null;
        for (JsonElement e : data.getAsJsonArray("metadata")) {
            JsonObject m = e.getAsJsonObject();
            String t = norm(str(m, "title"));
            if (k.isEmpty() || !str(m, "type").equals(series ? "tv" : "movie")) continue;
            if (t.equals(k)) { best = m; break; }
            if (best == null && (t.contains(k) || k.contains(t))) best = m;
        }
        JsonArray out = new JsonArray();
        if (best != null) {
            JsonObject r = best.deepCopy();
            String id = "meta" + Integer.toHexString(str(best, "title").hashCode());
            r.addProperty("backdrop", base + "/img/b/" + id + ".png");
            r.addProperty("poster", base + "/img/p/" + id + ".png");
            out.add(r);
        }
        return json(200, obj("results", out));
    }

    private Reply doh(String name, String type) {
        String host = name.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        JsonObject hosts = data.getAsJsonObject("hosts");
        if (!hosts.has(host)) return new Reply(200, "application/dns-json", obj("Status", 3).toString().getBytes(StandardCharsets.UTF_8));
        JsonArray answer = new JsonArray();
        // A public DoH JSON resolver answers AAAA and other record types with their own records
        // and the zone's TTL. This stub answers only type A (or 1), always with the address from
        // the hosts table and a fixed TTL of 300. For any other type it gives Status 0 with an
        // empty Answer.
        if (type.equalsIgnoreCase("A") || type.equals("1")) answer.add(obj("name", host, "type", 1, "TTL", 300, "data", str(hosts, host)));
        return new Reply(200, "application/dns-json", obj("Status", 0, "Answer", answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    // ───── helpers ─────

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    private String sixDigits() { return String.format(Locale.US, "%06d", rnd.nextInt(1_000_000)); }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    private static String read(String name) {
        try { return new String(Files.readAllBytes(Paths.get(DIR, name)), StandardCharsets.UTF_8); }
        catch (IOException e) { throw new IllegalStateException("stand-in data " + name, e); }
    }
}
