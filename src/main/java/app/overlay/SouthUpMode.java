/*
 * Draws a peak label rotated the other way from LabelRenderer. A round badge sits two radii above
 * the anchor, and the pill-shaped text body runs to its left at a 35-degree tilt. The icon is
 * drawn upright over the badge. The canvas translations and rotations are undone at the end, so
 * the caller's origin is back where it was.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welbetia.ar.control.WelbeTia;

import app.peaks.engine.model.PeakData;

/**
 * LabelRenderer's mirror image, used when the phone is held the other way round: the label body
 * extends to the left of the anchor and the text is tilted by +35 degrees.
 */
public enum SouthUpMode implements LabelDrawer {
    INSTANCE;

    @Override
    public Position getPosition() {
        return Position.LEFT;
    }

    @Override
    public void drawLabel(Canvas canvas, PeakData peak, boolean facadeVisible) {
        Paint bgFill = WelbeTia.displayStrategy.getWhitePaint();
        Paint textFill = WelbeTia.displayStrategy.getLabelPaint();

        String label = WelbeTia.distanceMode.formatLabel(peak);

        float iconSize = WelbeTia.displayStrategy.getIcon().getHeight();
        Rect bounds = new Rect();
        textFill.getTextBounds(label, 0, label.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();

        // The rect is built as in LabelRenderer (extending right of the anchor) and mirrored at
        // drawing time.
        bounds.top = -height / 2;
        // Adding height % 2 keeps the full text height when it is odd: a height of 15 gives top -7
        // and bottom 8.
        bounds.bottom = height / 2 + height % 2;
        bounds.left = 0;
        bounds.right = width;

        if (iconSize > bounds.height()) {
            float pad = (iconSize - bounds.height()) / 2 + WelbeTia.displayStrategy.getLabelPadding();
            bounds.top -= pad;
            bounds.bottom += pad;
        }
        // The compound assignment truncates to int: an icon 40 high gives 0 - 28.28, which is
        // stored as -28.
        bounds.left -= iconSize / Math.sqrt(2.);

        float radius = bounds.height() / 2f;
        float cy = bounds.exactCenterY();
        bounds.left += radius;
        int textLeft = bounds.left + Math.round(1.5f * radius);
        bounds.right = bounds.right + Math.round(1.5f * radius);
        // Mirrors the right-extending rect about x = 0, so a rect from 10 to 90 becomes one from
        // -90 to -10.
        Rect mirrored = new Rect(-bounds.right, bounds.top, -bounds.left, bounds.bottom);

        canvas.translate(0, -2 * radius);
        canvas.drawCircle(0, 0, radius, bgFill);

        Paint labelColor = CompassRenderer.getPeakPaint(peak.type, peak.status, facadeVisible);
        CompassRenderer.drawRing(canvas, radius, labelColor.getColor(), 2);

        canvas.rotate(35, 0, 0);
        canvas.drawCircle(mirrored.left, cy, radius, bgFill);
        canvas.drawRect(mirrored, bgFill);
        // Starting at -textLeft - width puts the text's right edge at -textLeft. Subtracting half
        // of descent plus ascent centres the glyphs on cy.
        canvas.drawText(label, -textLeft - width, cy - (textFill.descent() + textFill.ascent()) / 2f, textFill);

        // Drawn after the body so the peak-coloured dot stays on top of it.
        canvas.drawCircle(0, 0, radius - 2, labelColor);

        canvas.rotate(-35, 0, 0);
        Bitmap labelIcon = WelbeTia.displayStrategy.getIcon();
        canvas.drawBitmap(labelIcon, -iconSize / 2f, -iconSize / 2f, bgFill);
        canvas.translate(0, 2 * radius);
    }
}
