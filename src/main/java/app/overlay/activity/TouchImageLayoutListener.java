package app.overlay.activity;

import android.view.ViewTreeObserver;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.view.TouchImageView;

import app.overlay2.PreviewSize;

/**
 * On the first display and after a configuration change, once the image view has its size: fits
 * the picture into it, resizes the overlay to match and, once the sketch is ready, remaps the
 * peaks. It runs once.
 */
public class TouchImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final OverlayActivity activity;
    public final TouchImageView view;

    public TouchImageLayoutListener(OverlayActivity activity, TouchImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        WelbeTia.fittedPreviewSize = PreviewSize.scale(new PreviewSize(view.getWidth(), view.getHeight()), activity.previewSize);
        activity.applyPreviewSize(activity.previewSize, WelbeTia.fittedPreviewSize);
        if (activity.sketchReady) OverlayActivity.refreshPeaks(activity);
        activity.overlayView.invalidate();
    }
}
