package app.peaks.engine.model;

/**
 * How the generator aligns peaks with the camera: compass only, or corrected by a vision skyline.
 */
public class SourceType {

    /**
     * Stored as its index (WelbeTia.sourceModeIndex): keep SENSOR first and the order unchanged.
     */
    public enum Mode {
        SENSOR,
        VISION_EDGES,
        VISION_SKYLINE,
        VISION_DNN
    }

    public final Mode mode;

    public SourceType(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}
