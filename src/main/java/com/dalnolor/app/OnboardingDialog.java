/*
 * Runs a two-step email sign-in inside a modal Dialog: step one sends the email to the server,
 * step two sends the emailed 6-digit code, and a done screen leaves a single "watch" button. Both
 * requests run on their own daemon thread, and the results are applied back on the UI thread. The
 * stepTwo, working and finished flags are shared by the click, editor and key listeners, so one
 * primary button and the back key act according to the current step. show() must run first,
 * because it creates the views that every other method uses.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/** Welcome/sign-in flow: the complete 2-step email-confirmation onboarding runs
 *  inside the app (email → 6-digit code → account created + trial starts). */
final class OnboardingDialog {
    interface Callbacks {
        /** @param trialDays trial length in whole days. */
        void onFinished(int trialDays, String accountUrl);
        /** User chose the "already have a code" path. */
        void onLinkCode();
        /** Dialog dismissed without finishing. */
        void onDismissed();
    }

    /**
     * The activity is used for inflating the layout, looking up strings and colors, and posting
     * network results back to the UI thread.
     */
    private final Activity activity;
    private final ApiClient api;
    private final Callbacks callbacks;

    private Dialog dialog;
    private TextView title, step, message, error;
    private View emailGroup, codeGroup;
    private EditText emailView, codeView;
    private Button primary, secondary, cancel;

    /**
     * This holds the email as lowercased in step one, and submitCode sends it again with the code.
     * backToEmail clears it.
     */
    private String mail = "";
    /**
     * This comes from the "exists" flag in the start response and picks the login wording over the
     * create-account wording in step two and in the busy labels.
     */
    private boolean existingAccount;
    private String accountUrl = "";
    /**
     * The click and back-key listeners read this when they fire, not when they are registered.
     * That is how a single primary button can mean "send" in step one and "verify" in step two.
     */
    private boolean stepTwo;
    /**
     * This is true while a request is in flight. submitEmail, submitCode and backToEmail return
     * early while it is set, so a second tap cannot start a second request.
     */
    private boolean working;
    /**
     * This is set only by the "watch" button, right before the dialog is dismissed, so that the
     * dismiss listener skips onDismissed.
     */
    private boolean finished;

    OnboardingDialog(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.api = ApiClient.get(activity);
    }

    /**
     * This is false before show() has run, because the dialog is still null then.
     */
    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    void dismiss() { if (dialog != null) dialog.dismiss(); }

