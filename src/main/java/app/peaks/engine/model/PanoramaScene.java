/*
 * Holds one rendered panorama and the peaks around it, and splits the visible peaks into declutter
 * pages. apply sorts visiblePeaks and gives each one to the first of up to MAX_PAGES pages that
 * has enough azimuth spacing. It stores those pages in peaks, resets stage to 0, and writes one
 * labelled BGR render per page plus a JSON dump into the GenerationMetadata. getPeaks reads the
 * page at stage. clone makes an independent deep copy, and clear releases the native Mats.
 */
package app.peaks.engine.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rendered 360 degree panorama for one position: images (RGBA, 360*ppd x 80*ppd), the skyline
 * angle per column, all peaks in range, the visible ones and their declutter pages.
 */
public class PanoramaScene implements Cloneable {

    /**
     * A peak that fits on none of the pages keeps page -1 and appears in no render.
     */
    static final int MAX_PAGES = 3;

    public AreaInfo area;
    public Mat image;
    public Mat skylineImage;
    // Pages of visible peaks, at most MAX_PAGES; stage is the one shown.
    public List<List<Peak>> peaks = new ArrayList<>();
    public int stage;
    public List<Peak> peakData = new ArrayList<>();
    public List<Peak> visiblePeaks = new ArrayList<>();

    int pixelsPerDegree;
    float[] skylineAngles;
    float groundHeight;
    float observerHeight;

    public List<Peak> getPeaks() {
        List<List<Peak>> pages = peaks;
        int s = stage;
        // A stage past the last page, or the empty list left by clear, gives an empty list instead
        // of throwing.
        return s < pages.size() ? pages.get(s) : Collections.<Peak>emptyList();
    }

    /** Deep copy: own peaks, pages and Mats. */
    @Override
    public PanoramaScene clone() throws CloneNotSupportedException {
        PanoramaScene c = (PanoramaScene) super.clone();
        // The map is keyed by reference, so a Peak that sits in both peakData and a page maps to
        // one clone, and the copy's lists stay linked as they are in the original.
        Map<Peak, Peak> copies = new IdentityHashMap<>();
        c.peakData = new ArrayList<>();
        for (Peak p : peakData) {
            Peak q = p.clone();
            copies.put(p, q);
            c.peakData.add(q);
        }
        c.visiblePeaks = copyOf(visiblePeaks, copies);
        c.peaks = new ArrayList<>();
        for (List<Peak> page : peaks) c.peaks.add(copyOf(page, copies));
        // super.clone copies only references, so without these lines releasing a Mat in one scene
        // would free it in the other.
        c.image = image == null ? null : image.clone();
        c.skylineImage = skylineImage == null ? null : skylineImage.clone();
        c.skylineAngles = skylineAngles == null ? null : skylineAngles.clone();
        return c;
    }

    private static List<Peak> copyOf(List<Peak> list, Map<Peak, Peak> copies) {
        List<Peak> out = new ArrayList<>(list.size());
        for (Peak p : list) {
            Peak q = copies.get(p);
            // A peak that is not in peakData is cloned the first time it is met and remembered, so
            // later lists reuse that same clone.
            if (q == null) copies.put(p, q = p.clone());
            out.add(q);
        }
        return out;
    }

    /** Frees this copy's Mats and empties its lists. */
    public void clear() {
        if (image != null) image.release();
        if (skylineImage != null) skylineImage.release();
        image = skylineImage = null;
        skylineAngles = null;
        peaks = new ArrayList<>();
        peakData = new ArrayList<>();
        visiblePeaks = new ArrayList<>();
    }

