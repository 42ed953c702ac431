package app.peaks.engine.model;

import java.util.List;

/**
 * Labels for one sensor reading. pageMode: none of the current page is in view, but peaks of other
 * pages are.
 */
public class PeakResult {

    public final List<PeakData> peaks;
    public final boolean pageMode;

    public PeakResult(List<PeakData> peaks, boolean pageMode) {
        this.peaks = peaks;
        this.pageMode = pageMode;
    }
}
