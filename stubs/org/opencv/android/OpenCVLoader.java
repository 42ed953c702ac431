// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader of the OpenCV Android SDK): loads the
// native opencv_java library of bytedeco's OpenCV build for this platform.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    /** Loads opencv_java; true when it is loaded. */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
