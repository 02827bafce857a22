package com.dalnolor.app;

import android.app.Activity;
import android.widget.TextView;

/** The "Acerca de" and "Ayuda" pages of the profile screen. */
final class HelpSection {

    /**
     * Supplies everything both pages show. The section keeps no state besides the host.
     */
    interface Host {
        Activity activity();
        ProfileRows rows();
        String packageVersion();
        /** Blocking network call: only off the UI thread. */
        String portalStatus();
        /** Path of the exported log, or null/empty when it failed. */
        String exportLog();
        String defaultPin();
        void tip(String msg);
    }

    private final Host h;

    HelpSection(Host host) { this.h = host; }

    /** Version, portal status (checked in the background), legal rows and log export. */
    void about() {
        Activity a = h.activity();
        ProfileRows rows = h.rows();
        rows.head(a.getString(R.string.about_title));
        rows.sub(a.getString(R.string.about_desc));
        rows.row(a.getString(R.string.about_version), null, h.packageVersion(), null);
        TextView status = rows.row(a.getString(R.string.about_status), null, a.getString(R.string.about_checking), null);
        // portalStatus blocks, so it runs on its own daemon thread and posts the result back with
        // runOnUiThread. The row reads "checking" until then.
        Thread t = new Thread(() -> {
            String s = h.portalStatus();
            a.runOnUiThread(() -> status.setText(s));
        }, "tvgo-about-status");
        t.setDaemon(true);
        t.start();
        // Terms, privacy and licenses all open the same hint.
        Runnable legal = () -> h.tip(a.getString(R.string.about_legal_hint));
        rows.row(a.getString(R.string.about_terms), null, null, legal);
        rows.row(a.getString(R.string.about_privacy), null, null, legal);
        rows.row(a.getString(R.string.about_licenses), null, a.getString(R.string.about_licenses_value), legal);
        rows.row(a.getString(R.string.about_export), a.getString(R.string.about_export_sub), null, () -> {
            String path = h.exportLog();
            // A null path and an empty path both count as a failed export.
            h.tip(path == null || path.isEmpty() ? a.getString(R.string.about_export_fail)
                    : a.getString(R.string.about_export_ok, path));
        });
    }

    /** Questions and answers on the remote's keys, and the default PIN. */
    void help() {
        Activity a = h.activity();
        ProfileRows rows = h.rows();
        rows.head(a.getString(R.string.help_title));
        // Each pair is {question, answer}. The question is the row title and the answer its
        // subtitle.
        int[][] qa = { { R.string.help_q1, R.string.help_a1 }, { R.string.help_q2, R.string.help_a2 },
                { R.string.help_q3, R.string.help_a3 }, { R.string.help_q4, R.string.help_a4 } };
        for (int[] p : qa) rows.row(a.getString(p[0]), a.getString(p[1]), null, null);
        // The default PIN hint always comes last, under the questions.
        rows.sub(a.getString(R.string.msg_pin_hint, h.defaultPin()));
    }
}
