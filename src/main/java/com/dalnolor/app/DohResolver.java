package com.dalnolor.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * DNS sobre HTTPS para los hosts de streaming (RFC 8484, forma JSON: {@code ?name=host&type=A}),
 * con caché por TTL. El resolvedor es el ajuste {@code R.string.doh_url} (lo fija PlayerEngine);
 * vacío o caído = sin respuesta, y el llamador usa el nombre tal cual.
 */
public final class DohResolver {
    private DohResolver() {}

    private static final String[] NONE = new String[0];
    private static volatile String server = "";
    /**
     * Each value holds {String[] ips, Long expiry in epoch ms}.
     */
    private static final Map<String, Object[]> cache = new ConcurrentHashMap<>(); // host → {ips, hasta}

    /**
     * Null becomes "", which turns resolution off.
     */
    static void setServer(String url) { server = url == null ? "" : url.trim(); }

    /** IPs (v4) del host; nunca null. Vacío = usar el nombre del host. */
    public static String[] resolve(String host) {
        String srv = server;
        // IP literals, empty hosts and an unset server return empty without going to the network.
        if (host == null || host.isEmpty() || srv.isEmpty() || isIp(host)) return NONE;
        Object[] hit = cache.get(host);
        long now = System.currentTimeMillis();
        // Returns a clone so callers cannot change the cached array.
        if (hit != null && (Long) hit[1] > now) return ((String[]) hit[0]).clone();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(srv + (srv.contains("?") ? "&" : "?") + "name="
                    + URLEncoder.encode(host, "UTF-8") + "&type=A").openConnection();
            c.setRequestProperty("Accept", "application/dns-json");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            // Failed replies are not cached, so the next call asks again.
            if (c.getResponseCode() != 200) return NONE;
            JSONObject o = new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
            // A missing Status counts as 2, and any non-zero Status means no answers.
            JSONArray ans = o.optInt("Status", 2) == 0 ? o.optJSONArray("Answer") : null;
            if (ans == null) return NONE;
            List<String> ips = new ArrayList<>();
            // The cache time is the smallest record TTL, clamped to 30–3600 s, and a record
            // without TTL counts as 300. TTLs of 20 and 600 give 30 s.
            long ttl = 3600;
            for (int i = 0; i < ans.length(); i++) {
                JSONObject a = ans.optJSONObject(i);
                // Solo registros A (type 1); los CNAME intermedios se saltan.
                if (a == null || a.optInt("type") != 1 || !isIp(a.optString("data"))) continue;
                ips.add(a.optString("data"));
                ttl = Math.min(ttl, Math.max(30, a.optLong("TTL", 300)));
            }
            String[] out = ips.toArray(NONE);
            // Empty results are not cached, so every call queries again.
            if (out.length > 0) cache.put(host, new Object[] { out, now + ttl * 1000L });
            return out.clone();
        } catch (Throwable t) {
            // Never throws; any error is logged and gives an empty result.
            AppLog.w("TvGoDoh", "resolve " + host + " failed: " + t);
            return NONE;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Conexión a {@code url} a través de {@code ip}: el Host de la petición, el SNI y la
     * verificación del certificado siguen siendo los del nombre del URL. Con ip == host es una
     * conexión normal.
     */
    public static HttpURLConnection open(URL url, String ip) throws IOException {
        final String host = url.getHost();
        if (ip == null || ip.isEmpty() || ip.equalsIgnoreCase(host)) return (HttpURLConnection) url.openConnection();
        // IPv6 literals are bracketed. The protocol, port, path and query are kept.
        URL direct = new URL(url.getProtocol(), ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip, url.getPort(), url.getFile());
        HttpURLConnection c = (HttpURLConnection) direct.openConnection();
        // The Host header carries the port only when the URL had an explicit one.
        c.setRequestProperty("Host", url.getPort() < 0 ? host : host + ":" + url.getPort());
        if (c instanceof HttpsURLConnection) {
            HttpsURLConnection s = (HttpsURLConnection) c;
            // Wraps the factory the connection already had.
            s.setSSLSocketFactory(new SniFactory(s.getSSLSocketFactory(), host));
            // El socket ya verifica el certificado contra el host (identificación HTTPS).
            s.setHostnameVerifier((h, session) -> true);
        }
        return c;
    }

    private static boolean isIp(String s) {
        // Checks shape only: four groups of 1–3 digits, or a string with a colon that holds only
        // hex digits, colons, dots and brackets.
        return s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.\\[\\]]+"));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /**
     * Capa TLS sobre el socket abierto a la IP, con el nombre real como SNI y como identidad a
     * verificar. Sin sockets sin conectar: HttpsURLConnection abre el socket plano y pide la capa.
     */
    private static final class SniFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;
        private final String host;

        SniFactory(SSLSocketFactory base, String host) { this.base = base; this.host = host; }

        @Override public Socket createSocket(Socket s, String ignored, int port, boolean autoClose) throws IOException {
            // Passes the URL's host rather than the socket's address, so both SNI and the
            // certificate check use the name.
            SSLSocket ssl = (SSLSocket) base.createSocket(s, host, port, autoClose);
            SSLParameters p = ssl.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(p);
            return ssl;
        }
        @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        /**
         * These overloads open a plain socket and then layer TLS on it through the method above.
         */
        @Override public Socket createSocket(String h, int p) throws IOException { return createSocket(new Socket(h, p), h, p, true); }
        @Override public Socket createSocket(String h, int p, java.net.InetAddress la, int lp) throws IOException { return createSocket(new Socket(h, p, la, lp), h, p, true); }
        @Override public Socket createSocket(java.net.InetAddress a, int p) throws IOException { return createSocket(new Socket(a, p), a.getHostAddress(), p, true); }
        @Override public Socket createSocket(java.net.InetAddress a, int p, java.net.InetAddress la, int lp) throws IOException { return createSocket(new Socket(a, p, la, lp), a.getHostAddress(), p, true); }
    }
}