    void show() {
        LayoutInflater inf = activity.getLayoutInflater();
        View v = inf.inflate(R.layout.dialog_onboarding, null);

        title = v.findViewById(R.id.onb_title);
        step = v.findViewById(R.id.onb_step);
        message = v.findViewById(R.id.onb_msg);
        error = v.findViewById(R.id.onb_error);
        emailGroup = v.findViewById(R.id.onb_email_group);
        codeGroup = v.findViewById(R.id.onb_code_group);
        emailView = v.findViewById(R.id.onb_email);
        codeView = v.findViewById(R.id.onb_code);
        primary = v.findViewById(R.id.onb_primary);
        secondary = v.findViewById(R.id.onb_secondary);
        cancel = v.findViewById(R.id.onb_cancel);

        // On step two, the secondary button clears the email and code and returns to step one.
        primary.setOnClickListener(x -> { if (stepTwo) submitCode(); else submitEmail(); });
        // "Change email" on step 2, "I already have a code" on step 1.
        secondary.setOnClickListener(x -> { if (stepTwo) backToEmail(); else { close(); callbacks.onLinkCode(); } });
        cancel.setOnClickListener(x -> close());

        // On both fields, the keyboard's Done or Next action does the same thing as tapping the
        // primary button.
        emailView.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                submitEmail(); return true;
            }
            return false;
        });
        codeView.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                submitCode(); return true;
            }
            return false;
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        // Every dismissal except the "watch" path (also back on the done screen) reports
        // onDismissed, including back, "later" and the link-code path. The link-code path fires
        // onDismissed before onLinkCode.
        dialog.setOnDismissListener(d -> { if (!finished) callbacks.onDismissed(); });
        // Only ACTION_UP is acted on, so one back press runs once. On step two with no request
        // pending, back returns to the email step. While a request is in flight, or on step one,
        // back closes the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            if (!DialogChrome.isBack(keyCode)) return false;
            if (stepTwo && !working) backToEmail(); else close();
            return true;
        });
        DialogChrome.prepare(dialog, 0.62f);
        DialogChrome.showWithWidth(dialog, 560);

        // stepOne fills in the texts after the dialog is already showing, because the view
        // references were only assigned above.
        stepOne();
        emailView.requestFocus();
    }

    // ── Step 1: enter email ──────────────────────────────────────────────────

    private void stepOne() {
        stepTwo = false;
        title.setText(R.string.onb_title_create);
        step.setText(R.string.onb_step1);
        message.setText(R.string.onb_intro);
        emailGroup.setVisibility(View.VISIBLE);
        codeGroup.setVisibility(View.GONE);
        primary.setText(R.string.onb_send);
        secondary.setText(R.string.onb_have_code);
        secondary.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(R.string.onb_later);
        clearMessages();
        emailView.requestFocus();
    }

    private void submitEmail() {
        if (working) return;
        String e = emailView.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (!(e.contains("@") && e.length() >= 6) || e.startsWith("@") || e.endsWith("@")) {
            showError(activity.getString(R.string.onb_email_invalid));
            return;
        }
        mail = e;
        setWorking(true, activity.getString(R.string.onb_busy_sending));
        // The network call runs off the UI thread. A null result is shown as a contact error, and
        // "ok":false shows the server's message through errorOf.
        Thread t = new Thread(() -> {
            JSONObject res = api.onboardingStart(mail);
            activity.runOnUiThread(() -> {
                // A result that arrives after the dialog has closed is dropped, so it never
                // touches views that are no longer shown.
                if (dialog == null || !dialog.isShowing()) return;
                setWorking(false, null);
                if (res == null) { showError(activity.getString(R.string.onb_contact_error)); return; }
                if (!res.optBoolean("ok")) { showError(errorOf(res)); return; }
                existingAccount = res.optBoolean("exists", false);
                accountUrl = res.optString("account_url", "");
                stepTwo();
                // When the response carries the code, prefill it and show it as a note.
                String devCode = res.optString("code", "");
                if (!devCode.isEmpty()) {
                    codeView.setText(devCode);
                    showNote(activity.getString(R.string.onb_dev_note, devCode));
                }
            });
        }, "tvgo-onboarding-start");
        t.setDaemon(true);
        t.start();
    }

    // ── Step 2: enter code ───────────────────────────────────────────────────

    private void stepTwo() {
        stepTwo = true;
        title.setText(existingAccount ? R.string.onb_title_login : R.string.onb_title_confirm);
        step.setText(R.string.onb_step2);
        message.setText(existingAccount
                ? activity.getString(R.string.onb_existing_msg, mail)
                : activity.getString(R.string.onb_new_msg, mail));
        emailGroup.setVisibility(View.GONE);
        codeGroup.setVisibility(View.VISIBLE);
        primary.setText(existingAccount ? R.string.onb_enter : R.string.onb_create);
        secondary.setText(R.string.onb_change_email);
        secondary.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(R.string.onb_later);
        clearMessages();
        codeView.requestFocus();
    }

    /**
     * The typed code is cleared as well, so that a code sent for the old email is not submitted
     * with a new one.
     */
    private void backToEmail() {
        if (working) return;
        mail = "";
        codeView.setText("");
        stepOne();
    }

    private void submitCode() {
        if (working) return;
        String code = codeView.getText().toString().trim();
        // The code must be exactly six ASCII digits after trimming. "12345" and "12a456" are both
        // rejected before any request is sent.
        if (!code.matches("\\d{6}")) {
            showError(activity.getString(R.string.onb_code6));
            codeView.requestFocus();
            return;
        }
        setWorking(true, activity.getString(
                existingAccount ? R.string.onb_busy_enter : R.string.onb_busy_create));
        Thread t = new Thread(() -> {
            JSONObject res = api.onboardingVerify(mail, code);
            activity.runOnUiThread(() -> {
                if (dialog == null || !dialog.isShowing()) return;
                setWorking(false, null);
                if (res == null) { showError(activity.getString(R.string.onb_contact_error)); return; }
                if (!res.optBoolean("ok")) {
                    showError(errorOf(res));
                    codeView.requestFocus();
                    return;
                }
                // A missing "trial_days" becomes 0, and done() then shows the plain "ready" text
                // instead of a trial message.
                int trialDays = res.optInt("trial_days", 0);
                String url = res.optString("account_url", "");
                // If the verify response has no "account_url", the URL from the start response is
                // used instead.
                done(trialDays, url.isEmpty() ? accountUrl : url);
            });
        }, "tvgo-onboarding-verify");
        t.setDaemon(true);
        t.start();
    }

    // ── Done ─────────────────────────────────────────────────────────────────

    private void done(int trialDays, String url) {
        title.setText(R.string.onb_done_title);
        step.setText(R.string.onb_done_step);
        emailGroup.setVisibility(View.GONE);
        codeGroup.setVisibility(View.GONE);

        StringBuilder body = new StringBuilder();
        if (trialDays > 0) {
            body.append(activity.getString(
                    trialDays == 1 ? R.string.onb_trial_day : R.string.onb_trial_days, trialDays));
        } else {
            body.append(activity.getString(R.string.onb_ready));
        }
        if (url != null && !url.isEmpty()) {
            body.append(activity.getString(R.string.onb_done_url, url));
        }
        message.setText(body);

        // Single "watch" action.
        primary.setText(R.string.onb_watch);
        primary.setVisibility(View.VISIBLE);
        secondary.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        clearMessages();
        // finished is set before dismiss(), because dismiss() fires the dismiss listener, and that
        // listener must see the flow as finished and skip onDismissed.
        primary.setOnClickListener(x -> {
            finished = true;
            dialog.dismiss();
            callbacks.onFinished(trialDays, url);
        });
        // Back, too, can only finish the flow now: the account exists.
        dialog.setOnKeyListener((d, keyCode, event) -> event.getAction() == KeyEvent.ACTION_UP
                && DialogChrome.isBack(keyCode) && primary.performClick());
        primary.requestFocus();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void setWorking(boolean w, String busyLabel) {
        working = w;
        primary.setEnabled(!w);
        secondary.setEnabled(!w);
        cancel.setEnabled(!w);
        emailView.setEnabled(!w);
        codeView.setEnabled(!w);
        if (w && busyLabel != null) primary.setText(busyLabel);
        if (!w) primary.setText(stepTwo
                ? (existingAccount ? activity.getString(R.string.onb_enter)
                                   : activity.getString(R.string.onb_create))
                : activity.getString(R.string.onb_send));
    }

    /**
     * Errors and notes share one TextView and differ only in color. clearMessages hides it again
     * whenever the step changes.
     */
    private void showError(String m) {
        error.setTextColor(activity.getResources().getColor(R.color.tv_err));
        error.setText(m);
        error.setVisibility(View.VISIBLE);
    }

    private void showNote(String m) {
        error.setTextColor(activity.getResources().getColor(R.color.tv_warn));
        error.setText(m);
        error.setVisibility(View.VISIBLE);
    }

    private void clearMessages() { error.setText(""); error.setVisibility(View.GONE); }

    /**
     * Two error shapes are accepted. {"error":{"message":"X"}} gives "X", and {"error":"Y"} gives
     * "Y". A missing or empty message falls back to the generic string.
     */
    private String errorOf(JSONObject res) {
        JSONObject e = res.optJSONObject("error");
        String m = e != null ? e.optString("message", "") : res.optString("error", "");
        if (m == null || m.isEmpty()) m = activity.getString(R.string.onb_error_generic);
        return m;
    }

    private void close() { if (dialog != null) dialog.dismiss(); }
}
