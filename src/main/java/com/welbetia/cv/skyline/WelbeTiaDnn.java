/*
 * Wraps a native DNN by its handle: initialize returns the handle, and the static natives use it
 * to read sizes, process one Mat address into another, and free it.
 */
package com.welbetia.cv.skyline;

public class WelbeTiaDnn {

    // Pointer to the native WelbeTia DNN
    public long nativeHandle;
    public int rows;
    public int columns;

    public WelbeTiaDnn() {
        rows = columns = 0;
        nativeHandle = 0;
    }

    public static native long initialize(int rows, int columns, int useGPU);
    public static native int rows(long nativeHandle);
    public static native int columns(long nativeHandle);
    public static native void process(long nativeHandle, long matAddrInput, long matAddrOutput);
    public static native void finalize(long nativeHandle);

    @Override
    public void finalize() throws Throwable {
        // A zero handle means no native instance, so zero is never passed to native finalize.
        if (nativeHandle != 0)
            finalize(nativeHandle);
        nativeHandle = 0;
        super.finalize();
    }
}
