/*
 * Tests the TouchDraw plugin. getDrawing starts TouchDrawActivity for a result, and each test
 * builds that activity from the started intent, then draws on it or clicks its buttons. Its result
 * code and intent are then handed back to the app activity, which reports to the page through the
 * callback. The arguments decide whether the answer is base64 PNG data, a JPEG file URL or a
 * cancel error.
 */
package au.com.fenmenix.android.common.cordova;

import static org.apache.cordova.AppTestSupport.launch;
import static org.apache.cordova.AppTestSupport.plugin;
import static org.apache.cordova.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import au.com.fenmenix.android.appshell.AppShellAnswerSpaceActivity;
import au.com.fenmenix.android.common.R;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.AppTestSupport;
import org.apache.cordova.AppTestSupport.RecordingCallback;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TouchDrawTest {

    private AppShellAnswerSpaceActivity activity;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        activity = launch(AppShellAnswerSpaceActivity.class, new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Asks for a drawing as the page does and returns the drawing activity that it starts. */
    private TouchDrawActivity getDrawing(int destinationType, int encodingType, int backgroundType, String background)
            throws Exception {
        // The argument array is built in the order the page sends it, and only destinationType,
        // encodingType, backgroundType and background vary. The 200 in the third slot matches the
        // 200-pixel width checked in the PNG test.
        assertTrue(plugin(activity, "TouchDraw").execute("getDrawing",
                new JSONArray("[0, 0, 200, 100, " + destinationType + ", " + encodingType + ", false, " + backgroundType
                        + ", 1, \"" + background + "\"]"), callback));
        // NO_RESULT means the real answer comes later, once the drawing activity returns.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), callback.last().getStatus());
        // peek leaves the request queued, so returnResult can take that same intent afterwards.
        return Robolectric.buildActivity(TouchDrawActivity.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Takes the queued request and delivers the drawing activity's result code and intent to the
     * app activity.
     */
    private void returnResult(TouchDrawActivity drawing) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(drawing).getResultCode(), shadowOf(drawing).getResultIntent());
    }

    /**
     * A horizontal stroke at y=50 from x=10 to x=190 in three events that share one down time, so
     * they form one gesture.
     */
    private static void stroke(View canvas) {
        final long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 190, 50, 0));
    }

    @Test
    public void aStrokeComesBackAsPngData() throws Exception {
        final TouchDrawActivity drawing = getDrawing(TouchDraw.DATA_URL, TouchDraw.PNG, 2, "#FFFFFF");
        // The canvas is the first child of the container, so touches are dispatched straight to
        // it.
        stroke(((FrameLayout) drawing.findViewById(R.id.touch_draw_canvas_container)).getChildAt(0));
        drawing.findViewById(R.id.touch_draw_done).performClick();
        returnResult(drawing);

        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        // The result text is base64 of a PNG, checked by its first byte 0x89 and then by decoding.
        final byte[] png = Base64.decode(text(callback.last()), 0);
        assertEquals((byte) 0x89, png[0]);
        final Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, image.getWidth());
        // The pixel on the stroke line is black. Ten pixels above it, the white background (type 2
        // with "#FFFFFF") shows.
        assertEquals(Color.BLACK, image.getPixel(100, 50));
        assertEquals(Color.WHITE, image.getPixel(100, 40));
    }

    @Test
    public void fileUrlGivesAJpegFileOnTheGivenBackground() throws Exception {
        // A 20x10 red PNG is sent as a data URL with backgroundType 0. The pixel checked at
        // (100,50) lies well outside 20x10, so the background covers the whole drawing.
        final Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        final String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        final TouchDrawActivity drawing = getDrawing(TouchDraw.FILE_URL, TouchDraw.JPEG, 0, dataUrl);
        drawing.findViewById(R.id.touch_draw_done).performClick();
        returnResult(drawing);

        final String path = Uri.parse(text(callback.last())).getPath();
        // FILE_URL gives a file URI, and the file at its path starts with the JPEG marker 0xFF
        // 0xD8.
        final byte[] jpeg = Files.readAllBytes(Paths.get(path));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        final int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(100, 50);
        // JPEG is lossy, so red is checked within a range rather than exactly.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    @Test
    public void cancelReportsTheMessageAndShowsIt() throws Exception {
        final TouchDrawActivity drawing = getDrawing(TouchDraw.DATA_URL, TouchDraw.PNG, 2, "#FFFFFF");
        // Cancel sets RESULT_CANCELED. Once it is returned, the callback gets ERROR and a toast
        // shows the same text.
        drawing.findViewById(R.id.touch_draw_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(drawing).getResultCode());
        returnResult(drawing);

        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("\"Drawing cancelled\"", callback.last().getMessage());
        assertEquals("Drawing cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badArgumentsAnswerJsonException() throws Exception {
        // Two arguments are too few, so execute returns false and reports JSON_EXCEPTION.
        assertFalse(plugin(activity, "TouchDraw").execute("getDrawing", new JSONArray("[0, 0]"), callback));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), callback.last().getStatus());
    }
}
