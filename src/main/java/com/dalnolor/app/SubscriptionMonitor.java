package com.dalnolor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vigila la suscripción durante la reproducción: cada 30 s, con un player activo, refresca
 * el estado en el backend; si hay un problema para el playback y avisa al host, y si está
 * en período de gracia avisa una vez por día.
 */
final class SubscriptionMonitor {

    /** Lo que el monitor necesita del host. */
    interface Host {
        /** Hay un player activo. */
        boolean isPlaying();
        /** El host puede sondear ahora. */
        boolean canCheck();
        /** Para la reproducción (en el hilo principal). */
        void stopPlayback();
        /** Aviso de gracia: días restantes + fecha de corte. */
        void onGrace(int days, String until);
        /** Suscripción bloqueada, con el motivo. */
        void onBlocked(String reason);
    }

    private static final long WATCH_MS = 30_000L;

    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    /**
     * Each probe captures the value current when it starts; only the newest probe's result is
     * applied on the UI thread.
     */
    private int generation; // invalida sondas viejas

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Guards against a tick that was already queued when stop() ran.
            if (!started) return;
            check();
            handler.postDelayed(this, WATCH_MS);
        }
    };

    SubscriptionMonitor(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** Empieza a vigilar; la primera vuelta tarda 8 s. */
    void start() {
        if (started) return;
        started = true;
        // The first check runs 8 s after start; after that it repeats every 30 s.
        handler.postDelayed(tick, 8_000L);
    }

    void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    /** Una vez por día calendario: los días de gracia + la fecha de corte. */
    void warnGrace() {
        ApiClient c = ApiClient.get(activity);
        int days = c.subscriptionGraceDays();
        if (days <= 0) return;
        // The key is the local calendar day as yyyyMMdd, so the grace warning fires at most once
        // per day per install.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("tvgo", Activity.MODE_PRIVATE);
        if (today.equals(prefs.getString("grace_warned", ""))) return;
        prefs.edit().putString("grace_warned", today).apply();
        host.onGrace(days, c.subscriptionGraceUntil());
    }

    private void check() {
        ApiClient c = ApiClient.get(activity);
        if (!c.requireSubscription()) return;
        if (!host.isPlaying() || !host.canCheck()) return;

        // estado recién chequeado: no se vuelve a consultar, solo el aviso de gracia
        if (c.subscriptionAgeMs() < 20_000L) {
            warnGrace();
            return;
        }

        final int gen = ++generation;
        Thread probe = new Thread(() -> {
            // A blocking network call on a daemon thread with a 2 s timeout, so the UI thread is
            // never blocked and the thread won't hold the process open.
            boolean fetched = c.refreshSubscriptionBlocking(2_000);
            activity.runOnUiThread(() -> {
                // Drops results from an older probe or from after stop().
                if (gen != generation || !started) return;
                // A failed or timed-out fetch never blocks playback.
                if (!fetched) return; // sin respuesta del server no se bloquea
                String problem = c.subscriptionProblem();
                if (problem.isEmpty()) {
                    warnGrace();
                    return;
                }
                // Playback stops before the blocked callback runs.
                host.stopPlayback();
                host.onBlocked(problem);
            });
        }, "tvgo-subwatch");
        probe.setDaemon(true);
        probe.start();
    }
}
