/*
 * Camera field of view in degrees, with the vertical angle derived from the horizontal one and the
 * preview aspect ratio.
 */
package app.overlay2;

import android.hardware.Camera;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

public class FieldOfView{
    public float horizontalAngle;
    public float verticalAngle;

    public FieldOfView(float horizontalAngle, float verticalAngle) {
        this.horizontalAngle = horizontalAngle;
        this.verticalAngle = verticalAngle;
    }

    public static FieldOfView fromCamera(Camera.Parameters cameraParameters) {
        // Angles under 50 degrees are reported to Crashlytics as a non-fatal exception, and the
        // method still goes on.
        if((cameraParameters.getHorizontalViewAngle() < 50)){
            Exception e = new Exception("low view angle: hFov " + cameraParameters.getHorizontalViewAngle() + ", vFov " + cameraParameters.getVerticalViewAngle());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Uses vFov = 2·atan(tan(hFov/2) / ratio): with hFov 60 and a 1920x1080 preview, tan 30° ≈
        // 0.577, divided by 1.778 gives ≈ 0.325, atan ≈ 18°, so vFov ≈ 36°. The shared preview
        // size must be set before this runs.
        float previewRatio = (float) WelbeTia.previewSize.width / WelbeTia.previewSize.height;
        double view = Math.tan(Math.toRadians(cameraParameters.getHorizontalViewAngle() / 2f));
        float verticalViewAngle = (float)(2d * Math.toDegrees(Math.atan(view / previewRatio)));

        return new FieldOfView(cameraParameters.getHorizontalViewAngle(), verticalViewAngle);
    }

    @Override
    public String toString() {
        return "Fov{" +
                "horAngle=" + horizontalAngle +
                ", verAngle=" + verticalAngle +
                '}';
    }
}
