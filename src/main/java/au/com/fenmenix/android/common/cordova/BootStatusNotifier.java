/*
 * Cordova plugin through which the page's script reports how the boot went. "notifySuccess" and
 * "notifyFailure", matched without regard to case, each send a local broadcast; the failure
 * broadcast carries the message from the first argument. An unknown action gets INVALID_ACTION and
 * an unreadable argument gets JSON_EXCEPTION, and both return false.
 */
package au.com.fenmenix.android.common.cordova;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BootStatusNotifier extends CordovaPlugin {

    private static final String TAG = BootStatusNotifier.class.getSimpleName();

    /** Android 'BROADCAST' intent action signalling fenmeNix native solution has successfully booted */
    public static final String BOOT_SUCCESS = "answerspace_boot_success";

    /** Action of a broadcast intent informing fenmeNix native solution failed to boot */
    public static final String BOOT_FAILURE = "answerspace_boot_failure";

    /** Error message extra accompanying {@value #BOOT_FAILURE} intent action */
    public static final String BOOT_ERROR_MESSAGE = "answerspace_boot_error";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Matching ignores case, so "NOTIFYSUCCESS" is also accepted.
            if ("notifySuccess".equalsIgnoreCase(action)) {
                notifyBootSuccess();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            } else if ("notifyFailure".equalsIgnoreCase(action)) {
                // getString throws JSONException when the array is empty. The catch below then
                // answers JSON_EXCEPTION and no broadcast is sent.
                final String error = args.getString(0);
                notifyBootFailure(error);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }

        // Reached only for an unknown action or a JSON error; both handled actions return true
        // above.
        return false;
    }

    private void notifyBootSuccess() {
        Log.d(TAG, "Notifying answerSpace boot success");
        final Intent intent = new Intent(BOOT_SUCCESS);
        // LocalBroadcastManager delivers only to receivers registered with the same manager in
        // this process, not to other apps.
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
    }

    private void notifyBootFailure(final String error) {
        Log.d(TAG, "Notifying answerSpace boot failure with error: " + error);
        final Intent intent = new Intent(BOOT_FAILURE);
        intent.putExtra(BOOT_ERROR_MESSAGE, error);
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
    }

}
