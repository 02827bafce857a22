/*
 * Runs a loopback HTTP server that serves one HLS playlist and proxies its segments, keeping
 * segment bytes both in memory and in files. setPlaylist rewrites each absolute URL line into a
 * /seg?u= link and records which URLs may be requested. handle answers /seg requests through
 * segment, which tries the memory map, then the disk file, then an upstream fetch, and stores a
 * fetched result in both caches. Any other path returns the stored playlist. The LocalProxy
 * monitor guards the memory byte count, the insertion order and the disk write counter, while
 * per-URL lock objects keep one load per URL in flight.
 */
package com.dalnolor.app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local HLS caching proxy on 127.0.0.1.
 *
 *   - Serves the playlist with absolute segment URLs rewritten to /seg?u=...
 *   - Keeps fetched segments in a bounded in-memory cache and a bounded
 *     on-disk cache in the given directory
 *   - Handles connections on a fixed-size daemon thread pool
 */
public final class LocalProxy {
    private static final String TAG = "TvGoProxy";

    /**
     * Cap on the summed length of cached segment arrays; evictMemoryCache drops the oldest entries
     * until the total is at or below it.
     */
    private static final long MEM_CACHE_BYTES    = 6L * 1024 * 1024;    // 6 MB
    /**
     * Cap on the summed size of seg_ files, checked only when pruneDiskCache runs, so the
     * directory can exceed it between prunes.
     */
    private static final long DISK_CACHE_BYTES   = 48L * 1024 * 1024;   // 48 MB
    /**
     * Entry cap for memCache, enforced together with MEM_CACHE_BYTES: exceeding either limit
     * triggers eviction.
     */
    private static final int  CACHE_LIMIT        = 24;        // hard RAM-count cap
    /**
     * File-count cap applied by pruneDiskCache alongside DISK_CACHE_BYTES.
     */
    private static final int  DISK_LIMIT         = 64;        // disk segment count cap
    /**
     * At most this many connections are handled at once; further accepted sockets wait in the
     * executor's queue.
     */
    private static final int  POOL_SIZE          = 8;         // connection handler pool

    /**
     * Called for every upstream fetch attempt, including each retry on another resolved address; a
     * null map adds no headers.
     */
    public interface HeaderFactory { Map<String, String> create(); }

    private final ServerSocket server;
    /**
     * Cleared by shutdown; the accept loop and the prefetch thread poll it to stop.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Segment bytes keyed by upstream URL; segment reads it without the monitor, but all writes
     * and eviction go through synchronized methods.
     */
    private final ConcurrentHashMap<String, byte[]> memCache = new ConcurrentHashMap<>();
    /**
     * Insertion order of memCache keys, oldest first; a plain ArrayList, so it is only touched
     * under the LocalProxy monitor.
     */
    private final List<String> memOrder = new ArrayList<>();
    /**
     * One lock object per URL currently being loaded; segment removes the entry when its load
     * ends, so the map does not grow with every segment.
     */
    private final ConcurrentHashMap<String, Object> segLocks = new ConcurrentHashMap<>();
    private final String remotePlaylistUrl;
    private final HeaderFactory headerFactory;
    private final File cacheDir;

    /**
     * Daemon threads, so open connections never keep the process alive; newFixedThreadPool queues
     * tasks beyond POOL_SIZE without bound.
     */
    private final ExecutorService connPool = Executors.newFixedThreadPool(POOL_SIZE,
            r -> { Thread t = new Thread(r, "tvgo-proxy-conn"); t.setDaemon(true); return t; });

    /**
     * Rewritten playlist bytes; null until setPlaylist runs, and handle answers 503 while it is
     * null.
     */
    private volatile byte[] playlist;
    /**
     * URLs of the current and the previous playlist; /seg requests are served only for URLs in
     * either set, so segments listed just before a refresh stay reachable.
     */
    private volatile Set<String> listedUrls = Collections.emptySet();
    private volatile Set<String> prevListedUrls = Collections.emptySet();
    /**
     * Both counters are guarded by the LocalProxy monitor.
     */
    private long memBytes;
    private int diskWrites;
    /**
     * Static, so the verbose switch applies to every proxy instance at once.
     */
    private static volatile boolean VERBOSE = false;
    
