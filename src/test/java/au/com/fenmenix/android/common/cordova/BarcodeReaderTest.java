/*
 * Tests the BarcodeReader and DeviceCapabilities plugins of a launched app shell activity.
 * getBarcode starts CaptureActivity for a result. Each test builds that activity from the started
 * intent, then either feeds its camera a synthetic preview frame or presses back. The capture's
 * result is then handed back to the app activity, which answers the plugin's callback. The shared
 * RecordingCallback records each plugin report.
 */
package au.com.fenmenix.android.common.cordova;

import static org.apache.cordova.AppTestSupport.launch;
import static org.apache.cordova.AppTestSupport.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;

import au.com.fenmenix.android.appshell.AppShellAnswerSpaceActivity;
import au.com.fenmenix.android.common.zxing.client.BlinkPreferences;
import au.com.fenmenix.android.common.zxing.client.CaptureActivity;
import au.com.fenmenix.android.common.zxing.integration.IntentIntegrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.apache.cordova.AppTestSupport;
import org.apache.cordova.AppTestSupport.RecordingCallback;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    private AppShellAnswerSpaceActivity activity;
    /**
     * last() gives the most recent report, so each check reads what the latest call produced.
     */
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        activity = launch(AppShellAnswerSpaceActivity.class, new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * execute must return true. The scan request is then removed from the activity's
     * started-for-result queue, so call this once per started scan.
     */
    private Intent getBarcode() throws Exception {
        assertTrue(plugin(activity, "BarcodeReader").execute("getBarcode", new JSONArray(), callback));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** An NV21 preview frame of the camera's preview size showing a QR code. */
    private static byte[] frameWithQrCode(Camera camera, String text) throws Exception {
        // The code is square, with the frame height as its side. Only columns x < code width are
        // drawn from it, and the rest of each row is white.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds a full-size luminance plane followed by chroma at half that size, so the
        // buffer is width*height*3/2 bytes; a 640x480 preview would need 460800.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 in the chroma bytes means no colour, so only luminance has to be written.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and everything else becomes 255.
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void getBarcodeStartsTheScannerWithTheSettings() throws Exception {
        final Intent scan = getBarcode();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("", scan.getStringExtra("SCAN_FORMATS"));
        assertTrue(scan.getBooleanExtra(IntentIntegrator.KEY_FLASHLIGHT, false));
        assertTrue(scan.getBooleanExtra(IntentIntegrator.KEY_VIBRATE, false));
        assertTrue(scan.getBooleanExtra(IntentIntegrator.KEY_PLAY_BEEP, false));
        assertEquals("beep", scan.getStringExtra(BlinkPreferences.KEY_BEEP_SOUND_NAME));
    }

    @Test
    public void aCodeBeforeTheCameraReachesThePage() throws Exception {
        // Every media source reports a 150 ms length, so the scanner's beep player has media to
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        final Intent scan = getBarcode();
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture's camera field is private and is read by reflection, so it must keep the
        // name "camera".
        final Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The settings asked for the flashlight, so the camera is in torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // A single frame with a QR code finishes the capture, vibrates for 200 ms and sets
        // RESULT_OK with format QR_CODE.
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, "answerSpace 42"));
        assertTrue(capture.isFinishing());
        assertEquals(200L, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        final Intent result = shadowOf(capture).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));

        // Handing the result back sends the scanned text to the callback as a JSON string, hence
        // the quotes.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("\"answerSpace 42\"", callback.last().getMessage());
    }

    @Test
    public void scanFormatsLimitWhatIsDecoded() throws Exception {
        // With only EAN_13 and CODE_128 allowed, a QR frame is not decoded and the capture keeps
        // running.
        final Intent scan = getBarcode().putExtra("SCAN_FORMATS", "EAN_13,CODE_128");
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        final Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, "not wanted"));
        assertFalse(capture.isFinishing());
    }

    @Test
    public void backCancelsTheScan() throws Exception {
        final Intent scan = getBarcode();
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Back sets RESULT_CANCELED. Passed back with null data, that result makes the plugin
        // report ERROR with a cancel message.
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("\"Barcode scan was cancelled\"", callback.last().getMessage());
    }

    @Test
    public void deviceCapabilitiesTellWhetherACameraIsPresent() throws Exception {
        plugin(activity, "DeviceCapabilities").execute("getDeviceCapabilities", new JSONArray(), callback);
        // With no camera feature set up the answer is false. Both the feature flag and a camera
        // info entry are set before true is expected.
        assertEquals(false, new JSONObject(callback.last().getMessage()).getBoolean("isCameraPresent"));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A separate callback keeps the second answer apart from the first.
        final RecordingCallback withCamera = new RecordingCallback();
        plugin(activity, "DeviceCapabilities").execute("getDeviceCapabilities", new JSONArray(), withCamera);
        assertEquals(true, new JSONObject(withCamera.last().getMessage()).getBoolean("isCameraPresent"));
    }
}
