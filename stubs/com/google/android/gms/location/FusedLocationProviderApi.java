// Stand-in for Google Play services location (com.google.android.gms): fused location over the
// platform LocationManager. Updates come from the GPS and network providers (network only below
// high accuracy) on the main looper; a request ends after its number of updates or its expiration.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    /** The newest last known fix of any enabled provider, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Needs no connected client and always delivers on the main looper, unlike Play services,
     * which throws IllegalStateException while the client is not connected and delivers on the
     * calling thread's looper.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(manager(client), request, listener);
        forwarders.put(listener, forwarder);
        forwarder.start();
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) forwarder.stop();
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        final LocationRequest request;
        final LocationListener listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        int remaining;

        Forwarder(LocationManager manager, LocationRequest request, LocationListener listener) {
            this.manager = manager;
            this.request = request;
            this.listener = listener;
            remaining = request.getNumUpdates();
        }

        void start() {
            List<String> providers = new ArrayList<>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
            for (String provider : providers) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, this, Looper.getMainLooper());
                }
            }
            if (request.getExpirationDuration() != Long.MAX_VALUE) {
                // Expiry is counted from when updates start here, whereas Play services counts it
                // from the setExpirationDuration call.
                handler.postDelayed(this::end, request.getExpirationDuration());
            }
        }

        void stop() {
            manager.removeUpdates(this);
            handler.removeCallbacksAndMessages(null);
        }

        void end() {
            if (forwarders.get(listener) == this) forwarders.remove(listener);
            stop();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) return;
            remaining--;
            if (remaining == 0) end();
            listener.onLocationChanged(location);
        }
    }
}
