/*
 * Singleton that builds and refreshes the panorama generator on background threads and reports
 * progress to the handler field. prepare builds a generator on an AsyncTask worker, either
 * installing it directly or keeping it as pendingGenerator and then calling updateModule with
 * pendingScene. updateModule starts a HandlerThread per call and takes one of three paths: a full
 * generate, a swap to the pending generator for a given scene, or an incremental update of
 * currentScene. Status and error codes reach handler as message what values, and the state field
 * keeps a second update from starting while one is UPDATING or DOWNLOADING.
 */
package app.overlay.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.cv.exception.PanoramaDownloadException;

import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.GenerationMetadata;
import app.peaks.engine.model.PanoramaGenerator;
import app.peaks.engine.model.PanoramaScene;
import app.peaks.engine.model.SourceType;
import app.cv.render.RenderCallback;
import app.overlay.connection.ConnectionMonitor;

import app.overlay2.FieldOfView;
import app.overlay2.PreviewSize;
import areas.util.AreaUtils;

public enum ModuleUpdater {
    INSTANCE;

    /**
     * Moves NULL to INITIALIZED after prepare, to DOWNLOADING or UPDATING while work runs, then to
     * UPDATED on success or WAITING on failure; reset returns it to NULL.
     */
    public UpdateState state = UpdateState.NULL;
    public PanoramaGenerator generator;
    /**
     * Built by prepare when a pending generation is requested and installed by the swap branch of
     * updateModule, which clears it only after a successful swap.
     */
    public PanoramaGenerator pendingGenerator;
    /**
     * Set by reloadModule from a clone of the current generator's last scene, and handed to
     * updateModule when the pending generator is ready.
     */
    public PanoramaScene pendingScene;
    /**
     * Receives all status messages; updateModule does nothing while it is null, and prepare then
     * skips its what 0 notice.
     */
    public Handler handler;
    /**
     * Copy of the last generated scene; while it is null the full generate path is taken, and
     * reportFailure and failed incremental updates reset it to null.
     */
    public PanoramaScene currentScene;
    /**
     * Replaced on each prepare; before the first prepare getConnectionState reports ONLINE.
     */
    public ConnectionMonitor connectionMonitor;

