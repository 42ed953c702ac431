/*
 * Saves the current picture in two forms when the save button is clicked. onClick builds the
 * metadata and clones both Mats on the UI thread, SaveTask writes the files on the thread pool and
 * registers the labelled copy with the media store, and onSaved comes back on the UI thread to
 * open the viewer or, on failure, report it. The progress shown at the start is dismissed in
 * onSaved, which both the success path and each caught failure reach.
 */
package app.peaks.ui.common.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.testing.R;

import app.overlay.CompassRenderer;
import app.overlay.activity.OverlayActivity;
import app.overlay.core.model.DistanceOverAltitude;
import app.overlay.core.model.ImperialUnitSystem;
import app.overlay2.AppPreferences;
import app.overlay2.AreasPreferences;
import app.overlay2.OriginalsFiles;
import app.overlay2.ProcessingStep;
import app.peaks.engine.model.AreaInfo;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Saves the labelled picture as PKLNS_yyyyMMdd_HHmmss.jpg in the gallery (DCIM/WelbeTia), and
 * the clean picture with its metadata in Originals, from which the editor reopens it. Then the
 * full-screen viewer shows the new picture.
 */
public class SaveController implements View.OnClickListener {
    public final OverlayActivity activity;
    public final float scaleFactor;
    /**
     * Supplies the observer position written into the metadata; a null here makes metadata()
     * throw, which onClick turns into the failure path.
     */
    public final AreaInfo areaInfo;

    public SaveController(OverlayActivity activity, float scaleFactor, AreaInfo areaInfo, String imagePath) {
        this.activity = activity;
        this.scaleFactor = scaleFactor;
        this.areaInfo = areaInfo;
    }

    @Override
    public void onClick(View view) {
        // Shown before any work starts; onSaved dismisses it whether the save worked or not.
        activity.showProgress(ProcessingStep.SAVE_CAPTURE);
        try {
            // Built before the Mats are cloned, so if it throws no task is started and nothing
            // needs releasing.
            JSONObject metadata = metadata();
            // Copies taken on the UI thread, which keeps changing the activity's Mats.
            new SaveTask(this, activity.mapMat.clone(), activity.sourceMat.clone(), metadata)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports the failure through the same path as a failed task, so the error toast
            // appears and the buttons come back.
            onSaved(null);
        }
    }

    /** The keys EditorActivity reads, with the display settings the labels were drawn with. */
    public final JSONObject metadata() throws Exception {
        JSONObject json = new JSONObject();
        json.put("device", activity.deviceName);
        json.put("width", activity.sourceMat.width());
        json.put("height", activity.sourceMat.height());
        // Field of view is read from shared state at save time, not from the picture.
        json.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
        json.put("vFov", WelbeTia.fieldOfView.verticalAngle);
        json.put("pic-scale-factor", scaleFactor);
        json.put("altitude", areaInfo.altitude);
        json.put("longitude", areaInfo.longitude);
        json.put("latitude", areaInfo.latitude);
        json.put("peaksOrientation", CompassRenderer.labelStrategy.getPosition().value);
        json.put("isShowingHeight", WelbeTia.distanceMode == DistanceOverAltitude.INSTANCE);
        json.put("isUsingImperial", WelbeTia.unitSystem == ImperialUnitSystem.INSTANCE);
        // Label size is not stored directly: the current paint's text size is compared with the
        // big dimension, so any other size is saved as normal.
        boolean big = WelbeTia.displayStrategy.getLabelPaint().getTextSize()
                == activity.getResources().getDimension(R.dimen.label_text_big);
        json.put("peaksLabelSize", big ? AppPreferences.PEAKS_LS_BIG : AppPreferences.PEAKS_LS_NORMAL);
        return json;
    }

    /** Runs on the UI thread with the gallery path of the labelled picture, or null on failure. */
    public final void onSaved(String path) {
        activity.dismissProgress();
        // Null comes either from an exception in onClick or from SaveTask returning null.
        if (path == null) {
            Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_LONG).show();
            // Re-enables the align, save and upload buttons so another attempt can be made.
            activity.manualAlignButton.setEnabled(true);
            activity.findViewById(R.id.btn_save_upload).setEnabled(true);
            activity.moreUploadButton.setEnabled(true);
            return;
        }
        // The viewer takes a list of paths and a start index; a one-element list at position 0
        // shows only the new picture.
        ArrayList<String> images = new ArrayList<>();
        images.add(path);
        Intent intent = new Intent(activity, FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("KEY_IMAGES", images);
        intent.putExtra("KEY_POSITION", 0);
        intent.putExtra("fromUploadImage", true);
        activity.startActivity(intent);
    }

    /**
     * Owns the two cloned Mats and releases them in finally, whatever the outcome.
     */
    public static class SaveTask extends AsyncTask<Void, Void, String> {
        public final SaveController controller;
        public final Mat labelled, original;
        public final JSONObject metadata;

        public SaveTask(SaveController controller, Mat labelled, Mat original, JSONObject metadata) {
            this.controller = controller;
            this.labelled = labelled;
            this.original = original;
            this.metadata = metadata;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                // The same name is used for the gallery JPEG, the Originals JPEG and the JSON,
                // which ties the three together.
                String name = "PKLNS_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                // From Android 10 on, the gallery copy goes to the primary path and is registered
                // through OriginalsFiles; earlier versions use the secondary path and a direct
                // MediaStore insert with the file path in DATA.
                boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                File picture = new File(scoped ? OriginalsFiles.getPrimaryJpgPath(name) : OriginalsFiles.getSecondaryJpgPath(name));
                AreasPreferences.ensureDir(picture.getParentFile());
                // mapMat is BGR, the order imwrite expects.
                if (!Imgcodecs.imwrite(picture.getPath(), labelled)) return null;

                // sourceMat is RGBA.
                Imgproc.cvtColor(original, original, Imgproc.COLOR_RGBA2BGR);
                // Either imwrite returning false aborts with null; the finally block still frees
                // both Mats.
                if (!Imgcodecs.imwrite(OriginalsFiles.getJpgPath(name), original)) return null;
                // The JSON is written after both JPEGs, so it exists only if both were written.
                FileWriter writer = new FileWriter(OriginalsFiles.getJsonPath(name));
                writer.write(metadata.toString());
                writer.close();

                // Registration comes last, so the gallery is told about the picture only once all
                // three files are written.
                if (scoped) {
                    OriginalsFiles.addToMediaStore(picture);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATA, picture.getPath());
                    WelbeTia.appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The gallery file's path, which onSaved opens in the viewer.
                return picture.getPath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success, early return and exception alike, so the clones never outlive
                // the task.
                labelled.release();
                original.release();
            }
        }

        @Override
        public void onPostExecute(String path) {
            // onPostExecute runs on the UI thread, so onSaved may touch views and start an
            // activity.
            controller.onSaved(path);
        }
    }
}
