package au.com.fenmenix.android.common.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.Settings;
import au.com.fenmenix.android.common.zxing.client.CaptureActivity;
import au.com.fenmenix.android.common.zxing.integration.IntentIntegrator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is a cordova plugin to interface with native android barcode scanning capabilities. The component makes
 * use of the bundled Zxing capture activity.
 */
public class BarcodeReader extends CordovaPlugin {
    /**
     * The callback object that is invoked with javascript response data.
     */
    private CallbackContext callbackContext;

    /**
     * When the javascript invokes a plugin <code>execute()</code>, this method handles invoking the requested API
     * (currently only 'getBarcode()' is supported').
     * 
     * @param action
     *            <code>String</code> The action to execute
     * @param args
     *            <code>JSONArray</code> An array of arguments to the plugin, which is maintained from the javascript
     *            <code>execute</code>
     * @param callbackContext
     *            The callback context from which we were invoked (which contains the callback function that we must
     *            invoke when we are done!)
     * @return
     *         <code>boolean</code> true if the action was recognised and the scan was started, false otherwise.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        // Kept for onActivityResult, so a second scan started before the first returns replaces
        // the callback.
        this.callbackContext = callbackContext;
        boolean actionPerformed = false;

        if (action.equals("getBarcode")) {
            final Context c = cordova.getActivity().getApplicationContext();
            final Intent intentScan = new Intent(c, CaptureActivity.class);
            // The scanner is started by explicit class, so this action and the extras below only
            // set the mode it reads.
            intentScan.setAction("com.google.zxing.client.android.SCAN");

            // CUSTOMISE THE SCAN INTENT
            intentScan.addCategory(Intent.CATEGORY_DEFAULT);
            // Limit scanning to a particular set of barcode formats with "SCAN_FORMATS"
            intentScan.putExtra("SCAN_FORMATS", "");

            // Permit the return to the last activity
            intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing scanner instance above this activity is
            // reused rather than stacked.
            intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Pass in a specific extra
            intentScan.putExtra("activity", cordova.getActivity().toString());

            // Add settings
            final IntentIntegrator.CaptureActivityIntentExtras extras = new IntentIntegrator.CaptureActivityIntentExtras();

            // BarcodeScannerSettings is an inner class, so it needs an enclosing Settings instance
            // from NativeApp.
            final Settings.BarcodeScannerSettings barcodeScannerSettings = ((NativeApp) cordova.getActivity().getApplication()).settings.new BarcodeScannerSettings();

            // Each argument is the default used when the setting is absent: flashlight, vibrator
            // and beep on, empty beep sound name.
            extras.setFlashlightEnabled(barcodeScannerSettings.shouldUseFlashlight(true)).setVibratorEnabled( //
                    barcodeScannerSettings.shouldUseVibrator(true)).setBeepEnabled(barcodeScannerSettings.shouldPlayBeep(true)) //
                    .setBeepSoundName(barcodeScannerSettings.getBeepSoundName(""));

            // Must run before the intent is started, since it copies the settings into the
            // intent's extras.
            extras.putExtras(intentScan);

            // Invoke the scan activity
            cordova.startActivityForResult(this, intentScan, 49374);

            actionPerformed = true;
        }

        return actionPerformed;
    }

    /**
     * Handle the result from our Barcode activity. This returns the scanned contents to javascript.
     * 
     * @param requestCode
     *            Used to identify each activity with a unique number.
     * @param resultCode
     *            RESULT_OK if the activity completed successfully.
     * @param intent
     *            The Intent which carries the scanned contents and their format.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Result codes other than cancelled and OK invoke neither callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("BarcodeScanner", "Barcode scan was cancelled");
            callbackContext.error("Barcode scan was cancelled");
        } else if (resultCode == Activity.RESULT_OK) {
            Log.d("BarcodeScanner", "Barcode scan completed");

            // Get the contents from the Intent returned asynchronously from our barcode scanner activity.
            final Bundle extras = intent.getExtras();
            // SCAN_RESULT holds the decoded text; only it is returned to javascript, and the
            // format is only logged.
            final String contents = (String) extras.get("SCAN_RESULT");
            final String format = (String) extras.get("SCAN_RESULT_FORMAT");
            Log.d("BarcodeScanner", "Got result: " + contents + " of format: " + format);

            // Use the callbackContext to send our contents data asynchronously back into javascript space.
            callbackContext.success(contents);
        }
    }

}
