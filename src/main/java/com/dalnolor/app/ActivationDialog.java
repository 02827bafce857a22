/*
 * Runs TV activation inside a dialog. show builds the views and starts a session on a single
 * background worker; the session's code and address are displayed, a QR image is rendered on the
 * same worker, and a poll runnable on the main handler then checks status every 3 seconds. Polling
 * stops on link, expiry or close. The flags working, expired, linked and finished decide what the
 * single action button does and which callback fires. Closing removes the poll and shuts the
 * worker down, so a closed instance cannot run another session.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Diálogo de activación de la tele: muestra un código corto y un QR con el
 * enlace de alta, consulta al servidor periódicamente hasta que la tele
 * queda vinculada y entonces muestra la pantalla de éxito.
 *
 * <p>El aspecto se prepara con {@link DialogChrome}.</p>
 */
final class ActivationDialog {

    /** Intervalo entre consultas de estado al servidor. */
    private static final long POLL_MS = 3000L;

    /**
     * finish calls onFinished and suppresses onDismissed. The email button calls onUseEmail, and
     * because it dismisses without finishing, the dismiss listener also calls onDismissed.
     */
    interface Callbacks {
        /** Alta completada. {@code accountUrl} puede llegar vacío. */
        void onFinished(int trialDays, String accountUrl);
        /** El usuario prefirió el alta manual por correo. */
        void onUseEmail();
        /** Cerrado sin completar el alta. */
        void onDismissed();
    }

    private final Activity activity;
    private final Callbacks callbacks;
    private final ApiClient api;
    /**
     * Main-thread handler; the poll runnable is posted here, so it always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread, so session start, QR rendering and status requests run one at a time
     * in the order submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tvgo-activation");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null until show; the queued UI updates check it, and whether it is showing, before touching
     * views.
     */
    private Dialog dialog;

    private ImageView qr, icon;
    private LinearLayout qrBox, done;
    private TextView doneTitle, doneMsg, doneUrl;
    private TextView title, subtitle, intro, url, codeView, status;
    private Button check, email, cancel;

    /**
     * Empty until a session starts successfully; pollNow does nothing while it is empty.
     */
    private String code = "";
    private String accountUrl = "";
    /**
     * True while a session request is in flight, which keeps startSession from running twice.
     */
    private boolean working;
    /**
     * Set after expiry or a failed session start; the next press of the check button then begins a
     * new session.
     */
    private boolean expired;
    private boolean linked;

    /**
     * Set only by finish, so the dismiss listener can tell a completed activation from a close.
     */
    private boolean finished;
    /**
     * Values saved by onLinked and handed to onFinished when the user leaves the success screen.
     */
    private int completedTrialDays;
    private String completedAccountUrl = "";


