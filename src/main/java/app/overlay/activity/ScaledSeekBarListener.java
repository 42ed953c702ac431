/*
 * Shows a seek bar's progress on a label at half scale: every change, from the user or from code,
 * sets the text to progress times 0.5 as a float, so 7 reads 3.5 and 10 reads 5.0.
 */
package app.overlay.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.MainActivity;

public class ScaledSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public ScaledSeekBarListener(MainActivity mainActivity, TextView zoomValue) {
        this.label = zoomValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(String.valueOf(progress * 0.5f));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
