/*
 * Applies the config dialog's choices when confirm is tapped. Each view is read in turn into
 * WelbeTia's static settings, with the threshold going to VisionConfig, and the same values are
 * written to the "WelbeTiaConfig" preferences. The gyroscope and fake location choices then go to
 * WelbeTia and AppPreferences, and the dialog closes last. The listener holds the views
 * themselves, so every value is read at click time.
 */
package app.overlay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.overlay.vision.config.VisionConfig;
import app.overlay2.AppPreferences;
import app.peaks.engine.model.PanoramaGenerator;

import areas.util.AreaUtils;

/**
 * Confirm button of LandingActivity's config dialog: applies the values to WelbeTia, stores them
 * in "WelbeTiaConfig" and stores the gyroscope and fake location choices.
 */
public class ConfigConfirmListener implements View.OnClickListener {
    public final LandingActivity activity;
    public final RadioGroup configGroup;
    public final TextView proximityValue;
    public final TextView alignmentsValue;
    public final RadioGroup versionGroup;
    public final RadioGroup pixelsGroup;
    public final SeekBar thresholdBar;
    public final Dialog dialog;
    public final Switch gyroscopeSwitch;
    public final Switch fakeLocationSwitch;
    public final EditText latitude;
    public final EditText longitude;
    public final EditText altitude;

    /**
     * The three coordinate fields may be null.
     */
    public ConfigConfirmListener(LandingActivity activity, RadioGroup configGroup, TextView proximityValue,
                                 TextView alignmentsValue, RadioGroup versionGroup, RadioGroup pixelsGroup,
                                 SeekBar thresholdBar, Dialog dialog, Switch gyroscopeSwitch,
                                 Switch fakeLocationSwitch, EditText latitude, EditText longitude,
                                 EditText altitude) {
        this.activity = activity;
        this.configGroup = configGroup;
        this.proximityValue = proximityValue;
        this.alignmentsValue = alignmentsValue;
        this.versionGroup = versionGroup;
        this.pixelsGroup = pixelsGroup;
        this.thresholdBar = thresholdBar;
        this.dialog = dialog;
        this.gyroscopeSwitch = gyroscopeSwitch;
        this.fakeLocationSwitch = fakeLocationSwitch;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    @Override
    public void onClick(View v) {
        // Assignments run in order. Text that Float.parseFloat or Integer.parseInt cannot read
        // throws here, after the earlier settings have already changed and before anything is
        // stored or the dialog is dismissed.
        WelbeTia.sourceModeIndex = AreaUtils.getModeIndexForRadioId(configGroup.getCheckedRadioButtonId());
        WelbeTia.peaksProximity = Float.parseFloat(proximityValue.getText().toString());
        WelbeTia.alignmentCandidates = Integer.parseInt(alignmentsValue.getText().toString());
        // Debug is on only when item_debug is checked; any other choice, or none, turns it off.
        WelbeTia.debugMode = versionGroup.getCheckedRadioButtonId() == R.id.item_debug;
        // Sets the generator's value and WelbeTia's together: 10 when item_pixels_10 is checked,
        // and 5 in every other case, including when no button is checked.
        PanoramaGenerator.pixelsPerDegree = WelbeTia.pixelsPerDegree =
                pixelsGroup.getCheckedRadioButtonId() == R.id.item_pixels_10 ? 10 : 5;
        int threshold = thresholdBar.getProgress();
        VisionConfig.setThreshold(threshold);

        Context context = activity.getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE).edit();
        // The stored values are read back from WelbeTia, so what is stored matches what was just
        // applied.
        editor.putInt("defaultCVconfig", WelbeTia.sourceModeIndex);
        editor.putFloat("defaultCVpeaksProximity", WelbeTia.peaksProximity);
        editor.putInt("defaultCValignments", WelbeTia.alignmentCandidates);
        editor.putBoolean("defaultCVdebugVersion", WelbeTia.debugMode);
        editor.putInt("defaultCVpixelsPerDegree", WelbeTia.pixelsPerDegree);
        editor.putInt("defaultCVThreshold", threshold);
        editor.apply();

        WelbeTia.setGyroscopeEnabled(gyroscopeSwitch.isChecked());

        boolean fakeLocation = fakeLocationSwitch.isChecked();
        // The on/off choice is always stored. Coordinates are written only when it is on and all
        // three fields exist, so turning it off keeps any coordinates stored earlier.
        AppPreferences.setUsingFakeLocation(context, fakeLocation);
        if (fakeLocation && latitude != null && longitude != null && altitude != null) {
            AppPreferences.setFakeLocation(context,
                    Float.parseFloat(latitude.getText().toString()),
                    Float.parseFloat(longitude.getText().toString()),
                    Float.parseFloat(altitude.getText().toString()));
        }
        dialog.dismiss();
    }
}
