/*
 * Copies a seek bar's raw integer progress into a label on every change, whether the user or code
 * made it, so progress 7 reads 7; touch start and stop do nothing.
 */
package app.overlay.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.MainActivity;

public class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public SeekBarLabelListener(MainActivity mainActivity, TextView textView) {
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
