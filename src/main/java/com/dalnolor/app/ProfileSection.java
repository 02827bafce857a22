/*
 * Builds three settings-menu sections (the profile list, a "my list" summary and parental
 * controls) as rows through the host's ProfileRows, and runs the dialogs behind each profile
 * action. The only state is the Host reference: profiles, prefs and favorites are read from it on
 * each call, and after every change the section asks the host to repaint, usually via
 * show(section()). Local changes are made first; renames and deletes are then mirrored to the
 * server on a daemon thread through ApiClient. Leaving an active kids profile, by switching or
 * deleting, waits for pinAsk, and turning adult content on needs the PIN, creating one first if
 * none is set.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The profiles area of the settings menu (profile / our-stuff / parental) and
 * the profile lifecycle behind them: switching, creating, renaming, deleting,
 * and the avatar picker.
 */
final class ProfileSection {

    /**
     * Environment the section borrows from its host screen: its live
     * services, its other menu sections, and the handful of actions the
     * sections still share.
     */
    interface Host {
        Activity activity();
        Profiles profiles();
        SharedPreferences prefs();
        ProfileRows rows();
        /**
         * Passed back to show() after each change so the section on screen is drawn again with
         * fresh data.
         */
        String section();
        void show(String id);
        /**
         * Jumps to another menu section by id; the profile rows use "lista" and "parental".
         */
        void select(String id);
        void tip(String msg);
        int dp(int px);
        void styleDialog(Dialog d);
        boolean pinIsSet();
        /**
         * Callers pass the action to run once a new PIN has been stored.
         */
        void pinSet(Runnable onDone);
        /**
         * Callers pass the action to run only after the PIN is accepted, so the guarded step never
         * runs on a wrong or cancelled entry.
         */
        void pinAsk(String title, String msg, Runnable onOk);
        void applyProfile();
        void paintAvatars();
        void paintProfileCard();
        void rebuildLive();
        /** Prefs key prefix under which the active profile's continue-watching
            set is stored (with the "_cw" suffix). */
        String milistaKey();
        /** "My list" data the section reads plus two app-wide actions. */
        Set<String> favorites();
        Map<String, Catalog.Item> vodIndex();
        List<String> recents();
        void invalidateFavorites();
        void applyProfileFilters();
    }

    /**
     * All services and repaint actions come from here; the section keeps nothing else between
     * calls.
     */
    private final Host h;

    ProfileSection(Host host) { this.h = host; }

    // ── Profile ──────────────────────────────────────────────────────────────

    void perfil() {
        // Draws the profile section: one row per profile, then add (while room remains), manage,
        // my list and parental.
        Activity a = h.activity();
        ProfileRows c = h.rows();
        Profiles ps = h.profiles();
        c.head(a.getString(R.string.profile_title));
        c.sub(a.getString(R.string.profile_sub));
        List<Profiles.Profile> list = ps.list();
        for (int i = 0; i < list.size(); i++) {
            Profiles.Profile p = list.get(i);
            // Only the active profile's row gets the avatar hint, the in-use badge and the avatar
            // action.
            boolean cur = (i == ps.activeIndex());
            // A final copy of the loop index is needed for the switch lambda to capture.
            final int idx = i;
            c.row(p.avatar + "  " + p.name,
                    p.typeLabel() + (cur ? a.getString(R.string.profile_avatar_hint) : ""),
                    cur ? a.getString(R.string.profile_in_use) : null,
                    cur ? () -> pickAvatar(p) : () -> switchTo(idx));
            // ^ Enter on the current profile = change avatar; otherwise = switch.
        }
        // The add row disappears once the list holds Profiles.MAX entries, so creation is capped
        // from the menu side too.
        if (list.size() < Profiles.MAX)
            c.row(a.getString(R.string.profile_add), a.getString(R.string.profile_add_sub), null, this::newProfile);
        c.row(a.getString(R.string.profile_manage), a.getString(R.string.profile_manage_sub), null, this::manage);
        c.row(a.getString(R.string.profile_my_list), a.getString(R.string.profile_my_list_sub), null,
                () -> h.select("lista"));
        c.row(a.getString(R.string.profile_parental), a.getString(R.string.profile_parental_sub), null,
                () -> h.select("parental"));
    }