    public static void setVerbose(boolean on) { VERBOSE = on; }
    private static void dlog(String m) { if (VERBOSE) Log.d(TAG, m); }

    public LocalProxy(String remotePlaylistUrl, HeaderFactory headerFactory, File cacheDir) throws IOException {
        this.remotePlaylistUrl = remotePlaylistUrl;
        this.headerFactory = headerFactory;
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // Sweep any stale disk cache left over from a previous run
        sweepDiskCache();
        // Port 0 lets the OS pick any free port, and port() reports the chosen one; backlog is 128
        // and the socket is bound to loopback, so only local clients can connect.
        this.server = new ServerSocket(0, 128, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs on its own daemon thread so the constructor returns as soon as the
        // socket is bound.
        Thread accept = new Thread(this::acceptLoop, "tvgo-proxy");
        accept.setDaemon(true);
        accept.start();
        Log.i(TAG, "listening on 127.0.0.1:" + server.getLocalPort() + " -> " + remotePlaylistUrl);
    }

    public int port() { return server.getLocalPort(); }
    /**
     * handle serves the playlist for any path that does not start with /seg, so this path is only
     * the name given to clients.
     */
    public String playlistUrl() { return "http://127.0.0.1:" + server.getLocalPort() + "/index.m3u8"; }

    public synchronized void setPlaylist(byte[] raw) {
        // Synchronized so concurrent calls swap the URL sets in pairs: prevListedUrls always
        // receives the set that was current just before.
        String s = new String(raw, StandardCharsets.UTF_8);
        byte[] rewritten = rewrite(s).getBytes(StandardCharsets.UTF_8);
        // The new URL set is published before the new playlist bytes, so a client that reads the
        // new playlist finds its segment URLs already allowed.
        this.prevListedUrls = this.listedUrls;
        this.listedUrls = collectSegmentUrls(s);
        this.playlist = rewritten;
        Log.i(TAG, "playlist set: " + raw.length + " raw -> " + rewritten.length + " rewritten");
        // Warm the cache with the first segments of the playlist.
        prefetchHead(s);
    }

    private void prefetchHead(String raw) {
        // Takes up to three absolute URL lines in playlist order; relative lines and tags are
        // never prefetched.
        List<String> urls = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String l = line.trim();
            if (l.startsWith("http://") || l.startsWith("https://")) {
                urls.add(l);
                if (urls.size() >= 3) break;
            }
        }
        if (urls.isEmpty()) return;
        // Runs on a daemon thread so setPlaylist returns without waiting on the network; a player
        // request for the same URL waits on segment's per-URL lock and then finds the bytes
        // cached.
        Thread t = new Thread(() -> {
            for (String u : urls) {
                // Checked between segments only; a fetch already under way runs to its end.
                if (!running.get()) return;
                try { segment(u); } catch (Throwable e) { dlog("prefetch failed for " + shortUrl(u)); }
            }
        }, "tvgo-prefetch");
        t.setDaemon(true);
        t.start();
    }


    /** Accepts connections and hands each one to the bounded connection pool. */
    private void acceptLoop() {
        while (running.get()) {
            final Socket s;
            // After shutdown closes the server socket, accept throws; the running check keeps that
            // expected failure out of the log and ends the loop.
            try { s = server.accept(); } catch (Throwable e) { if (running.get()) Log.d(TAG, "accept failed: " + e); continue; }
            // If the pool rejects the task, as after shutdownNow, the socket is closed here
            // because no handler will own it.
            try { connPool.execute(() -> handle(s)); } catch (Throwable e) { try { s.close(); } catch (Throwable ignored) {} }
        }
    }

