package app.overlay.activity;

import android.content.Intent;

import com.welbetia.ar.control.DownloadActivity;

/**
 * A download waiting for the areas move to finish; MoveAreasReceiver starts it on FINISHED.
 */
public class PendingMoveAction implements DownloadActivity.PendingAction {
    public final DownloadActivity activity;
    public final Intent intent;

    public PendingMoveAction(DownloadActivity downloadActivity, Intent intent) {
        this.activity = downloadActivity;
        this.intent = intent;
    }
}