    /** Rename or delete a profile. */
    private void manage() {
        Activity a = h.activity();
        List<Profiles.Profile> list = h.profiles().list();
        // Labels use the same "avatar, two spaces, name" form as the profile rows.
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            labels[i] = list.get(i).avatar + "  " + list.get(i).name;
        AlertDialog d = new AlertDialog.Builder(a).setTitle(a.getString(R.string.profile_dialog_title))
                .setItems(labels, (d0, which) -> {
                    // The list was captured when the dialog opened, so the picked index refers to
                    // that snapshot.
                    Profiles.Profile p = list.get(which);
                    boolean onlyOne = list.size() <= 1;
                    // The last remaining profile cannot be deleted.
                    List<String> opts = new java.util.ArrayList<>();
                    opts.add(a.getString(R.string.profile_rename));
                    // Delete is appended after rename, so option 0 is always rename and option 1,
                    // present only with two or more profiles, is delete.
                    if (!onlyOne) opts.add(a.getString(R.string.profile_delete));
                    new AlertDialog.Builder(a).setTitle(p.name)
                            .setItems(opts.toArray(new String[0]), (d1, op) -> {
                                if (op == 0) rename(p);
                                else delete(p);
                            })
                            .show();
                })
                .setNegativeButton(a.getString(R.string.profile_close), null).show();
        h.styleDialog(d);
    }

    private void rename(Profiles.Profile p) {
        Activity a = h.activity();
        Profiles ps = h.profiles();
        EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setText(p.name);
        // Puts the cursor after the existing name so typing extends it.
        et.setSelection(p.name.length());
        et.setBackgroundResource(R.drawable.bg_search_field);
        int pad = h.dp(14);
        et.setPadding(pad, pad, pad, pad);
        et.setTextColor(a.getResources().getColor(R.color.tv_text));
        AlertDialog d = new AlertDialog.Builder(a).setTitle(a.getString(R.string.profile_rename_title)).setView(et)
                .setPositiveButton(a.getString(R.string.profile_save), (d0, w) -> {
                    String v = et.getText().toString().trim();
                    // A blank or unchanged name closes the dialog with nothing saved or sent.
                    if (v.isEmpty() || v.equals(p.name)) return;
                    // The local rename and repaint happen before the server call, so the menu
                    // updates without waiting on the network.
                    ps.rename(p, v);
                    h.tip(a.getString(R.string.profile_renamed));
                    h.show(h.section());
                    ApiClient api = ApiClient.get(a);
                    // serverIdFor maps the local id to a server id; when it returns null no
                    // request is sent.
                    Thread t = new Thread(() -> { String id = api.serverIdFor(p.id); if (id != null) api.renameProfile(id, v); },
                            "tvgo-profile-rename");
                    // Daemon, so this background call never keeps the process alive on exit.
                    t.setDaemon(true);
                    t.start();
                })
                .setNegativeButton(a.getString(R.string.action_cancel), null).show();
        h.styleDialog(d);
        et.requestFocus();
    }

