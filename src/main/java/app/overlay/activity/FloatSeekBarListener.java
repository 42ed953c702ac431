package app.overlay.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.LandingActivity;

/**
 * Displays progress in half steps: progress 7 shows "3.5". Only the label is updated; nothing is
 * stored.
 */
public class FloatSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    /**
     * @param activity controlling activity with settings dialog screen
     * @param label     field that displays the current seek bar value
     */
    public FloatSeekBarListener(LandingActivity activity, TextView label) {
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer progress maps to steps of 0.5, so a maximum of 20 shows 10.0.
        float displayed = progress * 0.5f;
        label.setText(String.valueOf(displayed));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
