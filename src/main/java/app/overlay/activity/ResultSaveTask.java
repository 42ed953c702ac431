/*
 * Saves a result's labeled renders in the background and, when forced, a debug report as well. An
 * optional Boolean argument forces the save; without it, renders are written only in debug mode. A
 * forced save that has debug info logs its peaks, elevation, skyline and location to Crashlytics.
 * It then writes that info, without the skyline, to debugInfo.json and records a non-fatal
 * exception. The first render then gets GPS EXIF tags from the result position, and on the UI
 * thread the activity returns to its ready preview.
 */
package app.overlay.activity;

import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import androidx.core.content.ContextCompat;

import app.overlay2.StorageFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class ResultSaveTask extends AsyncTask<Boolean, Void, Void> {
    public final MainActivity activity;

    public ResultSaveTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Boolean... forceSave) {
        // An empty argument list or a false first value means the save is not forced.
        boolean logOrDebug = (forceSave.length > 0) && forceSave[0];
        if (ContextCompat.checkSelfPermission(WelbeTia.appContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_DENIED) {
            // Without debug mode and without forcing, nothing is written, but onPostExecute still
            // restores the preview.
            if (!WelbeTia.debugMode && !logOrDebug) return null;
            List<Mat> frames = WelbeTia.networkStrategy.getGenerator().result.labeledRenders;
            // report if no peaks found
            JSONObject data = WelbeTia.networkStrategy.getGenerator().result.debugInfo;
            if (logOrDebug && data != null) {
                try {
                    if (data.has("peaks"))
                        FirebaseCrashlytics.getInstance().log("peaks " + data.get("peaks").toString());
                    if (data.has("elevation"))
                        FirebaseCrashlytics.getInstance().log("elevation " + data.get("elevation").toString());
                    if (data.has("skyline"))
                        FirebaseCrashlytics.getInstance().log("skyline " + data.get("skyline").toString());
                    if (data.has("location"))
                        FirebaseCrashlytics.getInstance().log("location " + data.get("location").toString());
                    // Removed after logging, so the skyline reaches the log but not the JSON file;
                    // this edits the result's own debugInfo object.
                    data.remove("skyline");
                } catch (JSONException ex) {
                    // ignore
                }
                File file = new File(StorageFiles.getLabeledRendersDir(), "debugInfo.json");
                try {
                    FileWriter writer = new FileWriter(file);
                    writer.write(data.toString());
                    writer.flush();
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                FirebaseCrashlytics.getInstance().recordException(new Exception("no peaks in current locationnn"));
            }
            String saveLoc = StorageFiles.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender";

            // Uses the same naming as the image export, so the first render becomes
            // labeledRender1.jpg, the file tagged below.
            for (int i = 0; i < frames.size(); i++) {
                Imgcodecs.imwrite(saveLoc + (i + 1) + ".jpg", frames.get(i));
            }
            try {
                // write location data to image file
                final ExifInterface exif = new ExifInterface(StorageFiles.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender1.jpg");
                // Any failure here, such as a missing labeledRender1.jpg when no renders exist, is
                // caught below and leaves the images without GPS tags.
                MainActivity.writeGpsExif(activity, exif, WelbeTia.networkStrategy.getGenerator().result.position.latitude, WelbeTia.networkStrategy.getGenerator().result.position.longitude);
                exif.saveAttributes();
            } catch (Exception e) {
                // metadata could not be written to file
            }
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread whether or not anything was saved, so the app becomes ready again
        // either way.
        activity.showReadyPreview();
        MainActivity.appState.ready = true;
    }
}
