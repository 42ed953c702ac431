package app.peaks.engine.model;

import java.io.Serializable;

/**
 * Observer position: degrees WGS84 and metres; an altitude of -1 means unknown.
 */
public class AreaInfo implements Serializable {

    public float altitude;
    public float longitude;
    public float latitude;

    // Argument order is altitude, longitude, latitude.
    public AreaInfo(float altitude, float longitude, float latitude) {
        this.altitude = altitude;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
