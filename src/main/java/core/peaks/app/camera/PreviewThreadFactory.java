/*
 * Makes the executor threads that compress a recording's preview frames: each is numbered from 1,
 * runs at background priority and is a daemon, so it never keeps the process alive.
 */
package core.peaks.app.camera;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background daemon threads for compressing the preview frames of a recording.
 */
public class PreviewThreadFactory implements ThreadFactory {
    public final CameraPreview preview;
    public final AtomicInteger threadCount = new AtomicInteger();

    public PreviewThreadFactory(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the new thread because this call changes the priority of the calling
                // thread only.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "CameraPreview-frame-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
