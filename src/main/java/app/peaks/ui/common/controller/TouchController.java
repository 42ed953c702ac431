/*
 * Turns touch gestures on the overlay into a crop window over the panorama. leftOffset and
 * topOffset are its top-left corner in panorama pixels and scale divides the sketch size
 * (secondaryMat) to give its size. Each gesture step updates these fields and then calls
 * applyTransform, which wraps or clamps the window, passes it to the overlay view and rebuilds the
 * label list from the generator's peaks. anchor records the finger and the offsets where a drag
 * starts, so moves are measured from there. AlignController later compares these fields with the
 * generator's offsets to decide whether the picture is relabelled.
 */
package app.peaks.ui.common.controller;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.overlay.CompassOverlayView;
import app.overlay.activity.OverlayActivity;
import app.overlay2.SketchOverlayData;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.PeakData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Manual alignment of the skyline overlay: one finger drags the sketch window over the panorama,
 * two fingers scale it. The labels are remapped from the panorama with the same window, so they
 * move with the skyline.
 */
public class TouchController implements View.OnTouchListener {
    public final OverlayActivity activity;
    public final CompassOverlayView overlayView;
    public int leftOffset, topOffset;
    public Mat sketchImage;
    /**
     * Above 1 the window is smaller than the sketch (zoomed in), below 1 larger.
     */
    public float scale = 1f;

    private boolean pinching;
    private float downX, downY, startSpan, startScale;
    private int downLeft, downTop;

    public TouchController(OverlayActivity activity, float scaleFactor) {
        this.activity = activity;
        this.overlayView = activity.overlayView;
        this.leftOffset = activity.leftOffset;
        this.topOffset = activity.topOffset;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                anchor(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third one leaves the reference span as
                // it was.
                if (e.getPointerCount() == 2) {
                    pinching = true;
                    startSpan = span(e);
                    startScale = scale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // startSpan above 0 guards the division; clearGesture sets it back to 0.
                if (pinching && e.getPointerCount() >= 2 && startSpan > 0) {
                    float oldWidth = cropWidth(), oldHeight = cropHeight();
                    // Example: sketch 800 wide, scale 1 to 2: crop width 800 to 400, so leftOffset
                    // grows by 200. Scale is clamped to [minScale, 3].
                    scale = Math.max(minScale(), Math.min(3f, startScale * span(e) / startSpan));
                    // Scaling keeps the centre of the window in place.
                    leftOffset += Math.round((oldWidth - cropWidth()) / 2f);
                    topOffset += Math.round((oldHeight - cropHeight()) / 2f);
                } else if (!pinching && v.getWidth() > 0 && v.getHeight() > 0) {
                    // Moving the skyline right moves the window over the panorama left.
                    leftOffset = downLeft - Math.round((e.getX() - downX) * cropWidth() / v.getWidth());
                    topOffset = downTop - Math.round((e.getY() - downY) * cropHeight() / v.getHeight());
                } else {
                    // A pinch with one pointer left, or a view not yet laid out, changes nothing
                    // and skips the redraw.
                    break;
                }
                applyTransform();
                activity.findViewById(R.id.rst_alignment_btn).setVisibility(View.VISIBLE);
                overlayView.invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pinching = false;
                // After one of two fingers lifts, the drag re-anchors on the one that stays, so
                // the window does not jump.
                int remaining = e.getActionIndex() == 0 ? 1 : 0;
                anchor(e.getX(remaining), e.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearGesture();
                break;
        }
        return true;
    }

    public void clearGesture() {
        pinching = false;
        startSpan = 0;
        // Resetting the anchor also copies the current offsets, so the next drag starts from where
        // the window is now.
        anchor(0, 0);
    }

    /**
     * Keeps the window inside the panorama (wrapping in X), hands it to the overlay and remaps the
     * labels into picture coordinates.
     */
    public void applyTransform() {
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        int panoWidth = activity.panoramaMat.width();
        int panoHeight = activity.panoramaMat.height();
        int cropWidth = Math.round(cropWidth());
        int cropHeight = Math.round(cropHeight());
        // Without a generator the panorama is treated as wrapping around.
        boolean wraps = generator == null || generator.wrapsAround;

        // Example wrap: width 3600, leftOffset -100 gives 3500. Without wrapping the whole window
        // stays inside, or at 0 if it is wider than the panorama.
        leftOffset = wraps ? Math.floorMod(leftOffset, panoWidth) : Math.max(0, Math.min(leftOffset, panoWidth - cropWidth));
        topOffset = Math.max(0, Math.min(topOffset, panoHeight - cropHeight));

        SketchOverlayData overlay = overlayView.getSketchOverlay();
        if (overlay != null) {
            overlay.bounds = new Rect(0, 0, cropWidth, cropHeight);
        }
        overlayView.setLeftOffsetSketch(leftOffset);
        overlayView.setTopOffsetSketch(topOffset);

        // The window is updated even without a panorama; only the labels need one.
        if (generator == null || generator.panorama == null) return;
        // Labels go from crop pixels to canvas pixels, which may differ in size from the crop.
        float toCanvasX = (float) activity.canvasMat.width() / cropWidth;
        float toCanvasY = (float) activity.canvasMat.height() / cropHeight;
        List<PeakData> labels = new ArrayList<>();
        for (Peak p : generator.panorama.getPeaks()) {
            int x = p.pixelX - leftOffset;
            // Example: pixelX 100, leftOffset 3500, width 3600 gives x = 200, a peak just past the
            // seam.
            if (wraps) x = Math.floorMod(x, panoWidth);
            int y = p.pixelY - topOffset;
            if (x >= 0 && x < cropWidth && y >= 0 && y < cropHeight) {
                labels.add(new PeakData(p, Math.round(x * toCanvasX), Math.round(y * toCanvasY)));
            }
        }
        Collections.sort(labels);
        overlayView.setPeaks(labels);
    }

    private void anchor(float x, float y) {
        downX = x;
        downY = y;
        downLeft = leftOffset;
        downTop = topOffset;
    }

    private float cropWidth() {
        return activity.secondaryMat.width() / scale;
    }

    private float cropHeight() {
        return activity.secondaryMat.height() / scale;
    }

    /** The window grows to twice the sketch at most, and never past the panorama. */
    private float minScale() {
        // Example: sketch 800x600, panorama 3600x800 gives max(0.5, 0.22, 0.75) = 0.75, so the
        // crop height of 800 still fits.
        return Math.max(0.5f, Math.max((float) activity.secondaryMat.width() / activity.panoramaMat.width(),
                (float) activity.secondaryMat.height() / activity.panoramaMat.height()));
    }

    private static float span(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
