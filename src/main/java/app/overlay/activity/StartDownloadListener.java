/*
 * Handles a tap on the retry button by hiding the retry button and the no-connection text, showing
 * whichever progress views the layout has, and then starting a new LoadAreasTask on the hosting
 * DownloadActivity with its downloaded area ids.
 */
package app.overlay.activity;

import android.view.View;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

/**
 * Retry button of the "all areas" tab: loads the areas list again, showing progress meanwhile.
 */
public class StartDownloadListener implements View.OnClickListener {
    public final DownloadFragment fragment;

    public StartDownloadListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.retryButton.setVisibility(View.GONE);
        fragment.noConnectionText.setVisibility(View.GONE);
        // progressFab and downloadingMessage may be null, so each is checked before use.
        if (fragment.progressFab != null) {
            fragment.progressFab.setVisibility(View.VISIBLE);
            fragment.progressFab.showProgress(true);
        }
        if (fragment.downloadingMessage != null) {
            fragment.downloadingMessage.setVisibility(View.VISIBLE);
        }
        DownloadActivity activity = (DownloadActivity) fragment.getActivity();
        // LoadAreasTask is an inner class of the activity, so it is created through that instance.
        activity.new LoadAreasTask().execute(activity.downloadedAreaIds);
    }
}
