/*
 * Chains two animations on the record button: at its start it copies the storage strategy's
 * current state into activity.recordingState, and at its end it starts popOutAnimation on the
 * sequence button.
 */
package app.overlay.activity;

import android.view.animation.Animation;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

public class ToggleAnimationListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public ToggleAnimationListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Copied when this animation starts, so code reading recordingState during the following
        // pop-out animation sees the state as it was at this moment.
        activity.recordingState = WelbeTia.storageStrategy.state;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.sequenceButton.startAnimation(activity.popOutAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
