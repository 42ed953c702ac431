package app.peaks.engine.model;

import java.io.IOException;

/**
 * Numeric core of the panorama on plain arrays: the DEM tiles around the observer (SRTM HGT layout:
 * n x n big-endian int16 metres, rows north to south), ray casting of the 360 degree skyline and
 * the geometry and visibility of peaks.
 */
final class Terrain {

    static final double EARTH_RADIUS = 6371000;
    static final double REFRACTION = 0.13;
    static final double EYE_HEIGHT = 1.7;
    static final double MAX_DIST = 100000;
    // dem1, where stored, is used up to this distance.
    static final double NEAR_DIST = 15000;
    static final double START_DIST = 30;
    // Elevation angle of the panorama's top row and its vertical span, in degrees.
    static final float TOP = 40f;
    static final float SPAN = 80f;

    final int south, west, rows, cols;
    final short[][] far, near;
    final int[] farSide, nearSide;
    boolean hasNear;

    double lat0, lon0, ground, h0;
    // Observer as a unit vector, with its north and east directions.
    double px, py, pz, nx, ny, nz, ex, ey;

    Terrain(int south, int west, int rows, int cols) {
        this.south = south;
        this.west = west;
        this.rows = rows;
        this.cols = cols;
        far = new short[rows * cols][];
        near = new short[rows * cols][];
        farSide = new int[rows * cols];
        nearSide = new int[rows * cols];
    }

    /** Tile range [south, south+rows) x [west, west+cols) covering maxDist around (lat, lon). */
    static Terrain around(double lat, double lon, double dist) {
        double dLat = Math.toDegrees(dist / EARTH_RADIUS);
        double dLon = dLat / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        int s = (int) Math.floor(lat - dLat), n = (int) Math.floor(lat + dLat);
        int w = (int) Math.floor(lon - dLon), e = (int) Math.floor(lon + dLon);
        return new Terrain(s, w, n - s + 1, e - w + 1);
    }

    void setTile(int lat, int lon, byte[] dem, boolean nearField) throws IOException {
        int n = (int) Math.round(Math.sqrt(dem.length / 2.0));
        if (n < 2 || n * n * 2 != dem.length) throw new IOException("not a square DEM: " + dem.length + " bytes");
        short[] z = new short[n * n];
        short last = 0;
        for (int k = 0; k < z.length; k++) {
            short v = (short) ((dem[2 * k] << 8) | (dem[2 * k + 1] & 0xff));
            // -32768 marks a void: take the previous sample.
            if (v == Short.MIN_VALUE) v = last;
            z[k] = last = v;
        }
        int i = (lat - south) * cols + (lon - west);
        if (nearField) {
            near[i] = z;
            nearSide[i] = n;
            hasNear = true;
        } else {
            far[i] = z;
            farSide[i] = n;
        }
    }

    /** Bilinear DEM height in metres; 0 where no tile is loaded. */
    double height(double lat, double lon, boolean nearField) {
        int tileLat = (int) Math.floor(lat), tileLon = (int) Math.floor(lon);
        int r = tileLat - south, c = tileLon - west;
        if (r < 0 || r >= rows || c < 0 || c >= cols) return 0;
        int i = r * cols + c;
        short[] z = nearField ? near[i] : null;
        int n = nearSide[i];
        if (z == null) {
            z = far[i];
            n = farSide[i];
        }
        if (z == null) return 0;
        double y = (tileLat + 1 - lat) * (n - 1), x = (lon - tileLon) * (n - 1);
        int y0 = Math.min((int) y, n - 2), x0 = Math.min((int) x, n - 2);
        double fy = y - y0, fx = x - x0;
        int k = y0 * n + x0;
        return (z[k] * (1 - fx) + z[k + 1] * fx) * (1 - fy) + (z[k + n] * (1 - fx) + z[k + n + 1] * fx) * fy;
    }

    /** Places the observer; a valid altitude well above the ground (tower, plane) replaces the DEM height. */
    void setObserver(double lat, double lon, float altitude) {
        lat0 = lat;
        lon0 = lon;
        double phi = Math.toRadians(lat), lambda = Math.toRadians(lon);
        px = Math.cos(phi) * Math.cos(lambda);
        py = Math.cos(phi) * Math.sin(lambda);
        pz = Math.sin(phi);
        nx = -Math.sin(phi) * Math.cos(lambda);
        ny = -Math.sin(phi) * Math.sin(lambda);
        nz = Math.cos(phi);
        ex = -Math.sin(lambda);
        ey = Math.cos(lambda);
        ground = height(lat, lon, true);
        h0 = ground + EYE_HEIGHT;
        if (altitude != -1 && !Float.isNaN(altitude) && altitude > ground + 50) h0 = altitude;
    }

    static double drop(double d) {
        return d * d * (1 - REFRACTION) / (2 * EARTH_RADIUS);
    }

    static int rowOf(double theta, int ppd) {
        int h = (int) (SPAN * ppd);
        return (int) Math.max(0, Math.min(h, Math.ceil((TOP - theta) * ppd - 0.5)));
    }

    private double step(double d, double tanHalfPixel) {
        return Math.max(d <= NEAR_DIST && hasNear ? 30 : 90, d * tanHalfPixel);
    }

