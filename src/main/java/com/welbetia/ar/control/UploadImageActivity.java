/*
 * Lets the user pick a geotagged JPEG or PNG from the gallery, checks its EXIF GPS position, works
 * out a field of view and may shrink the picture to fit the back camera's largest picture size. It
 * then loads the picture into OpenCV Mats and starts a background peak computation. Control runs
 * from the upload menu item or pick button, through the permission checks, to openImagePicker and
 * then onActivityResult, which drives resolveFov, resolveImageUri and PeaksTask. Later,
 * prepareAlignment draws peakData over the picture at imagePath into mapMat, and refreshControls
 * shows it. The steps share state through imagePath, mapMat, scaleFactor, useExifFov and the
 * static WelbeTia fields, and cancelProcessing returns the screen to its empty state.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.imageGallery.view.TouchImageView;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay.activity.OverlayActivity;
import app.overlay.CompassOverlayView;
import app.overlay.CompassRenderer;
import app.overlay2.CompassOverlay;
import app.overlay2.FieldOfView;
import app.overlay2.OriginalsFiles;
import app.overlay2.PaintLoadTask;
import app.peaks.ar.util.PictureInfoHelper;
import app.overlay2.PreviewSize;
import app.overlay2.ProcessingStep;
import app.overlay2.ReenableMenuListener;
import app.peaks.engine.model.AreaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class UploadImageActivity extends OverlayActivity {
    static {
        // Both native libraries and OpenCV are loaded when the class is initialised, before any
        // Mat in this class is created; the boolean that initDebug returns is not checked.
        System.loadLibrary("welbetia_dnn");
        System.loadLibrary("welbetia_render");
        OpenCVLoader.initDebug();
    }

    /**
     * Always false for this screen, so pictures picked here are never reported as auto-aligned.
     */
    @Override
    public boolean shouldAutoAlign() {
        return false;
    }

    /**
     * Checked and requested only below API 33 (TIRAMISU); from API 33 on, READ_MEDIA_IMAGES takes
     * their place in the checks.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    public Button saveButton;
    public ImageButton pickImageButton;
    public Button rstAlignmentButton;
    public Button confirmAlignmentButton;
    public Menu optionsMenu;
    /**
     * Holds the larger side of the display size and serves as the divisor of scaleFactor.
     */
    public float previewScale;
    /**
     * Both are replaced with new empty Mats each time a picture is accepted from the picker.
     */
    public Mat maskMat, previewMat;
    /**
     * Set from the EXIF camera model before resolveFov runs; after resolveFov returns it is true
     * exactly when the fixed 65×40 fallback angles were used.
     */
    public boolean useExifFov;
    public PictureInfoHelper pictureInfoHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        // Runs on the thread pool rather than AsyncTask's default serial executor, so it does not
        // wait behind other tasks and overlaps the rest of onCreate.
        new PaintLoadTask(CompassOverlay.INSTANCE, getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        SharedPreferences sharedPref = getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);

        // The unit option defaults to false and distance mode to true when the preferences have
        // never been saved.
        WelbeTia.setUnitSystem(sharedPref.getBoolean("metricsEEUUOption", false));
        WelbeTia.setDistanceMode(sharedPref.getBoolean("peaksDistanceOverAltitude", true));

        pickImageButton = findViewById(R.id.btn_pick_image);
        imageView = findViewById(R.id.touchImageView);
        saveButton = findViewById(R.id.btn_save_upload);
        rstAlignmentButton = findViewById(R.id.rst_alignment_btn);
        confirmAlignmentButton = findViewById(R.id.confirm_alignment_btn);
        manualAlignButton = findViewById(R.id.btn_alignment_manual2);
        pictureInfoHelper = new PictureInfoHelper(this);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.upload_image);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // The options menu does not exist yet, so optionsMenu is still null and only the save and
        // manual-align buttons are hidden here.
        setAlignmentUi(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onOptionsItemSelected disabled the upload item when it was tapped, so it is enabled
        // again here whatever the result.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.upload_image).setEnabled(true);
        }

        // 1 = image picker request
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data == null || data.getData() == null) {
                    pickImageButton.setVisibility(View.VISIBLE);
                    return;
                }

                CompassOverlayView overlayView = this.overlayView;
                if (overlayView != null) {
                    overlayView.releaseResources();
                    overlayView.setDrawSketch(false);
                }

                manualAlignButton.setEnabled(false);
                findViewById(R.id.rst_alignment_btn).setVisibility(View.GONE);
                findViewById(R.id.confirm_alignment_btn).setVisibility(View.GONE);

                // Clears the previous picture's render and peaks before anything new is loaded, so
                // a failed load leaves no stale peakData for the info dialog.
                mapMat = null;
                peakData = null;
                maskMat = new Mat();
                previewMat = new Mat();
                leftOffset = 0;
                topOffset = 0;

                setAlignmentUi(false);
                pickImageButton.setVisibility(View.GONE);

                Uri origImageUri = data.getData();
                // The last URI segment is tried as a file path first. For a content URI such as
                // one ending in "/media/42" it is just "42", no such file exists, and the
                // MediaStore DATA column is queried instead.
                imagePath = origImageUri.getLastPathSegment();

                if (!new File(imagePath).exists()) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(origImageUri, filePathColumn, null, null, null);

                    if (cursor == null) {
                        // An empty string is not null, so it passes the check below; new
                        // File("").getName() is "", which has no dot, so the picture is then
                        // rejected as "not an image".
                        imagePath = "";
                    } else {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        imagePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                        cursor.close();
                    }
                }

                // A null path here comes from a missing DATA column, no row, or a null DATA value.
                if (imagePath == null) {
                    showError(R.string.error_image_path_no_read, R.string.error_image_path_no_read_content);
                    imageView.setVisibility(View.GONE);

                    pickImageButton.setVisibility(View.VISIBLE);
                    return;
                }

                File img = new File(imagePath);
                String imgFileName = img.getName();
                // The dot must be neither the first nor the last character. "IMG_1.JPG" gives
                // "jpg" and is accepted, while ".png" (dot at index 0) and "photo." are rejected.
                int dotIndex = imgFileName.lastIndexOf('.');
                String fileExtension = (dotIndex > 0 && dotIndex < (imgFileName.length() - 1))
                        ? imgFileName.substring(dotIndex + 1).toLowerCase()
                        : null;
                boolean isImage = fileExtension != null &&
                        (fileExtension.equals("jpg")
                                || fileExtension.equals("jpeg")
                                || fileExtension.equals("png")
                        );

                if (!isImage) {
                    showError(R.string.not_an_image_error_title, R.string.not_an_image_error_content);
                    imageView.setVisibility(View.GONE);

                    pickImageButton.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    // An unreadable file throws IOException here, which lands in the catch at the
                    // end and resets the screen.
                    ExifInterface exif = new ExifInterface(img);
                    Double latitude;
                    Double longitude;
                    // -1 marks an unknown altitude; the info dialog shows the no-altitude text for
                    // exactly this value.
                    Double altitude = -1D;

                    if (exif.getLatLong() == null) {
                        showError(R.string.no_gps_meta_error, R.string.no_gps_coordinates_in_photo_error);

                        imageView.setVisibility(View.GONE);

                        pickImageButton.setVisibility(View.VISIBLE);
                        return;
                    }

                    latitude = exif.getLatLong()[0];
                    longitude = exif.getLatLong()[1];

                    double altitudeFromExif = exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, -1.0);
                    int altitudeRef = exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, -1);

                    // Both tags must be present. For example, 50 with ref 1 becomes -50, which
                    // fails the range check below because only -1 is allowed under zero.
                    if (altitudeFromExif >= 0 && altitudeRef >= 0) {
                        //  0=Above Sea Level (Positive value)
                        //  1=Below Sea Level (Negative value)
                        altitude = altitudeFromExif * (altitudeRef == 1 ? -1D : 1D);
                    }

                    // Latitude must lie within ±90, longitude within ±180 and altitude between -1
                    // and 9000 m, with -1 admitted as the unknown marker.
                    if (!(Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0
                        && altitude >= -1.0 && altitude <= 9_000.0)
                    ) {
                        showError(R.string.bad_gps_meta_error, R.string.invalid_gps_coordinates_error);

                        imageView.setVisibility(View.GONE);

                        pickImageButton.setVisibility(View.VISIBLE);
                        return;
                    }

                    // AreaInfo takes altitude first, then longitude, then latitude.
                    areaInfo = new AreaInfo(altitude.floatValue(), longitude.floatValue(), latitude.floatValue());

                    // useExifFov stays true unless the picture's EXIF model equals this device's
                    // model. Only in that case is it worth reading this device's camera
                    // parameters. deviceName is what the info dialog later shows.
                    String model = exif.getAttribute(ExifInterface.TAG_MODEL);
                    useExifFov = true;
                    if (model != null) {
                        deviceName = model;
                        useExifFov = !model.equals(android.os.Build.MODEL);
                    }

                    // Must run after useExifFov is set above, since that flag selects between the
                    // camera path and the EXIF path.
                    WelbeTia.fieldOfView = resolveFov(exif);

                    // May write a downscaled copy and point imagePath at it, so everything after
                    // this line works on the possibly smaller picture.
                    Uri imageUri = resolveImageUri(exif, origImageUri);

                    Bitmap bitmap = AreaUtils.loadBitmap(getContentResolver(), imageUri);

                    // A mutable ARGB_8888 copy is converted, because OpenCV's bitmapToMat accepts
                    // only ARGB_8888 or RGB_565 bitmaps. sourceMat keeps the full resolution of
                    // the loaded picture.
                    Utils.bitmapToMat(bitmap.copy(Bitmap.Config.ARGB_8888, true), sourceMat, false);

                    double width = bitmap.getWidth();
                    double height = bitmap.getHeight();
                    double razon = width / height;

                    // The display copy is half width with the aspect ratio kept. For 4000×3000,
                    // the width becomes 2000, razon is about 1.333, and the height is
                    // ceil(2000/1.333) = 1500.
                    double scaledHeight = (int) Math.ceil((double) (bitmap.getWidth() / 2) / razon);
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, (int) scaledHeight, false);

                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    // Orientation is applied only to the half-size display bitmap, after sourceMat
                    // has already been filled from the unrotated one.
                    bitmap = AreaUtils.applyExifOrientation(bitmap, orientation);

                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setZoom(1f, 0.5f, 0.5f, imageView.scaleType);
                    imageView.setVisibility(View.VISIBLE);

                    int matWidth = sourceMat.width();
                    int matHeight = sourceMat.height();

                    WelbeTia.previewSize = previewSize = new PreviewSize(matWidth, matHeight);
                    PreviewSize displaySize = WelbeTia.displaySize;
                    if(displaySize == null){
                        displaySize = PreviewSize.of(AreaUtils.getScreenSize(this));
                    }
                    // The assignment expression has type float, so the division is done in
                    // floating point. Example: a 4000×3000 Mat on a 2400×1080 display gives
                    // previewScale 2400 and scaleFactor 4000/2400 ≈ 1.667.
                    scaleFactor = Math.max(matWidth, matHeight) /
                    (previewScale = Math.max(displaySize.width, displaySize.height));
                    WelbeTia.fittedPreviewSize = PreviewSize.scale(displaySize, previewSize);

                    createOverlay(true);

                    mapMat = new Mat();
                    // mapMat is kept in BGR; refreshControls converts to RGBA only temporarily.
                    Imgproc.cvtColor(sourceMat, mapMat, Imgproc.COLOR_RGBA2BGR);

                    // The peak computation for areaInfo runs off the UI thread and reports back
                    // through this handler.
                    messageHandler = new MessageHandler(this);
                    new PeaksTask(areaInfo, messageHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    // Any failure from EXIF reading through task start shows a generic error and
                    // resets the screen through cancelProcessing.
                    e.getMessage();

                    showError(R.string.generic_error, R.string.generic_error);
                    e.printStackTrace();
                    cancelProcessing();
                }
            } else {
                // The picker was cancelled or failed, so the user may pick again.
                pickImageButton.setVisibility(View.VISIBLE);
            }
        } else {
            pickImageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.rationale_title_denial));
                builder.setMessage(getString(R.string.rationale_denial));
                builder.setPositiveButton(getString(R.string.generic_yes), (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    dialog.dismiss();
                    startActivity(intent);
                });
                builder.create().show();
            }
            // A refusal lets the upload item be used again.
            if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) && optionsMenu != null) {
                optionsMenu.findItem(R.id.upload_image).setEnabled(true);
            }
        }
    }

    /**
     * The save button is hidden only when the picker actually opens. The permission path opens the
     * picker from onRequestPermissionsResult instead.
     */
    public void onClickPickImage(View view) {
        if (hasStoragePermissions()) {
            openImagePicker();
            saveButton.setVisibility(View.GONE);
        } else {
            requestMissingPermissions();
        }
    }

    /**
     * From API 33, READ_MEDIA_IMAGES alone decides. On API 30–32, ACCESS_MEDIA_LOCATION and every
     * entry of REQUIRED_PERMISSIONS must be granted. Below API 30, only REQUIRED_PERMISSIONS
     * counts.
     */
    public final boolean hasStoragePermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (String perm : REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requests only what is missing, in a fixed order. When this is called because
     * hasStoragePermissions failed on API 33+, READ_MEDIA_IMAGES is missing and so comes first,
     * which makes it the grantResults[0] that onRequestPermissionsResult tests. An empty list
     * requests nothing, so no result callback follows.
     */
    public final void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(Manifest.permission.CAMERA);
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (String perm : REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(perm);
                }
            }
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
        }
    }

    /**
     * Request code 1 is the one onActivityResult and onRequestPermissionsResult react to. setFlags
     * replaces any existing flags with the read grant.
     */
    public final void openImagePicker() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");

        pickPhoto.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(pickPhoto, 1);
    }

    /**
     * Reads camera (sensor) info from its parameters
     */
    public final FieldOfView readCameraFov() {
        Camera camera = null;

        if (Camera.getNumberOfCameras() != 0) {
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();

                Camera.getCameraInfo(i, info);

                if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }
        }

        if (camera != null) {
            float horizontalFov;
            float verticalFov;

            horizontalFov = camera.getParameters().getHorizontalViewAngle();
            verticalFov = camera.getParameters().getVerticalViewAngle();

            camera.release();

            return new FieldOfView(horizontalFov, verticalFov);
        }

        throw new NullPointerException("Failed to access to Camera");
    }

    /**
     * The camera path runs only when the picture came from this device's model, and its angles are
     * divided by the EXIF digital zoom ratio. For example, 66×50 at zoom 2 gives 33×25, and a zero
     * ratio is skipped to avoid dividing by zero. The EXIF path builds the angle from focal length
     * and crop factor. Either path falls back to 65×40.
     */
    public final FieldOfView resolveFov(ExifInterface exif) {
        FieldOfView result = null;

        if(!useExifFov){
            showProgress(ProcessingStep.IMAGE_FOV_FROM_CAMERA);

            try {
                result = readCameraFov();
            }
            catch (RuntimeException e){
                e.getMessage();

                //Fallback in case camera access is blocked
                result = new FieldOfView(65f, 40f);
                // Marks the fallback so that useExifFov ends up true whenever the fixed angles
                // were used.
                useExifFov = true;
            }

            String digitalZoomRatio = exif.getAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO);

            if(digitalZoomRatio != null){
                float zoom = Float.parseFloat(digitalZoomRatio);

                if(zoom > 0){
                    result.horizontalAngle /= zoom;
                    result.verticalAngle /= zoom;
                }
            }
        } else {
            try {
                double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1.0);
                // The crop factor is the 35 mm equivalent over the real focal length. For example,
                // 26/4.25 ≈ 6.12. A missing tag gives -1 in either place and a non-positive
                // factor, which selects the fallback.
                double cropFactor = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, -1.0) / focalLength;
                double subjectDistance = exif.getAttributeDouble(ExifInterface.TAG_SUBJECT_DISTANCE, 0.0);

                // Example: with f×crop = 26 mm and a far focus, atan2(36, 52) ≈ 34.7° is doubled
                // to about 69.4°. With a missing aperture, the estimate is negative, focusDistance
                // ≤ 0, and the correction factor falls back to 1.
                if (!(focalLength <= 0.0) && !(cropFactor <= 0.0)) {
                    // Without a subject distance, a hyperfocal-style distance is estimated from the aperture
                    double focusDistance = (subjectDistance <= 0.0
                            ? focalLength * focalLength / (exif.getAttributeDouble(ExifInterface.TAG_APERTURE_VALUE, -1.0)
                                    * (Math.sqrt(1872.0) / (1440.0 * cropFactor)) * 1000.0)
                            : subjectDistance) * 1000.0 - focalLength;

                    // Horizontal angle over a 36 mm wide frame, corrected for the focus distance
                    double horizontalFov = Math.atan2(36.0, focalLength * 2.0 * cropFactor
                            * (focusDistance > 0.0 ? focalLength / focusDistance + 1.0 : 1.0)) * 2.0 * 180.0
                            / Math.PI;
                    // The vertical angle is scaled linearly by the image's aspect ratio. For
                    // example, 3000/4000 × 69.4° ≈ 52.1°.
                    double verticalFov = exif.getAttributeDouble(ExifInterface.TAG_IMAGE_LENGTH, 0.0) * horizontalFov
                            / exif.getAttributeDouble(ExifInterface.TAG_IMAGE_WIDTH, 0.0);

                    result = new FieldOfView((float) horizontalFov, (float) verticalFov);
                } else {
                    result = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            // Success clears useExifFov, and the fallback leaves it true; this mirrors the camera
            // path's handling.
            if (result == null) {
                result = new FieldOfView(65f, 40f);
            } else {
                useExifFov = false;
            }
        }

        return result;
    }

    /**
     * Downscales images larger than the biggest picture size of the back camera into a temporary file.
     */
    public final Uri resolveImageUri(ExifInterface exif, Uri origImageUri) throws IOException {
        int maxImageSize = -1;
        int imageWidth = Integer.MIN_VALUE, imageHeight = Integer.MIN_VALUE;
        Uri imageUri = origImageUri;

        // Kept so a bitmap decoded for its size is reused for scaling instead of being decoded a
        // second time.
        Bitmap bitmap = null;

        try {
            imageWidth = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            imageHeight = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

            int orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int aux = imageWidth;
                imageWidth = imageHeight;
                imageHeight = aux;
            }
        } catch (Exception e) {
            //Missing dimensions are taken from the decoded bitmap below
        }

        if (imageWidth < 0 || imageHeight < 0) {
            bitmap = AreaUtils.loadBitmap(getContentResolver(), origImageUri);

            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }

        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            Camera.getCameraInfo(i, info);

            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Camera camera;
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    // Without access to the camera the picture keeps its size.
                    maxImageSize = Integer.MAX_VALUE;
                    break;
                }

                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

                for (Camera.Size size : sizes) {
                    int maxDimension = Math.max(size.height, size.width);
                    maxImageSize = Math.max(maxImageSize, maxDimension);
                }

                camera.release();

                break;
            }
        }

        // Scaling goes through a whole-number percentage. For example, 4000×3000 with a limit of
        // 3264 gives 3264×100/4000 = 81, then 81×3000/100 = 2430, so 3264×2430 rather than the
        // exact 2448.
        if (imageWidth > maxImageSize || imageHeight > maxImageSize) {
            int scaleHeight;
            int scaleWidth;

            if (imageHeight > imageWidth) {
                scaleHeight = maxImageSize;
                scaleWidth = (scaleHeight * 100) / imageHeight;
                scaleWidth = (scaleWidth * imageWidth) / 100;
            } else {
                scaleWidth = maxImageSize;
                scaleHeight = (maxImageSize * 100) / imageWidth;
                scaleHeight = (scaleHeight * imageHeight) / 100;
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap == null
                    ? AreaUtils.loadBitmap(getContentResolver(), origImageUri)
                    : bitmap, scaleWidth, scaleHeight, false);

            Mat scaled = new Mat();

            Utils.bitmapToMat(scaledBitmap.copy(Bitmap.Config.ARGB_8888, true), scaled, false);

            // Swaps red and blue into the BGR(A) order that imwrite expects, so the saved file
            // keeps its colours.
            Imgproc.cvtColor(scaled, scaled, Imgproc.COLOR_RGB2BGRA);

            String path = OriginalsFiles.getJpgPath("tmp");

            Imgcodecs.imwrite(path, scaled);

            imageUri = Uri.fromFile(new File(path));
            // imagePath now points at the downscaled file, which is the one prepareAlignment reads.
            this.imagePath = path;
        }

        return imageUri;
    }

    @Override
    public void prepareAlignment() {
        Mat m = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
        Bitmap b = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_8888);

        AreaUtils.matToBitmap(m, b);

        Canvas canvas = new Canvas(b);

        // scaleFactor maps overlay coordinates from preview size to full image size.
        CompassRenderer.draw(peakData, canvas, scaleFactor);

        AreaUtils.bitmapToMat(b, mapMat);

        refreshControls();
    }

    @Override
    public void setAlignmentUi(boolean visible){
        int visibility = (visible ? View.VISIBLE : View.GONE);

        if (optionsMenu != null) {
            MenuItem uploadItem = optionsMenu.findItem(R.id.upload_image);

            uploadItem.setVisible(visible);

            if(peaksDrawn) {
                MenuItem infoItem = optionsMenu.findItem(R.id.more_info);

                infoItem.setVisible(visible);
            } else {
                MenuItem infoItem = optionsMenu.findItem(R.id.more_info);

                infoItem.setVisible(peaksDrawn);
            }
        }

        saveButton.setVisibility(visibility);
        manualAlignButton.setVisibility(visibility);

        updateUploadButtons();
    }

    /**
     * Resets activity state.
     */
    @Override
    public void cancelProcessing() {
        CompassOverlayView overlayView = this.overlayView;
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            overlayView.setOnClickListener(null);

            overlayView.releaseResources();
        }

        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        confirmAlignmentButton.setVisibility(View.GONE);
        rstAlignmentButton.setVisibility(View.GONE);

        if (optionsMenu != null) {
            MenuItem uploadItem = optionsMenu.findItem(R.id.upload_image);
            uploadItem.setVisible(false);

            MenuItem infoItem = optionsMenu.findItem(R.id.more_info);
            infoItem.setVisible(false);
        }

        pickImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshControls() {
        // Needs a non-null mapMat, so it is only meaningful after onActivityResult has created it.
        // Saving is enabled once a render has been shown.
        Bitmap bitmap = Bitmap.createBitmap(mapMat.width(),  mapMat.height(), Bitmap.Config.ARGB_8888);

        // The conversion is done in place and reversed right after, so mapMat stays BGR for
        // later renders.
        Imgproc.cvtColor(mapMat, mapMat, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(mapMat, bitmap);
        Imgproc.cvtColor(mapMat, mapMat, Imgproc.COLOR_RGBA2BGR);

        imageView.setImageBitmap(bitmap);
        saveButton.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.custom_appbar_actions, menu);

        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapped items are disabled at once to block repeat taps. The upload item is re-enabled by
        // onActivityResult or a permission refusal, and the info item by its dialog's dismiss
        // listener or cancel button.
        item.setEnabled(false);
        switch (item.getItemId()) {
            case R.id.upload_image:
                if(hasStoragePermissions()){
                    openImagePicker();
                    item.setEnabled(false);
                }
                else{
                    requestMissingPermissions();
                }
                return true;
            case R.id.more_info: {
                item.setEnabled(false);
                PictureInfoHelper helper = pictureInfoHelper;
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.activity, R.style.AppTheme);
                builder.setView(R.layout.dialog_picture_info);
                AlertDialog dialog = builder.create();
                AreaUtils.showDialog(dialog);
                dialog.setOnDismissListener(new ReenableMenuListener(item));

                TextView longitudeView = dialog.findViewById(R.id.info_longitude);
                TextView latitudeView = dialog.findViewById(R.id.info_latitude);
                TextView altitudeView = dialog.findViewById(R.id.info_altitude);
                TextView deviceView = dialog.findViewById(R.id.info_device);
                ImageView panoramaView = dialog.findViewById(R.id.img_panorama);
                ImageView skylineView = dialog.findViewById(R.id.img_skyline);
                LinearLayout infoLayout = dialog.findViewById(R.id.panorama_skyline_info);

                OverlayActivity activity = helper.activity;
                // areaInfo and peakData are those of the last accepted picture. The item is shown
                // only when peaks have been drawn, so peakData is expected to be set here.
                AreaInfo info = activity.areaInfo;
                if (longitudeView != null && latitudeView != null && altitudeView != null && deviceView != null) {
                    longitudeView.setText(activity.getString(R.string.formatted_values, info.longitude, ""));
                    latitudeView.setText(helper.activity.getString(R.string.formatted_values, info.latitude, ""));
                    float altitude = info.altitude;
                    // -1 is the marker set in onActivityResult when the EXIF data had no usable
                    // altitude.
                    altitudeView.setText(altitude == -1.0F
                            ? helper.activity.getString(R.string.no_altitude)
                            : String.valueOf(Math.round(altitude)));
                    deviceView.setText(helper.activity.deviceName);
                }

                helper.displayMat(helper.activity.peakData.panorama.clone(), panoramaView);
                helper.displayMat(helper.activity.peakData.skyline, skylineView);

                Button cancelButton = dialog.findViewById(R.id.btn_cancel);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(v -> {
                        item.setEnabled(true);
                        dialog.dismiss();
                    });
                }
                return true;
            }
            case android.R.id.home:
                // During manual alignment, the home button confirms the alignment instead of
                // leaving the screen.
                if (manualAlignment) {
                    onClickConfirmManualAlignment(null);
                } else {
                    finish();
                }
                return true;
            // Any other item closes the activity, and the method returns false.
            default: finish();
        }
        return false;
    }
}
