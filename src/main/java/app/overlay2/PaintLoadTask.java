/*
 * Loads every CompassOverlay resource in one background pass and writes it straight into the
 * overlay's public fields, so later getters find them non-null and skip their own lazy loading.
 * onPostExecute runs on the main thread after that pass and sets loaded, which signals that all
 * fields are filled.
 */
package app.overlay2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

public class PaintLoadTask extends AsyncTask<Void, Void, Void> {
        public final CompassOverlay overlay;
        public final Context context;

        public PaintLoadTask(CompassOverlay overlay, Context context) {
            super();
            this.overlay = overlay;
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... params) {

            Resources r = context.getResources();
            overlay.bitmap = BitmapFactory.decodeResource(r, 2131165377);
            overlay.background = ContextCompat.getDrawable(WelbeTia.appContext, R.drawable.compass_bg);

            Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            titlePaint.setTextSize(r.getDimension(R.dimen.compass_text));
            overlay.titlePaint = titlePaint;

            // Built after titlePaint because it copies it; whitePaint below copies labelPaint in
            // turn, so these three steps must keep this order.
            Paint labelPaint = new Paint(overlay.titlePaint);
            labelPaint.setColor(Color.BLACK);

            // Same rule as CompassOverlay.getLabelPaint: a stored NORMAL gives the normal size,
            // and any other value gives the big size.
            if (AppPreferences.getLabelSize(WelbeTia.appContext).equals(AppPreferences.PEAKS_LS_NORMAL))
                labelPaint.setTextSize(r.getDimension(R.dimen.label_text_normal));
            else
                labelPaint.setTextSize(r.getDimension(R.dimen.label_text_big));

            overlay.labelPaint = labelPaint;

            Paint whitePaint = new Paint(overlay.labelPaint);
            whitePaint.setColor(Color.WHITE);
            overlay.whitePaint = whitePaint;

            overlay.weights = overlay.computeWeights();
            // Fills the overlay's own color table only if it is still empty.
            overlay.initColors(overlay.colors);
            overlay.labelPadding = r.getDimension(R.dimen.label_padding);
            overlay.barHeightMax = r.getDimension(R.dimen.compass_bar_h_max);
            overlay.barWidthMin = r.getDimension(R.dimen.compass_bar_w_min);
            overlay.barWidthMax = r.getDimension(R.dimen.compass_bar_w_max);
            overlay.overlayHeight = r.getDimension(R.dimen.compass_overlay_height);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            overlay.loaded = true;
            super.onPostExecute(aVoid);

        }
    }
