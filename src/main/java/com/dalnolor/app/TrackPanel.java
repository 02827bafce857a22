package com.dalnolor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackPanel {

    /** Context handed in by the Activity; reads VOD state and triggers actions. */
    interface Host {
        boolean vodMode();
        PlayerEngine engine();
        Activity activity();
        View surface();
        JSONArray vodEps();
        int vodEpNum();
        Catalog.Item vodItem();
        SharedPreferences prefs();
        Handler handler();
        View vodCtl();
        View vodUi();
        View vodSubtitles();

        void pokeVod();
        void focusSeek();
        void cancelHideUi();
        void applySubStyle();
        void refreshSubPreview();
        void saveProgress(long pos, long dur);
        void playVod0(Catalog.Item item, String nextCid, String nextTitle, int nextEpNum);

        int dp(int v);
        String key(String k);
    }

    private final Host host;

    private View trackPopup;
    private LinearLayout trackAudioRow;
    private LinearLayout trackSubRow;
    private LinearLayout trackEpRow;
    private LinearLayout trackQRow;
    private LinearLayout trackArRow;
    private LinearLayout trackSSizeRow;
    private LinearLayout trackSColorRow;
    private LinearLayout trackSBgRow;

    /** idx → TrackDesc for audio/subtitle rows of the open sheet (null = disable subs). */
    private final List<PlayerEngine.TrackDesc> audioSel = new ArrayList<>();
    private final List<PlayerEngine.TrackDesc> subSel = new ArrayList<>();

    TrackPanel(Host host) { this.host = host; }

    /** Resolve the sheet views. Call after the layout is inflated. */
    void bind() {
        Activity a = host.activity();
        trackPopup = a.findViewById(R.id.track_popup);
        trackAudioRow = a.findViewById(R.id.track_audio_row);
        trackSubRow = a.findViewById(R.id.track_sub_row);
        trackEpRow = a.findViewById(R.id.track_ep_row);
        trackQRow = a.findViewById(R.id.track_q_row);
        // No aspect-ratio chip row in the sheet; users of trackArRow are null-guarded.
        trackArRow = null;
        trackSSizeRow = a.findViewById(R.id.track_ssize_row);
        trackSColorRow = a.findViewById(R.id.track_scolor_row);
        trackSBgRow = a.findViewById(R.id.track_sbg_row);
        // Tapping the backdrop closes the sheet.
        trackPopup.setOnClickListener(v -> close());
    }

    boolean isShowing() { return trackPopup != null && trackPopup.getVisibility() == View.VISIBLE; }
    View view() { return trackPopup; }

    /** True when the view lives inside the sheet. */
    boolean contains(View v) {
        View cur = v;
        while (cur != null) {
            if (cur == trackPopup) return true;
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return false;
    }

    // ── Open / close ──────────────────────────────────────────────────────

    void open() { open(false); }

    /**
     * Build and show the track sheet: audio and subtitle track chips, episodes (for series),
     * quality, aspect-ratio and subtitle-style rows.
     */
    void open(boolean scrollToEnd) {
        Activity act = host.activity();
        PlayerEngine eng = host.engine();
        List<PlayerEngine.TrackDesc> tracks = eng.trackDescs();

        audioSel.clear();
        subSel.clear();

        List<String> audioDisp = new ArrayList<>();
        List<String> subDisp = new ArrayList<>();
        subDisp.add(act.getString(R.string.track_subtitles_off));
        // subSel and subDisp stay index-aligned: slot 0 is the off row, so text tracks start at
        // index 1.
        subSel.add(null); // index 0 = subtitles off

        int idx = 1;
        // Count repeated audio labels so duplicates get a number suffix.
        Map<String, Integer> labelCount = new HashMap<>();
        for (PlayerEngine.TrackDesc t : tracks) {
            String base = Languages.readable(act, t.lang);
            if (base.isEmpty()) {
                // Tracks without a readable language get a running number; idx counts only those
                // tracks, starting at 1.
                base = act.getString(R.string.track_number, idx);
                idx++;
            }
            // The label is appended only when it adds something beyond the language code, compared
            // case-insensitively.
            if (!t.label.isEmpty() && !t.label.equalsIgnoreCase(t.lang)) base += act.getString(R.string.track_label_sep) + t.label;
            if (t.type == 2) { // audio
                Integer prev = labelCount.get(base);
                // The count is kept under the label before the suffix, so a third identical track
                // gets the next number after the second's.
                labelCount.put(base, prev == null ? 1 : prev + 1);
                if (prev != null) base += act.getString(R.string.track_label_sep) + (prev + 1);
                audioSel.add(t);
                audioDisp.add(base + (t.selected ? act.getString(R.string.track_selected_mark) : ""));
            } else if (t.type == 3) { // text
                subSel.add(t);
                subDisp.add(base + (t.selected ? act.getString(R.string.track_selected_mark) : ""));
            }
        }

        List<JSONObject> epList = new ArrayList<>();
        int epSel = -1;
        JSONArray vodEps = host.vodEps();
        int vodEpNum = host.vodEpNum();
        if (vodEps != null) {
            for (int ei = 0; ei < vodEps.length(); ei++) {
                JSONObject ep = vodEps.optJSONObject(ei); if (ep == null) continue;
                // Entries without seriesNumber use their 1-based position in the array.
                int en = ep.optInt("seriesNumber", ei+1);
                // Without a known episode number the first episode counts as current.
                boolean isSel = en == vodEpNum || (vodEpNum <= 0 && en == 1);
                epList.add(ep);
                if (isSel) epSel = epList.size() - 1;
            }
        }

        // The quality row only shows when there is more than one choice.
        List<String> qs = eng.vodQualities(); String curQ = eng.vodQuality();
        boolean hasQ = qs.size() > 1;
        act.findViewById(R.id.track_q_hdr).setVisibility(hasQ ? View.VISIBLE : View.GONE);
        act.findViewById(R.id.track_q_wrap).setVisibility(hasQ ? View.VISIBLE : View.GONE);

        // Fill audio/subtitle chips; each returns its selected chip for default focus.
        View focusA = fillAudioChips(audioDisp, audioSel);
        View focusS = fillSubChips(subDisp, subSel);

        // Show/hide episode section and fill it with numbered chips.
        boolean hasEps = !epList.isEmpty();
        act.findViewById(R.id.track_ep_hdr).setVisibility(hasEps ? View.VISIBLE : View.GONE);
        act.findViewById(R.id.track_ep_wrap).setVisibility(hasEps ? View.VISIBLE : View.GONE);
        View focusE = fillEpChips(epList, epSel);

        // Fill quality and aspect-ratio chip rows, then show the popup.
        View focusQ = fillQualChips(qs, curQ);
        View focusAR = fillAspectChips();
        fillSubStyleChips();
        trackPopup.setVisibility(View.VISIBLE);
        host.cancelHideUi();
        View vHint = act.findViewById(R.id.vp_down_hint);
        if (vHint != null) vHint.setVisibility(View.GONE);
        // Keep the chrome visible while the sheet is up so it can lift together
        // with the sheet and back down when it closes.
        host.vodUi().setVisibility(View.VISIBLE);
        host.vodUi().setAlpha(1f);

        // Lift the VOD controls with the sheet once the card has been measured.
        View ctl = host.vodCtl();
        View card = ((ViewGroup) trackPopup).getChildAt(0);
        if (card != null) {
            // Entrance: slide+fade the card up.
            card.setTranslationY(host.dp(48));
            card.setAlpha(0f);
            card.animate().translationY(0f).alpha(1f).setDuration(220).start();
            // Posted so the card's height is measured before capping and lifting.
            card.post(() -> {
                // The sheet may have been closed before this runs.
                if (!isShowing()) return;
                // Cap the card at 46% of the screen height.
                int cap = act.getResources().getDisplayMetrics().heightPixels * 46 / 100;
                if (card.getHeight() > cap) {
                    ViewGroup.LayoutParams lp = card.getLayoutParams();
                    lp.height = cap;
                    card.setLayoutParams(lp);
                }
                // The lift matches the capped height even if the layout change has not been
                // measured yet.
                int lift = Math.min(card.getHeight(), cap);
                ctl.animate().translationY(-lift).setDuration(240).start();
                View subs = host.vodSubtitles();
                if (subs != null) { subs.animate().cancel(); subs.animate().translationY(-host.dp(96)).setDuration(240).start(); }
            });
        }

        // Focus order: current episode, current audio, current subtitle, first subtitle chip,
        // current quality, aspect ratio.
        View focus = focusE != null ? focusE : focusA != null ? focusA : focusS != null ? focusS
                : firstChip(trackSubRow) != null ? firstChip(trackSubRow) : focusQ != null ? focusQ : focusAR;
        if (focus != null) focus.requestFocus();
    }

    void close() {
        if (trackPopup != null) trackPopup.setVisibility(View.GONE);
        // Bring the controls back in step with the sheet going away.
        host.vodCtl().animate().translationY(0f).setDuration(200).start();
        host.pokeVod();
        host.focusSeek();
    }

    boolean handleKey(KeyEvent ev) {
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                close(); return true;
        }
        View focus = host.activity().getCurrentFocus();
        // Any key arriving while focus is outside the sheet is consumed, so it never reaches the
        // player behind it.
        if (focus == null || !contains(focus)) {
            // Focus is outside the sheet: pull it onto the first focusable view inside.
            View first = firstFocusable(trackPopup);
            if (first != null) first.requestFocus();
            return true;
        }
        // UP from the top row closes the sheet.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && FocusFinder.getInstance().findNextFocus(
                (ViewGroup) trackPopup, focus, View.FOCUS_UP) == null) {
            close(); return true;
        }
        return false;
    }

    private static View firstFocusable(View v) {
        if (v == null) return null;
        // Depth-first, the first match wins; a focusable parent is returned before its children.
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /** First chip of a row, or null when the row is empty. */
    private static View firstChip(LinearLayout row) {
        return row.getChildCount() > 0 ? row.getChildAt(0) : null;
    }

    // ── Chip builders ─────────────────────────────────────────────────────

    private TextView chip(String txt, boolean sel) {
        Activity act = host.activity();
        TextView tv = new TextView(act);
        // Prefix the selected chip's label with a mark so the active option is
        // visible without comparing colors.
        tv.setText((sel ? act.getString(R.string.chip_selected) : "") + txt);
        tv.setTextSize(13f);
        tv.setTextColor(act.getResources().getColor(sel ? R.color.tv_on_primary : R.color.tv_text));
        int pH = host.dp(14), pV = host.dp(6);
        tv.setPadding(pH, pV, pH, pV);
        tv.setBackgroundResource(sel ? R.drawable.bg_pill_accent : R.drawable.bg_chip_off);
        tv.setFocusable(true); tv.setFocusableInTouchMode(true); tv.setClickable(true);
        tv.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(host.dp(10));
        tv.setLayoutParams(lp);
        return tv;
    }

    /** Strip the localized selected-mark suffix from a chip label string. */
    private String stripMark(String label) {
        return label.replace(host.activity().getString(R.string.track_selected_mark), "");
    }

    /** Populate the row of audio-track chips. Returns the selected chip. */
    private View fillAudioChips(List<String> disp, List<PlayerEngine.TrackDesc> sel) {
        Activity act = host.activity();
        trackAudioRow.removeAllViews();
        boolean hasAudio = !disp.isEmpty();
        act.findViewById(R.id.track_audio_hdr).setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        ((View) trackAudioRow.getParent()).setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        View focusChip = null;
        for (int i = 0; i < disp.size(); i++) {
            final PlayerEngine.TrackDesc audio = sel.get(i);
            TextView tv = chip(stripMark(disp.get(i)), audio.selected);
            tv.setOnClickListener(v -> {
                host.engine().selectTrackDesc(audio);
                host.prefs().edit().putString("pref_audio_lang", audio.lang).apply();
                close();
            });
            trackAudioRow.addView(tv);
            if (audio.selected) focusChip = tv;
        }
        return focusChip;
    }

    /** Same as {@link #fillAudioChips} but for subtitles. */
    private View fillSubChips(List<String> disp, List<PlayerEngine.TrackDesc> sel) {
        Activity act = host.activity();
        trackSubRow.removeAllViews();
        // disp always holds the off row, so hasSubs is true even when no text track exists.
        boolean hasSubs = !disp.isEmpty();
        act.findViewById(R.id.track_sub_lbl).setVisibility(hasSubs ? View.VISIBLE : View.GONE);
        ((View) trackSubRow.getParent()).setVisibility(hasSubs ? View.VISIBLE : View.GONE);
        View focusChip = null;
        boolean subOff = noSubSelected();
        for (int i = 0; i < disp.size(); i++) {
            final PlayerEngine.TrackDesc sub = sel.get(i);
            // The off chip is marked selected exactly when no text track is selected.
            boolean selected = sub == null ? subOff : sub.selected;
            TextView tv = chip(stripMark(disp.get(i)), selected);
            tv.setOnClickListener(v -> {
                String storedLang = "off";
                if (sub == null) {
                    // Off row: disable any selected text track, then persist "off".
                    host.engine().disableSubtitles();
                } else {
                    // Disabling first stops the old text track from staying on next to the new
                    // one.
                    host.engine().disableSubtitles();
                    host.engine().selectTrackDesc(sub);
                    storedLang = sub.lang;
                }
                host.prefs().edit().putString("pref_sub_lang", storedLang).apply();
                close();
            });
            trackSubRow.addView(tv);
            // Later selected chips override earlier ones, so the last selected chip gets focus.
            if (selected) focusChip = tv;
        }
        return focusChip;
    }

    /** True when no subtitle track is selected (index 0 is the off row). */
    private boolean noSubSelected() {
        for (int i = 1; i < subSel.size(); i++) {
            PlayerEngine.TrackDesc sub = subSel.get(i);
            if (sub != null && sub.selected) return false;
        }
        return true;
    }

    /** Populate the episode selection row. Returns the selected chip, or null if none. */
    private View fillEpChips(List<JSONObject> eps, int sel) {
        trackEpRow.removeAllViews();
        View focusChip = null;
        for (int i = 0; i < eps.size(); i++) {
            final int ii = i;
            final JSONObject ep = eps.get(i);
            boolean selected = ii == sel;
            TextView tv = chip(String.valueOf(ep.optInt("seriesNumber", ii + 1)), selected);
            tv.setOnClickListener(v -> {
                // optString yields an empty string when contentId is absent, and that is passed on
                // unchanged.
                String nextCid = ep.optString("contentId");
                // Progress is saved before close() and playback switch, while position and
                // duration still belong to the current episode.
                host.saveProgress(host.engine().positionMs(), host.engine().durationMs());
                close();
                // Without seriesNumber the position is passed on, the same fallback as the chip label.
                host.playVod0(host.vodItem(), nextCid, ep.optString("name"), ep.optInt("seriesNumber", ii + 1));
            });
            trackEpRow.addView(tv);
            if (selected) focusChip = tv;
        }
        return focusChip;
    }

    /** Populate quality chips. Returns the selected chip. */
    private View fillQualChips(List<String> qs, String curQ) {
        trackQRow.removeAllViews();
        View focusChip = null;
        for (String q : qs) {
            boolean sel = q.equals(curQ);
            TextView tv = chip(q, sel);
            tv.setOnClickListener(v -> {
                // The sheet closes before the quality switch; the preference is stored after the
                // switch call.
                close();
                host.engine().setVodQuality(q);
                host.prefs().edit().putString("pf_quality", q).apply();
            });
            trackQRow.addView(tv);
            if (sel) focusChip = tv;
        }
        return focusChip;
    }

    private String[] aspectLabels() {
        return host.activity().getResources().getStringArray(R.array.aspect_names);
    }


    /** Populate aspect-ratio chips (pf_aspect). Returns the selected chip. */
    private View fillAspectChips() {
        // trackArRow is always null after bind(), so this returns null and no aspect chips are
        // built.
        if (trackArRow == null) return null;
        trackArRow.removeAllViews();
        int curAR = host.prefs().getInt("pf_aspect", 0);
        String[] lbl = aspectLabels();
        View focusChip = null;
        for (int i = 0; i < lbl.length; i++) {
            final int ii = i;
            // A stored index outside the label range leaves no chip selected.
            boolean sel = (ii == curAR);
            TextView tv = chip(lbl[ii], sel);
            tv.setOnClickListener(v -> {
                host.prefs().edit().putInt("pf_aspect", ii).apply();
                close();
                // Applied after close(), once the preference is saved, so applyAspect reads the
                // new mode.
                applyAspect();
            });
            trackArRow.addView(tv);
            if (sel) focusChip = tv;
        }
        return focusChip;
    }

    /**
     * Fill the subtitle-style rows (size / text colour / background) of the track sheet;
     * the preview line shows the result live.
     */
    private void fillSubStyleChips() {
        fillStyleRow(trackSSizeRow,  "sub_size",  host.activity().getResources().getStringArray(R.array.sub_size_names),  1);
        fillStyleRow(trackSColorRow, "sub_color", host.activity().getResources().getStringArray(R.array.sub_color_names), 0);
        fillStyleRow(trackSBgRow,    "sub_bg",    host.activity().getResources().getStringArray(R.array.sub_bg_names),    0);
        host.refreshSubPreview();

        // Wire vertical focus between the three style rows explicitly: DOWN goes to
        // the first chip of the next row, UP to the last chip of the previous row.
        LinearLayout[] rows = { trackSSizeRow, trackSColorRow, trackSBgRow };
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = rows[r];
            if (row == null) continue;
            for (int i = 0; i < row.getChildCount(); i++) {
                View chip = row.getChildAt(i);
                // The chips get their ids in fillStyleRow, so these links point at real views.
                if (r + 1 < rows.length && rows[r + 1].getChildCount() > 0)
                    chip.setNextFocusDownId(rows[r + 1].getChildAt(0).getId());
                if (r > 0 && rows[r - 1].getChildCount() > 0) {
                    LinearLayout up = rows[r - 1];
                    chip.setNextFocusUpId(up.getChildAt(up.getChildCount() - 1).getId());
                }
            }
        }
    }

    /** Fill one subtitle-style row; selection is exclusive. */
    private void fillStyleRow(LinearLayout row, String prefKey, String[] labels, int defIdx) {
        Activity act = host.activity();
        row.removeAllViews();
        SharedPreferences prefs = host.prefs();
        // Clamped from above so a stored index beyond the labels still selects the last option. A
        // negative stored value marks nothing.
        int cur = Math.min(prefs.getInt(host.key(prefKey), defIdx), labels.length - 1);
        for (int i = 0; i < labels.length; i++) {
            final int ii = i;
            TextView tv = chip(labels[ii], i == cur);
            // An id of its own, so the focus links between the style rows can point at it.
            tv.setId(View.generateViewId());
            tv.setTextSize(13f);
            tv.setOnClickListener(v -> {
                // The key goes through host.key() both when reading and writing, so both use the
                // same stored name.
                prefs.edit().putInt(host.key(prefKey), ii).apply();
                host.applySubStyle();
                host.refreshSubPreview();
                // Move the selection mark/colour without rebuilding the row, which
                // would otherwise drop the focus.
                for (int k = 0; k < row.getChildCount(); k++) {
                    // Every child is a TextView built by chip(), so the cast holds.
                    TextView c = (TextView) row.getChildAt(k);
                    boolean s = k == ii;
                    c.setText((s ? act.getString(R.string.chip_selected) : "") + labels[k]);
                    c.setTextColor(act.getResources().getColor(s ? R.color.tv_on_primary : R.color.tv_text));
                    c.setBackgroundResource(s ? R.drawable.bg_pill_accent : R.drawable.bg_chip_off);
                }
            });
            row.addView(tv);
        }
    }

    // Size the video surface for the chosen aspect mode; outside VOD it fills the parent.
    void applyAspect() {
        View surf = host.surface();
        if (!host.vodMode()) {
            if (surf != null) {
                FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) surf.getLayoutParams();
                fp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                fp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                surf.setLayoutParams(fp);
                // Reset any earlier transform so live playback is not left scaled by a previous
                // matrix.
                if (surf instanceof TextureView) ((TextureView) surf).setTransform(new Matrix());
            }
            return;
        }
        // Modes: 0=Auto(fit, never upscale), 1=fill(crop), 2=16:9, 3=4:3.
        int m = host.prefs().getInt("pf_aspect", 0);
        PlayerEngine eng = host.engine(); if (eng == null || surf == null) return;
        View parent = (View) surf.getParent(); int cw = parent != null ? parent.getWidth() : 0, ch = parent != null ? parent.getHeight() : 0;
        // Parent not laid out yet; sizing against zero would collapse the surface, so return and
        // leave the current size.
        if (cw == 0 || ch == 0) return;
        // Video size unknown until the engine reports it; also guards the division in vRatio.
        int vw = eng.videoW(), vh = eng.videoH(); if (vw == 0 || vh == 0) return;
        float vRatio = (float) vw / vh;
        // Modes 1 and 0 both compare against the parent's own ratio; only 2 and 3 substitute a
        // fixed target ratio.
        float cRatio = m==1 ? (float)cw/ch
                       : m==2 ? 16f/9f
                       : m==3 ? 4f/3f
                       : (float)cw/ch;
        float scaleX = 1f, scaleY = 1f;
        if (m == 0) {
            // Auto only ever shrinks one axis: both factors are capped at 1, so the box never
            // exceeds the parent.
            scaleX = Math.min(1f, vRatio / cRatio); scaleY = Math.min(1f, cRatio / vRatio);
        } else { // fill: scale up to cover; the overflowing axis is cropped.
            // Fill and the fixed ratios use factors of at least 1, so the box is at least the
            // parent and the overflowing axis is cropped.
            scaleX = Math.max(1f, vRatio / cRatio); scaleY = Math.max(1f, cRatio / vRatio);
        }
        if (surf instanceof TextureView) {
            // Auto fits the video inside the parent; other modes cover it.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surf.getLayoutParams();
            if (m == 0) {
                // TextureView Auto: fit the video's own pixel size into the parent. Example:
                // 1280x720 in a 1920x1200 parent gives fit 1.5, so 1920x1080 centered.
                float fit = Math.min(cw / (float) vw, ch / (float) vh);
                lp.width = Math.round(vw * fit); lp.height = Math.round(vh * fit);
                lp.gravity = android.view.Gravity.CENTER;
            } else {
                // Cover takes the larger factor, so the same 1280x720 in 1920x1200 becomes
                // 2133x1200 and the sides are cropped.
                float cov = Math.max(cw / (float) vw, ch / (float) vh);
                lp.width = Math.round(vw * cov); lp.height = Math.round(vh * cov);
                lp.gravity = android.view.Gravity.CENTER;
            }
            surf.setLayoutParams(lp);
        } else if (surf instanceof SurfaceView) {
            // SurfaceView: scale the view box itself and center it.
            FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) surf.getLayoutParams();
            sp.width = Math.round(cw * scaleX); sp.height = Math.round(ch * scaleY);
            // SurfaceView branch sizes by aspect-ratio scale factors. Example: parent 1920x1080
            // (1.78), 4:3 video, Auto gives scaleX 0.75, so a 1440x1080 box centered.
            sp.gravity = android.view.Gravity.CENTER;
            surf.setLayoutParams(sp);
        }
    }

    /** Apply saved audio/subtitle language preferences to the player. */
    void applyTrackPrefs() { applyTrackPrefs(0); }

    private void applyTrackPrefs(int attempt) {
        if (!host.vodMode()) return;
        PlayerEngine eng = host.engine(); List<PlayerEngine.TrackDesc> tracks = eng.trackDescs();
        if (tracks.isEmpty()) { // tracks not known yet; retry shortly
            // Retries up to 12 times at 1.5 s, about 18 s in total, then gives up without applying
            // preferences.
            if (attempt < 12) host.handler().postDelayed(() -> applyTrackPrefs(attempt + 1), 1500); return; }
        SharedPreferences p = host.prefs();
        String audio = p.getString("pref_audio_lang", "");
        String sub = p.getString("pref_sub_lang", null); // null = never chosen, "off" = disabled
        Log.i("TvGoEngine", "track prefs: audio=" + audio + " sub=" + sub + " pf_sub=" + p.getBoolean("pf_subtitles", true) + " descs=" + tracks.size());
        if (!audio.isEmpty()) {
            String want = Languages.norm(audio);
            for (PlayerEngine.TrackDesc t : tracks) {
                // The first audio track whose normalized language equals the preference is taken;
                // with no match the engine's current audio stays.
                if (t.type == 2 && t.lang != null && Languages.norm(t.lang).equals(want)) { eng.selectTrackDesc(t); break; } }
        } else {
            // No preferred audio: among audio tracks take a Latino one ("lat") if
            // present, else Castilian ("spa").
            PlayerEngine.TrackDesc lat = null, spa = null;
            for (PlayerEngine.TrackDesc t : tracks) {
                if (t.type != 2 || t.lang == null) continue;
                String n = Languages.norm(t.lang);
                // A Latino track ends the search at once; a Castilian track is only kept while
                // none has been found.
                if ("lat".equals(n)) { lat = t; break; }
                if (spa == null && "spa".equals(n)) spa = t;
            }
            PlayerEngine.TrackDesc pick = lat != null ? lat : spa;
            // Skips reselecting a track that is already active.
            if (pick != null && !pick.selected) eng.selectTrackDesc(pick);
        }

        if (sub == null) {
            if (p.getBoolean("pf_subtitles", true)) {
                PlayerEngine.TrackDesc es = null, fallback = null;
                for (PlayerEngine.TrackDesc t : tracks) {
                    if (t.type != 3) continue;
                    String lang = t.lang == null ? "" : t.lang.toLowerCase();
                    // The first Spanish-like track ends the search, but the first text track seen
                    // is kept as fallback.
                    if (lang.startsWith("es") || lang.startsWith("spa") || lang.startsWith("lat")) { es = t; break; }
                    if (fallback == null) fallback = t; }
                // With no saved choice and subtitles enabled, a Spanish-like track wins; otherwise
                // the first text track seen. With subtitles disabled, all are turned off.
                if (es != null || fallback != null) eng.selectTrackDesc(es != null ? es : fallback); } else eng.disableSubtitles(); }
        else if (sub.isEmpty() || "off".equals(sub)) {
            eng.disableSubtitles();
        } else {
            String mapped = Languages.norm(sub);
            // Match the saved subtitle language exactly or by prefix in either direction.
            PlayerEngine.TrackDesc match = null;
            for (PlayerEngine.TrackDesc t : tracks) {
                if (t.type != 3) continue;
                if (t.lang == null || t.lang.isEmpty()) continue;
                String tn = Languages.norm(t.lang);
                // Prefix match in both directions lets a short code and a longer regional code
                // match each other. An empty normalized preference would match every track.
                if (tn.equals(mapped) || tn.startsWith(mapped) || mapped.startsWith(tn)) { match = t; break; }
            }
            // Returning here skips the fallback below, which takes the first text track when
            // nothing matched and subtitles are on.
            if (match != null) { eng.selectTrackDesc(match); return; }
            if (p.getBoolean("pf_subtitles", true)) {
                for (PlayerEngine.TrackDesc t : tracks) if (t.type == 3) { eng.selectTrackDesc(t); break; }
            }
        }
    }
}
