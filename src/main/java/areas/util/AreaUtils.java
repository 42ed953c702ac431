package areas.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.overlay.activity.AreaItem;
import app.overlay2.AreasPreferences;
import app.overlay2.JpegFileFilter;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.SourceType;

/**
 * The app's helpers: source modes, screen, stored areas and the area server, network, pictures
 * and the custom dialogs (layouts with title, msg, btn_negative and btn_positive).
 */
public final class AreaUtils {

    /** One radio button of config_type_group per SourceType.Mode, in the same order. */
    private static final int[] MODE_RADIO_IDS = {R.id.config_type_0, R.id.config_type_1, R.id.config_type_2, R.id.config_type_3};

    /** WelbeTia's default mode index. */
    private static final int DEFAULT_MODE_INDEX = 3;

    private AreaUtils() {
    }

    // Source modes

    /**
     * The radio button of a mode index, or View.NO_ID for an unknown index.
     */
    public static int getModeRadioId(int modeIndex) {
        return modeIndex >= 0 && modeIndex < MODE_RADIO_IDS.length ? MODE_RADIO_IDS[modeIndex] : View.NO_ID;
    }

    public static int getModeIndexForRadioId(int radioButtonId) {
        for (int i = 0; i < MODE_RADIO_IDS.length; i++) {
            if (MODE_RADIO_IDS[i] == radioButtonId)
                return i;
        }
        return DEFAULT_MODE_INDEX;
    }

    /**
     * An index out of range gives the default mode.
     */
    public static SourceType.Mode getSourceMode(int modeIndex) {
        SourceType.Mode[] modes = SourceType.Mode.values();
        return modes[modeIndex >= 0 && modeIndex < modes.length ? modeIndex : DEFAULT_MODE_INDEX];
    }

    public static int getModeIndex(SourceType.Mode mode) {
        return mode.ordinal();
    }

    // Screen

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    // Stored areas and the area server

