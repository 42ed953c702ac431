package app.overlay.core.model;

import com.welbetia.ar.control.WelbeTia;

import app.overlay.CompassRenderer;
import app.peaks.engine.model.PeakData;

/** The label shows the peak's distance from the observer, e.g. "Mont Blanc 12.4 km". */
public enum AltitudeOverDistance implements DistanceMode {
    INSTANCE;

    @Override
    public String formatLabel(PeakData peak) {
        // An unknown distance (0, negative or NaN) leaves the name alone.
        if (!(peak.distance > 0)) {
            return CompassRenderer.peakName(peak);
        }
        return CompassRenderer.peakName(peak) + " " + WelbeTia.unitSystem.formatDistance(peak.distance);
    }
}
