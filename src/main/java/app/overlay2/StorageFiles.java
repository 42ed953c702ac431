/*
 * Resolves where area files, downloaded data and renders live, and picks a storage option for the
 * current device. Area JSON always sits under the app's internal files dir in offline/areas, while
 * data files go to a dem subfolder of external storage when it is mounted, or of internal storage
 * otherwise. findExistingFile searches several roots before giving up, and getStorageOption walks
 * the SDK level, the app's install location and the storage state to pick one StorageOption.
 * Helpers from AreasPreferences supply the base dirs and the storage checks.
 */
package app.overlay2;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import areas.util.AreaUtils;

import java.io.File;

public class StorageFiles extends AreasPreferences {


    public static File getAreaFile(Context context, String areaName) {
        // Appends .json when it is missing, so "alps" and "alps.json" both resolve to
        // offline/areas/alps.json.
        if (!areaName.endsWith(".json"))
            areaName += ".json";
        File areasDir = getAreasDir(context);
        return new File(areasDir, areaName);
    }


    public static File getDataFile(Context context, String dataName) {
        // Points into the preferred dem dir whether or not the file exists.
        File dir = getPreferredDir(context);
        return new File(dir, dataName);
    }


    /**
     * Search order is the preferred dem dir, the external files root, the internal files root,
     * then the root from getInternalDir, and the first file that exists wins. Any exception during
     * the later checks is logged to Crashlytics and ends the search.
     */
    public static File findExistingFile(Context context, String dataName) {
        File dataFile = getDataFile(context, dataName);
        if (dataFile.exists())
            return dataFile;

        try {
            dataFile = new File(context.getExternalFilesDir(null), dataName);
            if (dataFile.exists())
                return dataFile;

            dataFile = new File(context.getFilesDir(), dataName);
            if (dataFile.exists())
                return dataFile;

            dataFile = new File(AreasPreferences.getInternalDir(context), dataName);
            if (dataFile.exists())
                return dataFile;
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("issue when trying to recover file in all posisble locations");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // When nothing is found, a File with the bare name is returned, relative to the process
        // working directory, so callers must check exists().
        return new File(dataName);
    }


    public static File getLabeledRendersDir() {
        File dir = AreasPreferences.getPrimaryDir();
        File rendersDir = new File(dir, "LabeledRenders");
        AreasPreferences.ensureDir(rendersDir);
        AreasPreferences.hideFromMedia(rendersDir);
        return rendersDir;
    }

    /**
     * A null dir gives null back, so callers of the dir getters below must handle null.
     */
    public static File getDemDir(File dir) {
        File demDir = null;
        if (dir != null) {
            demDir = new File(dir.getPath(), "dem");
            AreasPreferences.ensureDir(demDir);
        }
        return demDir;
    }

    public static void promptStorageMessage(Context context) {
        // Shows the message only when external storage is not mounted, no areas are downloaded,
        // and storage is not locked.
        if (!isExternalStorageMounted(context) && !AreaUtils.hasDownloadedAreas(context) && !isStorageLocked(context)) {
            AreasPreferences.showStorageMessage(context, true);
        }
    }


    public static File getAreasDir(Context context)  {
        String dataDir = context.getFilesDir().getPath();

        File offlineDir = new File(dataDir, "offline");
        AreasPreferences.ensureDir(offlineDir);
        File jsonDir = new File(offlineDir, "areas");
        AreasPreferences.ensureDir(jsonDir);
        return jsonDir;
    }

    public static String[] listAreas(Context context)  {
        File dir = getAreasDir(context);
        // File.list returns null if the dir cannot be read, and gives names in no set order.
        return dir.list();
    }

    public static File getAreasJsonFile(Context context) {
        String dataDir = context.getFilesDir().getPath();
        File offlineDir = new File(dataDir, "offline");
        AreasPreferences.ensureDir(offlineDir);
        // Sits next to the areas folder, inside offline.
        return new File(offlineDir, "areas.json");
    }

    public enum StorageOption {
        ONLY_INTERNAL,
        INTERNAL_OPTION_TO_MOVE_APP,
        EXTERNAL_STORAGE_MISSING,
        INTERNAL_OR_EXTERNAL,
        INTERNAL_OR_EXTERNAL_NOT_AVAILABLE,
        MOVE_AREAS_TO_SD_APP_IN_SD,
        MOVE_AREAS_TO_PHONE_APP_IN_SD
    }

    /**
     * The checks run in order: install location first, then internal availability, mounting, then
     * lock state. For example, on Android 6+ with the app not on the SD card, internal not
     * available, and external mounted and unlocked, the result is INTERNAL_OPTION_TO_MOVE_APP.
     */
    public static StorageOption getStorageOption(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (isAppOnSdCard(context)) {
                if (AreasPreferences.isAppInInternal(context))
                    return StorageOption.MOVE_AREAS_TO_SD_APP_IN_SD;
                else {
                    File[] obbDirs = ContextCompat.getExternalFilesDirs(context, null);
                    // When this array is null or empty, no case matches and the final
                    // ONLY_INTERNAL is returned.
                    boolean hasObbOnPhone = obbDirs != null && obbDirs.length > 0;

                    if (hasObbOnPhone)
                        return StorageOption.MOVE_AREAS_TO_PHONE_APP_IN_SD;
                }
            }
            else {
                if (AreasPreferences.isInternalAvailable(context))
                    return StorageOption.INTERNAL_OR_EXTERNAL;
                else if (!isExternalStorageMounted(context))
                    return StorageOption.EXTERNAL_STORAGE_MISSING;
                else if (isStorageLocked(context))
                    return StorageOption.INTERNAL_OR_EXTERNAL_NOT_AVAILABLE;
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        return StorageOption.INTERNAL_OPTION_TO_MOVE_APP;
                    else
                        return StorageOption.ONLY_INTERNAL;
                }
            }
        }
        else {
            // Before KitKat only two checks apply; every other case falls through to
            // ONLY_INTERNAL.
            if (AreasPreferences.isInternalAvailable(context))
                return StorageOption.INTERNAL_OR_EXTERNAL;
            else if (!isExternalStorageMounted(context))
                return StorageOption.EXTERNAL_STORAGE_MISSING;
        }

