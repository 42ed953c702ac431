/*
 * Runnable that calls MainActivity.prepareAnimation for the given activity and then starts
 * activity.animation on its animatedView, in that order.
 */
package app.overlay.activity;

import com.welbetia.ar.control.MainActivity;

public class StartAnimationTask implements Runnable {
    public final MainActivity activity;

    public StartAnimationTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.prepareAnimation(activity);
        activity.animatedView.startAnimation(activity.animation);
    }
}
