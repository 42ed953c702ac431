/*
 * Opens a saved picture in an editor. onCreate reads the picture's JSON metadata, which sets the
 * field of view, preview size, scale factor, location and display settings. It then loads the JPEG
 * with its EXIF rotation into sourceMat and mapMat, builds the overlay and starts a PeaksTask for
 * the location. prepareAlignment draws the peak labels onto a fresh read of the image, and
 * refreshControls shows mapMat in the image view. Shared display settings changed from metadata
 * are put back in onDestroy. If the metadata cannot be read or parsed, the screen shows an error
 * toast and finishes.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.imageGallery.view.TouchImageView;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay.CompassRenderer;
import app.overlay.SouthUpMode;
import app.overlay.LabelRenderer;
import app.overlay.LabelDrawer;
import app.overlay.activity.OverlayActivity;
import app.overlay2.OriginalsFiles;
import app.overlay2.AppPreferences;
import app.overlay2.PreviewSize;
import app.overlay2.FieldOfView;

import app.peaks.engine.model.AreaInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class EditorActivity extends OverlayActivity

{

    // Static
    static {
        // The native libraries and OpenCV load once when the class loads, before any Mat or
        // Imgcodecs call in this activity can run.
        System.loadLibrary("welbetia_dnn");
        System.loadLibrary("welbetia_render");
        OpenCVLoader.initDebug();
    }

    /**
     * Filled in onCreate before applyMetadata changes the shared settings; onDestroy writes these
     * values back.
     */
    public boolean distanceOverAltitudeSetting;
    public String peaksLabelSizeSetting;
    public LabelDrawer.Position peaksOrientation;
    public boolean metricsOptionSetting;

    /**
     * Applies the picture's saved display settings to shared state. Each key has its own try, so a
     * missing or mistyped key leaves that setting unchanged. Orientation is the exception and
     * falls back to LabelRenderer. For example, metadata holding only "isUsingImperial": true
     * changes the unit system and resets the label strategy.
     */
    public final void applyMetadata(JSONObject metadata) {
        String orientationKey = "peaksOrientation";
        try {
            String strOrientation;
            strOrientation = metadata.getString(orientationKey);
            // Only a stored string equal to LEFT's value selects SouthUpMode; any other string
            // selects LabelRenderer.
            if (LabelDrawer.Position.LEFT.value.equals(strOrientation)) {
                CompassRenderer.labelStrategy = SouthUpMode.INSTANCE;
            } else {
                CompassRenderer.labelStrategy = LabelRenderer.INSTANCE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CompassRenderer.labelStrategy = LabelRenderer.INSTANCE;
        }

        String isShowingHeightKey = "isShowingHeight";
        try {
            boolean showHeight = metadata.getBoolean(isShowingHeightKey);

            // The stored "isShowingHeight" flag drives the shared distance mode.
            WelbeTia.setDistanceMode(showHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String isUsingImperialKey = "isUsingImperial";
        try {
            boolean usingImperial = metadata.getBoolean(isUsingImperialKey);
            WelbeTia.setUnitSystem(usingImperial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String peaksLabelSizeKey = "peaksLabelSize";
        try {
            String labelSize = metadata.getString(peaksLabelSizeKey);
            WelbeTia.displayStrategy.setLabelSize(labelSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Button saveButton;
    public Button alignmentButton;
    public Menu optionsMenu;

    @Override
    public void setAlignmentUi(boolean visible) {
        // The menu items are hidden whether or not visible is set. Only the save button follows
        // the flag.
        int visibility = visible ? View.VISIBLE : View.GONE;

        if (this.optionsMenu != null) {
            final MenuItem upload_image = optionsMenu.findItem(R.id.upload_image);
            upload_image.setVisible(false);
            final MenuItem more_info = this.optionsMenu.findItem(R.id.more_info);
            more_info.setVisible(false);
        }
        this.saveButton.setVisibility(visibility);
        updateUploadButtons();

    }

    @Override
    public boolean shouldAutoAlign() {
        // Automatic alignment is always requested for pictures opened in the editor.
        return true;
    }

    @Override
    public void prepareAlignment() {
        // mapMat is rebuilt from a fresh read of the file, so labels are drawn over the plain
        // picture rather than over an earlier pass. CompassRenderer draws the peaks onto the
        // bitmap through a Canvas using scaleFactor. The result goes back into mapMat, and
        // refreshControls then displays it.
        Mat mat = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR); //take the image from image path with color
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        AreaUtils.matToBitmap(mat, bitmap);

        Canvas cv = new Canvas(bitmap);

        CompassRenderer.draw(this.peaks, cv, scaleFactor);
        AreaUtils.bitmapToMat(bitmap, mapMat);
        this.refreshControls();
    }

    @Override
    public void cancelProcessing() {
        // overlayView is checked because it may not exist yet; the image view and alignment button
        // are hidden whether or not it does.
        if (this.overlayView != null) {
            this.overlayView.setVisibility(View.GONE);
            this.overlayView.setOnClickListener(null);
            this.overlayView.releaseResources();
        }
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        this.alignmentButton.setVisibility(View.GONE);
        this.finish();
    }

    @Override
    public void refreshControls() {
        // The bitmap is sized from mapMat, so it always matches the image being shown.
        Bitmap bmp = Bitmap.createBitmap(mapMat.width(), mapMat.height(), Bitmap.Config.ARGB_8888);
        // mapMat is kept in BGR. It is converted to RGBA only for matToBitmap and back at
        // once, so later OpenCV calls still see BGR.
        Imgproc.cvtColor(this.mapMat, this.mapMat, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(this.mapMat, bmp);
        Imgproc.cvtColor(this.mapMat, this.mapMat, Imgproc.COLOR_RGBA2BGR);
        imageView.setImageBitmap(bmp);
        // Saving is possible only after a rendered image has been put on screen.
        this.saveButton.setEnabled(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        // Get the intent that started this activity
        final Intent intent = getIntent();
        // The same base name locates both the JSON metadata and the JPEG through OriginalsFiles.
        final String fileBaseName = intent.getStringExtra("imageName");
        boolean isMetaDataLoaded = true;

        // Initialize OverlayActivity fields
        this.messageHandler = new MessageHandler(this);
        // Current global settings are captured before applyMetadata overrides them.
        // distanceOverAltitudeSetting holds isPeaksDistanceOverAltitude, and metricsOptionSetting holds
        // isMetricsOption.
        this.peaksOrientation = CompassRenderer.labelStrategy.getPosition();
        this.distanceOverAltitudeSetting = AppPreferences.isPeaksDistanceOverAltitude(getApplicationContext());
        this.peaksLabelSizeSetting = AppPreferences.getLabelSize(getApplicationContext());
        this.metricsOptionSetting = AppPreferences.isMetricsOption(getApplicationContext());
        try {
            // All required metadata reads share one try. Any missing key, such as "hFov", aborts
            // the block and leads to the error toast below. applyMetadata runs last, only after
            // every required key has been read.
            JSONObject metadata = AreaUtils.readJson(OriginalsFiles.getJsonPath(fileBaseName));

            this.deviceName = metadata.getString("device");
            int pictureWidth = metadata.getInt("width");
            int pictureHeight = metadata.getInt("height");
            float hFov = (float) metadata.getDouble("hFov");
            float vFov = (float) metadata.getDouble("vFov");
            WelbeTia.fieldOfView = new FieldOfView(hFov, vFov);
            WelbeTia.previewSize = new PreviewSize(pictureWidth, pictureHeight);
            float scaleFactor = (float) metadata.getDouble("pic-scale-factor");
            this.scaleFactor = scaleFactor;
            // AreaInfo takes altitude, longitude and latitude in that order.
            this.areaInfo = new AreaInfo(
                    (float) (metadata.getDouble("altitude")),
                    (float) (metadata.getDouble("longitude")),
                    (float) (metadata.getDouble("latitude")));
            applyMetadata(metadata);
        } catch (IOException | JSONException e) {
            isMetaDataLoaded = false;
            e.printStackTrace();
        }

        // Fail alert with return back
        if (!isMetaDataLoaded) {
            Context context = this;
            CharSequence text = context.getResources().getString(R.string.error_metadata);
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            this.finish();
            // Returning here keeps image loading and overlay set-up from running without metadata.
            return;
        }

        imagePath = OriginalsFiles.getJpgPath(fileBaseName);
        Bitmap originalBmp = BitmapFactory.decodeFile(imagePath);
        File pictureFile = new File(imagePath);
        int rotation;
        try {
            // A missing orientation tag reads as 1, and a failed EXIF read also falls back to 1.
            rotation = new ExifInterface(pictureFile).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
            e.printStackTrace();
            rotation = 1;
        }

        Bitmap bmp = AreaUtils.applyExifOrientation(originalBmp, rotation);
        // The copy gives a mutable ARGB_8888 bitmap, a format Utils.bitmapToMat accepts; the false
        // argument skips un-premultiplying alpha.
        bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Utils.bitmapToMat(bmp, this.sourceMat, false);
        this.imageView = findViewById(R.id.touchImageView);
        this.saveButton = findViewById(R.id.btn_save_upload);
        this.alignmentButton = findViewById(R.id.rst_alignment_btn);
        this.manualAlignButton = findViewById(R.id.btn_alignment_manual2);
        findViewById(R.id.btn_pick_image).setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        manualAlignButton.setVisibility(View.VISIBLE);

        PreviewSize displaySize = WelbeTia.displaySize;
        // When no display size has been stored, the screen size is used instead.
        if (displaySize == null) {
            displaySize = PreviewSize.of(AreaUtils.getScreenSize(this));
        }
        // Taken from the decoded, rotated picture. It replaces the width and height stored in
        // WelbeTia.previewSize from metadata.
        this.previewSize = new PreviewSize(sourceMat.width(), sourceMat.height());
        WelbeTia.previewSize = this.previewSize;
        // Store as current fitted preview size
        WelbeTia.fittedPreviewSize = PreviewSize.scale(displaySize, this.previewSize);
        createOverlay(false);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("Editor");
        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();

        // mapMat starts as the same rotated picture as sourceMat. It is the image refreshControls
        // shows and prepareAlignment rebuilds.
        Utils.bitmapToMat(bmp, this.mapMat, false);

        this.imageView.setImageBitmap(bmp);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Converted to BGR so mapMat matches the colour order Imgcodecs.imread produces in
        // renderImage.
        Imgproc.cvtColor(this.mapMat, this.mapMat, Imgproc.COLOR_RGBA2BGR);

        updateUploadButtons();
        // Peaks load on the shared thread pool rather than AsyncTask's default serial executor,
        // using the messageHandler created above.
        new PeaksTask(this.areaInfo, this.messageHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.custom_appbar_actions, menu);
        this.optionsMenu = menu;
        // The upload and more-info items stay hidden from the moment the menu is first built,
        // matching setAlignmentUi.
        if (this.optionsMenu != null) {
            final MenuItem upload_image = optionsMenu.findItem(R.id.upload_image);
            upload_image.setVisible(false);
            final MenuItem more_info = this.optionsMenu.findItem(R.id.more_info);
            more_info.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Restores the shared settings before super.onDestroy. The label strategy is chosen the
        // same way as in applyMetadata.
        if (LabelDrawer.Position.LEFT.equals(peaksOrientation)) {
            CompassRenderer.labelStrategy = SouthUpMode.INSTANCE;
        } else {
            CompassRenderer.labelStrategy = LabelRenderer.INSTANCE;
        }
        WelbeTia.setDistanceMode(distanceOverAltitudeSetting);
        WelbeTia.displayStrategy.setLabelSize(peaksLabelSizeSetting);
        WelbeTia.setUnitSystem(metricsOptionSetting);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Disable button
        item.setEnabled(false);

        // The item is disabled on each selection, including home. Home during manual alignment
        // confirms the alignment instead of leaving. Any other item finishes the screen and
        // returns false.
        if (item.getItemId() == android.R.id.home) {

            if (manualAlignment) {
                this.onClickConfirmManualAlignment(null);
            } else {
                finish();
            }
            return true;
        }

        finish();
        return false;
    }

}
