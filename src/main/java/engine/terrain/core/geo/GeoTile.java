package engine.terrain.core.geo;

import java.util.Locale;

/**
 * A 1 degree tile named by its south-west corner, e.g. N46E007 or S05W071: the stored patch name.
 */
public class GeoTile {

    public final int lat;
    public final int lon;

    public GeoTile(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s%02d%s%03d", lat >= 0 ? "N" : "S", Math.abs(lat), lon >= 0 ? "E" : "W", Math.abs(lon));
    }
}
