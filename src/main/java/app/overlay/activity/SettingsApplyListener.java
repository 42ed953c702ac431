package app.overlay.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.SourceType;

import areas.util.AreaUtils;

/**
 * Copies the dialog's choices into WelbeTia static fields, closes the dialog, then re-applies the
 * source mode, the debug controls and the camera view.
 */
public class SettingsApplyListener implements View.OnClickListener {
    public final Dialog form;
    public final MainActivity activity;
    public final RadioGroup unitGroup;
    public final TextView heightView;
    public final TextView distanceView;
    public final RadioGroup debugGroup;
    public final RadioGroup pixelGroup;

    /**
     * @param activity   call back activity to update
     * @param unitGroup  group of unit radio buttons
     * @param heightView refinement radius display field
     * @param form       the form that will be discarded after computing the
     *                   new settings
     */
    public SettingsApplyListener(MainActivity activity, final RadioGroup unitGroup,
                          final TextView heightView, TextView distanceView, final RadioGroup debugGroup,
                          final RadioGroup pixelGroup, Dialog form) {
        this.activity = activity;
        this.unitGroup = unitGroup;
        this.heightView = heightView;
        this.distanceView = distanceView;
        this.debugGroup = debugGroup;
        this.pixelGroup = pixelGroup;
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        WelbeTia.sourceModeIndex = AreaUtils.getModeIndexForRadioId(unitGroup.getCheckedRadioButtonId());
        // Both fields must hold plain numbers as String text; anything else throws a parse or cast
        // exception before any setting is applied.
        WelbeTia.peaksProximity = Float.parseFloat((String) heightView.getText());
        WelbeTia.alignmentCandidates = Integer.parseInt((String) distanceView.getText());
        WelbeTia.debugMode = debugGroup.getCheckedRadioButtonId() == R.id.item_debug;
        // Any choice other than item_pixels_10 gives 5.
        PanoramaGenerator.pixelsPerDegree = WelbeTia.pixelsPerDegree = pixelGroup.getCheckedRadioButtonId() == R.id.item_pixels_10 ? 10 : 5;
        // close form and save settings
        form.dismiss();
        // restart the network usage
        SourceType.Mode sourceType = AreaUtils.getSourceMode(WelbeTia.sourceModeIndex);
        activity.setSourceMode(sourceType);
        // The sidebar and the sequence button appear only in debug mode; INVISIBLE keeps their
        // layout space.
        if (WelbeTia.debugMode) {
            activity.findViewById(R.id.left_sidebar).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btn_sequence).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.left_sidebar).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btn_sequence).setVisibility(View.INVISIBLE);
        }
        // Uses the same derivation from sourceModeIndex as the source-mode call above.
        SourceType.Mode mode = AreaUtils.getSourceMode(WelbeTia.sourceModeIndex);
        WelbeTia.networkStrategy.prepare(mode, false, false);
        // restart camera view
        if (WelbeTia.sourceModeIndex == 0) {
            activity.compassButton.setVisibility(View.VISIBLE);
            activity.magicCompassButton.setVisibility(View.INVISIBLE);
        } else {
            activity.magicCompassButton.setVisibility(View.VISIBLE);
            activity.compassButton.setVisibility(View.INVISIBLE);
        }
    }
}
