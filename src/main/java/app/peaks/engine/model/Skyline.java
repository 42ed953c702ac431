package app.peaks.engine.model;

import com.welbetia.cv.skyline.WelbeTiaDnn;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Skyline of an image (sky segmentation with OpenCV or the native DNN) and its matching against the
 * rendered panorama skyline. Profiles are plain arrays: per column the first ground row, h when the
 * column is all sky.
 */
final class Skyline {

    private Skyline() {
    }

    /**
     * Segments a BGR image. VISION_EDGES follows the strongest vertical-gradient path; the other
     * modes threshold a sky score (the DNN's output in VISION_DNN when dnn is given, else brightness
     * and blueness) at threshold. mask receives 255 above the skyline, 0 below.
     */
    static int[] extract(Mat bgr, SourceType.Mode mode, WelbeTiaDnn dnn, int threshold, Mat mask) {
        int w = bgr.cols(), h = bgr.rows();
        int[] rows;
        if (mode == SourceType.Mode.VISION_EDGES) {
            rows = edgePath(bgr);
        } else {
            Mat score = null;
            if (mode == SourceType.Mode.VISION_DNN && dnn != null) score = dnnScore(bgr, dnn);
            if (score == null) score = skyScore(bgr);
            Mat sky = new Mat();
            Imgproc.threshold(score, sky, threshold - 1, 255, Imgproc.THRESH_BINARY);
            byte[] px = new byte[w * h];
            sky.get(0, 0, px);
            score.release();
            sky.release();
            rows = new int[w];
            for (int x = 0; x < w; x++) {
                int y = 0;
                // Sky connected to the top border ends at two ground pixels in a row.
                while (y < h && (px[y * w + x] != 0 || (y + 1 < h && px[(y + 1) * w + x] != 0))) y++;
                rows[x] = y;
            }
        }
        byte[] out = new byte[w * h];
        for (int x = 0; x < w; x++) for (int y = 0; y < rows[x]; y++) out[y * w + x] = (byte) 255;
        mask.create(h, w, CvType.CV_8UC1);
        mask.put(0, 0, out);
        return rows;
    }

    private static Mat skyScore(Mat bgr) {
        List<Mat> ch = new ArrayList<>();
        Core.split(bgr, ch);
        Mat v = new Mat(), blue = new Mat(), diff = new Mat(), score = new Mat();
        Core.max(ch.get(0), ch.get(1), v);
        Core.max(v, ch.get(2), v);
        Core.subtract(ch.get(0), ch.get(2), diff, new Mat(), CvType.CV_16S);
        diff.convertTo(blue, CvType.CV_8U, 2, 128);
        Core.addWeighted(v, 0.5, blue, 0.5, 0, score);
        for (Mat m : ch) m.release();
        v.release();
        blue.release();
        diff.release();
        return score;
    }

    private static Mat dnnScore(Mat bgr, WelbeTiaDnn dnn) {
        Mat in = new Mat(), out = new Mat();
        Imgproc.resize(bgr, in, new Size(dnn.columns, dnn.rows));
        WelbeTiaDnn.process(dnn.nativeHandle, in.getNativeObjAddr(), out.getNativeObjAddr());
        in.release();
        if (out.empty()) return null;
        if (out.channels() > 1) Imgproc.cvtColor(out, out, Imgproc.COLOR_BGR2GRAY);
        Mat score = new Mat();
        out.convertTo(score, CvType.CV_8U);
        Imgproc.resize(score, score, bgr.size());
        out.release();
        return score;
    }

