package app.overlay.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.welbetia.ar.control.LandingActivity;

import app.overlay2.AreasPreferences;

import areas.util.AreaUtils;

/**
 * "Change storage to internal" button of LandingActivity's missing-SD dialog: the areas on the
 * missing card are forgotten and internal storage is selected.
 */
public class SwitchToInternalStorageListener implements View.OnClickListener {
    public final LandingActivity activity;
    public final Dialog dialog;

    public SwitchToInternalStorageListener(LandingActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Context context = activity.getApplicationContext();
        if (AreaUtils.hasDownloadedAreas(context)) {
            AreaUtils.clearDownloadedAreas(context);
        }
        AreasPreferences.setInternalSelected(context, true);
        dialog.dismiss();
    }
}
