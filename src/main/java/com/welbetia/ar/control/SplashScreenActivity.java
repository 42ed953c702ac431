/*
 * Shows the splash layout with a version label and a disclaimer that carries today's date and the
 * device model, then opens LandingActivity in a fresh task after a 2.5 second delay. The delayed
 * launch is posted on every resume and removed from the handler on pause or state save, so it only
 * fires while the splash stays in front.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Splash Screen
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Main-thread handler that holds the delayed launch; a new one is created on each resume, so
     * pause and state save clear whichever handler was posted last.
     */
    public Handler splashHandler;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context sends view inflation for this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //lock screen orientation according to screen size
        if (AreaUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_splash_screen);

        //display app version on screen
        TextView versionName = findViewById(R.id.version_details);
        versionName.setText(getString(R.string.version_prefix) + "2.1.9-beta");
        versionName.setShadowLayer(6, 0, 0, ContextCompat.getColor(this, R.color.soft_black_overlay));

        //display disclaimer on screen
        String timeStamp;
        // The pattern gives the day, the full month name and a four-digit year, with month names
        // taken from the device locale.
        timeStamp = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date());
        TextView disclaimerText = findViewById(R.id.disclaimer);
        // The format string gets four arguments in order: the date, the uppercased manufacturer
        // joined to the model by a space, and two fixed values.
        disclaimerText.setText(getString(R.string.toast_app_disclaimer, timeStamp, Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL,
                "0.3.6", "17/12/2016"));
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        final Intent intent = new Intent(this, LandingActivity.class);
        //flags task parameters for the new intent
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        splashHandler = new Handler(getMainLooper());
        splashHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(intent);
            }
        }, 2500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the splash cancels the pending launch; the next resume posts a fresh one.
        splashHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending launch is also dropped when state is saved, so nothing stays queued once the
        // activity may be stopped.
        splashHandler.removeCallbacksAndMessages(null);
    }

}
