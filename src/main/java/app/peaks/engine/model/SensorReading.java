package app.peaks.engine.model;

/**
 * Camera orientation in radians, in SensorManager.getOrientation order {azimuth, pitch, roll}.
 */
public class SensorReading {

    public final float azimuth;
    public final float pitch;
    public final float roll;

    public SensorReading(float[] orientation) {
        azimuth = orientation[0];
        pitch = orientation[1];
        roll = orientation[2];
    }
}