    public void prepare(final SourceType.Mode mode, final boolean pendingGeneration, final boolean pendingUpdate) {
        mode.toString();
        // Field of view and preview size are read on the calling thread before the task starts, so
        // the generator uses the values current at this call.
        final FieldOfView fov = WelbeTia.getFieldOfView();
        final PreviewSize previewSize = WelbeTia.getPreviewSize();

        // The same monitor is given to the generator's RenderCallback and later read by
        // getConnectionState, so analytics report the connection of the generator built here.
        connectionMonitor = new ConnectionMonitor(pendingUpdate);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (pendingGeneration) {
                        // A pending generation builds into pendingGenerator, leaving the current
                        // generator in use until the swap branch of updateModule replaces it.
                        pendingGenerator = new PanoramaGenerator(mode,
                                new RenderCallback(connectionMonitor),
                                fov.horizontalAngle,
                                fov.verticalAngle,
                                previewSize.width,
                                previewSize.height,
                                WelbeTia.alignmentCandidates,
                                false);
                    } else {
                        // Goes through the synchronized setter so getGenerator callers take the
                        // same lock.
                        setGenerator(new PanoramaGenerator(mode,
                                new RenderCallback(connectionMonitor),
                                fov.horizontalAngle,
                                fov.verticalAngle,
                                previewSize.width,
                                previewSize.height,
                                WelbeTia.alignmentCandidates,
                                false));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread after doInBackground, even when
                // construction threw, because the exception is caught there.
                if (pendingGeneration) {
                    // false with a non-null scene reaches the swap branch only if currentScene is
                    // set; with currentScene null, updateModule takes the full generate path
                    // instead.
                    updateModule(false, pendingScene.area, pendingScene, pendingUpdate);
                }
                else {
                    state = UpdateState.INITIALIZED;
                    if (ModuleUpdater.this.handler != null) {
                        ModuleUpdater.this.handler.sendEmptyMessage(0);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized PanoramaGenerator getGenerator() {
        return generator;
    }

    public ConnectionMonitor.ConnectionType getConnectionState() {
        if (connectionMonitor == null) return ConnectionMonitor.ConnectionType.ONLINE;
        else return connectionMonitor.getConnectionType();
    }

    public void updateModule(boolean pendingGeneration, final AreaInfo area, final PanoramaScene scene, final boolean pendingUpdate) {
        if (state.equals(UpdateState.UPDATING) || state.equals(UpdateState.DOWNLOADING)) return;
        // Without a handler nothing can be reported, so no thread is started.
        if (handler == null) return;

        // Each call starts its own worker thread. Every path that ends, and reportFailure, quits it.
        final HandlerThread thread = new HandlerThread("ModuleUpdater");
        thread.start();
        // Messages below are obtained from threadHandler only for their what code; sending them
        // through handler makes handler their target, so they are delivered on handler's looper.
        final Handler threadHandler = new Handler(thread.getLooper());

        // A pending generation or an empty cache forces a full generate.
        if (pendingGeneration || currentScene == null) {
            state = UpdateState.DOWNLOADING;

            if (pendingGeneration) {
                // A pending generation sends what 333 before the what 1 that every full generate
                // sends.
                handler.sendMessage(threadHandler.obtainMessage(333));
            }

            handler.sendMessage(threadHandler.obtainMessage(1));

            // Replaces the monitor's listener with an anonymous one that overrides nothing.
            connectionMonitor.setListener(new ConnectionMonitor.Listener() {
            });

            threadHandler.post(new Runnable() {
                // Kept on this Runnable, which is reposted itself for a retry, so the count
                // carries over between attempts.
                public int retries;

                @Override
                public void run() {
                    try {
                        // Network availability is checked at each attempt, so a retry can switch
                        // between online and offline generation.
                        generator.generate(area, WelbeTia.peaksProximity, AreaUtils.isNetworkAvailable(WelbeTia.appContext));
                        // Check if valid frames have been generated
                        if (generator.getFrames(true).isEmpty()) {
                            reportFailure(thread, threadHandler, 104);
                        } else {
                            state = UpdateState.UPDATED;
                            // The analytics event name depends on the monitor's connection type at
                            // the moment of success.
                            if (getConnectionState() == ConnectionMonitor.ConnectionType.ONLINE) WelbeTia.analytics.logEvent("render_online_success", new Bundle());
                            else WelbeTia.analytics.logEvent("render_offline_success", new Bundle());
                            // Stores a clone instead of generator.scene itself, so later generator
                            // runs act on their own scene object.
                            currentScene = (PanoramaScene) generator.scene.clone();
                            handler.sendMessage(threadHandler.obtainMessage(3));
                            thread.quit();
                        }
                    } catch (PanoramaDownloadException e) {
                        // Report this error to crash analytics
                        try {
                            FirebaseCrashlytics.getInstance().log(e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e.getCause());
                        } catch (Exception e1) {e1.printStackTrace();}

                        // Picks the error code by the reason's position in its enum: 0 reports
                        // 102, 1 reports 103 and 3 reports 100. Position 2 retries: the first two
                        // failures repost after 1000 ms with retries at 1 and 2, and the third
                        // makes retries 3 and reports 101, so there are at most three attempts.
                        switch (e.reason.ordinal()) {
                            case 0:
                                reportFailure(thread, threadHandler, 102);
                                break;
                            case 1:
                                reportFailure(thread, threadHandler, 103);
                                break;
                            case 2:
                                retries++;
                                if (retries <= 2) {
                                    // Retry at most twice before reporting failure
                                    // Retry after 1 second
                                    threadHandler.postDelayed(this, 1000);
                                } else {
                                    reportFailure(thread, threadHandler, 101);
                                }
                                break;
                            case 3:
                                reportFailure(thread, threadHandler, 100);
                                break;
                        }
                    } catch (CloneNotSupportedException | NullPointerException e) {
                        e.getMessage();
                        // The thread is quit and prepare rebuilds a generator for the configured
                        // source mode; state stays DOWNLOADING, blocking new updates, until
                        // prepare's onPostExecute sets INITIALIZED.
                        thread.quit();
                        prepare(AreaUtils.getSourceMode(WelbeTia.sourceModeIndex), false, pendingUpdate);
                    }
                }
            });
        } else {
            if (scene != null) {
                // Swap path: pendingGenerator is updated to the given scene, installed and the old
                // generator released; state and currentScene stay as they are and no message is
                // sent.
                threadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pendingGenerator.update(scene);

                            // The old generator is captured before the swap so it can be released
                            // once getGenerator already returns the new one.
                            PanoramaGenerator oldGenerator = generator;
                            setGenerator(pendingGenerator);
                            try {
                                oldGenerator.release();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            pendingGenerator = null;
                        } catch (PanoramaDownloadException | NullPointerException e) {
                            e.getMessage();
                        } catch (OutOfMemoryError e) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("out of memory when generating panorama"));
                        } finally {
                            // Runs on success and on every caught failure, so this worker thread
                            // always ends.
                            thread.quit();
                        }
                    }
                });
            } else {
                // Incremental path: used when a scene is cached and no pending generation or scene
                // was requested, and it announces itself with what 2.
                state = UpdateState.UPDATING;

                handler.sendMessage(threadHandler.obtainMessage(2));

                threadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rebuilds from currentScene, replaces it with a clone of the result,
                            // and applies fresh metadata at the current peaks proximity. Any failure drops
                            // currentScene and ends UPDATING, so the next call takes the full
                            // generate path.
                            generator.update(currentScene);
                            state = UpdateState.UPDATED;
                            // The old scene is cleared before the reference is replaced by a clone
                            // of the generator's new scene.
                            currentScene.clear();
                            currentScene = (PanoramaScene) generator.scene.clone();
                            GenerationMetadata metadata = new GenerationMetadata();
                            currentScene.apply(metadata, WelbeTia.peaksProximity);
                            handler.sendMessage(threadHandler.obtainMessage(3));
                        } catch (PanoramaDownloadException | CloneNotSupportedException | NullPointerException e) {
                            e.getMessage();
                            currentScene = null;
                            state = UpdateState.WAITING;
                        } catch (OutOfMemoryError e) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("out of memory when generating panorama"));
                            currentScene = null;
                            state = UpdateState.WAITING;
                        } finally {
                            thread.quit();
                        }
                    }
                });
            }
        }
    }

    // Reports an error to the user and stops processing
    public final void reportFailure(HandlerThread thread, Handler threadHandler, int errorCode) {
        // WAITING lets the next updateModule run, and the null currentScene sends it down the full
        // generate path; the error code is logged under task_msg and forwarded as the message
        // what.
        state = UpdateState.WAITING;
        Bundle bundle = new Bundle();
        bundle.putInt("task_msg", errorCode);
        if (getConnectionState() == ConnectionMonitor.ConnectionType.ONLINE) WelbeTia.analytics.logEvent("render_online_error", bundle);
        else WelbeTia.analytics.logEvent("render_offline_error", bundle);
        currentScene = null;
        if (this.handler != null) {
            handler.sendMessage(threadHandler.obtainMessage(errorCode));
        }
        thread.quit();
    }

    /**
     * freeOnComplete becomes prepare's pendingUpdate, which goes to the new ConnectionMonitor and
     * on to updateModule. If there is no generator or no last scene, the exception is printed and
     * nothing is prepared.
     */
    public void reloadModule(boolean freeOnComplete) {
        try {
            pendingScene = (PanoramaScene) getGenerator().getLastScene().clone();
            // The rebuilt generator uses the same source mode as the current one.
            prepare(generator.getSource().getMode(), true, freeOnComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() throws InterruptedException {
        // State is set before release; if release throws InterruptedException, the exception
        // propagates and generator keeps its old reference.
        state = UpdateState.NULL;
        if (generator != null) generator.release();
        generator = null;
    }

    /**
     * Synchronized like getGenerator, so both use this instance's lock.
     */
    public synchronized void setGenerator(PanoramaGenerator innerGenerator) {
        this.generator = innerGenerator;
    }

    public enum UpdateState {
        NULL, INITIALIZED, UPDATING, DOWNLOADING, UPDATED, WAITING
    }
}
