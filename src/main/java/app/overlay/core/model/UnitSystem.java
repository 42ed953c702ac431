package app.overlay.core.model;

import java.util.List;

import app.peaks.engine.model.Peak;

/**
 * Formats altitudes and distances, given in metres, for display. Peaks keep their values in metres;
 * only their display labels are rewritten, so converting twice or switching back is harmless.
 */
public interface UnitSystem {

    String formatAltitude(float metres);

    String formatDistance(float metres);

    /** Rewrites the altitude labels of the given peaks in this unit system. */
    default void convertPeaks(List<Peak> peaks) {
        for (Peak peak : peaks) {
            peak.altitudeLabel = formatAltitude(peak.altitude);
        }
    }

    /** Same as convertPeaks, for the peaks of the current panorama. */
    default void applyPeaks(List<Peak> peaks) {
        convertPeaks(peaks);
    }
}
