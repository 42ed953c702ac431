/*
 * Application subclass whose onCreate fills static, process-wide state that other classes read:
 * the application context, sensor availability, a persistent device id, unit and distance modes,
 * and a vision threshold. On first launch it seeds defaults in "preference_file_key" for the
 * gyroscope flag, imperial units (chosen from the SIM country), distance over altitude, and peaks
 * language. It then loads the unit and distance mode from those preferences. Static helpers build
 * version and device strings. Code that reads appContext, deviceId, unitSystem or distanceMode
 * before onCreate runs sees null.
 */
package com.welbetia.ar.control;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.testing.R;

import app.overlay.activity.FrameSource;
import app.overlay.activity.ModuleUpdater;
import app.overlay.activity.NavigationStrategy;
import app.overlay.activity.RecordingState;
import app.overlay.core.model.AltitudeOverDistance;
import app.overlay2.CompassOverlay;
import app.overlay.core.model.DistanceMode;
import app.overlay.core.model.DistanceOverAltitude;
import app.overlay2.FieldOfView;
import app.overlay.core.model.ImperialUnitSystem;
import app.overlay.core.model.MetricUnitSystem;
import app.overlay2.PreviewSize;
import app.overlay2.StorageFiles;
import app.overlay.core.model.UnitSystem;
import app.overlay.vision.config.VisionConfig;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class WelbeTia extends Application {

    /**
     * Assigned in onCreate; isGyroscopeEnabled and setGyroscopeEnabled dereference it, so they
     * work only after that.
     */
    public static Context appContext = null;

    // Firebase analytics instance
    public static FirebaseAnalytics analytics;

    public static PreviewSize previewSize;

    public static PreviewSize displaySize;
    public static PreviewSize fittedPreviewSize;
    public static double screenSizeInches;


    public static String deviceId;
    /**
     * True when a rotation-vector sensor exists. It also serves as the default for the
     * "usingGyroscope" preference.
     */
    public static boolean hasGyroscope;
    public static boolean hasExtraSensor;

    public static final NavigationStrategy navigationStrategy = NavigationStrategy.INSTANCE;
    public static final FrameSource sensorStrategy = FrameSource.INSTANCE;
    public static final RecordingState storageStrategy = RecordingState.INSTANCE;
    public static Location lastLocation = null;
    public static List<File> cacheFiles;

    public static final ModuleUpdater networkStrategy = ModuleUpdater.INSTANCE;
    public static final CompassOverlay displayStrategy = CompassOverlay.INSTANCE;
    public static int sourceModeIndex = 3;


    // Default visualization settings
    public static int alignmentCandidates = 2;
    public static float peaksProximity = 7.5f;

    public static boolean debugMode = false;
    public static int pixelsPerDegree = 5;

    public static boolean useDefaultSettings = true;

    /**
     * Both are null until onCreate loads them from preferences. The setters below replace them in
     * memory only and do not save anything.
     */
    public static DistanceMode distanceMode = null;
    public static UnitSystem unitSystem = null;


    public static void setUnitSystem(boolean useImperial) {
        unitSystem = useImperial ? ImperialUnitSystem.INSTANCE : MetricUnitSystem.INSTANCE;
    }

    public static void setDistanceMode(boolean useAlt) {
        distanceMode = useAlt ? DistanceOverAltitude.INSTANCE : AltitudeOverDistance.INSTANCE;
    }


    public static boolean isGyroscopeEnabled() {
        // When the key was never written, this returns whether the hardware sensor is present.
        return appContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("usingGyroscope", hasGyroscope);
    }

    public static void setGyroscopeEnabled(boolean enabled) {
        // On devices without the sensor nothing is stored, so the key stays absent and
        // isGyroscopeEnabled keeps returning false.
        if (hasGyroscope) {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
            editor.putBoolean("usingGyroscope", enabled);
            editor.apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //this is how we set the default nightmode. 1 means light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Assigned early because setGyroscopeEnabled, called later in this method, reads
        // appContext.
        appContext = this;
        // Use a specific font in the UI
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);


        hasGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
        // The geomagnetic rotation vector sensor type exists only from KitKat, so older versions
        // report false without querying.
        hasExtraSensor = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? false : (sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null);

        // We unique identify this device and cache this globally
        SharedPreferences sharedPref = getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        deviceId = sharedPref.getString("DEVICE_ID", null);
        // The id is generated once and stored, so it stays the same across launches until app data
        // is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("DEVICE_ID", deviceId);
            editor.apply();
        }
        //We populate a variable that identifies whether the current device has a GyroScope to be used.
        if (!sharedPref.contains("usingGyroscope")) {
            // With no rotation-vector sensor, nothing is written, so this check runs again on
            // every launch.
            setGyroscopeEnabled(hasGyroscope);
        }
        //We populate a variable that identifies whether the current settings should be imperial given the SIM country ISO.
        if (!sharedPref.contains("metricsEEUUOption")) {
            String simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            SharedPreferences.Editor edit = sharedPref.edit();
            // An empty SIM country counts like "us" and selects imperial. For example, "US"
            // lowercases to "us" and gives true, while "de" gives false.
            boolean isSimCountryEmpty = simCountry.isEmpty();
            if (isSimCountryEmpty || simCountry.toLowerCase().equals("us")) {
                edit.putBoolean("metricsEEUUOption", true);
            } else {
                edit.putBoolean("metricsEEUUOption", false);
            }

            edit.apply();
        }
        //We populate a variable that identifies distances are going to be over altitude
        if (!sharedPref.contains("peaksDistanceOverAltitude")) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean("peaksDistanceOverAltitude", true);
            edit.apply();
        }

        if (!sharedPref.contains("PEAKS_LANGUAGE")) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("PEAKS_LANGUAGE", "PEAKS_LANGUAGE_DEFAULT");
            edit.apply();
        }
        analytics = FirebaseAnalytics.getInstance(this);
        // apply() updates the in-memory preferences at once, so these reads see the defaults
        // seeded above even before they reach disk. The fallback values here therefore matter only
        // if a seed is missing.
        unitSystem = sharedPref.getBoolean("metricsEEUUOption", false) ? ImperialUnitSystem.INSTANCE : MetricUnitSystem.INSTANCE;
        distanceMode = sharedPref.getBoolean("peaksDistanceOverAltitude", true) ? DistanceOverAltitude.INSTANCE : AltitudeOverDistance.INSTANCE;
        StorageFiles.promptStorageMessage(this);

        SharedPreferences preferences = getSharedPreferences("WelbeTiaConfig", MODE_PRIVATE);
        // Separate "WelbeTiaConfig" file. The value 162 applies
        // until a threshold is stored.
        int defaultCVThreshold = preferences.getInt("defaultCVThreshold", 162);

        // Pushes the stored threshold, or 162 when none is stored, into the vision configuration
        // at every start.
        VisionConfig.setThreshold(defaultCVThreshold);

        try {
            // Wrapped so that a failure while reading the storage option cannot stop application
            // startup.
            FirebaseCrashlytics.getInstance().log("storage used" + StorageFiles.getStorageOption(this));
        } catch (Exception e) {
            // ignore
        }
    }

    public static FieldOfView getFieldOfView() {
        return fieldOfView;
    }

    /**
     * This class only reads the field; it stays null until something assigns it through this
     * public field.
     */
    public static FieldOfView fieldOfView = null;

    // Get the camera preview size
    public static PreviewSize getPreviewSize() {
        return WelbeTia.previewSize;
    }


    public static String getVersionString() {
        // The name and code are fixed literals here rather than read from the package manager.
        String versionName = "2.1.9-beta";
        int versionCode = 64;

        // e.g. 1.0.36(36)
        String[] versionParts = versionName.split("-");
        versionParts[0] = String.format("%1$s(%2$s)", versionParts[0], versionCode);

        String model = getDeviceModel();

        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Build.VERSION.RELEASE);
        } catch (NumberFormatException e) {
            sb.append("Unknown");

        }
        final String version = sb.toString();
        // The result looks like "WelbeTia/2.1.9-beta (<device model>; Android <release>)".
        return String.format("WelbeTia/%1$s (%2$s; Android %3$s)", versionName, model, version);
    }

    public static String getDeviceLabel() {
        // Fails fast when called before onCreate has loaded or created the id.
        if (deviceId == null) {
            throw new RuntimeException("Application has not been initialized");
        }
        return "Device " + deviceId;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive and avoids repeating the maker. For example, maker "Acme"
        // with model "Acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1".
        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        }
        return model;
    }

    public static String getOsVersion() {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append(Build.VERSION.RELEASE);
        } catch (NumberFormatException e) {
            sb.append("Unknown");
        }
        return sb.toString();
    }

}
