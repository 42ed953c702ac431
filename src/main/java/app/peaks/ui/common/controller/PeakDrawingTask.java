package app.peaks.ui.common.controller;

import android.os.AsyncTask;

import app.overlay.activity.OverlayActivity;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Prepares the sketch canvas, sized as the picture (the space of the overlay's peak
 * coordinates, see OverlayActivity.refreshPeaks), then asks for the skyline overlay (message
 * 601). It starts itself when constructed.
 */
public class PeakDrawingTask extends AsyncTask<Void, Void, Void> {
    public final OverlayActivity activity;
    public final Mat canvasMat;

    public PeakDrawingTask(OverlayActivity activity, Mat canvasMat, float scaleFactor) {
        this.activity = activity;
        this.canvasMat = canvasMat;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Void doInBackground(Void... params) {
        canvasMat.create(activity.previewSize.height, activity.previewSize.width, CvType.CV_8UC1);
        canvasMat.setTo(Scalar.all(0));
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        activity.messageHandler.sendEmptyMessage(601);
    }
}
