/*
 * Builds paths to saved pictures and their JSON data, and copies a picture into the shared image
 * collection. The Originals folder sits under the primary dir on Android 10 and later and under
 * the secondary dir before that, and it is passed through ensureDir and hideFromMedia on every
 * call. The path helpers only build names and do not check that the files exist.
 */
package app.overlay2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.welbetia.ar.control.WelbeTia;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OriginalsFiles extends AreasPreferences {

    /** From Android 10 a picture reaches the gallery as a copy in DCIM/WelbeTia through the MediaStore. */
    public static void addToMediaStore(File picture) throws IOException {
        ContentResolver resolver = WelbeTia.appContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "WelbeTia");
        // If the insert returns no URI, nothing is copied and no error is raised.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            OutputStream out = resolver.openOutputStream(uri);
            if (out != null) {
                // The whole file is copied into the new MediaStore entry before the stream is
                // closed.
                FileUtils.copyFile(picture, out);
                out.close();
            }
        }
    }

    /**
     * Returns three files in fixed order: the JPEG and the JSON in Originals, then a JPEG of the
     * same name in the primary dir on Android 10+ or in the secondary dir before it. For example
     * "img1" yields Originals/img1.jpg, Originals/img1.json and the outer img1.jpg.
     */
    public static List<File> getOriginalFiles(String imageName){
        ArrayList<File> files = new ArrayList<>();
        File jpg = new File(getOriginalsDir(), imageName + ".jpg");
        files.add(jpg);
        File json = new File(getOriginalsDir(), imageName + ".json");
        files.add(json);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            jpg = new File(getPrimaryDir().getPath(), imageName + ".jpg");
            files.add(jpg);
        }else {
            jpg = new File(getSecondaryDir().getPath(), imageName + ".jpg");
            files.add(jpg);
        }

        return files;
    }

    /**
     * Same path as the second entry of getOriginalFiles.
     */
    public static String getJsonPath(String imageName){
        return getOriginalsDir().getPath() + File.separator +
                imageName + ".json";
    }

    public static String getJpgPath(String imageName){
        return getOriginalsDir().getPath() + File.separator +
                imageName + ".jpg";
    }


    /**
     * Independent of the build version, unlike getOriginalFiles: always the primary dir, just as
     * getSecondaryJpgPath always uses the secondary one.
     */
    public static String getPrimaryJpgPath(String imageName){
        return getPrimaryDir().getPath() + File.separator +
                imageName + ".jpg";
    }

    public static String getSecondaryJpgPath(String imageName){
        return getSecondaryDir().getPath() + File.separator +
                imageName + ".jpg";
    }

    public static File getOriginalsDir() {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            dir = getPrimaryDir();
            File panoDir = new File(dir, "Originals");
            AreasPreferences.ensureDir(panoDir);
            AreasPreferences.hideFromMedia(panoDir);
            return panoDir;
        }
        else {
            dir = getSecondaryDir();
            File panoDir = new File(dir, "Originals");
            AreasPreferences.ensureDir(panoDir);
            AreasPreferences.hideFromMedia(panoDir);
            return panoDir;
        }
    }


}
