package com.dalnolor.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Paints the focused-channel preview block: the program feed (now/next/desc), the
 * logo-or-letter-tile visual, the watch-now button, and the favorite toggle.
 *
 * It reads everything off the channel handed to {@link #update}; it owns no UI and
 * starts no player. App state comes through {@link Host}; this class decides
 * <em>what</em> the block shows.
 */
final class GuideDetail {

    /** The views and app state the detail block reads. */
    interface Host {
        Activity activity();

        // ── visual + feed views the detail paints ────────────────────────
        ImageView logo();
        TextView initial();
        TextView num();
        TextView name();
        View liveBadge();
        TextView now();
        TextView next();
        TextView desc();        // nullable — optional view on some layouts
        ProgressBar progress();
        ImageView art();        // nullable — optional wide card art
        TextView watch();
        TextView favorite();

        // ── app state ────────────────────────────────────────────────────
        /** The programme info for a feed code, or null when there is none. */
        MainActivity.Epg epg(String epgCode);
        /** Progress of the channel's current programme, or -1 when there's none. */
        int epgProgress(Catalog.Item item);
        /** True when the EPG is offline. */
        boolean epgOffline();
        boolean isFavorite(String code);
        Catalog.Item current();
        /** Pull EPG for the channel so {@link #update} has data to read. */
        void fetchEpg(Catalog.Item item);
        /** Publish the focused channel. */
        void setFocusItem(Catalog.Item item);
    }

    private final Host host;

    GuideDetail(Host host) {
        this.host = host;
    }

    /** Paint the detail block for a focused channel; skips painting on null. */
    void update(Catalog.Item it) {
        // The focus item is published even for null, so clearing focus reaches the host.
        host.setFocusItem(it);
        if (it == null) return;
        Activity a = host.activity();
        // Fetch this channel's EPG on demand — only the focused channel.
        host.fetchEpg(it);
        // Numbers of 0 or below use the dash string.
        host.num().setText(it.number > 0 ? a.getString(R.string.msg_channel_format, it.number) : a.getString(R.string.msg_channel_dash));
        host.name().setText(it.name);
        Catalog.Item current = host.current();
        host.liveBadge().setVisibility(
                current != null && it.code.equals(current.code) ? View.VISIBLE : View.GONE);

        // Always render the colored initial tile; if an img URL exists, Glide paints
        // over it and onResourceReady hides the letter — same strategy the strip uses.
        host.initial().setText(it.initials());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(it.tileColor());
        shape.setCornerRadius(12 * a.getResources().getDisplayMetrics().density);
        host.initial().setBackground(shape);
        host.initial().setVisibility(View.VISIBLE);
        // img must be non-null; empty means no logo, so the tile stays visible.
        if (!it.img.isEmpty()) {
            Glide.with(host.logo()).load(it.img).centerInside()
                    .listener(new RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(
                                GlideException e, Object model,
                                Target<Drawable> target, boolean isFirst) {
                            host.logo().setImageDrawable(null);
                            return false;
                        }
                        @Override public boolean onResourceReady(
                                Drawable r, Object model, Target<Drawable> t,
                                DataSource ds, boolean first) {
                            host.initial().setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(host.logo());
        } else {
            // Clears any earlier channel's load so a late result cannot overwrite this channel.
            Glide.with(host.logo()).clear(host.logo());
            host.logo().setImageDrawable(null);
        }
        // Optional wide card art: the channel image cropped to a 480x300 fill;
        // cleared when the channel has no image.
        ImageView art = host.art();
        if (art != null) {
            if (!it.img.isEmpty()) {
                Glide.with(art).load(it.img)
                        .centerCrop()
                        .override(480, 300)
                        .dontAnimate()
                        .into(art);
            } else {
                Glide.with(art).clear(art);
                art.setImageDrawable(null);
            }
        }

        // Radio channels skip EPG lookup entirely; desc may be absent on some layouts, hence the
        // null check.
        if (it.radio) {
            // Radio: no programmes — show the live now-playing track instead.
            host.now().setText(it.radioMeta.isEmpty()
                    ? a.getString(R.string.msg_radio)
                    : a.getString(R.string.msg_radio_prefix, it.radioMeta));
            host.next().setVisibility(View.GONE);
            host.progress().setVisibility(View.GONE);
            if (host.desc() != null) host.desc().setVisibility(View.GONE);
        } else {
            // An empty epgCode falls back to the channel code as the EPG key.
            String nowcode = it.epgCode.isEmpty() ? it.code : it.epgCode;
            MainActivity.Epg epg = host.epg(nowcode);
            // A missing entry and a null nowTitle read the same; epgOffline only picks which
            // message.
            host.now().setText(epg != null && epg.nowTitle != null
                    ? a.getString(R.string.guide_now, epg.nowTitle)
                    : a.getString(host.epgOffline()
                            ? R.string.msg_epg_offline : R.string.msg_no_epg));
            // Progress comes from the host per item, not from the Epg looked up above.
            int p = host.epgProgress(it);
            if (p >= 0) {
                host.progress().setVisibility(View.VISIBLE);
                host.progress().setProgress(p);
            } else {
                host.progress().setVisibility(View.GONE);
            }
            // "After: …" — the programme that follows; hidden when unknown.
            if (epg != null && epg.nextTitle != null) {
                host.next().setVisibility(View.VISIBLE);
                host.next().setText(a.getString(R.string.msg_after, epg.nextTitle));
            } else {
                host.next().setVisibility(View.GONE);
            }
            // Description panel: the current programme's description, hidden when empty.
            TextView desc = host.desc();
            if (desc != null) {
                String text = epg == null ? null : epg.nowDesc;
                // Whitespace-only text counts as empty; shown text is trimmed.
                if (text != null && !text.trim().isEmpty()) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(text.trim());
                } else {
                    desc.setVisibility(View.GONE);
                }
            }
        }

        // "Watching now" flips the watch button from an invitation to a statement.
        host.watch().setText(current != null && it.code.equals(current.code)
                ? a.getString(R.string.watch_watching)
                : a.getString(R.string.watch_watch_now));
        // Favorite toggle: caption both states and show the star icon lit/dim.
        boolean fav = host.isFavorite(it.code);
        // These overloads take resource ids; a 0 drawable id leaves that side empty.
        host.favorite().setText(fav ? R.string.guide_fav_on : R.string.guide_fav_off);
        host.favorite().setCompoundDrawablesWithIntrinsicBounds(
                fav ? R.drawable.ic_star_on : R.drawable.ic_star_off, 0, 0, 0);
    }
}
