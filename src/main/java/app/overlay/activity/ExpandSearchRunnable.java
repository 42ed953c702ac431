package app.overlay.activity;

import com.welbetia.ar.control.DownloadActivity;

/**
 * Puts the search saved before recreation back into the expanded search view, once; the query
 * listener then filters the list.
 */
public class ExpandSearchRunnable implements Runnable {
    public final DownloadActivity activity;

    public ExpandSearchRunnable(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public void run() {
        if (activity.searchView != null && activity.searchQuery != null) {
            activity.searchView.setQuery(activity.searchQuery, false);
            activity.searchQuery = null;
        }
    }
}
