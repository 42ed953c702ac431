package com.welbetia.ar.imageGallery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch and pans with a drag while zoomed; a tap clicks it. At
 * zoom 1 it keeps its scale type; while the zoom is locked it ignores touches.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;

    public float zoomScale = 1f;
    public ImageView.ScaleType scaleType;

    private boolean zoomLocked;
    // The picture point (as fractions of its size) shown at the centre of the view.
    private float centerX = 0.5f, centerY = 0.5f;
    private float lastX, lastY;
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoomScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setZoomLock(boolean locked) {
        zoomLocked = locked;
    }

    public void resetZoom() {
        zoomScale = 1f;
        centerX = 0.5f;
        centerY = 0.5f;
        applyZoom();
    }

    /** Zooms to scale (1 = fitted) with the picture point (focusX, focusY), in fractions, centred. */
    public void setZoom(float scale, float focusX, float focusY, ImageView.ScaleType type) {
        setScaleType(type);
        zoomScale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        centerX = focusX;
        centerY = focusY;
        applyZoom();
    }

    @Override
    public void setScaleType(ImageView.ScaleType type) {
        // MATRIX is only the zoomed state; the field keeps the type used at zoom 1.
        if (type != ImageView.ScaleType.MATRIX) scaleType = type;
        super.setScaleType(type);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor before the fields exist.
        if (scaleDetector != null) applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (zoomLocked) return false;
        scaleDetector.onTouchEvent(e);
        tapDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                // A zoomed picture pans instead of letting a pager swipe.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(zoomScale > 1f);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(remaining);
                lastY = e.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && zoomScale > 1f && fittedScale() > 0) {
                    float s = fittedScale() * zoomScale;
                    centerX -= (e.getX() - lastX) / (s * getDrawable().getIntrinsicWidth());
                    centerY -= (e.getY() - lastY) / (s * getDrawable().getIntrinsicHeight());
                    applyZoom();
                }
                lastX = e.getX();
                lastY = e.getY();
                break;
        }
        return true;
    }

    /** Changes the zoom keeping the picture point under the view point (x, y) in place. */
    private void zoomAround(float scale, float x, float y) {
        float fitted = fittedScale();
        if (fitted <= 0) return;
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
        float px = centerX * dw + (x - getWidth() / 2f) / (fitted * zoomScale);
        float py = centerY * dh + (y - getHeight() / 2f) / (fitted * zoomScale);
        zoomScale = newZoom;
        centerX = (px - (x - getWidth() / 2f) / (fitted * newZoom)) / dw;
        centerY = (py - (y - getHeight() / 2f) / (fitted * newZoom)) / dh;
        applyZoom();
    }

    /** The scale that fits the whole picture into the view, or 0 when either has no size. */
    private float fittedScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 0;
        }
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private void applyZoom() {
        if (zoomScale <= 1f) {
            super.setScaleType(scaleType);
            return;
        }
        float fitted = fittedScale();
        if (fitted <= 0) return;
        float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
        float s = fitted * zoomScale;
        // The centre is kept where the picture still covers the view.
        centerX = clampCenter(centerX, getWidth() / (s * dw));
        centerY = clampCenter(centerY, getHeight() / (s * dh));
        zoomMatrix.setScale(s, s);
        zoomMatrix.postTranslate(getWidth() / 2f - centerX * dw * s, getHeight() / 2f - centerY * dh * s);
        super.setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    private static float clampCenter(float center, float visible) {
        if (visible >= 1f) return 0.5f;
        return Math.max(visible / 2f, Math.min(1f - visible / 2f, center));
    }
}