    /**
     * Ids of the stored areas: the descriptor files offline/areas/&lt;id&gt;.json.
     */
    public static List<String> getDownloadedAreaIds(Context context) {
        List<String> ids = new ArrayList<>();
        String[] names = StorageFiles.listAreas(context);
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".json"))
                    ids.add(name.substring(0, name.length() - ".json".length()));
            }
        }
        return ids;
    }

    public static boolean hasDownloadedAreas(Context context) {
        return !getDownloadedAreaIds(context).isEmpty();
    }

    /**
     * A new map from each stored area id to the ids of its patch files. Unreadable descriptors
     * are skipped.
     */
    public static Map<String, List<String>> getAreaFileMap(Context context) {
        Map<String, List<String>> areas = new HashMap<>();
        for (String areaId : getDownloadedAreaIds(context)) {
            try {
                JSONArray patches = readJson(StorageFiles.getAreaFile(context, areaId).getPath()).getJSONArray("patches");
                List<String> fileIds = new ArrayList<>();
                for (int i = 0; i < patches.length(); i++) {
                    fileIds.add(patches.getJSONObject(i).getString("id"));
                }
                areas.put(areaId, fileIds);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return areas;
    }

    /**
     * Stored areas with at least one patch file missing from the chosen storage.
     */
    public static List<String> getCorruptedAreaIds(Context context) {
        List<String> corrupted = new ArrayList<>();
        for (Map.Entry<String, List<String>> area : getAreaFileMap(context).entrySet()) {
            for (String fileId : area.getValue()) {
                if (!StorageFiles.getDataFile(context, fileId).exists()) {
                    corrupted.add(area.getKey());
                    break;
                }
            }
        }
        return corrupted;
    }

    /**
     * The version of the stored descriptor, 1 when it has none or cannot be read.
     */
    public static int getSchemaVersion(String areaId, Context context) {
        try {
            return readJson(StorageFiles.getAreaFile(context, areaId).getPath()).optInt("version", 1);
        } catch (IOException | JSONException e) {
            return 1;
        }
    }

    /**
     * Forgets every stored area by deleting its descriptor; the patch files stay.
     */
    public static void clearDownloadedAreas(Context context) {
        for (String areaId : getDownloadedAreaIds(context)) {
            AreasPreferences.deleteFile(StorageFiles.getAreaFile(context, areaId));
        }
    }

    /**
     * The area catalogue from the area server (&lt;areas_server_url&gt;/areas), kept in
     * offline/areas.json; null when it cannot be loaded.
     */
    public static JSONArray loadAreasList(Context context) {
        JSONArray areas;
        try {
            areas = new JSONArray(httpGet(context.getString(R.string.areas_server_url) + "/areas"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            FileUtils.writeStringToFile(StorageFiles.getAreasJsonFile(context), areas.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return areas;
    }

    /**
     * A catalogue entry as an AreaItem, or null without an id. A missing name shows the id.
     */
    public static AreaItem parseArea(JSONObject json, int counter) {
        String id = json.optString("id", "");
        if (id.isEmpty())
            return null;
        List<String> metadata = new ArrayList<>();
        JSONArray array = json.optJSONArray("metadata");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                metadata.add(array.optString(i));
            }
        }
        return new AreaItem(id, json.optString("name", id), (float) json.optDouble("size", 0), counter,
                json.optString("url", ""), json.optString("description", ""), metadata, json.optInt("version", 1));
    }

    /**
     * A stored area, from its entry in the kept catalogue or else from its descriptor; null when
     * neither can be read.
     */
    public static AreaItem loadStoredArea(String areaId, int counter, Context context) {
        JSONObject json = findCachedArea(areaId, context);
        try {
            if (json == null) {
                json = readJson(StorageFiles.getAreaFile(context, areaId).getPath());
                json.put("id", areaId);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        return parseArea(json, counter);
    }

    /**
     * GETs a JSON object (an area descriptor) from the area server.
     */
    public static JSONObject fetchJson(String url) throws IOException, JSONException {
        return new JSONObject(httpGet(url));
    }

    // Network

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Opens an e-mail app with the app version and the device in the subject.
     */
    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_title) + " " + WelbeTia.getVersionString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_title)));
    }

    // Files and pictures

    /**
     * Paths of the saved pictures (*.jpg in the gallery folder), newest first; never null.
     */
    public static ArrayList<String> getSavedImagePaths(Context context) {
        File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? AreasPreferences.getPrimaryDir() : AreasPreferences.getSecondaryDir();
        File[] files = dir.listFiles(new JpegFileFilter());
        ArrayList<String> paths = new ArrayList<>();
        if (files == null)
            return paths;
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    public static JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    }

    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Cannot decode " + uri);
            return bitmap;
        }
    }

    /**
     * Turns and flips the bitmap as the EXIF orientation says; 1 (normal) returns it as is.
     */
    public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Copies a BGR Mat into an ARGB_8888 bitmap of the same size.
     */
    public static void matToBitmap(Mat src, Bitmap dst) {
        Mat rgba = new Mat();
        Imgproc.cvtColor(src, rgba, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(rgba, dst);
        rgba.release();
    }

    /**
     * Copies a bitmap into a BGR Mat.
     */
    public static void bitmapToMat(Bitmap src, Mat dst) {
        Utils.bitmapToMat(src, dst);
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_RGBA2BGR);
    }

    /**
     * Degrees as an EXIF GPS value "d/1,m/1,s/1000" of the absolute value (the reference N/S or
     * E/W is set apart).
     */
    public static String toExifCoordinate(double degrees) {
        double value = Math.abs(degrees);
        int deg = (int) value;
        value = (value - deg) * 60;
        int min = (int) value;
        long sec = Math.round((value - min) * 60 * 1000);
        return deg + "/1," + min + "/1," + sec + "/1000";
    }

    // Sketch window on the panorama

    /**
     * Is the panorama pixel inside the sketch window [left, endX] x [top, endY]? When the
     * panorama wraps around and the window crosses the seam, endX is below left.
     */
    public static boolean isOnSketch(int left, int endX, int top, int endY, int px, int py, boolean wrapsAround) {
        if (py < top || py > endY)
            return false;
        if (wrapsAround && endX < left)
            return px >= left || px <= endX;
        return px >= left && px <= endX;
    }

    /**
     * The same test with the window size taken from the sketch, wrapping around the panorama's
     * width. The label mode does not change it.
     */
    public static boolean isOnSketch(Mat sketch, Mat panorama, int left, int top, int px, int py, String mode) {
        if (py < top || py >= top + sketch.height())
            return false;
        int width = panorama.width();
        int dx = ((px - left) % width + width) % width;
        return dx < sketch.width();
    }

    // Dialogs

    /**
     * Sizes the window to its content, dims what is behind and shows the dialog.
     */
    public static void showDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        dialog.show();
    }

    /**
     * Shows the dialog and sets its title and message.
     */
    public static void setDialogTexts(Dialog dialog, int titleRes, int messageRes) {
        showDialog(dialog);
        setText(dialog, R.id.title, dialog.getContext().getString(titleRes));
        setText(dialog, R.id.msg, dialog.getContext().getString(messageRes));
    }

    public static void setDialogTexts(Dialog dialog, int titleRes, String message) {
        showDialog(dialog);
        setText(dialog, R.id.title, dialog.getContext().getString(titleRes));
        setText(dialog, R.id.msg, message);
    }

    /**
     * As setDialogTexts, only while the activity is alive.
     */
    public static void setDialogTexts(Activity activity, Dialog dialog, int titleRes, int messageRes) {
        if (dialog != null && !activity.isFinishing() && !activity.isDestroyed())
            setDialogTexts(dialog, titleRes, messageRes);
    }

    /**
     * Shows the "no peaks" dialog, built on first use, with one button that runs onButton.
     */
    public static AlertDialog showNoPeaksDialog(Activity activity, View.OnClickListener onButton, AlertDialog dialog, int messageRes) {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            dialog = builder.create();
        }
        setDialogTexts(activity, dialog, R.string.dialog_attention, messageRes);
        Button positiveButton = dialog.findViewById(R.id.btn_positive);
        if (positiveButton != null)
            positiveButton.setVisibility(View.GONE);
        Button negativeButton = dialog.findViewById(R.id.btn_negative);
        if (negativeButton != null) {
            negativeButton.setText(R.string.generic_got_it);
            negativeButton.setOnClickListener(onButton);
        }
        return dialog;
    }

    private static void setText(Dialog dialog, int viewId, String text) {
        TextView view = dialog.findViewById(viewId);
        if (view != null)
            view.setText(text);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * GET with the same headers as DownloadService; an answer other than 200 throws.
     */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Authorization", WelbeTia.getDeviceLabel());
            connection.setRequestProperty("User-Agent", WelbeTia.getVersionString());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The area's entry in the catalogue kept by loadAreasList, or null.
     */
    private static JSONObject findCachedArea(String areaId, Context context) {
        File file = StorageFiles.getAreasJsonFile(context);
        if (!file.exists())
            return null;
        try {
            JSONArray areas = new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.optJSONObject(i);
                if (area != null && areaId.equals(area.optString("id")))
                    return area;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
