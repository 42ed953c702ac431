package app.peaks.ui.common.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welbetia.ar.control.WelbeTia;

import app.overlay.CompassRenderer;
import app.overlay.activity.OverlayActivity;
import app.peaks.engine.model.PanoramaGenerator;

import java.util.HashMap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The alignment in force: the sketch window over the panorama (offsets and scale). When the
 * overlay's touch controller moved it away from the generator's window, the aligned labels of the
 * overlay are burnt into a clean copy of the picture, which becomes the displayed and saved one.
 */
public class AlignController {
    public final int leftOffset, topOffset;
    public final float scale;

    public AlignController(OverlayActivity activity, float scaleFactor) {
        TouchController touch = activity.touchController;
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        // A controller left from an earlier picture belongs to another overlay and doesn't count.
        if (touch == null || touch.overlayView != activity.overlayView || generator == null) {
            leftOffset = activity.leftOffset;
            topOffset = activity.topOffset;
            scale = 1f;
            return;
        }
        leftOffset = touch.leftOffset;
        topOffset = touch.topOffset;
        scale = touch.scale;

        int[] offsets = generator.getSketchOffset();
        if (leftOffset == offsets[0] && topOffset == offsets[1] && scale == 1f) return;

        // The overlay's labels are in picture coordinates, so they are drawn 1:1.
        Bitmap bitmap = Bitmap.createBitmap(activity.sourceMat.width(), activity.sourceMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(activity.sourceMat, bitmap);
        CompassRenderer.draw(new Canvas(bitmap), 1f, 1f, activity.overlayView.getPeaks(), new HashMap<>(), 1f, scaleFactor);
        Mat labelled = new Mat();
        Utils.bitmapToMat(bitmap, labelled, false);
        bitmap.recycle();
        Imgproc.cvtColor(labelled, activity.mapMat, Imgproc.COLOR_RGBA2BGR);
        labelled.release();
        activity.refreshControls();
    }
}
