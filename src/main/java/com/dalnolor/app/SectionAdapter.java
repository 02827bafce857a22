package com.dalnolor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Vertical list of section rows (optionally led by a banner); each row is a horizontal rail of cards. */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The host supplies banner items, EPG text, favourites and progress, and it receives card
     * hover, open and paging events.
     */
    private final MainActivity host;
    // Data is fed only through submit(): `live` holds the same section objects and
    // order that were last handed to the differ, and `shown` becomes that list once the
    // differ has committed it and sent its change notices, so adapter positions and the
    // count index `shown` directly. The differ itself receives cloned sections so later
    // changes to the caller's lists do not alter what it is diffing.
    private List<Catalog.Section> live = new ArrayList<>();
    private List<Catalog.Section> shown = live;
    private List<Catalog.Section> lastSubmitted = new ArrayList<>();
    /** True if the given list is the one most recently submitted to this adapter. */
    boolean owns(List<Catalog.Section> s) { return lastSubmitted == s; }

    // Pool shared across the section rails of this adapter (so of one activity) so recycled
    // card views are reused instead of re-created as the user scrolls between rows.
    private final RecyclerView.RecycledViewPool railPool = new RecyclerView.RecycledViewPool();
    {
        // View types 0 and 1 match CardAdapter's live and VOD card types. Up to 12 of each are
        // kept for all rails combined.
        railPool.setMaxRecycledViews(0, 12);
        railPool.setMaxRecycledViews(1, 12);
    }

    private final AsyncListDiffer<Catalog.Section> differ;
    private static final DiffUtil.ItemCallback<Catalog.Section> SECTION_DIFF =
        new DiffUtil.ItemCallback<Catalog.Section>() {
            @Override public boolean areItemsTheSame(Catalog.Section a, Catalog.Section b) {
                // A section with a null title never matches anything, so it is treated as removed
                // and re-added on every submit.
                return a.title != null && a.title.equals(b.title);
            }
            /** A section counts as changed only when its item count or the item
             *  identities (same reference or same code) differ. */
            @Override public boolean areContentsTheSame(Catalog.Section a, Catalog.Section b) {
                if (a.items.size() != b.items.size()) return false;
                for (int i = 0; i < a.items.size(); i++) {
                    Catalog.Item ai = a.items.get(i), bi = b.items.get(i);
                    // When both sides hold the same Item reference, it counts as unchanged without
                    // looking at its code.
                    if (ai == bi) continue;
                    // A null code never matches, unless both sides hold the same reference, which
                    // the line above handles.
                    if (ai.code == null || !ai.code.equals(bi.code)) return false;
                }
                return true;
            }
        };

    public SectionAdapter(List<Catalog.Section> data, MainActivity host, boolean hasBanner) {
        this.host = host; this.banner = hasBanner;
        this.differ = new AsyncListDiffer<>(this, SECTION_DIFF);
        // Stable section ids so RecyclerView keeps row view-holders attached
        // even when rows are added/removed later by async loading.
        setHasStableIds(true);
        // Null or empty data leaves the list empty without calling the differ.
        if (data != null && !data.isEmpty()) submit(new ArrayList<>(data));
    }

    /** Row ids are assigned on first sight of a section title, so two different
     *  titles can never share an id and a title keeps its id across re-submits. */
    private final boolean banner;
    private final Map<String, Long> idByTitle = new HashMap<>();
    private long nextId = 1L;  // real row ids; -1 is returned for out-of-range positions
    @Override public long getItemId(int pos) {
        // The banner uses -2, which cannot clash with NO_ID (-1) or with section ids, since those
        // start at 1 and only count up.
        if (hasBanner() && pos == 0) return -2L;        // 广告横幅固定 id
        int i = hasBanner() ? pos - 1 : pos;
        if (i < 0 || i >= shown.size()) return RecyclerView.NO_ID;
        Catalog.Section s = shown.get(i);
        Long id = idByTitle.get(s.title);
        // Ids are handed out lazily, the first time a title is asked for. The map never shrinks,
        // so a title that is removed and later comes back gets its old id again.
        if (id == null) { id = nextId++; idByTitle.put(s.title, id); }
        return id;
    }

    /**
     * This is evaluated on every call, so the banner slot appears or disappears as soon as the
     * host's banner list changes. Every position-to-index mapping in this class goes through it.
     */
    public boolean hasBanner() { return banner && !host.getBannerItems().isEmpty(); }

    /** 当前已提交的 section 列表。 */
    public List<Catalog.Section> getSections() { return live; }

    public SectionAdapter(List<Catalog.Section> data, MainActivity host) {
        this(data, host, true);
    }

    /** Submit a copied, decoupled snapshot: `live` mirrors exactly what the
     *  differ holds, and changing the item lists in `data` later can't corrupt the differ. */
    private void submit(List<Catalog.Section> data) {
        // `live` is replaced before the differ finishes its background diff; `shown`, which
        // positions index, follows with the differ's change notices.
        live = data;
        lastSubmitted = data;
        List<Catalog.Section> snap = new ArrayList<>();
        for (Catalog.Section s : data) {
            // The copy gets a new item list but shares the Item objects. Identity checks in
            // areContentsTheSame therefore still succeed for unchanged items.
            Catalog.Section c = new Catalog.Section(s.title);
            c.items = new ArrayList<>(s.items);
            snap.add(c);
        }
        differ.submitList(snap, () -> shown = data);
    }

    public void setSections(List<Catalog.Section> data) {
        // Copying the outer list lets the caller keep changing its own list without touching
        // `live`; the caller's list is the one owns() and notifyLastAppended() follow.
        submit(new ArrayList<>(data));
        lastSubmitted = data;
    }

    private List<Catalog.Section> current() { return live; }

    /** 分页追加后调用：把当前列表重新提交给 differ，横向 item 引用不变 -> 不闪屏。 */
    void notifyLastAppended() {
        // With nothing submitted yet, there is nothing to re-diff.
        if (live.isEmpty()) return;
        // This resubmits the section objects of the caller's list, rows it appended included. The
        // differ still holds copies of the earlier item lists, so appended items change the size
        // and the row rebinds.
        List<Catalog.Section> caller = lastSubmitted;
        submit(new ArrayList<>(caller));
        lastSubmitted = caller;
    }

    /** 按标题同步一条顶级 section：有内容则替换或插入到 insertAt，无内容则移除。
     *  始终基于 Adapter 自己持有的 live 列表修改后重新提交，保证与 DiffUtil 输入同序。 */
    void syncRail(String title, Catalog.Section sec, int insertAt) {
        List<Catalog.Section> n = new ArrayList<>(current());
        int idx = -1;
        for (int i = 0; i < n.size(); i++) {
            if (title.equals(n.get(i).title)) { idx = i; break; }
        }
        if (sec == null || sec.items.isEmpty()) {
            // Nothing is submitted when the title is absent, so removing an unknown rail causes no
            // diff.
            if (idx >= 0) { n.remove(idx); submit(n); }
            return;
        }
        if (idx >= 0) {
            // DiffUtil 的 areItemsTheSame 用标题判断同一节；内容不同则刷新该行，无需重建 Adapter。
            Catalog.Section old = n.get(idx);
            Catalog.Section copy = new Catalog.Section(old.title);
            copy.items = new ArrayList<>(sec.items);
            // The copy is a new object. When this row rebinds, it sees a different section than
            // its CardAdapter holds and scrolls the rail back to the start.
            n.set(idx, copy);
            submit(n);
        } else {
            int i = Math.min(Math.max(insertAt, 0), n.size());
            // The caller's section object goes into `live` itself, not a copy. For example,
            // insertAt -3 becomes 0, and insertAt 99 with four sections becomes 4.
            n.add(i, sec);
            submit(n);
        }
    }

    /** 刷新某一节表头计数；该节不在当前列表或其行不可见时不做任何事。 */
    void refreshCount(Catalog.Section sec, RecyclerView outer) {
        // indexOf searches `shown`. The banner row, when shown, shifts the adapter position up by
        // one.
        int idx = shown.indexOf(sec);
        if (idx < 0) return;
        RecyclerView.ViewHolder vh = outer.findViewHolderForAdapterPosition(idx + (hasBanner() ? 1 : 0));
        if (vh instanceof SectionHolder) {
            ((SectionHolder) vh).count.setText(String.valueOf(sec.items.size()));
        }
    }

    @Override public int getItemViewType(int position) {
        if (hasBanner() && position == 0) return VT_BANNER;
        return VT_SECTION;
    }

    private static final int VT_SECTION = 0, VT_BANNER = 1;

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VT_BANNER) {
            View bv = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_banner, parent, false);
            return new RecyclerView.ViewHolder(bv) {};
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_section, parent, false);
        SectionHolder sh = new SectionHolder(v);
        // Build the inner horizontal row once per holder, sharing one card pool.
        sh.row.setLayoutManager(new LinearLayoutManager(v.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        sh.row.setRecycledViewPool(railPool);
        sh.row.setItemAnimator(null);       // no add/remove anims -> less churn & exact scrollToPosition snap
        sh.row.setItemViewCacheSize(6);     // a few off-screen cards kept warm: smoother row scroll, less rebind jitter
        // Starts empty; onBindViewHolder points it at the row's section.
        sh.row.setAdapter(new CardAdapter(new ArrayList<>(), host));
        // Infinite horizontal scroll: when this row nears its end, ask the host to
        // load the next page for the section currently bound to this row.
        sh.row.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Leftward or vertical movement never requests more items.
                if (dx <= 0) return; // only horizontal scroll to the right
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                CardAdapter ca = (CardAdapter) rv.getAdapter();
                if (lm == null || ca == null || ca.sec == null) return;
                // Paging triggers within six cards of the end. With 20 cards, that happens once
                // the last visible position reaches 14. It fires on every rightward scroll event
                // inside that window, so loadShelfMore receives repeated calls.
                if (lm.findLastVisibleItemPosition() >= ca.getItemCount() - 6)
                    host.loadShelfMore(ca.sec, ca);
            }
        });
        return sh;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VT_BANNER) {
            host.bindBannerView(holder.itemView);
            return;
        }
        int idx = hasBanner() ? position - 1 : position;
        // Positions outside `shown` can arrive while the banner flag changes. Such rows are left
        // unbound.
        if (idx < 0 || idx >= shown.size()) return;
        Catalog.Section s = shown.get(idx);
        SectionHolder sh = (SectionHolder) holder;
        sh.title.setText(s.title);
        // 标题为空串 -> 隐藏标题与计数。
        boolean noTitle = s.title.isEmpty();
        sh.title.setVisibility(noTitle ? View.GONE : View.VISIBLE);
        sh.count.setVisibility(noTitle ? View.GONE : View.VISIBLE);
        // The count reflects the section's item list at bind time. refreshCount updates it later
        // without a rebind.
        sh.count.setText(String.valueOf(s.items.size()));
        // Swap the inner adapter's backing section (recycles card views). Only reset the
        // horizontal scroll position when the row is genuinely rebound to a DIFFERENT shelf —
        // never when paging a shelf's own data in, so a user scrolled deep isn't yanked back.
        CardAdapter ca = (CardAdapter) sh.row.getAdapter();
        if (ca != null) {
            // This must be compared before setSection, which overwrites `ca.sec`.
            boolean shelfChanged = (ca.sec != s);
            ca.setSection(s);
            if (shelfChanged) sh.row.scrollToPosition(0);
        }
    }

    /**
     * The total is one banner row, when shown, plus one row per section the differ has notified.
     */
    @Override public int getItemCount() { return shown.size() + (hasBanner() ? 1 : 0); }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;
        final RecyclerView row;
        SectionHolder(View v) {
            super(v);
            title = v.findViewById(R.id.section_title);
            count = v.findViewById(R.id.section_count);
            row = v.findViewById(R.id.section_row);
        }
    }

    static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

        // The section this row shows. It is mutable: a recycled row is rebound to a
        // different section by swapping the backing list via setSection(), so the
        // CardAdapter keeps its identity and the card holder pool stays warm.
        Catalog.Section sec;
        private final MainActivity host;
        private final AsyncListDiffer<Catalog.Item> differ;
        private static final DiffUtil.ItemCallback<Catalog.Item> DIFF =
            new DiffUtil.ItemCallback<Catalog.Item>() {
                @Override public boolean areItemsTheSame(Catalog.Item a, Catalog.Item b) {
                    // Skeleton placeholders match only themselves by reference, so replacing one
                    // with a real item is seen as a remove plus an insert.
                    if (a.skeleton || b.skeleton) return a == b;
                    return a.code != null && a.code.equals(b.code);
                }
                @Override public boolean areContentsTheSame(Catalog.Item a, Catalog.Item b) {
                    if (a.skeleton || b.skeleton) return a == b;
                    return eq(a.name, b.name) && eq(a.img, b.img)
                        && eq(a.desc, b.desc) && a.score == b.score
                        && a.isVod() == b.isVod() && a.season == b.season
                        && eq(a.initials(), b.initials());
                }
                private boolean eq(String a, String b) {
                    return a == null ? b == null : a.equals(b);
                }
            };

        CardAdapter(List<Catalog.Item> data, MainActivity host) {
            this.host = host;
            this.differ = new AsyncListDiffer<>(this, DIFF);
            if (data != null && !data.isEmpty())
                differ.submitList(new ArrayList<>(data));
        }

        // 直播卡 / 点播卡 双 viewType，同一行里可混排。
        @Override public int getItemViewType(int pos) {
            // VOD items use type 1 and live items use type 0. These are the same numbers that the
            // shared pool sizes.
            return items().get(pos).isVod() ? 1 : 0;
        }

        /** Inflater bound to the application context rather than the activity. */
        private static LayoutInflater plainInflater(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext().getApplicationContext());
        }

        /**
         * VOD cards and live cards share the CardHolder class, but they inflate different layouts.
         */
        @Override public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = viewType == 1
                ? plainInflater(parent).inflate(R.layout.item_vod, parent, false)
                : plainInflater(parent).inflate(R.layout.item_program, parent, false);
            CardHolder ch = new CardHolder(v);
            // The item is read when the event fires, not when the listener is created, because the
            // holder gets rebound to other items.
            ch.itemView.setOnFocusChangeListener((vv, has) -> {
                Catalog.Item it = ch.item;
                if (it == null || it.skeleton) return;
                // Live cards draw the ring on their art frame. VOD cards have no art frame, so the
                // ring goes on the whole card.
                View ring = ch.artFrame != null ? ch.artFrame : vv;
                ring.setForeground(has ? vv.getResources().getDrawable(R.drawable.bg_focus_ring, null) : null);
                if (ch.score != null) {
                    int col = vv.getResources().getColor(has ? R.color.tv_primary : R.color.tv_text);
                    ch.score.setTextColor(col);
                    android.graphics.drawable.Drawable s = ch.score.getCompoundDrawables()[0];
                    if (s != null) s.setTint(col);
                }
                if (has) host.onCardHover(it);
            });
            ch.itemView.setOnClickListener(vv -> {
                Catalog.Item it = ch.item;
                if (it != null && !it.skeleton) host.onOpen(it);
            });
            ch.itemView.setOnLongClickListener(vv -> {
                // This returns true even for skeletons, so a long press on a placeholder is
                // consumed without any action.
                Catalog.Item it = ch.item; if (it != null && !it.skeleton) host.onCardLong(it);
                return true;
            });
            if (ch.star != null) {
                ch.star.setOnClickListener(vv -> {
                    Catalog.Item it = ch.item;
                    if (it != null && !it.skeleton) host.toggleFav(it.code, it.name);
                });
            }
            return ch;
        }

        private List<Catalog.Item> items() { return differ.getCurrentList(); }

        /** Re-point this adapter at a (different) section and rebind the row in place. */
        void setSection(Catalog.Section s) {
            // Another shelf's cards go at once: a diff would leave them on screen, focusable,
            // until it lands.
            if (this.sec != s) differ.submitList(null);
            this.sec = s;
            // A copy is submitted, so later appends to `s.items` only show up after another
            // submit.
            differ.submitList(new ArrayList<>(s.items));
        }

        void submitItems(List<Catalog.Item> items) {
            // The list is copied for the same reason as in setSection.
            differ.submitList(new ArrayList<>(items));
        }

        @Override public int getItemCount() { return items().size(); }

        @Override public void onBindViewHolder(CardHolder h, int pos) {
            bind(h, items().get(pos), pos);
        }

        private void bind(CardHolder h, Catalog.Item it, int pos) {
            h.item = it;
            // The item code is stored as the view tag, so code elsewhere can find a card view by
            // its item code.
            h.itemView.setTag(it.code);
            // A holder reused from a skeleton may still be running its pulse animation. Cancelling
            // it and resetting alpha to 1 stops the card from staying dimmed.
            h.itemView.animate().cancel();
            h.itemView.setAlpha(1f);
            // These lines restore focusability before branching; bindSkeleton then switches it off
            // again for placeholders.
            h.itemView.setFocusable(true);
            h.itemView.setFocusableInTouchMode(true);

            if (it.skeleton) {
                // 骨架卡：CardHolder 的视图在 ctor 已确定，这里只做内容切换。
                bindSkeleton(h, it, pos);
                return;
            }
            // 重置骨架态留下的交互与前景状态。
            resetCard(h);
            if (it.isVod()) { bindVod(h, it); return; }
            h.initial.setText(it.initials());
            h.title.setText(it.name);
            h.initial.setVisibility(View.VISIBLE);
            // 首字母底块：按 item 的 tileColor 着色，圆角矩形。
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setColor(it.tileColor());
            // The 14 is in dp. At density 2.0 it becomes a 28 px radius.
            d.setCornerRadius(14 * h.itemView.getResources().getDisplayMetrics().density);
            h.initial.setBackground(d);
            if (!it.img.isEmpty()) {
                Glide.with(h.poster).load(it.img)
                        // 显式落盘缓存解码后的图片。
                        .override(360, 360).dontAnimate().centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object m,
                                                                  com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> t, boolean fs) {
                                // 失败也清空 —— RecyclerView 复用 ImageView 时上一格的贴图可能还在。
                                h.poster.setImageDrawable(null);
                                return false;
                            }
                            @Override public boolean onResourceReady(android.graphics.drawable.Drawable r, Object m,
                                    com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> t,
                                    com.bumptech.glide.load.DataSource ds, boolean fs) {
                                // The initials tile is hidden only after the poster loads, so it
                                // stays visible while loading and when the load fails.
                                h.initial.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(h.poster);
            } else {
                // 无图也要主动清理 ImageView —— 否则 recycle 时上一格的图会一直叠在卡片上
                Glide.with(h.poster).clear(h.poster);
                h.poster.setImageDrawable(null);
            }
            if (it.isLive()) {
                String epg = host.epgLine(it);
                h.sub.setText(epg != null ? epg : h.itemView.getContext().getString(R.string.msg_no_epg));
            } else {
                String desc = it.desc;
                h.sub.setText(desc == null || desc.isEmpty() ? h.itemView.getContext().getString(R.string.msg_no_description) : desc);
            }
            boolean fav = host.isFav(it.code);
            h.star.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star_off);
            h.star.setColorFilter(fav ? h.itemView.getResources().getColor(R.color.tv_star)
                                      : h.itemView.getResources().getColor(R.color.tv_text_mute));
        }

        /** 回收时清掉 Glide target，避免旧请求在 holder 被新 item 复用后回填旧图。 */
        @Override public void onViewRecycled(CardHolder h) {
            // This undoes the skeleton animation and focus-ring state, so the next item bound here
            // starts from a neutral card.
            h.itemView.animate().cancel();
            h.itemView.setAlpha(1f);
            h.item = null;
            if (h.poster != null) Glide.with(h.poster).clear(h.poster);
            h.itemView.setForeground(null);
            if (h.artFrame != null) h.artFrame.setForeground(null);
            super.onViewRecycled(h);
        }

        /**
         * 骨架卡：纯代码填色（GradientDrawable）的占位块，配合 alpha 明暗动画。
         * 每张卡按位置错峰起步（pos % 10 × 50ms），明暗幅度 1.0 → 0.35 → 1.0。
         * 骨架卡不接焦点 / 点击，正式 bind 时由 resetCard 恢复。
         */
        private void bindSkeleton(CardHolder h, Catalog.Item it, int pos) {
            // Because `item` is cleared, the click, long-press, focus and star listeners all
            // return early for placeholders.
            h.item = null;                      // 骨架不持引用 → 点击/焦点回调一律忽略
            if (h.initial != null) {
                h.initial.setVisibility(View.VISIBLE);
                android.graphics.drawable.GradientDrawable d =
                    new android.graphics.drawable.GradientDrawable();
                d.setColor(0xFF222949);
                d.setCornerRadius(14 * h.itemView.getResources().getDisplayMetrics().density);
                h.initial.setBackground(d);
            }
            // 骨架期间：清掉可能残留的贴图（复用 holder 时旧图会还在）、隐掉其它字段
            if (h.poster != null) {
                Glide.with(h.poster).clear(h.poster);
                h.poster.setImageDrawable(null);
            }
            if (h.title != null) h.title.setText("");
            if (h.sub != null) h.sub.setText("");
            if (h.score != null) h.score.setVisibility(View.GONE);
            if (h.newChip != null) h.newChip.setVisibility(View.GONE);
            if (h.progress != null) h.progress.setVisibility(View.GONE);
            if (h.left != null) h.left.setVisibility(View.GONE);

            // 骨架不可交互：不抢遥控焦点，不响应点击
            h.itemView.setFocusable(false);
            h.itemView.setClickable(false);
            h.itemView.setForeground(null);

            // 纯代码淡入淡出：错峰起步 → 压暗到 0.35 → 亮回 1.0 → 条件满足时再来一轮。
            h.itemView.animate().cancel();
            h.itemView.setAlpha(1f);                                  // 每次 bind 从亮起步
            h.itemView.animate()
                .alpha(0.35f)
                .setDuration(400L)
                .setStartDelay((pos % 10) * 50L)         // 错峰起步，像扫描波一样过去
                .withEndAction(() -> h.itemView.animate()
                    .alpha(1f)
                    .setDuration(400L)
                    .withEndAction(() -> {
                        // 仅当该位置仍是骨架且 holder 仍挂在窗口上时才续下一轮。
                        // A holder still showing a placeholder keeps item null (see above).
                        Catalog.Item current = pos < items().size() ? items().get(pos) : null;
                        if (current != null && current.skeleton && h.item == null
                                && h.itemView.isAttachedToWindow()) bindSkeleton(h, it, pos);
                    })
                    .start())
                .start();
        }

        /**
         * This clears the alpha, focus, click and frame-foreground state that bindSkeleton may
         * have left on a reused holder.
         */
        private void resetCard(CardHolder h) {
            h.itemView.animate().cancel();
            h.itemView.setAlpha(1f);
            h.itemView.setFocusable(true);
            h.itemView.setClickable(true);
            if (h.artFrame != null) h.artFrame.setForeground(null);
        }

        /** 点播竖版卡：海报 + 角标，无 LIVE 指示。 */
        private void bindVod(CardHolder h, Catalog.Item it) {
            h.item = it;
            // 首字母底块 —— 跟直播同款
            h.initial.setText(it.initials());
            h.initial.setVisibility(View.VISIBLE);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setColor(it.tileColor());
            d.setCornerRadius(14 * h.itemView.getResources().getDisplayMetrics().density);
            h.initial.setBackground(d);
            if (!it.img.isEmpty()) {
                Glide.with(h.poster).load(it.img)
                        .override(360, 540).dontAnimate().centerCrop()
                        // 圆角海报，落盘缓存解码后的图片。
                        .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(
                            (int) (14 * h.itemView.getResources().getDisplayMetrics().density)))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(new com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable>() {
                            @Override public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object m,
                                                                  com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> t, boolean fs) {
                                h.poster.setImageDrawable(null);
                                return false;
                            }
                            @Override public boolean onResourceReady(android.graphics.drawable.Drawable r, Object m,
                                    com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable> t,
                                    com.bumptech.glide.load.DataSource ds, boolean fs) {
                                h.initial.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(h.poster);
            } else {
                Glide.with(h.poster).clear(h.poster);
                h.poster.setImageDrawable(null);
            }
            h.title.setText(it.name);
            // 年龄分级角标始终隐藏
            if (h.age != null) {
                h.age.setVisibility(View.GONE);
            }
            // 评分角标：有真分才显示带星图标版式
            if (h.score != null) {
                // A score of zero or below hides the badge completely.
                if (it.score > 0) {
                    h.score.setVisibility(View.VISIBLE);
                    // 星图标：真实 bounds + tint
                    android.graphics.drawable.Drawable starDrawable;
                    try {
                        // If the drawable fails to load, the score text is still shown, just
                        // without the star.
                        starDrawable = h.itemView.getResources().getDrawable(R.drawable.ic_star_on, null);
                    } catch (Throwable t) {
                        android.util.Log.w("SectionAdapter", "Failed to load star drawable", t);
                        starDrawable = null;
                    }
                    if (starDrawable != null) {
                        int sz = Math.round(13 * h.itemView.getResources().getDisplayMetrics().density);
                        starDrawable.setBounds(0, 0, sz, sz);
                        starDrawable.setTint(h.itemView.getResources().getColor(R.color.tv_text));
                        h.score.setCompoundDrawables(starDrawable, null, null, null);
                        h.score.setCompoundDrawablePadding(Math.round(4 * h.itemView.getResources().getDisplayMetrics().density));
                    }
                    // Locale.US always uses a dot as the decimal separator. For example, 8.46 is
                    // shown as "8.5".
                    h.score.setText(String.format(Locale.US, "%.1f", it.score));
                } else {
                    h.score.setVisibility(View.GONE);
                }
            }
            // NEW 角标：年份 >= 2025 时显示
            if (h.newChip != null) {
                int year = 0;
                // A null or non-numeric year falls back to 0, which keeps the NEW chip hidden.
                try { year = Integer.parseInt(it.year); } catch (Throwable ignore) {}
                h.newChip.setVisibility(year >= 2025 ? View.VISIBLE : View.GONE);
            }
            // 进度条：0-100 · 真实历史
            if (h.progress != null) {
                int pct = host.progressPct(it.code);
                // A progress of 0 or less hides the bar, and the old value is not reset.
                h.progress.setVisibility(pct > 0 ? View.VISIBLE : View.GONE);
                if (pct > 0) { h.progress.setProgress(pct); }
            }
            // 「剩 N 分」文案：剩余超过 30 秒时显示，分钟数向上取整
            if (h.left != null) {
                int sec = host.remainingSec(it.code);
                if (sec > 30) {
                    h.left.setVisibility(View.VISIBLE);
                    h.left.setText(h.itemView.getContext().getString(R.string.vod_left_min,
                        (sec + 59) / 60));
                } else {
                    h.left.setVisibility(View.GONE);
                }
            }
        }

        /** 直播卡与点播卡共用一个 holder 类型，按布局中存在的视图决定字段 */
        static class CardHolder extends RecyclerView.ViewHolder {
            // 共用
            final ImageView poster;       // 直播=logo / 点播=竖版海报
            final TextView initial;
            final TextView title;
            // 直播卡专用
            final ImageView star;
            final TextView sub;           // 直播：desc / EPG；点播卡为 null
            // 点播卡专用
            final TextView score;         // 评分角标
            final TextView newChip;       // NEW 角标
            final ProgressBar progress;  // 播放进度
            final TextView age;           // 年龄分级
            final TextView left;          // 「剩 N 分」
            // 直播卡外圈 —— 获焦时在其上绘制焦点环前景
            final View artFrame;          // 可为 null（点播卡无此节点）
            Catalog.Item item;            // 当前绑定的 item；骨架或回收后为 null

            CardHolder(View v) {
                super(v);
                // 通过 findViewById 结果是否为 null 判断当前是否装载的是点播版
                if (v.findViewById(R.id.vod_poster) != null) {
                    poster = v.findViewById(R.id.vod_poster);
                    artFrame = null;
                    initial = v.findViewById(R.id.vod_initial);
                    title = v.findViewById(R.id.vod_title);
                    sub = null;                 // 点播卡无 sub
                    star = null;                // 无收藏星
                    score = v.findViewById(R.id.vod_score);
                    newChip = v.findViewById(R.id.vod_new);
                    progress = v.findViewById(R.id.vod_progress);
                    age = v.findViewById(R.id.vod_age);
                    left = v.findViewById(R.id.vod_left);
                } else {
                    poster = v.findViewById(R.id.card_poster);
                    artFrame = v.findViewById(R.id.card_art_frame);
                    initial = v.findViewById(R.id.card_initial);
                    title = v.findViewById(R.id.card_title);
                    sub = v.findViewById(R.id.card_sub);
                    star = v.findViewById(R.id.card_star);
                    // These ids belong to the VOD layout. On a live card they resolve to null
                    // unless that layout also contains them.
                    score = v.findViewById(R.id.vod_score);
                    newChip = v.findViewById(R.id.vod_new);
                    progress = v.findViewById(R.id.vod_progress);
                    age = v.findViewById(R.id.vod_age);
                    left = v.findViewById(R.id.vod_left);
                }
                item = null;
            }
        }
    }
}
