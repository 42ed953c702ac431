/*
 * Draws one peak label as a colored disc with the icon at its center and a white pill holding the
 * label text, tilted 35 degrees up to the right. The whole label sits above the caller's canvas
 * origin. Sizes come from the text bounds and the icon height. Every translate and rotate is
 * undone before returning, so the caller's canvas transform ends unchanged.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welbetia.ar.control.WelbeTia;

import app.peaks.engine.model.PeakData;

public enum LabelRenderer implements LabelDrawer {
    INSTANCE;

    @Override
    public Position getPosition() {
        return Position.RIGHT;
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

        // calculate vertical centering
        bounds.top = -height / 2;
        // Keeps an odd height intact: text 15 px tall gives top -7 and bottom 8.
        bounds.bottom = height / 2 + height % 2;
        // anchor x at 0
        bounds.left = 0;
        bounds.right = width;

        // check whether the icon would stick out of the label
        if (iconSize > bounds.height()) {
            // With icon 40, text height 15 and padding 4, pad is 16.5; the int Rect truncates, so
            // top becomes -23, bottom 24 and the height 47.
            float pad = (iconSize - bounds.height()) / 2 + WelbeTia.displayStrategy.getLabelPadding();
            bounds.top -= pad;
            bounds.bottom += pad;
        }
        // extend label rect x coordinate to center at origin
        bounds.left -= iconSize / Math.sqrt(2.);

        Rect textBounds = new Rect(bounds);
        float radius = bounds.height() / 2f;
        float cy = bounds.exactCenterY();

        // With that 47 px height the radius is 23.5, and the label is shifted up by 47 so the disc
        // sits above the anchor.
        canvas.translate(0, -2 * radius);
        // draw label background
        canvas.drawCircle(0, 0, radius, bgFill);
        bounds.left += radius;
        // Text starts 1.5 radii right of the pill's left edge, and the pill grows by the same
        // amount on the right to make room for the end cap.
        textBounds.left = bounds.left + Math.round(1.5f * radius);
        textBounds.right = bounds.right = textBounds.right + Math.round(1.5f * radius);

        Paint labelColor = CompassRenderer.getPeakPaint(peak.type, peak.status, facadeVisible);
        CompassRenderer.drawRing(canvas, radius, labelColor.getColor(), 2);

        canvas.rotate(-35, 0, 0);
        // draw label background caps
        canvas.drawCircle(bounds.right, cy, radius, bgFill);
        canvas.drawRect(bounds, bgFill);
        // draw label text vertically centered
        canvas.drawText(label, textBounds.left, cy - (textFill.descent() + textFill.ascent()) / 2f, textFill);

        // Drawn after the pill so the colored disc covers the pill's left end.
        canvas.drawCircle(0, 0, radius - 2, labelColor);

        // Rotating back before the bitmap keeps the icon upright.
        canvas.rotate(35, 0, 0);
        Bitmap labelIcon = WelbeTia.displayStrategy.getIcon();
        canvas.drawBitmap(labelIcon, -iconSize / 2f, -iconSize / 2f, bgFill);
        canvas.translate(0, 2 * radius);
    }

}
