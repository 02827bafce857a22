package com.dalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Temporizador de inactividad: si pasan 4 h sin actividad del usuario cierra la app;
 * 10 min antes muestra un aviso. La actividad se registra con {@link #touch()}.
 */
final class SleepGuard {

    /** Host cableado con la Activity. */
    interface Host {
        Activity activity();
        void closeApp();
    }

    /**
     * The check fires once per minute, so closing and warning can land up to one tick after the
     * exact threshold.
     */
    private static final long CHECK_MS = 60_000;              // tick de sondeo
    private static final long LIMIT_MS = 4 * 3600 * 1000L;    // 4 h → cierre
    private static final long WARN_BEFORE_MS = 10 * 60_000L;  // aviso 10 min antes

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zero means no touch() yet; the check then just re-arms without counting idle time.
     */
    private long lastActivity; // 0 hasta el primer touch
    private boolean warned;

    SleepGuard(Host host) {
        this.host = host;
    }

    void start() {
        handler.postDelayed(check, CHECK_MS);
    }

    void stop() {
        // Removes every pending callback on this handler, not only the check.
        handler.removeCallbacksAndMessages(null);
    }

    /** Actividad del usuario: rearma el contador y el flag del aviso. */
    void touch() {
        lastActivity = System.currentTimeMillis();
        warned = false;
    }

    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (lastActivity == 0L) {
                // todavía sin actividad registrada: reintenta en el próximo tick
                handler.postDelayed(this, CHECK_MS);
                return;
            }
            long idle = System.currentTimeMillis() - lastActivity;
            // Closes at 4 h idle and does not re-post, so the guard stays stopped until start() is
            // called again.
            if (idle >= LIMIT_MS) {
                host.closeApp();
                return; // sin re-arme
            }
            // The warning shows once from 3 h 50 min idle on; warned stops it repeating every tick
            // until touch() clears it.
            if (idle >= LIMIT_MS - WARN_BEFORE_MS && !warned) {
                warned = true;
                warn();
            }
            handler.postDelayed(this, CHECK_MS);
        }
    };

    private void warn() {
        Activity a = host.activity();
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(R.string.sleep_title);
        b.setMessage(R.string.sleep_message);
        b.setPositiveButton(R.string.msg_continue_watching,
                (d, w) -> touch()); // rearma las 4 h
        b.setNegativeButton(R.string.sleep_close_app,
                (d, w) -> host.closeApp());
        // Not cancelable, so the user must choose to keep watching or to close.
        b.setCancelable(false);
        b.show();
    }
}
