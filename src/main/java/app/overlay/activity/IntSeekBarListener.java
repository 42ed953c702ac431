package app.overlay.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.LandingActivity;

/**
 * Mirrors the raw seek bar progress into the label, without the scaling used by
 * FloatSeekBarListener.
 */
public class IntSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    /**
     * Creates a new progress change listener using the given dialog components.
     * @param activity controlling activity with settings dialog
     * @param label field that displays the current value
     */
    public IntSeekBarListener(LandingActivity activity, TextView label) {
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user and programmatic changes alike, since fromUser is ignored.
        label.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
