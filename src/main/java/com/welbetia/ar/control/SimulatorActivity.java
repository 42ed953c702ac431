package com.welbetia.ar.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.overlay.activity.ImageExportTask;
import app.overlay.activity.ModuleUpdater;
import app.overlay.activity.ToastBlinkTimer;
import app.overlay2.FieldOfView;
import app.overlay2.PreviewSize;
import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.PeakResult;
import app.peaks.engine.model.SensorReading;
import app.peaks.engine.model.SourceType;

import areas.util.AreaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.io.IOException;

/**
 * Debug replay of one recorded sequence: renders the panorama at the recorded position and feeds
 * each frame to the generator at the recorded pace; ImageExportTask then writes the renders.
 */
public class SimulatorActivity extends AppCompatActivity implements Handler.Callback {

    static {
        // Native libraries and OpenCV are loaded once per process, before any Mat is created.
        System.loadLibrary("welbetia_dnn");
        System.loadLibrary("welbetia_render");
        OpenCVLoader.initDebug();
    }

    // Next recorded frame; codes of ModuleUpdater's messages are 0-3, 100-104 and 333.
    public static final int MSG_FRAME = 400;

    public Handler handler;
    public String selectedDirectory;
    public String sequenceName;
    public JSONObject metadata;
    public JSONArray images;
    public int frameIndex;
    public Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper(), this);
        selectedDirectory = getIntent().getStringExtra("SelectedDirectory");
        sequenceName = getIntent().getStringExtra("SequenceName");
        try {
            metadata = AreaUtils.readJson(getIntent().getStringExtra("MetadataPath"));
            images = metadata.getJSONArray("images");
            // ModuleUpdater.prepare builds the generator for these, as CameraPreview sets them live.
            WelbeTia.previewSize = new PreviewSize(metadata.getInt("frameWidth"), metadata.getInt("frameHeight"));
            WelbeTia.fieldOfView = new FieldOfView((float) metadata.getDouble("hFov"), (float) metadata.getDouble("vFov"));
        } catch (IOException | JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, "Not a valid WelbeTia directory", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        toast = Toast.makeText(this, sequenceName, Toast.LENGTH_SHORT);
        ModuleUpdater module = WelbeTia.networkStrategy;
        try {
            module.reset();
        } catch (InterruptedException e) {
            e.getMessage();
        }
        module.handler = handler;
        module.prepare(AreaUtils.getSourceMode(WelbeTia.sourceModeIndex), false, false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    // Generator ready: render the panorama where the sequence was recorded.
                    AreaInfo area = new AreaInfo((float) metadata.getDouble("altitude"),
                            (float) metadata.getDouble("longitude"), (float) metadata.getDouble("latitude"));
                    WelbeTia.networkStrategy.updateModule(true, area, null, false);
                    break;
                case 3:
                    // Panorama ready: replay the frames, the toast blinking for the sequence's length.
                    long duration = (images.getJSONObject(images.length() - 1).getLong("timestamp")
                            - images.getJSONObject(0).getLong("timestamp")) / 1000000L;
                    new ToastBlinkTimer(this, duration, 1000, toast).start();
                    frameIndex = 0;
                    handler.sendEmptyMessage(MSG_FRAME);
                    break;
                case MSG_FRAME:
                    replayFrame();
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                    Toast.makeText(this, "Replay of " + sequenceName + " failed (" + msg.what + ")", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
        }
        return true;
    }

    /**
     * Feeds the current frame to the generator and schedules the next one after the recorded
     * interval; after the last one the labelled renders are written.
     */
    public void replayFrame() throws JSONException {
        JSONObject image = images.getJSONObject(frameIndex);
        JSONArray orVector = image.getJSONArray("orVector");
        SensorReading reading = new SensorReading(new float[]{(float) orVector.getDouble(0),
                (float) orVector.getDouble(1), (float) orVector.getDouble(2)});
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        if (generator.getSource().getMode() != SourceType.Mode.SENSOR) {
            // The generator owns (and releases) the BGR frame.
            generator.submitFrame(Imgcodecs.imread(new File(selectedDirectory, image.getString("imageName")).getPath()), reading);
        }
        PeakResult result = generator.process(reading);
        toast.setText(sequenceName + ": frame " + (frameIndex + 1) + "/" + images.length() + ", " + result.peaks.size() + " peaks");
        frameIndex++;
        if (frameIndex < images.length()) {
            long delay = (images.getJSONObject(frameIndex).getLong("timestamp") - image.getLong("timestamp")) / 1000000L;
            handler.sendEmptyMessageDelayed(MSG_FRAME, delay);
        } else {
            // Sets RESULT_OK and finishes once the renders are written.
            new ImageExportTask(this).execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Detach from the module and free its generator, as MainActivity does when it leaves,
        // unless the next sequence's SimulatorActivity has already taken it over.
        if (WelbeTia.networkStrategy.handler == handler) {
            WelbeTia.networkStrategy.handler = null;
            try {
                WelbeTia.networkStrategy.reset();
            } catch (InterruptedException e) {
                e.getMessage();
            }
        }
    }
}
