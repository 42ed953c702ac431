package app.overlay2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Where the app keeps its files: the areas (dem tiles) on internal storage or on the external
 * root the user chose (the SD card on a device with one, else the emulated external storage), the
 * pictures and the recorded sequences. Static members only; StorageFiles and OriginalsFiles
 * extend it.
 */
public class AreasPreferences {

    private static final String PREFERENCE_FILE_KEY = "preference_file_key";
    /** Internal storage rather than the SD card. */
    private static final String AREAS_INTERNAL = "com.welbetia.ar.areasInternal";
    /** Internal storage rather than the emulated external storage. */
    private static final String AREAS_INTERNAL_EMULATED = "com.welbetia.ar.areasInternalEmulated";
    private static final String STORAGE_CHOICE_PENDING = "com.welbetia.ar.storageChoicePending";

    /**
     * The dem dir the areas are in; MoveAreasService points it at the destination while a move
     * runs and at the kept location when it ends.
     */
    public static File areasDir;

    public static void ensureDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * Creates dir/.nomedia, so the gallery skips the folder.
     */
    public static void hideFromMedia(File dir) {
        File noMedia = new File(dir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as ensureDir. No .nomedia here: the recorder media-scans the sequences it writes, and a
     * replay accepts a folder only when every entry in it is a sequence.
     */
    public static void prepareDirectory(File dir) {
        ensureDir(dir);
    }

    /**
     * Deletes the file and creates its parent folders, so a download starts from an empty file.
     */
    public static void prepareFile(File file) {
        deleteFile(file);
        File parent = file.getParentFile();
        if (parent != null)
            ensureDir(parent);
    }

    /**
     * Deletes a file, or a folder with its content. Failures are ignored.
     */
    public static void deleteFile(File file) {
        FileUtils.deleteQuietly(file);
    }

    /**
     * The app's pictures folder: from Android 10 the home of the saved pictures, Originals and
     * LabeledRenders.
     */
    public static File getPrimaryDir() {
        File dir = WelbeTia.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = new File(WelbeTia.appContext.getFilesDir(), Environment.DIRECTORY_PICTURES);
        ensureDir(dir);
        return dir;
    }

    /**
     * The public gallery folder DCIM/WelbeTia, home of the saved pictures before Android 10.
     */
    public static File getSecondaryDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WelbeTia");
        ensureDir(dir);
        return dir;
    }

    /**
     * The folder that holds "Sequences", the recorded sequences.
     */
    public static File getBaseDirectory() {
        File dir = WelbeTia.appContext.getExternalFilesDir(null);
        return dir != null ? dir : WelbeTia.appContext.getFilesDir();
    }

    public static File getInternalDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Root of the external area storage: the SD card where the device has one or the user chose
     * it, else the emulated external storage. Null when that storage is unavailable.
     */
    public static File getExternalDir(Context context) {
        return isSdCase(context) ? getSdDir(context) : context.getExternalFilesDir(null);
    }

    /**
     * True when the areas are kept on the external root and it is there.
     */
    public static boolean isExternalStorageMounted(Context context) {
        return !isAreasInternal(context) && getExternalDir(context) != null;
    }

    public static boolean isStorageLocked(Context context) {
        File root = getExternalDir(context);
        return root != null && Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(root));
    }

    public static boolean isAppOnSdCard(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean isAppInInternal(Context context) {
        return !isAppOnSdCard(context);
    }

    /**
     * True when internal storage is an option beside a usable SD card, or is already chosen.
     */
    public static boolean isInternalAvailable(Context context) {
        return isAreasInternal(context) || isSdAvailable(context);
    }

    /**
     * Free space in MB, or -1 when the folder is missing.
     */
    public static long getUsableSpace(File dir) {
        if (dir == null || !dir.exists())
            return -1;
        return dir.getUsableSpace() / (1000 * 1000);
    }

    public static double getSizeInMb(File dir) {
        if (dir == null || !dir.exists())
            return 0;
        return FileUtils.sizeOf(dir) / 1e6;
    }

    /**
     * Records that the user should choose the storage before the first download (the application
     * context cannot show a dialog).
     */
    public static void showStorageMessage(Context context, boolean show) {
        getPreferences(context).edit().putBoolean(STORAGE_CHOICE_PENDING, show).apply();
    }

    public static boolean hasPendingStorageChoice(Context context) {
        return getPreferences(context).getBoolean(STORAGE_CHOICE_PENDING, false);
    }

    /**
     * True when area files lie in the location between internal and emulated storage that is not
     * chosen.
     */
    public static boolean hasAlternativeStorageAreas(Context context) {
        if (isSdCase(context))
            return false;
        File dir = StorageFiles.getAlternateDir(context);
        String[] files = dir == null ? null : dir.list();
        return files != null && files.length > 0;
    }

    public static boolean isInternalStorageSelected(Context context) {
        return getPreferences(context).getBoolean(AREAS_INTERNAL, false);
    }

    public static void setInternalSelected(Context context, boolean internal) {
        getPreferences(context).edit().putBoolean(AREAS_INTERNAL, internal).apply();
    }

    public static boolean isInternalSelectedEmulated(Context context) {
        return getPreferences(context).getBoolean(AREAS_INTERNAL_EMULATED, false);
    }

    public static void setInternalSelectedEmulated(Context context, boolean internal) {
        getPreferences(context).edit().putBoolean(AREAS_INTERNAL_EMULATED, internal).apply();
    }

    /**
     * True when the device has an SD card volume, mounted or not, or the user once chose between
     * it and internal storage.
     */
    public static boolean hasSdStorage(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null).length > 1
                || getPreferences(context).contains(AREAS_INTERNAL);
    }

    public static boolean isSdAvailable(Context context) {
        File sd = getSdDir(context);
        return sd != null && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState(sd));
    }

    public static void setAreasDir(File dir) {
        areasDir = dir;
    }

    /**
     * Moves the files in from into the chosen dem dir. Files that cannot be moved stay.
     */
    public static void migrateAreas(File from) {
        File dest = StorageFiles.getPreferredDir(WelbeTia.appContext);
        File[] files = from.listFiles();
        if (dest == null || files == null || from.getAbsoluteFile().equals(dest.getAbsoluteFile()))
            return;
        for (File file : files) {
            try {
                FileUtils.moveFileToDirectory(file, dest, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The SD card's app folder; null when the device has none or it is unavailable.
     */
    private static File getSdDir(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        return dirs.length > 1 ? dirs[1] : null;
    }

    /**
     * The choice is internal vs SD card, unless the app itself is on the SD card or the device
     * has no SD card; then it is internal vs emulated storage.
     */
    private static boolean isSdCase(Context context) {
        return !isAppOnSdCard(context) && hasSdStorage(context);
    }

    private static boolean isAreasInternal(Context context) {
        return isSdCase(context) ? isInternalStorageSelected(context) : isInternalSelectedEmulated(context);
    }
}
