/*
 * Records a capture session as numbered JPEG files plus one JSON description, leaving the caller's
 * thread only to name each frame and queue work. saveFrame posts the image bytes to imageHandler
 * and the frame's sensor data to metadataHandler. MetadataTask builds the session header from the
 * first frame it sees and appends one entry per frame to frames, which MetadataSaver later writes
 * out. Both tasks report to MainActivity.uiHandler with message code 200. baseName, saveDir,
 * frames and both handlers must be set before the first saveFrame call, since nothing in this enum
 * creates them.
 */
package app.overlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import app.overlay.activity.FrameSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum CaptureManager {
    INSTANCE;

    /**
     * Next number appended to baseName; saveFrame increments it once per call.
     */
    public int imageIndex;
    /**
     * Stays null until the first MetadataTask of a session runs, and that null is what triggers
     * building the header; MetadataSaver sets it back to null.
     */
    public JSONObject metadata;
    public File saveDir;
    public File metadataFile;
    public String baseName;
    /**
     * Holds one JSON object per saved frame, in the order the MetadataTasks ran; it must be
     * non-null before the first task runs.
     */
    public JSONArray frames;
    public CaptureListener listener;

    /**
     * Worker thread that MetadataSaver quits at the end of a session.
     */
    public static HandlerThread imageThread;
    public static Handler imageHandler;
    public static Handler metadataHandler;

    /**
     * Synchronized so two callers cannot get the same imageIndex. With baseName "scan" and
     * imageIndex 3, the frame is named scan_3.jpg and the index becomes 4. The image task and the
     * metadata task share that name, so each metadata entry points to its file.
     */
    public synchronized void saveFrame(byte[] image, FrameSource.FrameData frame) {
        String imageName = baseName + "_" + Integer.toString(imageIndex) + ".jpg";
        imageHandler.post(new ImageSaveTask(image, saveDir, imageName));
        metadataHandler.post(new MetadataTask(this, frame, imageName));
        imageIndex++;
    }

    // --- Communication
    public interface CaptureListener {
        void onRecordStart();

        void onRecordProgress(int numProcessed);

        void onSaveComplete();
    }

    /**
     * Runs on metadataHandler's thread and changes the owner's metadata and frames there.
     */
    public static class MetadataTask implements Runnable {
        public final FrameSource.FrameData frame;
        public final String imageName;
        public CaptureManager owner;

        public MetadataTask(CaptureManager owner, FrameSource.FrameData frameData, String imageName) {
            this.owner = owner;
            this.frame = frameData;
            this.imageName = imageName;
        }

        @Override
        public void run() {
            try {
                // check if metadata is new (first frame)
                if (owner.metadata == null) {
                    // Header values come from the first frame only; the location and GPS accuracy
                    // of later frames never update it.
                    owner.metadata = new JSONObject();
                    owner.metadata.put("device", Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
                    owner.metadata.put("os", "Android API " + Build.VERSION.SDK_INT);
                    owner.metadata.put("frameWidth", WelbeTia.previewSize.width);
                    owner.metadata.put("frameHeight", WelbeTia.previewSize.height);
                    // location data
                    owner.metadata.put("altitude", frame.location[0]);
                    owner.metadata.put("latitude", frame.location[1]);
                    owner.metadata.put("longitude", frame.location[2]);
                    owner.metadata.put("gpsAccuracy", frame.gpsAccuracy);
                    // camera sensor settings
                    owner.metadata.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
                    owner.metadata.put("vFov", WelbeTia.fieldOfView.verticalAngle);
                    owner.metadata.put("cameraOrientation", frame.cameraOrientation);
                    owner.metadata.put("useGyroscope", frame.useGyroscope);
                }
                // add line for current frame
                JSONObject frameData = new JSONObject();
                frameData.put("imageName", imageName);
                frameData.put("rotation", frame.rotation);
                frameData.put("sensorAccuracy", frame.sensorAccuracy);
                frameData.put("orVector", frame.orientationVector);
                frameData.put("rotMatrix", frame.rotationMatrix);
                frameData.put("timestamp", frame.timestamp);
                // Entries are appended in the order the tasks run on metadataHandler.
                owner.frames.put(frameData);
            } catch (JSONException ex) {
                ex.getMessage();
            }
            // Sent even when a JSON error skipped the entry, so the UI gets one signal per task
            // either way.
            notifyStatus(200);
        }
    }

    // --- Implementation
    public static void notifyStatus(int signal) {
        // Takes a pooled Message from the UI handler; sendToTarget delivers it to that same
        // handler.
        Message msg = MainActivity.uiHandler.obtainMessage();
        msg.what = signal;
        msg.sendToTarget();
    }

    /**
     * Writes one frame's JPEG bytes into saveDir under the name that saveFrame chose.
     */
    public static class ImageSaveTask implements Runnable {
        public byte[] image;
        public String name;
        public File dir;

        public ImageSaveTask(byte[] image, File dir, String name) {
            this.image = image;
            this.dir = dir;
            this.name = name;
        }

        @Override
        public void run() {
            // createNewFile below returns false when the name already exists, so an existing file
            // is neither overwritten nor rescanned.
            File img = new File(dir, name);
            try {
                // leave fast if image already exists
                if (img.createNewFile()) {
                    // strategy: resources acquired in if-clause must be closed
                    try (FileOutputStream fos = new FileOutputStream(img)) {
                        // write image to path
                        fos.write(image);
                    }
                    // update media scanner to display the images
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    // Broadcasting the file URI asks the system media scanner to index the new
                    // JPEG so gallery apps list it.
                    Uri contentUri = Uri.fromFile(img);
                    mediaScanIntent.setData(contentUri);
                    WelbeTia.appContext.sendBroadcast(mediaScanIntent);
                }
            } catch (IOException ex) {
                ex.getMessage();
            }
            // Drops the references to the image bytes and the directory once the write is done.
            image = null;
            dir = null;
            image = null;
            // Like MetadataTask, this signals 200 whether or not the write succeeded.
            notifyStatus(200);
        }
    }
}
