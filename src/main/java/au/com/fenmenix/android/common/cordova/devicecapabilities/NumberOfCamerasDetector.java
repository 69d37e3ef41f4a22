/*
 * Wraps the static Camera.getNumberOfCameras call in an instance that callers can be given.
 */
package au.com.fenmenix.android.common.cordova.devicecapabilities;

import android.hardware.Camera;

public class NumberOfCamerasDetector {
    public int getNumberOfCameras(){
        return Camera.getNumberOfCameras();
    }
}
