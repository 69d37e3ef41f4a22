/*
 * A Honeycomb-or-later fragment that inflates the splash layout and forwards every touch on it to
 * a gesture detector. The caller sets a gesture listener first, and that listener then receives
 * the detected gestures.
 */
package au.com.fenmenix.android.common.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.com.fenmenix.android.common.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplashFragment extends Fragment {

    private GestureDetector.SimpleOnGestureListener gestureListener;

    private GestureDetectorCompat gestureDetector;

    /**
     * Sets the gesture listener that will be called with touch events.
     */
    public void setGestureListener(GestureDetector.SimpleOnGestureListener gestureListener) {
        // Must be called before onCreateView, since the detector is built with whatever listener
        // is set at that moment; later calls do not reach the existing detector.
        this.gestureListener = gestureListener;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        // A null listener here leaves the detector without a callback.
        gestureDetector = new GestureDetectorCompat(rootView.getContext(), gestureListener);
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector's result decides whether the touch counts as consumed.
                return gestureDetector.onTouchEvent(motionEvent);
            }

        });

        return rootView;
    }

}