    private void delete(Profiles.Profile p) {
        Activity a = h.activity();
        Profiles ps = h.profiles();
        AlertDialog d = new AlertDialog.Builder(a).setTitle(a.getString(R.string.profile_delete_title))
                .setMessage(a.getString(R.string.profile_delete_msg, p.name))
                .setPositiveButton(a.getString(R.string.profile_delete), (d0, w) -> {
                    // Read before removal, since once p is removed the active profile can no
                    // longer be compared with it.
                    boolean wasActive = ps.active() != null && ps.active().id.equals(p.id);
                    ApiClient api = ApiClient.get(a);
                    Runnable doIt = () -> {
                        // The local removal and fallback happen first; the server delete follows
                        // on its own thread.
                        ps.remove(p);
                        // Deleting the active profile falls back to index 0, brought in as a switch
                        // does: favorites reread, the profile applied (filters, live list, card).
                        if (wasActive) { ps.setActive(0); h.invalidateFavorites(); h.applyProfile(); }
                        h.tip(a.getString(R.string.profile_deleted));
                        h.show(h.section());
                        Thread t = new Thread(() -> { String id = api.serverIdFor(p.id); if (id != null) api.deleteProfile(id); },
                                "tvgo-profile-delete");
                        t.setDaemon(true);
                        t.start();
                    };
                    // Deleting the kids profile in use leaves it, so it asks for the PIN as a switch does.
                    if (wasActive && ps.isKids()) h.pinAsk(a.getString(R.string.profile_switch_kids_title),
                            a.getString(R.string.profile_switch_kids_msg), doIt);
                    else doIt.run();
                })
                .setNegativeButton(a.getString(R.string.action_cancel), null).show();
        h.styleDialog(d);
    }

    void switchTo(int idx) {
        Activity a = h.activity();
        Profiles ps = h.profiles();
        // Returning early also skips the PIN prompt, so selecting the current profile never asks
        // for it.
        if (idx == ps.activeIndex()) return; // already in use — avatar is changed with Enter
        // Fetched before the switch so the confirmation tip can name the new profile.
        Profiles.Profile target = ps.list().get(idx);
        Runnable doIt = () -> {
            // The new index must be set before the favorites and profile are reapplied, since both
            // read the active profile.
            ps.setActive(idx);
            // The favorites cache holds the previous profile's set, so it is dropped first.
            h.invalidateFavorites();
            h.applyProfile();
            h.tip(a.getString(R.string.profile_switched, target.name));
            h.paintProfileCard();
            h.show(h.section());
        };
        // Switching while a kids profile is active asks for the PIN.
        if (ps.isKids()) h.pinAsk(a.getString(R.string.profile_switch_kids_title),
                a.getString(R.string.profile_switch_kids_msg), doIt);
        else doIt.run();
    }

    /** Create a profile: double step (name → class) → avatar pick. */
    private void newProfile() {
        Activity a = h.activity();
        Profiles ps = h.profiles();
        String[] classes = { a.getString(R.string.profile_type_adult), a.getString(R.string.profile_type_kids) };
        // Profile type codes for adult and kids, in the order of the choices above.
        int[] types = { Profiles.TYPE_ADULT, Profiles.TYPE_KIDS };
        EditText et = new EditText(a);
        et.setHint(a.getString(R.string.profile_name_hint));
        et.setSingleLine(true);
        et.setBackgroundResource(R.drawable.bg_search_field);
        int pad = h.dp(14);
        et.setPadding(pad, pad, pad, pad);
        et.setTextColor(a.getResources().getColor(R.color.tv_text));
        et.setHintTextColor(a.getResources().getColor(R.color.tv_text_mute));
        AlertDialog d = new AlertDialog.Builder(a).setTitle(a.getString(R.string.profile_new_title)).setView(et)
                .setPositiveButton(a.getString(R.string.profile_next), (d0, w) -> {
                    String name = et.getText().toString().trim();
                    // An empty name closes the dialog without opening the type step.
                    if (name.isEmpty()) return;
                    AlertDialog cd = new AlertDialog.Builder(a).setTitle(a.getString(R.string.profile_type_title))
                            .setItems(classes, (d1, which) -> {
                                // add returns null when the profile cannot be created; then only a
                                // failure tip shows and no avatar step follows.
                                Profiles.Profile np = ps.add(name, types[which]);
                                if (np == null) { h.tip(a.getString(R.string.msg_profile_create_failed)); return; }
                                h.tip(a.getString(R.string.msg_profile_created, name));
                                h.show(h.section());
                                pickAvatar(np); // step 3 of 3
                            }).show();
                    h.styleDialog(cd);
                })
                .setNegativeButton(a.getString(R.string.action_cancel), null).show();
        h.styleDialog(d);
        et.requestFocus();
    }

