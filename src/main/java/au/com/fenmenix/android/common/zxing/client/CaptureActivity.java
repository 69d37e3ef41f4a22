/*
 * Opens the back camera while the activity is resumed and feeds every preview frame to a ZXing
 * MultiFormatReader until a frame decodes. onResume opens the camera and either starts the preview
 * at once or waits for surfaceCreated, with hasSurface tracking which case applies. onPause
 * releases the camera. The first successful decode stops further frame callbacks and goes to
 * handleDecode. That method plays an optional beep and vibration, sets the result for SCAN intents
 * and finishes.
 */
package au.com.fenmenix.android.common.zxing.client;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import au.com.fenmenix.android.common.R;
import au.com.fenmenix.android.common.zxing.integration.IntentIntegrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the back camera's preview and decodes its frames until a barcode is found, then returns
 * SCAN_RESULT and SCAN_RESULT_FORMAT to the caller.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Only a launch with this action counts as a native app intent, and only then does the result
     * carry scan data.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * One reader serves every frame. Its hints are set once in onCreate, and decodeWithState
     * reuses the state that setHints prepared.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private IntentSource source;
    private Camera camera;
    private SurfaceView previewView;
    /**
     * True while the preview surface exists, so onResume knows whether the preview can start at
     * once.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        source = SCAN_ACTION.equals(getIntent().getAction()) ? IntentSource.NATIVE_APP_INTENT : IntentSource.NONE;

        final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // SCAN_FORMATS is a comma-separated list of BarcodeFormat names, for example "QR_CODE,
        // EAN_13", which becomes [QR_CODE, EAN_13] after trimming. A name that is not an enum
        // constant makes valueOf throw IllegalArgumentException. With no list, no POSSIBLE_FORMATS
        // hint is set and the reader uses its default formats.
        final String scanFormats = getIntent().getStringExtra("SCAN_FORMATS");
        if (scanFormats != null && !scanFormats.isEmpty()) {
            final List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
            for (String format : scanFormats.split(",")) {
                formats.add(BarcodeFormat.valueOf(format.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() opens the first back-facing camera and returns null when the device has
        // none.
        camera = Camera.open();
        if (camera == null) {
            Log.e(TAG, "No back-facing camera");
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(IntentIntegrator.KEY_FLASHLIGHT, false)) {
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
        // The callback is registered before the preview starts, so every preview frame reaches
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview(previewView.getHolder());
        } else {
            // Without a surface the preview cannot start yet, so surfaceCreated starts it later.
            previewView.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared and the preview stopped before release, so no frame arrives for
        // a released camera. Setting camera to null tells surfaceCreated not to start a preview.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED explicitly before finishing.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Requires a non-null, open camera. If attaching the display fails, the error is only logged
     * and no frames will arrive.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear before or after onResume has opened the camera. This flag and the
        // null check cover both orders.
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames arrive in the default NV21 format, whose first width times height bytes
        // are the luminance plane that PlanarYUVLuminanceSource reads. The crop covers the whole
        // frame and the image is not mirrored.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        final Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance)));
        } catch (ReaderException e) {
            // No barcode in this frame; wait for the next one.
            return;
        } finally {
            // Resetting in finally clears the reader's per-decode state after every attempt,
            // whether it succeeds or fails.
            reader.reset();
        }
        // Clearing the callback stops later frames from decoding again, so handleDecode runs once
        // per scan.
        camera.setPreviewCallback(null);
        handleDecode(result);
    }

    private void handleDecode(Result result) {
        final Intent intent = getIntent();
        if (intent.getBooleanExtra(IntentIntegrator.KEY_PLAY_BEEP, false)) {
            final String soundName = intent.getStringExtra(BlinkPreferences.KEY_BEEP_SOUND_NAME);
            // getIdentifier gives 0 when no raw resource has that name, and MediaPlayer.create
            // returns null when it cannot create a player. Both cases skip the beep.
            final int soundId = soundName == null ? 0 : getResources().getIdentifier(soundName, "raw", getPackageName());
            final MediaPlayer player = soundId == 0 ? null : MediaPlayer.create(this, soundId);
            if (player != null) {
                player.start();
            }
        }
        if (intent.getBooleanExtra(IntentIntegrator.KEY_VIBRATE, false)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
        }
        // For any other launch no result is set, so the caller gets the activity's default
        // RESULT_CANCELED.
        if (source == IntentSource.NATIVE_APP_INTENT) {
            // The reply intent repeats the request's action alongside the text and format extras.
            final Intent data = new Intent(intent.getAction());
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
