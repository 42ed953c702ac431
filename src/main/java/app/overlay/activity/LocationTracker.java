package app.overlay.activity;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.engine.model.AreaInfo;
import app.support.core.location.LocationService;

import java.io.Serializable;
import java.util.Date;

/**
 * Filters location updates against a static current fix. After one update is propagated, further
 * updates are ignored until resume() is called.
 */
public class LocationTracker implements LocationService.LocationCallback, Serializable {
    public boolean pendingStart = false;
    // A fix arrived before the module existed.
    public boolean locationPending = false;
    public static Location location;
    public boolean accepting;

    public static float altitude;
    public static float longitude;
    public static float latitude;
    public static float accuracy;
    public float threshold;
    public static Listener listener;

    /**
     * location must be non-null. Threshold has a floor of 30: accuracy 12 gives 30, and 45 gives
     * 45. Throws if the location service is absent; otherwise registers itself as its callback.
     */
    public LocationTracker(Location location) {
        LocationTracker.location = location;
        altitude = (float) LocationTracker.location.getAltitude();
        longitude = (float) LocationTracker.location.getLongitude();
        latitude = (float) LocationTracker.location.getLatitude();
        accuracy = LocationTracker.location.getAccuracy();
        accepting = true;
        threshold = location.getAccuracy() >= 30 ? location.getAccuracy() : 30;
        LocationService service = LocationService.getInstance();
        if (service == null) throw new NullPointerException();
        LocationService.callback = this;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (accepting) {
            // Outliers skip the age and accuracy checks and are propagated directly.
            if (!isOutlier(newLocation)) {
                // check time difference to current location tstamp
                long t;
                // t is how much newer the new fix is than the current one, in ms: on the
                // elapsed-realtime clock on API 17 and later, on the wall clock below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    t = (newLocation.getElapsedRealtimeNanos()
                            - location.getElapsedRealtimeNanos()) / 1000000;
                } else {
                    t = newLocation.getTime() - location.getTime();
                }
                // Two minutes is 120000 ms.
                boolean muchOlder = t < -1000 * 60 * 2;
                boolean isNewer = t > 0;
                boolean muchNewer = t > 1000 * 60 * 2;
                // True when the new radius is smaller by more than half the threshold: threshold
                // 30, current 50, new 20 gives 30 > 15.
                boolean closerAccuracy =
                        (int) (location.getAccuracy() - newLocation.getAccuracy())
                                > threshold / 2;
                // check outlier
                boolean valid = !muchOlder
                        && (muchNewer || (isNewer && closerAccuracy));
                // A rejected fix keeps the current one, with its timestamps refreshed to now.
                if (!valid) {
                    // update timestamp to retain current location
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        location.setElapsedRealtimeNanos(
                                SystemClock.elapsedRealtimeNanos());
                    }
                    location.setTime(new Date().getTime());
                    return;
                }
            }
            // update location threshold on initial sensor accuracy
            if (threshold > 30) {
                threshold = newLocation.getAccuracy() > 30 ?
                        newLocation.getAccuracy() : 30;
            }
            propagate(newLocation);
        }
    }

    /**
     * Argument order is altitude, longitude, latitude.
     */
    public synchronized AreaInfo snapshot() {
        return new AreaInfo(altitude, longitude, latitude);
    }

    @Override
    public void resume() {
        accepting = true;
    }

    /**
     * Requests a location refresh and propagates the last known location.
     */
    public void retryLastLocation() {
        // update location to retrieve changes asynchronously
        FirebaseCrashlytics.getInstance().log("currentLocation is null?" + location);
        // Requests a refresh with 60000, then propagates the cached fix; a null cached fix is only
        // logged by propagate.
        LocationService.getInstance().requestLocation(60000);
        propagate(location);
    }

    /**
     * An outlier lies farther than threshold and its accuracy is not better by more than
     * threshold. With threshold 30, a fix 50 m away whose accuracy goes from 20 to 10 (delta -10)
     * counts. Accuracy delta is truncated to int.
     */
    public final boolean isOutlier(Location newLocation) {
        // check distance from current location
        float locationDelta = location.distanceTo(newLocation);
        int accuracyDelta = (int) (newLocation.getAccuracy() - location.getAccuracy());
        return locationDelta > threshold && accuracyDelta >= -threshold;
    }

    public final void propagate(Location newLocation) {
        if (newLocation == null) {
            FirebaseCrashlytics.getInstance().log("New location is null");
            FirebaseCrashlytics.getInstance().recordException(new Exception("propagateNewLocation(Location newLocation) newLocation== null"));
            return;
        }
        // Cleared before the listener runs, so the listener sees the tracker already closed to new
        // fixes.
        accepting = false;
        boolean hasChanged = false;
        if (location == null) {
            FirebaseCrashlytics.getInstance().log("On PropagateNewLocation() Current location is null");
            hasChanged = true;
        } else {
            // hasChanged compares the new fix against the previous one, before it is replaced.
            hasChanged = isOutlier(newLocation);
        }
        // call back the location listener (setter)
        location = newLocation;
        altitude = (float) location.getAltitude();
        longitude = (float) location.getLongitude();
        latitude = (float) location.getLatitude();
        accuracy = location.getAccuracy();
        WelbeTia.lastLocation = location;

        if (listener != null) {
            listener.onLocation(location, hasChanged);
        }
    }

    @Override
    public void onWaiting() {
        // call back the location listener (setter)
        if (listener != null) {
            listener.onWaiting();
        }
    }

    @Override
    public void onResolutionRequired(Status status) {
        // forward status, or remember it when no listener is set
        if (listener != null) {
            listener.onStatus(status);
        } else {
            // A listener attached later must check it and start the service again.
            pendingStart = true;
        }
    }

    @Override
    public void onDisconnected() {
        // Updates were paused: the listener starts the service again when it resumes.
        pendingStart = true;
    }

    @Override
    public void onPermissionDenied() {
        if (listener != null) {
            listener.onWaitingPermissionDenied();
        }
    }

    public interface Listener {
        void onLocation(Location location, boolean hasChanged);

        void onWaiting();

        void onStatus(Status status);

        void onWaitingPermissionDenied();
    }
}
