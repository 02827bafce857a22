/*
 * Builds three account screens into the host's content area: a subscription summary read from
 * ApiClient, the subscriber's list of TVs with removal of any other device, and an account block
 * read from PortalClient. The class keeps no state of its own besides the host, and every view,
 * handler and client comes from that host. Network requests run on new threads, and their results
 * are drawn back on the UI thread. Refresh actions start a request, then redraw after 1500 ms
 * through host.show, but only while the host still reports an account section, so the user is not
 * pulled back from elsewhere.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zona de cuenta del panel: suscripción, mis teles y portal.
 */
final class AccountSection {

    /**
     * Everything the section needs from the owning screen; section() must report the name of the
     * screen currently drawn, because the delayed and background redraws compare it before calling
     * show.
     */
    interface Host {
        Activity activity();
        LinearLayout content();
        ProfileRows rows();
        Handler handler();
        ApiClient api();
        PortalClient portal();
        String section();
        void show(String section);
        void select(String section);
        void tip(String message);
        String shortDate(String value);
        void styleDialog(AlertDialog dialog);
    }

    private final Host host;

    AccountSection(Host host) {
        this.host = host;
    }

    private String resourceText(int id) {
        return host.activity().getString(id);
    }

    /**
     * Like resourceText but fills the string's format arguments, for example used and allowed
     * device counts.
     */
    private String resourceFormat(int id, Object... args) {
        return host.activity().getString(id, args);
    }

    /**
     * Draws synchronously from whatever api.subscription() holds now, with three outcomes: not
     * linked gives one line, a null subscription gives an error line plus a retry row, and
     * otherwise the full summary is drawn.
     */
    void suscripcion() {
        ApiClient api = host.api();
        host.rows().head(resourceText(R.string.account_subscription_title));
        if (!api.enabled()) {
            host.rows().sub(resourceText(R.string.account_not_linked));
            return;
        }
        JSONObject s = api.subscription();
        if (s == null) {
            host.rows().sub(resourceText(R.string.account_check_failed));
            host.rows().row(resourceText(R.string.account_retry), resourceText(R.string.account_retry_sub), null, () -> {
                // The refresh runs in the background and nothing waits for it; the redraw 1500 ms
                // later shows whatever subscription() returns by then, so a slower refresh still
                // shows the old state.
                api.refreshSubscriptionAsync();
                host.handler().postDelayed(() -> {
                    if (accountView()) host.show("suscripcion");
                }, 1500);
            });
            return;
        }
        boolean active = s.optBoolean("active", false);
        JSONObject plan = s.optJSONObject("plan");
        // The plan arrives either as an object or as a plain string: {"plan":{"name":"Basic"}} and
        // {"plan":"Basic"} both give "Basic", since optJSONObject returns null for a string.
        String planName = plan != null ? plan.optString("name", "") : s.optString("plan", "");
        String expires = s.optString("expires_at", "");
        // A missing devices_allowed gives 0, which hides the devices row; with used 2 and allowed
        // 3 the row shows both numbers through account_devices_value.
        int allowed = s.optInt("devices_allowed", 0);
        int used = s.optInt("devices_used", 0);
        String customerName = s.optString("customer_name", "");
        String customerEmail = s.optString("customer_email", "");
        String accountUrl = s.optString("account_url", "");

        // Resumen de la suscripción.
        host.rows().row(resourceText(R.string.account_state), null, resourceText(active ? R.string.account_active : R.string.account_inactive), null);
        if (!planName.isEmpty()) {
            host.rows().row(resourceText(R.string.account_plan), null, planName, null);
        }
        if (!customerName.isEmpty()) {
            host.rows().row(resourceText(R.string.account_customer), null, customerName, null);
        }
        if (!customerEmail.isEmpty()) {
            // The email goes in the second argument position, where the other summary fields pass
            // it in the third.
            host.rows().row(resourceText(R.string.account_email), customerEmail, null, null);
        }
        if (!expires.isEmpty()) {
            host.rows().row(resourceText(R.string.account_next_charge), null, expires, null);
        }
        if (allowed > 0) {
            host.rows().row(resourceText(R.string.account_devices), null, resourceFormat(R.string.account_devices_value, used, allowed), null);
        }
        host.rows().row(resourceText(R.string.account_my_tvs), resourceText(R.string.account_my_tvs_sub), null, () -> host.select("teles"));
        if (!accountUrl.isEmpty()) {
            host.rows().sub(resourceText(R.string.account_pay_mobile));
            // Selecting the row only shows a tip that contains the address; nothing is opened from
            // here.
            host.rows().row(resourceText(R.string.account_my_account), accountUrl, null,
                    () -> host.tip(resourceFormat(R.string.account_open_hint, accountUrl)));
        }
        host.rows().sub(resourceText(R.string.account_add_this_tv));
        // The link code and device identifier are read from the API client on every draw.
        host.rows().row(resourceText(R.string.account_link_code), null, api.linkCode(), null);
        host.rows().row(resourceText(R.string.account_identifier), null, api.deviceId(), null);
        // Unlinking is not performed here; the row only shows a hint.
        host.rows().row(resourceText(R.string.account_unlink), resourceText(R.string.account_unlink_sub), null,
                () -> host.tip(resourceText(R.string.account_unlink_hint)));
        host.rows().row(resourceText(R.string.account_link_with_code), resourceText(R.string.account_link_with_code_sub), null,
                this::askLinkCode);
        host.rows().row(resourceText(R.string.account_update), resourceText(R.string.account_update_sub), null, () -> {
            api.refreshSubscriptionAsync();
            host.handler().postDelayed(() -> { if (accountView()) host.show("suscripcion"); }, 1500);
        });
    }

