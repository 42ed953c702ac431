package app.overlay.vision.config;

/**
 * Vision settings shared by the skyline segmentation: the threshold (0-255) at which the sky
 * probability map is binarised. Set from the "defaultCVThreshold" preference at start-up.
 */
public final class VisionConfig {

    private static volatile int threshold = 162;

    private VisionConfig() {
    }

    public static int getThreshold() {
        return threshold;
    }

    public static void setThreshold(int value) {
        threshold = value;
    }
}
