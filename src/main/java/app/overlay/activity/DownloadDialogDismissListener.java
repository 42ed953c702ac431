package app.overlay.activity;

import android.view.View;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

public class DownloadDialogDismissListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final d.b.a.h_2 dialog;

    public DownloadDialogDismissListener(DownloadFragment downloadFragment, d.b.a.h_2 alertDialog) {
        fragment = downloadFragment;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        ((DownloadActivity) fragment.getActivity()).showMissingSdDialog();
        dialog.dismiss();
    }
}
