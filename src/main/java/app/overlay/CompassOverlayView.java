/*
 * Draws a frame over the camera preview in one of two modes, both including the peak layer from
 * CompassRenderer. The sketch mode draws a slice of a sketch bitmap cropped with horizontal wrap,
 * then the peak layer. The compass mode draws the peak layer, then a compass strip of direction
 * labels and weighted tick bars. Callers push state through the setters (azimuth and roll in
 * radians, stored as degrees; peaks; preview ratios; sketch offsets), and onDraw reads that state
 * on each redraw. Shared display settings come from WelbeTia.displayStrategy, whose background,
 * heights, bar widths and weights are loaded on first use and then reused. After releaseResources,
 * draws return at once until setAzimuth and setRoll supply new angles.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.overlay2.CompassOverlay;
import app.overlay2.SketchOverlayData;

import app.peaks.engine.model.PeakData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * CompassOverlay
 *
 * Canvas-based overlay view that draws a compass and AR elements
 * (sketch overlay, peaks) on top of the camera preview.
 */
public class CompassOverlayView extends View {
    public interface OverlayListener {
        void onOverlayUpdate();
    }
    /**
     * Set in the constructor only when the context implements OverlayListener; otherwise it stays
     * null.
     */
    public OverlayListener listener;

    /**
     * Values are in degrees. azimuth and roll start at 0 but become null in releaseResources,
     * which onDraw treats as nothing to draw; smoothedAzimuth holds the previous output of
     * CompassRenderer.smooth.
     */
    public Float azimuth = 0f, smoothedAzimuth, roll = 0f;

    /**
     * Passed unchanged to CompassRenderer.draw in both draw paths, together with the vertical
     * ratio.
     */
    public float drawerPreviewHorizontalRatio = 1f;
    public float drawerPreviewVerticalRatio = 1f;

    /**
     * The list object never changes: setPeaks copies into it, so a list obtained from getPeaks
     * keeps tracking the current peaks.
     */
    public final List<PeakData> peaks = new ArrayList<>();
    /**
     * Handed to CompassRenderer.draw with the peaks and always cleared together with them.
     */
    public final Map<String, int[]> labelPositionCache = new HashMap<>();

    public boolean drawSketch = false;
    public SketchOverlayData sketchOverlay = null;
    /**
     * Sketch crop origin in bitmap pixels; onDraw clamps the top and wraps the left around the
     * bitmap width.
     */
    public int leftOffsetSketch, topOffsetSketch;

    /**
     * Last argument to CompassRenderer.draw on the sketch path only; the compass path passes 1.
     */
    public float scaleFactor =1;

    /**
     * Used both for azimuth smoothing and as the renderer argument on the compass path; the sketch
     * path passes 1.0f instead.
     */
    public float smoothingFactor;

    public boolean invertedMode;

    /**
     * The smoothing factor is 0.4 with the gyroscope enabled and 0.35 otherwise, since the
     * extra-sensor branch and the default both give 0.35.
     */
    public CompassOverlayView(Context context, boolean invertedMode) {
        super(context);

        // Force software rendering for this View only
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (context instanceof OverlayListener) {
            listener = (OverlayListener) context;
        }

        smoothingFactor = 0.35f;
        if (WelbeTia.isGyroscopeEnabled()){
            smoothingFactor = 0.4f;
        }else if (WelbeTia.hasExtraSensor){
            smoothingFactor = 0.35f;
        }

        this.invertedMode = invertedMode;
    }

    /**
     * Releases only the sketch Mat; sketchOverlay and its bitmap stay referenced, so the view can
     * draw again once angles are set.
     */
    public void releaseResources() {
        // 1. Stop data updates and clear all peak-related state and caches
        clearPeaksAndCache();  // clears 'peaks' and 'labelPositionCache'
        azimuth = null;        // stop azimuth rendering fast-fail
        roll = null;

        // 2. Release sketch overlay memory
        SketchOverlayData overlay = sketchOverlay;
        // The field is read once into a local so that the null checks and the release act on the
        // same object.
        if (overlay != null){
            if (overlay.mat != null)
                overlay.mat.release();
        }
    }

    public void clearPeaksAndCache() {
        peaks.clear();
        labelPositionCache.clear();
    }

    public float getDrawerPreviewHorizontalRatio() {
        return drawerPreviewHorizontalRatio;
    }

    public float getDrawerPreviewVerticalRatio() {
        return drawerPreviewVerticalRatio;
    }

    public List<PeakData> getPeaks() {
        return peaks;
    }

    public SketchOverlayData getSketchOverlay() {
        return sketchOverlay;
    }

