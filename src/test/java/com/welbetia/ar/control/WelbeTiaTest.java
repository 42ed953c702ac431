/*
 * These Robolectric tests check what WelbeTia.onCreate seeds: a device id, a unit system and a
 * vision threshold. They also check that the splash screen starts LandingActivity. Robolectric has
 * already run onCreate once before each test. A test changes SharedPreferences or the SIM shadow,
 * calls onCreate again as a restart would, and then reads the static fields on WelbeTia and
 * VisionConfig. The splash tests advance the main looper's clock by hand, so timing is checked to
 * the millisecond.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;


import com.welbetia.ar.testing.R;

import app.overlay.core.model.ImperialUnitSystem;
import app.overlay.core.model.MetricUnitSystem;
import app.overlay.vision.config.VisionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;

/** Start-up: the seeds WelbeTia.onCreate writes, and the splash opening Landing. */
@RunWith(RobolectricTestRunner.class)
public class WelbeTiaTest {

    /**
     * Robolectric has already passed this application through onCreate, so the static fields hold
     * the first run's values when each test begins.
     */
    private final WelbeTia app = (WelbeTia) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);

    @Test
    public void deviceIdIsCreatedOnceAndKeptOverRestarts() {
        String id = WelbeTia.deviceId;
        // UUID.fromString throws on any text that is not in UUID form, so this line is the check
        // that the id is a UUID.
        UUID.fromString(id);
        assertEquals(id, prefs.getString("DEVICE_ID", null));

        // A second onCreate over the same preferences stands for a restart; the id must be read
        // back, not made again.
        app.onCreate();

        assertEquals(id, WelbeTia.deviceId);
        assertEquals("Device " + id, WelbeTia.getDeviceLabel());
    }

    @Test
    public void unitsFollowSimCountryUntilStored() {
        // Per these three expectations, an empty SIM country and "us" both seed imperial, and "ch"
        // seeds metric.
        assertUnits("", true);
        assertUnits("us", true);
        assertUnits("ch", false);

        // A stored choice is kept whatever the SIM says.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // The last assertUnits call left metric stored, from "ch", so a restart with a "us" SIM
        // must keep metric.
        app.onCreate();
        assertSame(MetricUnitSystem.INSTANCE, WelbeTia.unitSystem);
    }

    private void assertUnits(String simCountry, boolean imperial) {
        // The key is removed first so that onCreate has to choose from the SIM; commit writes
        // synchronously, so onCreate sees the removal.
        prefs.edit().remove("metricsEEUUOption").commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        app.onCreate();
        // The default is the opposite of the expected value, so the assertion fails if onCreate
        // wrote no choice at all.
        assertEquals(imperial, prefs.getBoolean("metricsEEUUOption", !imperial));
        assertSame(imperial ? ImperialUnitSystem.INSTANCE : MetricUnitSystem.INSTANCE, WelbeTia.unitSystem);
    }

    @Test
    public void visionThresholdIs162UntilOneIsStored() {
        assertEquals(162, VisionConfig.getThreshold());

        // The value is committed before the restart so that onCreate reads 120 in place of the
        // default of 162.
        app.getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE).edit().putInt("defaultCVThreshold", 120).commit();
        app.onCreate();

        assertEquals(120, VisionConfig.getThreshold());
    }

    @Test
    public void splashShowsVersionAndOpensLandingAfterTwoAndAHalfSeconds() {
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class).create().start().postCreate(null).resume();
        // The delay is counted from just after resume; the time spent building the activity is
        // subtracted below.
        long resumedAt = SystemClock.uptimeMillis();
        SplashScreenActivity splash = controller.visible().get();
        assertEquals("version 2.1.9-beta", ((TextView) splash.findViewById(R.id.version_details)).getText().toString());
        assertTrue(((TextView) splash.findViewById(R.id.disclaimer)).getText().toString().contains("17/12/2016"));

        // This idles to 2499 ms after resume, one millisecond short of 2.5 s, when nothing may
        // have started yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(resumedAt + 2499 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // One more millisecond reaches 2500 ms, and Landing must now be started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        // setup() runs create, start, postCreate, resume and visible in turn.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Three seconds passes the 2.5 s delay, so a start still pending after back and destroy
        // would show up here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
