/*
 * Runs the start-up screen that gets the app ready before it opens the main screen. It asks for
 * the camera and fine-location permissions one at a time, then starts a background handler thread
 * and, unless a stored fake location is in use, starts location updates through the shared
 * LocationService. It then runs gyroscope calibration, or shows a screen saying the gyroscope is
 * missing. Once calibration is ready, it either uses the fake location or waits for a GPS fix.
 * When it has a location, it opens MainActivity with that location. Pressing back at these points
 * goes to the landing screen, and the service is disconnected unless a location was handed on.
 */
package com.welbetia.ar.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.testing.R;

import app.overlay.activity.LocationTracker;
import app.overlay.activity.SettingsIntentListener;
import app.support.core.location.LocationService;
import app.overlay2.AppPreferences;

public class InitActivity extends AppCompatActivity implements
		CalibrationFragment.CalibrationListener,
		LookingForGPSFragment.CalibrationListener,
		LocationService.LocationCallback {

	/**
	 * Permissions are checked in this order, so the camera is asked for before location.
	 */
	public static final String[] REQUIRED_PERMISSIONS = new String[] {
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.ACCESS_FINE_LOCATION
	};

	public LinearLayout gyroscopeMissingLayout;
	public LinearLayout calibrationLayout;
	public LinearLayout lookingForGpsLayout;
	public ImageView initBackground;
	public HandlerThread initThread;
	public Handler handler;
	/**
	 * Cleared only in onLocationReady, so that destroying this screen keeps the location service
	 * connected for the next screen.
	 */
	public boolean finishOnDestroy = true;
	/**
	 * Set once startInitialization has asked for updates; onPause and onResume only stop or
	 * restart updates when this is set.
	 */
	public boolean locationRequested = false;
	public boolean locationStarted = false;
	/**
	 * Holds this activity, cast back to Activity for the permission calls.
	 */
	public Context activity;

	/**
	 * Shows a dialog that cannot be cancelled and explains why the permission is needed; its
	 * button asks for the permission again with request code 0, which onRequestPermissionsResult
	 * handles.
	 */
	public final void showPermissionRationale(final String permission) {
		int textId = -1;
		int titleId = -1;
		switch (permission) {
			case android.Manifest.permission.ACCESS_FINE_LOCATION:
				titleId = R.string.rationale_title_location;
				textId = R.string.rationale_location;
				break;

			case android.Manifest.permission.CAMERA:
				titleId = R.string.rationale_title_camera;
				textId = R.string.rationale_camera;
				break;

			case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
				titleId = R.string.rationale_title_storage;
				textId = R.string.rationale_storage;
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);
		builder.setTitle(getString(titleId));
		builder.setMessage(getString(textId));
		builder.setPositiveButton(getString(R.string.generic_got_it), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ActivityCompat.requestPermissions((Activity) activity, new String[]{permission}, 0);
			}
		});
		final AlertDialog dialog = builder.create();

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					InitActivity.this.finish();
					return true;
				}
				return false;
			}
		});
		// Back on the rationale dialog leaves to the landing screen instead of asking again.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					navigateToLanding();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	@Override
	public void cancel() {
		LocationService.getInstance().callback = null;
		LocationService.getInstance().disconnect();
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 is the request code used for resolving location settings
		if (requestCode != 1) {
			return;
		}
		switch (resultCode) {
			case RESULT_CANCELED:
				LocationService.getInstance().resolvingSettings = false;
				// Declining the settings change ends start-up: the callback is detached, the
				// service disconnected and the screen finished.
				cancel();
				break;
			case RESULT_OK:
				// Once the settings are accepted, updates restart at the service's own interval,
				// not the fixed 1000 ms used elsewhere.
				LocationService.getInstance().startLocationUpdates(LocationService.getInstance().updateInterval);
				LocationService.getInstance().resolvingSettings = false;
				break;
		}
	}

	@Override
	public void onBackPressed(){
		// Back always leaves for the landing screen and never goes to the previous activity.
		navigateToLanding();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		activity = this;
		setContentView(R.layout.activity_init);

		calibrationLayout = findViewById(R.id.calibration_fragment_layout);
		gyroscopeMissingLayout = findViewById(R.id.gyroscope_missing_layout);
		lookingForGpsLayout = findViewById(R.id.looking_for_gps_layout);
		initBackground = findViewById(R.id.init_background);

		// Both flags start false, so onResume does not start updates before startInitialization
		// has asked for them.
		locationRequested = false;
		locationStarted = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The init thread goes with the screen.
		if (initThread != null) {
			initThread.quit();
		}

		// Skipped after a location has been handed to MainActivity, which keeps using the service.
		if (finishOnDestroy) {
			LocationService.getInstance().disconnect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (locationRequested) {
			LocationService.getInstance().stopLocationUpdates();
			// Cleared so that onResume restarts the updates when the user comes back.
			locationStarted = false;
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has found the views, since startInitialization changes their
		// visibility.
		startInitialization();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 0 is the request made from the rationale dialog.
		if (requestCode == 0) { // permission results
			boolean denied = false;

			// Stops at the first refused permission and handles only that one. If grantResults is
			// empty, nothing counts as denied and startInitialization re-checks everything.
			for (int i=0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					denied = true;

					// If no rationale should be shown, the user can only grant the permission from
					// the system settings, so the dialog offers to open them.
					if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.activity, permissions[i])) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setCancelable(false);
						builder.setTitle(getString(R.string.rationale_title_denial));
						builder.setMessage(getString(R.string.rationale_denial));
						builder.setPositiveButton(getString(R.string.generic_yes), new SettingsIntentListener(this));
						builder.create().show();
					} else {
						showPermissionRationale(permissions[i]);
					}

					break;
				}
			}

			if (!denied) {
				// Runs again to ask for the next missing permission; for example, with the camera
				// granted and location missing, location is asked for next.
				startInitialization();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (locationRequested && locationStarted == false) {
			LocationService.getInstance().startLocationUpdates(1000);
			locationStarted = true;
		}
	}

	public final void startInitialization() {
		int indexToCheck = -1;

		for (int i=0; i < REQUIRED_PERMISSIONS.length; i++) {
			// Finds the first required permission not yet granted; -1 means all are granted.
			if (ContextCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
				indexToCheck = i;
				break;
			}
		}

		if (indexToCheck >= 0) {
			String permissionToCheck = REQUIRED_PERMISSIONS[indexToCheck];
			if (ContextCompat.checkSelfPermission(this, permissionToCheck) != PackageManager.PERMISSION_GRANTED) {
				showPermissionRationale(permissionToCheck);
			}
		} else {
			// The thread's looper runs the delayed tasks posted in onCalibrationReady and
			// onLocationReady.
			initThread = new HandlerThread("AppInitThread");
			initThread.start();
			handler = new Handler(initThread.getLooper());

			// Real location updates start only when fake location is off, or is on but has nothing
			// stored.
			if (!AppPreferences.isUsingFakeLocation(getApplicationContext()) ||
					AppPreferences.getFakeLocation(getApplicationContext()) == null) {
				LocationService.getInstance().callback = this;
				LocationService.getInstance().connect();
				LocationService.getInstance().startLocationUpdates(1000);
				locationRequested = true;
				locationStarted = true;
			}

			initBackground.setVisibility(View.GONE);

			// The gyroscope flag chooses between running calibration now and showing the
			// missing-gyroscope layout, whose button calls startCalibration.
			if (WelbeTia.hasGyroscope) {
				calibrationLayout.setVisibility(View.VISIBLE);

				CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager().findFragmentById(R.id.calibration_fragment);
				calibrationFragment.startCalibration();
			} else {
				gyroscopeMissingLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onResolutionRequired(Status status) {
		try {
			status.startResolutionForResult(this, 1);
		} catch (IntentSender.SendIntentException ignored) {

		}
	}

	@Override
	public void onPermissionDenied() {
		Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
	}

	/**
	 * Button handler on the missing-gyroscope layout; it starts calibration anyway.
	 */
	public void startCalibration(View v) {
		gyroscopeMissingLayout.setVisibility(View.GONE);
		calibrationLayout.setVisibility(View.VISIBLE);

		CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager().findFragmentById(R.id.calibration_fragment);
		calibrationFragment.startCalibration();
	}

	@Override
	public void onCalibrationReady(final AnimationDrawable animation) {
		// The finished animation is stopped 500 ms later on the init thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animation.stop();
			}
		}, 500);

		calibrationLayout.setVisibility(View.GONE);

		if (AppPreferences.isUsingFakeLocation(getApplicationContext()) &&
				AppPreferences.getFakeLocation(getApplicationContext()) != null) {
			// A stored fake location skips the GPS wait and is passed straight to onLocationReady.
			Location fakeLocation = new Location("");
			fakeLocation.setLatitude(AppPreferences.getFakeLocation(getApplicationContext()).latitude);
			fakeLocation.setLongitude(AppPreferences.getFakeLocation(getApplicationContext()).longitude);
			fakeLocation.setAltitude(AppPreferences.getFakeLocation(getApplicationContext()).altitude);

			onLocationReady(fakeLocation);
		} else {
			lookingForGpsLayout.setVisibility(View.VISIBLE);

			LookingForGPSFragment lookingForGPSFragment = (LookingForGPSFragment) getSupportFragmentManager().findFragmentById(R.id.looking_for_gps_fragment_view);
			lookingForGPSFragment.waiter = lookingForGPSFragment.new GpsLocationListener();
			// Location callbacks now go to the fragment's listener, which waits for a fix.
			LocationService.getInstance().callback = lookingForGPSFragment.waiter;

			// Updates are started here only if they are not already running, such as after a
			// pause.
			if (!locationStarted) {
				LocationService.getInstance().connect();
				LocationService.getInstance().startLocationUpdates(1000);
			}
		}
	}

	@Override
	public void onLocationReady(Location location) {
		String locationMsg = "onGPSAccuracyGoalMet: ";

		if (location == null) {
			locationMsg += "location == null";
		} else {
			locationMsg += "location != null";
		}

		FirebaseCrashlytics.getInstance().log(locationMsg);

		// Keeps the service connected when this screen is destroyed after handing off.
		finishOnDestroy = false;

		// Detaches the listener so later fixes do not call this screen again.
		LocationService.getInstance().callback = null;

		// After 500 ms on the init thread, the location is stored in a static field, wrapped in a
		// LocationTracker extra and sent to MainActivity; then the screen finishes and the thread
		// quits.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent welbetiaIntent = new Intent(InitActivity.this, MainActivity.class);
				LocationTracker locationTracker = new LocationTracker(location);

				WelbeTia.lastLocation = location;
				welbetiaIntent.putExtra("welbetia.com.ar.LOCATION", locationTracker);
				welbetiaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(welbetiaIntent);
				finish();

				initThread.quit();
			}
		}, 500);
	}

	/**
	 * Quits the init thread if it is running, disconnects the location service and opens
	 * LandingActivity in place of this screen.
	 */
	public final void navigateToLanding() {
		if (initThread != null && initThread.isAlive()) {
			initThread.quit();
		}
		LocationService.getInstance().disconnect();
		Intent welbetiaIntent = new Intent(InitActivity.this, LandingActivity.class);
		welbetiaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(welbetiaIntent);
		finish();
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
