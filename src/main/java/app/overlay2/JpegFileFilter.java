/*
 * Accepts names ending in lowercase ".jpg" only; ".JPG" and ".jpeg" are rejected.
 */
package app.overlay2;

import java.io.File;
import java.io.FilenameFilter;

public class JpegFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return (name.endsWith(".jpg"));
    }
}
