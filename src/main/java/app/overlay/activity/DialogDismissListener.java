package app.overlay.activity;

import android.app.Dialog;
import android.view.View;

import com.welbetia.ar.control.MainActivity;

public class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * @param activity control activity
     * @param dialog   the dialog to cancel
     */
    public DialogDismissListener(MainActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // cancel() rather than dismiss(), so any cancel listener registered on the dialog also
        // runs.
        dialog.cancel();
    }
}
