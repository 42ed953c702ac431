/*
 * Runs the app's own shared ModuleUpdater under Robolectric against tiles that TestAreas stores or
 * serves, calling updateModule as the location callbacks do. Every run is judged by the handler
 * message that ends it: 3 for a finished panorama, 100 to 104 for failures. Messages reach the
 * list only when await idles the main looper, while the generator works on other threads, so await
 * alternates looper time with real sleeps. Expected azimuths and elevations come from an
 * independent great-circle formula, not from the generator's code. The updater is static, so setUp
 * and tearDown reset it around every test.
 */
package app.overlay.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.control.WelbeTia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.overlay.connection.ConnectionMonitor;
import app.overlay2.FieldOfView;
import app.overlay2.PreviewSize;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.PanoramaScene;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.SourceType;

/** Panoramas made as the app makes them: ModuleUpdater (WelbeTia.networkStrategy) driving the generator. */
@RunWith(RobolectricTestRunner.class)
public class ModuleUpdaterTest {

    /**
     * The very instance the app uses, so scenes, handlers and generator state carry over between
     * tests unless reset.
     */
    private final ModuleUpdater updater = WelbeTia.networkStrategy;
    /**
     * The what codes of handled messages in arrival order; generate clears it before every run.
     */
    private final List<Integer> messages = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As the activities that render do first.
        OpenCVLoader.initDebug();
        updater.reset();
        updater.currentScene = null;
        // At 5 pixels per degree the pixelX check becomes azimuth × 5.
        PanoramaGenerator.pixelsPerDegree = 5;
        // A fixed field of view and preview size stand where configure would set them from a
        // camera.
        WelbeTia.fieldOfView = new FieldOfView(60, 40);
        WelbeTia.previewSize = new PreviewSize(640, 480);
        // The handler records only what; being on the paused main looper, it runs only while await
        // idles it.
        updater.handler = new Handler(getMainLooper(), msg -> messages.add(msg.what));
        updater.prepare(SourceType.Mode.SENSOR, false, false);
        // Waits until message 0 from prepare has been handled before any test starts.
        await(0);
    }

    @After
    public void tearDown() throws Exception {
        updater.handler = null;
        updater.reset();
    }

    @Test
    public void storedAreaRendersItsPeaksAtTheirAzimuthAndElevation() throws Exception {
        TestAreas.store(context, "lakes-west");
        // Away from every mountain: the ground is the terrain's base height.
        Map<String, Peak> peaks = render(46.20, 7.45);

        assertEquals(ConnectionMonitor.ConnectionType.OFFLINE, updater.getConnectionState());
        // The stored tiles (N45E007, N46E007) hold three of the five mountains, all in view from here.
        assertEquals(new HashSet<>(Arrays.asList("Mont Aurore", "Pointe Brume", "Becca Nera")), peaks.keySet());
        JSONObject terrain = terrain();
        JSONArray mountains = terrain.getJSONArray("mountains");
        // The eye sits 1.7 m above the base height, the ground level everywhere away from the
        // mountains.
        double eye = terrain.getDouble("baseHeight") + 1.7;
        for (int i = 0; i < mountains.length(); i++) {
            JSONObject m = mountains.getJSONObject(i);
            Peak p = peaks.get(m.getString("name"));
            if (p == null) continue;
            double[] expected = view(46.20, 7.45, eye, m.getDouble("lat"), m.getDouble("lon"), m.getDouble("height"));
            // Angles must agree within 0.05 degrees and pixelX within 1 px of azimuth × 5, e.g.
            // 123.4° gives 617.
            assertEquals(p.name, expected[0], p.azimuth, 0.05);
            assertEquals(p.name, expected[1], p.elevation, 0.05);
            assertEquals(p.name, Peak.VISIBLE, p.status);
            assertEquals(p.name, Math.round(expected[0] * 5), p.pixelX, 1);
        }
    }

    @Test
    public void peakBehindARidgeIsHidden() throws Exception {
        TestAreas.store(context, "lakes-west");
        // 8 km beyond Pointe Brume (3400 m) on the line from Mont Aurore (4100 m): Brume hides Aurore.
        Map<String, Peak> peaks = render(46.334, 7.2195);
        PanoramaScene scene = updater.generator.panorama;

        Peak aurore = peaks.get("Mont Aurore"), brume = peaks.get("Pointe Brume");
        assertEquals(Peak.HIDDEN, aurore.status);
        assertFalse(scene.visiblePeaks.contains(aurore));
        // A hidden peak must be missing from every page as well as from the visible list.
        for (List<Peak> page : scene.peaks) assertFalse(page.contains(aurore));
        assertEquals(Peak.VISIBLE, brume.status);
        // Aurore lies within 3 degrees of Brume's azimuth, so it is hidden by the ridge and not
        // because it is out of view.
        assertEquals(brume.azimuth, aurore.azimuth, 3);
    }

    @Test
    public void onlineRenderingFetchesAndStoresTheMissingTiles() throws Exception {
        TestAreas.serve();
        Map<String, Peak> peaks = render(46.20, 7.45);

        for (String tile : Arrays.asList("N46E007", "N45E007", "N46E008")) {
            assertTrue(tile, StorageFiles.findExistingFile(context, tile).exists());
        }
        // A tile the server does not have is left out.
        assertFalse(StorageFiles.findExistingFile(context, "N46E006").exists());
        assertTrue(peaks.containsKey("Piz Cristal"));
    }

    @Test
    public void failuresBecomeTheirMessages() throws Exception {
        TestAreas.serve();
        // Offline with no stored area: NETWORK_REQUIRED.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline; the saved NetworkInfo restores it
        // later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(100, generate(46.20, 7.45));
        assertFalse(StorageFiles.findExistingFile(context, "N46E007").exists());

        // Online, but the server has no tile there (404): SERVER_ERROR.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(103, generate(10.5, 10.5));

        // A stored tile that cannot be read: DATA_UNAVAILABLE, reported after two retries a second apart.
        try (FileOutputStream out = new FileOutputStream(StorageFiles.getDataFile(context, "N46E007"))) {
            out.write("not a tar".getBytes(StandardCharsets.UTF_8));
        }
        long start = SystemClock.uptimeMillis();
        assertEquals(101, generate(46.20, 7.45));
        // Uptime is Robolectric's clock, which advances 100 ms on each idleFor in await, so two
        // one-second retries leave at least 2000 ms.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
    }

    @Test
    public void aFailedRefreshLeavesTheNextUpdateToRun() throws Exception {
        TestAreas.store(context, "lakes-west");
        render(46.20, 7.45);
        // The refresh has to rebuild the scene, and the stored tile can no longer be read.
        updater.currentScene.image.release();
        try (FileOutputStream out = new FileOutputStream(StorageFiles.getDataFile(context, "N46E007"))) {
            out.write("not a tar".getBytes(StandardCharsets.UTF_8));
        }
        // A refresh started with false and no area, which has to fail on the unreadable tile.
        updater.updateModule(false, null, null, false);
        TestAreas.waitFor(() -> updater.currentScene == null, 60);
        // A full update after the failed refresh still runs and ends with its own failure message.
        assertEquals(101, generate(46.20, 7.45));
    }

    private Map<String, Peak> render(double lat, double lon) throws Exception {
        // Only a run ending in message 3 may be read; the peaks are then keyed by name, a repeated
        // name keeping the last one.
        assertEquals(3, generate(lat, lon));
        Map<String, Peak> peaks = new HashMap<>();
        for (Peak p : updater.generator.panorama.peakData) peaks.put(p.name, p);
        return peaks;
    }

    // updateModule as the location callbacks call it; returns the message that ends it.
    private int generate(double lat, double lon) throws Exception {
        messages.clear();
        // AreaInfo takes longitude before latitude, both narrowed to float.
        updater.updateModule(true, new AreaInfo(-1, (float) lon, (float) lat), null, false);
        return await(3, 100, 101, 102, 103, 104);
    }

    private int await(Integer... ends) throws Exception {
        // Up to 1200 rounds of 100 ms looper time plus a 50 ms real sleep, giving the background
        // threads time to post.
        for (int i = 0; i < 1200; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The whole list is scanned each round, so the earliest end message in arrival order
            // is the one returned.
            for (Integer m : messages) if (Arrays.asList(ends).contains(m)) return m;
            Thread.sleep(50);
        }
        throw new AssertionError("no end message, got " + messages);
    }

    private static JSONObject terrain() throws Exception {
        // The path is relative to the directory the tests run in.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/areas-server/terrain.json")), StandardCharsets.UTF_8));
    }

    // {azimuth, elevation} in degrees of a summit seen from an eye, over the curved earth with refraction.
    private static double[] view(double lat0, double lon0, double eye, double lat, double lon, double height) {
        double r = 6371000, f1 = Math.toRadians(lat0), f2 = Math.toRadians(lat), dl = Math.toRadians(lon - lon0);
        // Haversine term; d below is the great-circle distance on a 6371 km sphere.
        double a = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
        double d = 2 * r * Math.asin(Math.sqrt(a));
        // Initial bearing from the eye to the summit, in (-180, 180] degrees.
        double az = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
        // Curvature drop d²/(2r) lessened by a 0.13 refraction coefficient; at 20 km it is 4e8 ×
        // 0.87 / 12 742 000 ≈ 27.3 m.
        double drop = d * d * (1 - 0.13) / (2 * r);
        // The bearing is moved into [0, 360), so -10 becomes 350; elevation is the angle of the
        // height difference minus the drop over d.
        return new double[]{(az + 360) % 360, Math.toDegrees(Math.atan2(height - eye - drop, d))};
    }
}
