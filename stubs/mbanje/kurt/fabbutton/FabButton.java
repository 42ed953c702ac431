// Stand-in for mbanje.kurt.fabbutton.FabButton (a circular button with a progress ring, not served by any
// registry): a FrameLayout with a round icon and an indeterminate ring around it.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {

    private final ImageView icon;
    private final ProgressBar ring;
    private int endIconRes;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ring = new ProgressBar(context);
        ring.setIndeterminate(true);
        ring.setVisibility(View.GONE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF1565C0);
        icon = new ImageView(context);
        icon.setBackground(circle);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        icon.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        addView(icon, lp);
    }

    /** Shows iconRes now; endIconRes replaces it when the progress completes. */
    public void setIcon(int iconRes, int endIconRes) {
        this.endIconRes = endIconRes;
        icon.setImageResource(iconRes);
    }

    public void showProgress(boolean show) {
        ring.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) setVisibility(View.VISIBLE);
    }

    /** Hides the ring and shows the end icon; a second later the button goes, unless progress showed again. */
    public void onProgressCompleted() {
        showProgress(false);
        if (endIconRes != 0) {
            icon.setImageResource(endIconRes);
        }
        postDelayed(() -> {
            if (ring.getVisibility() != View.VISIBLE) setVisibility(View.GONE);
        }, 1000);
    }
}
