package app.overlay2;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses its dialog: the cancel, close and ok buttons of the custom dialog layouts.
 * Subclasses call super.onClick(v) and then add their own action.
 */
public class DismissDialogListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
