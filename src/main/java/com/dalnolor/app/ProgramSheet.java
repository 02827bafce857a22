/*
 * Shows a detail sheet for one catalog item and lets the user toggle it as a favourite or start
 * playback; nothing plays until the play button is pressed. open hands the item over both as a
 * field and as its code in the arguments. onViewCreated prefers the field and otherwise looks the
 * code up in the host's catalog, so a recreated sheet, whose field is empty, can still find its
 * item. The host must be MainActivity, which supplies the catalog, the favourite state, toggling
 * and playback.
 */
package com.dalnolor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Hoja inferior con detalle del TV al seleccionar (no reproduce automáticamente).
 */
public class ProgramSheet extends BottomSheetDialogFragment {

    private static final String ARG_CODE = "code";
    private Catalog.Item openedItem;

    public static void open(MainActivity act, Catalog.Item item) {
        // A sheet already shown under the tag "sheet" blocks a second one, so repeated selections
        // open only one.
        if (act.getSupportFragmentManager().findFragmentByTag("sheet") != null) return;
        ProgramSheet f = new ProgramSheet();
        f.openedItem = item;
        Bundle b = new Bundle();
        b.putString(ARG_CODE, item.code);
        f.setArguments(b);
        f.show(act.getSupportFragmentManager(), "sheet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_program, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        MainActivity act = (MainActivity) requireActivity();
        Catalog cat = act.getCatalog();
        // Without a catalog or arguments there is nothing to look up, so the sheet closes at once.
        if (cat == null || getArguments() == null) {
            dismiss(); return;
        }
        String code = getArguments().getString(ARG_CODE, "");
        Catalog.Item item = openedItem != null ? openedItem : cat.find(code);
        // The handed-over item is used once and then dropped; later views resolve the item from
        // the saved code.
        openedItem = null;
        if (item == null) { dismiss(); return; }
        // On a landscape TV the sheet's automatic peek (16:9) is its minimum: open it whole.
        ((BottomSheetDialog) requireDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        TextView initial = v.findViewById(R.id.sheet_initial);
        initial.setText(item.initials());
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(item.tileColor());
        bg.setCornerRadius(16 * v.getResources().getDisplayMetrics().density);
        initial.setBackground(bg);

        ((TextView) v.findViewById(R.id.sheet_title)).setText(item.name);
        ((TextView) v.findViewById(R.id.sheet_kind)).setText(
                item.isLive() ? v.getContext().getString(R.string.sheet_live_tv) : v.getContext().getString(R.string.sheet_video));
        TextView state = v.findViewById(R.id.sheet_state);
        // An item with no media entries is shown as unlicensed rather than available.
        state.setText(item.media.isEmpty() ? v.getContext().getString(R.string.msg_no_license) : v.getContext().getString(R.string.live_status_available));
        ((TextView) v.findViewById(R.id.sheet_desc)).setText(
                item.desc.isEmpty() ? v.getContext().getString(R.string.msg_live_broadcast) : item.desc);

        ImageButton star = v.findViewById(R.id.sheet_star);
        ImageButton favBtn = v.findViewById(R.id.btn_sheet_fav);
        paintStar(act, star, item);
        paintStar(act, favBtn, item);
        // Both buttons share this listener and both are repainted, so the header star and the
        // button never disagree after a toggle.
        View.OnClickListener toggleFav = x -> {
            act.toggleFav(item.code, item.name);
            paintStar(act, star, item);
            paintStar(act, favBtn, item);
        };
        star.setOnClickListener(toggleFav);
        favBtn.setOnClickListener(toggleFav);

        View btn = v.findViewById(R.id.btn_play);
        btn.setOnClickListener(x -> {
            act.onPlayRequested(item);
            dismiss();
        });
        // Focus is requested after layout so a remote's D-pad lands on play first.
        if (btn != null) btn.post(btn::requestFocus);
    }

    private void paintStar(MainActivity act, ImageButton star, Catalog.Item item) {
        boolean fav = act.isFav(item.code);
        star.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        // The tint follows the same favourite check as the icon, so icon and colour always change
        // together.
        star.setColorFilter(fav ? 0xFF4FC3F7 : 0xFF6E7691);
    }

    @Override
    public int getTheme() {
        return R.style.Theme_TvGo;
    }
}