    private void handle(Socket s) {
        try {
            // TCP_NODELAY sends the small header writes at once; the 20 s read timeout ends a
            // connection whose client stalls while sending its request.
            s.setTcpNoDelay(true);
            s.setSoTimeout(20000);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 8192);
            BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream(), 8192);
            String reqLine = readLine(in);
            if (reqLine == null || reqLine.isEmpty()) { s.close(); return; }
            String[] parts = reqLine.split(" ");
            // Request headers are read and discarded up to the blank line; readLine returns an
            // empty string for a bare CRLF, which ends this loop.
            String line; while ((line = readLine(in)) != null && !line.isEmpty()) {}
            // Takes the request target, e.g. "GET /seg?u=https%3A%2F%2Fh%2Fa.ts HTTP/1.1" gives
            // "/seg?u=https%3A%2F%2Fh%2Fa.ts"; a request line without a space falls back to "/".
            String path = parts.length > 1 ? parts[1] : "/";
            dlog("req " + reqLine);
            if (path.startsWith("/seg")) {
                int q = path.indexOf('?');
                String u = null;
                // Uses the first u= parameter and URL-decodes it back to the absolute upstream URL
                // that rewrite encoded.
                if (q >= 0) for (String pair : path.substring(q + 1).split("&")) if (pair.startsWith("u=")) { u = URLDecoder.decode(pair.substring(2), "UTF-8"); break; }
                if (u == null) { respond(out, 400, "text/plain", "missing u"); s.close(); return; }
                // Only URLs named in the current or previous playlist are fetched through /seg.
                if (!listedUrls.contains(u) && !prevListedUrls.contains(u)) { respond(out, 403, "text/plain", "segment not in playlist"); s.close(); return; }
                // segment can hold this pool thread for a whole upstream fetch, or while waiting
                // on another thread's fetch of the same URL.
                respond(out, 200, "video/MP2T", segment(u));
            } else {
                // The volatile is read once so the null check and the response use the same array
                // even if setPlaylist runs meanwhile.
                byte[] pl = this.playlist;
                if (pl == null) { dlog("playlist not primed"); respond(out, 503, "text/plain", "playlist not primed"); s.close(); return; }
                dlog("serving playlist " + pl.length + " bytes");
                respond(out, 200, "application/vnd.apple.mpegurl", pl);
            }
            s.close();
        } catch (Throwable t) {
            try { s.close(); } catch (Throwable ignored) {}
            Log.w(TAG, "conn failed: " + t);
        }
    }

    private byte[] fetch(String urlStr) throws IOException {
        // Tries the URL once per resolved address and returns the body of the first 200 response.
        URL u = new URL(urlStr);
        // Resolve the upstream host via DohResolver; fall back to the plain host name.
        String[] ips = DohResolver.resolve(u.getHost());
        // If resolution yields no addresses, the host name itself is passed to DohResolver.open as
        // the single candidate.
        String[] hosts = ips.length > 0 ? ips : new String[] { u.getHost() };
        IOException last = null;
        for (String ip : hosts) {
            HttpURLConnection c = null;
            try {
                c = DohResolver.open(u, ip);
                c.setRequestMethod("GET");
                c.setConnectTimeout(12000);
                c.setReadTimeout(20000);
                c.setInstanceFollowRedirects(true);
                // Headers are built afresh for each attempt by the caller-supplied factory.
                Map<String, String> hdrs = headerFactory.create();
                if (hdrs != null) for (Map.Entry<String, String> e : hdrs.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
                int code = c.getResponseCode();
                // Non-200 responses read the error stream so its body can be quoted in the
                // exception; a null stream fails at once.
                InputStream raw = (code == 200) ? c.getInputStream() : c.getErrorStream();
                if (raw == null) throw new IOException("HTTP " + code + " for " + urlStr);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = raw.read(buf)) > 0) bos.write(buf, 0, n);
                raw.close();
                if (code != 200) {
                    String body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                    // Up to 160 characters of the error body go into the message; this IOException
                    // is caught just below like any other, so the next address is still tried.
                    throw new IOException("HTTP " + code + " for " + urlStr + " :: " + body.substring(0, Math.min(160, body.length())));
                }
                return bos.toByteArray();
            } catch (IOException e) {
                // Only IOException moves on to the next address; any other exception propagates to
                // the caller at once.
                last = e; // try next resolved IP
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // When every address fails, the exception from the last attempt is rethrown.
        throw last != null ? last : new IOException("no route " + urlStr);
    }

    /** RAM + disk segment cache. A per-URL lock deduplicates parallel fetches of the same URL. */
    private byte[] segment(String url) throws IOException {
        // Fast path without any lock; a hit returns the array stored in memCache itself.
        byte[] cached = memCache.get(url);
        if (cached != null) { dlog("seg cache " + shortUrl(url)); return cached; }
        // Per-URL lock: only one thread fetches, others wait on the monitor and re-check memCache
        Object lock = segLocks.computeIfAbsent(url, k -> new Object());
        synchronized (lock) {
            try {
                // This re-check turns waiting callers into cache hits; it misses if putMem already
                // evicted the entry, e.g. a segment larger than MEM_CACHE_BYTES, and the caller
                // then reads the disk file.
                cached = memCache.get(url);
                if (cached != null) return cached;
                // The name is seg_ plus a 32-hex-digit digest of the URL; the seg_ prefix is what
                // sweepDiskCache and pruneDiskCache match.
                String fname = "seg_" + diskKey(url);
                File disk = new File(cacheDir, fname);
                // An empty file counts as absent, so the segment is fetched again.
                if (disk.exists() && disk.length() > 0) {
                    byte[] b = readFile(disk);
                    putMem(url, b);
                    dlog("seg disk " + shortUrl(url) + " " + b.length);
                    return b;
                }
                byte[] b = fetch(url);
                putMem(url, b);
                // The bytes are returned even if writing the file fails; a partly written file is
                // deleted so the length check above never reads it as complete.
                try (FileOutputStream fos = new FileOutputStream(disk)) {
                    fos.write(b);
                } catch (Throwable t) {
                    disk.delete();
                    dlog("disk cache skipped: " + t);
                }
                // Prune the disk cache on every 8th write
                boolean shouldPrune;
                // Counted under the LocalProxy monitor because writes for different URLs hold
                // different locks; e.g. the 8th, 16th and 24th writes each trigger a prune.
                synchronized (this) { diskWrites++; shouldPrune = (diskWrites % 8 == 0); }
                if (shouldPrune) pruneDiskCache();
                dlog("seg net  " + shortUrl(url) + " -> " + b.length + " bytes");
                return b;
            } finally {
                // remove(key, value) deletes the entry only if it still maps to this lock; it runs
                // before the monitor is released, so a later caller creates a new lock and
                // re-checks both caches.
                segLocks.remove(url, lock);
            }
        }
    }

    /** Clears the in-memory segment cache; the disk cache is kept. */
    public synchronized void trimMemory() {
        // Clearing map, order and counter together keeps memBytes equal to the sizes listed in
        // memOrder; segments are later reread from disk on demand.
        memCache.clear();
        memOrder.clear();
        memBytes = 0;
    }

    /** Current memory cache usage in bytes. */
    public synchronized long memCacheBytes() { return memBytes; }

    /**
     * Synchronized because memOrder and memBytes are not thread-safe on their own; the memCache
     * put itself is atomic.
     */
    private synchronized void putMem(String url, byte[] b) {
        byte[] old = memCache.put(url, b);
        // A new key goes to the end of memOrder; when a different array replaces an existing key,
        // its old size is subtracted and the key keeps its place in the eviction order.
        if (old == null) memOrder.add(url);
        else if (old != b) memBytes -= old.length;

        // Example: with 5 MB cached and a 2 MB segment added, nextBytes is 7 MB, over the 6 MB
        // cap, so oldest entries go until the total is 6 MB or less; one segment over 6 MB evicts
        // everything, itself last.
        long nextBytes = memBytes + b.length;
        memBytes = evictMemoryCache(memCache, memOrder, nextBytes, MEM_CACHE_BYTES, CACHE_LIMIT);
    }

    /**
     * Removes keys from the front of order while either the count or the byte limit is exceeded,
     * and returns the new total; a key already gone from cache leaves order but subtracts nothing.
     * Example: 25 keys under the byte cap with maxCount 24 drops only the first key. Callers must
     * hold the lock that guards order.
     */
    static long evictMemoryCache(ConcurrentHashMap<String, byte[]> cache, List<String> order,
                                 long totalBytes, long maxBytes, int maxCount) {
        while ((order.size() > maxCount || totalBytes > maxBytes) && !order.isEmpty()) {
            String oldest = order.remove(0);
            byte[] evicted = cache.remove(oldest);
            if (evicted != null) totalBytes -= evicted.length;
        }
        return Math.max(0, totalBytes);
    }

    private static byte[] readFile(File f) throws IOException {
        // The buffer is sized from the file length up front; the copy loop stops once read returns
        // 0 or -1.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private String rewrite(String raw) {
        StringBuilder sb = new StringBuilder();
        // Each line is tested trimmed but copied untrimmed unless rewritten; every output line,
        // the last included, ends with one '\n'.
        for (String line : raw.split("\n")) {
            String l = line.trim();
            // Only rewrite absolute URL lines; tags and already-rewritten lines pass through
            if ((l.startsWith("http://") || l.startsWith("https://")) && !l.contains("/seg?u=")) {
                sb.append("/seg?u=").append(enc(l)).append('\n');
            } else {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * If encoding throws, the URL is returned unencoded.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    /** Segment URLs that the served playlist points at through /seg?u=. */
    private static Set<String> collectSegmentUrls(String raw) {
        // Accepts both line forms so the set matches what handle decodes: lines already carrying
        // /seg? add their decoded u value, plain absolute lines add themselves.
        Set<String> urls = new HashSet<>();
        for (String line : raw.split("\n")) {
            String l = line.trim();
            int i = l.indexOf("/seg?");
            if (i >= 0) {
                // i + 5 skips the five characters of "/seg?"; only the first u= parameter counts,
                // and one that fails to decode is dropped.
                for (String pair : l.substring(i + 5).split("&")) if (pair.startsWith("u=")) {
                    try { urls.add(URLDecoder.decode(pair.substring(2), "UTF-8")); } catch (Exception ignored) {}
                    break;
                }
            } else if (l.startsWith("http://") || l.startsWith("https://")) {
                urls.add(l);
            }
        }
        return urls;
    }

    /** Short stable hex digest used as an on-disk cache filename. */
    private static String diskKey(String url) {
        try {
            // Only the first 16 of SHA-256's 32 digest bytes are used, two hex digits each, giving
            // a 32-character name.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                // Masking after the shift undoes sign extension: byte 0xA3 is -93, -93 >> 4 is -6,
                // and -6 & 0xF is 10, written as "a".
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            // Used if the digest cannot be computed: the hex form of String.hashCode, at most 8
            // digits.
            return Integer.toHexString(url.hashCode());
        }
    }

    private static String shortUrl(String url) {
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }

    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte, each byte becoming one char, until '\n'; a line longer than 8192
        // chars is returned cut short. Null is returned only at end of stream with nothing read,
        // so a blank line yields an empty string.
        StringBuilder sb = new StringBuilder(); int c; while ((c = in.read()) != -1) { if (c == '\n') return trimCR(sb.toString()); sb.append((char) c); if (sb.length() > 8192) break; }
        return sb.length() == 0 ? null : trimCR(sb.toString());
    }
    private static String trimCR(String s) { return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s; }
    /**
     * Writes a complete HTTP/1.1 response with Content-Length and Connection: close, so the client
     * reads exactly the body; Access-Control-Allow-Origin: * lets pages from any origin read it.
     */
    private static void respond(BufferedOutputStream out, int code, String mime, String body) throws IOException { byte[] b = body.getBytes(StandardCharsets.UTF_8); out.write(("HTTP/1.1 " + code + " OK\r\nContent-Type: " + mime + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\nAccess-Control-Allow-Origin: *\r\n\r\n").getBytes(StandardCharsets.UTF_8)); out.write(b); out.flush(); }
    /**
     * Same as above for a binary body, which is written as given.
     */
    private static void respond(BufferedOutputStream out, int code, String mime, byte[] b) throws IOException { out.write(("HTTP/1.1 " + code + " OK\r\nContent-Type: " + mime + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\nAccess-Control-Allow-Origin: *\r\n\r\n").getBytes(StandardCharsets.UTF_8)); out.write(b); out.flush(); }

    /** Stops the proxy, drops the RAM cache and deletes the disk cache in the background. */
    public void shutdown() {
        // running is cleared before the socket is closed so the accept loop treats the resulting
        // exception as its signal to stop.
        running.set(false);
        try { server.close(); } catch (Throwable ignored) {}
        // shutdownNow interrupts handlers in progress and drops queued connection tasks without
        // running them.
        connPool.shutdownNow();
        // Under the monitor, as in putMem and trimMemory: a pool thread may still be storing.
        synchronized (this) {
            memCache.clear();
            memOrder.clear();
            memBytes = 0;
        }
        segLocks.clear();

        // Disk cache cleanup runs on a background thread
        Thread sweep = new Thread(this::sweepDiskCache, "tvgo-proxy-sweep");
        sweep.setDaemon(true);
        sweep.start();
    }

    /** Deletes all cached segment files. */
    private void sweepDiskCache() {
        try {
            File[] files = cacheDir.listFiles();
            // listFiles returns null if the directory is missing or unreadable; then nothing is
            // deleted.
            if (files == null) return;
            // Only seg_ files are deleted, so other files in cacheDir are left alone; failed
            // deletions are ignored.
            for (File f : files) if (f.getName().startsWith("seg_")) {
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    /** Keeps at most DISK_LIMIT segments / DISK_CACHE_BYTES on disk, deleting the oldest first. */
    private synchronized void pruneDiskCache() {
        // Synchronized on the LocalProxy monitor, so putMem, trimMemory and memCacheBytes wait
        // while the directory is listed and files are deleted.
        try {
            File[] files = cacheDir.listFiles((dir, name) -> name.startsWith("seg_"));
            if (files == null || files.length == 0) return;

            long totalBytes = 0;
            for (File f : files) totalBytes += f.length();

            // Nothing is sorted or deleted while both limits hold.
            if (totalBytes <= DISK_CACHE_BYTES && files.length <= DISK_LIMIT) return;

            // Sort files by last modified (oldest first)
            Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

            int fileCount = files.length;
            // Example: 70 files of 0.5 MB total 35 MB, under the byte cap but 6 over DISK_LIMIT,
            // so the 6 oldest are deleted.
            for (File f : files) {
                if (totalBytes <= DISK_CACHE_BYTES && fileCount <= DISK_LIMIT) break;
                long fileSize = f.length();
                // A file whose delete fails leaves both totals unchanged, so the loop moves on to
                // the next-oldest file.
                if (f.delete()) {
                    totalBytes -= fileSize;
                    fileCount--;
                }
            }
            // Integer division, so a total under 1 MB logs as 0 MB.
            dlog("disk pruned to " + fileCount + " segs / " + (totalBytes / 1024 / 1024) + " MB");
        } catch (Throwable ignored) {}
    }
}
