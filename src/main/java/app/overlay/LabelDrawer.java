package app.overlay;

import android.graphics.Canvas;

import app.peaks.engine.model.PeakData;

/**
 * Draws one peak label with its anchor at the canvas origin. The position tells on which side of
 * the anchor the label extends; its value is stored as "peaksOrientation" in a picture's metadata.
 */
public interface LabelDrawer {

    enum Position {
        LEFT("left"), RIGHT("right");

        public final String value;

        Position(String value) {
            this.value = value;
        }
    }

    Position getPosition();

    void drawLabel(Canvas canvas, PeakData peak, boolean facadeVisible);
}
