package au.com.fenmenix.android.common.undobar;

import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import au.com.fenmenix.android.common.R;

/**
 * Shows a message on the undo bar view with a button that calls back its listener; the bar hides
 * itself after a delay.
 */
public class UndoBarController {

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    private final View barView;
    private final TextView messageView;
    /**
     * Handler() binds to the looper of the creating thread, so the controller must be built on a
     * looper thread.
     */
    private final Handler hideHandler = new Handler();
    /**
     * This holds the token of the latest showUndoBar call; the button hands it to the listener.
     */
    private Parcelable undoToken;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar();
        }
    };

    public UndoBarController(View undoBarView, final UndoListener undoListener) {
        this.barView = undoBarView;
        this.messageView = (TextView) undoBarView.findViewById(R.id.undobar_message);
        undoBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding first lets the listener show the bar again without this click hiding it
                // right after.
                hideUndoBar();
                undoListener.onUndo(undoToken);
            }
        });
    }

    /**
     * Shows the message, fading the bar in unless immediate, and hides it after hideDelay ms.
     */
    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken, int hideDelay) {
        this.undoToken = undoToken;
        messageView.setText(message);
        barView.setVisibility(View.VISIBLE);
        if (!immediate) {
            barView.setAlpha(0);
            barView.animate().alpha(1);
        }
        // Dropping the pending hide gives each new message its full hideDelay; otherwise an
        // earlier timer could cut it short.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, hideDelay);
    }

    private void hideUndoBar() {
        hideHandler.removeCallbacks(hideRunnable);
        barView.setVisibility(View.GONE);
    }
}
