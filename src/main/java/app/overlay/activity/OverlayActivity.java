/*
 * Shows peak-recognition results over a captured photo and lets the user align a sketch overlay by
 * hand. Background work in the shared network strategy reports progress as numbered messages to
 * MessageHandler, which runs on the main looper. Message 506 draws peak markers into the panorama,
 * sketch and map images and builds the save, align and touch controllers. Message 600, sent by
 * onOverlayUpdate, maps visible peaks into overlay coordinates through refreshPeaks and marks the
 * sketch ready. onManualAlignmentClick toggles alignment mode: it starts PeaksTask when no peaks
 * are drawn yet, and it defers the switch through pendingManual until the sketch is ready.
 */
package app.overlay.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.view.TouchImageView;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.testing.R;

import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.PanoramaScene;
import app.peaks.engine.model.Peak;
import app.peaks.engine.model.PeakData;
import app.peaks.engine.model.SensorReading;
import app.peaks.engine.model.SketchScene;
import app.overlay2.PreviewSize;
import app.overlay2.ProcessingStep;
import app.overlay2.SketchOverlayData;
import app.overlay2.StorageFiles;
import app.peaks.ui.common.controller.AlignController;
import app.peaks.ui.common.controller.PeakDrawingTask;
import app.peaks.ui.common.controller.SaveController;
import app.peaks.ui.common.controller.TouchController;
import app.overlay.connection.ConnectionMonitor.ConnectionType;
import app.overlay.CompassOverlayView;
import app.overlay.CompassRenderer;
import areas.util.AreaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Subclasses decide when to auto-align and how the alignment controls look; this base class owns
 * the message flow, the overlay view and the shared images.
 */
public abstract class OverlayActivity extends AppCompatActivity implements CompassOverlayView.OverlayListener {

    public AreaInfo areaInfo;
    public String imagePath;
    public List<Peak> peaks;
    public List<Peak> drawnPeaks;
    public boolean peaksDrawn = false;
    /**
     * Position of the sketch's top-left corner inside the panorama, in panorama pixels, copied
     * from the generator in message 506.
     */
    public int topOffset;
    public int leftOffset;
    public boolean invertedMode;
    public PreviewSize previewSize;
    /**
     * mapMat starts empty and gets map peaks drawn into it in message 506; panoramaMat and
     * secondaryMat stay null until then, and refreshPeaks falls back to the generator's images
     * while they are null.
     */
    public Mat mapMat = new Mat(), panoramaMat, secondaryMat;
    public Mat sourceMat = new Mat();
    public CompassOverlayView overlayView;
    public String deviceName = "Device name not detected.";
    public MessageHandler messageHandler;
    public AlertDialog progressDialog;
    public AlertDialog peaksDialog = null;
    public SketchScene peakData;
    /**
     * Its width and height are the target size in refreshPeaks, where sketch pixel coordinates are
     * scaled by canvasMat size over sketch size.
     */
    public final Mat canvasMat = new Mat();
    public TouchController touchController;
    public AlignController alignController;
    public SaveController saveController;
    public float scaleFactor;
    public Button manualAlignButton;
    public Button moreUploadButton;
    public TouchImageView imageView;
    /**
     * Set when alignment is requested before the sketch is ready; message 600 clears it and
     * re-enters onManualAlignmentClick.
     */
    public boolean pendingManual = false;
    public boolean sketchShown = false;
    public boolean manualAlignment;
    /**
     * Becomes true only in message 600; until then setSketchMode cannot enter sketch mode and
     * configuration changes skip re-layout.
     */
    public boolean sketchReady;

