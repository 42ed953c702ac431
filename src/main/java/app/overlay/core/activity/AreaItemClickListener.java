package app.overlay.core.activity;

import android.view.View;

import com.welbetia.ar.control.DownloadFragment;

/**
 * Tap on an areas list row: opens the area's details dialog.
 */
public class AreaItemClickListener implements View.OnClickListener {
    public final DownloadFragment.DownloadAdapter.AreaViewHolder holder;

    public AreaItemClickListener(DownloadFragment.DownloadAdapter.AreaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        DownloadFragment.showAreaDetails(holder.outerFragment(), v);
    }
}
