/*
 * Shows a waiting screen while a location fix is sought, then hands the chosen Location to the
 * host activity through CalibrationListener. If permission is denied, it calls cancel instead. A
 * GpsLocationListener receives updates from LocationService and accepts a fix at once when its
 * accuracy is 30 m or better and it is under two minutes old; otherwise it keeps the most accurate
 * fix seen. Ten seconds after the listener is built, evaluateLocation loosens the bar to 60 m,
 * falls back to the fused provider's last known location, or shows a timeout message and logs
 * diagnostics to Crashlytics. The proceed button lets the user accept the best location so far.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.support.core.location.LocationService;

import mbanje.kurt.fabbutton.FabButton;

public class LookingForGPSFragment extends Fragment {

    public TextView messageText;
    public Button proceedButton;

    /**
     * Host activities must implement this; onAttach throws for any context that does not.
     */
    public interface CalibrationListener {
        void onLocationReady(Location location);

        void cancel();
    }

    public CalibrationListener listener;
    /**
     * The listener receiving updates. onPause and onResume stop and restart LocationService only
     * when it is set, and the proceed button reads its location.
     */
    public GpsLocationListener waiter = null;
    public FabButton fabButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here ensures listener is non-null for every later callback in this fragment.
        if (context instanceof CalibrationListener) {
            listener = (CalibrationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CalibrationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_looking_for_gps, container, false);
        messageText = rootView.findViewById(R.id.gps_message_text);
        proceedButton = rootView.findViewById(R.id.proceed_anyway);

        fabButton = rootView.findViewById(R.id.fab_btn);

        // Set the icon for the fab button
        fabButton.setIcon(2131165366, 2131165353);
        // The progress animation runs until onProgressCompleted is called when a location is
        // accepted.
        fabButton.showProgress(true);

        if (proceedButton != null) {
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // found is set first so the delayed evaluation does nothing once the user has
                    // chosen. The location handed over is null if no update has arrived yet.
                    waiter.found = true;
                    listener.onLocationReady(waiter.location);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (waiter != null) {
            // Stops updates while the fragment is not in the foreground; onResume restarts them
            // with the argument 1000.
            LocationService.getInstance().stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (waiter != null) {
            LocationService.getInstance().start(1000);
        }
    }

    /**
     * location holds the best candidate so far, found marks that a location has been handed over,
     * and timedOut is set by evaluateLocation so that later updates may be accepted at the looser
     * 60 m bar.
     */
    public class GpsLocationListener implements LocationService.LocationCallback {
        public Location location = null;
        public boolean found = false;
        public boolean timedOut = false;

        public GpsLocationListener() {

            // A Handler built without a Looper binds to the current thread's looper, so this
            // constructor must run on a thread that has one, such as the main thread.
            Handler moveOnHandler = new Handler();

            // After 10 seconds, settle for the best location available so far
            moveOnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the evaluation if a fix was already accepted or the fragment is no
                    // longer added, because evaluateLocation uses the fragment's views and
                    // context.
                    if (!found && LookingForGPSFragment.this.isAdded()) {
                        try {
                            GpsLocationListener.evaluateLocation(GpsLocationListener.this);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("Waiting for gps too long failed");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }, 10000L);

        }


        @Override
        public void onLocationChanged(Location newLocation) {
            // This is the strict check. For example, 25 m accuracy at 30 s old is accepted, while
            // 35 m, or any fix three minutes old, goes to the else branch.
            if (newLocation.getAccuracy() <= 30.0f && ageMillis(newLocation) < 120000L) {
                location = newLocation;
                found = true;
                fabButton.onProgressCompleted();
                listener.onLocationReady(location);
            } else {
                // A lower accuracy value is better, so a new fix replaces the stored one only if
                // it is at least as accurate. Ties favour the newer fix.
                if (location == null || newLocation.getAccuracy() <= location.getAccuracy()) {
                    location = newLocation;
                } else {
                    // If the new fix is worse, the kept one is re-stamped with the current wall
                    // and elapsed times. ageMillis then sees it as fresh, so it passes the
                    // two-minute check below.
                    location.setTime(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                }
                // After the timeout the bar is 60 m. A 45 m fix is now accepted, while an 80 m fix
                // only refreshes the status text.
                if (timedOut) {
                    if (location.getAccuracy() <= 60.0f && ageMillis(location) <= 120000L) {
                        found = true;
                        fabButton.onProgressCompleted();
                        listener.onLocationReady(location);
                    } else {
                        showStatus(location);
                    }

                }
            }
        }

        @Override
        public void onDisconnected() {
            // ignore
        }

        private String describeAge(Location location) {
            final long ageMillis = ageMillis(location);
            // ageMillis is a long, so each integer division truncates before Math.round. For
            // example, 47 hours gives days = 1 and is reported in days, while 23 hours gives 0 and
            // falls through to hours. Under one minute, the "a moment" string is used.
            final int days = Math.round(ageMillis / 1000 / 60 / 60 / 24);
            if (days > 0) {
                return getResources().getQuantityString(R.plurals.days, days, days);
            }
            final int hours = Math.round(ageMillis / 1000 / 60 / 60);
            if (hours > 0) {
                return getResources().getQuantityString(R.plurals.hours, hours, hours);
            }
            final int minutes = Math.round(ageMillis / 1000 / 60);
            if (minutes > 0) {
                return getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
            }
            return getString(R.string.a_moment);
        }

        @NonNull
        private String buildStatusMessage(Location location) {

            // These are the same limits as the timed-out acceptance: older than two minutes counts
            // as too old, and above 60 m counts as inaccurate.
            boolean tooOld = ageMillis(location) > 120000L;

            boolean inaccurate = location.getAccuracy() > 60.0f;

            String inaccurateValue = null;
            if (inaccurate) {
                // Both casts truncate. For example, accuracy 85.7 gives "85m (281ft)", since 85.7
                // × 3.2808 ≈ 281.2.
                inaccurateValue = String.valueOf((int) location.getAccuracy()) + "m (" + String.valueOf((int) (location.getAccuracy() * 3.2808f)) + "ft)";
            } else {
                // A single space fills the accuracy placeholder when accuracy is acceptable.
                inaccurateValue = " ";
            }

            String gpsFixStatus;


            // Three cases are handled: both problems, only age, or otherwise the accuracy text.
            // The last branch also covers a fix with neither problem, where the placeholder is the
            // single space.
            if (tooOld && inaccurate) {
                gpsFixStatus = String.format("%s %s %s", describeAge(location), getString(R.string.and), getString(R.string.low_accuracy_gps_position, inaccurateValue));
            } else if (tooOld) {
                gpsFixStatus = describeAge(location);
            } else {
                gpsFixStatus = getString(R.string.low_accuracy_gps_position, inaccurateValue);
            }
            return getString(R.string.waiting_for_better_gps, gpsFixStatus);

        }

        private long ageMillis(Location location) {
            // On API 17 and later, age comes from the monotonic elapsed-realtime clock, converted
            // from nanoseconds to milliseconds by dividing by 1,000,000, so wall-clock changes do
            // not affect it. Older versions subtract the fix's wall-clock time from the current
            // time.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L : System.currentTimeMillis() - location.getTime();
        }

        private void showStatus(Location bestLocation) {
            // Reveals the proceed button so the user can accept the shown location instead of
            // waiting longer.
            proceedButton.setVisibility(View.VISIBLE);
            try {
                // If building the text fails, the error is printed and the old text stays, but the
                // message view is still made visible.
                messageText.setText(buildStatusMessage(bestLocation));
            } catch (Exception e) {
                e.printStackTrace();
            }


            messageText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPermissionDenied() {
            Toast.makeText(getContext(), "Location permission denied", Toast.LENGTH_LONG).show();
            // A denial ends the flow: the host's cancel follows the toast.
            listener.cancel();
        }

        @Override
        public void onResolutionRequired(Status status) {
            try {
                // Asks the host activity to show the system resolution dialog, whose result
                // returns to that activity with request code 1. If it cannot be sent, waiting
                // simply continues.
                status.startResolutionForResult(getActivity(), 1);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }

        /**
         * Runs once from the timeout runnable. If no update has arrived, it tries the last known
         * location. It accepts a fix within 60 m and two minutes, shows a status message for
         * anything under 200 m, and otherwise shows the timeout text and reports diagnostics.
         */
        public static void evaluateLocation(LookingForGPSFragment.GpsLocationListener gpsListener) {

            if (gpsListener.location == null) {
                // A denial is reported through LocationService.callback only when both fine and
                // coarse permissions are missing and a callback is registered.
                if (ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && LocationService.callback != null) {
                    LocationService.callback.onPermissionDenied();
                }

                // getLastLocation is called only on a connected client; otherwise the location
                // stays null.
                if (LocationService.apiClient != null && LocationService.apiClient.isConnected()) {
                    gpsListener.location = LocationServices.FusedLocationApi.getLastLocation(LocationService.apiClient);
                } else {
                    FirebaseCrashlytics.getInstance().log("Last Know location returns null");
                    gpsListener.location = null;
                }
                if (gpsListener.location != null) {
                    String msg = "LastKnownLocation ";
                    msg += " accuracy: " + gpsListener.location.getAccuracy();
                    msg += " old: " + gpsListener.ageMillis(gpsListener.location);
                    msg += gpsListener.location;
                }
            }

            // For example, 150 m accuracy takes the status branch and sets timedOut, so a later
            // update at 60 m or better is accepted. A 250 m fix, or none at all, takes the timeout
            // branch.
            if (gpsListener.location != null && gpsListener.location.getAccuracy() < 200f) {
                if (gpsListener.location.getAccuracy() <= 60.0f && gpsListener.ageMillis(gpsListener.location) <= 120000L) {
                    gpsListener.owner().fabButton.onProgressCompleted();
                    gpsListener.found = true;
                    gpsListener.owner().listener.onLocationReady(gpsListener.location);
                } else {
                    gpsListener.timedOut = true;
                    gpsListener.showStatus(gpsListener.location);
                }
            } else {
                TextView textView = gpsListener.owner().messageText;
                // messageText is null before onCreateView; then this branch does nothing and
                // timedOut stays false.
                if (textView != null) {
                    gpsListener.timedOut = true;
                    textView.setText(R.string.msg_wait_gps_timeout);
                    gpsListener.owner().messageText.setVisibility(View.VISIBLE);
                    Location location = gpsListener.location;
                    String message = location == null ? "best location == null" : "best location ";
                    if (location != null) {
                        message += "accuracy";
                        message += " " + gpsListener.location.getAccuracy();
                        message += " timelapse ";
                        message += gpsListener.ageMillis(gpsListener.location);
                    }

                    // Gathers provider and network state into the log line so the report shows the
                    // conditions under which no usable fix arrived.
                    LocationManager locationManager = (LocationManager) gpsListener.owner().getContext().getSystemService(Context.LOCATION_SERVICE);
                    message += " GPS PROVIDER " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    message += " NETWORK PROVIDER " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    message += " IS CONNECTED WIFI " + AreaUtils.isConnectedWifi(gpsListener.owner().getContext());
                    boolean isConnectedMobile = false;
                    ConnectivityManager cm = (ConnectivityManager) gpsListener.owner().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                    // Mobile data counts only when the active network is connected and is of
                    // mobile type.
                    if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isConnectedMobile = true;
                    }
                    message += " IS CONNECTED MOBILE DATA " + isConnectedMobile;


                    // The two exception messages separate having no location at all from having
                    // only a poor or old one.
                    if (location == null) {
                        FirebaseCrashlytics.getInstance().log(message);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("GPS LOCATION NULL"));
                    } else {
                        FirebaseCrashlytics.getInstance().log(message);
                        FirebaseCrashlytics.getInstance().recordException(new Exception("GPS TAKING TOO LONG"));
                    }
                }
            }
        }

        /**
         * Gives the static evaluateLocation a way to reach the enclosing fragment, since
         * LookingForGPSFragment.this is not available in a static context.
         */
        private LookingForGPSFragment owner() {
            return LookingForGPSFragment.this;
        }
    }
}
