// Stand-in for recyclerview-multiselect's ModalMultiSelectorCallback (the served one implements the old support
// library's ActionMode.Callback): an AndroidX action mode callback that turns the MultiSelector's selection mode on
// while the contextual action mode is shown.
package com.bignerdranch.android.multiselector;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    private final MultiSelector multiSelector;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    /** Starts selection mode with an empty selection; subclasses inflate the menu. */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(true);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    /** Ends selection mode; the selection stays readable until the next mode or clearSelections. */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        multiSelector.setSelectable(false);
    }
}
