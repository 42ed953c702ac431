package app.overlay.core.model;

import com.welbetia.ar.control.WelbeTia;

import app.overlay.CompassRenderer;
import app.peaks.engine.model.PeakData;

/** The label shows the peak's height ("peaksDistanceOverAltitude" true), e.g. "Mont Blanc 4808 m". */
public enum DistanceOverAltitude implements DistanceMode {
    INSTANCE;

    @Override
    public String formatLabel(PeakData peak) {
        // An unknown altitude (0, negative or NaN) leaves the name alone.
        if (!(peak.altitude > 0)) {
            return CompassRenderer.peakName(peak);
        }
        return CompassRenderer.peakName(peak) + " " + WelbeTia.unitSystem.formatAltitude(peak.altitude);
    }
}