    // Left-to-right path of maximal vertical gradient, moving at most 2 rows per column.
    private static int[] edgePath(Mat bgr) {
        int w = bgr.cols(), h = bgr.rows();
        Mat gray = new Mat(), dy = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.Sobel(gray, dy, CvType.CV_16S, 0, 1);
        short[] g = new short[w * h];
        dy.get(0, 0, g);
        gray.release();
        dy.release();
        float[] best = new float[w * h];
        int[] from = new int[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float prev = 0;
                int arg = y;
                if (x > 0) {
                    prev = -1;
                    for (int k = Math.max(0, y - 2); k <= Math.min(h - 1, y + 2); k++) {
                        if (best[k * w + x - 1] > prev) {
                            prev = best[k * w + x - 1];
                            arg = k;
                        }
                    }
                }
                best[y * w + x] = prev + Math.abs(g[y * w + x]);
                from[y * w + x] = arg;
            }
        }
        int y = 0;
        for (int k = 1; k < h; k++) if (best[k * w + w - 1] > best[y * w + w - 1]) y = k;
        int[] rows = new int[w];
        for (int x = w - 1; x >= 0; x--) {
            rows[x] = Math.min(h, y + 1);
            y = from[y * w + x];
        }
        return rows;
    }

    /**
     * Azimuth shift within +-15 degrees (and elevation offset within +-5) that best lays a camera
     * skyline on the panorama's, or null when too few columns show a skyline. Of the `candidates`
     * best shifts, the one nearest the previous shift wins. Returns {shift, offset}.
     */
    static double[] align(int[] rows, int w, int h, float hFov, float vFov, double alpha, double beta,
                          float[] sky, int ppd, int candidates, double previous) {
        double fx = (w / 2.0) / Math.tan(Math.toRadians(hFov / 2)), fy = (h / 2.0) / Math.tan(Math.toRadians(vFov / 2));
        int n = 0;
        double[] el = new double[w], az = new double[w];
        for (int x = 0; x < w; x++) {
            if (rows[x] <= 0 || rows[x] >= h) continue;
            double da = Math.atan((x - w / 2.0) / fx);
            az[n] = alpha + Math.toDegrees(da);
            el[n++] = beta + Math.toDegrees(Math.atan(-(rows[x] - h / 2.0) * Math.cos(da) / fy));
        }
        if (n < w / 4) return null;
        int steps = 15 * ppd, width = sky.length;
        List<double[]> sorted = new ArrayList<>();
        for (int s = -steps; s <= steps; s++) {
            double shift = s / (double) ppd, sum = 0;
            double[] diff = new double[n];
            for (int k = 0; k < n; k++) {
                int i = (int) Math.floorMod(Math.round((az[k] + shift) * ppd), (long) width);
                diff[k] = sky[i] - el[k];
                sum += diff[k];
            }
            double offset = Math.max(-5, Math.min(5, sum / n)), cost = 0;
            for (int k = 0; k < n; k++) cost += Math.min(3, Math.abs(diff[k] - offset));
            sorted.add(new double[]{shift, offset, cost / n});
        }
        sorted.sort((a, b) -> Double.compare(a[2], b[2]));
        double[] chosen = sorted.get(0);
        for (double[] r : sorted.subList(0, Math.max(1, Math.min(candidates, sorted.size())))) {
            if (Math.abs(r[0] - previous) < Math.abs(chosen[0] - previous)) chosen = r;
        }
        return new double[]{chosen[0], chosen[1]};
    }

    /**
     * Slides a photo skyline (rows at w0 x h0, one panorama pixel per photo pixel) over every column
     * of the panorama skyline rows (width x height), at fields of view scaled 0.85 to 1.15.
     * Returns {left, top, w, h} of the best fit.
     */
    static int[] place(int[] rows, int w0, int h0, int[] pano, int height) {
        int width = pano.length;
        int[] best = null;
        double bestCost = Double.MAX_VALUE;
        for (int k = -3; k <= 3; k++) {
            double scale = 1 + 0.05 * k;
            int w = Math.min(width, (int) Math.round(w0 * scale)), h = Math.min(height, (int) Math.round(h0 * scale));
            int n = 0;
            int[] xs = new int[w];
            double[] rs = new double[w];
            for (int x = 0; x < w; x++) {
                int r = rows[Math.min(w0 - 1, (int) (x / scale))];
                if (r <= 0 || r >= h0) continue;
                xs[n] = x;
                rs[n++] = r * scale;
            }
            if (n < w / 4) continue;
            for (int left = 0; left < width; left++) {
                double sum = 0;
                for (int j = 0; j < n; j++) sum += pano[(left + xs[j]) % width] - rs[j];
                int top = (int) Math.max(0, Math.min(height - h, Math.round(sum / n)));
                double cost = 0;
                for (int j = 0; j < n; j++) cost += Math.min(20, Math.abs(pano[(left + xs[j]) % width] - rs[j] - top));
                cost /= n * scale;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = new int[]{left, top, w, h};
                }
            }
        }
        if (best == null) throw new IllegalStateException("no skyline found in the photo");
        return best;
    }
}
