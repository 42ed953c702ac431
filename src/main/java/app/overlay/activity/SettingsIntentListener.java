package app.overlay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * "Yes" of the dialog shown after a permission was refused for good: opens the app's details
 * screen in the system settings, where it can still be granted.
 */
public class SettingsIntentListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public SettingsIntentListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        dialog.dismiss();
        activity.startActivity(intent);
    }
}
