/*
 * Handles the download button of an area dialog: it dismisses the dialog it was built with and
 * then, depending on the storage option reported by StorageFiles, either prepares a second dialog
 * that leads the user to change the area storage settings or starts the download service. The
 * fragment supplies the activity and context for each step, and the stored intent is passed on as
 * it stands to DownloadFragment.startDownloadService only when storage is usable and a network is
 * available.
 */
package app.overlay.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import app.overlay2.DismissDialogListener;
import app.overlay2.StorageFiles;
import areas.util.AreaUtils;

public class AreaDownloadClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final AlertDialog dialog;
    /**
     * Download request forwarded to the download service once the storage and network checks pass.
     */
    public final Intent intent;

    public AreaDownloadClickListener(
            DownloadFragment downloadFragment, AlertDialog alertDialog, Intent intent) {
        fragment = downloadFragment;
        dialog = alertDialog;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        // The originating dialog is closed first, whichever branch follows.
        dialog.dismiss();

        // The replacement dialog uses the app theme and the dialog_areas layout, whose
        // btn_negative and btn_positive buttons are looked up below.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style
                .AppTheme);
        builder.setView(R.layout.dialog_areas);
        // Not cancelable, so back presses and outside taps cannot close it and one of its two
        // buttons has to.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        // Display a dialog about missing external storage.
        //  If user wants to continue, he must change areas storage option to local storage.
        if (StorageFiles.StorageOption.EXTERNAL_STORAGE_MISSING.equals(
                StorageFiles.getStorageOption(WelbeTia.appContext))) {
            // Set correct title and description
            DownloadFragment.setDialogContent(alertDialog, R.string
                            .area_corrupted_SD_dialog_title,
                    R.string.area_corrupted_SD_dialog_description);
            // Configure negative button
            Button negativeButton = alertDialog.findViewById(R.id
                    .btn_negative);
            // findViewById can return null when the layout's views are not in place yet, so each
            // button is configured only when found.
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new DismissDialogListener(alertDialog));
                negativeButton.setText(R.string.generic_cancel);
            }
            // Configure positive button
            Button positiveButton = alertDialog.findViewById(R.id
                    .btn_positive);
            if (positiveButton != null) {
                // The cast assumes the fragment's activity is a DownloadActivity; any other host
                // makes this click throw ClassCastException.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show the DownloadActivity missing SD dialog
                        ((DownloadActivity) fragment.getActivity())
                                .showMissingSdDialog();
                        // Dismiss current dialog
                        alertDialog.dismiss();
                        Toast.makeText(fragment.getContext(), R.string
                                .synchronization_started_msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                positiveButton.setText(R.string.btn_change_areas_storage_settings);
            }
        }
        // If everything is OK, start the download normally
        //  But if the network is not there, let the user know
        else {
            // Check for internet connection
            if (!AreaUtils.isNetworkAvailable(fragment.getContext())) {
                // Without a network nothing is started; only a long toast is shown.
                Toast.makeText(fragment.getContext(),
                        R.string.error_no_network, Toast.LENGTH_LONG).show();
            } else {
                // Reached only when the storage option is not EXTERNAL_STORAGE_MISSING and a
                // network is available.
                DownloadFragment.startDownloadService(intent, fragment.getContext(), false, false);
                Toast.makeText(fragment.getContext(), R.string
                        .synchronization_started_msg, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
