package com.dalnolor.app;

import org.json.JSONArray;

/**
 * Episode‑grid (TV series) logic.
 * Owns the focus wiring for the season selector / episode cards and the
 * paint of the first chunk of episodes.  Far episodes are appended in
 * the background by {@link #paintEpisodeChunk} so the first grid frame
 * is never blocked.
 */
final class EpisodeStrip {

    /**
     * Callbacks and views supplied by the owning screen. wireFocus stops when the season selector
     * or play button is null, and paint stops when the list is null; the other view getters may
     * return null and are then skipped.
     */
    interface Host {
        android.view.View playButton();
        android.view.View listButton();
        android.view.View restartButton();
        android.view.View rateRow();
        android.view.View seasonSelector();
        android.widget.LinearLayout list();
        android.widget.TextView title();
        android.widget.TextView loading();
        android.widget.ScrollView scroll();
        android.app.Activity activity();
        int dp(int v);
        int progressPct(String contentId);
        int progressSec(String contentId);
        void playEpisode(Catalog.Item item, String contentId, String epName, int seriesNumber);
    }

    /** Episodes rendered before handing the rest off to background paints. */
    private static final int EPISODE_CHUNK = 18;

    private final Host host;
    /**
     * Bumped on every paint. A pending chunk that carries an older value stops, so repainting
     * cancels the previous background append.
     */
    private int paintGen;
    private Catalog.Item item;

    EpisodeStrip(Host host) {
        this.host = host;
    }

