package app.overlay.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.MainActivity;

public class BackKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public BackKeyListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // If back is pressed...
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here. On its release the dialog hook runs, then the activity's own
            // back handling, and true stops the dialog from handling it again. Other keys return
            // false.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.dismissProgressDialog();
                activity.onBackPressed();
            }
            return true;
        }
        return false;
    }
}
