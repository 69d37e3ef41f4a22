/*
 * Cordova plugin that answers "getDeviceCapabilities" with a JSON object such as
 * {"isCameraPresent": true}. The camera check is handed to CameraPresenceDetector, built from the
 * package manager and a NumberOfCamerasDetector. Any other action returns false and sends no
 * callback.
 */
package au.com.fenmenix.android.common.cordova;

import android.content.Context;
import android.content.pm.PackageManager;

import au.com.fenmenix.android.common.cordova.devicecapabilities.CameraPresenceDetector;
import au.com.fenmenix.android.common.cordova.devicecapabilities.NumberOfCamerasDetector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a cordova plugin to interface with native android device capabilities such as the presence of a
 * camera.
 */
public class DeviceCapabilities extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean actionPerformed = false;
        if (action.equals("getDeviceCapabilities")) {
            // Defaults to false, so a null application context reports no camera rather than
            // failing.
            boolean isCameraPresent = false;

            Context context = this.cordova.getActivity().getApplicationContext();
            if (context != null) {

                PackageManager packageManager = context.getPackageManager();
                CameraPresenceDetector cameraPresenceDetector = new CameraPresenceDetector(packageManager,
                        new NumberOfCamerasDetector());
                isCameraPresent = cameraPresenceDetector.isCameraPresent();
            }

            JSONObject deviceCapabilitiesJson = new JSONObject();
            deviceCapabilitiesJson.put("isCameraPresent", isCameraPresent);
            // The object is sent once as a success result, and the action then counts as handled.
            callbackContext.success(deviceCapabilitiesJson);
            actionPerformed = true;
        }
        return actionPerformed;
    }

}
