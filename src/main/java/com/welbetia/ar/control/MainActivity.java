/*
 * Drives the camera screen that overlays peak labels on a live preview. It gathers a location,
 * waits for the module updater to prepare a panorama for it, then feeds each sensor reading to the
 * panorama generator and draws the returned peaks on a compass overlay above the camera view.
 * Background work reports back through the static MainHandler, whose message codes move the screen
 * between download progress, error dialogs, the ready preview and save completion. Shared state
 * lives in WelbeTia statics (module updater, sensor source, storage state, sizes, settings), which
 * lifecycle methods and listeners read and write. Capture runs from a button or volume key through
 * autofocus, onShutter, a permission-gated save task, and onSaved or onError; onCreate must finish
 * before onPostCreate and onResume, which use the views, handler and config dialog it builds.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import core.peaks.app.camera.CameraPreview;
import app.overlay.CaptureManager;
import app.overlay.CompassOverlayView;
import core.peaks.app.camera.ImageCapture;
import app.overlay.MetadataSaver;
import core.peaks.app.camera.PreviewThreadFactory;
import app.overlay.activity.BackKeyListener;
import app.overlay.activity.BackToLandingListener;
import app.overlay.activity.DialogDismissListener;
import app.overlay.activity.DismissAndReinitListener;
import app.overlay.activity.FrameSource;
import app.overlay.activity.LocationTracker;
import app.overlay.activity.ModuleUpdater;
import app.overlay.activity.SettingsIntentListener;
import app.overlay.activity.RecordingAnimationListener;
import app.overlay.activity.RecordingState;
import app.overlay.activity.ResultSaveTask;
import app.overlay.activity.ScaledSeekBarListener;
import app.overlay.activity.SeekBarLabelListener;
import app.overlay.activity.SettingsApplyListener;
import app.overlay.activity.StartAnimationTask;
import app.overlay.activity.ToggleAnimationListener;
import app.support.core.location.LocationService;
import app.overlay2.AppPreferences;
import app.overlay2.DismissDialogListener;
import app.overlay2.PerfTimer;
import app.overlay2.PreviewSize;
import app.overlay2.ProcessingStep;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.PeakData;
import app.peaks.engine.model.PeakResult;
import app.peaks.engine.model.SensorReading;
import app.peaks.engine.model.SourceType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import mbanje.kurt.fabbutton.FabButton;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Receives callbacks from the sensor source (readings and frames), CaptureManager, CameraPreview
 * (start failure, rotation), ImageCapture (shutter, errors, save and permission requests),
 * LocationTracker and the calibration fragment. Each callback either updates the views directly or
 * goes through uiHandler, whose static reference lets other classes post to the current instance.
 */
