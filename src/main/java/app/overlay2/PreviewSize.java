package app.overlay2;

import android.graphics.Point;
import android.view.Display;

/**
 * A width and height in pixels (display, camera frame, picture or on-screen preview). Mutable:
 * callers swap the two in place to get landscape order.
 */
public class PreviewSize {
    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The display's full physical size in pixels. */
    public static PreviewSize fromDisplay(Display display) {
        Point point = new Point();
        display.getRealSize(point);
        return new PreviewSize(point.x, point.y);
    }

    public static PreviewSize of(Point point) {
        return new PreviewSize(point.x, point.y);
    }

    public static PreviewSize from(Point point) {
        return of(point);
    }

    /**
     * The largest size with content's aspect ratio that fits in container. Example: a 1280x720
     * preview in a 2340x1080 display gives 1920x1080.
     */
    public static PreviewSize fit(PreviewSize container, PreviewSize content) {
        float scale = Math.min((float) container.width / content.width, (float) container.height / content.height);
        return new PreviewSize(Math.round(content.width * scale), Math.round(content.height * scale));
    }

    /** The size an image takes when shown centred and fitted in container: the same as fit. */
    public static PreviewSize scale(PreviewSize container, PreviewSize content) {
        return fit(container, content);
    }
}
