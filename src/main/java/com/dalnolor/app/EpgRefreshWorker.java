package com.dalnolor.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Refresco del cache EPG en segundo plano. */
public class EpgRefreshWorker extends Worker {
    public EpgRefreshWorker(Context c, WorkerParameters p) { super(c, p); }
    @Override public Result doWork() {
        EpgClient ep = EpgClient.get();
        // Success is returned even when refresh skips or fails; retry timing is left to the
        // backoff inside EpgClient.
        if (ep == null) return Result.success(); // sin init en este proceso: nada que hacer
        ep.setWanted(EpgClient.wantedNames());   // snapshot fresco del catálogo
        ep.refresh(() -> {});
        return Result.success();
    }
}
