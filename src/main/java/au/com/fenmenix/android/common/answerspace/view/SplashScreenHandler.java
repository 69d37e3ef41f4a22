/*
 * Shows a splash fragment over the activity container while the app loads, then takes it down.
 * showSplashScreen adds the fragment, registers a connectivity receiver and posts a delayed
 * "loading too slow" notice. dismissSplashScreen removes the fragment, swaps in the view given to
 * setMainView, cancels the pending notice and unregisters the receiver. If the connection drops
 * while offline mode is off, the pending notice is cancelled and a "connection lost" undo bar
 * appears; its undo action restarts the activity. Every public method synchronizes on the handler.
 * onActivityDestroyed clears the activity reference, so it belongs after every other call.
 */
package au.com.fenmenix.android.common.answerspace.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.R;
import au.com.fenmenix.android.common.activity.SplashFragment;
import au.com.fenmenix.android.common.undobar.UndoBarController;

/**
 * Handles Splash Screen display logic. Tied to activity instance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplashScreenHandler {

    private Activity activity;

    /**
     * Delay in milliseconds, as Handler.postDelayed takes it, before the slow-loading notice is
     * shown.
     */
    private int splashScreenTimeout;

    private View mainView;

    private SplashFragment splashScreen;

    /**
     * Holds the pending slow-loading notice and is null when none is pending. Created with new
     * Handler(), so it posts to the looper of the thread that called showSplashScreen.
     */
    private Handler splashScreenTimeoutHandler;

    /**
     * Tracks whether the current receiver is registered, so unregisterReceiver runs at most once
     * per registration.
     */
    private boolean connectivityStatusReceiverRegistered;

    private BroadcastReceiver connectivityStatusReceiver;

    /**
     * Passed unchanged to showUndoBar for every notice this class shows.
     */
    private int hideNotificationDelay;

    /**
     * Set to true only when the fragment is added on HONEYCOMB or later, and set to false only
     * when a visible fragment is removed.
     */
    private boolean splashScreenVisible;

    public SplashScreenHandler(Activity activity, int splashScreenTimeout, int hideNotificationDelay) {
        this.activity = activity;
        this.splashScreenTimeout = splashScreenTimeout;
        this.connectivityStatusReceiverRegistered = false;
        this.hideNotificationDelay = hideNotificationDelay;
        this.splashScreenVisible = false;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public synchronized void showSplashScreen() {

        // A second call replaces the receiver and the timeout of the first, so those are released
        splashUnregisterReceiver();
        cleanup();

        this.splashScreen = initSplashScreen();

        // "noConnectivity" is the key of ConnectivityManager.EXTRA_NO_CONNECTIVITY. When it is
        // true and offline mode is off, the slow-loading notice is cancelled so that only the
        // connection-lost bar appears.
        connectivityStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
                NativeApp nativeApp = (NativeApp) activity.getApplication();

                if (noConnection && !nativeApp.settings.isOfflineModeEnabled()) {
                    if (splashScreenTimeoutHandler != null) {
                        splashScreenTimeoutHandler.removeCallbacksAndMessages(null);
                        splashScreenTimeoutHandler = null;
                    }
                    activity.runOnUiThread(getShowUndoBarRunnable(activity.getString(R.string.msg_connection_lost)));
                }
            }
        };

        // Always false here, as any earlier receiver was unregistered above.
        if (!connectivityStatusReceiverRegistered) {
            activity.registerReceiver(connectivityStatusReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            connectivityStatusReceiverRegistered = true;
        }

        // On older SDKs no fragment is added and splashScreenVisible stays false, but the
        // slow-loading notice is still posted below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The fragment is kept off the back stack, so Back cannot bring the splash back.
            activity.getFragmentManager().beginTransaction().add(R.id.answerSpace_activity_container, splashScreen)
                    .disallowAddToBackStack().commit();
            splashScreenVisible = true;
        }

        // show a notice if the app is still loading after the timeout
        splashScreenTimeoutHandler = new Handler();
        splashScreenTimeoutHandler.postDelayed(
                getShowUndoBarRunnable(activity.getString(R.string.msg_answerSpace_loading_too_slow)),
                this.splashScreenTimeout);
    }

    /**
     * Hide the splash screen once the app is loaded
     */
    public synchronized void dismissSplashScreen() {
        // Below HONEYCOMB this returns at once, leaving the content view, the pending notice and
        // the receiver as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        if (this.splashScreen != null && this.splashScreen.isVisible()) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where commit would throw IllegalStateException.
            activity.getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(this.splashScreen).commitAllowingStateLoss();
            splashScreenVisible = false;
        }
        // The main view replaces the whole content view. If setMainView was never called, the
        // current content stays.
        if (this.mainView != null) {
            activity.setContentView(this.mainView);
        }
        this.splashScreen = null;
        cleanup();
        // UNREGISTER RECEIVER
        splashUnregisterReceiver();
    }

    /**
     * Acts only when a receiver exists and is registered, and then drops it so the next
     * registration builds a fresh one. A second call does nothing.
     */
    public synchronized void splashUnregisterReceiver() {
        if (this.connectivityStatusReceiver != null && this.connectivityStatusReceiverRegistered) {
            this.activity.unregisterReceiver(this.connectivityStatusReceiver);
            this.connectivityStatusReceiverRegistered = false;
            this.connectivityStatusReceiver = null;
        }
    }

    /**
     * Reuses the current receiver or builds one with the same connection-lost behaviour as
     * showSplashScreen's, and registers it only if it is not already registered.
     */
    public synchronized void splashRegisterReceiver() {
        if (this.connectivityStatusReceiver == null) {

            this.connectivityStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
                    NativeApp nativeApp = (NativeApp) activity.getApplication();

                    if (noConnection && !nativeApp.settings.isOfflineModeEnabled()) {
                        if (splashScreenTimeoutHandler != null) {
                            splashScreenTimeoutHandler.removeCallbacksAndMessages(null);
                            splashScreenTimeoutHandler = null;
                        }
                        activity.runOnUiThread(getShowUndoBarRunnable(activity.getString(R.string.msg_connection_lost)));
                    }
                }
            };
        }
        if (!this.connectivityStatusReceiverRegistered) {
            this.activity.registerReceiver(this.connectivityStatusReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            this.connectivityStatusReceiverRegistered = true;
        }
    }

    public synchronized boolean isSplashScreenVisible() {
        return splashScreenVisible;
    }

    public synchronized void onActivityDestroyed() {
        splashUnregisterReceiver();
        cleanup();
        this.activity = null;
    }

    /**
     * The undo bar view is looked up when the runnable runs, so a layout without R.id.undobar
     * shows nothing. Undo finishes the activity and starts it again with the same intent.
     */
    private Runnable getShowUndoBarRunnable(final String message) {
        return new Runnable() {
            public void run() {
                View undoView = activity.findViewById(R.id.undobar);
                if (undoView != null) {
                    UndoBarController undoBarController = new UndoBarController(undoView,
                            new UndoBarController.UndoListener() {
                        @Override
                        public void onUndo(Parcelable token) {
                            activity.finish();
                            activity.startActivity(activity.getIntent());
                        }
                    });
                    undoBarController.showUndoBar(true, message, null, hideNotificationDelay);
                }
            }
        };
    }

    /**
     * Clean up resources
     */
    private synchronized void cleanup() {
        // removeCallbacksAndMessages(null) drops everything pending on this handler, which here is
        // only the slow-loading notice.
        if (splashScreenTimeoutHandler != null) {
            splashScreenTimeoutHandler.removeCallbacksAndMessages(null);
            splashScreenTimeoutHandler = null;
        }
    }

    /**
     * A double-tap on the splash dismisses it early, through the same steps as a normal dismissal.
     */
    private SplashFragment initSplashScreen() {
        SplashFragment fragment = new SplashFragment();
        fragment.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                dismissSplashScreen();
                return true;
            }
        });
        return fragment;
    }

}
