/*
 * Retry handler for the error popup: it dismisses the activity's error dialog and, 500 ms later on
 * the shared UI handler, takes a snapshot of the tracked location and asks the network strategy
 * for a fresh module update for that area.
 */
package app.overlay.activity;

import android.view.View;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.engine.model.AreaInfo;

public class DismissAndReinitListener implements View.OnClickListener {
    public final MainActivity activity;

    public DismissAndReinitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // Hide the popup...
        activity.errorDialog.dismiss();
        // ...and start the module update again
        MainActivity.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AreaInfo area = MainActivity.locationTracker.snapshot();
                // Resetting to INITIALIZED first clears any UPDATING or DOWNLOADING state, either
                // of which makes ModuleUpdater.updateModule return without doing anything.
                WelbeTia.networkStrategy.state = ModuleUpdater.UpdateState.INITIALIZED;
                // true as pendingGeneration selects the full generate path, and the null scene
                // means no cached scene is handed over.
                WelbeTia.networkStrategy.updateModule(true, area, null, false);
            }
        }, 500);
    }
}