    /**
     * Turning sketch mode on reloads the photo from imagePath into the touch image view; turning
     * it off leaves the image as is and only hides the overlay and detaches the touch controller.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setSketchMode(boolean sketchMode) {
        // A request to enter sketch mode before the sketch is ready is turned into a request to
        // leave it.
        sketchMode = sketchReady && sketchMode;
        if (sketchMode) {
            // imread returns BGR channels, so the image is converted to RGBA before matToBitmap
            // copies it into an ARGB_8888 bitmap of the same size.
            Mat m = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
            Imgproc.cvtColor(m, m, Imgproc.COLOR_BGR2RGBA);
            int targetWidth = m.width();
            int targetHeight = m.height();
            TouchImageView timg = findViewById(R.id.touchImageView);
            Bitmap bm = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(m, bm);
            timg.setImageBitmap(bm);
        }

        imageView.setZoomLock(sketchMode); //Lock image zoom while aligning overlay
        overlayView.setDrawSketch(sketchMode); //Draws the sketch overlay
        overlayView.setVisibility(sketchMode ? View.VISIBLE : View.GONE);   //Show / remove alignment overlay view
        overlayView.setOnTouchListener(sketchMode ? touchController : null); //Attach touch controller
    }

    /**
     * Sending message 600 moves the peak refresh onto the main looper, whatever thread calls this.
     */
    @Override
    public void onOverlayUpdate() {
        messageHandler.sendEmptyMessage(600);
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
     * message arriving after it is gone is dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<OverlayActivity> activityRef;

        public MessageHandler(OverlayActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OverlayActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                // Online shows the download step, offline the render step; any other connection
                // state changes nothing.
                case 1:
                    ConnectionType ct = WelbeTia.networkStrategy.getConnectionState();
                    if (ct == ConnectionType.ONLINE) {
                        activity.showProgress(ProcessingStep.DOWNLOAD);
                    } else if (ct == ConnectionType.OFFLINE) {
                        activity.showProgress(ProcessingStep.RENDER);
                    }
                    break;

                // Runs only when the strategy is updated and has a handler. The map image is
                // cloned so later drawing into mapMat does not affect this pass.
                case 3:
                    ModuleUpdater networkStrategy = WelbeTia.networkStrategy;
                    Mat mapMat = activity.mapMat.clone();
                    boolean upsideDown = activity.invertedMode;
                    if (!networkStrategy.state.equals(ModuleUpdater.UpdateState.UPDATED) ||
                            networkStrategy.handler == null)
                        return;

                    // A new worker thread is started for each message 3; it and its handler are
                    // passed to the delayed runnable.
                    final HandlerThread handlerThread = new HandlerThread("ModulePeaksFromImage");
                    handlerThread.start();
                    final Handler reFindPeaksHandler = new Handler(handlerThread.getLooper());

                    networkStrategy.generator.clear();
                    try {
                        // processImage runs here on the main looper; if it throws, message 5 is
                        // sent to the strategy's handler and the delayed runnable is still posted.
                        networkStrategy.generator.processImage(mapMat.clone(), new SensorReading(new float[]{0, 0, 0}));
                    } catch (Exception e) {
                        e.printStackTrace();
                        networkStrategy.handler.sendMessage(reFindPeaksHandler.obtainMessage(5));
                    }
                    reFindPeaksHandler.postDelayed(new ImagePeaksRunnable(networkStrategy, reFindPeaksHandler, mapMat, upsideDown, handlerThread), 1000);
                    break;

                // Reports the failure and asks the strategy to reload its module.
                case 5:
                    Toast.makeText(activity, "Exception during processing", Toast.LENGTH_LONG).show();
                    WelbeTia.networkStrategy.reloadModule(true);
                    break;

                case 100:
                    activity.showError(R.string.generic_error, R.string.network_required);
                    break;

                case 101:
                    // Missing external storage is checked first, so that message wins over a
                    // storage move in progress.
                    if (StorageFiles.StorageOption.EXTERNAL_STORAGE_MISSING.equals(StorageFiles.getStorageOption(activity))) {
                        activity.showError(R.string.generic_error, R.string.not_possible_to_recover_render_SD_missing);
                        break;
                    }
                    if (MoveAreasService.moveInProgress)
                        activity.showError(R.string.generic_error, R.string.not_possible_to_recover_render_changing_storage);
                    else
                        activity.showError(R.string.generic_error, R.string.not_possible_to_recover_render);
                    break;

                case 102:
                    activity.showError(R.string.generic_error, R.string.network_timeout);
                    break;

                case 103:
                    activity.showError(R.string.generic_error, R.string.network_server_err);
                    break;

                case 104:
                    activity.dismissProgress();
                    // The previous dialog is passed in and the returned one stored, so
                    // dismissPeaksDialog can close the one on screen.
                    activity.peaksDialog = AreaUtils.showNoPeaksDialog(activity, activity::dismissPeaksDialog, activity.peaksDialog, R.string.peaks_no);
                    break;

                case 200:
                    // Debounces: each 200 cancels any pending 201 and schedules a new one 2.5 s
                    // later, so 200s at 0 s and 1 s yield one 201 at 3.5 s, handled by the default
                    // branch.
                    removeMessages(201);
                    sendEmptyMessageDelayed(201, 2_500);
                    break;

                case 503:
                    activity.showProgress(ProcessingStep.IMAGE_SKYLINE_EXTRACTION);
                    break;

                case 504:
                    activity.showProgress(ProcessingStep.IMAGE_FOV_ESTIMATION);
                    break;

                case 505:
                    activity.showProgress(ProcessingStep.IMAGE_PEAKS_ANALYSIS);
                    break;

                case 506:
                    activity.showProgress(ProcessingStep.DRAWING_PEAKS);
                    // Drawing results arrived: copy the generator's images, offsets and peak
                    // lists, draw markers, then build the controllers.
                    activity.peaksDrawn = true;

                    // clone makes deep copies, so markers drawn below never touch the generator's
                    // own panorama or sketch images.
                    activity.panoramaMat = WelbeTia.networkStrategy.getGenerator().panorama.image.clone();
                    activity.secondaryMat = (activity.peakData = WelbeTia.networkStrategy.getGenerator().getSketch()).image.clone();
                    int[] roiOffset = WelbeTia.networkStrategy.getGenerator().getSketchOffset();
                    activity.leftOffset = roiOffset[0];
                    activity.topOffset = roiOffset[1];

                    activity.drawnPeaks = new ArrayList<>(WelbeTia.networkStrategy.getGenerator().panorama.visiblePeaks);
                    activity.peaks = new ArrayList<>(WelbeTia.networkStrategy.getGenerator().getSketch().visiblePeaks);

                    boolean panoWrapsAround = WelbeTia.networkStrategy.getGenerator().wrapsAround;

                    Bitmap panoramaBitmap = Bitmap.createBitmap(activity.panoramaMat.width(), activity.panoramaMat.height(), Bitmap.Config.ARGB_8888);
                    Bitmap sketchBitmap = Bitmap.createBitmap(activity.secondaryMat.width(), activity.secondaryMat.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(activity.panoramaMat, panoramaBitmap);
                    Utils.matToBitmap(activity.secondaryMat, sketchBitmap);

                    // End of the sketch in panorama pixels; on a wrapping panorama it wraps too,
                    // e.g. width 3600, leftOffset 3000, sketch width 1000 gives end 4000 % 3600 =
                    // 400.
                    int endOffsetX = activity.leftOffset + activity.secondaryMat.width();
                    int endOffsetY = activity.topOffset + activity.secondaryMat.height();
                    if (panoWrapsAround) {
                        endOffsetX %= activity.panoramaMat.width();
                    }
                    Bitmap mapBitmap = Bitmap.createBitmap(activity.mapMat.width(), activity.mapMat.height(), Bitmap.Config.ARGB_8888);
                    AreaUtils.matToBitmap(activity.mapMat, mapBitmap);

                    Canvas mapCanvas = new Canvas(mapBitmap);
                    Canvas canvasPeaks = new Canvas(panoramaBitmap);
                    Canvas canvasSketch = new Canvas(sketchBitmap);

                    //Draw background
                    CompassRenderer.drawBackground(activity.panoramaMat, panoWrapsAround, activity.leftOffset, activity.topOffset, endOffsetX, endOffsetY, canvasPeaks);
                    //Draw peaks
                    try {
                        // A conversion failure is only logged; the markers are still drawn from
                        // the existing pixel values.
                        WelbeTia.unitSystem.convertPeaks(activity.drawnPeaks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (Peak np : activity.drawnPeaks) {
                        int px = np.pixelX;
                        int py = np.pixelY;
                        CompassRenderer.drawPeakMarker(canvasPeaks, px, py); //On panorama
                        if (AreaUtils.isOnSketch(activity.leftOffset, endOffsetX, activity.topOffset, endOffsetY, px, py, WelbeTia.networkStrategy.getGenerator().wrapsAround)) {  //On sketch
                            // A peak left of leftOffset lies past the seam: with width 3600 and
                            // leftOffset 3000, px 200 maps to 200 - 3000 + 3600 = 800 on the
                            // sketch.
                            int peakOffsetX = px - activity.leftOffset;
                            if (px < activity.leftOffset) peakOffsetX += activity.panoramaMat.width();
                            int peakOffsetY = py - activity.topOffset;
                            CompassRenderer.drawPeakMarker(canvasSketch, peakOffsetX, peakOffsetY);
                        }
                    }

                    //Draw peaks on the map
                    CompassRenderer.drawMapPeaks(activity.peakData, mapCanvas, activity.scaleFactor);

                    // The marked bitmaps are copied back into the mats, which then become
                    // peakData's panorama and sketch images.
                    Utils.bitmapToMat(sketchBitmap, activity.secondaryMat, false);
                    Utils.bitmapToMat(panoramaBitmap, activity.panoramaMat, false);

                    activity.peakData.panoramaImage = activity.panoramaMat;
                    activity.peakData.image = activity.secondaryMat;

                    AreaUtils.bitmapToMat(mapBitmap, activity.mapMat);
                    // Bitmaps are recycled only after their pixels have been copied back into
                    // mats.
                    mapBitmap.recycle();
                    sketchBitmap.recycle();
                    panoramaBitmap.recycle();

                    // Controllers are created only after peakData and the marked images are in
                    // place, all with the current scaleFactor.
                    new PeakDrawingTask(activity, activity.canvasMat, activity.scaleFactor);
                    activity.saveController = new SaveController(activity, activity.scaleFactor, activity.areaInfo, activity.imagePath);
                    activity.alignController = new AlignController(activity, activity.scaleFactor);
                    activity.touchController = new TouchController(activity, activity.scaleFactor);

                    activity.setAlignmentUi(true);

                    // With auto-align the progress dialog stays up; message 600 dismisses it once
                    // the sketch is ready.
                    if (activity.shouldAutoAlign()) {
                        activity.onManualAlignmentClick(activity.manualAlignButton);
                    } else {
                        activity.dismissProgress();

                        if (activity.peakData.drawnPeaks.isEmpty()) {
                            Toast.makeText(activity, R.string.toast_no_peaks_drawn, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.toast_peaks_drawn, Toast.LENGTH_LONG).show();
                        }
                        activity.refreshControls();
                    }
                    break;

                // Sent by onOverlayUpdate. Any exception is logged, and the steps after it are
                // skipped, so sketchReady stays false if refreshPeaks throws.
                case 600:
                    try {
                        refreshPeaks(activity);
                        activity.manualAlignButton.setEnabled(true);
                        // From here on setSketchMode and onManualAlignmentClick can enter sketch
                        // mode.
                        activity.sketchReady = true;
                        activity.dismissProgress();

                        if (activity.pendingManual) {
                            activity.pendingManual = false;
                            activity.onManualAlignmentClick(activity.manualAlignButton);
                        }

                        Toast.makeText(activity.getApplicationContext(), R.string.sketch_generation_ready, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // The first request creates the overlay data and runs it on a new thread; later
                // requests rerun it with a fresh reference only when it is not busy, otherwise the
                // request is dropped.
                case 601:
                    Mat overlaySketchReference = WelbeTia.networkStrategy.getGenerator().panorama.skylineImage;

                    CompassOverlayView targetView = activity.overlayView;

                    SketchOverlayData sketchOverlay = targetView.sketchOverlay;
                    if (sketchOverlay == null) {
                        targetView.sketchOverlay = new SketchOverlayData(overlaySketchReference.clone(), activity.secondaryMat, targetView.listener);
                        new Thread(targetView.sketchOverlay).start();
                        break;
                    }

                    if (!sketchOverlay.busy) {
                        sketchOverlay.reference = overlaySketchReference.clone();
                        new Thread(targetView.sketchOverlay).start();
                    }
                    break;

                // Any unlisted message, including the debounced 201, shows the loading step before
                // the base handler sees it.
                default:
                    activity.showProgress(ProcessingStep.LOADING);
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Maps the panorama's peaks that fall on the sketch into overlay coordinates, scaled to
     * canvasMat's size, and hands the sorted list to the overlay view.
     */
    public static void refreshPeaks(OverlayActivity activity) {
        CompassOverlayView view = activity.overlayView;
        Mat clipBox = activity.canvasMat; //Information about the canvas area is required for scaling

        PanoramaGenerator activeGenerator = WelbeTia.networkStrategy.getGenerator();

        if (activeGenerator == null) return;

        int leftOffset = activeGenerator.getSketchOffset()[0];
        int topOffset = activeGenerator.getSketchOffset()[1];
        PanoramaScene panorama = activeGenerator.panorama;
        Mat panoramaReference = activity.panoramaMat == null ? panorama.image : activity.panoramaMat;
        Mat sketchMatCache = activity.secondaryMat == null ? activeGenerator.getSketch().image : activity.secondaryMat;

        // Offsets reach the view before the panorama check, so they are updated even when no peaks
        // are set.
        view.setLeftOffsetSketch(leftOffset);
        view.setTopOffsetSketch(topOffset);

        if (panorama == null) {
            return;
        }

        String labelMode = CompassRenderer.config.current().mode;
        List<PeakData> pdl;

        List<Peak> peaks = panorama.getPeaks();
        pdl = new ArrayList<>(peaks.size());
        for (Peak p : peaks) {
            int px = p.pixelX, py = p.pixelY;
            if (AreaUtils.isOnSketch(sketchMatCache, panoramaReference, leftOffset, topOffset, px, py, labelMode)) {
                // Same seam rule as in message 506: px equal to leftOffset stays at 0.
                int peakOffsetX = px >= leftOffset ? px - leftOffset : panoramaReference.width() + px - leftOffset;
                int peakOffsetY = py - topOffset;
                // Scale from sketch pixels to canvas pixels per axis, e.g. canvas 500 wide and
                // sketch 1000 wide turns x 800 into 400; an empty canvasMat scales every peak to
                // 0.
                float dest = (float) clipBox.width() / (float) sketchMatCache.width();
                peakOffsetX = Math.round(peakOffsetX * dest);
                dest = (float) clipBox.height() / (float) sketchMatCache.height();
                peakOffsetY = Math.round(peakOffsetY * dest);
                pdl.add(new PeakData(p, peakOffsetX, peakOffsetY));
            }
            Collections.sort(pdl);
        }
        view.setPeaks(pdl);
    }

    /**
     * Prepares the strategy off the main thread, then on the main thread attaches the given
     * handler and starts the module update after 500 ms.
     */
    public static class PeaksTask extends AsyncTask<Void, Void, Void> {

        public final AreaInfo peakSource;
        public final Handler handler;

        public PeaksTask(AreaInfo peakSource, Handler handler) {
            this.peakSource = peakSource;
            this.handler = handler;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The source mode comes from the shared source-mode index each time the task runs.
            WelbeTia.networkStrategy.prepare(AreaUtils.getSourceMode(WelbeTia.sourceModeIndex), false, true);
            return null;
        }

        @Override
        @Deprecated
        public void onPostExecute(Void v) {
            // The strategy reports back through this handler, and the delayed update is posted on
            // it too.
            WelbeTia.networkStrategy.handler = handler;
            WelbeTia.networkStrategy.handler.postDelayed(() ->
                    WelbeTia.networkStrategy.updateModule(true, peakSource, null, true), 500);
        }
    }

    /**
     * overlayView must exist before applyPreviewSize, which sets its ratios and scale; the overlay
     * starts hidden with no sketch.
     */
    public void createOverlay(final boolean drawerCentered) {
        overlayView = new CompassOverlayView(this, drawerCentered);
        // The overlay is added to the drawer frame that applyPreviewSize resizes.
        applyPreviewSize(previewSize, WelbeTia.fittedPreviewSize).addView(overlayView);

        overlayView.setVisibility(View.GONE);
        overlayView.setDrawSketch(false);
        // Until the picture view is laid out, the overlay is sized from the whole display.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new TouchImageLayoutListener(this, imageView));
    }

    /**
     * Layout is recomputed after a configuration change only once a sketch exists to show.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (!sketchReady) return;

        TouchImageView timg = findViewById(R.id.touchImageView);
        ViewTreeObserver vto = timg.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new TouchImageLayoutListener(this, timg));
    }

    /**
     * cleanup runs before the base teardown so the strategy loses its handler first.
     */
    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Sizes the drawer frame to currentPreview, centres it, and tells the overlay how
     * currentPreview relates to sourcePreview.
     */
    public final FrameLayout applyPreviewSize(PreviewSize sourcePreview, PreviewSize currentPreview) {
        FrameLayout viewportDrawer = findViewById(R.id.viewport_drawer);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) viewportDrawer.getLayoutParams();
        int previewWidth = params.width = currentPreview.width;
        int previewHeight = params.height = currentPreview.height;
        overlayView.setDrawerPreviewHorizontalRatio((float) previewWidth / (float) sourcePreview.width);
        overlayView.setDrawerPreviewVerticalRatio((float) previewHeight / (float) sourcePreview.height);
        // Scale follows width only, e.g. scaleFactor 2, source width 1000 and preview width 500
        // give 2 / 1000 * 500 = 1.
        overlayView.setScaleFactor(scaleFactor / (float) sourcePreview.width * previewWidth);
        params.horizontalBias = 0.5f;
        params.verticalBias = 0.5f;
        viewportDrawer.setLayoutParams(params);
        return viewportDrawer;
    }

    /**
     * The dialog is built once and reused until cleanup clears it; each call only updates its text
     * and cancel control.
     */
    public void showProgress(ProcessingStep state) {
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this, R.style.AppTheme);
            builder.setView(R.layout.dialog_progress);
            builder.setCancelable(false);
            progressDialog = builder.create();
        }
        FabButton btnCircle = progressDialog.findViewById(R.id.fab_btn);
        TextView tv = progressDialog.findViewById(R.id.btn_proceed);
        int message = R.string.dialog_loading;
        boolean cancellable;
        // Chooses the text and whether cancel is offered from the step's ordinal; ordinals below 3
        // or above 11 throw.
        switch (state.ordinal()) {
            case 3:
                cancellable = false;
                message = R.string.msg_saving_capture;
                break;
            case 4:
            case 5:
                cancellable = true;
                message = R.string.progress_downloading_panorama;
                break;
            case 6:
                cancellable = true;
                message = R.string.progress_estimating_fov;
                break;
            case 7:
                cancellable = true;
                message = R.string.progress_getting_camera_fov;
                break;
            case 8:
                cancellable = true;
                message = R.string.progress_peaks_analysis;
                break;
            case 9:
                cancellable = true;
                message = R.string.progress_skyline_extraction;
                break;
            case 10:
                cancellable = true;
                message = R.string.progress_drawing_peaks;
                break;
            // Cancellable but keeps the default loading text.
            case 11:
                cancellable = true;
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + state);
        }
        // Either view may be absent, in which case that part of the update is skipped.
        if (btnCircle != null) {
            btnCircle.showProgress(true);
            btnCircle.setIcon(2131165376, 2131165353);
        }
        if (tv != null) {
            // Cancel stops processing, closes the dialog and resets shared state through cleanup.
            if (cancellable) {
                tv.setText(R.string.generic_cancel);
                tv.setOnClickListener(view -> {
                    cancelProcessing();
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_operation_cancelled), Toast.LENGTH_LONG).show();
                    cleanup();
                });
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        AreaUtils.setDialogTexts(progressDialog, message, "");
    }

    /**
     * Does nothing when no dialog exists or it is hidden.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Clears the dialog so the next showProgress builds a new one, drops all queued messages,
     * detaches this activity's handler from the strategy and resets it; an interruption during
     * reset is only logged.
     */
    public void cleanup() {
        progressDialog = null;
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
        WelbeTia.networkStrategy.handler = null;
        try {
            WelbeTia.networkStrategy.currentScene = null;
            WelbeTia.networkStrategy.reset();
        } catch (InterruptedException e) {
            e.getMessage();
            e.printStackTrace();
        }
        WelbeTia.lastLocation = null;
    }

    public void showError(int title, int description) {
        // Processing is cancelled only if a progress dialog was showing and the activity is not
        // finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
            cancelProcessing();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                OverlayActivity.this, R.style.AppTheme);
        builder.setView(R.layout.dialog_error);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        AreaUtils.setDialogTexts(dialog, title, description);

        Button btnProceed = dialog.findViewById(R.id.btn_positive);
        if (btnProceed != null) {
            btnProceed.setVisibility(View.GONE);
        }

        Button btnGoBack = dialog.findViewById(R.id.btn_negative);
        if (btnGoBack != null) {
            btnGoBack.setText(R.string.generic_got_it);
            btnGoBack.setOnClickListener(view -> dialog.dismiss());
        }
    }

    /**
     * Consulted after message 506 to decide whether to enter manual alignment straight away.
     */
    public abstract boolean shouldAutoAlign();

    /**
     * Called after drawing, on reset outside manual alignment, and on confirm.
     */
    public abstract void refreshControls();

    /**
     * Called at the end of confirming manual alignment.
     */
    public abstract void prepareAlignment();

    /**
     * Called with true after drawing and on confirm, and with the inverse of manualAlignment when
     * it toggles.
     */
    public abstract void setAlignmentUi(boolean uiAligned);

    /**
     * Called from progress cancel, showError and dismissPeaksDialog.
     */
    public abstract void cancelProcessing();

    /**
     * Upload buttons are shown according to the user's peak count, which counts as 0 while manual
     * alignment is on; the page buttons get 0 as their enabled argument.
     */
    public void updateUploadButtons() {
        moreUploadButton = findViewById(R.id.btn_more_peaks_upload);
        Button morePeaks1 = findViewById(R.id.more_peaks_page_1_upload);
        Button morePeaks2 = findViewById(R.id.more_peaks_page_2_upload);
        Button morePeaks3 = findViewById(R.id.more_peaks_page_3_upload);
        int userPeaks = 0;
        if (peakData != null && !manualAlignment) {
            userPeaks = peakData.userPeaks.size();
        }
        MainActivity.setMoreButtonsEnabled(0, morePeaks1, morePeaks2, morePeaks3);
        MainActivity.setMoreButtonsVisibility(userPeaks, moreUploadButton, morePeaks1, morePeaks2, morePeaks3);
    }

    /**
     * During manual alignment, back confirms the alignment instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (manualAlignment) {
            onClickConfirmManualAlignment(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores the touch controller's offsets, sketch and scale to the generator's values; the
     * sketch is cloned so later edits leave the generator's copy untouched. With no generator,
     * only the gesture and buttons are reset.
     */
    public void onClickResetOffsets(View view) {
        if (sketchReady) {
            refreshPeaks(this);
        }
        // Restore the touch controller's offsets, sketch and scale from the current generator
        TouchController controller = touchController;
        PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
        if (generator != null) {
            int[] offsets = generator.getSketchOffset();
            controller.leftOffset = offsets[0];
            int sketchTopOffset = controller.topOffset = offsets[1];
            controller.overlayView.setTopOffsetSketch(sketchTopOffset);
            controller.overlayView.setLeftOffsetSketch(controller.leftOffset);
            Mat sketchImage = generator.getSketchImage();
            controller.sketchImage = sketchImage.clone();
            controller.overlayView.getSketchOverlay().overlayImage = sketchImage.clone();
            controller.scale = 1.0f;
            controller.applyTransform();
            controller.overlayView.invalidate();
        }
        touchController.clearGesture();
        // The confirm button is hidden only outside manual alignment, where there is nothing to
        // confirm.
        if (!manualAlignment) {
            refreshControls();
            updateUploadButtons();
            findViewById(R.id.confirm_alignment_btn).setVisibility(View.GONE);
        }
        findViewById(R.id.rst_alignment_btn).setVisibility(View.GONE);
    }

    public void onClickConfirmManualAlignment(View view) {
        touchController.clearGesture();
        // manualAlignment goes false first because updateUploadButtons counts user peaks only
        // outside manual alignment.
        manualAlignment = false;
        setSketchMode(false);
        setAlignmentUi(true);
        refreshControls();
        updateUploadButtons();
        prepareAlignment();

        manualAlignButton.setVisibility(View.VISIBLE);
        findViewById(R.id.confirm_alignment_btn).setVisibility(View.GONE);

        // A new align controller is built for the confirmed alignment.
        alignController = new AlignController(OverlayActivity.this, scaleFactor);
    }

    /**
     * Toggles manual alignment. Trace with nothing drawn: the flag flips to true, but peaksDrawn
     * is false, so it returns to false and PeaksTask starts. After 506 with auto-align this runs
     * again: without a ready sketch it sets pendingManual and flips back; message 600 then calls
     * it a third time and sketch mode opens.
     */
    public void onManualAlignmentClick(View view) {
        manualAlignment = !manualAlignment;
        if (!manualAlignment || peaksDrawn) {
            if (sketchReady) {
                imageView.zoomScale = 1f;
                imageView.resetZoom();
                imageView.setZoomLock(manualAlignment);
                findViewById(R.id.btn_alignment_manual2).setVisibility(View.INVISIBLE);
                findViewById(R.id.confirm_alignment_btn).setVisibility(View.VISIBLE);
                setSketchMode(manualAlignment);
            } else {
                pendingManual = true;
                manualAlignment = !manualAlignment;
            }
            setAlignmentUi(!manualAlignment);
            return;
        }
        // The button stays disabled until message 600 enables it.
        manualAlignment = false;
        view.setEnabled(false);
        getClass().getName();

        new PeaksTask(peakData.areaInfo, messageHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when no peaks dialog was shown.
     */
    public void dismissPeaksDialog(View view) {
        if (peaksDialog != null) {
            peaksDialog.dismiss();
            cancelProcessing();
        }
    }

    /**
     * The manual-align, save and upload buttons are disabled before the save controller takes the
     * click.
     */
    public void onClickSavePicture(View view) {
        manualAlignButton.setEnabled(false);
        findViewById(R.id.btn_save_upload).setEnabled(false);
        moreUploadButton.setEnabled(false);

        saveController.onClick(view);
    }
}
