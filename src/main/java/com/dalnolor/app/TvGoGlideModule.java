package com.dalnolor.app;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Config global de Glide: disk-cache interno acotado (48 MB, bajo getCacheDir()) y
 * memory cache acotado.
 */
public class TvGoGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        // Disables manifest module parsing; this AppGlideModule alone sets the config.
        return false;
    }

    /** Tope del disk-cache de imágenes. */
    public static final long DISK_CACHE_BYTES = 48L * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache under getCacheDir()/tvgo_glide, so trimDiskCache must use the same folder
        // name.
        builder.setDiskCache(
                new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(
                        context, "tvgo_glide", DISK_CACHE_BYTES));
        builder.setMemoryCache(
                new com.bumptech.glide.load.engine.cache.LruResourceCache(24L * 1024 * 1024));
    }

    /**
     * Recorta el directorio del disk-cache hasta capBytes, borrando primero los archivos
     * más viejos por fecha de modificación.
     */
    public static void trimDiskCache(Context c, long capBytes) {
        try {
            // Only the folder's direct entries are summed and deleted.
            java.io.File[] files = new java.io.File(c.getCacheDir(), "tvgo_glide").listFiles();
            if (files == null || files.length == 0) return;
            long total = 0;
            for (java.io.File f : files) total += f.length();
            if (total <= capBytes) return;
            // Oldest first by modification time, so the most recently written files survive.
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (java.io.File f : files) {
                if (total <= capBytes) break;
                long len = f.length();
                // Total drops only on a successful delete; files that fail stay counted, and the
                // loop just ends still over the cap.
                if (f.delete()) total -= len;
            }
        } catch (Throwable ignored) {
        }
    }
}
