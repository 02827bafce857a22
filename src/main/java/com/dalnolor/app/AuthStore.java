package com.dalnolor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Firma de acceso al portal que llega por el broadcast SET_AUTH. Se comprueba iniciando sesión en
 * el portal y solo se guarda (para PortalClient) si el portal la acepta; la firma se guarda tal
 * cual llega.
 */
final class AuthStore {
    private static final String PREFS = "tvgo_portal";

    interface Callback {
        void onOk(String msg);
        void onErr(String msg);
    }

    private AuthStore() {}

    /** La firma guardada ("" si no hay). */
    static String get(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("auth", "");
    }

    /** Comprueba la firma con el portal en segundo plano; el resultado llega en el hilo de UI. */
    static void put(Context ctx, String auth, Callback cb) {
        // The application context keeps the background thread from holding an activity.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // null becomes "". The trimmed value is both checked and stored.
        String sig = auth == null ? "" : auth.trim();
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String err;
            try {
                String why = new PortalClient(app).signIn(sig);
                // A null reason means the portal accepted the signature. Any other reason is
                // shown, and the stored signature stays as it was.
                if (why == null) app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("auth", sig).apply();
                err = why == null ? null : app.getString(R.string.auth_invalid, why);
            } catch (Throwable t) {
                AppLog.w("TvGo", "auth check failed: " + t);
                err = app.getString(R.string.about_offline);
            }
            String m = err;
            ui.post(() -> {
                if (m == null) cb.onOk(app.getString(R.string.auth_loaded));
                else cb.onErr(m);
            });
        }, "tvgo-auth").start();
    }
}
