package com.dalnolor.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The frame of the profile screen: entering and leaving it, its side navigation (profiles,
 * parental, settings, account, help, about) and the card of the active profile. The pages
 * themselves are drawn by the sections through Host.select().
 */
final class ProfileChrome {

    /**
     * The frame keeps no state of its own: mode, section, return mode and views are all read from
     * and written back to the host.
     */
    interface Host {
        Activity activity();
        View liveUi();
        View catalogUi();
        View profileUi();
        LinearLayout nav();
        TextView cardAvatar();
        TextView cardName();
        TextView cardType();
        Profiles profiles();
        String section();
        void select(String section);
        boolean profileMode();
        void profileMode(boolean on);
        boolean catalogMode();
        String backToMode();
        void backToMode(String mode);
        void mute(boolean on);
        void poke();
        void sfxMove();
        void sfxClick();
        int dp(int v);
    }

    /** Section keys of the navigation, in order, and their labels. */
    private static final String[] KEYS = { "perfil", "parental", "config", "cuenta", "ayuda", "acerca" };
    /**
     * LABELS[i] is the label of KEYS[i], so both arrays keep the same length and order. navIndex
     * returns positions in this order.
     */
    private static final int[] LABELS = { R.string.nav_profile, R.string.menu_parental, R.string.nav_settings,
            R.string.nav_account, R.string.nav_help, R.string.about_title };

    private final Host h;

    ProfileChrome(Host host) { this.h = host; }

    /** Opens the profile screen on the last section shown. */
    void enter() { enter(h.section()); }

    void enter(String section) {
        // Setup runs only on the first entry. Calling enter again while the screen is open just
        // moves the focus and the page.
        if (!h.profileMode()) {
            // Recorded before profileMode flips, so exit knows whether to return to the catalog or
            // to live TV.
            h.backToMode(h.catalogMode() ? "catalog" : "live");
            h.profileMode(true);
            h.liveUi().setVisibility(View.GONE);
            h.catalogUi().setVisibility(View.GONE);
            h.profileUi().setVisibility(View.VISIBLE);
            h.mute(true);
            buildNav();
            paintCard();
        }
        // Focus goes to the entry before the page is drawn, so it lands even when entering
        // directly on a section.
        focus(section);
        h.select(section);
    }

    /** Leaves the profile screen for the catalog or live view it was opened from. */
    void exit() {
        if (!h.profileMode()) return;
        h.profileMode(false);
        h.profileUi().setVisibility(View.GONE);
        // The catalog comes back only if it was the origin and catalog mode is still on. Otherwise
        // live TV is unmuted and poked.
        if ("catalog".equals(h.backToMode()) && h.catalogMode()) {
            h.catalogUi().setVisibility(View.VISIBLE);
            h.catalogUi().requestFocus();
        } else {
            h.mute(false);
            h.poke();
        }
        // Reset once used, so the default return is live.
        h.backToMode("live");
    }

    /** Puts the focus on the navigation entry of the current section. */
    void focusNav() { focus(h.section()); }

    private void focus(String section) {
        LinearLayout nav = h.nav();
        int i = navIndex(section);
        // The navigation may be empty or shorter than the index, and then no entry takes focus.
        if (nav.getChildCount() > i) nav.getChildAt(i).requestFocus();
    }

    /** Avatar, name and type of the active profile. */
    void paintCard() {
        Profiles.Profile p = h.profiles() == null ? null : h.profiles().active();
        if (p == null) return;
        h.cardAvatar().setText(p.avatar);
        h.cardName().setText(p.name);
        h.cardType().setText(p.typeLabel());
    }

    /** Marks the entry of the current section. */
    void paintNav() {
        LinearLayout nav = h.nav();
        int sel = navIndex(h.section());
        for (int i = 0; i < nav.getChildCount(); i++) nav.getChildAt(i).setSelected(i == sel);
    }

    private void buildNav() {
        LinearLayout nav = h.nav();
        // Built once: later entries reuse the existing children, and their click listeners still
        // select by key.
        if (nav.getChildCount() > 0) return;
        Activity a = h.activity();
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            TextView t = new TextView(a);
            t.setText(LABELS[i]);
            t.setTextSize(16);
            t.setTextColor(a.getResources().getColor(R.color.tv_text));
            t.setBackgroundResource(R.drawable.bg_pf_nav_item);
            t.setPadding(h.dp(18), h.dp(12), h.dp(18), h.dp(12));
            t.setFocusable(true);
            t.setClickable(true);
            t.setOnFocusChangeListener((v, has) -> { if (has) h.sfxMove(); });
            t.setOnClickListener(v -> { h.sfxClick(); h.select(key); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = h.dp(4);
            nav.addView(t, lp);
        }
    }

    /** Pages opened from inside another section light up that section's entry. */
    private static int navIndex(String section) {
        // Subpages light up the entry of their parent section. A null or unknown section falls
        // back to entry 0 ("perfil").
        if ("lista".equals(section)) section = "perfil";
        if ("suscripcion".equals(section) || "teles".equals(section)) section = "cuenta";
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(section)) return i;
        return 0;
    }
}
