/*
 * Guides the user through a sensor calibration by watching orientation updates until five movement
 * goals are met: ten distinct azimuth bands, pitch past each threshold, and roll to each side. It
 * takes over the shared WelbeTia.sensorStrategy by setting itself as the orientationListener and,
 * in automatic mode, by initialising and registering its sensors. Completion, the skip button and
 * detaching each drop that listener, and in automatic mode they also unregister the sensors and
 * clear calibrating. The host activity must implement CalibrationListener, which is passed the
 * animation when calibration ends or is skipped.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.welbetia.ar.testing.R;

import app.overlay.activity.FrameSource;

import java.util.HashSet;
import java.util.Set;

public class CalibrationFragment extends Fragment implements FrameSource.OrientationListener {

    // Fields
    public CalibrationListener listener;

    // Views
    public ImageView gifView;
    public ProgressBar progressBar;
    public Button skipButton;
    public AnimationDrawable animation;

    /**
     * Each flag is set at most once and adds 10 to the progress bar when it is set, so the five
     * goals together add 50.
     */
    public boolean yawDone, pitchUpDone, pitchDownDone, rollLeftDone, rollRightDone;

    /**
     * Thresholds in radians. pitchUpDone needs pitch at or below -0.523599 and pitchDownDone needs
     * pitch at or above 0.523599. Roll counts as left in [-2.61799, 0) and as right in (0,
     * 2.61799].
     */
    public final float[] pitchRange = new float[]{-0.523599F, 0.523599F};
    public final float[] rollRange = new float[]{-2.61799F, 2.61799F};
    /**
     * Holds the indices of the azimuth bands already visited; onCreate replaces it with an empty
     * set.
     */
    public Set<Integer> seenAngles = new HashSet<>();
    public final float[][] angleGrid = new float[36][2];
    /**
     * The width of one azimuth band. 36 bands of 0.17453294 cover about 6.2832, one full turn
     * starting at -π.
     */
    public final float angleStep = 0.17453294F;
    public boolean isAutoCalibration = true;

    public CalibrationFragment() {
        // Row i holds the lower and upper edge of band i. For example, row 0 spans -π to about
        // -2.9671, and row 35 ends near π.
        for (int i = 0; i < angleGrid.length; i++) {
            angleGrid[i][0] = i * angleStep - (float) Math.PI;
            angleGrid[i][1] = (i + 1) * angleStep - (float) Math.PI;
        }
    }

    public void startCalibration() {
        progressBar.setVisibility(View.VISIBLE);
        // The posted runnable sets the image again before casting getDrawable to
        // AnimationDrawable, so animation stays null until that runnable has run.
        gifView.setImageResource(R.drawable.calibration_gif);

        // Start the animation once the view has been laid out
        gifView.post(new Runnable() {
            @Override
            public void run() {
                gifView.setImageResource(R.drawable.calibration_gif);
                animation = (AnimationDrawable) gifView.getDrawable();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    animation.setAutoMirrored(true);

                animation.start();
            }
        });

        // Set Orientation Listener
        WelbeTia.sensorStrategy.calibrating = true;
        // Setting this fragment as orientationListener routes updates to onOrientationUpdate. In
        // manual mode no sensor listeners are registered here.
        WelbeTia.sensorStrategy.orientationListener = this;

        if (this.isAutoCalibration) {
            // Register sensor listener
            WelbeTia.sensorStrategy.registerListeners();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check that the container activity has implemented the listener
        if (context instanceof CalibrationListener) {
            // Any other host fails at once with a RuntimeException, so listener can be used later
            // without a type check.
            this.listener = (CalibrationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CalibrationListener");
        }

        // Sensors are initialised at attach time so they exist before startCalibration registers
        // listeners. The arguments choose the mode before onCreate reads them again.
        if (getArguments() != null) this.isAutoCalibration = getArguments().getBoolean("calType");
        if (this.isAutoCalibration) {
            WelbeTia.sensorStrategy.initSensors(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            this.isAutoCalibration = args.getBoolean("calType");
        }
        // A fresh set on each creation makes yaw progress start from zero bands.
        seenAngles = new HashSet<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensor_calibration, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener stops the skip button or a late update from calling back into a host
        // that is no longer attached.
        this.listener = null;
        // A calibration still running lets go of the sensors, as the skip button does.
        FrameSource sensors = WelbeTia.sensorStrategy;
        // The sensor set-up is undone only while this fragment is still the registered listener,
        // so a listener set by other code is left in place.
        if (sensors.orientationListener == this) {
            sensors.orientationListener = null;
            if (isAutoCalibration) {
                sensors.sensorManager.unregisterListener(sensors);
                sensors.calibrating = false;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gifView = view.findViewById(R.id.calibration_gif);
        progressBar = view.findViewById(R.id.calibration_progress);
        skipButton = view.findViewById(R.id.calibration_skip);

        // In manual mode calibration starts as soon as the views exist. In automatic mode
        // startCalibration is not called from here.
        if (!this.isAutoCalibration) {
            this.startCalibration();
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so that repeated clicks cannot notify the host
                // twice.
                skipButton.setEnabled(false);

                if (isAutoCalibration) {
                    // Unregister sensor listener
                    FrameSource sensors = WelbeTia.sensorStrategy;
                    sensors.orientationListener = null;
                    sensors.sensorManager.unregisterListener(sensors);

                    // Don't listen to this sensor anymore
                    WelbeTia.sensorStrategy.calibrating = false;
                } else {
                    WelbeTia.sensorStrategy.orientationListener = null;
                }

                if (listener != null) {
                    // animation is still null here if the posted runnable in startCalibration has
                    // not run.
                    listener.onCalibrationReady(animation);
                }
            }
        });
        // The button is enabled only once its click listener is in place.
        skipButton.setEnabled(true);
    }

    @Override
    public void onOrientationUpdate(float azimuth, float pitch, float roll) {
        // p follows the bar locally, so several goals reached in the same update each add their
        // 10.
        int p = progressBar.getProgress();
        if (!yawDone) {
            // Maps azimuth in [-π, π) to bands 0 to 35. For example, azimuth 0 gives (0 + 3.14159)
            // / 0.17453 ≈ 18.0, which is band 18. Yaw completes on the update that adds the tenth
            // distinct band; a band already seen adds nothing.
            int angleIdx = (int) ((azimuth + Math.PI) / angleStep);
            if (seenAngles.add(angleIdx) && seenAngles.size() >= 10) {
                yawDone = true;
                p += 10;
                progressBar.setProgress(p);
            }
        }

        if (!pitchUpDone && pitch <= pitchRange[0]) {
            pitchUpDone = true;
            p += 10;
            progressBar.setProgress(p);
        }
        if (!pitchDownDone && pitch >= pitchRange[1]) {
            pitchDownDone = true;
            p += 10;
            progressBar.setProgress(p);
        }

        // A roll of exactly 0 satisfies neither side.
        if (!rollLeftDone && roll >= rollRange[0] && roll < 0f) {
            rollLeftDone = true;
            p += 10;
            progressBar.setProgress(p);
        }
        if (!rollRightDone && roll <= rollRange[1] && roll > 0f) {
            rollRightDone = true;
            p += 10;
            progressBar.setProgress(p);
        }

        if (yawDone && pitchUpDone && pitchDownDone && rollLeftDone && rollRightDone) {
            // Teardown matches the skip button: disable it, release the sensors for the current
            // mode, then notify the host.
            skipButton.setEnabled(false);

            if (isAutoCalibration) {
                FrameSource sensors = WelbeTia.sensorStrategy;
                sensors.orientationListener = null;
                sensors.sensorManager.unregisterListener(sensors);
                WelbeTia.sensorStrategy.calibrating = false;
            } else {
                WelbeTia.sensorStrategy.orientationListener = null;
            }

            if (listener != null) {
                listener.onCalibrationReady(animation);
            }
        }
    }

    /**
     * Implemented by the host activity. The AnimationDrawable it receives may be null.
     */
    public interface CalibrationListener {
        void onCalibrationReady(AnimationDrawable a);
    }

}
