package app.peaks.engine.model;

/**
 * A label of a peak at a screen or canvas pixel. Natural order is far to near, so nearer labels are
 * drawn last, on top.
 */
public class PeakData implements Comparable<PeakData> {

    public final Peak peak;
    public final int x;
    public final int y;
    public final String id;
    public final String name;
    public final float altitude;
    public final float distance;
    public final int type;
    public final int status;

    public PeakData(Peak peak, int x, int y) {
        this.peak = peak;
        this.x = x;
        this.y = y;
        id = peak.id;
        name = peak.name;
        altitude = peak.altitude;
        distance = peak.distance;
        type = peak.type;
        status = peak.status;
    }

    @Override
    public int compareTo(PeakData o) {
        int c = Float.compare(o.distance, distance);
        return c != 0 ? c : Integer.compare(x, o.x);
    }
}
