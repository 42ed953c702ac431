package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.overlay2.AppPreferences;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.PeakData;
import app.peaks.engine.model.SketchScene;

/**
 * Draws peak labels (through labelStrategy), peak markers and the sketch window, on the live
 * overlay, on the panorama and into photos.
 */
public final class CompassRenderer {

    /** Draws each label; SouthUpMode when the phone is held the other way round. */
    public static LabelDrawer labelStrategy = LabelRenderer.INSTANCE;

    /** The current label settings: mode is the side labels extend to (a Position value). */
    public static final LabelConfig config = new LabelConfig();

    public static final class LabelConfig {
        public String mode;

        public LabelConfig current() {
            mode = labelStrategy.getPosition().value;
            return this;
        }
    }

    private CompassRenderer() {
    }

    /**
     * Live overlay: each label at its peak's point scaled by the ratios, moved from its last drawn
     * point (kept in labelPositionCache) by the smoothing factor; 1 jumps straight there.
     */
    public static void draw(Canvas canvas, float horizontalRatio, float verticalRatio, List<PeakData> peaks,
                            Map<String, int[]> labelPositionCache, float smoothing, float scale) {
        for (PeakData peak : peaks) {
            int x = Math.round(peak.x * horizontalRatio);
            int y = Math.round(peak.y * verticalRatio);
            String key = peak.id != null ? peak.id : peak.name;
            int[] last = labelPositionCache.get(key);
            if (last != null) {
                x = Math.round(last[0] + smoothing * (x - last[0]));
                y = Math.round(last[1] + smoothing * (y - last[1]));
            }
            labelPositionCache.put(key, new int[]{x, y});
            drawLabel(canvas, peak, x, y, scale);
        }
    }

    /**
     * Burns the labels of sketch peaks (panorama pixels) into the photo on canvas, which the
     * generator's sketch at its current offset covers.
     */
    public static void draw(List<Peak> peaks, Canvas canvas, float scale) {
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        if (generator == null || generator.getSketch() == null || generator.panorama == null) return;
        int[] offset = generator.getSketchOffset();
        Mat sketch = generator.getSketch().image;
        int panoramaWidth = generator.panorama.image.width();
        float sx = (float) canvas.getWidth() / sketch.width();
        float sy = (float) canvas.getHeight() / sketch.height();

        List<PeakData> labels = new ArrayList<>(peaks.size());
        for (Peak p : peaks) {
            int dx = Math.floorMod(p.pixelX - offset[0], panoramaWidth);
            labels.add(new PeakData(p, Math.round(dx * sx), Math.round((p.pixelY - offset[1]) * sy)));
        }
        Collections.sort(labels);
        for (PeakData label : labels) {
            drawLabel(canvas, label, label.x, label.y, scale);
        }
    }

    /** Burns the labels of the sketch's drawn peaks into the photo on canvas. */
    public static void draw(SketchScene sketch, Canvas canvas, float scale) {
        draw(sketch.drawnPeaks, canvas, scale);
    }

    /** The labels of the sketch's drawn peaks on the photo. */
    public static void drawMapPeaks(SketchScene sketch, Canvas canvas, float scale) {
        draw(sketch, canvas, scale);
    }

    private static void drawLabel(Canvas canvas, PeakData peak, int x, int y, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        labelStrategy.drawLabel(canvas, peak, peak.status == Peak.VISIBLE);
        canvas.restore();
    }

    /**
     * The name a label shows: the peak's local or English name as the stored "peak names" choice
     * (PEAKS_LANGUAGE) asks, else its default name.
     */
    public static String peakName(PeakData peak) {
        String language = AppPreferences.getLanguage(WelbeTia.appContext);
        String name = language.equals("PEAKS_LANGUAGE_LOCAL") ? peak.peak.localName
                : language.equals("PEAKS_LANGUAGE_ENGLISH") ? peak.peak.englishName : null;
        return name != null ? name : peak.name;
    }

    /**
     * Azimuth smoothing in degrees: moves previous towards current by factor along the shorter way
     * round, in -180..180. A null previous gives current.
     */
    public static Float smooth(Float previous, Float current, float factor) {
        if (previous == null) return current;
        float diff = current - previous;
        diff -= 360 * Math.round(diff / 360);
        float value = previous + factor * diff;
        if (value > 180) value -= 360;
        else if (value <= -180) value += 360;
        return value;
    }

    /**
     * Outlines the sketch window on the panorama: one rectangle, or two when it crosses the seam
     * of a wrapping panorama.
     */
    public static void drawBackground(Mat panorama, boolean wraps, int left, int top, int endX, int endY, Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        if (wraps && endX < left) {
            canvas.drawRect(left, top, panorama.width(), endY, paint);
            canvas.drawRect(0, top, endX, endY, paint);
        } else {
            canvas.drawRect(left, top, endX, endY, paint);
        }
    }

    public static void drawPeakMarker(Canvas canvas, int x, int y) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(WelbeTia.displayStrategy.getColors().get(R.color.accent_orange_500));
        canvas.drawCircle(x, y, 4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(WelbeTia.displayStrategy.getColors().get(R.color.black));
        canvas.drawCircle(x, y, 4, paint);
    }

    /**
     * A label's colour: green for another kind of peak, else orange visible, light blue partly
     * hidden, grey hidden; filled when the peak's face is in sight, else an outline.
     */
    public static Paint getPeakPaint(int peakType, int peakStatus, boolean facadeVisible) {
        SparseIntArray colors = WelbeTia.displayStrategy.getColors();
        int color;
        if (peakType != 0) color = colors.get(R.color.green);
        else if (peakStatus == Peak.VISIBLE) color = colors.get(R.color.accent_orange_500);
        else if (peakStatus == Peak.PARTLY_VISIBLE) color = colors.get(R.color.light_blue);
        else color = colors.get(R.color.grey);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(facadeVisible ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }

    /** A ring of the given radius around the canvas origin. */
    public static void drawRing(Canvas canvas, float radius, int color, int strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(0, 0, radius, paint);
    }
}
