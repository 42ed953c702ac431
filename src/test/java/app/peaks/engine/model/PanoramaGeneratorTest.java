package app.peaks.engine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.render.DemRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.cv.render.RenderCallback;
import app.overlay2.StorageFiles;
import engine.terrain.dem.DemProvider;

/** The generator's own rules: paging, projection on the camera frame and placing a photo. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaGeneratorTest {

    @Before
    public void setUp() {
        OpenCVLoader.initDebug();
        PanoramaGenerator.pixelsPerDegree = 5;
    }

    @Test
    public void pagesKeepPeaksZoomDegreesApart() {
        Peak a = peak(10, 4000), b = peak(15, 3900), c = peak(358, 3800), d = peak(12, 3700), e = peak(13, 3600),
                g = peak(2, 3500), f = peak(100, 3000);
        PanoramaScene scene = scene(Arrays.asList(f, g, e, d, c, b, a));
        GenerationMetadata md = new GenerationMetadata();
        scene.apply(md, 7.5f);

        // Highest first; g is 8 degrees from a but 4 from c across north.
        assertEquals(Arrays.asList(Arrays.asList(a, c, f), Arrays.asList(b, g), Collections.singletonList(d)), scene.peaks);
        // At most three pages: e fits on none.
        assertEquals(-1, e.page);
        assertEquals(3, md.labeledRenders.size());
    }

    @Test
    public void processPlacesTheCurrentPagesPeaksWhereTheAnglesPointTheCamera() {
        Peak p = peak(30, 3000), other = peak(200, 2000);
        p.elevation = 5;
        PanoramaScene scene = scene(Arrays.asList(p, other));
        scene.peaks = Arrays.asList(Collections.singletonList(p), Collections.singletonList(other));
        PanoramaGenerator generator = new PanoramaGenerator(SourceType.Mode.SENSOR, new RenderCallback(null), 60, 40, 640, 480, 2, false);
        generator.panorama = scene;

        // Looking straight at the peak puts it in the centre.
        PeakData at = generator.process(reading(30, -5, 0)).peaks.get(0);
        assertEquals(320, at.x);
        assertEquals(240, at.y);
        // Aimed 15 degrees left of it and 10 below (getOrientation's pitch is positive looking down): right of and
        // above the centre, as a pinhole camera shows it.
        double fx = 320 / Math.tan(Math.toRadians(30)), fy = 240 / Math.tan(Math.toRadians(20));
        int x = (int) Math.round(320 + fx * Math.tan(Math.toRadians(15)));
        int y = (int) Math.round(240 - fy * Math.tan(Math.toRadians(10)) / Math.cos(Math.toRadians(15)));
        at = generator.process(reading(15, 5, 0)).peaks.get(0);
        assertEquals(x, at.x);
        assertEquals(y, at.y);
        // Upside down, the frame turns around its centre.
        at = generator.process(reading(15, 5, Math.PI)).peaks.get(0);
        assertEquals(640 - x, at.x, 1);
        assertEquals(480 - y, at.y, 1);

        // Facing the second page's peak: none of this page in view, pageMode; "more peaks" shows it.
        PeakResult result = generator.process(reading(200, 0, 0));
        assertTrue(result.peaks.isEmpty());
        assertTrue(result.pageMode);
        generator.clear();
        assertEquals(other, generator.process(reading(200, 0, 0)).peaks.get(0).peak);
    }

    @Test
    public void processImageFindsTheOffsetOfACropOfThePanorama() throws Exception {
        TestAreas.store(RuntimeEnvironment.getApplication(), "lakes-west");
        // The photo's size and field of view, as UploadImageActivity hands them on.
        PanoramaGenerator generator = new PanoramaGenerator(SourceType.Mode.VISION_SKYLINE, new RenderCallback(null), 40, 30, 400, 300, 2, false);
        generator.generate(new AreaInfo(-1, 7.2195f, 46.334f), 7.5f, false);
        PanoramaScene scene = generator.panorama;
        Peak brume = null;
        for (Peak q : scene.visiblePeaks) if (q.name.equals("Pointe Brume")) brume = q;

        // A 40 x 30 degree view around Pointe Brume, photographed at twice the panorama's resolution.
        int left = Math.floorMod(brume.pixelX - 90, 1800), top = 80;
        Mat crop = new Mat(), photo = new Mat();
        Imgproc.cvtColor(scene.image.submat(top, top + 150, left, left + 200), crop, Imgproc.COLOR_RGBA2BGR);
        Imgproc.resize(crop, photo, new Size(400, 300));
        generator.clear();
        generator.processImage(photo, new SensorReading(new float[]{0, 0, 0}));
        for (int i = 0; i < 600 && !generator.imageDone; i++) Thread.sleep(50);

        assertNull(generator.imageError);
        assertEquals(left, generator.getSketchOffset()[0], 2);
        assertEquals(top, generator.getSketchOffset()[1], 2);
        assertTrue(generator.getSketch().visiblePeaks.contains(brume));
        assertFalse(generator.getSketch().image.empty());
    }

    @Test
    public void aTileWithoutTheAskedEntryIsClosedAgain() throws Exception {
        TestAreas.store(RuntimeEnvironment.getApplication(), "east-valleys");
        File tile = StorageFiles.getDataFile(RuntimeEnvironment.getApplication(), "N46E009");

        // Served tiles hold dem3 and peak, no dem1.
        assertNull(new DemRepository(DemProvider.Resolution.DEM1).getDemPatch(9, 46));
        assertFalse(isOpen(tile));
        // An empty tile holds no peak entry.
        Files.write(tile.toPath(), new byte[0]);
        assertEquals(0, new DemRepository(DemProvider.Resolution.DEM3).getPeaksPatch(9, 46).length);
        assertFalse(isOpen(tile));
    }

    /** Whether this process holds the file open, as Linux lists it. */
    private static boolean isOpen(File file) throws IOException {
        Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(path)) return true;
                } catch (IOException closedMeanwhile) {
                    // Another thread's descriptor, gone.
                }
            }
        }
        return false;
    }

    /** A level camera frame (NV21) of the live view facing azimuth in scene: bright sky above the panorama's skyline, dark ground below. */
    public static byte[] skyline(PanoramaScene scene, double azimuth) {
        int w = WelbeTia.previewSize.width, h = WelbeTia.previewSize.height;
        double fx = w / 2.0 / Math.tan(Math.toRadians(WelbeTia.fieldOfView.horizontalAngle / 2));
        double fy = h / 2.0 / Math.tan(Math.toRadians(WelbeTia.fieldOfView.verticalAngle / 2));
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int x = 0; x < w; x++) {
            double da = Math.atan((x - w / 2.0) / fx);
            int i = (int) Math.floorMod(Math.round((azimuth + Math.toDegrees(da)) * scene.pixelsPerDegree), (long) scene.skylineAngles.length);
            double row = h / 2.0 - fy * Math.tan(Math.toRadians(scene.skylineAngles[i])) / Math.cos(da);
            for (int y = 0; y < h; y++) nv21[y * w + x] = (byte) (y < row ? 230 : 40);
        }
        return nv21;
    }

    private static Peak peak(float azimuth, float altitude) {
        Peak p = new Peak();
        p.name = "P" + azimuth;
        p.azimuth = azimuth;
        p.altitude = altitude;
        p.status = Peak.VISIBLE;
        return p;
    }

    private static PanoramaScene scene(List<Peak> visible) {
        PanoramaScene scene = new PanoramaScene();
        scene.image = new Mat(400, 1800, CvType.CV_8UC4, new Scalar(150, 200, 255, 255));
        scene.visiblePeaks.addAll(visible);
        scene.peakData.addAll(visible);
        return scene;
    }

    private static SensorReading reading(double azimuth, double pitch, double roll) {
        return new SensorReading(new float[]{(float) Math.toRadians(azimuth), (float) Math.toRadians(pitch), (float) roll});
    }
}
