/*
 * Builds a category list as fixed built-in rows, optional radio and adults rows, then the portal's
 * categories, and recomputes them whenever the portal list or a visibility flag changes. A click
 * marks the row's id as selected and passes its Cat to OnPick. The selection is stored by id, so
 * binding highlights whichever row currently carries that id.
 */
package com.dalnolor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The guide's category column: the built-in rows (all, favourites, recents, radio, adults) and
 *  then the portal's categories. Ids are those of LiveCategoryFilter: 0 all, -1 favourites,
 *  -2 recents, -3 adults, -4 radio, above 0 a portal category. */
final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {

    static final class Cat {
        final int id;
        /** Null for the built-in rows, whose names come from the resources. */
        final String name;

        Cat(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    interface OnPick {
        void pick(Cat c);
    }

    private final OnPick onPick;
    private final int itemLayout;
    private final List<Cat> portal = new ArrayList<>();
    private final List<Cat> rows = new ArrayList<>();
    /**
     * A fresh adapter shows all, favourites, recents and radio, with adults hidden.
     */
    private boolean adultVisible, radioVisible = true;
    /**
     * Starts at 0, so the all row is highlighted until something else is chosen. Keeping an id
     * rather than a position lets the highlight follow its row when a rebuild shifts positions.
     */
    private int selectedId;

    CategoryAdapter(OnPick onPick, int itemLayout) {
        this.onPick = onPick;
        this.itemLayout = itemLayout;
        rebuild();
    }

    /**
     * Replaces the whole portal list, so repeating a call with the same list does not duplicate
     * rows.
     */
    void addPortalCats(List<Cat> cats) {
        portal.clear();
        portal.addAll(cats);
        rebuild();
    }

    void setAdultVisible(boolean visible) {
        // Rebuilds only on a real change, so repeated calls with the same flag do not redraw the
        // list.
        if (adultVisible != visible) { adultVisible = visible; rebuild(); }
    }

    void setRadioVisible(boolean visible) {
        if (radioVisible != visible) { radioVisible = visible; rebuild(); }
    }

    /** Position of the row with this id, or -1. */
    int indexOfId(int id) {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).id == id) return i;
        return -1;
    }

    /** Marks the row at {@code position} as the active category (without picking it). */
    void select(int position) {
        if (position < 0 || position >= rows.size()) return;
        selectedId = rows.get(position).id;
        notifyDataSetChanged();
    }

    /**
     * Radio goes before adults. With both visible the ids run 0, -1, -2, -4, -3, so the first
     * portal category lands at position 5; with neither visible it lands at 3.
     */
    private void rebuild() {
        rows.clear();
        rows.add(new Cat(0, null));
        rows.add(new Cat(-1, null));
        rows.add(new Cat(-2, null));
        if (radioVisible) rows.add(new Cat(-4, null));
        if (adultVisible) rows.add(new Cat(-3, null));
        rows.addAll(portal);
        notifyDataSetChanged();
    }

    private static int nameRes(int id) {
        switch (id) {
            case -1: return R.string.guide_categories_favs;
            case -2: return R.string.guide_categories_recent;
            case -3: return R.string.guide_categories_adult;
            case -4: return R.string.guide_categories_radio;
            // Id 0 and any unknown id get the all label; portal rows never reach this because they
            // carry their own name.
            default: return R.string.guide_categories_all;
        }
    }

    @Override public int getItemCount() { return rows.size(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder h = new Holder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
        h.itemView.setOnClickListener(v -> {
            // The position is NO_POSITION while a pending rebuild has not been laid out yet, and
            // such a click is dropped.
            int p = h.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            // Selecting first updates the highlight before the callback runs.
            select(p);
            onPick.pick(rows.get(p));
        });
        return h;
    }

    @Override public void onBindViewHolder(Holder h, int position) {
        Cat c = rows.get(position);
        h.name.setText(c.name != null ? c.name : h.itemView.getContext().getString(nameRes(c.id)));
        boolean on = c.id == selectedId;
        h.itemView.setSelected(on);
        h.itemView.setActivated(on);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View v) {
            super(v);
            View n = v.findViewById(R.id.cat_name);
            // Without a cat_name child the root view itself is used as the label, which must then
            // be a TextView or the cast throws.
            name = n instanceof TextView ? (TextView) n : (TextView) v;
        }
    }
}
