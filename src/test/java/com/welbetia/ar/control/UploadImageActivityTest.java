/*
 * Robolectric tests in native graphics mode that open the upload screen from Landing and feed it a
 * synthetic photo. photo() renders the engine's panorama at LAT/LON, crops it around the nearest
 * visible peak and writes a JPEG with optional GPS tags. pick() inserts that file into MediaStore
 * and returns its Uri as the picker's result. uploaded() then waits until the activity's
 * sketchReady flag is set. Tests cover the drawn peaks, error dialogs, manual dragging and reset,
 * label placement in landscape, and saving. setUp must run first: it grants permissions, registers
 * a back camera, stores the area and loads OpenCV.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.testing.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cv.render.RenderCallback;
import app.overlay.CompassOverlayView;
import app.overlay2.OriginalsFiles;
import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.PeakData;
import app.peaks.engine.model.SourceType;

/** Upload a photo from Landing, place it in a stored synthetic area and show its peaks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadImageActivityTest {

    // Inside lakes-west (tiles N46E007, N45E007), below Pointe Brume and Mont Aurore.
    static final float LAT = 46.30f, LON = 7.45f;

    /**
     * Set anew in setUp before each test.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the activity can read the picked image and use the camera without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.CAMERA);
        // Registers camera 0 as back-facing, so the shadow reports a back camera for the activity
        // to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Stores the named area so the test position lies inside an area that is already on the
        // device.
        TestAreas.store(app, "lakes-west");
        // Loads OpenCV's native library, which photo() and the saving test need for their own Mat
        // work.
        OpenCVLoader.initDebug();
    }

    @Test
    public void photoInsideStoredAreaShowsItsPeaks() throws Exception {
        // Filled by photo() with the names of peaks that fall inside the cropped picture.
        List<String> inView = new ArrayList<>();
        UploadImageActivity activity = uploaded(inView);

        List<String> shown = names(activity.overlayView.getPeaks());
        assertFalse(shown.isEmpty());
        // Every label shown must name a peak that lies inside the crop; the message prints both
        // lists when this fails.
        assertTrue(inView + " " + shown, inView.containsAll(shown));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_peaks_drawn)));
        assertEquals(View.VISIBLE, activity.saveButton.getVisibility());
    }

    /** The back camera, held by another app. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Any attempt to open the camera fails, as when another app holds it.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aPhotoOfThisPhoneLoadsWhileTheCameraIsBusy() throws Exception {
        File photo = photo(true, new ArrayList<>());
        ExifInterface exif = new ExifInterface(photo);
        // Setting the EXIF model to this device's model marks the photo as taken by this phone.
        exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
        exif.saveAttributes();
        UploadImageActivity activity = pick(open(), photo);
        // Passes only if the sketch still becomes ready even though every camera open fails.
        TestAreas.waitFor(() -> activity.sketchReady, 120);
    }

    /** A picker's document provider, whose rows have no DATA column. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with only DISPLAY_NAME, so the activity cannot resolve a
            // file path from the DATA column.
            return new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedDocumentWithoutAPathGivesTheMessage() {
        // Registers the provider under the authority the Uri below uses.
        Robolectric.setupContentProvider(Documents.class, "picker.documents");
        UploadImageActivity activity = open();
        activity.pickImageButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the document Uri as the picker's result without going through MediaStore.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker.documents/image/7")));
        shadowOf(getMainLooper()).idle();

        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        assertEquals(app.getString(R.string.error_image_path_no_read_content), msg.getText().toString());
    }

    @Test
    public void photoWithoutPositionGivesTheMessage() throws Exception {
        // Without GPS tags the photo cannot be placed, so an error dialog is expected instead of
        // peaks.
        pick(open(), photo(false, new ArrayList<>()));

        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        assertEquals(app.getString(R.string.no_gps_coordinates_in_photo_error), msg.getText().toString());
    }

    @Test
    public void draggingMovesTheLabelsByTheDragAndResetPutsThemBack() throws Exception {
        UploadImageActivity activity = uploaded(new ArrayList<>());
        // Manual alignment has to be on for dragging to move the labels.
        activity.manualAlignButton.performClick();
        shadowOf(getMainLooper()).idle();
        CompassOverlayView overlay = activity.overlayView;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        PeakData before = overlay.getPeaks().get(0);

        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        // Drags from the centre by +40 px horizontally and -20 px vertically, with DOWN, MOVE and
        // UP events at times 0, 10 and 20.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 40, y - 20, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 40, y - 20, 0));

        // The peak is found by name rather than by index, so a change in list order cannot pick
        // the wrong peak.
        PeakData after = overlay.getPeaks().get(names(overlay.getPeaks()).indexOf(before.name));
        // Labels are drawn at their canvas position times the drawer ratios.
        assertEquals(40, (after.x - before.x) * overlay.getDrawerPreviewHorizontalRatio(), 2);
        // The canvas shift times the vertical ratio should match the -20 px drag within 2 px.
        assertEquals(-20, (after.y - before.y) * overlay.getDrawerPreviewVerticalRatio(), 2);
        View reset = activity.findViewById(R.id.rst_alignment_btn);
        // The reset button becomes visible once the alignment has been changed by hand.
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick();
        PeakData back = overlay.getPeaks().get(names(overlay.getPeaks()).indexOf(before.name));
        // Reset must restore the exact coordinates, not just approximately.
        assertEquals(before.x, back.x);
        assertEquals(before.y, back.y);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void landscapeLabelsLandOnTheirPeaksInThePicture() throws Exception {
        UploadImageActivity activity = uploaded(new ArrayList<>());
        CompassOverlayView overlay = activity.overlayView;
        int[] o = new int[2], v = new int[2];
        ((View) overlay.getParent()).getLocationInWindow(o);
        activity.imageView.getLocationInWindow(v);
        // The picture's matrix maps the shown bitmap, a scaled copy of the photo, into the view.
        float s = (float) activity.imageView.getDrawable().getIntrinsicWidth() / activity.sourceMat.width();
        PeakData peak = overlay.getPeaks().get(0);
        float[] inPicture = {peak.x * s, peak.y * s};
        // The image matrix maps bitmap coordinates into the image view, and adding the view's
        // window position gives window coordinates. These are compared with the overlay parent's
        // position plus the label's drawn position.
        activity.imageView.getImageMatrix().mapPoints(inPicture);
        assertEquals(v[0] + inPicture[0], o[0] + peak.x * overlay.getDrawerPreviewHorizontalRatio(), 2);
        assertEquals(v[1] + inPicture[1], o[1] + peak.y * overlay.getDrawerPreviewVerticalRatio(), 2);
    }

    @Test
    public void savingWritesThePhotoAndOriginalsAndOpensTheViewer() throws Exception {
        UploadImageActivity activity = uploaded(new ArrayList<>());
        activity.saveButton.performClick();

        Intent[] viewer = new Intent[1];
        // peekNextStartedActivity reads the queue without consuming it, polling until the gallery
        // viewer's intent appears.
        TestAreas.waitFor(() -> (viewer[0] = shadowOf(app).peekNextStartedActivity()) != null && viewer[0].getComponent() != null
                && viewer[0].getComponent().getClassName().equals(FullScreenImageGalleryActivity.class.getName()), 60);
        assertTrue(viewer[0].getBooleanExtra("fromUploadImage", false));
        File picture = new File(viewer[0].getStringArrayListExtra("KEY_IMAGES").get(0));
        String name = picture.getName().replace(".jpg", "");
        assertTrue(name.startsWith("PKLNS_"));
        // The gallery copy carries the labels, the original is the clean photo.
        Mat labelled = Imgcodecs.imread(picture.getPath()), original = Imgcodecs.imread(OriginalsFiles.getJpgPath(name));
        assertEquals(activity.sourceMat.size(), labelled.size());
        assertEquals(activity.sourceMat.size(), original.size());
        // NORM_INF is the largest per-element difference; a value above 100 shows that labels were
        // drawn on the gallery copy.
        assertTrue(Core.norm(labelled, original, Core.NORM_INF) > 100);
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{picture.getName()}, null)) {
            // Exactly one MediaStore image row must carry the saved file's name.
            assertEquals(1, row.getCount());
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(OriginalsFiles.getJsonPath(name)).toPath())));
        // The saved JSON keeps the photo's latitude, compared with LAT within 1e-4.
        assertEquals(LAT, json.getDouble("latitude"), 1e-4);
    }

    /** Upload of a photo inside the stored area, until the skyline sketch is ready. */
    UploadImageActivity uploaded(List<String> inView) throws Exception {
        UploadImageActivity activity = pick(open(), photo(true, inView));
        TestAreas.waitFor(() -> activity.sketchReady, 120);
        return activity;
    }

    static List<String> names(List<PeakData> peaks) {
        List<String> names = new ArrayList<>();
        for (PeakData p : peaks) names.add(p.name);
        return names;
    }

    /** Landing's upload button, then the screen it starts. */
    UploadImageActivity open() {
        // Built without an explicit intent, unlike the Landing used in the settings tests.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.onUploadClick(null);
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(UploadImageActivity.class, next).setup().get();
    }

    /** The pick button, and the gallery's answer: a media Uri of the photo. */
    UploadImageActivity pick(UploadImageActivity activity, File photo) throws Exception {
        activity.pickImageButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick button is expected to start an ACTION_PICK request; its result is answered by
        // hand below.
        assertEquals(Intent.ACTION_PICK, request.getAction());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0007.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The photo is stored as a MediaStore row, and its bytes are copied in, so the activity
        // reads it through the content resolver like a real gallery pick.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Files.copy(photo.toPath(), out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * A 65° x 40° crop (the app's default field of view) of the engine's panorama at the test
     * position, centred on a visible peak, as a JPEG with the position in its EXIF GPS tags.
     */
    static File photo(boolean withGps, List<String> inView) throws Exception {
        PanoramaGenerator g = new PanoramaGenerator(SourceType.Mode.VISION_SKYLINE, new RenderCallback(null), 65, 40, 650, 400, 1, false);
        // AreaInfo takes the longitude before the latitude.
        g.generate(new AreaInfo(-1, LON, LAT), 1f, false);
        Mat pano = g.panorama.image;
        int ppd = PanoramaGenerator.pixelsPerDegree, w = 65 * ppd, h = 40 * ppd;
        // The nearest visible peak becomes the centre of the crop.
        Peak target = Collections.min(g.panorama.visiblePeaks, (a, b) -> Float.compare(a.distance, b.distance));
        // floorMod wraps a crop start that falls left of column 0 around the panorama. The next
        // line's clamp keeps the crop inside the image. For example, with 3600 columns, w = 650
        // and pixelX = 100: 100 - 325 = -225, which wraps to 3375 and is clamped to 2950.
        int left = Math.floorMod(target.pixelX - w / 2, pano.cols());
        // Puts the target a third of the way down the crop, clamped so the crop stays within the
        // rows.
        int top = Math.max(0, Math.min(pano.rows() - h, target.pixelY - h / 3));
        left = Math.min(left, pano.cols() - w);
        for (Peak p : g.panorama.visiblePeaks) {
            if (p.pixelX >= left && p.pixelX < left + w && p.pixelY >= top && p.pixelY < top + h) inView.add(p.name);
        }
        Mat bgr = new Mat();
        // imwrite expects BGR, while the panorama is RGBA.
        Imgproc.cvtColor(pano.submat(new Rect(left, top, w, h)), bgr, Imgproc.COLOR_RGBA2BGR);
        // Doubles both sides, so the photo is larger than the rendering it came from.
        Imgproc.resize(bgr, bgr, new org.opencv.core.Size(2 * w, 2 * h));
        // Safe to release here because cvtColor already wrote the crop into bgr.
        g.release();

        File file = File.createTempFile("photo", ".jpg");
        assertTrue(Imgcodecs.imwrite(file.getPath(), bgr));
        if (withGps) {
            ExifInterface exif = new ExifInterface(file);
            // Writes the position into the EXIF GPS tags the activity reads to place the photo.
            exif.setLatLong(LAT, LON);
            exif.saveAttributes();
        }
        return file;
    }
}
