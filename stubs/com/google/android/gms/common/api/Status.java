// Stand-in for Google Play services location (com.google.android.gms): the outcome of a location
// settings check; its resolution opens the system's location settings for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("Status " + statusCode + " has no resolution");
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
