package com.dalnolor.app;

import android.os.Handler;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Arranque diferido del motor: lo que no hace falta para pintar la primera pantalla (motor,
 * trabajo de arranque de MainActivity, refresco EPG periódico) corre después del primer frame.
 * Con features.defer_engine_boot = false en la config de la consola, el motor arranca ya.
 * Antes de reproducir, ensureBooted lo arranca si aún no lo estaba.
 */
final class EngineController {
    static final String EPG_WORK = "epg_refresh";

    private final MainActivity activity;
    private final PlayerEngine engine;
    private final Handler handler;
    private final Runnable onDeferred, onProgress;
    private boolean booted;
    private Runnable pending;

    EngineController(MainActivity activity, PlayerEngine engine, Handler handler, Runnable onDeferred, Runnable onProgress) {
        this.activity = activity;
        this.engine = engine;
        this.handler = handler;
        this.onDeferred = onDeferred;
        this.onProgress = onProgress;
    }

    /** Programa el trabajo diferido tras el primer frame (o arranca ya, si la consola lo pide). */
    void scheduleDeferred() {
        // When the console turns deferral off, the engine boots here. The later
        // ensureBooted("deferred") call then returns at once.
        if (!ApiClient.get(activity).deferEngineBoot()) ensureBooted("start");
        // pending marks the latest scheduled run. A second call replaces it and cancel() clears
        // it, so an older run never starts.
        Runnable work = pending = () -> {
            pending = null;
            onProgress.run();
            ensureBooted("deferred");
            onDeferred.run();
            scheduleEpgRefresh();
        };
        // El post de la vista corre en el primer recorrido de layout; el del handler, tras el dibujo.
        activity.getWindow().getDecorView().post(() -> { if (pending == work) handler.post(work); });
    }

    void ensureBooted(String reason) {
        // booted is set before boot(), so a repeated or re-entrant call never boots twice, even if
        // boot() throws.
        if (booted) return;
        booted = true;
        AppLog.i("Motor", "arranque: " + reason);
        engine.boot();
    }

    void cancel() {
        // Only the handler run can be removed. A view post still queued finds pending changed and
        // does nothing.
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    /** EpgRefreshWorker cada 6 h (uno solo aunque la app arranque muchas veces). */
    private void scheduleEpgRefresh() {
        try {
            // KEEP leaves an existing schedule with this name untouched, so repeated launches
            // don't restart its 6 h period. Any failure is only logged.
            WorkManager.getInstance(activity).enqueueUniquePeriodicWork(EPG_WORK, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(EpgRefreshWorker.class, 6, TimeUnit.HOURS).build());
        } catch (Throwable t) {
            AppLog.w("Motor", "refresco EPG no programado: " + t);
        }
    }
}
