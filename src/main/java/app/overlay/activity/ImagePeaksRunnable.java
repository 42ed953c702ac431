package app.overlay.activity;

import android.os.Handler;
import android.os.HandlerThread;

import app.overlay2.ProcessingStep;
import app.peaks.engine.model.PanoramaGenerator;

import org.opencv.core.Mat;

/**
 * Polls the generator's work on a photo and reports its steps to the module's handler (503-505,
 * 506 when the sketch is ready, 5 on failure); at the end it frees the photo and quits the thread.
 */
public class ImagePeaksRunnable implements Runnable {
    public final ModuleUpdater networkStrategy;
    public final Handler handler;
    public final Mat image;
    public final HandlerThread thread;
    private ProcessingStep reportedStep;

    public ImagePeaksRunnable(ModuleUpdater networkStrategy, Handler handler, Mat image, boolean upsideDown, HandlerThread thread) {
        this.networkStrategy = networkStrategy;
        this.handler = handler;
        this.image = image;
        this.thread = thread;
    }

    @Override
    public void run() {
        Handler target = networkStrategy.handler;
        PanoramaGenerator generator = networkStrategy.getGenerator();
        // The activity detached its handler (cancelled or destroyed), the module was reset, or
        // processImage failed before it started.
        if (target == null || generator == null || generator.imageStep == null) {
            finish();
            return;
        }
        if (generator.imageError != null) {
            target.sendEmptyMessage(5);
            finish();
            return;
        }
        if (generator.imageDone) {
            target.sendEmptyMessage(506);
            finish();
            return;
        }
        ProcessingStep step = generator.imageStep;
        if (step != null && step != reportedStep) {
            reportedStep = step;
            switch (step) {
                case IMAGE_SKYLINE_EXTRACTION:
                    target.sendEmptyMessage(503);
                    break;
                case IMAGE_FOV_ESTIMATION:
                    target.sendEmptyMessage(504);
                    break;
                case IMAGE_PEAKS_ANALYSIS:
                    target.sendEmptyMessage(505);
                    break;
                default:
                    break;
            }
        }
        handler.postDelayed(this, 100);
    }

    public final void finish() {
        image.release();
        thread.quit();
    }
}