    /**
     * Both "cuenta" and "suscripcion" count as the account view, so a redraw scheduled from either
     * screen still happens while the user stays on one of them.
     */
    private boolean accountView() {
        return "cuenta".equals(host.section()) || "suscripcion".equals(host.section());
    }

    /**
     * A blank code after trimming does nothing. Linking runs on a daemon thread, and its outcome
     * tip and redraw are posted back through the host handler.
     */
    private void askLinkCode() {
        ApiClient api = host.api();
        EditText input = new EditText(host.activity());
        input.setHint(resourceText(R.string.account_link_hint));
        input.setSingleLine(true);
        // Single-line text input that asks the keyboard for capital letters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new AlertDialog.Builder(host.activity())
                .setTitle(resourceText(R.string.account_link_dialog_title))
                .setMessage(resourceText(R.string.account_link_dialog_msg))
                .setView(input)
                .setPositiveButton(resourceText(R.string.action_link), (d, w) -> {
                    String code = input.getText().toString().trim();
                    if (code.isEmpty()) return;
                    Thread t = new Thread(() -> {
                        boolean ok = api.linkDevice(code);
                        // The subscription is refreshed whether or not linking succeeded, so the
                        // redraw 1500 ms later reflects the server's current state.
                        api.refreshSubscriptionAsync();
                        host.handler().post(() -> {
                            host.tip(resourceText(ok ? R.string.account_link_ok : R.string.account_link_fail));
                            host.handler().postDelayed(() -> { if (accountView()) host.show("suscripcion"); }, 1500);
                        });
                    }, "tvgo-link-code");
                    t.setDaemon(true);
                    t.start();
                })
                .setNegativeButton(resourceText(R.string.action_cancel), null)
                .show();
    }

