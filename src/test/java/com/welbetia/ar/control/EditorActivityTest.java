/*
 * Checks that the editor, given only an image name, rebuilds a saved photo from the JPEG and JSON
 * metadata written at the originals paths, opens in manual alignment with peak labels over the
 * photo, and wraps the skyline sketch around horizontally. The landing activity runs first so the
 * overlay's paints are loaded, and the UploadImageActivityTest helpers supply the photo and the
 * names of the peaks in its view.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welbetia.ar.TestAreas;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.overlay.CompassRenderer;
import app.overlay2.AppPreferences;
import app.overlay2.OriginalsFiles;
import app.overlay2.SketchOverlayData;

/** Edit a saved photo: the editor reopens it from its originals and shows its peaks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    @Test
    public void editorOpensASavedPhotoWithItsPeaks() throws Exception {
        // The stored area provides the peaks around the photo's position, and OpenCV's native part
        // must be loaded before the imread below.
        TestAreas.store(RuntimeEnvironment.getApplication(), "lakes-west");
        OpenCVLoader.initDebug();
        // The app's start, which loads the overlay's paints.
        Robolectric.buildActivity(LandingActivity.class).setup();
        // Polls until the display strategy reports its paints loaded, giving up at the limit of 90
        // passed to TestAreas.waitFor.
        TestAreas.waitFor(() -> WelbeTia.displayStrategy.loaded, 90);
        // The originals as a save leaves them: the clean photo and its metadata.
        List<String> inView = new ArrayList<>();
        // photo(true, inView) fills inView with the peak names in the photo's view; below, that
        // list is the set of names a label may carry.
        File photo = UploadImageActivityTest.photo(true, inView);
        // Read back only to learn the stored width and height, which go into the metadata and are
        // compared later with the editor's sourceMat.
        Mat clean = Imgcodecs.imread(photo.getPath());
        String name = "PKLNS_20240601_101500";
        // The editor gets nothing but this name in its intent, so the JPEG and JSON must sit
        // exactly where OriginalsFiles puts them for the name.
        Files.copy(photo.toPath(), new File(OriginalsFiles.getJpgPath(name)).toPath());
        // With pic-scale-factor 1.0 the recorded size is the photo's own, and peaksOrientation is
        // read from the current label strategy so the editor restores the orientation in use.
        JSONObject json = new JSONObject().put("device", "Pixel").put("width", clean.width()).put("height", clean.height())
                .put("hFov", 65).put("vFov", 40).put("pic-scale-factor", 1.0)
                .put("altitude", -1).put("longitude", UploadImageActivityTest.LON)
                .put("latitude", UploadImageActivityTest.LAT)
                .put("peaksOrientation", CompassRenderer.labelStrategy.getPosition().value)
                .put("isShowingHeight", true).put("isUsingImperial", false)
                .put("peaksLabelSize", AppPreferences.PEAKS_LS_NORMAL);
        Files.write(new File(OriginalsFiles.getJsonPath(name)).toPath(), json.toString().getBytes());

        // The viewer's edit action.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("imageName", name);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        // The editor is ready only once its sketch is built and the overlay is visible; the limit
        // here is 120.
        TestAreas.waitFor(() -> editor.sketchReady && editor.overlayView.getVisibility() == View.VISIBLE, 120);

        // The editor goes straight into alignment, with the skyline and labels over the photo.
        assertTrue(editor.manualAlignment);
        List<String> shown = UploadImageActivityTest.names(editor.overlayView.getPeaks());
        assertFalse(shown.isEmpty());
        // Every label shown must be a peak that was in the photo's view, and on failure the
        // message prints both lists.
        assertTrue(inView + " " + shown, inView.containsAll(shown));
        // Equal widths show the editor loaded the clean original at the scale factor of 1.0
        // written above.
        assertEquals(clean.width(), editor.sourceMat.width());

        // Dragged past the panorama's right edge, the skyline goes on from its left edge.
        SketchOverlayData sketch = editor.overlayView.sketchOverlay;
        // The offset is the bitmap width minus half the view bounds. For example, with a 4000 px
        // sketch and 400 px bounds the offset is 3800, so the left half of the view shows the
        // panorama's last 200 columns and the right half must come from its first columns.
        editor.overlayView.setLeftOffsetSketch(sketch.bitmap.getWidth() - sketch.bounds.width() / 2);
        // A 400 by 100 canvas; x = 200 splits it into the half before the panorama's edge and the
        // half after it.
        Bitmap drawn = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        editor.overlayView.onDraw(new Canvas(drawn));
        int line = 0;
        // Takes the first non-transparent pixel down column 0 of the sketch as the skyline colour;
        // column 0 needs such a pixel, or getPixel throws once y passes the height.
        for (int y = 0; line == 0; y++) line = sketch.bitmap.getPixel(0, y);
        int[] skyline = new int[2];
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 100; y++) if (drawn.getPixel(x, y) == line) skyline[x / 200]++;
        assertTrue(skyline[0] > 0 && skyline[1] > 0);
    }
}
