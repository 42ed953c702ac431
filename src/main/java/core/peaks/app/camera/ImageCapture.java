/*
 * Takes a photo in a fixed chain of callbacks on this single instance: onAutoFocus calls
 * takePicture with this as shutter and JPEG callback, onShutter notifies the static callback, and
 * onPictureTaken hands a SaveTask to the save listener, which runs it with the permission result.
 * The task writes the unlabelled original, a labelled copy with GPS EXIF and a metadata JSON, then
 * on the main thread clears the busy flag and the peak copy and reports the path or an error. Both
 * static listeners must be set before a shot, as none of these calls checks them for null.
 */
package core.peaks.app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import app.overlay.CompassRenderer;
import app.overlay.activity.LocationTracker;
import app.overlay2.AppPreferences;
import app.overlay2.OriginalsFiles;
import app.peaks.engine.model.PeakData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Takes a photo and saves it labelled with the peaks on screen at the shutter (GPS in its EXIF),
 * and the original JPEG with its metadata JSON in the Originals folder, for the editor.
 */
public enum ImageCapture implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.ShutterCallback, Camera.PictureCallback {
    INSTANCE;

    public static Callback callback;
    public static SaveListener saveListener;
    /** Peaks and overlay ratios copied at the shutter. */
    public static final List<PeakData> peaks = new ArrayList<>();
    public static float horizontalRatio = 1f;
    public static float verticalRatio = 1f;
    /** Set while a focus, shot or save is in progress. */
    public static volatile boolean focusing = false;

    /**
     * Only stored by setCamera; the callbacks below use the camera they are handed instead.
     */
    public Camera camera;

    public interface Callback {
        void onShutter();

        void onError(Error error);

        enum Error {
            AUTOFOCUS_ERROR, CAMERA_ERROR, NO_SPACE_ERROR, PROCESSING_IMAGE_ERROR
        }
    }

    public interface SaveListener {
        void onStoragePermissionRequest(SaveTask saveTask);

        void onSaved(String path, ImageCapture imageCapture);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The picture is taken whether or not the focus succeeded.
        try {
            // Raw data is not requested; the same instance receives the shutter and the JPEG.
            camera.takePicture(this, null, this);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Clearing the busy flag on failure lets a new shot start.
            focusing = false;
            callback.onError(Callback.Error.CAMERA_ERROR);
        }
    }

    @Override
    public void onShutter() {
        callback.onShutter();
    }

    @Override
    public void onPictureTaken(byte[] jpeg, Camera camera) {
        // Nothing is written here; the listener settles the storage permission and executes the
        // task with true or false.
        saveListener.onStoragePermissionRequest(new SaveTask(jpeg));
    }

    @Override
    public void onError(int error, Camera camera) {
        FirebaseCrashlytics.getInstance().log("camera error " + error);
        focusing = false;
        callback.onError(Callback.Error.CAMERA_ERROR);
    }

    /**
     * Runs with true once storage may be written, with false when the permission was refused.
     */
    public static class SaveTask extends AsyncTask<Boolean, Void, String> {
        public final byte[] jpeg;
        public Callback.Error error = Callback.Error.PROCESSING_IMAGE_ERROR;

        public SaveTask(byte[] jpeg) {
            this.jpeg = jpeg;
        }

        @Override
        protected String doInBackground(Boolean... granted) {
            // execute must receive at least one Boolean, or reading granted[0] throws.
            if (!granted[0]) {
                error = Callback.Error.NO_SPACE_ERROR;
                return null;
            }
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (picture == null) {
                error = Callback.Error.PROCESSING_IMAGE_ERROR;
                return null;
            }
            // Names have one-second resolution, so two saves within the same second share a name
            // and its files.
            String name = "PKLNS_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            try {
                // The camera JPEG is written byte for byte before any drawing, so the editor gets
                // the unlabelled picture.
                FileOutputStream original = new FileOutputStream(OriginalsFiles.getJpgPath(name));
                original.write(jpeg);
                original.close();

                // Peaks are in preview units; the ratios map them onto the screen, and scale maps
                // the screen onto the picture.
                Bitmap labelled = picture.copy(Bitmap.Config.ARGB_8888, true);
                // E.g. a 4000 px wide picture, preview width 640 and horizontalRatio 1.5 give a
                // 960 px screen and scale 4000/960 ≈ 4.17, so horizontalRatio × scale = 6.25 =
                // 4000/640 maps preview units straight onto the picture.
                float scale = labelled.getWidth() / (horizontalRatio * WelbeTia.previewSize.width);
                CompassRenderer.draw(new Canvas(labelled), horizontalRatio * scale, verticalRatio * scale, peaks, new HashMap<String, int[]>(), 1.0f, scale);
                // From Android Q on the labelled file goes to the primary path and is then added
                // to the MediaStore; earlier versions use the secondary path.
                String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? OriginalsFiles.getPrimaryJpgPath(name) : OriginalsFiles.getSecondaryJpgPath(name);
                FileOutputStream out = new FileOutputStream(path);
                labelled.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
                // The EXIF is written after the labelled JPEG has been closed, because it edits
                // the file at that path.
                MainActivity.writeGpsExif(null, new ExifInterface(path), LocationTracker.latitude, LocationTracker.longitude);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    OriginalsFiles.addToMediaStore(new File(path));
                }

                // The metadata shares the base name of the original JPEG so the editor can pair
                // them.
                JSONObject metadata = new JSONObject();
                metadata.put("device", WelbeTia.getDeviceModel());
                metadata.put("width", picture.getWidth());
                metadata.put("height", picture.getHeight());
                metadata.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
                metadata.put("vFov", WelbeTia.fieldOfView.verticalAngle);
                metadata.put("pic-scale-factor", scale);
                metadata.put("altitude", LocationTracker.altitude);
                metadata.put("longitude", LocationTracker.longitude);
                metadata.put("latitude", LocationTracker.latitude);
                metadata.put("peaksOrientation", CompassRenderer.labelStrategy.getPosition().value);
                metadata.put("isShowingHeight", AppPreferences.isPeaksDistanceOverAltitude(WelbeTia.appContext));
                metadata.put("isUsingImperial", AppPreferences.isMetricsOption(WelbeTia.appContext));
                metadata.put("peaksLabelSize", AppPreferences.getLabelSize(WelbeTia.appContext));
                FileOutputStream json = new FileOutputStream(OriginalsFiles.getJsonPath(name));
                json.write(metadata.toString().getBytes());
                json.close();
                // The bitmaps are recycled only on success; the failure paths leave them to the
                // garbage collector.
                labelled.recycle();
                picture.recycle();
                return path;
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                error = Callback.Error.NO_SPACE_ERROR;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                error = Callback.Error.PROCESSING_IMAGE_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the main thread for both outcomes, so the busy flag and the peaks copied at
            // the shutter are cleared before listeners hear of the result.
            focusing = false;
            peaks.clear();
            if (path != null) {
                saveListener.onSaved(path, INSTANCE);
            } else {
                callback.onError(error);
            }
        }
    }
}
