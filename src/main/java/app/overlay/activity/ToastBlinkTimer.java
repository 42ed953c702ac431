/*
 * Keeps a toast on screen for a set time by showing it again on every timer tick and cancelling it
 * when the countdown ends.
 */
package app.overlay.activity;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.welbetia.ar.control.SimulatorActivity;

public class ToastBlinkTimer extends CountDownTimer {
    public final Toast toast;

    public ToastBlinkTimer(SimulatorActivity activity, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.toast = toast;
    }

    @Override
    public void onFinish() {
        toast.cancel();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        toast.show();
    }
}
