/*
 * Reports whether the device has a usable camera: the package manager must advertise a back or
 * front camera feature, and the injected camera counter must then report at least one camera.
 */
package au.com.fenmenix.android.common.cordova.devicecapabilities;

import android.content.pm.PackageManager;

public class CameraPresenceDetector {
    private final PackageManager packageManager;
    private NumberOfCamerasDetector numberOfCamerasDetector;

    public CameraPresenceDetector(PackageManager packageManager, NumberOfCamerasDetector numberOfCamerasDetector ) {
        this.packageManager = packageManager;
        this.numberOfCamerasDetector = numberOfCamerasDetector;
    }

    public boolean isCameraPresent() {
        boolean cameraPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        // The camera count is only asked for when a feature is advertised, and a count of zero
        // turns an advertised feature into false.
        if (cameraPresent) {
            int numCameras = numberOfCamerasDetector.getNumberOfCameras();
            cameraPresent = numCameras > 0;
        }
        return cameraPresent;
    }
}
