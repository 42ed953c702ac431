package app.overlay.activity;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Button of a permission rationale dialog: asks for the permission with the given request code
 * (0 unless told), answered in the activity's onRequestPermissionsResult.
 */
public class RequestPermissionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String permission;
    public final int requestCode;

    public RequestPermissionListener(Activity activity, String permission) {
        this(activity, permission, 0);
    }

    public RequestPermissionListener(Activity activity, String permission, int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
