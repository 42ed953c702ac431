// Stand-in for recyclerview-multiselect's SwappingHolder (the served one extends the old support library's
// RecyclerView.ViewHolder): an AndroidX view holder that tints its cell while it is selected.
package com.bignerdranch.android.multiselector;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SwappingHolder extends RecyclerView.ViewHolder implements SelectableHolder {

    private boolean selectable;

    public SwappingHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    /** Marks the cell and lays a translucent tint over it while activated. */
    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
        itemView.setForeground(activated ? new ColorDrawable(0x801E88E5) : null);
    }

    @Override
    public boolean isActivated() {
        return itemView.isActivated();
    }
}
