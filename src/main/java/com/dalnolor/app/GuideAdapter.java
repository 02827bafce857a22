package com.dalnolor.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Channel strip adapter. Paints item_guide_row rows and forwards
/// focus/click/long-press to the host.
public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.Holder> {

    /// Row state the activity owns (favorites, EPG lines) plus the three row events.
    public interface Host {
        boolean isFav(String code);
        /// Now-line for the row, or null when there is none.
        String epgLine(Catalog.Item item);
        /// Next-programme line, or null when no EPG / no next.
        String epgNext(Catalog.Item item);
        /// Progress, or -1 when there is no EPG progress to draw.
        int epgProgress(Catalog.Item item);
        void onGuidePick(Catalog.Item item);
        void onGuideLongPress(Catalog.Item item);
        /// Channel under focus.
        void onGuideFocus(Catalog.Item item);
    }

    /// Payload that asks a row to update only its EPG-dependent views.
    /// Object-identity compared, so unrelated payloads never match.
    static final Object PAYLOAD_EPG = new Object();

    private final List<Catalog.Item> items;
    private final Host host;
    /**
     * Empty string means no current channel; setCurrent maps null to this, so comparisons never
     * see null.
     */
    private String currentCode = "";
    // Stable ids per channel code.
    private final Map<String, Long> idByCode = new HashMap<>();
    /**
     * Ids start at 1 and only grow, so a code never shares an id with another code.
     */
    private long nextId = 1;

    public GuideAdapter(List<Catalog.Item> items, Host host) {
        this.items = items;
        this.host = host;
        setHasStableIds(true);
    }

    /**
     * An id is assigned the first time a code is asked for and kept for the adapter's life, so a
     * reordered list keeps each channel's id. A code listed again takes the id of its n-th row.
     */
    @Override public long getItemId(int position) {
        String code = items.get(position).code;
        int seen = 0;
        for (int i = 0; i < position; i++) if (code.equals(items.get(i).code)) seen++;
        if (seen > 0) code += "\n" + seen;
        Long id = idByCode.get(code);
        if (id == null) { id = nextId++; idByCode.put(code, id); }
        return id;
    }

    /// Refresh the rows for a channel from item data.
    public void notifyCode(String code) {
        // Every row carrying the code is refreshed, not just the first match.
        if (code == null) return;
        for (int i = 0; i < items.size(); i++) {
            if (code.equals(items.get(i).code)) notifyItemChanged(i);
        }
    }

    /// Skip a no-op call, notify only the rows whose "current" state changed
    /// instead of the whole list.
    public void setCurrent(String code) {
        if (code == null) code = "";
        if (code.equals(currentCode)) return;
        String old = currentCode;
        currentCode = code;
        for (int i = 0; i < items.size(); i++) {
            String c = items.get(i).code;
            // Only the row losing and the row gaining "current" change background; e.g. moving
            // from "a" to "b" notifies two rows, not the list.
            if (c.equals(old) || c.equals(currentCode)) notifyItemChanged(i);
        }
    }

    /// The strip showing this adapter — needed to find the rows currently on
    /// screen for the payload refresh.
    private RecyclerView strip;
    void attachStrip(RecyclerView rv) { strip = rv; }

    /// Re-render EPG views on the rows actually on screen; falls back to a full
    /// refresh when no strip or no rows are attached.
    public void repaintVisible() {
        RecyclerView rv = strip;
        // With nothing attached there are no visible positions to target, so the whole list is
        // rebound.
        if (rv == null || rv.getChildCount() == 0) { notifyDataSetChanged(); return; }
        int first = rv.getChildViewHolder(rv.getChildAt(0)).getAdapterPosition();
        int last = rv.getChildViewHolder(rv.getChildAt(rv.getChildCount() - 1)).getAdapterPosition();
        // A child still being laid out or removed can report NO_POSITION; the range then widens
        // toward the list ends.
        if (first == RecyclerView.NO_POSITION) first = 0;
        if (last == RecyclerView.NO_POSITION) last = getItemCount() - 1;
        first = Math.max(0, first);
        // Clamping keeps the range inside the data; an empty list gives count 0 and no notify.
        last = Math.min(getItemCount() - 1, last);
        int count = last - first + 1;
        if (count > 0) notifyItemRangeChanged(first, count, PAYLOAD_EPG);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_row, parent, false);
        Holder h = new Holder(v);
        // Row events act on whatever item the holder is currently bound to.
        h.root.setOnFocusChangeListener((fv, hasFocus) -> {
            // Listeners are set once per holder and read h.item at event time, so they follow
            // rebinding; null before the first bind.
            if (h.item != null) applyFocus(h, h.item, hasFocus);
        });
        h.root.setOnClickListener(fv -> {
            if (h.item != null) host.onGuidePick(h.item);
        });
        h.root.setOnLongClickListener(fv -> {
            if (h.item != null) host.onGuideLongPress(h.item);
            // Returning true consumes the long press so a click does not also fire.
            return true;
        });
        return h;
    }

    @Override public void onBindViewHolder(Holder h, int position) {
        Catalog.Item it = items.get(position);
        // Numbers of 0 or below show a dash.
        h.num.setText(it.number > 0 ? String.valueOf(it.number) : "—");
        h.name.setText(it.name);
        h.star.setVisibility(host.isFav(it.code) ? View.VISIBLE : View.GONE);
        h.root.setBackgroundResource(it.code.equals(currentCode)
                ? R.drawable.bg_channel_sel : R.drawable.bg_channel);
        bindEpg(h, it);

        // Initial-letter tile. Always render the colored tile; if an img URL exists,
        // Glide paints over it and onResourceReady hides the letter.
        h.initial.setVisibility(View.VISIBLE);
        h.initial.setText(it.initials());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(it.tileColor());
        shape.setCornerRadius(12 * h.itemView.getResources().getDisplayMetrics().density);
        h.initial.setBackground(shape);
        // img must be non-null; an empty string means no logo and the letter tile stays.
        if (!it.img.isEmpty()) {
            Glide.with(h.logo).load(it.img)
                    .centerCrop()
                    .override(240, 240)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .listener(new RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(
                                GlideException e, Object model,
                                Target<Drawable> target, boolean isFirst) {
                            h.logo.setImageDrawable(null);
                            // Returning false lets Glide still apply its error handling to the
                            // target.
                            return false;
                        }
                        @Override public boolean onResourceReady(
                                Drawable resource, Object model,
                                Target<Drawable> target, DataSource dataSource, boolean isFirst) {
                            h.initial.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(h.logo);
        } else {
            // Clearing cancels any load still running from the row's previous channel, which would
            // otherwise paint the wrong logo.
            Glide.with(h.logo).clear(h.logo);
            h.logo.setImageDrawable(null);
        }

        // Re-apply the focused look when the rebound row already holds focus.
        h.item = it;
        // Focus listeners fire only on change, so a row that kept focus across rebind would keep
        // stale colors without this.
        if (h.root.hasFocus()) applyFocus(h, it, true);
    }

    @Override public void onBindViewHolder(Holder h, int position, List<Object> payloads) {
        // Any payload list containing PAYLOAD_EPG takes the cheap path; other payloads fall
        // through to a full bind.
        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_EPG)) {
            // EPG-only refresh: no logo reload, no background/ring change.
            Catalog.Item it = items.get(position);
            // h.item is refreshed here too so row events act on the item now at this position.
            h.item = it;
            bindEpg(h, it);
            return;
        }
        super.onBindViewHolder(h, position, payloads);
    }

    /// The EPG-dependent view state of a row. Cheap (setText/GONE), no resource loads,
    /// so a full bind can call it and a payload refresh calls it alone.
    private void bindEpg(Holder h, Catalog.Item it) {
        boolean isFav = host.isFav(it.code);
        h.star.setVisibility(isFav ? View.VISIBLE : View.GONE);

        String epg = host.epgLine(it);
        // A null now-line shows the short no-EPG text; an empty line is shown as is.
        h.prog.setText(epg != null ? epg : h.itemView.getContext().getString(R.string.msg_no_epg_short));
        String nxt = host.epgNext(it);
        if (nxt != null && !nxt.isEmpty()) {
            h.next.setVisibility(View.VISIBLE);
            h.next.setText(nxt);
        } else {
            h.next.setVisibility(View.GONE);
        }
        int p = host.epgProgress(it);
        // Negative progress hides the bar; 0 still shows an empty bar.
        if (p >= 0) {
            h.progbar.setVisibility(View.VISIBLE);
            h.progbar.setProgress(p);
        } else {
            h.progbar.setVisibility(View.GONE);
        }
    }

    private void applyFocus(Holder h, Catalog.Item it, boolean focused) {
        if (focused) {
            h.root.setBackgroundResource(R.drawable.bg_guide_focus);
            // The ring is a foreground so it draws above the row content; onViewRecycled removes
            // it.
            h.root.setForeground(h.root.getContext().getDrawable(R.drawable.bg_focus_ring));
            Context ctx = h.root.getContext();
            h.num.setTextColor(ctx.getColor(R.color.tv_primary));
            h.name.setTextColor(ctx.getColor(R.color.tv_text));
            h.prog.setTextColor(ctx.getColor(R.color.tv_text_dim));
            h.next.setTextColor(ctx.getColor(R.color.tv_text_mute));
            // Only gaining focus reports to the host; losing focus does not.
            host.onGuideFocus(it);
        } else {
            // Unfocused rows return to the selected or plain background by currentCode.
            h.root.setBackgroundResource(it.code.equals(currentCode)
                    ? R.drawable.bg_channel_sel : R.drawable.bg_channel);
            h.root.setForeground(null);
            Context ctx = h.root.getContext();
            h.num.setTextColor(ctx.getColor(R.color.tv_text_dim));
            h.name.setTextColor(ctx.getColor(R.color.tv_text));
            h.prog.setTextColor(ctx.getColor(R.color.tv_text_dim));
            h.next.setTextColor(ctx.getColor(R.color.tv_text_mute));
        }
    }

    @Override public int getItemCount() { return items.size(); }

    @Override public void onViewRecycled(Holder h) {
        super.onViewRecycled(h);
        // Cancels pending logo loads so a recycled holder is not painted with an old channel's
        // image.
        Glide.with(h.logo).clear(h.logo);
        // Drop the focus ring a row may still carry when it is recycled.
        h.root.setForeground(null);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View root;
        final TextView num;
        final ImageView logo;
        final TextView initial;
        final TextView name;
        final TextView prog;
        final TextView next;
        final ProgressBar progbar;
        final ImageView star;
        Catalog.Item item;
        Holder(View v) {
            super(v);
            root = v.findViewById(R.id.gc_root);
            num = v.findViewById(R.id.gc_num);
            logo = v.findViewById(R.id.gc_logo);
            initial = v.findViewById(R.id.gc_initial);
            name = v.findViewById(R.id.gc_name);
            prog = v.findViewById(R.id.gc_prog);
            next = v.findViewById(R.id.gc_next);
            progbar = v.findViewById(R.id.gc_progbar);
            star = v.findViewById(R.id.gc_star);
        }
    }
}
