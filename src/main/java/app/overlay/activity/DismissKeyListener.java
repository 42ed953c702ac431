/*
 * Closes the given dialog and finishes the areas activity when back is pressed on it.
 */
package app.overlay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.DownloadActivity;

/**
 * Back on a dialog of the areas screen: closes the dialog and finishes the activity.
 */
public class DismissKeyListener implements DialogInterface.OnKeyListener {
    public final DownloadActivity activity;
    public final Dialog dialog;

    public DismissKeyListener(DownloadActivity downloadActivity, Dialog dialog) {
        this.activity = downloadActivity;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The stored dialog is dismissed, not d. Returning true consumes the back key, so the
            // dialog does not handle it itself as well.
            dialog.dismiss();
            activity.finish();
            return true;
        }
        return false;
    }
}