    ActivationDialog(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.api = ApiClient.get(activity);
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Must run on the UI thread. It inflates the layout, wires the buttons, shows the dialog and
     * starts the first session.
     */
    void show() {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_activation, null);
        qr = layout.findViewById(R.id.act_qr);
        qrBox = layout.findViewById(R.id.act_qr_box);
        done = layout.findViewById(R.id.act_done);
        doneTitle = layout.findViewById(R.id.act_done_title);
        doneMsg = layout.findViewById(R.id.act_done_msg);
        doneUrl = layout.findViewById(R.id.act_done_url);
        icon = layout.findViewById(R.id.act_icon);
        title = layout.findViewById(R.id.act_title);
        subtitle = layout.findViewById(R.id.act_subtitle);
        intro = layout.findViewById(R.id.act_intro);
        url = layout.findViewById(R.id.act_url);
        codeView = layout.findViewById(R.id.act_code);
        status = layout.findViewById(R.id.act_status);
        check = layout.findViewById(R.id.act_check);
        email = layout.findViewById(R.id.act_email);
        cancel = layout.findViewById(R.id.act_cancel);

        // One button serves three roles. After linking it closes with success, after expiry or a
        // failed session start it starts a new session, and otherwise it forces an immediate
        // status check.
        check.setOnClickListener(v -> {
            if (linked) {
                finish();
            } else if (expired) {
                expired = false;
                startSession();
            } else {
                pollNow();
            }
        });
        email.setOnClickListener(v -> {
            close();
            callbacks.onUseEmail();
        });
        cancel.setOnClickListener(v -> close());

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // Runs for every way of closing. It stops the pending poll, interrupts worker tasks, and
        // reports a dismissal unless activation finished.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(poll);
            worker.shutdownNow();
            if (!finished) callbacks.onDismissed();
        });
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Only key-up events are handled; back closes the dialog, and every other key passes
            // through.
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            if (DialogChrome.isBack(keyCode)) {
                close();
                return true;
            }
            return false;
        });

        DialogChrome.prepare(dialog, 0.62f);
        DialogChrome.showWithWidth(dialog, 660);
        // Focus starts on the action button so a remote's OK key can press it.
        check.requestFocus();
        startSession();
    }

    private void close() {
        if (dialog != null) dialog.dismiss();
    }

    // ------------------------------------------------------------------
    // Sesión de alta.
    // ------------------------------------------------------------------

    private void startSession() {
        // Ignored while a session request is already running; otherwise all flags and the code are
        // reset.
        if (working) return;
        working = true;
        expired = false;
        linked = false;
        code = "";

        // Volver al estado inicial por si esto es un "generar uno nuevo".
        codeView.setText("");
        url.setText("");
        icon.setBackgroundResource(R.drawable.bg_circle_primary);
        icon.setImageResource(R.drawable.ic_tv);
        title.setText(R.string.act_title);
        subtitle.setText(R.string.act_sub);
        intro.setVisibility(View.VISIBLE);
        qrBox.setVisibility(View.VISIBLE);
        done.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setTextColor(activity.getResources().getColor(R.color.tv_text_mute));
        status.setText(R.string.act_preparing);
        check.setText(R.string.act_check);
        email.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);

        // Disabled until the session answers, so the button cannot act on a half-reset state.
        check.setEnabled(false);

        worker.execute(() -> {
            JSONObject session = api.activationSessionStart();
            activity.runOnUiThread(() -> {
                // A result arriving after the dialog closed is dropped.
                if (dialog == null || !dialog.isShowing()) return;
                working = false;
                check.setEnabled(true);
                // Both a null response and one without ok set to true count as failure.
                boolean ok = session != null && session.optBoolean("ok");
                if (!ok) {
                    // As on expiry, the next press of the check button starts a new session.
                    expired = true;
                    status.setText(R.string.act_error);
                    check.setText(R.string.act_generating);
                    return;
                }
                code = session.optString("code", "");
                accountUrl = session.optString("url", "");
                codeView.setText(code);
                url.setText(displayUrl(accountUrl));
                status.setText(R.string.act_waiting);

                // The address is captured for the worker task, and a null bitmap, for example from
                // an empty address, leaves the QR view unchanged.
                String qrUrl = accountUrl;
                worker.execute(() -> {
                    android.graphics.Bitmap bmp = qrBitmap(qrUrl);
                    activity.runOnUiThread(() -> {
                        if (bmp != null && qr != null) qr.setImageBitmap(bmp);
                    });
                });

                // The first status check comes POLL_MS (3 s) after the code is shown.
                schedulePoll();
            });
        });
    }

    private void pollNow() {
        // Ignored once linked, before a code exists or while a session starts. Removing the
        // pending poll before posting keeps only one poll queued on the handler.
        if (linked || code.isEmpty() || working) return;
        status.setText(R.string.act_checking);
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    private void schedulePoll() {
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, POLL_MS);
    }

    /**
     * Each run sends one status request through the worker. A linked response goes to onLinked, an
     * ok response with status "expired" stops polling, and anything else, including a failed or
     * null response, schedules another check in 3 s.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (dialog == null || !dialog.isShowing() || linked) return;
            worker.execute(() -> {
                JSONObject r = api.activationStatus(code);
                activity.runOnUiThread(() -> {
                    // Checked again on return, because the dialog may have closed or an earlier
                    // result may already have linked the TV.
                    if (dialog == null || !dialog.isShowing() || linked) return;
                    if (r != null && r.optBoolean("ok")) {
                        if (r.optBoolean("linked", false)) {
                            onLinked(r);
                        } else if ("expired".equals(r.optString("status"))) {
                            expired = true;
                            status.setText(R.string.act_expired);
                            check.setText(R.string.act_generating);
                        } else {
                            schedulePoll();
                        }
                    } else {
                        schedulePoll();
                    }
                });
            });
        }
    };

    /** El servidor ya vinculó la tele: pantalla de éxito. */
    private void onLinked(JSONObject r) {
        // Set first so that results still in flight are dropped by the linked checks in poll.
        linked = true;
        handler.removeCallbacks(poll);

        int trialDays = r.optInt("trial_days", 0);
        // Prefers the account_url from the status response and falls back to the address from the
        // session.
        String accountUrl = r.optString("account_url", this.accountUrl);

        completedTrialDays = trialDays;
        completedAccountUrl = accountUrl;

        icon.setBackgroundResource(R.drawable.bg_circle_ok);
        icon.setImageResource(R.drawable.ic_check);
        title.setText(R.string.act_done_title);
        subtitle.setText(R.string.act_done_sub);

        intro.setVisibility(View.GONE);
        qrBox.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        email.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);

        doneTitle.setText(R.string.act_linked_title);
        // A value of 1 picks the singular string and 7 picks the plural string with 7; zero or a
        // negative number shows the plain "active" message.
        String msg = trialDays > 0
                ? activity.getString(trialDays == 1 ? R.string.act_linked_day : R.string.act_linked_days, trialDays)
                : activity.getString(R.string.act_linked_active);
        doneMsg.setText(msg);
        if (accountUrl != null && !accountUrl.isEmpty()) {
            doneUrl.setText(activity.getString(R.string.act_done_url, displayUrl(accountUrl)));
            doneUrl.setVisibility(View.VISIBLE);
        } else {
            doneUrl.setVisibility(View.GONE);
        }
        // The success panel fades in from fully transparent over 260 ms.
        done.setAlpha(0f);
        done.setVisibility(View.VISIBLE);
        done.animate().alpha(1f).setDuration(260).start();

        // From now on the check button calls finish.
        check.setText(R.string.act_watch);
        check.requestFocus();
    }

    /**
     * finished is set before dismiss, so the dismiss listener skips onDismissed and only
     * onFinished reports the outcome.
     */
    private void finish() {
        finished = true;
        dialog.dismiss();
        callbacks.onFinished(completedTrialDays, completedAccountUrl);
    }

    /** Quita el esquema y la barra final para mostrar la dirección. */
    private static String displayUrl(String fullUrl) {
        String out = fullUrl;
        if (out.startsWith("https://")) out = out.substring(8);
        else if (out.startsWith("http://")) out = out.substring(7);
        if (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /** QR de alta de 512x512, negro sobre blanco. */
    private static android.graphics.Bitmap qrBitmap(String text) {
        // Null or empty text gives no bitmap.
        if (text == null || text.isEmpty()) return null;
        try {
            BitMatrix m = new QRCodeWriter().encode(
                    text, BarcodeFormat.QR_CODE, 512, 512);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // Row-major fill: pixel (x, y) sits at y * w + x, opaque black where the matrix bit is
            // set and opaque white elsewhere.
            for (int y = 0; y < h; y++) {
                int off = y * w;
                for (int x = 0; x < w; x++) {
                    px[off + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
