/*
 * Keeps the device's latest orientation for the live view. Each sensor event becomes a rotation
 * matrix, which is remapped for the display rotation and reduced to azimuth, pitch and roll. These
 * go to listener and, while calibrating, to orientationListener. snapshot copies that state, with
 * the tracked location, into a FrameData for a camera frame. initSensors must run before
 * registerListeners, because it sets the sensorManager, the gyroscope choice and the rotation that
 * the later steps read.
 */
package app.overlay.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.welbetia.ar.control.WelbeTia;

import app.peaks.engine.model.SensorReading;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sensor hub of the live view: turns the rotation vector (or accelerometer and magnetometer) into
 * the camera's azimuth, pitch and roll, and hands camera frames on to the recorder.
 */
public enum FrameSource implements SensorEventListener {
    INSTANCE;

    public SensorManager sensorManager;
    public Listener listener;
    public OrientationListener orientationListener;
    /** Display rotation, one of Surface.ROTATION_0..270. */
    public int rotation;
    /**
     * While true, each reading also goes to orientationListener.
     */
    public boolean calibrating;
    public boolean calibrationPending;
    public boolean useGyroscope;
    public int sensorAccuracy;
    public long timestamp;

    /**
     * deviceMatrix holds the device-frame rotation and rotationMatrix its remapped form.
     * orientation holds azimuth, pitch and roll in radians, from getOrientation.
     */
    public final float[] rotationMatrix = new float[9];
    public final float[] orientation = new float[3];
    public final float[] deviceMatrix = new float[9];
    /**
     * The latest accelerometer and magnetometer values, null until each sensor has reported once.
     */
    public float[] gravity, geomagnetic;

    public interface Listener {
        void onSensorReading(SensorReading sensorReading);

        void onFrame(byte[] jpeg, FrameData frameData);
    }

    public interface OrientationListener {
        void onOrientationUpdate(float azimuth, float pitch, float roll);
    }

    /**
     * State of the sensors and the location when a recorded frame was taken.
     */
    public static class FrameData {
        /** altitude, latitude, longitude */
        public float[] location;
        public float gpsAccuracy;
        public int cameraOrientation;
        public boolean useGyroscope;
        public int rotation;
        public int sensorAccuracy;
        public JSONArray orientationVector;
        public JSONArray rotationMatrix;
        public long timestamp;
    }

    public void register(Context context) {
        initSensors(context);
        registerListeners();
    }

    public void initSensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        useGyroscope = WelbeTia.isGyroscopeEnabled();
        rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public void registerListeners() {
        if (useGyroscope) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        } else {
            // Cleared so that a value left from an earlier registration is not paired with a new
            // one.
            gravity = null;
            geomagnetic = null;
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Re-registers using the sensor choice and rotation from the last initSensors; neither is read
     * again here.
     */
    public void start() {
        registerListeners();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // The rotation vector alone gives a full matrix, so every such event yields a
                // reading.
                SensorManager.getRotationMatrixFromVector(deviceMatrix, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // Cloned because the framework may reuse an event's values array.
                gravity = event.values.clone();
                // A matrix needs both vectors. Until the other sensor has reported, or when
                // getRotationMatrix fails, the event produces no reading.
                if (geomagnetic == null || !SensorManager.getRotationMatrix(deviceMatrix, null, gravity, geomagnetic)) return;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                if (gravity == null || !SensorManager.getRotationMatrix(deviceMatrix, null, gravity, geomagnetic)) return;
                break;
            default:
                return;
        }
        float[] readings = new float[3];
        // Uses the same lock as snapshot, so a snapshot never mixes a matrix, orientation and
        // timestamp from different events.
        synchronized (this) {
            // Axes of the back camera's viewing direction for each display rotation.
            switch (rotation) {
                case Surface.ROTATION_90:
                    // Each remap picks the device axes that stand for the screen's x and y at that
                    // rotation, so the azimuth follows the back camera wherever the display's top
                    // points.
                    SensorManager.remapCoordinateSystem(deviceMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, rotationMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(deviceMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, rotationMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(deviceMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, rotationMatrix);
                    break;
                default:
                    SensorManager.remapCoordinateSystem(deviceMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
            }
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Copied out under the lock, so the listeners below run outside it on values that no
            // later event can change.
            System.arraycopy(orientation, 0, readings, 0, 3);
            timestamp = event.timestamp;
        }
        if (calibrating && orientationListener != null) {
            orientationListener.onOrientationUpdate(readings[0], readings[1], readings[2]);
        }
        if (listener != null) {
            listener.onSensorReading(new SensorReading(readings));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Any sensor's accuracy overwrites the last one. Any status but unreliable clears the
        // pending flag.
        sensorAccuracy = accuracy;
        // An unreliable compass is calibrated before the live view shows (MainActivity.showReadyPreview).
        calibrationPending = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
    }

    /**
     * The current orientation and location, for a frame the camera has just delivered.
     */
    public synchronized FrameData snapshot(int cameraOrientation) {
        // The location is taken from LocationTracker's static fields at this moment. The matrices
        // are turned into new JSON arrays, so later sensor events do not change the returned
        // frame.
        FrameData frame = new FrameData();
        frame.location = new float[]{LocationTracker.altitude, LocationTracker.latitude, LocationTracker.longitude};
        frame.gpsAccuracy = LocationTracker.accuracy;
        frame.cameraOrientation = cameraOrientation;
        frame.useGyroscope = useGyroscope;
        frame.rotation = rotation;
        frame.sensorAccuracy = sensorAccuracy;
        frame.orientationVector = toJson(orientation);
        frame.rotationMatrix = toJson(rotationMatrix);
        frame.timestamp = timestamp;
        return frame;
    }

    private static JSONArray toJson(float[] values) {
        JSONArray array = new JSONArray();
        try {
            for (float value : values) {
                // Each float is widened to double before it is added.
                array.put((double) value);
            }
        } catch (JSONException e) {
            // a NaN value ends the list
            e.getMessage();
        }
        return array;
    }
}
