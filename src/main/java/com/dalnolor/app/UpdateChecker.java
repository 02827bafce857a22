/*
 * Asks the API for a newer release and for notices on daemon background threads, then hops to the
 * UI thread through the host to show dialogs. For an update, a version the user put off with
 * "later" is skipped until a higher version_code arrives, unless the release is mandatory. Notices
 * are deduplicated against a set stored in preferences, so each appears once. All unseen notices
 * are joined into a single dialog.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks the console for a newer release and for notices, off the UI thread, and shows what it
 * finds: the update dialog, and the notices not seen before.
 */
final class UpdateChecker {

    interface Host {
        Activity activity();
        ApiClient api();
        SharedPreferences prefs();
        void tip(String msg);
        void runOnUiThread(Runnable r);
    }

    private final Host h;

    UpdateChecker(Host host) { this.h = host; }

    void checkForUpdate() {
        background("tvgo-update", () -> {
            // Network call on the background thread; null means there is nothing to offer.
            JSONObject j = h.api().checkForUpdate();
            if (j == null) return;
            // A reply with no version_code reads as 0, so with update_later at its default 0 it is
            // skipped unless mandatory. With update_later 57, code 57 is skipped and code 58 is
            // offered.
            int code = j.optInt("version_code", 0);
            boolean mandatory = j.optBoolean("mandatory", false);
            // A version put off with "later" is not offered again; a mandatory one always is.
            if (!mandatory && h.prefs().getInt("update_later", 0) >= code) return;
            h.runOnUiThread(() -> offer(j, code, mandatory));
        });
    }

    void checkNotifications() {
        background("tvgo-notices", () -> {
            JSONArray list = h.api().fetchNotifications();
            if (list == null) return;
            SharedPreferences p = h.prefs();
            // Edits a copy, since SharedPreferences forbids changing the set that getStringSet
            // returns.
            Set<String> seen = new HashSet<>(p.getStringSet("notices_seen", new HashSet<>()));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                // Each notice is shown once: its id is remembered.
                if (n == null || !seen.add(n.optString("id", n.optString("title") + n.optString("message")))) continue;
                // Notices are separated by a blank line, and a title sits on its own line above
                // its message.
                if (text.length() > 0) text.append("\n\n");
                String title = n.optString("title", "");
                if (!title.isEmpty()) text.append(title).append('\n');
                text.append(n.optString("message", ""));
            }
            if (text.length() == 0) return;
            // Saved before the dialog shows, so notices count as seen even if the activity is
            // finishing and no dialog appears.
            p.edit().putStringSet("notices_seen", seen).apply();
            h.runOnUiThread(() -> {
                Activity a = h.activity();
                // A dialog is not built on an activity that is finishing.
                if (a.isFinishing()) return;
                new AlertDialog.Builder(a).setTitle(a.getString(R.string.notices_title))
                        .setMessage(text.toString())
                        .setPositiveButton(a.getString(R.string.notices_ok), null).show();
            });
        });
    }

    private void offer(JSONObject j, int code, boolean mandatory) {
        Activity a = h.activity();
        if (a.isFinishing()) return;
        // With no version_name, the title shows the numeric code instead.
        String name = j.optString("version_name", String.valueOf(code));
        StringBuilder msg = new StringBuilder();
        String notes = j.optString("notes", "");
        if (!notes.isEmpty()) msg.append(a.getString(R.string.update_notes, notes)).append("\n\n");
        msg.append(a.getString(R.string.update_ask));
        if (mandatory) msg.append(a.getString(R.string.update_mandatory_suffix));
        // A mandatory dialog cannot be dismissed with Back and has no "later" button, so its
        // positive button is the only way out.
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(a.getString(mandatory ? R.string.update_mandatory_title : R.string.update_available_title, name))
                .setMessage(msg.toString())
                .setCancelable(!mandatory)
                .setPositiveButton(a.getString(mandatory ? R.string.update_now : R.string.update_download),
                        (d, w) -> download(j.optString("url", "")));
        // Storing this code makes later checks skip any release whose code is the same or lower.
        if (!mandatory) b.setNegativeButton(a.getString(R.string.update_later),
                (d, w) -> h.prefs().edit().putInt("update_later", code).apply());
        b.show();
    }

    /**
     * Hands the package's address to the system, which downloads and installs it; a relative
     * address is taken from the update server (update_base).
     */
    private void download(String url) {
        Activity a = h.activity();
        try {
            if (!url.contains("://")) url = a.getString(R.string.update_base) + url;
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            h.tip(a.getString(R.string.update_downloading));
        } catch (Throwable e) {
            h.tip(a.getString(R.string.update_install_failed));
        }
    }

    private static void background(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive on their own.
        t.setDaemon(true);
        t.start();
    }
}