    /**
     * Pages the visible peaks (highest first; a page takes a peak at least peaksProximity degrees of azimuth
     * from the peaks it holds), resets stage, and fills md with one labelled render per page, the
     * debug data and the position.
     */
    public synchronized void apply(GenerationMetadata md, float peaksProximity) {
        List<Peak> sorted = new ArrayList<>(visiblePeaks);
        // Higher peaks come first, and on a tie the nearer one wins, so the tallest peaks claim
        // page 0.
        Collections.sort(sorted, (a, b) -> a.altitude != b.altitude ? Float.compare(b.altitude, a.altitude) : Float.compare(a.distance, b.distance));
        List<List<Peak>> pages = new ArrayList<>();
        for (int i = 0; i < MAX_PAGES; i++) pages.add(new ArrayList<>());
        for (Peak p : sorted) {
            // Reset, because a peak may still carry its page from an earlier apply.
            p.page = -1;
            for (int i = 0; i < MAX_PAGES && p.page < 0; i++) {
                boolean free = true;
                // The azimuth gap is taken the short way round: 355 and 5 give -350, which wraps
                // to 10. With peaksProximity 15 that page is not free, so the next page is tried.
                for (Peak q : pages.get(i)) free &= Math.abs(wrap180(p.azimuth - q.azimuth)) >= peaksProximity;
                if (free) {
                    pages.get(i).add(p);
                    p.page = i;
                }
            }
        }
        while (!pages.isEmpty() && pages.get(pages.size() - 1).isEmpty()) pages.remove(pages.size() - 1);
        // Removing only the trailing pages is enough: an empty page accepts any peak, so page i
        // only gets peaks once every lower page is non-empty.
        peaks = pages;
        stage = 0;

        md.position = area;
        md.labeledRenders = new ArrayList<>();
        for (List<Peak> page : pages) md.labeledRenders.add(render(page));
        md.debugInfo = debugInfo();
    }

    static double wrap180(double a) {
        a %= 360;
        // % keeps the sign of a, so the result lies in (-360, 360) before folding: 190 becomes
        // -170 and -350 becomes 10.
        return a > 180 ? a - 360 : a < -180 ? a + 360 : a;
    }

    private Mat render(List<Peak> page) {
        Mat bgr = new Mat();
        // Each page is drawn on a fresh BGR copy, so image itself stays unlabelled and the caller
        // owns the returned Mats.
        Imgproc.cvtColor(image, bgr, Imgproc.COLOR_RGBA2BGR);
        Scalar marker = new Scalar(0, 80, 255), text = new Scalar(0, 0, 0);
        for (Peak p : page) {
            Point at = new Point(p.pixelX, p.pixelY);
            // The label sits 24 px above the marker, clamped at 14 so the text stays in the frame:
            // pixelY 30 gives 14, not 6.
            Point label = new Point(p.pixelX, Math.max(14, p.pixelY - 24));
            Imgproc.line(bgr, at, label, marker, 1);
            Imgproc.circle(bgr, at, 4, marker, -1);
            // Without a unit label, 2962.4 is shown as "2962 m".
            String alt = p.altitudeLabel != null ? p.altitudeLabel : Math.round(p.altitude) + " m";
            Imgproc.putText(bgr, p.name + " " + alt, new Point(p.pixelX + 3, label.y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.4, text, 1);
        }
        return bgr;
    }

    private JSONObject debugInfo() {
        JSONObject info = new JSONObject();
        try {
            JSONObject location = new JSONObject();
            if (area != null) {
                location.put("lat", area.latitude).put("lon", area.longitude).put("alt", area.altitude);
            }
            location.put("ground", groundHeight);
            info.put("location", location);
            info.put("elevation", observerHeight);
            JSONArray list = new JSONArray();
            for (Peak p : peakData) {
                // visible is true for PARTLY_VISIBLE as well as VISIBLE.
                list.put(new JSONObject().put("name", p.name).put("lat", p.latitude).put("lon", p.longitude)
                        .put("alt", p.altitude).put("dist", p.distance).put("az", p.azimuth).put("el", p.elevation)
                        .put("visible", p.status != Peak.HIDDEN).put("page", p.page));
            }
            info.put("peaks", list);
            JSONArray sky = new JSONArray();
            // Angles are rounded to two decimals, so 3.14159 becomes 3.14.
            if (skylineAngles != null) for (float a : skylineAngles) sky.put(Math.round(a * 100) / 100.0);
            info.put("skyline", sky);
        } catch (JSONException e) {
            // On failure, info keeps only the keys added before the exception.
            e.printStackTrace();
        }
        return info;
    }
}
