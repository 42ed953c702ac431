/*
 * Drives the debug tools through Robolectric. Before each test the debug option is set, the
 * camera, location and storage permissions are granted, a back camera is registered and the module
 * and recorder are reset. Tests open screens through TestAreas, click the real views and then wait
 * by running the main looper until a condition holds. The camera tests first store the
 * central-range area and wait for the debug controls to be enabled. The tests cover the config
 * dialog's saved values, recording, replay through the folder chooser and the simulator, and
 * restarting the module in another mode.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.material.navigation.NavigationView;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.testing.R;

import app.overlay.activity.ModuleUpdater;
import app.overlay.activity.RecordingState;
import app.overlay2.AppPreferences;
import app.overlay2.AreasPreferences;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.SourceType;
import app.overlay.vision.config.VisionConfig;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The debug tools behind the debug unlock: config dialog, sequence recording and replay, camera mode change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = MainActivityTest.DeviceParameters.class)
public class DebugToolsTest {

    /**
     * Preferences, shared storage, shadows and toasts are all reached through this one application
     * object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void debugUnlocked() throws Exception {
        // As About's ten taps leave it.
        AppPreferences.setDebugOptions(app, true);
        // Granted up front so screens that check these permissions proceed without asking for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered under id 0, so the camera lookup finds a back-facing camera with orientation
        // 90.
        ShadowCamera.addCameraInfo(0, back);
        // A new process: the module and the recorder start empty.
        WelbeTia.networkStrategy.reset();
        WelbeTia.storageStrategy.setState(RecordingState.State.UNAVAILABLE);
    }

    @Test
    public void configDialogSavesWhatTheNextStartReads() throws Exception {
        LandingActivity landing = TestAreas.startLanding(app);
        landing.findViewById(R.id.hamburger_button).performClick();
        NavigationView drawer = landing.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_welbetia, 0);
        shadowOf(getMainLooper()).idle();
        // The dialog opened by the menu item; the idle before this line runs the posted work that
        // shows it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.new_model_threshold)).setProgress(200);
        ((SeekBar) dialog.findViewById(R.id.peaks_proximity_th_seekbar)).setProgress(7);
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming both saves the values and closes the dialog.
        assertFalse(dialog.isShowing());

        // The next process starts from the defaults.
        VisionConfig.setThreshold(162);
        // The statics are overwritten with other values, so the assertions below can pass only if
        // onCreate and the landing screen read back what the dialog saved.
        WelbeTia.peaksProximity = 7.5f;
        ((WelbeTia) app).onCreate();
        TestAreas.startLanding(app);
        assertEquals(200, VisionConfig.getThreshold());
        // Progress 7 on the proximity bar comes back as 3.5f.
        assertEquals(3.5f, WelbeTia.peaksProximity, 0f);
    }

    @Test
    public void recordButtonWritesThreeFramesAndTheirDetails() throws Exception {
        // The camera's debug mode, as the landing config dialog stores it.
        app.getSharedPreferences("WelbeTiaConfig", 0).edit().putBoolean("defaultCVdebugVersion", true).apply();
        MainActivity activity = startCamera();

        // Starts recording and feeds three frames, then the second click on the same button stops
        // it.
        File sequence = record(activity, 3);
        activity.findViewById(R.id.btn_sequence).performClick();
        // The stop returns the recorder to READY, and the latest toast must then report a
        // completed save.
        waitFor(() -> WelbeTia.storageStrategy.state == RecordingState.State.READY);
        assertEquals(app.getString(R.string.toast_save_complete), ShadowToast.getTextOfLatestToast());

        assertEquals(new File(AreasPreferences.getBaseDirectory(), "Sequences"), sequence.getParentFile());
        // Folder names are date, time and eight hex digits, for example 20240101_120000_0a1b2c3d,
        // as the replay tests also name their folders.
        assertTrue(sequence.getName().matches("\\d{8}_\\d{6}_[0-9a-f]{8}"));
        // The details file sits inside the sequence folder and is named after it, with the suffix
        // _ImageDetails.json.
        JSONObject details = new JSONObject(new String(Files.readAllBytes(
                new File(sequence, sequence.getName() + "_ImageDetails.json").toPath()), StandardCharsets.UTF_8));
        JSONArray images = details.getJSONArray("images");
        assertEquals(3, images.length());
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(sequence, images.getJSONObject(i).getString("imageName")).isFile());
        }
        // The recorded frame width must equal the width of the camera's preview size.
        assertEquals(activity.cameraPreview.camera.getParameters().getPreviewSize().width, details.getInt("frameWidth"));
    }

    @Test
    public void detailsThatCannotBeWrittenEndTheRecordingWithAnError() throws Exception {
        app.getSharedPreferences("WelbeTiaConfig", 0).edit().putBoolean("defaultCVdebugVersion", true).apply();
        MainActivity activity = startCamera();
        File sequence = record(activity, 1);
        // The sequence's folder is gone, and a file stands in its place.
        AreasPreferences.deleteFile(sequence);
        // With a plain file at the folder's path, writing the details inside it fails; the stop
        // must still reach READY and show the generic error toast.
        assertTrue(sequence.createNewFile());
        activity.findViewById(R.id.btn_sequence).performClick();
        waitFor(() -> WelbeTia.storageStrategy.state == RecordingState.State.READY);
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replayWritesLabelledRendersAndReturnsOk() throws Exception {
        // The area around 46.76, 8.70, the position written into the sequence's details.
        TestAreas.store(app, "central-range");
        app.getSharedPreferences("WelbeTiaConfig", 0).edit().putInt("defaultCVconfig", 1).apply();
        // A folder named in the recorder's pattern, under the Sequences folder the recorder uses.
        File sequence = new File(new File(AreasPreferences.getBaseDirectory(), "Sequences"), "20240101_120000_0a1b2c3d");
        writeSequence(sequence);
        LandingActivity landing = TestAreas.startLanding(app);
        landing.findViewById(R.id.hamburger_button).performClick();
        ((NavigationView) landing.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_replay, 0);
        shadowOf(getMainLooper()).idle();

        // The folder chooser: the sequence folder is listed after the starting folder itself.
        Intent choose = shadowOf(landing).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, choose).setup().get();
        ViewGroup content = chooser.findViewById(android.R.id.content);
        // Row 1 is the one sequence folder; the chooser's result code and intent are then handed
        // back to landing.
        shadowOf((ListView) content.getChildAt(0)).performItemClick(1);
        // Delivers the chooser's result to landing as an activity result, which starts the replay.
        shadowOf(landing).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        Intent replay = shadowOf(landing).getNextStartedActivityForResult().intent;
        // The replay screen receives the chosen folder's name, not its path.
        assertEquals(sequence.getName(), replay.getStringExtra("SequenceName"));
        File render = new File(StorageFiles.getLabeledRendersDir(), "labeledRender1.jpg");
        // Checked before the replay starts, so the length check at the end shows the replay itself
        // wrote the render.
        assertFalse(render.exists());
        SimulatorActivity simulator = Robolectric.buildActivity(SimulatorActivity.class, replay).setup().get();
        // The simulator finishes itself when the replay ends; this polls for up to 60 s.
        waitFor(simulator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(simulator).getResultCode());
        assertTrue(render.length() > 0);
    }

    @Test
    public void choosingTheSequencesFolderReplaysEachSequenceInTurn() throws Exception {
        File sequences = new File(AreasPreferences.getBaseDirectory(), "Sequences");
        writeSequence(new File(sequences, "20240101_120000_0a1b2c3d"));
        writeSequence(new File(sequences, "20240102_120000_4e5f6a7b"));
        LandingActivity landing = TestAreas.startLanding(app);
        // The click handler is called directly, with no view.
        landing.onReplaySeqButtonClicked(null);
        Intent choose = shadowOf(landing).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, choose).setup().get();
        // The first row is the starting folder itself.
        shadowOf((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        shadowOf(landing).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        List<String> replayed = new ArrayList<>();
        ShadowActivity.IntentForResult replay;
        // Each replay answered with RESULT_OK lets landing start the next sequence; the loop ends
        // when no further start is recorded.
        while ((replay = shadowOf(landing).getNextStartedActivityForResult()) != null) {
            replayed.add(replay.intent.getStringExtra("SequenceName"));
            shadowOf(landing).receiveResult(replay.intent, Activity.RESULT_OK, null);
        }
        // Sorted so the check does not depend on the order in which the folders are listed.
        Collections.sort(replayed);
        assertEquals(Arrays.asList("20240101_120000_0a1b2c3d", "20240102_120000_4e5f6a7b"), replayed);
    }

    @Test
    public void modeAndPixelsChangeRestartTheModuleInThatModeAndResolution() throws Exception {
        app.getSharedPreferences("WelbeTiaConfig", 0).edit().putBoolean("defaultCVdebugVersion", true)
                .putInt("defaultCVconfig", 0).apply();
        MainActivity activity = startCamera();
        // Kept to compare by identity: the wait below needs a new generator, not only a state
        // change.
        PanoramaGenerator sensorGenerator = WelbeTia.networkStrategy.getGenerator();
        assertEquals(SourceType.Mode.SENSOR, sensorGenerator.getSource().getMode());

        activity.findViewById(R.id.btn_dynamic_settings).performClick();
        // Type 1, 10 pixels per degree, then confirm; the module restarts on a background thread.
        activity.configDialog.findViewById(R.id.config_type_1).performClick();
        activity.configDialog.findViewById(R.id.item_pixels_10).performClick();
        activity.configDialog.findViewById(R.id.btn_confirm).performClick();
        // Both conditions are needed: the generator is replaced before its update is finished.
        waitFor(() -> WelbeTia.networkStrategy.getGenerator() != sensorGenerator
                && WelbeTia.networkStrategy.state == ModuleUpdater.UpdateState.UPDATED);
        assertEquals(SourceType.Mode.VISION_EDGES, WelbeTia.networkStrategy.getGenerator().getSource().getMode());
        // 3600 columns is a full 360 degree panorama at the 10 pixels per degree chosen above.
        assertEquals(3600, WelbeTia.networkStrategy.getGenerator().panorama.image.cols());
    }

    /** A sequence as the recorder leaves it: three frames, 100 ms apart, and their details. */
    private static void writeSequence(File dir) throws Exception {
        // Fails if the folder already exists, so each call needs a name not used before.
        assertTrue(dir.mkdirs());
        // Loads OpenCV's native code before the Mat and imwrite calls below.
        OpenCVLoader.initDebug();
        JSONArray images = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            String name = dir.getName() + "_" + i + ".jpg";
            // Solid 640 x 480 three-channel frames that match frameWidth and frameHeight in the
            // details.
            Imgcodecs.imwrite(new File(dir, name).getPath(), new Mat(480, 640, CvType.CV_8UC3, new Scalar(200, 160, 120)));
            // Azimuths of 61, 62 and 63 degrees in radians, a small pitch and no roll; timestamps
            // of i × 100,000,000 ns are 100 ms apart.
            images.put(new JSONObject().put("imageName", name).put("rotation", 0).put("sensorAccuracy", 3)
                    .put("orVector", new JSONArray().put(Math.toRadians(60 + i)).put(0.05).put(0.0))
                    .put("rotMatrix", new JSONArray()).put("timestamp", i * 100_000_000L));
        }
        // The position and field of view of the fix startCamera uses, so the replay renders the
        // same stored area.
        JSONObject details = new JSONObject().put("device", "test").put("os", "Android API 35")
                .put("frameWidth", 640).put("frameHeight", 480)
                .put("altitude", 600).put("latitude", 46.76).put("longitude", 8.70).put("gpsAccuracy", 10)
                .put("hFov", 60).put("vFov", 47).put("cameraOrientation", 0).put("useGyroscope", true)
                .put("images", images);
        // Written last, under the same name pattern the recording test reads back.
        Files.write(new File(dir, dir.getName() + "_ImageDetails.json").toPath(), details.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** MainActivity as InitActivity starts it, after Landing has loaded the debug config. */
    private MainActivity startCamera() throws Exception {
        TestAreas.store(app, "central-range");
        TestAreas.startLanding(app);
        // The same 46.76, 8.70 fix as the replayed sequences, inside the stored area.
        MainActivity activity = TestAreas.startCamera(app, 46.76, 8.70);
        // Ready once the first panorama is shown and the debug controls are enabled.
        waitFor(() -> activity.dynamicSettingsButton.isEnabled());
        return activity;
    }

    /** The record button, then frames camera frames, once their pictures are written; returns the sequence's folder. */
    private File record(MainActivity activity, int frames) throws InterruptedException {
        activity.findViewById(R.id.btn_sequence).performClick();
        // saveDir is read only after RECORDING is reached, so it is the new sequence's folder.
        waitFor(() -> WelbeTia.storageStrategy.state == RecordingState.State.RECORDING);
        Camera.Size size = activity.cameraPreview.camera.getParameters().getPreviewSize();
        File sequence = activity.captureManager.saveDir;
        for (int i = 0; i < frames; i++) {
            // Each frame is an all-zero NV21 buffer of width × height × 3/2 bytes, for example
            // 460,800 bytes at 640 x 480.
            shadowOf(activity.cameraPreview.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
        // Written on the recorder's threads; the clock stands still, so the save 2.5 s after the
        // last write waits for the stop.
        for (int i = 0; i < 200 && jpegs(sequence) < frames; i++) {
            // Polls for up to 200 × 50 ms = 10 s and returns even if fewer pictures were written,
            // so callers' later assertions catch a shortfall.
            Thread.sleep(50);
        }
        return sequence;
    }

    private static int jpegs(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        // listFiles returns null for a missing folder or a plain file, and this counts that as no
        // pictures.
        return files == null ? 0 : files.length;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestAreas.waitFor(condition, 60);
        // A last idle runs UI work posted when the condition turned true, such as the toast the
        // callers check.
        shadowOf(getMainLooper()).idle();
    }
}
