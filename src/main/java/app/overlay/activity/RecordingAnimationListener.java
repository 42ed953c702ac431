/*
 * Drives the record button through an animation. At its start, an active recording is stopped,
 * with storage switched to SAVING, a save message shown and the button disabled; otherwise the
 * button image follows recordingState. At its end, when recordingState has ordinal 1, storage
 * switches to RECORDING and the activity's CaptureManager gets a fresh session: a new image
 * thread, a sequence name, and a folder under the base directory's Sequences folder.
 */
package app.overlay.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.animation.Animation;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.overlay.CaptureManager;
import app.overlay2.AreasPreferences;
import app.overlay2.ProcessingStep;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

public class RecordingAnimationListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public RecordingAnimationListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (!activity.recordingActive) {
            // Cases follow recordingState's position in its enum: 2 shows the record image and
            // moves storage to SAVING, 1 shows the stop image, and other values leave the button
            // as it is.
            switch (activity.recordingState.ordinal()) {
                case 2:
                    MainActivity.setRecordButtonImage(activity, R.drawable.btn_sequence_rec);
                    WelbeTia.storageStrategy.setState(RecordingState.State.SAVING);
                    break;
                case 1:
                    MainActivity.setRecordButtonImage(activity, R.drawable.btn_sequence_stop);
                    break;
            }
        } else {
            MainActivity.setRecordButtonImage(activity, R.drawable.btn_sequence_rec);
            // Cleared here, so the next animation start follows the recordingState branch instead.
            activity.recordingActive = false;
            WelbeTia.storageStrategy.setState(RecordingState.State.SAVING);
            activity.showMessage(ProcessingStep.SAVE_FRAMES, null);
            // Disable the record button
            activity.sequenceButton.setEnabled(false);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity.recordingState.ordinal() == 1) {
            WelbeTia.storageStrategy.setState(RecordingState.State.RECORDING);
            CaptureManager recorder = activity.captureManager;
            // Metadata is reset and the frame list replaced with an empty JSONArray, so nothing
            // carries over from an earlier sequence.
            recorder.metadata = null;
            recorder.frames = new JSONArray();
            (CaptureManager.imageThread = new HandlerThread("SequenceRecorder")).start();
            CaptureManager.imageHandler = new Handler(CaptureManager.imageThread.getLooper());
            // Both handlers share the new thread's looper, so image and metadata work run one at a
            // time on that thread.
            CaptureManager.metadataHandler = new Handler(CaptureManager.imageThread.getLooper());
            // Image numbering starts at 1 for each new sequence.
            recorder.imageIndex = 1;
            recorder.listener.onRecordStart();
            // Sequence name: timestamp plus the first 8 characters of a random UUID
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            StringBuilder suffix = new StringBuilder(UUID.randomUUID().toString());
            // A UUID string has 36 characters and deleting from index 8 keeps 8, so with the
            // 15-character timestamp and the underscore the name is 24 characters long.
            suffix.delete(8, suffix.length());
            // The same name is used for the folder and as the prefix of the metadata file.
            String sequenceName = recorder.baseName = timestamp + "_" + suffix.toString();
            File rootDir = AreasPreferences.getBaseDirectory();
            File sequencesDir = new File(rootDir, "Sequences");
            AreasPreferences.ensureDir(sequencesDir);
            AreasPreferences.prepareDirectory(sequencesDir);
            File sequenceDir = new File(sequencesDir, sequenceName);
            // The folder is created only if it is missing, so an existing folder with the same
            // name is reused.
            if (!sequenceDir.exists()) {
                sequenceDir.mkdir();
            }
            recorder.saveDir = sequenceDir;
            // Only the path of the metadata file is set here; nothing is written to it.
            recorder.metadataFile = new File(recorder.saveDir, recorder.baseName + "_ImageDetails.json");
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
