package au.com.fenmenix.android.common.cordova;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is a cordova plugin to interface with a native android tablet touch drawing screen.
 */
public class TouchDraw extends CordovaPlugin {

    private static final String LOG_TAG = "TouchDraw";
    private static final String GET_DRAWING = "Get Drawing";
    /**
     * The request code adds 32 to this, so onActivityResult can recover it by division.
     */
    private static final int DRAWING = 0x0001; // Used to identify intent returned from Drawing

    private int mCanvasButtonOriginX = 0;
    private int mCanvasButtonOriginY = 0;
    private int mCanvasWidth = 600;
    private int mCanvasHeight = 300;
    private int mDestType = 0;
    private int mEncodingType = 0;
    private boolean mFullscreen = false;

    private BackgroundLocationType mBackgroundLocationType = BackgroundLocationType.PLAIN;
    private BackgroundLocationEncodingType mBackgroundLocationEncodingType =
            BackgroundLocationEncodingType.PNG;
    private String mBackgroundLocation = "#FFFFFF";

    public static final String CANVAS_BUTTON_ORIGIN_X = "canvasButtonOriginX";
    public static final String CANVAS_BUTTON_ORIGIN_Y = "canvasButtonOriginY";
    public static final String CANVAS_WIDTH = "canvasWidth";
    public static final String CANVAS_HEIGHT = "canvasHeight";
    public static final String DESTINATION_TYPE = "destinationType";
    public static final String ENCODING_TYPE = "encodingType";
    public static final String FULLSCREEN = "fullscreen";
    public static final String BACKGROUND_LOCATION = "backgroundLocation";
    public static final String BACKGROUND_LOCATION_TYPE = "backgroundLocationType";
    public static final String BACKGROUND_LOCATION_ENCODING_TYPE = "backgroundLocationEncodingType";

    public static final String CANCELLED_DRAWING_MESSAGE = "cancelledDrawingMessage";
    public static final String COMPLETED_DRAWING = "completedDrawing";

    public static final int DATA_URL  = 0;          // Return the drawing data as a string

    public static final int FILE_URL  = 1;          // Return the drawing file uri

    public static final int JPEG  = 0;              // Drawing of type JPEG

    public static final int PNG   = 1;              // Drawing of type PNG

    public static final int STROKE_WIDTH = 4;

    private CallbackContext callbackContext;

    /**
     * Executes the request.
     * 
     * @param action
     *            The action to execute
     * @param args
     *            JSONArray of arguments for the plugin
     * @param callbackContext
     *            The callback context
     * @return false if the arguments could not be read, true otherwise.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // Stays true for unknown actions, which are answered with an empty success string.
        boolean actionPerformed = true;

        this.callbackContext = callbackContext;

        try {
            if (action.equals("getDrawing")) {

                // Arguments are positional: origin x and y, width, height, destination type,
                // encoding type, fullscreen, background type ordinal, background encoding ordinal,
                // background location.
                mCanvasButtonOriginX = args.getInt(0);
                mCanvasButtonOriginY = args.getInt(1);
                mCanvasWidth = args.getInt(2);
                mCanvasHeight = args.getInt(3);
                mDestType = args.getInt(4);
                mEncodingType = args.getInt(5);
                mFullscreen = args.getBoolean(6);
                // An index outside the enum's values throws ArrayIndexOutOfBoundsException, which
                // is not caught here.
                mBackgroundLocationType = BackgroundLocationType.values()[args.getInt(7)];
                mBackgroundLocationEncodingType = BackgroundLocationEncodingType.values()[args.getInt(8)];
                mBackgroundLocation = args.getString(9);

                this.getDrawing();

                final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                // NO_RESULT with keepCallback holds the javascript callback open until
                // onActivityResult answers it.
                pluginResult.setKeepCallback(true);
                this.callbackContext.sendPluginResult(pluginResult);

            } else {

                this.callbackContext.success("");

            }

        } catch (final JSONException e) {

            e.printStackTrace();
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            actionPerformed = false;
        }

        return actionPerformed;

    }

    static boolean isTablet() {
        return false;
    }

    /**
     * Initiate a drawing on screen
     * 
     */
    public void getDrawing() {

        final Intent intent = new Intent(cordova.getActivity().getApplicationContext(), TouchDrawActivity.class);

        intent.putExtra(CANVAS_BUTTON_ORIGIN_X, this.mCanvasButtonOriginX);
        intent.putExtra(CANVAS_BUTTON_ORIGIN_Y, this.mCanvasButtonOriginY);
        intent.putExtra(CANVAS_WIDTH, this.mCanvasWidth);
        intent.putExtra(CANVAS_HEIGHT, this.mCanvasHeight);
        intent.putExtra(DESTINATION_TYPE, this.mDestType);
        intent.putExtra(ENCODING_TYPE, this.mEncodingType);
        intent.putExtra(FULLSCREEN, mFullscreen);
        // Enums are sent as ordinals and must keep their order for TouchDrawActivity to read them
        // back.
        intent.putExtra(BACKGROUND_LOCATION_TYPE, this.mBackgroundLocationType.ordinal());
        intent.putExtra(BACKGROUND_LOCATION_ENCODING_TYPE, this.mBackgroundLocationEncodingType.ordinal());
        intent.putExtra(BACKGROUND_LOCATION, this.mBackgroundLocation);

        // Worked example: JPEG (0) gives 1 + 32 + 0 = 33, and 33 / 16 - 1 = 1 = DRAWING; PNG gives
        // 34, also read as 1.
        this.cordova.startActivityForResult(this, intent, DRAWING + 32 + this.mEncodingType);
    }

