package app.peaks.engine.model;

/**
 * A peak of the terrain data with its geometry as seen from the observer (metres, degrees; azimuth
 * 0 = north, clockwise) and its pixel in the panorama.
 */
public class Peak implements Cloneable {

    public static final int VISIBLE = 0;
    public static final int PARTLY_VISIBLE = 1;
    public static final int HIDDEN = 2;

    public String id;
    public String name;
    // Local and English (international) names, null where the peak entry has none.
    public String localName;
    public String englishName;
    public double latitude;
    public double longitude;
    public float altitude;
    public float distance;
    public float azimuth;
    public float elevation;
    public int type;
    public int status = HIDDEN;
    // Declutter page, -1 when on none.
    public int page = -1;
    public int pixelX;
    public int pixelY;
    // Display string written by the unit system.
    public String altitudeLabel;

    @Override
    public Peak clone() {
        try {
            return (Peak) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
