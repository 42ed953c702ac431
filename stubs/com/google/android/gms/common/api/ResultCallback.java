// Stand-in for Google Play services location (com.google.android.gms): receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
