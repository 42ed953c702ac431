// Stand-in for recyclerview-multiselect's SelectableHolder (com.bignerdranch.android:recyclerview-multiselect, whose
// holders are built on the old support library's RecyclerView and cannot join AndroidX code): a view holder whose
// cell can be selected by a MultiSelector.
package com.bignerdranch.android.multiselector;

public interface SelectableHolder {

    void setSelectable(boolean selectable);

    boolean isSelectable();

    void setActivated(boolean activated);

    boolean isActivated();

    int getAdapterPosition();

    long getItemId();
}