    /** Avatar picker: the emojis plus the initial of the name. */
    private void pickAvatar(Profiles.Profile p) {
        Activity a = h.activity();
        Profiles ps = h.profiles();
        View v = a.getLayoutInflater().inflate(R.layout.dialog_avatar, null);
        TextView preview = v.findViewById(R.id.av_preview);
        ((TextView) v.findViewById(R.id.av_name)).setText(p.name + " · " + p.typeLabel());
        GridLayout grid = v.findViewById(R.id.av_grid);
        preview.setText(p.avatar);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // take the extra entry.
        List<String> opts = new java.util.ArrayList<>(java.util.Arrays.asList(Profiles.AVATARS));
        // The name's first character, upper-cased with Locale.ROOT, is offered first; for example
        // "kids" gives "K", and an empty name gives "A".
        opts.add(0, (p.name.isEmpty() ? "A" : p.name.substring(0, 1)).toUpperCase(java.util.Locale.ROOT));
        // The click handlers need the dialog, which exists only after the grid is built, so they
        // reach it through this one-slot array.
        final AlertDialog[] holder = new AlertDialog[1];
        int sz = h.dp(56), gap = h.dp(10);
        View currentCell = null;
        for (String emo : opts) {
            TextView cell = new TextView(a);
            cell.setText(emo);
            cell.setTextSize(24);
            cell.setGravity(android.view.Gravity.CENTER);
            cell.setFocusable(true);
            cell.setFocusableInTouchMode(true);
            cell.setClickable(true);
            cell.setBackgroundResource(R.drawable.bg_avatar_cell);
            // Marks the cell that matches the stored avatar so it stands out in the grid.
            cell.setSelected(emo.equals(p.avatar));
            // Moving focus only previews the choice; nothing is saved until a cell is clicked.
            cell.setOnFocusChangeListener((vw, has) -> { if (has) preview.setText(emo); });
            // A click saves the avatar, repaints every place that shows it, then closes the
            // picker.
            cell.setOnClickListener(vw -> {
                ps.setAvatar(p, emo);
                h.paintAvatars();
                h.paintProfileCard();
                h.show(h.section());
                AlertDialog cd = holder[0]; if (cd != null) cd.dismiss();
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            // Half the gap on each side puts 5 + 5 = 10 dp between neighbouring cells.
            gp.width = sz; gp.height = sz; gp.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            grid.addView(cell, gp);
            // If the stored avatar matches no option, this stays null and no cell is focused on
            // open.
            if (emo.equals(p.avatar)) currentCell = cell;
        }
        // The holder is filled before any cell can be clicked, so the dismiss in the handler finds
        // the dialog.
        holder[0] = new AlertDialog.Builder(a).setView(v).show();
        if (holder[0].getWindow() != null)
            holder[0].getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        // Open with focus on the current avatar.
        if (currentCell != null) currentCell.requestFocus();
    }

    // ── My list (summary) ────────────────────────────────────────────────────

    void milista() {
        // Summarises the active profile's list as count rows that have no action.
        Activity a = h.activity();
        ProfileRows c = h.rows();
        c.head(a.getString(R.string.milista_title));
        Set<String> fav = h.favorites();
        SharedPreferences prefs = h.prefs();
        // Continue-watching entries are stored as a string set under the profile key plus "_cw"; a
        // missing key reads as empty.
        Set<String> cw = prefs.getStringSet(h.milistaKey() + "_cw", new HashSet<>());
        int movies = 0, channels = 0;
        for (String k : fav) {
            Catalog.Item it = h.vodIndex().get(k);
            // A favorite counts as a title only if it is in the VOD index and isVod(); every other
            // key, unknown ones included, counts as a channel.
            if (it != null && it.isVod()) movies++; else channels++;
        }
        // Recents are not checked here, so with no favorites and no continue-watching entries the
        // history row is never reached.
        if (fav.isEmpty() && cw.isEmpty()) { c.sub(a.getString(R.string.milista_empty)); return; }
        if (channels > 0) c.row(a.getString(R.string.milista_channels),
                a.getString(R.string.milista_channels_sub, channels), null, null);
        if (movies > 0) c.row(a.getString(R.string.milista_titles),
                a.getString(R.string.milista_titles_sub, movies), null, null);
        if (!cw.isEmpty()) c.row(a.getString(R.string.milista_continue),
                a.getString(R.string.milista_continue_sub, cw.size()), null, null);
        List<String> rec = h.recents();
        if (!rec.isEmpty()) c.row(a.getString(R.string.milista_history),
                a.getString(R.string.milista_history_sub, rec.size()), null, null);
    }

    // ── Parental ─────────────────────────────────────────────────────────────

    void parental() {
        // Draws the parental section: PIN create or change, the failed-attempt count, and either
        // the adult toggle or the kids notice.
        Activity a = h.activity();
        ProfileRows c = h.rows();
        Profiles ps = h.profiles();
        SharedPreferences prefs = h.prefs();
        c.head(a.getString(R.string.parental_title));
        c.sub(a.getString(R.string.parental_sub));
        if (h.pinIsSet()) {
            // Changing the PIN first asks for the current one, then opens the new-PIN flow.
            c.row(a.getString(R.string.parental_change), a.getString(R.string.parental_change_sub), null,
                    () -> h.pinAsk(a.getString(R.string.parental_current_title), a.getString(R.string.parental_current_msg),
                            () -> h.pinSet(() -> h.tip(a.getString(R.string.msg_pin_updated)))));
        } else {
            // Call to action: no PIN has been set yet.
            c.row(a.getString(R.string.parental_create), a.getString(R.string.parental_create_sub),
                    a.getString(R.string.parental_not_set),
                    () -> h.pinSet(() -> { h.tip(a.getString(R.string.msg_pin_created)); h.show(h.section()); }));
        }
        // Failed PIN attempts counter (read-only).
        int fails = prefs.getInt("pin_fail_total", 0);
        if (fails > 0) {
            // A stored time of 0 is treated as unknown, and the suffix is left empty.
            long lastAt = prefs.getLong("pin_fail_last", 0L);
            String when = lastAt == 0 ? "" : a.getString(R.string.parental_last_fail,
                    android.text.format.DateFormat.format("dd/MM HH:mm", lastAt));
            c.row(a.getString(R.string.parental_fails),
                    a.getString(R.string.parental_fails_sub) + when, String.valueOf(fails), null);
        }
        // The adult toggle is offered only when the active profile is adult; a null active profile
        // falls to the kids branch with an empty label.
        if (ps.active() != null && ps.active().type == Profiles.TYPE_ADULT) {
            c.row(a.getString(R.string.parental_adult), a.getString(R.string.parental_adult_sub),
                    prefs.getBoolean("pf_adult", false) ? a.getString(R.string.msg_enabled) : a.getString(R.string.msg_disabled),
                    () -> {
                        SharedPreferences pg = h.prefs();
                        // Read again at click time rather than reusing the value drawn in the row.
                        boolean on = pg.getBoolean("pf_adult", false);
                        // Turning adult content off needs no PIN; the filters are reapplied and
                        // the section redrawn.
                        if (on) { pg.edit().putBoolean("pf_adult", false).apply(); h.applyProfileFilters(); h.show(h.section()); }
                        else {
                            // Enabling adult content requires the PIN.
                            Runnable turnOn = () -> { pg.edit().putBoolean("pf_adult", true).apply(); h.applyProfileFilters(); h.show(h.section()); };
                            if (h.pinIsSet()) h.pinAsk(a.getString(R.string.parental_adult_ask_title),
                                    a.getString(R.string.parental_adult_ask_msg), turnOn);
                            else h.pinSet(() -> { h.tip(a.getString(R.string.msg_pin_created_safe)); turnOn.run(); });
                        }
                    });
        } else {
            c.row(a.getString(R.string.parental_kids_class), ps.active() != null ? ps.active().typeLabel() : "", null, null);
            c.sub(a.getString(R.string.parental_kids_msg));
        }
    }
}