        return StorageOption.ONLY_INTERNAL;
    }

    public static long getStorageSpace(Context context) {
        // Measures the same root that getPreferredDir uses, not its dem subfolder.
        File storageLocation = AreasPreferences.isExternalStorageMounted(context) ? AreasPreferences.getExternalDir(context) : AreasPreferences.getInternalDir(context);
        return AreasPreferences.getUsableSpace(storageLocation);
    }

    public static File getPreferredDir(Context context) {
        File dir = AreasPreferences.isExternalStorageMounted(context) ? AreasPreferences.getExternalDir(context) : AreasPreferences.getInternalDir(context);
        return getDemDir(dir);
    }


    public static File getAlternateDir(Context context) {
        // The reverse of getPreferredDir: internal when external is mounted, external otherwise.
        File dir = AreasPreferences.isExternalStorageMounted(context) ? AreasPreferences.getInternalDir(context) : AreasPreferences.getExternalDir(context);
        return getDemDir(dir);
    }

    /**
     * The dem dir on the external root, null when that storage is unavailable.
     */
    public static File getExternalAreasDirectory(Context context) {
        return getDemDir(AreasPreferences.getExternalDir(context));
    }

    public static File getInternalAreasDirectory(Context context) {
        return getDemDir(AreasPreferences.getInternalDir(context));
    }

    public static File getAppDir(Context context) {
        // Follows where the app is installed rather than which storage is mounted.
        File appDir = AreasPreferences.isAppInInternal(context) ? getDemDir(context.getFilesDir()) : getDemDir(context.getExternalFilesDir(null));
        return appDir;
    }
    
}
