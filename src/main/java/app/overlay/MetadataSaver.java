/*
 * Finishes a capture session. It attaches the collected frame list to the metadata JSON as
 * "images", rewrites the metadata file and asks the media scanner to index it. It reports 202
 * after a successful write and 203 otherwise. It then clears the shared CaptureManager session
 * state and quits the image thread, so a new session needs fresh handlers and fields before
 * saveFrame is called again.
 */
package app.overlay;

import android.content.Intent;
import android.net.Uri;

import com.welbetia.ar.control.WelbeTia;

import app.overlay2.AreasPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataSaver implements Runnable {
    public final CaptureManager capture;

    /**
     * Construct a metadata saver task using the given parameters.
     *
     * @param capture thread resources
     */
    public MetadataSaver(CaptureManager capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        try {
            // Frames appended after this point are not in the saved file.
            capture.metadata.put("images", capture.frames);
        } catch (JSONException ex) {
            ex.getMessage();
        }
        // save metadata - closeable strategy: stream must be closed
        File metadataFile = capture.metadataFile;
        JSONObject data = capture.metadata;
        boolean saved = false;
        try {
            // clear metadata file
            AreasPreferences.deleteFile(metadataFile);
            // The file is deleted first and opened without append, so the new JSON replaces any
            // earlier contents.
            try (FileOutputStream fos = new FileOutputStream(metadataFile, false)) {
                fos.write(data.toString().getBytes());
            }
            saved = true;
        } catch (IOException ex) {
            ex.getMessage();
        }
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(capture.metadataFile);
        mediaScanIntent.setData(contentUri);
        WelbeTia.appContext.sendBroadcast(mediaScanIntent);
        // The scan request above goes out even when the write failed.
        CaptureManager.notifyStatus(saved ? 202 : 203);
        // discard metadata object, stop the worker thread, release the handlers
        capture.metadata = null;
        capture.frames = null;
        capture.metadataFile = null;
        capture.baseName = null;
        capture.saveDir = null;
        CaptureManager.imageThread.quit();
        CaptureManager.metadataHandler = null;
        CaptureManager.imageHandler = null;
    }
}