    /** Elevation angle (degrees) of the terrain at distance d along the great circle of bearing (radians). */
    private double angleAt(double tx, double ty, double tz, double d) {
        double delta = d / EARTH_RADIUS, cd = Math.cos(delta), sd = Math.sin(delta);
        double qx = px * cd + tx * sd, qy = py * cd + ty * sd, qz = pz * cd + tz * sd;
        double h = height(Math.toDegrees(Math.asin(qz)), Math.toDegrees(Math.atan2(qy, qx)), d <= NEAR_DIST);
        return Math.toDegrees(Math.atan2(h - h0 - drop(d), d));
    }

    /**
     * Casts one ray per column (azimuth i/ppd) and paints rgba (terrain shaded by distance over the
     * sky) and lines (skyline and ridges opaque, alpha 0 elsewhere), both 360*ppd x 80*ppd RGBA.
     * Returns the skyline elevation angle per column.
     */
    float[] cast(int ppd, byte[] rgba, byte[] lines) {
        int w = 360 * ppd, h = (int) (SPAN * ppd);
        float[] skyline = new float[w];
        for (int k = 0; k < w * h; k++) put(rgba, k, 150, 200, 255);
        double tanHalf = Math.tan(Math.toRadians(0.5 / ppd));
        for (int i = 0; i < w; i++) {
            double a = Math.toRadians(i / (double) ppd), ca = Math.cos(a), sa = Math.sin(a);
            double tx = nx * ca + ex * sa, ty = ny * ca + ey * sa, tz = nz * ca;
            double thetaMax = TOP - SPAN, lastD = 0;
            int rowMax = h;
            for (double d = START_DIST; d <= MAX_DIST; d += step(d, tanHalf)) {
                double theta = angleAt(tx, ty, tz, d);
                if (theta <= thetaMax) continue;
                int row = rowOf(theta, ppd);
                if (row < rowMax) {
                    int shade = (int) (60 + 110 * d / MAX_DIST);
                    for (int r = row; r < rowMax; r++) put(rgba, r * w + i, shade, shade, shade);
                    // Terrain seen again after a hidden stretch lies behind a ridge.
                    if (lastD > 0 && d - lastD > Math.max(500, 0.1 * d) && rowMax < h) line(rgba, lines, rowMax * w + i);
                    rowMax = row;
                }
                thetaMax = theta;
                lastD = d;
            }
            skyline[i] = (float) thetaMax;
        }
        for (int i = 0; i < w; i++) {
            int r = rowOf(skyline[i], ppd), rp = rowOf(skyline[(i + w - 1) % w], ppd);
            if (r >= h) continue;
            if (rp >= h) rp = r;
            for (int k = Math.min(r, rp); k <= Math.max(r, rp) && k < h; k++) line(rgba, lines, k * w + i);
        }
        return skyline;
    }

    private static void put(byte[] rgba, int pixel, int r, int g, int b) {
        rgba[4 * pixel] = (byte) r;
        rgba[4 * pixel + 1] = (byte) g;
        rgba[4 * pixel + 2] = (byte) b;
        rgba[4 * pixel + 3] = (byte) 255;
    }

    private static void line(byte[] rgba, byte[] lines, int pixel) {
        put(rgba, pixel, 40, 40, 40);
        put(lines, pixel, 255, 220, 0);
    }

    /** Fills distance, azimuth, elevation, visibility and panorama pixel of p. */
    void locate(Peak p, int ppd) {
        double phi1 = Math.toRadians(lat0), phi2 = Math.toRadians(p.latitude), dl = Math.toRadians(p.longitude - lon0);
        double s = Math.sin((phi2 - phi1) / 2), t = Math.sin(dl / 2);
        double dist = 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(s * s + Math.cos(phi1) * Math.cos(phi2) * t * t)));
        double bearing = Math.atan2(Math.sin(dl) * Math.cos(phi2), Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dl));
        if (Float.isNaN(p.altitude)) p.altitude = (float) height(p.latitude, p.longitude, dist <= NEAR_DIST);
        double elevation = Math.toDegrees(Math.atan2(p.altitude - h0 - drop(dist), dist));
        double ca = Math.cos(bearing), sa = Math.sin(bearing);
        double tx = nx * ca + ex * sa, ty = ny * ca + ey * sa, tz = nz * ca;
        // The rise that ends at the peak is its own slope (a dome's shoulder hides its top from
        // below): only terrain up to the last descent before it can hide the peak.
        double thetaMax = -90, rise = -90, last = -Double.MAX_VALUE, tanHalf = Math.tan(Math.toRadians(0.5 / ppd));
        for (double d = START_DIST; d < 0.98 * dist; d += step(d, tanHalf)) {
            double theta = angleAt(tx, ty, tz, d), h = d * Math.tan(Math.toRadians(theta)) + drop(d);
            if (h < last) {
                thetaMax = Math.max(thetaMax, rise);
                rise = -90;
            }
            rise = Math.max(rise, theta);
            last = h;
        }
        double tol = 0.5 / ppd;
        p.distance = (float) dist;
        p.azimuth = (float) ((Math.toDegrees(bearing) + 360) % 360);
        p.elevation = (float) elevation;
        p.status = elevation >= thetaMax - tol ? Peak.VISIBLE : elevation >= thetaMax - 3 * tol ? Peak.PARTLY_VISIBLE : Peak.HIDDEN;
        p.pixelX = Math.round(p.azimuth * ppd) % (360 * ppd);
        p.pixelY = (int) Math.max(0, Math.min(SPAN * ppd - 1, Math.round((TOP - elevation) * ppd)));
    }
}
