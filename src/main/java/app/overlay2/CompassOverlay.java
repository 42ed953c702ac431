/*
 * Holds the shared drawing resources for a compass overlay as a single enum instance: an icon
 * bitmap, text paints, colors, bar dimensions and per-sample weights. Each value can be filled
 * lazily by its getter on first use, or all at once by PaintLoadTask, which writes the public
 * fields directly and then sets loaded. Getters treat a null field as not yet loaded, which is why
 * the dimensions are boxed Floats. Paints build on each other: the label paint copies the title
 * paint and the white paint copies the label paint, so the order of creation matters.
 */
package app.overlay2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

public enum CompassOverlay {

    INSTANCE;

    /**
     * Sixteen compass points starting at N and running through W, S and E, that is
     * counter-clockwise.
     */
    public static final String[] directions = {"N", "NNW", "NW", "WNW", "W", "WSW", "SW", "SSW", "S", "SSE", "SE", "ESE", "E", "ENE", "NE", "NNE"};
    public static final int directionCount = directions.length;
    /**
     * 16 directions times 2^3 gives 128 samples, eight for each direction.
     */
    public static final int sampleCount = (int) (directionCount * Math.pow(2, 3));

    /**
     * Maps a color resource id to its resolved color value.
     */
    public SparseIntArray colors = new SparseIntArray();

    public Bitmap bitmap;

    public Drawable background;

    public Paint titlePaint;

    public Paint whitePaint;

    public Paint labelPaint;

    /**
     * Boxed so that null can mean not yet read from resources.
     */
    public Float overlayHeight;

    public Float labelPadding;

    public Float barHeightMax;

    public Float barWidthMin;

    public Float barWidthMax;

    public float[] weights;

    /**
     * Set to true by PaintLoadTask after its background load finishes.
     */
    public boolean loaded = false;

    CompassOverlay() {
    }

    /**
     * Weights fall with how finely a sample index divides by powers of two: multiples of 8 get 1,
     * other multiples of 4 get 1/2, other even indexes 1/3, and odd indexes 1/4. For example i=16
     * gives 1, i=12 gives 0.5, i=6 gives 1/3 and i=5 gives 0.25.
     */
    public final float[] computeWeights() {

        float[] weights = new float[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            int power = 1;
            // Tests divisibility by 8, then 4, then 2, adding one to power for each test that
            // fails.
            for (int pow = 3; pow > 0; pow--) {
                if (i % (int) Math.pow(2, pow) == 0)
                    break;
                else
                    power++;
            }
            weights[i] = 1f / power;
        }

        return weights;
    }

    public final void initColors(SparseIntArray colors) {
        if (colors == null)
            colors = new SparseIntArray();

        // Fills only an empty table, so repeated calls add the five colors once.
        if (colors.size() == 0) {
            colors.put(R.color.accent_orange_500, ContextCompat.getColor(WelbeTia.appContext, R.color.accent_orange_500));
            colors.put(R.color.light_blue, ContextCompat.getColor(WelbeTia.appContext, R.color.light_blue));
            colors.put(R.color.green, ContextCompat.getColor(WelbeTia.appContext, R.color.green));
            colors.put(R.color.grey, ContextCompat.getColor(WelbeTia.appContext, R.color.grey));
            colors.put(R.color.black, ContextCompat.getColor(WelbeTia.appContext, R.color.black));
        }
    }

    public Bitmap getIcon() {
        // Decoded once and cached; PaintLoadTask may have set it already.
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(WelbeTia.appContext.getResources(), 2131165377);

        return bitmap;
    }

    public Paint getTitlePaint() {
        if (titlePaint == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(WelbeTia.appContext.getResources().getDimension(R.dimen.compass_text));
            titlePaint = paint;
        }
        return titlePaint;
    }

    public Paint getWhitePaint() {
        if (whitePaint == null) {
            // Copies the label paint, so it takes the label text size current when it is first
            // built; a later setLabelSize does not change this cached paint.
            Paint paint = new Paint(getLabelPaint());
            paint.setColor(Color.WHITE);
            whitePaint = paint;
        }
        return whitePaint;
    }

    public Paint getLabelPaint() {
        if (labelPaint == null) {
            Paint textPaint = new Paint(getTitlePaint());
            textPaint.setColor(Color.BLACK);

            Resources r = WelbeTia.appContext.getResources();
            // A stored NORMAL gives the normal size; any other value gives the big size.
            if (AppPreferences.getLabelSize(WelbeTia.appContext).equals(AppPreferences.PEAKS_LS_NORMAL))
                textPaint.setTextSize(r.getDimension(R.dimen.label_text_normal));
            else
                textPaint.setTextSize(r.getDimension(R.dimen.label_text_big));

            labelPaint = textPaint;
        }
        return labelPaint;
    }

    /**
     * Rebuilds the label paint at once from the given value: BIG gives the big size and anything
     * else the normal one. It does not save the value to preferences.
     */
    public void setLabelSize(String labelSize) {
        Paint textPaint = new Paint(getTitlePaint());
        textPaint.setColor(Color.BLACK);

        Resources r = WelbeTia.appContext.getResources();
        if (AppPreferences.PEAKS_LS_BIG.equals(labelSize))
            textPaint.setTextSize(r.getDimension(R.dimen.label_text_big));
        else
            textPaint.setTextSize(r.getDimension(R.dimen.label_text_normal));

        labelPaint = textPaint;
    }

    public float getLabelPadding() {
        if (labelPadding == null) {
            labelPadding = WelbeTia.appContext.getResources().getDimension(R.dimen.label_padding);
        }
        return labelPadding;
    }


    public float getBarHeightMax() {
        if (barHeightMax == null) {
            barHeightMax = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_bar_h_max);
        }
        return barHeightMax;
    }

    /**
     * Fills the color table on the first call and returns the same instance every time.
     */
    public SparseIntArray getColors() {
        initColors(colors);
        return colors;
    }



}