    /** Parrilla de teles del suscriptor con baja por dispositivo. */
    void teles() {
        // The heading, subtext and a loading line are drawn at once, and tvDevices() then runs on
        // a new thread whose result replaces the loading line on the UI thread.
        ApiClient api = host.api();
        host.rows().head(resourceText(R.string.account_tvs_title));
        host.rows().sub(resourceText(R.string.account_tvs_sub));
        TextView loading = host.rows().sub(resourceText(R.string.account_loading));
        new Thread(() -> {
            JSONObject r = api.tvDevices();
            host.activity().runOnUiThread(() -> {
                // The user may have left, or the screen been drawn again, while the request ran. The
                // loading line is then gone from the content and nothing is drawn, so another or a
                // newer screen's content is not added to.
                if (loading.getParent() != host.content()) return;
                host.content().removeView(loading);
                // A null response or one without ok set to true shows an error and a retry row
                // that redraws this screen.
                if (r == null || !r.optBoolean("ok")) {
                    host.rows().sub(resourceText(R.string.account_tvs_error));
                    host.rows().row(resourceText(R.string.account_retry), resourceText(R.string.account_update_sub), null,
                            () -> host.show("teles"));
                    return;
                }
                JSONArray devices = r.optJSONArray("devices");
                if (devices == null || devices.length() == 0) {
                    host.rows().sub(resourceText(R.string.account_tvs_empty));
                    return;
                }
                // Entries that are not objects are skipped. The subtext is the "current" text for
                // this TV, the "no connection" text when last_seen_at is missing, and otherwise
                // the last-seen text with the date shortened by the host.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.optJSONObject(i);
                    if (d == null) continue;
                    String id = d.optString("id", "");
                    // A device without a name uses the default device name.
                    String name = d.optString("name", resourceText(R.string.device_default_name));
                    boolean current = d.optBoolean("current", false);
                    String lastSeen = d.optString("last_seen_at", "");
                    String sub = current
                            ? resourceText(R.string.account_tv_current)
                            : (lastSeen.isEmpty() ? resourceText(R.string.account_tv_no_connection)
                            : resourceFormat(R.string.account_tv_last_seen, host.shortDate(lastSeen)));
                    // The current TV gets a fixed value and no action, so only other TVs can be
                    // chosen for removal.
                    if (current) {
                        host.rows().row(name, sub, resourceText(R.string.account_tv_current_value), null);
                    } else {
                        host.rows().row(name, sub, resourceText(R.string.account_tv_remove), () -> confirmRevoke(id, name));
                    }
                }
                host.rows().row(resourceText(R.string.account_update), resourceText(R.string.account_update_sub), null,
                        () -> host.show("teles"));
            });
        }, "tvgo-tv-devices").start();
    }

    /**
     * Asks for confirmation, then runs revokeTvDevice on a new thread; the result tip is shown on
     * the UI thread, and the list is redrawn only while the host is on "teles" or "cuenta".
     */
    private void confirmRevoke(String deviceId, String name) {
        ApiClient api = host.api();
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle(resourceFormat(R.string.account_tv_remove_title, name))
                .setMessage(resourceText(R.string.account_tv_remove_msg))
                .setPositiveButton(resourceText(R.string.account_tv_remove), (d, w) -> new Thread(() -> {
                    boolean ok = api.revokeTvDevice(deviceId);
                    host.activity().runOnUiThread(() -> {
                        host.tip(resourceText(ok ? R.string.account_tv_removed : R.string.account_tv_remove_fail));
                        if ("teles".equals(host.section()) || "cuenta".equals(host.section())) host.show("teles");
                    });
                }, "tvgo-tv-revoke").start())
                .setNegativeButton(resourceText(R.string.action_cancel), null)
                .show();
        host.styleDialog(dialog);
    }

    /** Estado de la cuenta en el portal. */
    void cuenta() {
        // The heading lines appear at once, and the vertical container added after them is filled
        // asynchronously by loadAccountBlock.
        Activity a = host.activity();
        host.rows().head(resourceText(R.string.account_portal_title));
        host.rows().sub(resourceText(R.string.account_portal_sub));
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        host.content().addView(body);
        loadAccountBlock(body);
    }

    /**
     * A placeholder line is shown while a background thread reads auth info and then devices from
     * the portal client. On the UI thread the block's contents are replaced with the rows that
     * have data. Empty strings and a device count of -1 mean the value is unknown.
     */
    private void loadAccountBlock(LinearLayout block) {
        Activity a = host.activity();
        PortalClient pc = host.portal();
        TextView load = new TextView(a);
        load.setText(resourceText(R.string.account_loading_data));
        load.setTextColor(a.getResources().getColor(R.color.tv_text_dim));
        load.setTextSize(13);
        block.addView(load);
        new Thread(() -> {
            String user = "", status = "", access = "";
            int devices = -1;
            try {
                JsonObject auth = pc.fetchAuthInfo();
                if (auth != null) {
                    // Only the first authInfoList entry is read. The access text is the product
                    // name, with the "until" suffix added when invalidTime is present, and it
                    // stays empty when productName is missing.
                    if (auth.has("authInfoList") && auth.get("authInfoList").isJsonArray()) {
                        JsonArray l = auth.getAsJsonArray("authInfoList");
                        if (l.size() > 0) {
                            JsonObject e = l.get(0).getAsJsonObject();
                            user = str(e, "userName", "");
                            String prod = str(e, "productName", "");
                            String inv = str(e, "invalidTime", "");
                            if (!prod.isEmpty()) access = prod + (inv.isEmpty() ? "" : resourceFormat(R.string.account_until, inv));
                        }
                    }
                    // userIdentity is the fallback when the first entry gave no userName or the
                    // list was absent or empty.
                    if (user.isEmpty()) user = str(auth, "userIdentity", "");
                    int d;
                    // A missing, null or unreadable remainingDays gives -1. From there, 5 gives
                    // the plural "days left" text, 0 gives the renewing text, and any negative
                    // value leaves the status empty so its row is hidden.
                    try {
                        if (auth.has("remainingDays") && !auth.get("remainingDays").isJsonNull()) {
                            d = auth.get("remainingDays").getAsInt();
                        } else {
                            d = -1;
                        }
                    } catch (Throwable t) { d = -1; /* opcional */ }
                    if (d > 0) {
                        status = a.getResources().getQuantityString(R.plurals.acct_days_left, d, d);
                    } else if (d == 0) {
                        // Cero días restantes: acceso en renovación.
                        status = a.getString(R.string.acct_access_renewing);
                    }
                }
                // The device count is the size of the returned array; it stays -1, and its row is
                // hidden, when the array is null or when any earlier step threw before reaching
                // this call.
                JsonArray dv = pc.fetchDevices();
                if (dv != null) devices = dv.size();
            } catch (Throwable ignored) { /* se pinta lo que haya */ }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            String sUser = user, sStatus = status, sAccess = access;
            int sDev = devices;
            a.runOnUiThread(() -> {
                // Removes the loading placeholder before adding the result rows.
                block.removeAllViews();
                // Los nombres de usuario de más de 10 caracteres se recortan a 8.
                String shownUser = sUser.isEmpty() ? "-"
                        : (sUser.length() > 10 ? sUser.substring(0, 8) + "…" : sUser);
                accountRow(block, resourceText(R.string.account_user), shownUser);
                if (!sAccess.isEmpty()) {
                    accountRow(block, resourceText(R.string.account_access), sAccess);
                }
                if (!sStatus.isEmpty()) accountRow(block, resourceText(R.string.account_status), sStatus);
                // The notice text is read from the portal client on the UI thread at draw time,
                // not in the background pass.
                String tipsText = pc.accountTips();
                if (tipsText != null && !tipsText.isEmpty()) {
                    accountRow(block, resourceText(R.string.account_notice), tipsText);
                }
                // A count of 0 is shown, and only the unknown value -1 hides the row.
                if (sDev >= 0) accountRow(block, resourceText(R.string.account_devices), String.valueOf(sDev));
                if (block.getChildCount() == 0) {
                    accountRow(block, resourceText(R.string.account_status), resourceText(R.string.account_no_data));
                }
            });
        }, "tvgo-account").start();
    }

    /**
     * One "label:  value" line. The vertical padding is 6 dp converted to pixels, so a density of
     * 2.0 gives 12 px above and below.
     */
    private void accountRow(LinearLayout block, String label, String value) {
        Activity a = host.activity();
        TextView t = new TextView(a);
        t.setText(label + ":  " + value);
        t.setTextSize(14);
        t.setTextColor(a.getResources().getColor(R.color.tv_text));
        int v = Math.round(6 * a.getResources().getDisplayMetrics().density);
        t.setPadding(0, v, 0, v);
        block.addView(t);
    }

    /**
     * A missing key or a JSON null yields the default; otherwise Gson's getAsString reads the
     * value.
     */
    private static String str(JsonObject o, String k, String def) {
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : def;
    }
}
