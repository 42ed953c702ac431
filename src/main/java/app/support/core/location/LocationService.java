package app.support.core.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.welbetia.ar.control.WelbeTia;

/**
 * The app's single source of location fixes, over Google Play services' fused location. Events go
 * to the one registered callback; a null callback drops them.
 */
public class LocationService implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /** Receives the service's events; every method but the fix and the resolution is optional. */
    public interface LocationCallback {
        void onLocationChanged(Location location);

        /** The location settings must be changed: the host starts the status' resolution (request 1). */
        void onResolutionRequired(Status status);

        default void onConnected() {
        }

        /** Updates were paused or the connection was lost; start() resumes them. */
        default void onDisconnected() {
        }

        default void onPermissionDenied() {
        }

        /** Updates (re)started while no fix is known yet. */
        default void onWaiting() {
        }

        /** Updates (re)started. */
        default void resume() {
        }
    }

    public static LocationCallback callback;
    public static GoogleApiClient apiClient;

    private static LocationService instance;

    public LocationRequest locationRequest;
    public long updateInterval = 1000;
    /** True while a location settings resolution is showing; the host clears it on its result. */
    public boolean resolvingSettings;
    public boolean requestingUpdates;
    public boolean startPending;

    /** Delivers the fix asked for by requestLocation. */
    public final LocationListener singleUpdateListener = location -> {
        if (callback != null) callback.onLocationChanged(location);
    };

    public static synchronized LocationService getInstance() {
        if (instance == null) instance = new LocationService();
        return instance;
    }

    /**
     * Builds the client if absent, connects and starts updates at updateInterval, unless they run
     * or wait for a settings resolution.
     */
    public void init() {
        connect();
        if (!requestingUpdates && !resolvingSettings) startLocationUpdates(updateInterval);
    }

    public void connect() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(WelbeTia.appContext)
                    .addConnectionCallbacks(this)
                    .build();
        }
        if (!apiClient.isConnected()) apiClient.connect();
    }

    public void disconnect() {
        stopLocationUpdates();
        if (apiClient != null && apiClient.isConnected()) apiClient.disconnect();
    }

    public void start() {
        start((int) updateInterval);
    }

    public void start(int intervalMs) {
        connect();
        startLocationUpdates(intervalMs);
        if (callback != null) {
            callback.resume();
            if (hasPermission() && LocationServices.FusedLocationApi.getLastLocation(apiClient) == null) {
                callback.onWaiting();
            }
        }
    }

    public void stop() {
        disconnect();
    }

    /** Stops updates and keeps the connection; the callback hears onDisconnected. */
    public void pause() {
        stopLocationUpdates();
        if (callback != null) callback.onDisconnected();
    }

    /**
     * Checks the permission and the location settings, then requests updates every intervalMs.
     * Before the client is connected the request waits for onConnected.
     */
    public void startLocationUpdates(long intervalMs) {
        updateInterval = intervalMs;
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(intervalMs);
        if (!hasPermission()) {
            if (callback != null) callback.onPermissionDenied();
            return;
        }
        if (apiClient == null || !apiClient.isConnected()) {
            startPending = true;
            connect();
            return;
        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest).setResultCallback(result -> {
            Status status = result.getStatus();
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                if (callback != null) {
                    resolvingSettings = true;
                    callback.onResolutionRequired(status);
                }
            } else {
                requestLocationUpdates(locationRequest);
            }
        });
    }

    public void requestLocationUpdates(LocationRequest request) {
        if (apiClient == null || !apiClient.isConnected() || !hasPermission()) return;
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
        requestingUpdates = true;
    }

    public void stopLocationUpdates() {
        startPending = false;
        if (!requestingUpdates) return;
        requestingUpdates = false;
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /** Asks for one fresh fix, given up after maxAgeMs. */
    public void requestLocation(int maxAgeMs) {
        if (apiClient == null || !apiClient.isConnected() || !hasPermission()) return;
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(0)
                .setNumUpdates(1)
                .setExpirationDuration(maxAgeMs);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, singleUpdateListener);
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (callback != null) callback.onConnected();
        if (startPending) {
            startPending = false;
            startLocationUpdates(updateInterval);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        requestingUpdates = false;
        if (callback != null) callback.onDisconnected();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null) callback.onLocationChanged(location);
    }
}
