package app.peaks.engine.model;

import java.util.List;

/**
 * Labels for one sensor reading. otherPagesInView: none of the current page is in view, but peaks of other
 * pages are.
 */
public class PeakResult {

    public final List<PeakData> peaks;
    public final boolean otherPagesInView;

    public PeakResult(List<PeakData> peaks, boolean otherPagesInView) {
        this.peaks = peaks;
        this.otherPagesInView = otherPagesInView;
    }
}
