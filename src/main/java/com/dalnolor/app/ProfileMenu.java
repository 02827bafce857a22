package com.dalnolor.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The menu under the avatar: the profiles to switch to, and the ways into the profile area
 * (parental control, settings). While it is open the screens behind it take no focus.
 */
final class ProfileMenu {

    interface Host {
        Activity activity();
        Profiles profiles();
        void switchTo(int index);
        void enterProfile(String section);
        int dp(int v);
        void blockFocus(boolean block);
    }

    private final Host h;
    private View menu;
    private ViewGroup list;
    private View anchor;

    ProfileMenu(Host host) { this.h = host; }

    /** Finds the menu views and wires its fixed entries. */
    void bind() {
        Activity a = h.activity();
        menu = a.findViewById(R.id.profile_menu);
        list = a.findViewById(R.id.pmenu_profiles);
        a.findViewById(R.id.pmenu_parental).setOnClickListener(v -> { close(); h.enterProfile("parental"); });
        a.findViewById(R.id.pmenu_settings).setOnClickListener(v -> { close(); h.enterProfile("config"); });
        // Hidden until open(). isShowing() is based only on this visibility.
        menu.setVisibility(View.GONE);
    }

    boolean isShowing() { return menu != null && menu.getVisibility() == View.VISIBLE; }

    /** Lists the profiles (the active one focused) and shows the menu below the anchor. */
    void open(View anchor) {
        // Kept so close() can hand the focus back to where the menu was opened from.
        this.anchor = anchor;
        Activity a = h.activity();
        Profiles ps = h.profiles();
        // Rebuilt on every open, so the entries and the active mark follow the current profile
        // list.
        list.removeAllViews();
        View focus = null;
        List<Profiles.Profile> profiles = ps.list();
        for (int i = 0; i < profiles.size(); i++) {
            Profiles.Profile p = profiles.get(i);
            final int idx = i;
            boolean cur = i == ps.activeIndex();
            TextView t = new TextView(a);
            t.setText(p.avatar + "  " + p.name);
            t.setTextSize(16);
            t.setTextColor(a.getResources().getColor(cur ? R.color.tv_accent : R.color.tv_text));
            t.setBackgroundResource(R.drawable.bg_pf_nav_item);
            t.setPadding(h.dp(16), h.dp(10), h.dp(16), h.dp(10));
            t.setFocusable(true);
            t.setClickable(true);
            t.setSelected(cur);
            // The active profile opens the profile page; another one is switched to.
            t.setOnClickListener(v -> { close(); if (cur) h.enterProfile("perfil"); else h.switchTo(idx); });
            list.addView(t, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (cur) focus = t;
        }
        int[] at = new int[2], in = new int[2];
        anchor.getLocationInWindow(at);
        ((View) menu.getParent()).getLocationInWindow(in);
        // Puts the menu's top 8dp below the anchor's bottom, in the parent's coordinates. For
        // example, anchor at y=100 and 40 high, density 1, parent at y=0, menu top 0: 100+40+8-0-0
        // = 148.
        menu.setTranslationY(at[1] + anchor.getHeight() + h.dp(8) - in[1] - menu.getTop());
        // Focus behind is blocked before the menu shows, so the focus request below can only land
        // inside it.
        h.blockFocus(true);
        menu.setVisibility(View.VISIBLE);
        // With no active profile in the list, the menu itself takes the focus.
        if (focus != null) focus.requestFocus(); else menu.requestFocus();
    }

    /** Back closes the menu; a key pressed while the focus is outside it brings the focus back. */
    boolean handleKey(KeyEvent e) {
        // Only key-downs are acted on; key-ups pass through untouched.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int k = e.getKeyCode();
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            close();
            return true;
        }
        View f = h.activity().getCurrentFocus();
        // Walks up the parents of the focused view. If the menu is among them, the key is left to
        // normal focus handling.
        for (View c = f; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
            if (c == menu) return false;
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
        // Consumed even when the list is empty, so the key never reaches the screens behind the
        // menu.
        return true;
    }

    private void close() {
        menu.setVisibility(View.GONE);
        h.blockFocus(false);
        if (anchor != null) anchor.requestFocus();
    }
}
