/*
 * Named stages of recording, saving, download, rendering, field-of-view and peak analysis, drawing
 * and loading.
 */
package app.overlay2;

public enum ProcessingStep {
    RECORD_START,
    RECORD_PROGRESS,
    SAVE_FRAMES,
    SAVE_CAPTURE,
    DOWNLOAD,
    RENDER,
    IMAGE_FOV_ESTIMATION,
    IMAGE_FOV_FROM_CAMERA,
    IMAGE_PEAKS_ANALYSIS,
    IMAGE_SKYLINE_EXTRACTION,
    DRAWING_PEAKS,
    LOADING
}
