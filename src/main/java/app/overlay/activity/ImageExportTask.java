/*
 * Background task that writes each labeled render from the current generator result into the
 * labeled renders directory as labeledRender1.jpg, labeledRender2.jpg and so on. It then finishes
 * the calling SimulatorActivity with RESULT_OK.
 */
package app.overlay.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.control.SimulatorActivity;

import androidx.core.content.ContextCompat;

import app.overlay2.StorageFiles;

import java.io.File;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageExportTask extends AsyncTask<Void, Void, Void> {
    public final SimulatorActivity activity;

    public ImageExportTask(SimulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // When storage permission is denied nothing is written, yet onPostExecute still finishes
        // with RESULT_OK.
        if (ContextCompat.checkSelfPermission(WelbeTia.appContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_DENIED) {
            List<Mat> frames = WelbeTia.networkStrategy.getGenerator().result.labeledRenders;
            //Labeled render save
            String saveLoc = StorageFiles.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender";

            for (int i = 0; i < frames.size(); i++) {
                // The number is i + 1, so three renders give labeledRender1.jpg through
                // labeledRender3.jpg; imwrite picks the JPEG format from the extension.
                Imgcodecs.imwrite(saveLoc + (i + 1) + ".jpg", frames.get(i));
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The replay is done: LandingActivity starts the next sequence.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
