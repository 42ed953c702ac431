/*
 * Drives the legacy camera for the AR screen and shares its results through WelbeTia's static
 * fields. configure must run first to open the back camera and fix preview size, picture size and
 * field of view; surfaceCreated then attaches the display, and startPreview only runs once both a
 * camera and a set display exist. Each frame is converted from NV21 to BGR for the panorama
 * generator unless it is in sensor-only mode, and while recording it is also queued for JPEG
 * compression on the executor. The camera is released when the view leaves its window.
 */
package core.peaks.app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

import app.overlay.CaptureManager;
import app.overlay.activity.FrameSource;
import app.overlay.activity.RecordingState;
import app.overlay2.FieldOfView;
import app.overlay2.PreviewSize;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.SensorReading;
import app.peaks.engine.model.SourceType;

import areas.util.AreaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The live camera image (android.hardware.Camera): fixes the preview size and field of view for
 * the panorama module; frames go to the generator's alignment and, while recording, out as JPEG.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Implemented by the hosting context, which the constructor casts to this type.
     */
    public interface Listener {
        void onCameraStartFailed();

        void onSurfaceRotated();
    }

    public final Listener listener;
    public Camera camera;
    public Camera.CameraInfo cameraInfo;
    public Camera.Parameters parameters;
    public int displayOrientation;
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * True only between a successful setPreviewDisplay and surfaceDestroyed, so startPreview never
     * starts a preview without a display.
     */
    public boolean previewDisplaySet = false;
    /**
     * Not created here; while it is null onPreviewFrame skips the recording branch entirely.
     */
    public ScheduledThreadPoolExecutor executor;
    public ThreadFactory threadFactory;
    /**
     * Counts frames queued while recording and is never reset here; the capture listener receives
     * it as progress.
     */
    public int frameCount;

    public CameraPreview(Context context) {
        super(context);
        // The context must implement Listener, otherwise construction fails with a
        // ClassCastException.
        listener = (Listener) context;
        getHolder().addCallback(this);
    }

    /**
     * Opens the first back camera, picks the preview size closest to the display's aspect and the
     * largest picture of the same aspect, then prepares the panorama module for that preview.
     */
    public void configure(PreviewSize displaySize) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop condition stops at the first back-facing camera; a camera still open from an
        // earlier call ends the loop at once and is reused.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i);
                cameraInfo = info;
            }
        }
        if (camera == null) {
            throw new Exception("No back camera");
        }
        parameters = camera.getParameters();

        // Previews wider than the display are skipped; for a 1920x1080 display (ratio 1.778) a
        // 1920x1080 preview beats 1280x720, same aspect but wider.
        Camera.Size preview = closestSize(parameters.getSupportedPreviewSizes(), (float) displaySize.width / displaySize.height, displaySize.width);
        parameters.setPreviewSize(preview.width, preview.height);
        // FieldOfView.fromCamera reads the preview size, so it is set first.
        WelbeTia.previewSize = new PreviewSize(preview.width, preview.height);
        WelbeTia.fieldOfView = FieldOfView.fromCamera(parameters);

        // No width limit here, so this picks the largest picture whose aspect matches the chosen
        // preview within 0.01.
        Camera.Size picture = closestSize(parameters.getSupportedPictureSizes(), (float) preview.width / preview.height, Integer.MAX_VALUE);
        parameters.setPictureSize(picture.width, picture.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // Every setting is applied in one call, after the field of view has been read from the
        // same parameters.
        camera.setParameters(parameters);

        WelbeTia.networkStrategy.prepare(AreaUtils.getSourceMode(WelbeTia.sourceModeIndex), false, false);
    }

    /**
     * The size whose aspect is nearest to ratio, up to maxWidth; aspects within 0.01 count as
     * equal and the larger size wins among them.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, float ratio, int maxWidth) {
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width > maxWidth) continue;
            float diff = Math.abs((float) size.width / size.height - ratio);
            // bestDiff starts at Float.MAX_VALUE, so the first allowed size always takes the first
            // branch and best is set before width is compared. E.g. for ratio 1.778, 1280x720
            // (diff about 0) is kept over 1440x1080 (diff 0.444), then replaced by 1920x1080,
            // which is within 0.01 and wider.
            if (diff < bestDiff - 0.01f || diff <= bestDiff + 0.01f && size.width > best.width) {
                best = size;
                bestDiff = diff;
            }
        }
        // When every size is wider than maxWidth, the first listed size is used regardless of
        // aspect.
        return best != null ? best : sizes.get(0);
    }

    public Camera getCamera() {
        return camera;
    }

    public void startPreview() {
        if (camera != null && previewDisplaySet) {
            camera.startPreview();
            // The frame callback is registered after the preview starts; from then on each frame
            // reaches onPreviewFrame.
            camera.setPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            previewDisplaySet = true;
        } catch (IOException e) {
            crashlytics.log("surfaceCreated");
            crashlytics.recordException(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on every surface change, the first one included, so the listener hears of the
        // rotation before the preview is started again.
        listener.onSurfaceRotated();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
        // Cleared so a later surfaceChanged cannot start a preview on the destroyed surface.
        previewDisplaySet = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The activity is gone: free the camera for other apps.
        if (camera != null) {
            // The frame callback is removed before release, and nulling the field makes
            // startPreview and surfaceCreated do nothing afterwards.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * In the vision modes each frame goes to the generator's alignment; while recording it is also
     * compressed to JPEG on the executor and handed to FrameSource's listener with its sensor state.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = parameters.getPreviewSize();
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        if (generator != null && generator.getSource().getMode() != SourceType.Mode.SENSOR) {
            // NV21 holds a full-size luma plane plus half as many chroma bytes, so a 640x480 frame
            // fills 720 rows of 640 one-byte columns.
            Mat nv21 = new Mat(size.height * 3 / 2, size.width, CvType.CV_8UC1);
            nv21.put(0, 0, data);
            Mat bgr = new Mat();
            Imgproc.cvtColor(nv21, bgr, Imgproc.COLOR_YUV2BGR_NV21);
            nv21.release();
            generator.submitFrame(bgr, new SensorReading(WelbeTia.sensorStrategy.orientation));
        }
        if (WelbeTia.storageStrategy.state != RecordingState.State.RECORDING || executor == null) return;
        frameCount++;
        // The sensor state is taken on the camera thread as the frame arrives, so the metadata
        // matches the frame even though compression runs later.
        final FrameSource.FrameData frameData = WelbeTia.sensorStrategy.snapshot(displayOrientation);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The runnable keeps the frame array and compresses it at quality 90 over the full
                // preview rectangle.
                new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                        .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
                // The listener is read when the task runs, so a listener removed in between gets
                // nothing.
                FrameSource.Listener frameListener = WelbeTia.sensorStrategy.listener;
                if (frameListener != null) {
                    frameListener.onFrame(jpeg.toByteArray(), frameData);
                }
            }
        });
        // Progress is reported at once with the count including this frame, before its compression
        // has finished.
        CaptureManager.CaptureListener captureListener = CaptureManager.INSTANCE.listener;
        if (captureListener != null) {
            captureListener.onRecordProgress(frameCount);
        }
    }
}
