/*
 * Returns from the main screen to LandingActivity: services are shut down, LandingActivity is
 * started with FLAG_ACTIVITY_CLEAR_TOP so activities above an existing instance on the task are
 * closed, and the current activity is finished.
 */
package app.overlay.activity;

import android.content.Intent;
import android.view.View;

import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.MainActivity;

public class BackToLandingListener implements View.OnClickListener {
    public final MainActivity activity;

    public BackToLandingListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        activity.shutdownServices();
        Intent myIntent = new Intent(activity.getApplicationContext(), LandingActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(myIntent);
        activity.finish();
    }
}
