/*
 * Sends each log line to logcat and, once init has set the target, appends it to app.log in the
 * app's files folder, rolling it to app.log.1 when it grows past MAX_BYTES. export joins both
 * parts into one file. init, write and export are synchronized on the class, so rotation, appends
 * and the export copy never interleave.
 */
package com.dalnolor.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registro de la app: va a logcat y, desde init, a un fichero acotado en files/ (app.log, y el
 * anterior en app.log.1 al pasar de MAX_BYTES) que "Exportar registro" copia fuera.
 */
public final class AppLog {
    private AppLog() {}

    /**
     * Size is checked before each append, so app.log can pass 128 KiB by one line before the next
     * write rolls it.
     */
    static final long MAX_BYTES = 128 * 1024;
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private static File file;

    public static synchronized void init(Context c) {
        file = new File(c.getApplicationContext().getFilesDir(), "app.log");
    }

    public static void i(String tag, String msg) { Log.i(tag, msg); write('I', tag, msg, null); }
    public static void w(String tag, String msg) { Log.w(tag, msg); write('W', tag, msg, null); }
    public static void w(String tag, String msg, Throwable t) { Log.w(tag, msg, t); write('W', tag, msg, t); }
    public static void e(String tag, String msg) { Log.e(tag, msg); write('E', tag, msg, null); }

    private static synchronized void write(char level, String tag, String msg, Throwable t) {
        // Before init the line goes only to logcat.
        if (file == null) return;
        StringBuilder sb = new StringBuilder(TS.format(new Date())).append(' ').append(level)
                .append('/').append(tag).append(": ").append(msg).append('\n');
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        // Rolling replaces any previous app.log.1, so at most two parts exist; the following
        // append creates a new app.log.
        if (file.length() > MAX_BYTES) {
            File old = new File(file.getPath() + ".1");
            old.delete();
            file.renameTo(old);
        }
        // A write failure is only reported to logcat and the line is lost.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("AppLog", "log write failed: " + e);
        }
    }

    /** Copia el registro a tvgo-log.txt (almacenamiento externo de la app si hay, si no files/);
     *  devuelve la ruta del fichero, o null si no se pudo escribir. */
    public static synchronized String export(Context c) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) dir = c.getFilesDir();
        File dst = new File(dir, "tvgo-log.txt");
        File cur = new File(c.getFilesDir(), "app.log");
        try (OutputStream out = new FileOutputStream(dst)) {
            // The older part is copied first so the export reads in time order; missing parts are
            // skipped.
            for (File f : new File[] { new File(cur.getPath() + ".1"), cur }) {
                if (!f.exists()) continue;
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            // The path is returned even when neither part existed, leaving an empty export.
            return dst.getAbsolutePath();
        } catch (IOException e) {
            Log.w("AppLog", "log export failed: " + e);
            return null;
        }
    }
}
