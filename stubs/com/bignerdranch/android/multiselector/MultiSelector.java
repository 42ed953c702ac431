// Stand-in for recyclerview-multiselect's MultiSelector (the served library is built on the old support library and
// cannot join AndroidX code): the selection state of a RecyclerView's cells, kept by adapter position.
package com.bignerdranch.android.multiselector;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MultiSelector {

    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private boolean selectable;

    public boolean isSelectable() {
        return selectable;
    }

    /** Turns selection mode on or off; the stored selection is kept until clearSelections. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    public void setSelected(int position, long id, boolean selected) {
        if (selected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
    }

    public void setSelected(SelectableHolder holder, boolean selected) {
        setSelected(holder.getAdapterPosition(), holder.getItemId(), selected);
        bindHolder(holder, holder.getAdapterPosition(), holder.getItemId());
    }

    /** Selected adapter positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    public void clearSelections() {
        selectedPositions.clear();
    }

    /** In selection mode toggles the holder's cell and returns true; otherwise returns false. */
    public boolean tapSelection(SelectableHolder holder) {
        if (!selectable) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(holder, !isSelected(position, holder.getItemId()));
        return true;
    }

    /** Shows the selection state of the cell at position on the holder; the adapter calls it on each bind. */
    public void bindHolder(SelectableHolder holder, int position, long id) {
        holder.setSelectable(selectable);
        holder.setActivated(selectable && isSelected(position, id));
    }
}