    /**
     * Main rendering entry point.
     *
     * Called by the Android framework whenever the View needs to be redrawn.
     * Draws the peaks, then either the sketch overlay or the compass.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing to draw until azimuth, roll and the display data are available
        if ((azimuth == null) || (roll == null) || (! WelbeTia.displayStrategy.loaded))
            return;

        // CompassRenderer Invert Mode: pick the renderer from the roll angle
        if (invertedMode){
            // Roll strictly between 0 and 160 degrees selects LabelRenderer, and roll strictly
            // between -160 and 0 selects SouthUpMode. At exactly 0 or beyond ±160 the previous
            // choice stays. The field is static, so the choice applies to every CompassRenderer
            // caller.
            if (roll > 0 && roll < 160){
                CompassRenderer.labelStrategy = LabelRenderer.INSTANCE;
            } else if (roll < 0 && roll > -160){
                CompassRenderer.labelStrategy = SouthUpMode.INSTANCE;
            }
        }

        // The sketch path needs drawSketch set and a non-null, enabled overlay; every other case
        // falls through to the compass path.
        if (drawSketch && (sketchOverlay != null ? sketchOverlay.enabled : false)) {

            // Draw sketch overlay
            SketchOverlayData overlay = sketchOverlay;
            if (overlay != null){
                int drawOffsetX = leftOffsetSketch;
                int drawOffsetY = topOffsetSketch;
                int targetWidth = overlay.bounds.width();
                int targetHeight = overlay.bounds.height();

                // Created before the try so the catch block can still release it.
                Mat matrix = new Mat();

                try {
                    org.opencv.android.Utils.bitmapToMat(overlay.bitmap, matrix);

                    // A negative top becomes 0. A crop that would overrun the bottom is moved up
                    // to end at the last row, so height 1000, crop 300 and top 800 give 700.
                    drawOffsetY = (drawOffsetY >= 0 ? drawOffsetY : 0);
                    drawOffsetY = (drawOffsetY + overlay.bounds.height() > matrix.height() ? matrix.height() - overlay.bounds.height() : drawOffsetY);
                    // Wraps the left offset into the image width. With width 3600, 4000 gives 400
                    // and -100 gives 3500. With -5000, Java's % keeps the dividend's sign and
                    // gives -1400, and the next line adds 3600 to give 2200.
                    drawOffsetX = (drawOffsetX + matrix.width()) % matrix.width();
                    drawOffsetX = (drawOffsetX < 0 ? drawOffsetX + matrix.width() :  drawOffsetX);
                    // A region that runs past the right edge goes on from the left edge.
                    if (drawOffsetX + targetWidth > matrix.width()) {
                        // Placing two copies side by side doubles the width so the rect fits. With
                        // width 3600, left 3500 and crop 400, the rect covers the last 100 columns
                        // and then the first 300.
                        Mat wrapped = new Mat();
                        Core.hconcat(Arrays.asList(matrix, matrix), wrapped);
                        matrix.release();
                        matrix = wrapped;
                    }
                    Rect region = new Rect(drawOffsetX, drawOffsetY, targetWidth, targetHeight);

                    // The submat keeps its own reference to the pixel data, so releasing matrix
                    // here only drops that header's reference.
                    Mat submat = matrix.submat(region);
                    matrix.release();

                    Bitmap bitmap = Bitmap.createBitmap(submat.width(), submat.height(), Bitmap.Config.ARGB_8888);
                    org.opencv.android.Utils.matToBitmap(submat, bitmap, true);
                    submat.release();
                    // The crop is stretched to the full canvas without filtering; each
                    // intermediate bitmap is recycled right after use so no per-frame bitmaps are
                    // kept.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false);
                    bitmap.recycle();
                    scaled.setHasAlpha(true);
                    canvas.drawBitmap(scaled, 0, 0, null);
                    scaled.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                    matrix.width();
                    matrix.height();
                    matrix.release();
                }

            }
            // Peaks are drawn over the sketch with smoothing 1.0f and the scale factor; returning
            // skips the compass strip and the azimuth smoothing.
            CompassRenderer.draw(canvas, drawerPreviewHorizontalRatio, drawerPreviewVerticalRatio, peaks, labelPositionCache, 1.0f, scaleFactor);
            return;
        }

        CompassRenderer.draw(canvas, drawerPreviewHorizontalRatio, drawerPreviewVerticalRatio, peaks, labelPositionCache, smoothingFactor, 1);

        // With the gyroscope the azimuth is used as set; otherwise both fields take the smoothed
        // value, so the next frame smooths from it.
        if (!WelbeTia.isGyroscopeEnabled()) {
            // Smooth the azimuth when the gyroscope is not used
            smoothedAzimuth = azimuth = CompassRenderer.smooth(smoothedAzimuth, azimuth, smoothingFactor);
        }

        // Draw compass
        // Compass axis style
        Paint paint = WelbeTia.displayStrategy.getTitlePaint();

        String[] labels = CompassOverlay.directions;
        int sampleCount = CompassOverlay.sampleCount;
        float widthSketch = canvas.getWidth();
        float heightSketch = canvas.getHeight();
        float centerSketchX = widthSketch / 2f;

        android.graphics.Rect bounding = new android.graphics.Rect();
        paint.getTextBounds(labels[0], 0, labels[0].length(), bounding);

        // Loaded into the shared displayStrategy once, so later frames reuse the drawable.
        if (WelbeTia.displayStrategy.background == null) {
            WelbeTia.displayStrategy.background = ContextCompat.getDrawable(WelbeTia.appContext, R.drawable.compass_bg);
        }
        Drawable background = WelbeTia.displayStrategy.background;
        if (WelbeTia.displayStrategy.overlayHeight == null) {
            WelbeTia.displayStrategy.overlayHeight = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_overlay_height);
        }
        // The background spans the full width and the bottom overlayHeight pixels.
        background.setBounds(0, Math.round(heightSketch - WelbeTia.displayStrategy.overlayHeight), Math.round(widthSketch), Math.round(heightSketch));

        background.draw(canvas);
        // Moves the origin to the horizontal centre so a bearing of 0 relative to the azimuth
        // lands mid-screen; the translation is undone at the end.
        canvas.translate(centerSketchX, 0);
        // Pixels per degree: a 1080 px canvas with a 60 degree field gives 18.
        float pxSketchPerUnitX = widthSketch / WelbeTia.fieldOfView.horizontalAngle;
        // Labels are spread evenly around the circle, for example 8 labels give 45 degrees apart.
        float bearingInterval = 360.0f / labels.length;
        float labelAzimuth = azimuth;

        for (String label : labels) {
            android.graphics.Rect b = new android.graphics.Rect();
            paint.getTextBounds(label, 0, label.length(), b);

            // The first label sits at the azimuth offset. With azimuth 10 and 18 px per degree it
            // is drawn 180 px left of centre, shifted left by half its text width to centre it.
            float x = -labelAzimuth * pxSketchPerUnitX - b.width() / 2f;

            canvas.drawText(label, x, heightSketch - WelbeTia.displayStrategy.getBarHeightMax() * 1.25f, paint);

            labelAzimuth += bearingInterval;
            // Wraps the running angle once per step: 170 + 45 = 215 becomes -145, which puts the
            // label 145 degrees to the right of centre.
            if (labelAzimuth > 180) { // normalize to -180..180
                labelAzimuth -= 360;
            }
        }

        float barInterval = 360.0f / sampleCount;

        // The bars start 90 degrees from the azimuth, and bar i pairs with weights[i].
        float sampleAzimuth = azimuth + 90;

        for (int i = 0; i < sampleCount; i++) {
            float x = -sampleAzimuth * pxSketchPerUnitX;

            // The weights are computed once per displayStrategy and must have at least sampleCount
            // entries.
            if (WelbeTia.displayStrategy.weights == null) {
                WelbeTia.displayStrategy.weights = WelbeTia.displayStrategy.computeWeights();
            }

            float w = WelbeTia.displayStrategy.weights[i];
            float width;
            // A weight of exactly 1 gets the wide bar and any other weight the narrow one; each
            // width is read from resources once.
            if (w == 1) {
                if (WelbeTia.displayStrategy.barWidthMax == null){
                    WelbeTia.displayStrategy.barWidthMax = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_bar_w_max);
                }
                width = WelbeTia.displayStrategy.barWidthMax;
            }
            else {
                if (WelbeTia.displayStrategy.barWidthMin == null) {
                    WelbeTia.displayStrategy.barWidthMin = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_bar_w_min);
                }
                width = WelbeTia.displayStrategy.barWidthMin;
            }

            // Each bar rises from the bottom edge by barHeightMax times its weight and is 2 ×
            // width wide around x.
            canvas.drawRect(x - width, heightSketch - WelbeTia.displayStrategy.getBarHeightMax() * w, x + width, heightSketch, paint);

            sampleAzimuth += barInterval;
            if (sampleAzimuth > 180) {
                sampleAzimuth -= 360;
            }
        }

        canvas.translate(-centerSketchX, 0);
    }

    /**
     * View lifecycle measurement override.
     *
     * Uses the given measure specs as the measured size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts radians to degrees; setRoll does the same for roll.
     */
    public void setAzimuth(float az) {
        azimuth = (float) Math.toDegrees(az);
    }

    public void setDrawerPreviewHorizontalRatio(float ratio) {
        this.drawerPreviewHorizontalRatio = ratio;
    }

    public void setDrawerPreviewVerticalRatio(float ratio) {
        this.drawerPreviewVerticalRatio = ratio;
    }

    public void setDrawSketch(boolean drawSketch) {
        this.drawSketch = drawSketch;
    }

    public void setLeftOffsetSketch(int leftOffsetSketch) {
        this.leftOffsetSketch = leftOffsetSketch;
    }

    public void setTopOffsetSketch(int topOffsetSketch) {
        this.topOffsetSketch = topOffsetSketch;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the view.
     */
    public void setPeaks(List<PeakData> peaks) {
        this.peaks.clear();
        this.peaks.addAll(peaks);
    }

    public void setRoll(float roll) {
        this.roll = (float) Math.toDegrees(roll);
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
