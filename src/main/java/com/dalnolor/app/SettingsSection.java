/*
 * Builds the settings menu by appending heads, toggles and value rows to the host's ProfileRows in
 * call order: playback, subtitles, app, then share. Toggles and cycling rows read their current
 * value from the host's SharedPreferences when config runs. Their callbacks write the new value
 * back, then call the matching host hook to apply it. Cycling rows redraw by calling show with the
 * current section, so the new label is read again from the prefs rather than patched in place.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Sección "Configuración" del menú: compone las filas de reproducción, subtítulos, app y
 * compartir. Todo lo que toca la Activity pasa por {@link Host}.
 */
final class SettingsSection {

    /**
     * Gives the section its Activity, prefs and row builder, plus the hooks that apply a changed
     * setting; the section holds no state besides this host reference.
     */
    interface Host {
        ProfileRows rows();
        Activity activity();
        SharedPreferences prefs();

        /**
         * Callbacks pass section() back here so the menu open now is rebuilt with fresh pref
         * values.
         */
        void show(String section);
        /** sección mostrada actualmente (para repintarla). */
        String section();
        /** mensaje corto al usuario. */
        void tip(String msg);
        /** clave de pref con scope del perfil. */
        String key(String name);
        /** cambia la vista de render según pf_render. */
        void swapRenderView();
        /** re-aplica el estilo de subtítulos (sub_size/sub_color/sub_bg) al player. */
        void applySubStyle();
        /** re-aplica el modo de decodificación según pf_decode. */
        void applyDecodeMode();
        /** re-aplica el ahorro de datos según pf_datasaver. */
        void applyDataSaver();
        /** re-aplica los filtros del perfil. */
        void applyProfileFilters();
        /** true si hay un PIN configurado. */
        boolean pinIsSet();
        /** fija el PIN y ejecuta onOk. */
        void pinSet(Runnable onOk);
        /** pide el PIN y ejecuta onOk si es correcto. */
        void pinAsk(String title, String sub, Runnable onOk);
        /** limpia el historial. */
        void clearHistory();
        /** limpia las cachés. */
        void clearCaches();
        /** comparte el link de la app. */
        void shareApp();
    }

    private final Host host;

    SettingsSection(Host host) {
        this.host = host;
    }

