package app.overlay.core.model;

import app.peaks.engine.model.PeakData;

/** Chooses the one line of text drawn in a peak's label. */
public interface DistanceMode {

    String formatLabel(PeakData peak);
}