public class MainActivity extends AppCompatActivity implements FrameSource.Listener, CaptureManager.CaptureListener, CameraPreview.Listener, ImageCapture.Callback, LocationTracker.Listener, CalibrationFragment.CalibrationListener, ImageCapture.SaveListener {
    /**
     * Static so it outlives the activity. onCreate may replace it from the intent extra or from
     * WelbeTia.lastLocation, and MainHandler message 0 uses it without going through an activity.
     */
    public static LocationTracker locationTracker;
    /**
     * Set by the static initializer below; onCreate finishes the activity at once when it is
     * false.
     */
    public static boolean openCvLoaded = true;
    static {
        // Both native libraries load when the class is first initialized, before OpenCV; a missing
        // library makes loadLibrary throw and the class cannot be used.
        System.loadLibrary("welbetia_dnn");
        System.loadLibrary("welbetia_render");

        // A failed OpenCV start is reported to Crashlytics instead of thrown, so the activity can
        // still be created and then exit with a message.
        if (!OpenCVLoader.initDebug()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("OpenCV not properly initialized"));
            openCvLoaded = false;
        } else {
            openCvLoaded = true;
        }
    }

    /**
     * Hidden in onCreate and revealed by MainHandler message 3 once the module has updated, so no
     * controls show before a panorama exists.
     */
    public FrameLayout contentLayout;
    /**
     * Progress button in the main layout shown while the content is hidden; onProgressCompleted
     * ends its animation before the reveal.
     */
    public FabButton fabButton;
    /**
     * Built once in onCreate; the two compass buttons keep its mode radio buttons in step with the
     * chosen source mode.
     */
    public Dialog configDialog;
    public Button sequenceButton, captureButton, morePage1Button, morePage2Button, morePage3Button, magicCompassButton, compassButton,
            moreButton, dynamicSettingsButton, settingsButton, skylineButton, renderButton, alignmentButton;
    public ImageView skylineOverlay, alignmentOverlay;
    public CameraPreview cameraPreview;
    public View messageContainer;
    public TextView messageCaption;
    public ProgressBar messageProgressBar;
    public CompassOverlayView compassOverlay;
    /**
     * Each dialog is created lazily and kept for reuse; onSensorReading holds back the no-peaks
     * toast while any of them is showing.
     */
    public AlertDialog progressDialog, errorDialog, noPeaksDialog, settingsDialog;
    /**
     * Static, so the module updater and the static helpers below can post to it; each onCreate
     * replaces it with a handler bound to the new instance.
     */
    public static MainHandler uiHandler;
    /**
     * previewActive gates redraw messages and toasts in onSensorReading; resumeFromRecording is
     * set by onPause during recording and consumed by the next onResume.
     */
    public boolean resumeFromRecording, recordingActive, previewActive = false;
    /**
     * Kept so each new no-peaks toast cancels the last one and so pausing or stopping the preview
     * can hide it.
     */
    public Toast toast = null;

    public Animation popOutAnimation, popInAnimation;
    // Shown by StartAnimationTask while the location service waits for a fix.
    public View animatedView;
    public Animation animation;
    /**
     * Shared by every instance through a static final reference.
     */
    public static final AppState appState = new AppState();
    public RecordingState.State recordingState;
    /**
     * Holds a save task while the storage permission request is open; onResume returns early while
     * it is set.
     */
    public ImageCapture.SaveTask pendingSaveTask;
    public final CaptureManager captureManager = CaptureManager.INSTANCE;
    public final ImageCapture imageCapture = ImageCapture.INSTANCE;
    /**
     * System.nanoTime stamp of the last no-peaks toast, used to limit those toasts to one per
     * second.
     */
    public long lastNoPeaksToast = 0;

    private PerfTimer srps = new PerfTimer("SRPS");
    private PerfTimer fps_total = new PerfTimer("FPS");
    private PerfTimer dps_render = new PerfTimer("DPS");

    /**
     * Wraps the base context with ViewPump so inflated views pass through its interceptors, then
     * installs MultiDex so classes in secondary dex files can load on older platforms.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
        MultiDex.install(this);
    }

    /**
     * Static nested handler holding the activity weakly, so pending or delayed messages do not
     * keep a finished activity in memory; once the activity has been collected every message is
     * dropped.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Codes: 0 retries the location, 1 and 2 clear the view, 3 reports an updated module,
            // 5 a processing exception, 100 to 104 show errors, 200 to 203 drive frame metadata
            // saving, and the MSG_ constants run the draw, overlay and clear-compass actions.
            switch (msg.what) {
                case 0:
                    // Only the static tracker is used here, not the activity.
                    MainActivity.locationTracker.retryLastLocation();
                    break;
                // Frames stop and peaks clear before the progress message shows. The branch goes
                // by the connection state's ordinal: the first shows the download step, the second
                // the render step, any other shows nothing, so reordering that enum changes the
                // message.
                case 1:
                    activity.clearPreviewCallback();
                    activity.clearPeaks();
                    switch (WelbeTia.networkStrategy.getConnectionState().ordinal()) {
                        case 0: {
                            activity.showMessage(ProcessingStep.DOWNLOAD, null);
                            break;
                        }
                        case 1: {
                            activity.showMessage(ProcessingStep.RENDER, null);
                            break;
                        }
                    }
                    break;
                case 2:
                    // Same clearing as message 1, without a progress message.
                    activity.clearPreviewCallback();
                    activity.clearPeaks();
                    break;
                case 3:
                    // Module updated: reveal the content once the progress animation is done
                    if (activity.contentLayout.getVisibility() != View.VISIBLE) {
                        // If the fab button throws, the content is revealed at once instead of
                        // after the 500 ms pause.
                        try {
                            activity.fabButton.onProgressCompleted();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.contentLayout.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        } catch (Exception e) {
                            activity.contentLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    FirebaseCrashlytics.getInstance().log("MODULE UPDATED");

                    // The preview restarts only when recording is READY; while recording or
                    // saving, the camera is left as it is.
                    if (WelbeTia.storageStrategy.state.equals(RecordingState.State.READY)) {
                        CameraPreview preview = activity.cameraPreview;
                        try {
                            // The raw camera preview is started first and a failure is logged
                            // together with whether a preview display was set;
                            // CameraPreview.startPreview then runs regardless.
                            if (preview.camera != null) {
                                preview.camera.startPreview();
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            preview.crashlytics.log("on CameraPreview.startPreview. setPreviewDisplay invoked? " + preview.previewDisplaySet);
                            preview.crashlytics.recordException(e);
                        }
                        activity.cameraPreview.startPreview();
                        // An error dialog left from an earlier failure is closed once the preview
                        // restarts.
                        if (activity.errorDialog != null && activity.errorDialog.isShowing()) {
                            activity.errorDialog.dismiss();
                        }
                    }
                    // The first argument is the page count. With 0 or 1 pages all four
                    // buttons are hidden, with 2 the page buttons appear but moreButton stays
                    // hidden, and with 3 or more all four show.
                    MainActivity.setMoreButtonsVisibility(WelbeTia.networkStrategy.getGenerator().panorama.peaks.size(), activity.moreButton, activity.morePage1Button, activity.morePage2Button, activity.morePage3Button);
                    MainActivity.enableMoreButtons(activity.morePage1Button, activity.morePage2Button, activity.morePage3Button);
                    // missing is false because a result exists; message 104 passes true when no
                    // peaks were found.
                    MainActivity.startResultSave(activity, false);
                    // The new peak data is converted to the current unit system so labels match
                    // the user setting.
                    WelbeTia.unitSystem.applyPeaks(WelbeTia.networkStrategy.getGenerator().panorama.peakData);
                    break;
                case MainActivity.MSG_DRAW:
                    // Only redraws; onSensorReading and the preview-resume paths post this each
                    // time new peaks are set.
                    activity.compassOverlay.invalidate();
                    break;
                case 5:
                    // Processing errors from onSensorReading arrive here; the module is reloaded
                    // after the toast.
                    Toast.makeText(activity, "Exception during processing", Toast.LENGTH_LONG).show();
                    WelbeTia.networkStrategy.reloadModule(false);
                    break;
                // Codes 100, 102 and 103 hide the message bar and show the shared error dialog
                // with a network message.
                case 100:
                    activity.messageContainer.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.network_required);
                    break;
                case 101:
                    activity.messageContainer.setVisibility(View.GONE);
                    // The render recovery message depends on the cause, checked in order: external
                    // storage missing, then a storage move in progress, else the generic text.
                    if(StorageFiles.StorageOption.EXTERNAL_STORAGE_MISSING.equals(StorageFiles.getStorageOption(activity))) {
                        MainActivity.showErrorDialog(activity, R.string.not_possible_to_recover_render_SD_missing);
                    } else if(MoveAreasService.moveInProgress) {
                        MainActivity.showErrorDialog(activity, R.string.not_possible_to_recover_render_changing_storage);
                    } else {
                        MainActivity.showErrorDialog(activity, R.string.not_possible_to_recover_render);
                    }
                    break;
                case 102:
                    activity.messageContainer.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.network_timeout);
                    break;
                case 103:
                    activity.messageContainer.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.network_server_err);
                    break;
                case 104:
                    activity.messageContainer.setVisibility(View.GONE);
                    // No peaks: the progress dialog gives way to a dialog whose button returns to
                    // the landing screen, and the empty result is still saved with missing set to
                    // true.
                    activity.dismissProgressDialog();
                    activity.noPeaksDialog = AreaUtils.showNoPeaksDialog(activity, view -> activity.onLandingButtonClicked(view), activity.noPeaksDialog, R.string.peaks_no);
                    FirebaseCrashlytics.getInstance().log("no peaks in current location");
                    MainActivity.startResultSave(activity, true);
                    break;
                case 200:
                    // Debounce: each 200 cancels the pending 201 and schedules a new one, so
                    // metadata is saved 2500 ms after the last 200. Example: 200 at 0 ms and again
                    // at 1000 ms give a single save at 3500 ms.
                    removeMessages(201);
                    sendEmptyMessageDelayed(201, 2500);
                    break;
                case 201:
                    // The saver runs on CaptureManager's metadata handler, not on this handler.
                    CaptureManager.metadataHandler.post(new MetadataSaver(activity.captureManager));
                    break;
                case 202:
                    // Save finished: the message bar hides and the sequence button returns, then
                    // recording goes back to READY so showReadyPreview can restart the live view.
                    activity.onSaveComplete();
                    WelbeTia.storageStrategy.setState(RecordingState.State.READY);
                    activity.showReadyPreview();
                    break;
                case 203:
                    // The details could not be written: the same end as 202, with an error.
                    Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    activity.messageContainer.setVisibility(View.INVISIBLE);
                    activity.sequenceButton.setEnabled(true);
                    WelbeTia.storageStrategy.setState(RecordingState.State.READY);
                    activity.showReadyPreview();
                    break;
                case MainActivity.MSG_SKYLINE_OVERLAY:
                    MainActivity.showSkylineImage(activity);
                    // Redraws the skyline every 500 ms until setCaptureButtons or the skyline
                    // button removes the pending message.
                    sendEmptyMessageDelayed(MainActivity.MSG_SKYLINE_OVERLAY, 500);
                    break;
                case MainActivity.MSG_ALIGNMENT_OVERLAY:
                    MainActivity.showAlignmentImage(activity);
                    // Same 500 ms self-rescheduling loop for the alignment overlay. It also asks the
                    // generator for the next alignment picture on every tick.
                    sendEmptyMessageDelayed(MainActivity.MSG_ALIGNMENT_OVERLAY, 500);
                    WelbeTia.networkStrategy.getGenerator().alignmentEnabled = true;
                    break;
                // Code 333 is consumed without action, so it never reaches the base handler.
                case 333:
                    break;
                case MainActivity.MSG_CLEAR_COMPASS:
                    // Clears the drawn peaks and the generator's state, then re-enables the page
                    // buttons for the generator's current stage.
                    activity.compassOverlay.clearPeaksAndCache();
                    if(WelbeTia.networkStrategy.getGenerator() != null) {
                        WelbeTia.networkStrategy.getGenerator().clear();
                    }
                    enableMoreButtons(activity.morePage1Button, activity.morePage2Button, activity.morePage3Button);
                    break;
                default:
                    // Codes not listed go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Restarts the live view once recording is READY. A pending compass calibration opens the
     * calibration fragment instead; the tag lookup stops a second copy being added, and
     * onCalibrationReady calls back here when done. Otherwise the overlay shows, drawing starts,
     * and an open progress dialog completes its animation and closes after 1000 ms.
     */
    public void showReadyPreview() {
        if (WelbeTia.storageStrategy.state.equals(RecordingState.State.READY)) {
            // An unreliable compass is calibrated first; onCalibrationReady comes back here.
            if (WelbeTia.sensorStrategy.calibrationPending) {
                if (getSupportFragmentManager().findFragmentByTag("CalibrationFragment") == null) {
                    CalibrationFragment calibrationFragment = new CalibrationFragment();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("calType", false);
                    calibrationFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, calibrationFragment, "CalibrationFragment").commit();
                }
                return;
            }
            compassOverlay.setVisibility(View.VISIBLE);
            previewActive = true;
            uiHandler.sendEmptyMessage(MSG_DRAW);
            cameraPreview.startPreview();
            if (progressDialog != null) {
                FabButton fabButton = progressDialog.findViewById(R.id.fab_btn);
                if(fabButton != null) {
                    fabButton.onProgressCompleted();
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                }, 1000);
            }
            // Enable capture buttons if module is UPDATED
            if(WelbeTia.networkStrategy.state.equals(ModuleUpdater.UpdateState.UPDATED)) {
                setCaptureButtons(true);
            }
        }
    }

    /**
     * Hides the overlay and stops drawing without touching the camera callback; disabling the
     * capture buttons also turns off any active skyline or alignment overlay.
     */
    public void resetCapture() {
        compassOverlay.setVisibility(View.GONE);
        previewActive = false;
        uiHandler.removeMessages(MSG_DRAW);
        if (toast != null) {
            toast.cancel();
        }
        setCaptureButtons(false);
    }

    /**
     * Dismisses only a dialog that exists, is showing, and belongs to an activity that is not
     * finishing; otherwise nothing happens.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing() && !isFinishing())
                progressDialog.dismiss();
        }
    }

    /**
     * The save toast is skipped while resumeFromRecording is set, because onResume calls this
     * itself after a paused recording.
     */
    public void onSaveComplete() {
        messageContainer.setVisibility(View.INVISIBLE);
        sequenceButton.setEnabled(true);
        if (!resumeFromRecording) {
            Toast.makeText(this, R.string.toast_save_complete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The toast uses the application context because the activity finishes right after; services
     * shut down first so their callbacks stop reaching it.
     */
    @Override
    public void onCameraStartFailed() {
        Toast.makeText(WelbeTia.appContext, R.string.error_starting_camera, Toast.LENGTH_SHORT).show();
        shutdownServices();
        finish();
    }

    @Override
    public void onSurfaceRotated() {
        CameraPreview preview = cameraPreview;
        int rotation = WelbeTia.sensorStrategy.rotation;
        int degrees = 0;
        // Rotation values other than the three listed count as 0 degrees.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera camera = preview.camera;
        if (camera != null) {
            // The display rotation is subtracted from the camera sensor orientation; adding 360
            // before the modulo keeps the result within 0 to 359. Example: sensor 90 with
            // ROTATION_270 gives (90 - 270 + 360) % 360 = 180; sensor 90 with ROTATION_0 gives 90.
            int orientation = (preview.cameraInfo.orientation - degrees + 360) % 360;
            try {
                // The same angle sets the on-screen orientation and the rotation written into
                // captured pictures, and is kept in displayOrientation; a failure logs the
                // flattened parameters instead of crashing.
                camera.setDisplayOrientation(orientation);
                preview.parameters.setRotation(orientation);
                preview.camera.setParameters(preview.parameters);
                preview.displayOrientation = orientation;
            } catch (RuntimeException e) {
                preview.crashlytics.log(preview.parameters.flatten());
                preview.crashlytics.log("camera.setDisplayOrientation(" + orientation + ") cameraParams.setRotation(" + orientation + ")");
                preview.crashlytics.log("surfaceRotated");
                preview.crashlytics.recordException(e);
            }
        }
    }

    /**
     * Unlike resetCapture, stops camera frame delivery but leaves the overlay and buttons as they
     * are.
     */
    public void stopCapturePreview() {
        clearPreviewCallback();
        previewActive = false;
        uiHandler.removeMessages(MSG_DRAW);
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Counterpart of stopCapturePreview: restarts the camera preview and resumes redraws.
     */
    public void resumePreview() {
        cameraPreview.startPreview();
        previewActive = true;
        uiHandler.sendEmptyMessage(MSG_DRAW);
    }

    /**
     * Stops what the activity started: sensors, location, frame callbacks, every queued handler
     * message and runnable, and the module updater, which loses its handler reference before
     * reset. Clearing WelbeTia.lastLocation means the next onCreate needs a location from the
     * intent or the tracker.
     */
    public void shutdownServices() {
        progressDialog = null;
        FrameSource sensorSource = WelbeTia.sensorStrategy;
        sensorSource.sensorManager.unregisterListener(sensorSource);
        LocationService.getInstance().stop();
        clearPreviewCallback();

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        ModuleUpdater moduleUpdater = WelbeTia.networkStrategy;
        moduleUpdater.handler = null;
        try {
            moduleUpdater.currentScene = null;
            moduleUpdater.reset();
        } catch (InterruptedException e) {
            e.getMessage();
        }

        WelbeTia.lastLocation = null;
    }


    /**
     * Does nothing when the preview or its camera is null; otherwise stops per-frame callbacks.
     */
    public void clearPreviewCallback() {
        if (cameraPreview != null) {
            Camera camera = cameraPreview.camera;
            if (camera != null) {
                camera.setPreviewCallback(null);
            }
        }
    }

    /**
     * Empties the overlay's peak list in place, then hides the overlay and disables capture
     * through resetCapture.
     */
    public void clearPeaks() {
        compassOverlay.getPeaks().clear();
        resetCapture();
    }

    /**
     * Handles the result of the request to location settings
     */

    @Override
    public void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onStatus passes to startResolutionForResult.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        // All required changes were successfully made
                        LocationService locationService = LocationService.getInstance();
                        // The service's stored request is submitted again now that the location
                        // settings allow it.
                        locationService.requestLocationUpdates(locationService.locationRequest);
                        LocationService.getInstance().resolvingSettings = false;
                        break;
                    case RESULT_CANCELED:
                        // The user has not made the required location changes
                        LocationService.getInstance().resolvingSettings = false;
                        // The screen closes and a toast says GPS is required.
                        finish();
                        Toast.makeText(this, R.string.gps_required, Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    /**
     * Toggles on the overlay's visibility: GONE turns it on and starts the 500 ms refresh loop,
     * anything else turns it off and stops the loop.
     */
    public void onAlignmentButtonClicked(View v) {
        if(this.alignmentOverlay.getVisibility() == View.GONE) {
            this.alignmentButton.setActivated(true);
            this.alignmentOverlay.setVisibility(View.VISIBLE);
            WelbeTia.networkStrategy.getGenerator().alignmentEnabled = true;
            uiHandler.sendEmptyMessage(MSG_ALIGNMENT_OVERLAY);
            Toast.makeText(this, R.string.toast_alignment_overlay, Toast.LENGTH_SHORT).show();
        } else {
            this.alignmentButton.setActivated(false);
            this.alignmentOverlay.setVisibility(View.GONE);
            uiHandler.removeMessages(MSG_ALIGNMENT_OVERLAY);
        }
    }

    @Override
    public void onBackPressed() {
        FirebaseCrashlytics.getInstance().log("onBackPressed");
        // Services stop before the landing screen starts; with CLEAR_TOP an existing landing
        // activity in the task is reused and the activities above it are removed.
        shutdownServices();

        // start landing Activity
        Intent intent = new Intent(this, LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Same capture path as the volume keys.
     */
    public void onCaptureButtonClicked(View v) {
        triggerAutofocusCapture();
    }

    public void onClickMorePeaks(View v) {
        // The clear runs through the handler on the UI thread, after any messages already queued.
        uiHandler.sendEmptyMessage(MSG_CLEAR_COMPASS);
        WelbeTia.analytics.logEvent("more_peaks", new Bundle());
    }

    /**
     * Switches to the mode AreaUtils maps to 3, shows the button for switching back, stores the
     * mode index globally, rebuilds the module for that mode, and checks the matching radio button
     * in the config dialog when one exists.
     */
    public void onCompassButtonClicked(View v) {
        magicCompassButton.setVisibility(View.VISIBLE);
        compassButton.setVisibility(View.INVISIBLE);
        SourceType.Mode mode = AreaUtils.getSourceMode(3);
        int modeIndex = WelbeTia.sourceModeIndex = AreaUtils.getModeIndex(mode);
        setSourceMode(mode);
        RadioButton radioButton = configDialog.findViewById(AreaUtils.getModeRadioId(modeIndex));
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    public void onConfigButtonClick(View v) {
        configDialog.show();
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing
     * the activity's previous state, if that state was captured.
     * Always followed by onStart().
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Location order: the intent extra replaces the static tracker, so a tracker passed by the
        // caller wins over one left by an earlier instance.
        super.onCreate(savedInstanceState);

        // Location source order: the intent extra, then the static tracker, then
        // WelbeTia.lastLocation. If none yields a location the activity finishes.
        if(getIntent().hasExtra("welbetia.com.ar.LOCATION")) {
            locationTracker = (LocationTracker) getIntent().getSerializableExtra("welbetia.com.ar.LOCATION");
            FirebaseCrashlytics.getInstance().log("getIntent().hasExtra(LOCATION");
        }

        // If we don't have a location tracking policy or a last location, show error
        if (locationTracker == null || LocationTracker.location == null) {
            FirebaseCrashlytics.getInstance().log("locationPolicy == null || UpdateBetterLocationPolicy.currentLocation == null");
            if(WelbeTia.lastLocation != null) {
                FirebaseCrashlytics.getInstance().log("WelbeTia.location != null");
                // Use last location for init location
                locationTracker = new LocationTracker(WelbeTia.lastLocation);
            } else {
                FirebaseCrashlytics.getInstance().log("WelbeTia.location == null");
                Toast.makeText(getApplicationContext(), R.string.issue_recovering_location, Toast.LENGTH_SHORT).show();
                // With no location at all the activity closes before any view or service is set
                // up.
                finish();
                return;
            }
        }


        // All setup sits in the else branch, so with OpenCV missing the activity only shows the
        // message and finishes.
        if(!openCvLoaded) {
            Toast.makeText(getApplicationContext(), R.string.opencv_not_initialized, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The screen stays on while this activity is in front.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // LocationTracker
            LocationTracker tracker = locationTracker;
            // The tracker reports here and the location service reports to the tracker; a start
            // the tracker marked as pending is performed now, once.
            LocationTracker.listener = this;
            LocationService.callback = tracker;
            if (tracker.pendingStart) {
                LocationService.getInstance().start();
                tracker.pendingStart = false;
            }
            FirebaseCrashlytics.getInstance().log("locationPolicy.setLocationHolderListener(this);");
            LocationService.getInstance().init();
            FirebaseCrashlytics.getInstance().log("locationPolicy.init();");

            // Display size in pixels
            Display display = getWindowManager().getDefaultDisplay();
            WelbeTia.displaySize = PreviewSize.fromDisplay(display);
            // Largest screen dimension in inches
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            PreviewSize srcSize = PreviewSize.fromDisplay(display);
            // Physical size is pixels over dots per inch on each axis, the larger kept. Example:
            // 1080 x 2340 px at 400 dpi on both axes gives max(2.7, 5.85) = 5.85 inches.
            WelbeTia.screenSizeInches = Math.max(srcSize.width/outMetrics.xdpi, srcSize.height/outMetrics.ydpi);

            setContentView(R.layout.activity_main);

            // FabButton wrapped in content frame
            contentLayout = findViewById(R.id.main_activity_content_layout);
            contentLayout.setVisibility(View.INVISIBLE);
            fabButton = findViewById(R.id.fab_btn_progress);
            fabButton.setIcon(R.drawable.ic_save_white_48px, R.drawable.ic_delete_save_white_24px);
            // The progress animation runs until MainHandler message 3 completes it.
            fabButton.showProgress(true);

            // Debug mode makes the left sidebar and the sequence button visible.
            if (WelbeTia.debugMode) {
                findViewById(R.id.left_sidebar).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_sequence).setVisibility(View.VISIBLE);
            }

            messageContainer = findViewById(R.id.msg_container);
            messageCaption = findViewById(R.id.msg_caption);
            messageProgressBar = findViewById(R.id.msg_progress_bar);

            sequenceButton = findViewById(R.id.btn_sequence);
            captureButton = findViewById(R.id.btn_capture);
            moreButton = findViewById(R.id.btn_more_peaks);
            dynamicSettingsButton = findViewById(R.id.btn_dynamic_settings);
            morePage1Button = findViewById(R.id.more_peaks_page_1);
            morePage2Button = findViewById(R.id.more_peaks_page_2);
            morePage3Button = findViewById(R.id.more_peaks_page_3);
            magicCompassButton = findViewById(R.id.btn_magic_compass);
            compassButton = findViewById(R.id.btn_compass);
            // Show the button for switching to the other source mode
            if (WelbeTia.sourceModeIndex == 0) {
                compassButton.setVisibility(View.VISIBLE);
                magicCompassButton.setVisibility(View.INVISIBLE);
            } else {
                magicCompassButton.setVisibility(View.VISIBLE);
                compassButton.setVisibility(View.INVISIBLE);
            }

            // The page buttons stay hidden until message 3 sets their visibility from the
            // panorama.
            moreButton.setVisibility(View.INVISIBLE);
            morePage1Button.setVisibility(View.INVISIBLE);
            morePage2Button.setVisibility(View.INVISIBLE);
            morePage3Button.setVisibility(View.INVISIBLE);

            settingsButton = findViewById(R.id.btn_settings);
            skylineButton = findViewById(R.id.btn_skyline);
            skylineOverlay = findViewById(R.id.skyline_overlay);
            alignmentOverlay = findViewById(R.id.img_alignment);
            // Because of this placeholder, the first showSkylineImage tick always finds a bitmap to
            // recycle.
            skylineOverlay.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));//setting null or empty buffer crashes
            renderButton = findViewById(R.id.btn_render);
            alignmentButton = findViewById(R.id.btn_alignment);
            // FrameLayout holding the camera preview and compass overlay
            FrameLayout previewFrameLayout = findViewById(R.id.camera_preview);

            // Init listeners and drawer for the peaks on the screen
            uiHandler = new MainHandler(this);
            // Bind the handler to the module updater
            WelbeTia.networkStrategy.handler = uiHandler;

            // Register for sensor readings
            FrameSource sensorSource = WelbeTia.sensorStrategy;
            // The listener is set before register so the first reading already has a target.
            sensorSource.listener = this;
            sensorSource.register(this);

            FirebaseCrashlytics.getInstance().log("before locationPolicy.resume();");
            // Resumed after the handler and sensors are wired, since a location fix can start a
            // module update that posts to uiHandler.
            locationTracker.resume();
            FirebaseCrashlytics.getInstance().log("after locationPolicy.resume();");

            // Overlay compass and preview layouts
            compassOverlay = new CompassOverlayView(this, true);

            // Camera view and preview
            cameraPreview = new CameraPreview(this);
            try {
                PreviewSize displaySize = WelbeTia.displaySize;

                // displaySize is the same object as WelbeTia.displaySize, so this swap changes the
                // shared value in place. The later PreviewSize.fit call and the camera
                // configuration therefore both see landscape order, with width >= height. Example:
                // 1080x2340 becomes 2340x1080.
                if(displaySize.height > displaySize.width) {
                    // Switch width and preview_height
                    int temp = displaySize.width;
                    displaySize.width = displaySize.height;
                    displaySize.height = temp;
                }
                // configure runs on the landscape size; any exception is treated as a camera start
                // failure.
                cameraPreview.configure(displaySize);
            } catch (Exception e) {
                // Camera failed to start
                onCameraStartFailed();
            }
            // Fill the frameLayout with preview and overlay
            if (WelbeTia.previewSize != null && previewFrameLayout != null) {
                // Set the camera preview size, layout and add it to the main layout
                WelbeTia.fittedPreviewSize = PreviewSize.fit(WelbeTia.displaySize, WelbeTia.previewSize);
                // One LayoutParams object, sized to the fitted preview and centered, is given to
                // the preview frame and both overlay images, so all three cover the same
                // rectangle.
                FrameLayout.LayoutParams cameraLP = (FrameLayout.LayoutParams) previewFrameLayout.getLayoutParams();
                PreviewSize previewSize = WelbeTia.fittedPreviewSize;
                cameraLP.width = previewSize.width;
                cameraLP.height = previewSize.height;
                cameraLP.gravity = Gravity.CENTER;
                previewFrameLayout.setLayoutParams(cameraLP);
                skylineOverlay.setLayoutParams(cameraLP);
                alignmentOverlay.setLayoutParams(cameraLP);

                // Camera surface view
                previewFrameLayout.addView(cameraPreview);

                // Overlay view
                compassOverlay.setVisibility(View.GONE);
                previewFrameLayout.addView(compassOverlay);

                // Ratios from peak coordinates in WelbeTia.previewSize to the laid-out preview. Example:
                // a 1920-px-wide preview over a 1280-wide unit frame gives a horizontal ratio of
                // 1.5. onShutter copies these ratios into ImageCapture so saved labels use the
                // same mapping.
                compassOverlay.setDrawerPreviewHorizontalRatio((float) previewSize.width / WelbeTia.previewSize.width);
                compassOverlay.setDrawerPreviewVerticalRatio((float) previewSize.height / WelbeTia.previewSize.height);

            } else {
                // Camera failed to start
                onCameraStartFailed();
            }

            // Init the config dialog
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_config_menu);

            // Populate the 'configDialog' view with the current configuration parameters
            final SeekBar zoomBar = dialog.findViewById(R.id.peaks_proximity_th_seekbar);
            final TextView zoomValue = dialog.findViewById(R.id.peaks_proximity_th_seekbar_value);
            // Each seek bar gets a listener paired with its value label; SettingsApplyListener
            // later receives those labels and the radio groups when confirm is pressed.
            zoomBar.setOnSeekBarChangeListener(new ScaledSeekBarListener(this, zoomValue));

            final SeekBar renderBar = dialog.findViewById(R.id.gm_alignments_seekbar);
            final TextView renderValue = dialog.findViewById(R.id.gm_alignments_seekbar_value);

            renderBar.setOnSeekBarChangeListener(new SeekBarLabelListener(this, renderValue));

            final RadioGroup modeRadioButtons = dialog.findViewById(R.id.config_type_group);
            // The radio for the current source mode is found through AreaUtils; if none is found
            // the group is left unchecked.
            RadioButton radioButton = dialog.findViewById(AreaUtils.getModeRadioId(WelbeTia.sourceModeIndex));
            if (radioButton != null) radioButton.setChecked(true);

            RadioGroup releaseVersion = dialog.findViewById(R.id.menu_config_version_group);
            if (WelbeTia.debugMode) {
                ((RadioButton) dialog.findViewById(R.id.item_debug)).setChecked(true);
            } else {
                ((RadioButton) dialog.findViewById(R.id.item_release)).setChecked(true);
            }

            final RadioGroup pixelsRadioGroup = dialog.findViewById(R.id.menu_config_pixels_group);
            // Only exactly 10 pixels per degree checks its radio; any other value shows the 5
            // radio checked.
            if (WelbeTia.pixelsPerDegree == 10) {
                ((RadioButton) dialog.findViewById(R.id.item_pixels_10)).setChecked(true);
            } else {
                ((RadioButton) dialog.findViewById(R.id.item_pixels_5)).setChecked(true);
            }

            // The seek bar counts half steps of the peaks proximity, so progress is peaksProximity / 0.5.
            // Example: a proximity of 2.5 puts the bar at 5.
            zoomBar.setProgress((int) (WelbeTia.peaksProximity / 0.5f));
            zoomValue.setText(String.valueOf(WelbeTia.peaksProximity));
            // The render bar uses the candidate count as its progress directly, with no scaling.
            renderBar.setProgress(WelbeTia.alignmentCandidates);
            renderValue.setText(String.valueOf(WelbeTia.alignmentCandidates));

            // Buttons listeners
            final Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            // Cancel only dismisses; confirm gets every control, so the new settings come from the
            // dialog's current state.
            cancelButton.setOnClickListener(new DialogDismissListener(this, dialog));
            final Button buttonConfirm = dialog.findViewById(R.id.btn_confirm);
            buttonConfirm.setOnClickListener(new SettingsApplyListener(this, modeRadioButtons, zoomValue, renderValue, releaseVersion, pixelsRadioGroup, dialog));

            configDialog = dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys capture on both press and release; if ImageCapture.focusing is still set,
        // the second call starts no new focus, though it still disables the buttons.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                triggerAutofocusCapture();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                triggerAutofocusCapture();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back is handled once, on its release in onKeyUp.
                return true;
            default:
                // Other keys go to the base class, but false is returned whatever it decides.
                super.onKeyDown(keyCode, event);
                return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                triggerAutofocusCapture();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                triggerAutofocusCapture();
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                super.onKeyUp(keyCode, event);
                return false;
        }
    }

    /**
     * Mirror of onCompassButtonClicked for SENSOR mode.
     */
    public void onMagicCompassButtonClicked(View v) {
        compassButton.setVisibility(View.VISIBLE);
        magicCompassButton.setVisibility(View.INVISIBLE);
        SourceType.Mode mode = SourceType.Mode.SENSOR;
        int modeIndex = WelbeTia.sourceModeIndex = AreaUtils.getModeIndex(mode);
        setSourceMode(mode);
        RadioButton radioButton = configDialog.findViewById(AreaUtils.getModeRadioId(modeIndex));
        if (radioButton != null) radioButton.setChecked(true);
    }

    /**
     * Called when the activity will start interacting with the user. At this point your activity
     * is at the top of the activity stack, with user input going to it. Always followed by onPause().
     */
    @Override
    public void onResume() {
        // While a save waits on the storage permission answer, returning here leaves the capture
        // state untouched so onRequestPermissionsResult can still run the task.
        super.onResume();

        // Navigating to/from results panel
        if (pendingSaveTask != null) {
            return;
        }

        // Each resume starts from an empty overlay with every control off; the branches below turn
        // on what the module state allows.
        clearPeaks();
        WelbeTia.sensorStrategy.start();
        sequenceButton.setEnabled(false);
        captureButton.setEnabled(false);
        moreButton.setEnabled(false);
        dynamicSettingsButton.setEnabled(false);
        magicCompassButton.setEnabled(false);
        compassButton.setEnabled(false);
        morePage1Button.setEnabled(false);
        morePage2Button.setEnabled(false);
        morePage3Button.setEnabled(false);

        // Init location holder
        LocationTracker tracker = locationTracker;
        // Same pending-start handling as in onCreate.
        LocationTracker.listener = this;
        if(tracker.pendingStart) {
            LocationService.getInstance().start();
            tracker.pendingStart = false;
        }

        // While a save is running the camera and buttons stay off; the save's own completion
        // restores them.
        boolean savingInProgress = WelbeTia.storageStrategy.state.equals(RecordingState.State.SAVING);
        if (!savingInProgress) {
            ModuleUpdater.UpdateState updateState = WelbeTia.networkStrategy.state;
            // No module yet: recording is marked unavailable, and an initialized module also needs
            // the tracker resumed so a location can start the update.
            if (updateState.equals(ModuleUpdater.UpdateState.NULL) || updateState.equals(ModuleUpdater.UpdateState.INITIALIZED)) {
                WelbeTia.storageStrategy.setState(RecordingState.State.UNAVAILABLE);
                if(updateState.equals(ModuleUpdater.UpdateState.INITIALIZED)) {
                    locationTracker.resume();
                }
            } else if (updateState.equals(ModuleUpdater.UpdateState.DOWNLOADING) || updateState.equals(ModuleUpdater.UpdateState.UPDATING)) {
                // Async download module in progress
                switch (WelbeTia.networkStrategy.getConnectionState().ordinal()) {
                    case 0: {
                        showMessage(ProcessingStep.DOWNLOAD, null);
                        break;
                    }
                    case 1: {
                        showMessage(ProcessingStep.RENDER, null);
                        break;
                    }
                }
                // The sequence button is usable while the module downloads.
                sequenceButton.setEnabled(true);
            } else {
                // Start/Resume camera preview
                FrameSource sensorSource = WelbeTia.sensorStrategy;
                // The sensor listener is unregistered before start, so the restart begins from no
                // registration.
                sensorSource.sensorManager.unregisterListener(sensorSource);
                sensorSource.start();
                locationTracker.resume();
                previewActive = true;
                uiHandler.sendEmptyMessage(MSG_DRAW);
                cameraPreview.startPreview();
                sequenceButton.setEnabled(true);
                setCaptureButtons(true);
            }
        }
        // A recording cut off by onPause is closed as a save: onSaveComplete runs while the flag
        // is still set, so its toast is skipped, then the record image returns and the flag
        // clears.
        if (resumeFromRecording) {
            onSaveComplete();
            sequenceButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_sequence_rec));
            resumeFromRecording = false;
        }
        // Re-enables processing in onSensorReading, which onPause turned off.
        WelbeTia.useDefaultSettings = false;
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so the camera created there is handed to ImageCapture, which also
        // becomes its error callback; the static callback fields point at this instance.
        captureManager.listener = this;
        Camera camera = cameraPreview.getCamera();
        ImageCapture.callback = this;
        ImageCapture.saveListener = this;
        camera.setErrorCallback(imageCapture);
        imageCapture.setCamera(camera);

        // Pop-in uses ToggleAnimationListener and pop-out uses RecordingAnimationListener;
        // onSequenceButtonClicked starts the pop-in.
        Animation.AnimationListener buttonAnimationListener = new ToggleAnimationListener(this);
        Animation.AnimationListener animationListener = new RecordingAnimationListener(this);
        popInAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_pop_in);
        popInAnimation.setAnimationListener(buttonAnimationListener);
        popOutAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_pop_out);
        popOutAnimation.setAnimationListener(animationListener);
    }

    public void onRenderButtonClicked(View v) {
        try {
            // The render file index is the panorama stage plus one. Example: stage 0 opens
            // labeledRender1.jpg in the labeled renders folder.
            File labeled = new File(StorageFiles.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender" + (WelbeTia.networkStrategy.getGenerator().panorama.stage + 1) + ".jpg");
            Uri uri;
            // From API 24 a content URI from the app's FileProvider, with the package name plus
            // ".provider" as authority, is opened with a read grant; older versions get a plain
            // file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", labeled);
            } else {
                uri = Uri.fromFile(labeled);
            }
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no generator or no app to view images, is logged and answered
            // with a toast.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.toast_no_labeled_render, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Stops at the first denied permission. For request 2 the pending save runs with false. If
        // the system would show no rationale, a dialog offers the app settings; otherwise a toast
        // asks for the permission.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (2 == requestCode) {
                    if (pendingSaveTask != null) {
                        pendingSaveTask.execute(false);
                    }
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.rationale_title_denial));
                    builder.setMessage(getString(R.string.rationale_denial));
                    builder.setPositiveButton(getString(R.string.generic_yes), new SettingsIntentListener(this));
                    builder.show();
                } else {
                    Toast.makeText(this, R.string.permission_needed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // All granted: request 1 retries the sequence button, request 2 runs the pending save with
        // true. An empty result array skips the loop and reaches this switch as well.
        switch (requestCode) {
            case 1:
                onSequenceButtonClicked(null);
                break;
            case 2:
                if (pendingSaveTask != null) {
                    pendingSaveTask.execute(true);
                }
        }
    }

    /**
     * The storage request uses code 1, so a grant re-enters this method through
     * onRequestPermissionsResult.
     */
    public void onSequenceButtonClicked(View v) {
        // recordingActive is set only if recording is already under way when the animation starts.
        Runnable startAnimation = new Runnable() {
            @Override
            public void run() {
                if (WelbeTia.storageStrategy.state == RecordingState.State.RECORDING) {
                    recordingActive = true;
                }
                sequenceButton.startAnimation(popInAnimation);
            }
        };
        // we already have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            startAnimation.run();
        } else {
            // we need to ask permission to write to external storage
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /*
    Settings
     */

    public void onSettingsButtonClicked(View v) {
        // A new dialog is built on each click, with each radio pair set from the stored
        // preferences; the save listener compares against these starting values.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
        builder.setView(R.layout.main_activity_settings_dialog);
        settingsDialog = builder.create();

        AreaUtils.showDialog(settingsDialog);

        // Units switch
        boolean peaksAreNotMetric = AppPreferences.isMetricsOption(getApplicationContext());
        // A true isMetricsOption checks the feet/miles radio and unchecks meter/km.
        RadioButton feetRadioButton = settingsDialog.findViewById(R.id.feet_miles);
        RadioButton meterRadioButton = settingsDialog.findViewById(R.id.meter_km);
        if (feetRadioButton != null) {
            feetRadioButton.setChecked(peaksAreNotMetric);
        }
        if (meterRadioButton != null) {
            meterRadioButton.setChecked(!peaksAreNotMetric);
        }

        // Priority switch
        boolean peaksInHeight = AppPreferences.isPeaksDistanceOverAltitude(getApplicationContext());
        RadioButton heightRadioButton = settingsDialog.findViewById(R.id.height);
        if (heightRadioButton != null) {
            heightRadioButton.setChecked(peaksInHeight);
        }
        RadioButton distRadioButton = settingsDialog.findViewById(R.id.distance);
        if (distRadioButton != null) {
            distRadioButton.setChecked(!peaksInHeight);
        }

        // Label size
        boolean peaksAreNormalSized = "PEAKS_LS_NORMAL".equals(AppPreferences.getLabelSize(getApplicationContext()));
        RadioButton normalRadioButton = settingsDialog.findViewById(R.id.peaks_normal_label);
        if (normalRadioButton != null) {
            normalRadioButton.setChecked(peaksAreNormalSized);
        }
        RadioButton bigRadioButton = settingsDialog.findViewById(R.id.peaks_big_label);
        if (bigRadioButton != null) {
            bigRadioButton.setChecked(!peaksAreNormalSized);
        }

        // Cancel button
        Button buttonCancel = settingsDialog.findViewById(R.id.btn_cancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new DismissDialogListener(settingsDialog));
        }

        // Save button
        Button buttonSave = settingsDialog.findViewById(R.id.btn_save);
        if (buttonSave != null) {
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each preference is written only when its radio differs from the value read
                    // when the dialog opened, so an unchanged dialog writes nothing.
                    settingsDialog.dismiss();
                    // Update the unit system
                    if (feetRadioButton != null) {
                        boolean checked = feetRadioButton.isChecked();
                        if (checked != peaksAreNotMetric) {
                            Context applicationContext = getApplicationContext();
                            boolean metricsChecked = feetRadioButton.isChecked();
                            SharedPreferences.Editor editor = applicationContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
                            // Stores the feet radio's state, switches the unit system and converts
                            // the current peaks again; a conversion failure is logged and the
                            // stored preference stays.
                            editor.putBoolean("metricsEEUUOption", metricsChecked);
                            editor.apply();
                            WelbeTia.setUnitSystem(checked);
                            try {
                                WelbeTia.unitSystem.applyPeaks(WelbeTia.networkStrategy.getGenerator().panorama.peakData);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("issue processing peaks");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    // Update the height/distance priority
                    if (heightRadioButton != null) {
                        boolean checked = heightRadioButton.isChecked();
                        if (peaksInHeight != checked) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
                            // Stores the height radio's state and switches the live distance mode
                            // to match.
                            editor.putBoolean("peaksDistanceOverAltitude", checked);
                            editor.apply();
                            WelbeTia.setDistanceMode(checked);
                        }
                    }
                    // Update the label size
                    if (normalRadioButton != null) {
                        boolean checked = normalRadioButton.isChecked();
                        if (checked != peaksAreNormalSized) {
                            // The stored label size and the live display strategy take the same
                            // constant.
                            if (checked) {
                                AppPreferences.setLabelSize(getApplicationContext(), "PEAKS_LS_NORMAL");
                                WelbeTia.displayStrategy.setLabelSize("PEAKS_LS_NORMAL");
                            } else {
                                AppPreferences.setLabelSize(getApplicationContext(), "PEAKS_LS_BIG");
                                WelbeTia.displayStrategy.setLabelSize("PEAKS_LS_BIG");
                            }
                        }
                    }
                }
            });
        }
    }

    /*
    Skyline functionality
     */

    public void onSkylineBtnClicked(View view) {
        // Same visibility toggle as the alignment button: on starts the 500 ms skyline loop, off
        // stops it; the clicked view carries the activated state.
        if(skylineOverlay.getVisibility() == View.GONE) {
            view.setActivated(true);
            skylineOverlay.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessage(MSG_SKYLINE_OVERLAY);
            Toast.makeText(this, R.string.toast_skyline_overlay, Toast.LENGTH_SHORT).show();
        } else {
            view.setActivated(false);
            skylineOverlay.setVisibility(View.GONE);
            uiHandler.removeMessages(MSG_SKYLINE_OVERLAY);
        }
    }

    @Override
    public void onShutter() {
        FirebaseCrashlytics.getInstance().log("onShutter");
        // Frames, sensors and location pause from the shutter until the save ends, so the saved
        // peaks match the moment of capture.
        showMessage(ProcessingStep.SAVE_CAPTURE, null);
        clearPreviewCallback();
        FrameSource sensorSource = WelbeTia.sensorStrategy;
        sensorSource.sensorManager.unregisterListener(sensorSource);
        LocationService.getInstance().pause();
        previewActive = false;
        uiHandler.removeMessages(MSG_DRAW);
        if (toast != null) {
            toast.cancel();
        }

        // The drawn peaks are appended to ImageCapture's static list along with the preview
        // ratios, so labels on the saved picture use the on-screen positions.
        ImageCapture.peaks.addAll(compassOverlay.getPeaks());
        ImageCapture.horizontalRatio = compassOverlay.getDrawerPreviewHorizontalRatio();
        ImageCapture.verticalRatio = compassOverlay.getDrawerPreviewVerticalRatio();
    }

    /**
     * The buttons disable first, even when a focus is already running.
     */
    public void triggerAutofocusCapture() {
        sequenceButton.setEnabled(false); // disables save image during capture
        setCaptureButtons(false);
        ImageCapture capture = imageCapture;
        CameraPreview preview = cameraPreview;
        // ImageCapture.focusing blocks overlapping requests; this method clears it only on
        // failure.
        if (!ImageCapture.focusing) {
            ImageCapture.focusing = true;
            try {
                String focusMode = preview.getCamera().getParameters().getFocusMode();
                // Auto and macro modes focus first and call back into ImageCapture; any other mode
                // skips focusing and reports success at once.
                switch (focusMode) {
                    case "auto":
                    case "macro":
                        preview.getCamera().autoFocus(capture);
                        break;
                    default:
                        // No autofocus available: take the picture directly
                        preview.getCamera().getParameters().getFocusMode();
                        capture.onAutoFocus(true, preview.getCamera());
                        break;
                }
            } catch (Exception e) {
                // A failure clears the flag and reports AUTOFOCUS_ERROR through the static
                // callback, which onPostCreate set to this activity.
                ImageCapture.focusing = false;
                ImageCapture.callback.onError(ImageCapture.Callback.Error.AUTOFOCUS_ERROR);
            }
        }
    }

    @Override
    public void onRecordProgress(final int framesRecorded) {
        // Progress may arrive off the UI thread, so the message update is posted to it; the count
        // is shown before the caption text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(ProcessingStep.RECORD_PROGRESS, Integer.toString(framesRecorded));
            }
        });
    }

    @Override
    public void onRecordStart() {
        // The overlay and capture buttons go off while recording.
        resetCapture();
        // Start delivering preview frames for recording
        CameraPreview preview = cameraPreview;
        if (preview.camera != null) {
            ScheduledThreadPoolExecutor executor = preview.executor;
            // A missing, shut down or terminated executor is rebuilt, for example after the
            // shutdownNow in onPause; its size is the processor count plus one. Example: 8 cores
            // give 9 threads.
            if (executor == null || executor.isShutdown() || preview.executor.isTerminated()) {
                int threads = Runtime.getRuntime().availableProcessors() + 1;
                if (preview.threadFactory == null) {
                    preview.threadFactory = new PreviewThreadFactory(preview);
                }
                preview.executor = new ScheduledThreadPoolExecutor(threads, preview.threadFactory);
            }
            // frameCount restarts at 0 and the preview becomes the frame callback, which starts
            // frame delivery for recording.
            preview.frameCount = 0;
            preview.camera.setPreviewCallback(preview);
        }
        showMessage(ProcessingStep.RECORD_START, null);
    }

    /**
     * Runs ResultSaveTask on the shared thread pool rather than AsyncTask's default serial
     * executor, so it does not wait behind other tasks. missing is true when no peaks were found.
     */
    public static void startResultSave(MainActivity activity, boolean missing) {
        new ResultSaveTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, missing);
    }

    /**
     * Always enables capture, compass and sequence buttons. Sensors and location restart only when
     * restartSensors is true.
     */
    public void setCaptureButtonsEnabled(final boolean restartSensors) {
        // Clearing useDefaultSettings lets onSensorReading process readings again.
        WelbeTia.useDefaultSettings = false;

        captureButton.setEnabled(true);
        magicCompassButton.setEnabled(true);
        compassButton.setEnabled(true);
        sequenceButton.setEnabled(true);

        // Resume preview
        previewActive = true;

        uiHandler.sendEmptyMessage(MSG_DRAW);

        // Restart sensors and location tracking
        if(restartSensors) {
            WelbeTia.sensorStrategy.start();
            locationTracker.resume();
        }

        dismissProgressDialog();

        // If module already updated, enable buttons
        if(WelbeTia.networkStrategy.state.equals(ModuleUpdater.UpdateState.UPDATED)) {
            setCaptureButtons(true);
            cameraPreview.startPreview();
        }
    }

    /**
     * Disabling also switches off an active skyline or alignment overlay and stops its refresh
     * loop. Enabling sets the page buttons from the panorama stage; disabling turns all three off.
     */
    public void setCaptureButtons(final boolean enabled) {
        settingsButton.setEnabled(enabled);
        if (!enabled && skylineButton.isActivated()) {
            skylineOverlay.setVisibility(View.GONE);
            uiHandler.removeMessages(MSG_SKYLINE_OVERLAY);
            skylineButton.setActivated(false);
        }

        if (!enabled && alignmentButton.isActivated()){
            alignmentOverlay.setVisibility(View.GONE);
            uiHandler.removeMessages(MSG_ALIGNMENT_OVERLAY);
            alignmentButton.setActivated(false);
        }
        skylineButton.setEnabled(enabled);
        renderButton.setEnabled(enabled);
        alignmentButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
        dynamicSettingsButton.setEnabled(enabled);
        captureButton.setEnabled(enabled);
        compassButton.setEnabled(enabled);
        magicCompassButton.setEnabled(enabled);

        if (enabled) {
            enableMoreButtons(morePage1Button, morePage2Button, morePage3Button);
        } else {
            morePage1Button.setEnabled(false);
            morePage2Button.setEnabled(false);
            morePage3Button.setEnabled(false);
        }
    }

    @Override
    public void onWaiting() {
        // May be called off the UI thread, so the waiting animation task is posted to it.
        runOnUiThread(new StartAnimationTask(this));
    }

    /**
     * Updates the compass heading and tilt, then asks the generator for the peaks in view. For the
     * roll, abs drops the sign: a roll of ±π/2 gives 0 and a roll of 0 gives π/2.
     */
    @Override
    public void onSensorReading(SensorReading sensorReading) {
        // SENSORS EVENTS
        compassOverlay.setAzimuth(sensorReading.azimuth);
        // The overlay reads the roll as the phone is held in landscape: +90 degrees upright, -90 turned over.
        compassOverlay.setRoll((float) (Math.PI / 2 - Math.abs(sensorReading.roll)));

        RecordingState.State state = WelbeTia.storageStrategy.state;
        // Readings are processed only in READY and while onPause has not set useDefaultSettings;
        // otherwise the overlay keeps its old peaks.
        if (!WelbeTia.useDefaultSettings && state == RecordingState.State.READY) {
            // Default result with no peaks and no page mode, used when there is no generator or it
            // throws.
            PeakResult peakResult = new PeakResult(new ArrayList<>(), false);
            String message = "";
            try {
                PanoramaGenerator generator = WelbeTia.networkStrategy.getGenerator();
                if (generator != null && generator.panorama != null) {
                    // message records whether the generator was reached, for the crash log.
                    message = "(cv != null && cv.getPanorama() != null)";
                    peakResult = generator.process(sensorReading);
                }
            } catch (Exception e) {
                e.getMessage();
                FirebaseCrashlytics.getInstance().log(message);
                FirebaseCrashlytics.getInstance().log("on onFramePreview");
                FirebaseCrashlytics.getInstance().recordException(e);
                // The exception is reported through the module updater's handler as code 5, which
                // shows a toast and reloads the module; with no handler, nothing more happens.
                Handler handler = WelbeTia.networkStrategy.handler;
                if(handler != null){
                    handler.sendEmptyMessage(5);
                }
            }

            List<PeakData> peakData = peakResult.peaks;
            // The overlay gets the new list even when it is empty, which clears stale peaks.
            compassOverlay.setPeaks(peakData);


            if (previewActive) {
                uiHandler.sendEmptyMessage(MSG_DRAW);
                // Show the "no peaks" toast at most once per second
                if (peakData.isEmpty() && !configDialog.isShowing() && System.nanoTime() - lastNoPeaksToast >= 1000000000L) {
                    // 1,000,000,000 ns is one second. Example: a toast at 5.0 s blocks further
                    // ones until 6.0 s. The config dialog must also be closed for a toast.
                    lastNoPeaksToast = System.nanoTime();
                    // Page mode selects a different no-peaks text.
                    String noPeaksMessage = peakResult.pageMode ? getString(R.string.toast_no_peaks_page) : getString(R.string.toast_no_peaks_view);
                    if (toast != null) {
                        toast.cancel();
                    }
                    // The toast is created and stored even when a dialog keeps it from showing, so
                    // later cancels still reach it.
                    toast = Toast.makeText(WelbeTia.appContext, noPeaksMessage, Toast.LENGTH_SHORT);
                    if (settingsDialog == null || !settingsDialog.isShowing()) {
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                if (noPeaksDialog == null || !noPeaksDialog.isShowing()) {
                                    toast.show();
                                }
                            }
                        }
                    }
                }
                // Any found peak hides a lingering no-peaks toast.
                if (!peakData.isEmpty()) {
                    if (toast != null) {
                        toast.cancel();
                    }
                }
            }
        }
    }

    /* FRAME ASYNC EVENT */
    @Override
    public void onFrame(byte[] rgba, FrameSource.FrameData frameData) {
        // Each frame and its data go to CaptureManager.saveFrame on the calling thread.
        captureManager.saveFrame(rgba, frameData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording is cut off: the frame executor stops at once, and resumeFromRecording makes
        // the next onResume close it as a save.
        if (WelbeTia.storageStrategy.state == RecordingState.State.RECORDING) {
            ScheduledThreadPoolExecutor executor = cameraPreview.executor;
            if (executor != null) {
                executor.shutdownNow();
            }
            resumeFromRecording = true;
        }
        FrameSource sensorSource = WelbeTia.sensorStrategy;
        sensorSource.sensorManager.unregisterListener(sensorSource);
        LocationService.getInstance().pause();
        // Stops onSensorReading from processing until onResume or setCaptureButtonsEnabled clears
        // the flag.
        WelbeTia.useDefaultSettings = true;
        previewActive = false;
        uiHandler.removeMessages(MSG_DRAW);

        if (toast != null) {
            toast.cancel();
        }

        // A module still waiting falls back to INITIALIZED, so the next onResume marks recording
        // unavailable and resumes the tracker, and the next location calls updateModule again.
        if (WelbeTia.networkStrategy.state.equals(ModuleUpdater.UpdateState.WAITING)) {
            WelbeTia.networkStrategy.state = ModuleUpdater.UpdateState.INITIALIZED;
        }
    }

    /**
     * On API 33 and later the task runs at once with true and no permission check. Earlier
     * versions ask for storage permission with code 2 and let onRequestPermissionsResult run the
     * task with the answer; with permission already held it runs at once.
     */
    @Override
    public void onStoragePermissionRequest(ImageCapture.SaveTask saveTask) {
        pendingSaveTask = saveTask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            saveTask.execute(true);
            pendingSaveTask = null;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // we need to ask permission to write to external storage
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            pendingSaveTask.execute(true);
            pendingSaveTask = null;
        }
    }

    @Override
    public void onSaved(String message, ImageCapture imageCapture) {
        // Buttons come back without restarting sensors, and the gallery opens afterwards.
        pendingSaveTask = null;
        setCaptureButtonsEnabled(false);
        WelbeTia.analytics.logEvent("take_picture_success", new Bundle());
        if (progressDialog != null) {
            FabButton fabButton = progressDialog.findViewById(R.id.fab_btn);
            if(fabButton != null) {
                fabButton.onProgressCompleted();
            }
        }
        // Register the new picture in the media store
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before API 29 the saved file path in message is inserted into MediaStore so the
            // picture shows in galleries; later versions skip this step.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, message);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        startActivity(new Intent(this, FullScreenImageGalleryActivity.class));
    }

    @Override
    public void onError(ImageCapture.Callback.Error error) {
        String message = null;
        pendingSaveTask = null;
        // Branches go by the error's ordinal. The first two re-enable buttons without restarting
        // sensors; the next two also restart sensors and location. Any other ordinal leaves
        // message null and the buttons unchanged.
        switch (error.ordinal()) {
            case 0:
                setCaptureButtonsEnabled(false);
                message = getString(R.string.error_camera_autofocus);
                break;
            case 1:
                setCaptureButtonsEnabled(false);
                message = getString(R.string.error_camera);
                break;
            case 2:
                setCaptureButtonsEnabled(true);
                message = getString(R.string.no_space_to_save_picture);
                break;
            case 3:
                setCaptureButtonsEnabled(true);
                message = getString(R.string.error_invalid_image);
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("task_msg", error.name());
        WelbeTia.analytics.logEvent("take_picture_error", bundle);

        // make sure SD card is not to blame.
        if (error != ImageCapture.Callback.Error.PROCESSING_IMAGE_ERROR
                && error != ImageCapture.Callback.Error.NO_SPACE_ERROR
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The condition reads as (not PROCESSING_IMAGE_ERROR and not NO_SPACE_ERROR) or
            // storage permission granted: those two errors toast only when the permission is held,
            // and every other error shows one.
            Toast.makeText(WelbeTia.appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWaitingPermissionDenied() {
        Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onStatus(Status status) {
        try {
            // Show the dialog by calling startResolutionForResult(),
            // and check the result in onActivityResult().
            status.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocation(Location location, boolean changed) {
        location.toString();
        // START ASYNCS DOWNLOADS on location init/changes
        RecordingState.State state = WelbeTia.storageStrategy.state;
        ModuleUpdater.UpdateState updateState = WelbeTia.networkStrategy.state;
        // A location before the module exists is only flagged on the tracker; a WAITING module
        // gets no update; any other state gets updateModule with altitude, longitude and latitude
        // as floats, in that order.
        if (updateState.equals(ModuleUpdater.UpdateState.NULL)) {
            locationTracker.locationPending = true;
        } else if(!updateState.equals(ModuleUpdater.UpdateState.NULL) && !updateState.equals(ModuleUpdater.UpdateState.WAITING)) {
            // Update module for the new location
            WelbeTia.networkStrategy.updateModule(changed, new AreaInfo((float)location.getAltitude(),(float)location.getLongitude(),(float)location.getLatitude()), null, false);
        }
        // Unless saving or recording, a location fix makes the screen ready for recording.
        if (!state.equals(RecordingState.State.SAVING)) {
            if (!state.equals(RecordingState.State.RECORDING)) {
                messageContainer.setVisibility(View.INVISIBLE);
                WelbeTia.storageStrategy.setState(RecordingState.State.READY);
                sequenceButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds the shared progress dialog on first use, then updates either the inline message bar
     * or that dialog for the given step.
     */
    public void showMessage(ProcessingStep step, String param) {
        FirebaseCrashlytics.getInstance().log("setMessageView " + step.toString());
        // create the progress dialog with the default view only if necessary.
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
            builder.setView(R.layout.dialog_progress);
            builder.setCancelable(false);
            // Not cancelable, so key presses such as back go only to BackKeyListener while it
            // shows.
            builder.setOnKeyListener(new BackKeyListener(this));
            progressDialog = builder.create();
        }
        switch (step.ordinal()) {
            // Branches go by ProcessingStep ordinal, so reordering that enum changes which branch
            // runs.
            case 0:
                // Screenshot message
                messageContainer.setVisibility(View.VISIBLE);
                messageProgressBar.setVisibility(View.GONE);
                if (messageCaption != null) {
                    messageCaption.setText(R.string.msg_save_screenshot);
                }
                break;
            case 1:
                // Recording progress
                messageContainer.setVisibility(View.VISIBLE);
                // param is the frame count passed by onRecordProgress.
                if (messageCaption != null)
                    messageCaption.setText(param + " " + getString(R.string.msg_record_progress));
                break;
            case 2:
                // Saving frames
                messageContainer.setVisibility(View.VISIBLE);
                messageProgressBar.setVisibility(View.VISIBLE);
                if (messageCaption != null) {
                    messageCaption.setText(R.string.msg_saving_frames);
                }
                break;
            case 3: {
                // Saving a capture
                AreaUtils.setDialogTexts(this, progressDialog, R.string.msg_saving_capture, R.string.dialog_please_wait);
                FabButton fabButton = progressDialog.findViewById(R.id.fab_btn);
                if (fabButton != null) {
                    fabButton.setIcon(R.drawable.ic_add_a_photo_white_48px, R.drawable.ic_delete_save_white_24px);
                    fabButton.showProgress(true);
                }
                TextView btnProceed = progressDialog.findViewById(R.id.btn_proceed);
                if(btnProceed != null) {
                    btnProceed.setVisibility(View.GONE);
                }
                break;
            }
            case 4:
            case 5:
                // Generating the virtual panorama
                if(contentLayout.getVisibility() == View.VISIBLE) {
                    // While the main content is still hidden, the fab button in the layout shows
                    // progress instead, and the dialog is left alone.
                    AreaUtils.setDialogTexts(this, progressDialog, R.string.dialog_starting_welbetia, R.string.msg_generating_virtual_panorama);
                    FabButton fabButton = progressDialog.findViewById(R.id.fab_btn);
                    if (fabButton != null) {
                        fabButton.setIcon(R.drawable.ic_save_white_48px, R.drawable.ic_delete_save_white_24px);
                        fabButton.showProgress(true);
                    }
                    TextView btnProceed = progressDialog.findViewById(R.id.btn_proceed);
                    if(btnProceed != null) {
                        btnProceed.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /*
    Aux
     */
    public void setSourceMode(SourceType.Mode sourceMode) {
        // Clears frames and peaks, resets the module updater and prepares it for the new source;
        // prepare still runs after an interrupted reset.
        clearPreviewCallback();
        clearPeaks();

        try {
            WelbeTia.networkStrategy.reset();
        } catch (InterruptedException e) {
            e.getMessage();
        }
        WelbeTia.networkStrategy.prepare(sourceMode, false, false);
    }

    public static void enableMoreButtons(Button morePage1Button, Button morePage2Button, Button morePage3Button) {
        // Before the generator and panorama exist, the page buttons keep their current state.
        if (WelbeTia.networkStrategy.getGenerator() == null || WelbeTia.networkStrategy.getGenerator().panorama == null) {
            // Do nothing, listener is not ready yet for clicks
        } else {
            setMoreButtonsEnabled(WelbeTia.networkStrategy.getGenerator().panorama.stage, morePage1Button, morePage2Button, morePage3Button);
        }
    }

    public static void setMoreButtonsEnabled(int stage, Button morePage1Button, Button morePage2Button, Button morePage3Button) {
        // Stage N enables only page button N+1. Example: stage 1 enables page 2 and disables pages
        // 1 and 3. Stage 3 or any other value disables all three.
        switch (stage) {
            case 0:
                morePage1Button.setEnabled(true);
                morePage2Button.setEnabled(false);
                morePage3Button.setEnabled(false);
                break;
            case 1:
                morePage1Button.setEnabled(false);
                morePage2Button.setEnabled(true);
                morePage3Button.setEnabled(false);
                break;
            case 2:
                morePage1Button.setEnabled(false);
                morePage2Button.setEnabled(false);
                morePage3Button.setEnabled(true);
                break;
            case 3:
            default:
                morePage1Button.setEnabled(false);
                morePage2Button.setEnabled(false);
                morePage3Button.setEnabled(false);
        }
    }

    public static void setMoreButtonsVisibility(int pageCount, Button morePage1Button, Button morePage2Button, Button morePage3Button, Button morePage4Button) {
        // Counts outside 0 to 2, negatives included, take the default branch and show all four
        // buttons.
        switch (pageCount) {
            case 0:
            case 1:
                morePage1Button.setVisibility(View.INVISIBLE);
                morePage2Button.setVisibility(View.INVISIBLE);
                morePage3Button.setVisibility(View.INVISIBLE);
                morePage4Button.setVisibility(View.INVISIBLE);
                break;

            case 2:
                morePage1Button.setVisibility(View.VISIBLE);
                morePage2Button.setVisibility(View.VISIBLE);
                morePage3Button.setVisibility(View.VISIBLE);
                morePage4Button.setVisibility(View.INVISIBLE);
                break;
            case 3:
            default:
                morePage1Button.setVisibility(View.VISIBLE);
                morePage2Button.setVisibility(View.VISIBLE);
                morePage3Button.setVisibility(View.VISIBLE);
                morePage4Button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error dialog is created once; later calls only replace its message. Exit returns to the
     * landing screen, retry dismisses and reinitializes.
     */
    public static void showErrorDialog(MainActivity activity, int msgId) {
        // The progress dialog closes first, so it does not stay under the error dialog.
        activity.dismissProgressDialog();
        AlertDialog errorDialog = activity.errorDialog;
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            activity.errorDialog = builder.create();
            AreaUtils.setDialogTexts(activity, activity.errorDialog, R.string.generic_error, msgId);
            Button buttonNegative = activity.errorDialog.findViewById(R.id.btn_negative);
            if (buttonNegative != null) {
                buttonNegative.setText(R.string.generic_exit);
                buttonNegative.setOnClickListener(new BackToLandingListener(activity));
            }
            Button buttonPositive = activity.errorDialog.findViewById(R.id.btn_positive);
            if (buttonPositive != null) {
                buttonPositive.setText(R.string.generic_retry);
                buttonPositive.setOnClickListener(new DismissAndReinitListener(activity));
            }
        } else {
            AreaUtils.setDialogTexts(activity, errorDialog, R.string.generic_error, msgId);
        }
    }

    @Override
    public void onCalibrationReady(AnimationDrawable animationDrawable) {
        // Stops the calibration animation, removes the fragment by its tag, clears the pending
        // flag and runs showReadyPreview again, which now reaches the live view.
        animationDrawable.stop();
        CalibrationFragment fragment = (CalibrationFragment) getSupportFragmentManager().findFragmentByTag("CalibrationFragment");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
        WelbeTia.sensorStrategy.calibrationPending = false;
        showReadyPreview();
    }

    public static void showSkylineImage(MainActivity activity) {
        // No skyline is drawn before the module exists.
        if (!WelbeTia.networkStrategy.state.equals(ModuleUpdater.UpdateState.NULL)) {
            Mat skyline = WelbeTia.networkStrategy.getGenerator().getSkylineMask();
            int rows = skyline.rows();
            int cols = skyline.cols();
            if (!skyline.empty() && cols > 0 && rows > 0) {
                // Use the normalized skyline as alpha over a red layer
                Core.normalize(skyline, skyline, 0.0, 255.0, Core.NORM_MINMAX);
                // Channels are merged in R, G, B, A order into one four-channel image, the layout
                // matToBitmap copies into an ARGB_8888 bitmap.
                ArrayList<Mat> channels = new ArrayList<>();
                Mat red = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(255.0));
                Mat green = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(0.0));
                Mat blue = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(0.0));
                channels.add(red);
                channels.add(green);
                channels.add(blue);
                channels.add(skyline);
                Mat rgba = new Mat(rows, cols, CvType.CV_8UC4);
                Core.merge(channels, rgba);
                red.release();
                green.release();
                blue.release();
                skyline.release();
                ((BitmapDrawable) activity.skylineOverlay.getDrawable()).getBitmap().recycle();
                // The previous bitmap, at first the 1x1 placeholder from onCreate, is recycled
                // before the new one replaces it.
                Bitmap bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(rgba, bitmap, true);
                rgba.release();
                activity.skylineOverlay.setImageBitmap(bitmap);
            }
        }
    }

    public static void showAlignmentImage(MainActivity activity) {
        // Takes the generator's frame and clears the field, so each frame is shown once; with no
        // new frame the previous image stays.
        PanoramaGenerator pg = WelbeTia.networkStrategy.getGenerator();
        Mat frame = pg.frame;
        pg.frame = null;
        if(frame != null) {
            Bitmap bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.RGB_565);
            // The frame is converted from BGR to RGB in place before it is copied into an RGB_565
            // bitmap.
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);
            Utils.matToBitmap(frame,bitmap,true);
            frame.release();
            activity.alignmentOverlay.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the saving-frames bar and blocks the sequence button until the save reports back
     * through message 202 or 203.
     */
    public static void startSavingFrames(MainActivity activity) {
        activity.showMessage(ProcessingStep.SAVE_FRAMES, null);
        activity.sequenceButton.setEnabled(false);
    }

    /**
     * Used by the no-peaks dialog's button; the dialog is dismissed after the landing screen is
     * started.
     */
    public void onLandingButtonClicked(View v) {
        Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (noPeaksDialog != null) {
            noPeaksDialog.dismiss();
        }
    }

    public static void setRecordButtonImage(MainActivity activity, int drawable) {
        activity.sequenceButton.setBackground(ContextCompat.getDrawable(activity, drawable));
    }

    /**
     * Writes GPS tags only when the EXIF object and both coordinates are present; the sign of each
     * coordinate picks the reference letter. Example: latitude -33.4 gives S and longitude 151.2
     * gives E. saveAttributes writes the tags back to the file; an IOException is printed and
     * ignored.
     */
    public static void writeGpsExif(MainActivity activity, ExifInterface exif, Float latitude, Float longitude) {
        if (latitude != null && longitude != null && exif != null) {
            String latitudeRef, longitudeRef;
            String latitudeStr = AreaUtils.toExifCoordinate(latitude);
            String longitudeStr = AreaUtils.toExifCoordinate(longitude);

            if (latitude < 0) {
                latitudeRef = "S";
            } else {
                latitudeRef = "N";
            }

            if (longitude < 0) {
                longitudeRef = "W";
            } else {
                longitudeRef = "E";
            }

            try {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeStr);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeStr);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the message bar with a please-wait caption and a fade-in animation, stored on the
     * activity for later use.
     */
    public static void prepareAnimation(MainActivity activity) {
        activity.messageProgressBar.setVisibility(View.VISIBLE);
        if (activity.messageCaption != null) {
            activity.messageCaption.setText(R.string.dialog_please_wait);
        }
        activity.messageContainer.setVisibility(View.VISIBLE);
        activity.animatedView = activity.messageContainer;
        activity.animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
    }

    /**
     * ready is set by ResultSaveTask once a module result has been handled.
     */
    public static class AppState {
        /**
         * volatile, so a write from the task's background thread is seen by readers on other
         * threads.
         */
        public volatile boolean ready;
    }

    /**
     * These codes share MainHandler's switch with its numeric cases, so each value must differ
     * from those (0 to 5, 100 to 104, 200 to 203 and 333).
     */
    public static final int MSG_DRAW = 4;
    public static final int MSG_CLEAR_COMPASS = 502;
    public static final int MSG_ALIGNMENT_OVERLAY = 301;
    public static final int MSG_SKYLINE_OVERLAY = 300;
}
