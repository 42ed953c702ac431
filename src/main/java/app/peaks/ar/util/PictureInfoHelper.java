package app.peaks.ar.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.overlay.activity.OverlayActivity;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Serves the picture-info dialog of an uploaded photo: the activity whose data it shows, and the
 * display of its panorama and skyline images.
 */
public class PictureInfoHelper {
    public final OverlayActivity activity;

    public PictureInfoHelper(OverlayActivity activity) {
        this.activity = activity;
    }

    /** Shows a gray, BGR or RGBA Mat in the view; a missing or empty Mat or view shows nothing. */
    public void displayMat(Mat mat, ImageView view) {
        if (mat == null || mat.empty() || view == null) return;
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        Bitmap bitmap = Bitmap.createBitmap(rgba.width(), rgba.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        rgba.release();
        view.setImageBitmap(bitmap);
    }
}
