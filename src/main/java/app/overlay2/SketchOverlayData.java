package app.overlay2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.overlay.CompassOverlayView;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * The skyline overlay shown while a photo is aligned by hand. run() turns the panorama-sized
 * skyline reference into a bitmap with transparent background, sets the crop size to the sketch
 * size and tells the listener that the overlay is ready.
 */
public class SketchOverlayData implements Runnable {
    public volatile boolean busy = false;
    public Mat reference;
    public final Mat sketch;
    public final CompassOverlayView.OverlayListener listener;
    public Mat overlayImage;
    public Mat mat;
    public Bitmap bitmap;
    public boolean enabled = false;
    public Rect bounds;

    public SketchOverlayData(Mat reference, Mat sketch, CompassOverlayView.OverlayListener listener) {
        this.reference = reference;
        this.sketch = sketch;
        this.listener = listener;
    }

    @Override
    public void run() {
        busy = true;
        try {
            Mat rgba;
            if (reference.channels() == 4) {
                rgba = reference.clone();
            } else {
                // A mask: its lines are coloured and everything else stays transparent.
                Mat mask = new Mat();
                if (reference.channels() == 3) {
                    Imgproc.cvtColor(reference, mask, Imgproc.COLOR_RGB2GRAY);
                } else {
                    reference.copyTo(mask);
                }
                rgba = Mat.zeros(reference.size(), CvType.CV_8UC4);
                rgba.setTo(new Scalar(255, 152, 0, 255), mask);
                mask.release();
            }
            Bitmap bmp = Bitmap.createBitmap(rgba.width(), rgba.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(rgba, bmp);

            if (mat != null) mat.release();
            mat = rgba;
            bitmap = bmp;
            bounds = new Rect(0, 0, sketch.width(), sketch.height());
            enabled = true;
        } finally {
            busy = false;
        }
        if (listener != null) {
            listener.onOverlayUpdate();
        }
    }
}