    /**
     * Rows appear in the order of these calls, so moving a call moves the row on screen; values
     * are read once per call of config.
     */
    void config() {
        final Activity a = host.activity();
        final SharedPreferences sp = host.prefs();
        final ProfileRows rows = host.rows();
        // Each name array gives both the label text and the cycle length; the stored int is an
        // index into it.
        final String[] decodeNames = a.getResources().getStringArray(R.array.decode_names);
        final String[] renderNames = a.getResources().getStringArray(R.array.render_names);
        final String[] subSizeNames = a.getResources().getStringArray(R.array.sub_size_names);
        final String[] subColorNames = a.getResources().getStringArray(R.array.sub_color_names);
        final String[] subBgNames = a.getResources().getStringArray(R.array.sub_bg_names);

        rows.head(a.getString(R.string.settings_playback_title));
        // Autonext defaults to on; the callback only persists the flag and calls no host hook.
        rows.toggle(a.getString(R.string.settings_autonext),
                a.getString(R.string.settings_autonext_sub), sp.getBoolean("pf_autonext", true),
                on -> sp.edit().putBoolean("pf_autonext", on).apply());
        // The flag is written before applyDataSaver, because the host reapplies according to
        // pf_datasaver.
        rows.toggle(a.getString(R.string.settings_datasaver),
                a.getString(R.string.settings_datasaver_sub), sp.getBoolean("pf_datasaver", false),
                on -> {
                    sp.edit().putBoolean("pf_datasaver", on).apply();
                    host.applyDataSaver();
                });

        // The label clamps the stored index to the last entry, so a stored 5 with 3 names shows
        // names[2] instead of throwing.
        rows.row(a.getString(R.string.settings_performance),
                a.getString(R.string.settings_performance_sub),
                decodeNames[Math.min(sp.getInt("pf_decode", 0), decodeNames.length - 1)], () -> {
                    // The next index wraps: with 3 names, 2 becomes 0. The pref is stored before
                    // applyDecodeMode so the host sees the new mode, and show redraws this row.
                    int v = (sp.getInt("pf_decode", 0) + 1) % decodeNames.length;
                    sp.edit().putInt("pf_decode", v).apply();
                    host.applyDecodeMode();
                    host.tip(a.getString(R.string.settings_performance_tip, decodeNames[v]));
                    host.show(host.section());
                });

        rows.row(a.getString(R.string.settings_render),
                a.getString(R.string.settings_render_sub),
                renderNames[Math.min(sp.getInt("pf_render", 0), renderNames.length - 1)], () -> {
                    // Same cycle as decode, but the change takes effect by swapping the render
                    // view.
                    int v = (sp.getInt("pf_render", 0) + 1) % renderNames.length;
                    sp.edit().putInt("pf_render", v).apply();
                    host.swapRenderView();
                    host.tip(a.getString(R.string.settings_render_tip, renderNames[v]));
                    host.show(host.section());
                });

        // Fixed value; clicking only shows a tip and stores nothing.
        rows.row(a.getString(R.string.settings_quality),
                a.getString(R.string.settings_quality_sub),
                a.getString(R.string.settings_quality_value),
                () -> host.tip(a.getString(R.string.settings_quality_tip)));

        // A null action leaves the row as display only.
        rows.row(a.getString(R.string.settings_audio),
                a.getString(R.string.settings_audio_sub),
                a.getString(R.string.settings_audio_value), null);

        // Subtítulos: switch + estilo con scope del perfil.
        rows.toggle(a.getString(R.string.settings_subtitles),
                a.getString(R.string.settings_subtitles_sub),
                sp.getBoolean("pf_subtitles", true),
                on -> sp.edit().putBoolean("pf_subtitles", on).apply());
        // Style keys go through host.key so each profile keeps its own. Size defaults to index 1,
        // color and background to 0, matching the defaults in cycleSubPref so the first click
        // moves one step from what is shown.
        rows.row(a.getString(R.string.settings_sub_size), null,
                subSizeNames[Math.min(sp.getInt(host.key("sub_size"), 1), subSizeNames.length - 1)],
                () -> cycleSubPref("sub_size", subSizeNames, R.string.settings_sub_size_tip));
        rows.row(a.getString(R.string.settings_sub_color), null,
                subColorNames[Math.min(sp.getInt(host.key("sub_color"), 0), subColorNames.length - 1)],
                () -> cycleSubPref("sub_color", subColorNames, R.string.settings_sub_color_tip));
        rows.row(a.getString(R.string.settings_sub_bg), null,
                subBgNames[Math.min(sp.getInt(host.key("sub_bg"), 0), subBgNames.length - 1)],
                () -> cycleSubPref("sub_bg", subBgNames, R.string.settings_sub_bg_tip));

        rows.head(a.getString(R.string.settings_app_title));

        // Boot-to-home defaults to off.
        rows.toggle(a.getString(R.string.settings_boot_home),
                a.getString(R.string.settings_boot_home_sub),
                sp.getBoolean("pf_home_boot", false),
                on -> sp.edit().putBoolean("pf_home_boot", on).apply());

        rows.row(a.getString(R.string.settings_language),
                a.getString(R.string.settings_language_sub),
                a.getString(R.string.settings_language_value), null);

        // clearHistory and its tip run only inside the onOk callback, after pinAsk accepts the
        // PIN.
        rows.row(a.getString(R.string.settings_clear_history),
                a.getString(R.string.settings_clear_history_sub), null,
                () -> host.pinAsk(a.getString(R.string.settings_clear_history_pin),
                        a.getString(R.string.settings_clear_history_pin_msg), () -> {
                            host.clearHistory();
                            host.tip(a.getString(R.string.settings_history_cleared));
                        }));

        // Cache clearing runs directly on click, with no PIN step.
        rows.row(a.getString(R.string.settings_clear_cache),
                a.getString(R.string.settings_clear_cache_sub), null, host::clearCaches);

        // The share heading is formatted with the app name.
        rows.head(a.getString(R.string.settings_share_title, a.getString(R.string.app_name)));
        rows.row(a.getString(R.string.settings_share_link),
                a.getString(R.string.settings_share_link_sub), null, host::shareApp);
        // No action: the row only shows its text.
        rows.row(a.getString(R.string.settings_link_device),
                a.getString(R.string.settings_link_device_sub), null, null);
    }

    /** Cicla un pref de subtítulos con scope del perfil y re-aplica el estilo en el player.
     *  sub_size por defecto 1; el resto por defecto 0. */
    private void cycleSubPref(String base, String[] names, int tipRes) {
        final SharedPreferences sp = host.prefs();
        // With no stored value and 4 size names, size starts at 1 and becomes 2; color starts at 0
        // and becomes 1.
        int def = base.equals("sub_size") ? 1 : 0;
        int v = (sp.getInt(host.key(base), def) + 1) % names.length;
        // Read and write both use the profile-scoped key, so one profile's cycle leaves the others
        // unchanged.
        sp.edit().putInt(host.key(base), v).apply();
        // The style is reapplied after the write so the player picks up the new value.
        host.applySubStyle();
        host.tip(host.activity().getString(tipRes, names[v]));
        // Redraws the open section so the row label shows the new name.
        host.show(host.section());
    }
}
