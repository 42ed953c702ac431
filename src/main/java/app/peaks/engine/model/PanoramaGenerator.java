package app.peaks.engine.model;

import android.content.Context;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.render.DemRepository;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.testing.R;
import com.welbetia.cv.exception.PanoramaDownloadException;
import com.welbetia.cv.skyline.WelbeTiaDnn;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.cv.render.RenderCallback;
import app.overlay.vision.config.VisionConfig;
import app.overlay2.ProcessingStep;
import app.overlay2.StorageFiles;
import engine.terrain.core.geo.GeoTile;
import engine.terrain.dem.DemProvider;

/**
 * Renders the 360 degree panorama and its peaks around a position from the stored terrain tiles
 * (fetching missing ones from the area server when allowed), projects the peaks onto the camera
 * view, aligns the compass with the camera skyline and places uploaded photos in the panorama.
 * The constructor does no loading; generate and update run on the caller's thread, frame and photo
 * analysis on the generator's worker thread.
 */
public class PanoramaGenerator {

    // Panorama resolution: 360 * pixelsPerDegree pixels around.
    public static int pixelsPerDegree = 5;

    public volatile PanoramaScene scene;
    public volatile PanoramaScene panorama;
    public volatile GenerationMetadata result = new GenerationMetadata();
    public volatile boolean alignmentEnabled;
    // Last analysed camera frame (BGR) with both skylines drawn; taken and released by the UI.
    public volatile Mat frame;
    public boolean wrapsAround = true;
    // Progress of processImage: the step running, done, and the failure if any.
    public volatile ProcessingStep imageStep;
    public volatile boolean imageDone;
    public volatile Exception imageError;

    private static final int DNN_ROWS = 240;
    private static final int DNN_COLUMNS = 320;
    private static final int FRAME_WIDTH = 320;

    private final SourceType source;
    private final RenderCallback callback;
    private final float hFov;
    private final float vFov;
    private final int width;
    private final int height;
    private final int alignmentCandidates;
    private final boolean useGpu;
    private final int ppd;
    private final DemProvider dem1 = new DemRepository(DemProvider.Resolution.DEM1);
    private final DemProvider dem3 = new DemRepository(DemProvider.Resolution.DEM3);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PanoramaGenerator");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean online;
    private volatile double alignAzimuth;
    private volatile double alignElevation;
    private volatile boolean frameBusy;
    private Mat mask;
    private volatile SketchScene sketch;
    private volatile int[] sketchOffset = {0, 0};
    private WelbeTiaDnn dnn;
    private boolean dnnUnavailable;

    /**
     * hFov, vFov: degrees; width, height: the frame (camera) or image (photo) size in which peaks
     * are placed; alignmentCandidates: number of alignment candidates; useGpu: passed to the DNN.
     */
    public PanoramaGenerator(SourceType.Mode mode, RenderCallback callback, float hFov, float vFov, int width, int height, int alignmentCandidates, boolean useGpu) {
        this.source = new SourceType(mode);
        this.callback = callback;
        this.hFov = hFov;
        this.vFov = vFov;
        this.width = width;
        this.height = height;
        this.alignmentCandidates = alignmentCandidates;
        this.useGpu = useGpu;
        this.ppd = pixelsPerDegree;
    }

    /** Renders the panorama at area; online: fetching missing tiles is allowed. */
    public void generate(AreaInfo area, float peaksProximity, boolean online) throws PanoramaDownloadException {
        this.online = online;
        Terrain terrain = Terrain.around(area.latitude, area.longitude, Terrain.MAX_DIST);
        List<Peak> peaks = load(terrain, area, online);
        terrain.setObserver(area.latitude, area.longitude, area.altitude);

        int w = 360 * ppd, h = (int) (Terrain.SPAN * ppd);
        byte[] rgba = new byte[w * h * 4], lines = new byte[w * h * 4];
        PanoramaScene s = new PanoramaScene();
        s.area = area;
        s.pixelsPerDegree = ppd;
        s.skylineAngles = terrain.cast(ppd, rgba, lines);
        s.groundHeight = (float) terrain.ground;
        s.observerHeight = (float) terrain.h0;
        s.image = new Mat(h, w, CvType.CV_8UC4);
        s.image.put(0, 0, rgba);
        s.skylineImage = new Mat(h, w, CvType.CV_8UC4);
        s.skylineImage.put(0, 0, lines);
        for (Peak p : peaks) {
            terrain.locate(p, ppd);
            if (p.distance > Terrain.MAX_DIST) continue;
            s.peakData.add(p);
            if (p.status != Peak.HIDDEN) s.visiblePeaks.add(p);
        }
        publish(s, peaksProximity);
    }

