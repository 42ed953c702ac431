/*
 * Click handler that opens the hosting DownloadActivity's missing-SD dialog and then dismisses the
 * dialog it was built with; the cast throws ClassCastException if the fragment is attached to any
 * other activity.
 */
package app.overlay.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

public class DownloadDialogDismissListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final AlertDialog dialog;

    public DownloadDialogDismissListener(DownloadFragment downloadFragment, AlertDialog alertDialog) {
        fragment = downloadFragment;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        ((DownloadActivity) fragment.getActivity()).showMissingSdDialog();
        dialog.dismiss();
    }
}