    /**
     * Create a file in the applications temporary directory.
     * 
     * @param encodingType
     *            of the image to be taken
     * @return a File object pointing to the temporary picture
     */
    private File createCaptureFile(final int encodingType) {
        File photo;

        if (encodingType == TouchDraw.JPEG) {

            photo = new File(getTempDirectoryPath(), "Pic.jpg");
        } else if (encodingType == TouchDraw.PNG) {

            photo = new File(getTempDirectoryPath(), "Pic.png");
        } else {

            // Only JPEG and PNG have file names; the same name is reused, so each capture
            // overwrites the last.
            throw new IllegalArgumentException("Invalid Encoding Type: " + encodingType);
        }

        return photo;
    }

    /**
     * Get the temporary drawing directory path.
     * 
     * @return path of the temporary drawing directory
     */
    private String getTempDirectoryPath() {
        File cache = null;

        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // Cache path on external storage for this package, used when the SD card is mounted.
            cache =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                            + cordova.getActivity().getPackageName() + "/cache/");
        } else {
            // Use internal storage
            cache = cordova.getActivity().getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        cache.mkdirs();
        // mkdirs reports failure by returning false, and the path is returned either way.
        return cache.getAbsolutePath();
    }

    // LIFECYCLE METHODS
    @Override
    public void onDestroy() {
        Log.d("TouchDrawPlugin", ">>>> TouchDrawActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause(final boolean multitasking) {
        Log.d("TouchDrawPlugin", ">>>> TouchDrawActivity onPause");
        super.onPause(multitasking);
    }

    @Override
    public void onResume(final boolean multitasking) {
        Log.d("TouchDrawPlugin", ">>>> TouchDrawActivity onResume");
        super.onResume(multitasking);
    }

    /**
     * Called when the drawing activity exits.
     * 
     * @param requestCode
     *            The request code originally supplied to startActivityForResult(),
     *            allowing
     *            us to identify who this result came from.
     * @param resultCode
     *            The integer result code returned by the child activity through its
     *            setResult().
     * @param intent
     *            An Intent, which can return result data to the caller (various data
     *            can be
     *            attached to Intent "extras").
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Figure out if this result came from the drawing activity
        final int srcType = (requestCode / 16) - 1;

        // If the Intent contains the Drawing then we have a successful drawing
        if (srcType == DRAWING) {

            final Bundle extras = intent.getExtras();

            // If we got a valid result code from the launched intent
            if (resultCode == Activity.RESULT_OK) {
                // If we're meant to return the drawing data
                if (this.mDestType == TouchDraw.DATA_URL) {

                    String js_out = "";

                    if (extras != null) {

                        // Drawing bytes are decoded with the platform default charset.
                        js_out = new String(extras.getByteArray(COMPLETED_DRAWING));

                    }

                    // An empty string, including when there are no extras, is reported as an
                    // error.
                    if (!js_out.isEmpty()) {

                        callbackContext.success(js_out);

                    } else {

                        this.callbackContext.error("Failed to get image from activity result");

                    }
                    // Otherwise pass the image URI back to the webView
                } else if (this.mDestType == TouchDraw.FILE_URL) {

                    final Uri drawingCaptureUri = intent.getData();

                    if (drawingCaptureUri == null) {

                        this.callbackContext.error("Failed to get image url from activity result");

                    } else {

                        this.callbackContext.success(drawingCaptureUri.toString());
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (extras != null) {

                    // Null when the activity sent no message, and that null is passed on as the
                    // error.
                    final String message = extras.getString(CANCELLED_DRAWING_MESSAGE);

                    this.failDrawing(message);

                } else {

                    this.failDrawing("Drawing cancelled");

                }

            } else {

                this.failDrawing("Did not complete!");
            }
        }
    }

    /**
     * Send the error back to javascript and show it as a toast.
     * 
     * @param err
     *            to send back
     */
    public void failDrawing(final String err) {
        this.callbackContext.error(err);
        Toast.makeText(cordova.getActivity(), err, Toast.LENGTH_LONG).show();
    }

    public enum BackgroundLocationEncodingType {
        JPEG, PNG
    };

    public enum BackgroundLocationType {
        DATA_URL, FILE_URL, PLAIN
    };

}