    /**
     * Adopts a copy of s: reuses its rendering when it has one at this resolution, else renders
     * s.area again.
     */
    public void update(PanoramaScene s) throws PanoramaDownloadException {
        PanoramaScene copy;
        try {
            copy = s.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        if (copy.image == null || copy.image.empty() || copy.skylineAngles == null || copy.pixelsPerDegree != ppd) {
            copy.clear();
            generate(s.area, WelbeTia.peaksProximity, online);
            return;
        }
        publish(copy, WelbeTia.peaksProximity);
    }

    private void publish(PanoramaScene s, float peaksProximity) {
        if (WelbeTia.unitSystem != null) WelbeTia.unitSystem.applyPeaks(s.peakData);
        GenerationMetadata md = new GenerationMetadata();
        s.apply(md, peaksProximity);
        result = md;
        scene = s;
        panorama = s;
    }

    private static File tileFile(Context ctx, int lat, int lon) {
        return StorageFiles.findExistingFile(ctx, new GeoTile(lat, lon).toString());
    }

    // Loads the stored tiles into terrain, after fetching the missing ones when the observer's
    // own tile is not stored, and returns the peaks they list.
    private List<Peak> load(Terrain terrain, AreaInfo area, boolean online) throws PanoramaDownloadException {
        Context ctx = WelbeTia.appContext;
        int ownLat = (int) Math.floor(area.latitude), ownLon = (int) Math.floor(area.longitude);
        if (!tileFile(ctx, ownLat, ownLon).exists()) {
            String own = new GeoTile(ownLat, ownLon).toString();
            if (MoveAreasService.moveInProgress) throw new PanoramaDownloadException(PanoramaDownloadException.Reason.DATA_UNAVAILABLE, "areas are being moved, " + own + " not found");
            if (!online) throw new PanoramaDownloadException(PanoramaDownloadException.Reason.NETWORK_REQUIRED, "no stored area covers " + own);
            callback.onDownloadStarted();
            for (int lat = terrain.south; lat < terrain.south + terrain.rows; lat++) {
                for (int lon = terrain.west; lon < terrain.west + terrain.cols; lon++) {
                    if (!tileFile(ctx, lat, lon).exists()) fetch(ctx, new GeoTile(lat, lon).toString(), lat == ownLat && lon == ownLon);
                }
            }
        } else {
            callback.onRenderStarted();
        }

        List<Peak> peaks = new ArrayList<>();
        for (int lat = terrain.south; lat < terrain.south + terrain.rows; lat++) {
            for (int lon = terrain.west; lon < terrain.west + terrain.cols; lon++) {
                if (!tileFile(ctx, lat, lon).exists()) continue;
                String name = new GeoTile(lat, lon).toString();
                try {
                    byte[] dem = dem3.getDemPatch(lon, lat);
                    if (dem == null) dem = dem1.getDemPatch(lon, lat);
                    else if (lat == ownLat && lon == ownLon) {
                        byte[] near = dem1.getDemPatch(lon, lat);
                        if (near != null) terrain.setTile(lat, lon, near, true);
                    }
                    if (dem == null) throw new IOException("no DEM in " + name);
                    terrain.setTile(lat, lon, dem, false);
                } catch (IOException e) {
                    throw new PanoramaDownloadException(PanoramaDownloadException.Reason.DATA_UNAVAILABLE, "cannot read tile " + name, e);
                }
                readPeaks(dem3.getPeaksPatch(lon, lat), peaks);
            }
        }
        return peaks;
    }

    // peak entry: one JSON object a line, {"name", "lat", "lon", "ele"}, optionally "local_name", "name_en".
    private static void readPeaks(byte[] data, List<Peak> peaks) {
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty()) continue;
            try {
                JSONObject o = new JSONObject(line);
                Peak p = new Peak();
                p.name = o.optString("name");
                p.localName = o.optString("local_name", null);
                p.englishName = o.optString("name_en", null);
                p.latitude = o.getDouble("lat");
                p.longitude = o.getDouble("lon");
                p.altitude = (float) o.optDouble("ele", Double.NaN);
                p.id = o.optString("id", p.name + "@" + p.latitude + "," + p.longitude);
                peaks.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Stores <areas_server_url>/patches/<tile> where downloaded patches go. A tile other than the
    // observer's that the server lacks is left out.
    private static void fetch(Context ctx, String name, boolean required) throws PanoramaDownloadException {
        HttpURLConnection connection = null;
        File out = StorageFiles.getDataFile(ctx, name);
        File part = new File(out.getPath() + ".part");
        try {
            String base = ctx.getString(R.string.areas_server_url).replaceAll("/+$", "");
            connection = (HttpURLConnection) new URL(base + "/patches/" + name).openConnection();
            connection.setRequestProperty("Authorization", WelbeTia.getDeviceLabel());
            connection.setRequestProperty("User-Agent", WelbeTia.getVersionString());
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND && !required) return;
            if (code != HttpURLConnection.HTTP_OK) throw new PanoramaDownloadException(PanoramaDownloadException.Reason.SERVER_ERROR, "HTTP " + code + " for tile " + name);
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) os.write(buffer, 0, n);
            }
            if (!part.renameTo(out)) throw new IOException("cannot store " + out);
        } catch (SocketTimeoutException e) {
            throw new PanoramaDownloadException(PanoramaDownloadException.Reason.TIMEOUT, "timeout fetching tile " + name, e);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            throw new PanoramaDownloadException(PanoramaDownloadException.Reason.NETWORK_REQUIRED, "cannot reach the area server", e);
        } catch (IOException e) {
            throw new PanoramaDownloadException(PanoramaDownloadException.Reason.SERVER_ERROR, "fetching tile " + name + " failed", e);
        } finally {
            if (connection != null) connection.disconnect();
            if (part.exists()) part.delete();
        }
    }

    /** Labelled renders, one per page, or else the plain panorama. */
    public List<Mat> getFrames(boolean labeled) {
        if (labeled) return result.labeledRenders;
        PanoramaScene p = panorama;
        return p == null ? Collections.<Mat>emptyList() : Collections.singletonList(p.image);
    }

    public PanoramaScene getLastScene() {
        return scene;
    }

    public SourceType getSource() {
        return source;
    }

    /** Stops and joins the worker and frees the native DNN. */
    public void release() throws InterruptedException {
        worker.shutdownNow();
        worker.awaitTermination(10, TimeUnit.SECONDS);
        synchronized (this) {
            if (dnn != null) {
                WelbeTiaDnn.finalize(dnn.nativeHandle);
                dnn.nativeHandle = 0;
                dnn = null;
            }
            if (mask != null) mask.release();
            mask = null;
        }
    }

    /** Shows the next page of peaks. */
    public synchronized void clear() {
        PanoramaScene p = panorama;
        if (p != null && !p.peaks.isEmpty()) p.stage = (p.stage + 1) % p.peaks.size();
    }

    /** Places the current page's peaks in the width x height frame for the reading. */
    public PeakResult process(SensorReading r) {
        List<PeakData> list = new ArrayList<>();
        PanoramaScene p = panorama;
        if (p == null) return new PeakResult(list, false);
        // getOrientation's pitch is negative with the camera looking up, its roll positive turned clockwise.
        double alpha = Math.toDegrees(r.azimuth), beta = -Math.toDegrees(r.pitch), gamma = -r.roll;
        if (source.getMode() != SourceType.Mode.SENSOR) {
            alpha += alignAzimuth;
            beta += alignElevation;
        }
        double fx = (width / 2.0) / Math.tan(Math.toRadians(hFov / 2)), fy = (height / 2.0) / Math.tan(Math.toRadians(vFov / 2));
        double cos = Math.cos(gamma), sin = Math.sin(gamma);
        boolean others = false;
        List<List<Peak>> pages = p.peaks;
        int stage = p.stage;
        for (int i = 0; i < pages.size(); i++) {
            for (Peak peak : pages.get(i)) {
                double da = Math.toRadians(PanoramaScene.wrap180(peak.azimuth - alpha));
                if (Math.abs(da) >= Math.PI / 2) continue;
                double de = Math.toRadians(peak.elevation - beta);
                double x1 = fx * Math.tan(da), y1 = -fy * Math.tan(de) / Math.cos(da);
                double x = width / 2.0 + x1 * cos - y1 * sin, y = height / 2.0 + x1 * sin + y1 * cos;
                if (x < 0 || x > width || y < 0 || y > height) continue;
                if (i == stage) list.add(new PeakData(peak, (int) Math.round(x), (int) Math.round(y)));
                else others = true;
            }
        }
        Collections.sort(list);
        return new PeakResult(list, list.isEmpty() && others);
    }

    /**
     * Hands a camera frame (BGR, or RGBA with 4 channels) taken at reading r to the vision
     * alignment. Frames arriving while one is analysed are dropped; the generator owns the Mat.
     */
    public void submitFrame(Mat image, SensorReading r) {
        if (source.getMode() == SourceType.Mode.SENSOR || panorama == null || frameBusy) {
            image.release();
            return;
        }
        frameBusy = true;
        try {
            worker.execute(() -> {
                try {
                    align(image, r);
                } finally {
                    image.release();
                    frameBusy = false;
                }
            });
        } catch (RuntimeException e) {
            image.release();
            frameBusy = false;
        }
    }

    private void align(Mat image, SensorReading r) {
        PanoramaScene p = panorama;
        if (p == null || p.skylineAngles == null) return;
        Mat bgr = new Mat();
        if (image.channels() == 4) Imgproc.cvtColor(image, bgr, Imgproc.COLOR_RGBA2BGR);
        else image.copyTo(bgr);
        // Level the frame, then work at FRAME_WIDTH columns.
        Mat level = Imgproc.getRotationMatrix2D(new Point(bgr.cols() / 2.0, bgr.rows() / 2.0), -Math.toDegrees(r.roll), 1);
        Imgproc.warpAffine(bgr, bgr, level, bgr.size());
        level.release();
        int w = FRAME_WIDTH, h = Math.max(1, Math.round(FRAME_WIDTH * bgr.rows() / (float) bgr.cols()));
        Imgproc.resize(bgr, bgr, new Size(w, h));
        Mat m = new Mat();
        int[] rows = Skyline.extract(bgr, source.getMode(), dnn(), VisionConfig.getThreshold(), m);
        double alpha = Math.toDegrees(r.azimuth), beta = -Math.toDegrees(r.pitch);
        double[] fit = Skyline.align(rows, w, h, hFov, vFov, alpha, beta,
                p.skylineAngles, p.pixelsPerDegree, Math.max(1, alignmentCandidates), alignAzimuth);
        if (fit != null) {
            alignAzimuth += 0.3 * (fit[0] - alignAzimuth);
            alignElevation += 0.3 * (fit[1] - alignElevation);
        }
        // Detected skyline in red, the panorama's at the current alignment in green.
        double fx = (w / 2.0) / Math.tan(Math.toRadians(hFov / 2)), fy = (h / 2.0) / Math.tan(Math.toRadians(vFov / 2));
        int pw = p.skylineAngles.length;
        for (int x = 0; x < w; x++) {
            if (rows[x] < h) Imgproc.circle(bgr, new Point(x, rows[x]), 1, new Scalar(0, 0, 255), -1);
            double da = Math.atan((x - w / 2.0) / fx);
            double az = alpha + alignAzimuth + Math.toDegrees(da);
            double el = p.skylineAngles[(int) Math.floorMod(Math.round(az * p.pixelsPerDegree), (long) pw)] - beta - alignElevation;
            double y = h / 2.0 - fy * Math.tan(Math.toRadians(el)) / Math.cos(da);
            Imgproc.circle(bgr, new Point(x, y), 1, new Scalar(0, 255, 0), -1);
        }
        // alignmentEnabled asks for this picture for the debug overlay, which asks again on its next tick.
        if (alignmentEnabled) {
            frame = bgr;
            alignmentEnabled = false;
        } else {
            bgr.release();
        }
        synchronized (this) {
            if (mask != null) mask.release();
            mask = m;
        }
    }

    // The native DNN in VISION_DNN, created on first use; null when not loaded.
    private synchronized WelbeTiaDnn dnn() {
        if (source.getMode() != SourceType.Mode.VISION_DNN || dnnUnavailable) return null;
        if (dnn == null) {
            try {
                WelbeTiaDnn d = new WelbeTiaDnn();
                d.nativeHandle = WelbeTiaDnn.initialize(DNN_ROWS, DNN_COLUMNS, useGpu ? 1 : 0);
                d.rows = WelbeTiaDnn.rows(d.nativeHandle);
                d.columns = WelbeTiaDnn.columns(d.nativeHandle);
                dnn = d;
            } catch (UnsatisfiedLinkError e) {
                dnnUnavailable = true;
            }
        }
        return dnn;
    }

    /** Sky mask (CV_8UC1, 255 = sky) of the last analysed frame, a new Mat owned by the caller. */
    public synchronized Mat getSkylineMask() {
        Mat m = mask;
        return m == null ? new Mat() : m.clone();
    }

    /**
     * Starts placing the photo (BGR; the generator owns it) in the panorama on the worker:
     * imageStep tells the step, imageDone the end, imageError a failure. The reading is unused:
     * a photo's direction is searched all around.
     */
    public void processImage(Mat image, SensorReading r) {
        final PanoramaScene p = panorama;
        sketch = null;
        imageError = null;
        imageDone = false;
        imageStep = null;
        if (p == null) throw new IllegalStateException("no panorama");
        synchronized (this) {
            p.stage = 0;
        }
        imageStep = ProcessingStep.IMAGE_SKYLINE_EXTRACTION;
        worker.execute(() -> {
            try {
                place(image, p);
            } catch (Exception e) {
                imageError = e;
            } finally {
                image.release();
                imageDone = true;
            }
        });
    }

    private void place(Mat image, PanoramaScene p) {
        int ppdP = p.pixelsPerDegree, pw = 360 * ppdP, ph = p.image.rows();
        int w0 = Math.round(hFov * ppdP), h0 = Math.min(ph, Math.round(vFov * ppdP));
        Mat small = new Mat();
        Imgproc.resize(image, small, new Size(w0, h0), 0, 0, Imgproc.INTER_AREA);
        Mat skyMask = new Mat();
        int[] rows = Skyline.extract(small, source.getMode(), dnn(), VisionConfig.getThreshold(), skyMask);
        small.release();

        imageStep = ProcessingStep.IMAGE_FOV_ESTIMATION;
        int[] pano = new int[pw];
        for (int i = 0; i < pw; i++) pano[i] = Terrain.rowOf(p.skylineAngles[i], ppdP);
        int[] fit = Skyline.place(rows, w0, h0, pano, ph);
        int left = fit[0], top = fit[1], w = fit[2], h = fit[3];

        imageStep = ProcessingStep.IMAGE_PEAKS_ANALYSIS;
        SketchScene s = new SketchScene();
        s.area = s.areaInfo = p.area;
        s.pixelsPerDegree = ppdP;
        for (Peak peak : p.visiblePeaks) {
            if (Math.floorMod(peak.pixelX - left, pw) < w && peak.pixelY >= top && peak.pixelY < top + h) s.visiblePeaks.add(peak);
        }
        for (List<Peak> page : p.peaks) {
            List<Peak> inside = new ArrayList<>(page);
            inside.retainAll(s.visiblePeaks);
            if (!inside.isEmpty()) s.userPeaks.add(inside);
        }
        s.drawnPeaks = new ArrayList<>(p.getPeaks());
        s.drawnPeaks.retainAll(s.visiblePeaks);

        imageStep = ProcessingStep.DRAWING_PEAKS;
        s.image = crop(p.image, left, top, w, h);
        s.panorama = p.image;
        s.skyline = skyMask;
        sketchOffset = new int[]{left, top};
        sketch = s;
    }

    // A w x h window of a 360 degree image, wrapping across the seam.
    private static Mat crop(Mat src, int left, int top, int w, int h) {
        int pw = src.cols();
        if (left + w <= pw) return src.submat(top, top + h, left, left + w).clone();
        Mat out = new Mat();
        Core.hconcat(Arrays.asList(src.submat(top, top + h, left, pw), src.submat(top, top + h, 0, left + w - pw)), out);
        return out;
    }

    public SketchScene getSketch() {
        return sketch;
    }

    /** Panorama {column, row} of the photo's top-left corner. */
    public int[] getSketchOffset() {
        return sketchOffset;
    }

    /** Skyline and ridge lines (RGBA, transparent elsewhere) of the panorama under the sketch. */
    public Mat getSketchImage() {
        PanoramaScene p = panorama;
        SketchScene s = sketch;
        if (p == null || s == null) return new Mat();
        return crop(p.skylineImage, sketchOffset[0], sketchOffset[1], s.image.cols(), s.image.rows());
    }
}
