package app.overlay.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.DownloadActivity;

/**
 * Back on the areas screen's notification-permission dialog: closes it and leaves the screen as
 * the activity's own back does.
 */
public class DismissAndBackKeyListener implements DialogInterface.OnKeyListener {
    public final DownloadActivity activity;

    public DismissAndBackKeyListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            activity.onBackPressed();
            return true;
        }
        return false;
    }
}
