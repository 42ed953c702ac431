/*
 * Follows start-up from Landing's start button through InitActivity's permission rationales,
 * calibration (done by gestures or skipped) and the GPS wait, to the intent that opens
 * MainActivity. setUp clears the static fields of the location service and tearDown disconnects
 * it, so each test begins without a connection. start() grants the given permissions, turns the
 * tutorial off and builds InitActivity from the intent Landing actually started; skipCalibration,
 * fix and mainActivityIntent then drive the later steps. GyroDevice adds a rotation-vector sensor;
 * tests that run without it see the missing-gyroscope notice.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.testing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import app.overlay.activity.LocationTracker;
import app.overlay2.AppPreferences;
import app.support.core.location.LocationService;

/** From Landing's "start" through permissions, calibration and the GPS wait to the live view's intent. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /** The app on a device with a rotation-vector sensor. */
    public static class GyroDevice extends WelbeTia {
        @Override
        public void onCreate() {
            // The sensor is registered before super.onCreate so it is already in the SensorManager
            // when the app's own startup looks for sensors.
            shadowOf((SensorManager) getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
            super.onCreate();
        }
    }

    /**
     * These three are set by start(); initScreen is kept so a test can drive InitActivity's
     * lifecycle, as in pause().stop().destroy().
     */
    private Application app;
    private InitActivity init;
    private ActivityController<InitActivity> initScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestAreas.serve();
        // The location service is process-wide; each test is a fresh process.
        LocationService.apiClient = null;
        LocationService.callback = null;
    }

    @After
    public void tearDown() {
        // Pairs with the reset in setUp, so no connection is left open into the next test.
        LocationService.getInstance().disconnect();
    }

    /** Presses "start" on Landing once the tutorial is off and builds the InitActivity it starts. */
    private InitActivity start(String... granted) {
        // With no arguments nothing is granted, which sends InitActivity into its rationale
        // dialogs.
        shadowOf(app).grantPermissions(granted);
        // With showTutorial false, the start button opens InitActivity instead of the tutorial;
        // apply updates the in-memory preferences at once, before Landing reads them.
        app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit().putBoolean("showTutorial", false).apply();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_start).performClick();
        // Building InitActivity from the intent Landing started, not a fresh one, checks that
        // Landing targets the right class and passes what InitActivity needs.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        initScreen = Robolectric.buildActivity(InitActivity.class, next).setup();
        init = initScreen.get();
        // Runs the work InitActivity posted during setup, such as its first dialog or layout
        // change, before the test inspects it.
        shadowOf(getMainLooper()).idle();
        return init;
    }

    private LookingForGPSFragment gpsFragment() {
        return (LookingForGPSFragment) init.getSupportFragmentManager().findFragmentById(R.id.looking_for_gps_fragment_view);
    }

    private void skipCalibration() {
        // Idling after the click lets the switch from calibration to the GPS step finish on the
        // main looper.
        init.findViewById(R.id.calibration_skip).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds a GPS fix at 46.5, 8.0 and 1500 m with the given accuracy in metres, stamped with
     * both the wall clock and elapsed realtime, and delivers it to every listener registered on
     * the shadow LocationManager.
     */
    private void fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.5);
        location.setLongitude(8.0);
        location.setAltitude(1500);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the hand-off that InitActivity posts on its init thread; null when none comes. */
    private Intent mainActivityIntent() throws InterruptedException {
        // Up to 30 rounds, each advancing the main looper 100 ms of fake time and sleeping 50 ms
        // of real time so the init thread, a real thread, can post its start. That gives about 3 s
        // of fake time and 1.5 s of real sleep before null is returned.
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so a later call sees only
            // activities started after this one.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                init.initThread.join(5000); // the init thread calls finish() after startActivity
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    @Config(application = GyroDevice.class)
    public void grantedStartReachesMainActivity() throws Exception {
        // Before start() turns the tutorial off, the first press of start opens TutorialActivity.
        LandingActivity first = Robolectric.buildActivity(LandingActivity.class).setup().get();
        first.findViewById(R.id.btn_start).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // With a rotation-vector sensor and both permissions, calibration is the first step shown.
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
        skipCalibration();
        // A 12 m fix is taken at once, while the other tests show 45 m taken only after 10 s and
        // 80 m only through the proceed button.
        fix(12f);

        Intent main = mainActivityIntent();
        assertNotNull(main);
        // The tracker travels to MainActivity as a Serializable extra under this key.
        LocationTracker tracker = (LocationTracker) main.getSerializableExtra("welbetia.com.ar.LOCATION");
        assertNotNull(tracker);
        // The fix is also copied into the static WelbeTia.lastLocation as a double and
        // LocationTracker.latitude as a float, hence the looser 1e-4 tolerance for the float.
        assertEquals(46.5, WelbeTia.lastLocation.getLatitude(), 1e-9);
        assertEquals(46.5f, LocationTracker.latitude, 1e-4f);
        assertTrue(init.isFinishing());
    }

    @Test
    @Config(application = GyroDevice.class)
    public void refusedLocationShowsSettingsDialog() {
        // No permissions are granted, so the camera rationale comes first.
        start();
        assertEquals(Manifest.permission.CAMERA, askAfterRationale());
        // The shadow's grant is set first so the permission state matches the result the test then
        // delivers by calling onRequestPermissionsResult itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        init.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Held in an array so the same permission is passed back as the request in the denied
        // result below.
        String[] asked = {askAfterRationale()};
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Refused with "don't ask again": the system shows no more prompts.
        init.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial InitActivity shows a dialog whose positive button opens this app's
        // details page in system settings.
        AlertDialog denial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(denial.isShowing());
        denial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void backOnTheRationaleReturnsToLanding() {
        start();
        // A back key on the rationale dialog leaves for Landing and finishes InitActivity.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(LandingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(init.isFinishing());
    }

    /** Presses "got it" on the rationale shown and returns the permission then asked for. */
    private String askAfterRationale() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the first permission of the last request is read, since each rationale asks for one
        // permission.
        shadowOf(getMainLooper()).idle();
        return shadowOf(init).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    @Config(application = GyroDevice.class)
    public void locationOffAsksToTurnItOn() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, InitActivity asks for the location source settings and
        // registers no location listener yet.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.IntentForResult asked = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is delivered for the same intent that was started, as its pending request;
        // with GPS now on, InitActivity registers its listener.
        shadowOf(init).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(!shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    @Config(application = GyroDevice.class)
    public void poorFixAfter10sOffersProceedAnyway() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        skipCalibration();
        fix(80f);
        // Advances the wait past 10 s with a fix too poor to hand off.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(mainActivityIntent());
        // The message quotes the accuracy in both units: 80 m is about 262.47 ft, shown as 262.
        assertTrue(gpsFragment().messageText.getText().toString().contains("80m (262ft)"));

        // Proceeding accepts the poor fix, and the 80 m accuracy carries into
        // WelbeTia.lastLocation.
        gpsFragment().proceedButton.performClick();
        assertNotNull(mainActivityIntent());
        assertEquals(80f, WelbeTia.lastLocation.getAccuracy(), 0f);
    }

    @Test
    @Config(application = GyroDevice.class)
    public void noFixIn10sSaysItTakesLong() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        skipCalibration();
        // With no fix, 10 s of fake time brings the timeout message instead of the fragment's
        // other message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.msg_wait_gps_timeout), gpsFragment().messageText.getText().toString());
        assertEquals(View.VISIBLE, gpsFragment().messageText.getVisibility());
        assertNull(mainActivityIntent());
    }

    @Test
    @Config(application = GyroDevice.class)
    public void fixOf45mIsRefusedBefore10sAndTakenAfter() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        skipCalibration();
        assertEquals(View.VISIBLE, init.lookingForGpsLayout.getVisibility());

        fix(45f);
        // Refused at first, a 45 m fix is taken once the main looper has advanced 10 s more, on
        // top of the roughly 3 s mainActivityIntent already passed.
        assertNull(mainActivityIntent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(mainActivityIntent());
    }

    @Test
    @Config(application = GyroDevice.class)
    public void fiveGesturesLeadToTheGpsStep() {
        // The first four gestures leave calibration showing; only the fifth one ends it.
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Held upright: a sweep over 150 degrees, tilted down and up, rolled left and right.
        for (int yaw = 0; yaw <= 150; yaw += 15) {
            turn(yaw, 90, 0);
        }
        // Tilts of 135 and 45 are 45 degrees down and up from upright; the z turns of plus and
        // minus 45 are the left and right rolls.
        turn(0, 135, 0);
        turn(0, 45, 0);
        turn(0, 90, 45);
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
        turn(0, 90, -45);
        shadowOf(getMainLooper()).idle();

        assertEquals(View.GONE, init.calibrationLayout.getVisibility());
        assertEquals(View.VISIBLE, init.lookingForGpsLayout.getVisibility());
        // A waiter in the GPS fragment shows the GPS wait itself has begun, not only its layout.
        assertNotNull(gpsFragment().waiter);
    }

    @Test
    @Config(application = GyroDevice.class)
    public void leavingDuringCalibrationLetsGoOfTheSensors() {
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
        // Taking the activity down mid-calibration must drop the orientation listener, clear the
        // calibrating flag and unregister the sensor strategy.
        initScreen.pause().stop().destroy();
        assertNull(WelbeTia.sensorStrategy.orientationListener);
        assertFalse(WelbeTia.sensorStrategy.calibrating);
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(manager).hasListener(WelbeTia.sensorStrategy));
    }

    /** Sends the rotation vector of a yaw about the vertical, then turns about the device's x and z axes. */
    private void turn(double yaw, double x, double z) {
        // Each later factor multiplies on the right, so it turns about the device's axes as
        // already turned: the yaw is about the vertical, then x and z are the phone's own axes.
        float[] q = times(times(axis(2, yaw), axis(0, x)), axis(2, z));
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The quaternion is sent in {x, y, z, w} order, the layout that axis and times build and
        // that Android's rotation-vector values use.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, q)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * The unit quaternion {x, y, z, w} for a turn about axis i (0 x, 1 y, 2 z); for example
     * axis(2, 90) is {0, 0, 0.7071, 0.7071}.
     */
    private static float[] axis(int i, double degrees) {
        float[] q = new float[4];
        q[i] = (float) Math.sin(Math.toRadians(degrees) / 2);
        q[3] = (float) Math.cos(Math.toRadians(degrees) / 2);
        return q;
    }

    /**
     * The Hamilton product a times b with both stored as {x, y, z, w}; the result turns by b in
     * the frame already turned by a.
     */
    private static float[] times(float[] a, float[] b) {
        return new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    @Test
    public void withoutRotationVectorSensorTheGyroscopeNoticeShows() {
        // Without GyroDevice the app has no rotation-vector sensor, so the missing-gyroscope
        // notice shows in place of calibration until continue is pressed.
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.VISIBLE, init.gyroscopeMissingLayout.getVisibility());
        assertEquals(View.GONE, init.calibrationLayout.getVisibility());

        init.findViewById(R.id.gyroscope_missing_continue).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, init.gyroscopeMissingLayout.getVisibility());
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
    }

    @Test
    @Config(application = GyroDevice.class)
    public void fakeLocationIsUsedInPlaceOfGps() throws Exception {
        // With a fake location set, no GPS listener is registered and, after calibration, the
        // hand-off carries the stored coordinates and altitude.
        AppPreferences.setUsingFakeLocation(app, true);
        AppPreferences.setFakeLocation(app, 46.25f, 7.75f, 2100f);
        start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        skipCalibration();
        assertNotNull(mainActivityIntent());
        assertEquals(46.25, WelbeTia.lastLocation.getLatitude(), 1e-4);
        assertEquals(7.75, WelbeTia.lastLocation.getLongitude(), 1e-4);
        assertEquals(2100, WelbeTia.lastLocation.getAltitude(), 1e-2);
    }
}