    /**
     * Re‑wire focus navigation so the info row and the episode grid form a
     * single vertical chain: DOWN from any info button lands on the first
     * episode, and UP from the first episode card returns to the info row (the
     * cards below it go UP to the card above).
     * <p>
     * For series the DOWN target is the season selector when it's visible (so
     * the user can pick a different season there), otherwise the first
     * episode card.
     */
    void wireFocus() {
        android.view.View season = host.seasonSelector();
        android.view.View play = host.playButton();
        if (season == null || play == null) return;
        boolean seasonVisible = season.getVisibility() == android.view.View.VISIBLE;
        // Is NO_ID when the list has no focusable card yet, for example while later chunks are
        // still pending or the playlist is empty. Passing NO_ID to setNextFocusDownId leaves DOWN
        // to the default focus search.
        int firstEpisodeId = firstEpisodeId();
        // With the selector visible, the chain is info row, then season selector, then first
        // episode. Otherwise the info row goes straight to the first episode.
        int bottomId = seasonVisible ? season.getId() : firstEpisodeId;
        play.setNextFocusDownId(bottomId);
        android.view.View listBtn = host.listButton();
        if (listBtn != null) listBtn.setNextFocusDownId(bottomId);
        android.view.View restart = host.restartButton();
        if (restart != null) restart.setNextFocusDownId(bottomId);
        android.view.View rate = host.rateRow();
        if (rate != null) rate.setNextFocusDownId(bottomId);
        if (seasonVisible) {
            season.setNextFocusUpId(play.getId());
            season.setNextFocusDownId(firstEpisodeId);
        }
        // Episodes UP → seasonSelector when visible, otherwise the play button.
        int upId = seasonVisible ? season.getId() : play.getId();
        android.widget.LinearLayout list = host.list();
        if (list == null) return;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View child = list.getChildAt(i);
            // A card is itself a view group; only a row that isn't focusable is searched for cards.
            if (child instanceof android.view.ViewGroup && !child.isFocusable()) {
                android.view.ViewGroup row = (android.view.ViewGroup) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    android.view.View ep = row.getChildAt(j);
                    if (ep.getId() != android.view.View.NO_ID && ep.isFocusable()) {
                        ep.setNextFocusUpId(upId);
                    }
                }
            } else if (child.getId() != android.view.View.NO_ID && child.getId() == firstEpisodeId) {
                child.setNextFocusUpId(upId);
            }
        }
    }

    /** Returns the id of the first focusable card in the list, or NO_ID. */
    int firstEpisodeId() {
        android.widget.LinearLayout list = host.list();
        if (list == null) return android.view.View.NO_ID;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View child = list.getChildAt(i);
            if (child.getId() != android.view.View.NO_ID && child.isFocusable()) {
                return child.getId();
            }
        }
        return android.view.View.NO_ID;
    }

    /** Returns the index (0‑based) of the card containing the current focus, or -1. */
    private int focusedIndex() {
        android.widget.LinearLayout list = host.list();
        if (list == null) return -1;
        android.view.View focus = host.activity().getCurrentFocus();
        if (focus == null) return -1;
        // Walk up to find the card (the direct child of list).
        android.view.View cur = focus;
        // Climbs from the focused view to the card that is a direct child of the list. Ends at
        // null when focus is outside the list.
        while (cur != null && cur.getParent() != list) {
            cur = cur.getParent() instanceof android.view.View
                    ? (android.view.View) cur.getParent() : null;
        }
        if (cur == null) return -1;
        // The tag is the playlist index stored by addEpisodeCard. Any other view yields -1.
        Object tag = cur.getTag();
        return (tag instanceof Integer) ? (Integer) tag : -1;
    }

    /** Requests focus on the card at the given index. */
    private void focus(int index) {
        android.widget.LinearLayout list = host.list();
        // The index is used as a child position and is checked here and again when the posted task
        // runs.
        if (list == null || index < 0 || index >= list.getChildCount()) return;
        // Posted to the list's queue so the request runs after the current rebuild has finished
        // adding cards.
        list.post(() -> {
            // Re‑check at runtime because the list may have changed
            // between scheduling and now.
            if (index >= list.getChildCount()) return;
            android.view.View child = list.getChildAt(index);
            if (child != null) child.requestFocus();
        });
    }

    /** Index of the first episode with more than 30 s of progress, or -1. */
    int resumeIndex(Catalog.Item item) {
        // The index is into item.episodes, not into the playlist passed to paint.
        if (item == null || item.episodes == null) return -1;
        for (int i = 0; i < item.episodes.length(); i++) {
            org.json.JSONObject ep = item.episodes.optJSONObject(i);
            if (ep == null) continue;
            // The progress must be strictly more than 30 s. For example, 31 s resumes and 30 s
            // does not.
            if (host.progressSec(ep.optString("contentId")) > 30) return i;
        }
        return -1;
    }

    void paint(Catalog.Item item, JSONArray playlist) {
        android.app.Activity a = host.activity();
        android.widget.LinearLayout list = host.list();
        if (list == null) return;
        this.item = item;
        android.widget.TextView loading = host.loading();
        if (loading != null) loading.setVisibility(android.view.View.GONE);
        // Must run before removeAllViews, because removing the cards drops the focus this reads.
        int focused = focusedIndex();
        list.removeAllViews();

        int total = playlist == null ? 0 : playlist.length();
        android.widget.TextView titleRef = host.title();
        if (titleRef != null) {
            // Shows the full range, for example "1-40" for 40 episodes, or "1-0" for an empty
            // playlist.
            titleRef.setText("1-" + total);
            titleRef.setTextColor(a.getResources().getColor(R.color.tv_text_dim));
        }
        int resume = resumeIndex(item);
        // Captured so every chunk of this paint can tell whether a newer paint has replaced it.
        int gen = ++paintGen;
        // With 40 episodes, indices 0–17 are added now, then 18–35 and 36–39 in later chunks.
        int firstBatch = Math.min(total, EPISODE_CHUNK);
        for (int idx = 0; idx < firstBatch; idx++) {
            addEpisodeCard(a, list, item, playlist, idx, resume);
        }
        if (total > firstBatch) {
            paintEpisodeChunk(a, list, item, playlist, firstBatch, total, resume, focused, gen);
        }
        // Wires only the cards added so far. The last chunk calls this again once the list is
        // complete.
        wireFocus();
        if (focused >= 0) focus(focused);
        android.widget.ScrollView scroll = host.scroll();
        if (resume >= 0 && scroll != null) {
            // Posted so list.getTop() is read after layout. It scrolls to 60 dp above the list,
            // not to the resume card itself.
            scroll.post(() -> scroll.scrollTo(0, list.getTop() - host.dp(60)));
        }
    }

    /**
     * Appends the next slice of episode cards and posts itself again until
     * the full series is in the list; then restores focus + wires nav.
     */
    private void paintEpisodeChunk(android.app.Activity a, android.widget.LinearLayout list,
            Catalog.Item item, JSONArray playlist, int from, int total, int resume,
            int focused, int gen) {
        // Stops this chain when a newer paint has started.
        if (gen != paintGen) return;
        int end = Math.min(from + EPISODE_CHUNK, total);
        for (int idx = from; idx < end; idx++) {
            addEpisodeCard(a, list, item, playlist, idx, resume);
        }
        if (end < total) {
            // 16 ms is about one frame at 60 Hz, so each chunk lands in its own frame.
            list.postDelayed(() -> paintEpisodeChunk(a, list, item, playlist, end, total,
                    resume, focused, gen), 16);
        } else {
            // Runs only after the last chunk, so the focus links cover every card.
            wireFocus();
            if (focused >= 0) focus(focused);
        }
    }

    private void addEpisodeCard(android.app.Activity a, android.widget.LinearLayout list,
            Catalog.Item item, JSONArray playlist, int idx, int resume) {
        org.json.JSONObject ep = playlist.optJSONObject(idx);
        if (ep == null) return;
        // Falls back to the 1-based position when seriesNumber is absent, for example index 4
        // shows as episode 5.
        int num = ep.optInt("seriesNumber", idx + 1);
        String contentId = ep.optString("contentId");
        String raw = ep.optString("name", "");
        // A card counts as watched when it is the resume index or it has any progress percentage
        // above 0.
        boolean watched = idx == resume || host.progressPct(contentId) > 0;
        String cleaned = VodFormat.episodeName(item, raw);
        String display = cleaned.isEmpty()
                ? a.getString(R.string.episode_default, num)
                : cleaned;
        // Subtitle repeats "Episode N" only when the episode has its own
        // name; otherwise the headline already shows the default.
        String subtitle = cleaned.isEmpty() ? "" : a.getString(R.string.episode_default, num);

        android.widget.LinearLayout card = new android.widget.LinearLayout(a);
        card.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_ep_item);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // A real id is required because wireFocus and firstEpisodeId skip views with NO_ID.
        card.setId(android.view.View.generateViewId());
        // Read back by focusedIndex to restore focus after a repaint.
        card.setTag(Integer.valueOf(idx));

        // Left accent bar for the resume / started episodes
        android.view.View accent = new android.view.View(a);
        accent.setBackgroundColor(a.getResources().getColor(R.color.tv_primary));
        // INVISIBLE rather than GONE keeps the 4 dp column, so titles line up across all cards.
        accent.setVisibility(watched ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
        android.widget.LinearLayout.LayoutParams accentLp =
                new android.widget.LinearLayout.LayoutParams(host.dp(4),
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        card.addView(accent, accentLp);

        // Text column: title + optional "Episode N" subtitle.
        android.widget.LinearLayout textCol = new android.widget.LinearLayout(a);
        textCol.setOrientation(android.widget.LinearLayout.VERTICAL);
        textCol.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take the space left after the accent bar.
        android.widget.LinearLayout.LayoutParams textLp =
                new android.widget.LinearLayout.LayoutParams(0,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLp.setMarginStart(host.dp(14));
        textCol.setLayoutParams(textLp);

        android.widget.TextView titleView = new android.widget.TextView(a);
        titleView.setText(display);
        titleView.setTextSize(16f);
        titleView.setTextColor(a.getResources().getColor(R.color.tv_text));
        titleView.setMaxLines(2);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setLineSpacing(0, 1.05f);
        textCol.addView(titleView);

        final android.widget.TextView subtitleView;
        if (subtitle.isEmpty()) {
            subtitleView = null;
        } else {
            android.widget.TextView sv = new android.widget.TextView(a);
            sv.setText(subtitle);
            sv.setTextSize(12f);
            sv.setTextColor(a.getResources().getColor(
                    watched ? R.color.tv_primary : R.color.tv_text_mute));
            android.widget.LinearLayout.LayoutParams subLp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = host.dp(2);
            sv.setLayoutParams(subLp);
            textCol.addView(sv);
            subtitleView = sv;
        }
        card.addView(textCol);

        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(host.dp(280), host.dp(78));
        lp.setMarginEnd(host.dp(10));
        card.setLayoutParams(lp);

        card.setOnFocusChangeListener((v, has) -> {
            // The ring is drawn as foreground so the bg_ep_item background stays underneath.
            v.setForeground(has ? a.getResources().getDrawable(R.drawable.bg_focus_ring, null) : null);
            titleView.setTextColor(a.getResources().getColor(R.color.tv_text));
            if (subtitleView != null) {
                int subColor;
                // The focused state uses the dim colour. On losing focus, the colour returns to
                // the one picked at creation.
                if (has) subColor = R.color.tv_text_dim;
                else if (watched) subColor = R.color.tv_primary;
                else subColor = R.color.tv_text_mute;
                subtitleView.setTextColor(a.getResources().getColor(subColor));
            }
        });
        // Uses the headline text, so an unnamed episode is played under its default "Episode N"
        // label.
        String epName = display;
        card.setOnClickListener(v -> host.playEpisode(item, contentId, epName, num));
        list.addView(card);
    }

}
