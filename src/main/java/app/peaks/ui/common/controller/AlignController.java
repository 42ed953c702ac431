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
 * Applies the alignment in force: when the overlay's touch controller moved the sketch window away
 * from the generator's, the overlay's labels are burnt into a clean copy of the picture, which
 * becomes the displayed and saved one.
 */
public class AlignController {

    public AlignController(OverlayActivity activity, float scaleFactor) {
        TouchController touch = activity.touchController;
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        // A controller left from an earlier picture belongs to another overlay and doesn't count.
        if (touch == null || touch.overlayView != activity.overlayView || generator == null) return;

        int[] offsets = generator.getSketchOffset();
        if (touch.leftOffset == offsets[0] && touch.topOffset == offsets[1] && touch.scale == 1f) return;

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
