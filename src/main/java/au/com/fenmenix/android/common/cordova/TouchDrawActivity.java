/*
 * Shows a drawing canvas of the size, position and background that the caller's intent extras ask
 * for, and returns the finished drawing to the caller. loadBackground builds the starting bitmap,
 * and DrawingView draws each finished stroke straight into that same bitmap. The done button calls
 * finishDrawing, which compresses the bitmap and returns it as base64 bytes or as a file Uri. The
 * cancel button and back return RESULT_CANCELED with a message.
 */
package au.com.fenmenix.android.common.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import au.com.fenmenix.android.common.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user draw on a canvas of the size and background that TouchDraw asks for, and returns
 * the drawing as base64 image data or as the Uri of an image file.
 */
public class TouchDrawActivity extends Activity {

    private static final String TAG = TouchDrawActivity.class.getSimpleName();

    /**
     * Holds the bitmap that finishDrawing compresses, so it is set in onCreate before either
     * button can be pressed.
     */
    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent.getBooleanExtra(TouchDraw.FULLSCREEN, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.touch_draw);

        // When the extras are absent the canvas defaults to 600 by 300 pixels.
        final int width = intent.getIntExtra(TouchDraw.CANVAS_WIDTH, 600);
        final int height = intent.getIntExtra(TouchDraw.CANVAS_HEIGHT, 300);
        // The bitmap and the layout params share one width and height, so each view pixel maps 1:1
        // to a bitmap pixel. Touch coordinates can therefore be drawn into the bitmap unchanged.
        drawingView = new DrawingView(this, loadBackground(intent, width, height));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        if (TouchDraw.isTablet()) {
            // On a tablet the canvas stands where the page's button is.
            params.leftMargin = intent.getIntExtra(TouchDraw.CANVAS_BUTTON_ORIGIN_X, 0);
            params.topMargin = intent.getIntExtra(TouchDraw.CANVAS_BUTTON_ORIGIN_Y, 0);
        } else {
            // On other devices the canvas is centred in the container instead of being offset by
            // margins.
            params.gravity = Gravity.CENTER;
        }
        ((FrameLayout) findViewById(R.id.touch_draw_canvas_container)).addView(drawingView, params);

        findViewById(R.id.touch_draw_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done ends the activity with RESULT_OK through finishDrawing.
                finishDrawing();
            }
        });
        findViewById(R.id.touch_draw_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel takes the same path as the back key, so both give RESULT_CANCELED with
                // the cancellation message.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The cancelled result still carries a readable message under CANCELLED_DRAWING_MESSAGE,
        // so the caller can report why no drawing came back.
        final Intent result = new Intent();
        result.putExtra(TouchDraw.CANCELLED_DRAWING_MESSAGE, getString(R.string.msg_drawing_cancelled));
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private Bitmap loadBackground(Intent intent, int width, int height) {
        final Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final String location = intent.getStringExtra(TouchDraw.BACKGROUND_LOCATION);
        final TouchDraw.BackgroundLocationType type = TouchDraw.BackgroundLocationType.values()[intent.getIntExtra(
                TouchDraw.BACKGROUND_LOCATION_TYPE, TouchDraw.BackgroundLocationType.PLAIN.ordinal())];
        Bitmap image = null;
        if (type == TouchDraw.BackgroundLocationType.PLAIN) {
            background.eraseColor(Color.parseColor(location));
        } else if (type == TouchDraw.BackgroundLocationType.DATA_URL) {
            final byte[] bytes = Base64.decode(location.substring(location.indexOf(',') + 1), Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            image = BitmapFactory.decodeFile(Uri.parse(location).getPath());
        }
        // A null image means decoding failed, or the type was PLAIN. Either way the bitmap is
        // returned as it stands.
        if (image != null) {
            // White goes in first so that any transparent areas of the image show white. The null
            // source rect then stretches the whole image to fill the canvas without keeping its
            // aspect ratio: a 1200 by 300 image is squeezed to half its width on a 600 by 300
            // canvas.
            background.eraseColor(Color.WHITE);
            new Canvas(background).drawBitmap(image, null, new Rect(0, 0, width, height), null);
        }
        return background;
    }

    private void finishDrawing() {
        // JPEG is the default. The quality of 90 only affects JPEG, because PNG is lossless and
        // ignores it.
        final boolean jpeg = getIntent().getIntExtra(TouchDraw.ENCODING_TYPE, TouchDraw.JPEG) == TouchDraw.JPEG;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        drawingView.bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        final Intent result = new Intent();
        // The result defaults to DATA_URL. FILE_URL writes to a fixed name in the cache directory,
        // so each save replaces the last drawing of the same format.
        if (getIntent().getIntExtra(TouchDraw.DESTINATION_TYPE, TouchDraw.DATA_URL) == TouchDraw.FILE_URL) {
            final File file = new File(getCacheDir(), jpeg ? "drawing.jpg" : "drawing.png");
            try {
                final FileOutputStream fileOut = new FileOutputStream(file);
                fileOut.write(out.toByteArray());
                fileOut.close();
                result.setData(Uri.fromFile(file));
            } catch (IOException e) {
                // If the write fails, the result still goes back as RESULT_OK, but it carries no
                // data Uri.
                Log.e(TAG, "Could not save the drawing: " + e);
            }
        } else {
            // Only the raw base64 bytes are returned, with no "data:" prefix. NO_WRAP keeps them
            // free of line breaks.
            result.putExtra(TouchDraw.COMPLETED_DRAWING, Base64.encode(out.toByteArray(), Base64.NO_WRAP));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Draws the user's strokes onto a bitmap that starts as the background.
     */
    private static class DrawingView extends View {
        /**
         * This is the same object as the background passed in, so committed strokes build up in it
         * and finishDrawing reads the finished picture straight from it.
         */
        final Bitmap bitmap;
        /**
         * Wraps the bitmap so that finished strokes are drawn permanently into it.
         * Bitmap.createBitmap returns a mutable bitmap, which a Canvas needs.
         */
        private final Canvas canvas;
        /**
         * The stroke currently being drawn. It is only shown on screen until the finger lifts,
         * then copied into the bitmap and reset.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawingView(Context context, Bitmap background) {
            super(context);
            bitmap = background;
            canvas = new Canvas(bitmap);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(TouchDraw.STROKE_WIDTH);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            // Committed strokes come from the bitmap and the live stroke is painted over them, so
            // the stroke in progress is visible before it is committed.
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
            viewCanvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down starts a stroke, move extends it, and up commits it to the bitmap and clears
            // the path. Returning true for ACTION_DOWN is what makes Android deliver the later
            // MOVE and UP events to this view. Other actions return false and leave the event
            // unconsumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    canvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    return false;
            }
            // Invalidating makes onDraw repaint the live stroke after each handled event.
            invalidate();
            return true;
        }
    }
}
