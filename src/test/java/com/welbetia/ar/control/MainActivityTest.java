/*
 * Runs MainActivity, the live camera view, in landscape over stored synthetic areas, with a
 * shadowed back camera that returns a plain sky-blue JPEG, fixed 60 by 47 degree view angles and a
 * rotation-vector sensor. setUp resets the static app state a fresh process would have and
 * installs the camera, sensor and permissions. start() opens Landing so the overlay's paints load,
 * then the camera screen at a given place, and waits until the module is shown or has failed.
 * look() aims the phone through a rotation-vector event, and labels() and label() read back what
 * the compass overlay draws. The tests cover labels by direction and page, server errors, capture
 * and saving, units and names, compass modes, debug renders, tilt and roll, and location updates.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.welbetia.ar.TestAreas;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.testing.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.overlay.CompassRenderer;
import app.overlay.LabelRenderer;
import app.overlay.SouthUpMode;
import app.overlay.activity.LocationTracker;
import app.overlay.activity.ModuleUpdater;
import app.overlay.activity.RecordingState;
import app.overlay2.AreasPreferences;
import app.overlay2.ProcessingStep;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.PanoramaGeneratorTest;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.PeakData;
import app.peaks.engine.model.SourceType;
import app.support.core.location.LocationService;
import core.peaks.app.camera.ImageCapture;

/**
 * The live view, started with the Intent InitActivity builds, over the stored synthetic areas
 * central-range and east-valleys. From the observer, Mont Aurore (page 1) and Pointe Brume (page
 * 2) stand west-south-west about 6 degrees apart; Corno Vento stands behind, east-south-east.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {MainActivityTest.DeviceCamera.class, MainActivityTest.DeviceParameters.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // The observer's position; the stored areas central-range and east-valleys surround it.
    private static final double LAT = 46.76, LON = 8.40;
    // Compass azimuths in degrees. They are 134 degrees apart, so with the 60 degree horizontal
    // view angle no frame holds both directions.
    private static final double TO_MOUNTAINS = 246, BEHIND = 112;

    /** The device's back camera: a real JPEG for each picture taken. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the shutter and JPEG callbacks are called, in that order, with the raw callback
            // left out.
            shutter.onShutter();
            // The size comes from the camera parameters, so the JPEG has whatever picture size the
            // app set.
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            // A plain sky colour whose red channel of 120 is what the capture test compares
            // against to find drawn labels.
            picture.eraseColor(Color.rgb(120, 160, 220));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The camera's field of view and focus modes. */
    @Implements(Camera.Parameters.class)
    public static class DeviceParameters extends ShadowCamera.ShadowParameters {
        @Implementation
        protected float getHorizontalViewAngle() {
            // These angles are the camera's field of view that the live view uses to place labels.
            return 60f;
        }

        @Implementation
        protected float getVerticalViewAngle() {
            return 47f;
        }

        @Implementation
        protected List<String> getSupportedFocusModes() {
            return Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The process-wide state a fresh start of the app has.
        WelbeTia.networkStrategy.reset();
        WelbeTia.networkStrategy.currentScene = null;
        WelbeTia.storageStrategy.state = RecordingState.State.UNAVAILABLE;
        // sourceModeIndex 3 is the mode in which the module starts in VISION_DNN, as the compass
        // switch test asserts.
        WelbeTia.sourceModeIndex = 3;
        WelbeTia.debugMode = false;
        MainActivity.locationTracker = null;
        MainActivity.appState.ready = false;
        ImageCapture.focusing = false;
        // The device: permissions granted in InitActivity, a back camera, a rotation-vector sensor.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 is the back camera's mounting angle relative to the display.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // The flags are set by hand as InitActivity would set them once it found the sensor.
        WelbeTia.hasGyroscope = true;
        WelbeTia.setGyroscopeEnabled(true);
        TestAreas.serve();
    }

    @Test
    public void liveViewLabelsThePeakInTheCameraDirectionOnly() throws Exception {
        // Takes the device through Landing and the camera screen to a rendered live view over the
        // stored areas.
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        List<String> labels = labels(activity);
        // The height is in feet by default: 4100 m times 3.28084 is about 13451.4, shown as 13451.
        assertTrue(labels.toString(), labels.contains("Mont Aurore 13451 ft"));
        assertFalse(labels.toString(), labels.toString().contains("Corno Vento"));
        look(BEHIND);
        labels = labels(activity);
        assertTrue(labels.toString(), labels.toString().contains("Corno Vento"));
        assertFalse(labels.toString(), labels.toString().contains("Mont Aurore"));
    }

    @Test
    public void nextPageChangesTheLabels() throws Exception {
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        assertFalse(labels(activity).toString().contains("Pointe Brume"));
        // The next-page button shows the second page of peaks in the same direction: Pointe Brume
        // in place of Mont Aurore.
        activity.morePage1Button.performClick();
        shadowOf(getMainLooper()).idle();
        look(TO_MOUNTAINS);
        List<String> labels = labels(activity);
        assertTrue(labels.toString(), labels.toString().contains("Pointe Brume"));
        assertFalse(labels.toString(), labels.toString().contains("Mont Aurore"));
        assertTrue(activity.morePage2Button.isEnabled());
    }

    @Test
    public void serverErrorShowsItsDialogWithRetryAndExit() throws Exception {
        // No area stored here and the server has no tile for it: it answers 404.
        MainActivity activity = start(40.5, 0.5);
        // The error dialog is created and shown once the render request fails.
        TestAreas.waitFor(() -> activity.errorDialog != null && activity.errorDialog.isShowing(), 90);
        TextView message = activity.errorDialog.findViewById(R.id.msg);
        assertEquals(app.getString(R.string.network_server_err), message.getText().toString());
        // Retry renders again, and fails again.
        activity.errorDialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(activity.errorDialog.isShowing());
        TestAreas.waitFor(() -> activity.errorDialog.isShowing(), 90);
        // Exit starts Landing and finishes the live view.
        activity.errorDialog.findViewById(R.id.btn_negative).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoIsSavedWithLabelsPositionAndOriginals() throws Exception {
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        activity.captureButton.performClick();
        // Capture ends by starting the full-screen gallery; peekNextStartedActivity polls without
        // removing the intent, which is checked on the next line.
        TestAreas.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 90);
        assertEquals(FullScreenImageGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Exactly one labelled photo named PKLNS_*.jpg lands in the primary directory; the
        // Originals folder holds its clean copy and metadata under the same name.
        File[] photos = AreasPreferences.getPrimaryDir().listFiles((dir, name) -> name.startsWith("PKLNS_") && name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        String name = photos[0].getName().replace(".jpg", "");
        File originals = new File(AreasPreferences.getPrimaryDir(), "Originals");
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(originals, name + ".json").toPath())));
        assertEquals(LAT, metadata.getDouble("latitude"), 1e-4);
        assertTrue(new File(originals, name + ".jpg").isFile());
        float[] position = new float[2];
        // The EXIF position is checked with a looser 1e-3 than the JSON, since EXIF stores
        // coordinates as degree, minute and second rationals.
        assertTrue(new ExifInterface(photos[0].getPath()).getLatLong(position));
        assertEquals(LAT, position[0], 1e-3);
        assertEquals(LON, position[1], 1e-3);
        // The gallery finds it through the MediaStore.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A single MediaStore row shows the photo was registered once.
            assertEquals(1, row.getCount());
        }
        // The labels are drawn over the plain sky of the picture.
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap labelled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int drawn = 0;
        // Samples every second pixel both ways and counts those whose red strays more than 40 from
        // the sky's 120, which leaves room for JPEG noise; more than 20 such pixels means labels
        // were drawn.
        for (int x = 0; x < labelled.getWidth(); x += 2) {
            for (int y = 0; y < labelled.getHeight(); y += 2) {
                if (Math.abs(Color.red(labelled.getPixel(x, y)) - 120) > 40) drawn++;
            }
        }
        assertTrue("no label drawn", drawn > 20);
    }

    @Test
    public void settingsChangeRelabelsInOtherUnits() throws Exception {
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        // Metric units show Mont Aurore as 4100 m; switching to feet and miles brings back 13451
        // ft and stores metricsEEUUOption as true.
        saveSettings(activity, R.id.meter_km);
        assertTrue(labels(activity).contains("Mont Aurore 4100 m"));
        saveSettings(activity, R.id.feet_miles);
        assertTrue(labels(activity).contains("Mont Aurore 13451 ft"));
        assertTrue(app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("metricsEEUUOption", false));
    }

    @Test
    public void peakNamesSettingNamesTheLabels() throws Exception {
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        // commit writes synchronously, and the next draw already uses the new naming, so the live
        // view reads this setting on each relabel.
        app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit().putString("PEAKS_LANGUAGE", "PEAKS_LANGUAGE_LOCAL").commit();
        assertTrue(labels(activity).toString(), labels(activity).contains("Mont Ourore 13451 ft"));
        app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit().putString("PEAKS_LANGUAGE", "PEAKS_LANGUAGE_ENGLISH").commit();
        assertTrue(labels(activity).toString(), labels(activity).contains("Dawn Mountain 13451 ft"));
    }

    @Test
    public void compassSwitchRebuildsTheModuleInTheOtherMode() throws Exception {
        MainActivity activity = liveView();
        // The switch is asynchronous: the module rebuilds in the other mode, and the opposite
        // button is enabled once the update is done.
        assertEquals(SourceType.Mode.VISION_DNN, WelbeTia.networkStrategy.getGenerator().getSource().getMode());
        activity.magicCompassButton.performClick();
        TestAreas.waitFor(() -> updatedIn(SourceType.Mode.SENSOR) && activity.compassButton.isEnabled(), 90);
        look(TO_MOUNTAINS);
        assertTrue(labels(activity).contains("Mont Aurore 13451 ft"));
        activity.compassButton.performClick();
        TestAreas.waitFor(() -> updatedIn(SourceType.Mode.VISION_DNN) && activity.magicCompassButton.isEnabled(), 90);
    }

    @Test
    public void debugRendersAndAlignmentOfCameraFrames() throws Exception {
        // This flag turns on the debug version, which writes labeled renders; the write permission
        // is granted for them.
        app.getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE).edit().putBoolean("defaultCVdebugVersion", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = liveView();
        File render = new File(StorageFiles.getLabeledRendersDir(), "labeledRender1.jpg");
        TestAreas.waitFor(render::isFile, 90);
        activity.renderButton.performClick();
        // The render button opens the render for viewing through a content URI whose authority is
        // the package name plus ".provider".
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());

        // A camera frame in the vision mode reaches the generator's alignment, shown by the overlay.
        activity.alignmentButton.performClick();
        look(TO_MOUNTAINS);
        // An NV21 frame is w*h luma bytes followed by w*h/2 interleaved chroma bytes; at 640x480
        // that is 460800 bytes. All bytes are 128, neutral chroma and mid grey, and the first
        // w*h/2 bytes, the top half of the luma plane, are 220: a bright sky over darker ground.
        byte[] nv21 = new byte[WelbeTia.previewSize.width * WelbeTia.previewSize.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, WelbeTia.previewSize.width * WelbeTia.previewSize.height / 2, (byte) 220);
        // The preview callback is fired through the shadow of the camera the preview opened.
        ShadowCamera camera = Shadow.extract(activity.cameraPreview.camera);
        camera.invokePreviewCallback(nv21);
        TestAreas.waitFor(() -> activity.alignmentOverlay.getDrawable() instanceof BitmapDrawable, 90);
        assertEquals(320, ((BitmapDrawable) activity.alignmentOverlay.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void labelsStayOnTheirPeaksAsThePhoneTiltsAndRolls() throws Exception {
        MainActivity activity = liveView();
        Peak aurore = null;
        // Mont Aurore's azimuth and elevation from the generated panorama give the exact direction
        // to aim at.
        for (Peak p : WelbeTia.networkStrategy.getGenerator().panorama.visiblePeaks) if (p.name.equals("Mont Aurore")) aurore = p;
        int cx = WelbeTia.previewSize.width / 2, cy = WelbeTia.previewSize.height / 2;
        // Tilted up to the summit: it stands in the middle.
        look(aurore.azimuth, aurore.elevation, 0);
        // Aimed straight at the summit, its label lands within 2 px of the preview's centre on
        // both axes.
        assertEquals(cx, label(activity, "Mont Aurore").x, 2);
        assertEquals(cy, label(activity, "Mont Aurore").y, 2);
        // Facing left of it and rolled clockwise, the view turns the other way: the summit rises on the right.
        look(aurore.azimuth - 10, aurore.elevation, 15);
        assertTrue(label(activity, "Mont Aurore").x > cx);
        // A rise of more than 10 px above centre rules out rounding as the cause.
        assertTrue(label(activity, "Mont Aurore").y < cy - 10);
        // The loading button is gone once the view shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.fabButton.getVisibility());
    }

    @Test
    public void labelsChangeSidesOnlyWhenThePhoneIsTurnedOver() throws Exception {
        MainActivity activity = liveView();
        // labels() draws the overlay, which is when the label strategy is chosen; a slight roll
        // keeps the normal LabelRenderer, and a roll of 180 switches to SouthUpMode.
        look(TO_MOUNTAINS, 0, -1);
        labels(activity);
        assertEquals(LabelRenderer.INSTANCE, CompassRenderer.labelStrategy);
        look(TO_MOUNTAINS, 0, 180);
        labels(activity);
        assertEquals(SouthUpMode.INSTANCE, CompassRenderer.labelStrategy);
    }

    @Test
    public void aSecondSessionShowsItsOwnPlace() throws Exception {
        // The first session is left with back, a third area is stored, and a second session starts
        // at another place, where the no-peaks dialog must show.
        liveView().onBackPressed();
        TestAreas.store(app, "lakes-west");
        MainActivity second = start(45.02, 7.02);
        TestAreas.waitFor(() -> second.noPeaksDialog != null && second.noPeaksDialog.isShowing(), 90);
    }

    @Test
    public void locationUpdatesRestartWhenTheLiveViewResumes() throws Exception {
        MainActivity activity = liveView();
        // Pause and resume are driven through instrumentation, and after resume the location
        // service is requesting updates again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(LocationService.getInstance().requestingUpdates);
    }

    @Test
    public void aFixOlderThanTheCurrentOneIsDropped() throws Exception {
        liveView();
        Location current = LocationTracker.location;
        MainActivity.locationTracker.resume();
        Location stale = new Location(current);
        // 3 * 60 * 1000000000L is 180,000,000,000 ns, three minutes; the L makes the product a
        // long, since that many nanoseconds does not fit in an int.
        stale.setElapsedRealtimeNanos(current.getElapsedRealtimeNanos() - 3 * 60 * 1000000000L);
        MainActivity.locationTracker.onLocationChanged(stale);
        // The older fix is ignored and the tracker keeps the same Location object.
        assertSame(current, LocationTracker.location);
    }

    @Test
    public void backOnTheProgressDialogLeavesForLandingOnce() throws Exception {
        MainActivity activity = liveView();
        activity.showMessage(ProcessingStep.SAVE_CAPTURE, null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        Dialog dialog = activity.progressDialog;
        // Both the down and up events are sent; exactly one Landing start must follow, and none
        // after it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void visionCompassCorrectsACompassErrorWithoutTheAlignButton() throws Exception {
        MainActivity activity = liveView();
        look(TO_MOUNTAINS);
        // The label's x at the true heading is the reference the correction must return to.
        int x = label(activity, "Mont Aurore").x;
        // The compass reads 6 degrees too far right; the camera sees the skyline where it is.
        look(TO_MOUNTAINS + 6);
        // With the compass 6 degrees off, the label moves more than 20 px away from its peak.
        assertTrue(Math.abs(label(activity, "Mont Aurore").x - x) > 20);
        // A frame showing the panorama's skyline as seen at the true azimuth.
        byte[] nv21 = PanoramaGeneratorTest.skyline(WelbeTia.networkStrategy.getGenerator().panorama, TO_MOUNTAINS);
        ShadowCamera camera = Shadow.extract(activity.cameraPreview.camera);
        // Each round feeds the frame and the same wrong heading again, until the vision compass
        // brings the label back within 3 px of its reference.
        TestAreas.waitFor(() -> {
            camera.invokePreviewCallback(nv21);
            look(TO_MOUNTAINS + 6);
            return Math.abs(label(activity, "Mont Aurore").x - x) <= 3;
        }, 60);
        // The alignment button was never activated, so the correction came from the camera alone.
        assertFalse(activity.alignmentButton.isActivated());
    }

    // True only once the module has finished updating and its generator's source runs in the given
    // mode.
    private boolean updatedIn(SourceType.Mode mode) {
        ModuleUpdater module = WelbeTia.networkStrategy;
        return module.state == ModuleUpdater.UpdateState.UPDATED && module.getGenerator() != null
                && module.getGenerator().getSource().getMode() == mode;
    }

    // The units choice is clicked inside the settings dialog, then saved; idling runs the relabel
    // it posts.
    private void saveSettings(MainActivity activity, int unitsId) {
        activity.settingsButton.performClick();
        activity.settingsDialog.findViewById(unitsId).performClick();
        activity.settingsDialog.findViewById(R.id.btn_save).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Landing (which loads the overlay's paints), then the live view of the stored areas. */
    private MainActivity liveView() throws Exception {
        TestAreas.store(app, "central-range");
        TestAreas.store(app, "east-valleys");
        return start(LAT, LON);
    }

    private MainActivity start(double lat, double lon) throws Exception {
        // Landing is built only to load the overlay's paints; the live view is then started with
        // the intent InitActivity would build.
        Robolectric.buildActivity(LandingActivity.class).setup();
        TestAreas.waitFor(() -> WelbeTia.displayStrategy.loaded, 90);
        MainActivity activity = TestAreas.startCamera(app, lat, lon);
        // Until the module is rendered and shown, or has failed.
        TestAreas.waitFor(() -> MainActivity.appState.ready
                || WelbeTia.networkStrategy.state == ModuleUpdater.UpdateState.WAITING, 90);
        return activity;
    }

    private void look(double azimuth) {
        look(azimuth, 0, 0);
    }

    /** A rotation-vector event of the phone in landscape, its camera at azimuth and tilt, rolled clockwise by roll (degrees). */
    private void look(double azimuth, double tilt, double roll) {
        // Upright in portrait facing north, turned to landscape and rolled about the camera axis, tilted, turned.
        double[] q = turn(turn(turn(turn(new double[]{1, 0, 0, 0}, 2, -azimuth), 0, tilt), 1, roll - 90), 0, 90);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Android's rotation vector is {x, y, z, w}, so the {w, x, y, z} quaternion is reordered.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{(float) q[1], (float) q[2], (float) q[3], (float) q[0]})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Idling lets the listeners' posted redraw of the overlay run before the test reads it.
        shadowOf(getMainLooper()).idle();
    }

    /** The quaternion {w, x, y, z} q followed by a turn of degrees about the axis 0 (x), 1 (y) or 2 (z). */
    private static double[] turn(double[] q, int axis, double degrees) {
        // The turn's unit quaternion {cos(a/2), axis times sin(a/2)}; for example 90 degrees about
        // z is {0.7071, 0, 0, 0.7071}.
        double[] r = {Math.cos(Math.toRadians(degrees) / 2), 0, 0, 0};
        r[axis + 1] = Math.sin(Math.toRadians(degrees) / 2);
        // The Hamilton product q times r in {w, x, y, z} layout.
        return new double[]{q[0] * r[0] - q[1] * r[1] - q[2] * r[2] - q[3] * r[3],
                q[0] * r[1] + q[1] * r[0] + q[2] * r[3] - q[3] * r[2],
                q[0] * r[2] - q[1] * r[3] + q[2] * r[0] + q[3] * r[1],
                q[0] * r[3] + q[1] * r[2] - q[2] * r[1] + q[3] * r[0]};
    }

    /** Where the overlay puts the label of the named peak. */
    private static PeakData label(MainActivity activity, String name) {
        // A missing label fails the test with the peak's name, not with a null pointer.
        for (PeakData p : activity.compassOverlay.getPeaks()) if (p.name.equals(name)) return p;
        throw new AssertionError(name + " not labelled");
    }

    /** The texts the overlay draws: peak labels and compass points. */
    private static List<String> labels(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        // The canvas records strings instead of drawing them; only this four-argument drawText is
        // intercepted, so text drawn through other overloads is not listed.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WelbeTia.previewSize.width, WelbeTia.previewSize.height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        activity.compassOverlay.draw(canvas);
        return texts;
    }
}
