/*
 * Measures how long an answerspace takes to boot, from startTimer until a local broadcast reports
 * success or failure, and then tells registered listeners on the main thread. Status only moves
 * forward, from NOT_STARTED to BOOTING to SUCCESS or ERROR, and broadcasts that arrive outside
 * BOOTING are ignored. cleanUp must be called with a context to unregister the receiver.
 */
package au.com.fenmenix.android.common.answerspace.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BootTimer
{
	private static final String TAG = BootTimer.class.getSimpleName();

	private BootStatus status = BootStatus.NOT_STARTED;
	private long startTime = 0;
	private long endTime = 0;
	private String errorMessage = "";
	private BroadcastReceiver notificationReceiver;
	private List<AnswerSpaceBootStatusListener> listeners = new ArrayList<AnswerSpaceBootStatusListener>();

	public enum BootStatus
	{
		NOT_STARTED,
		BOOTING,
		SUCCESS,
		ERROR
	}

	public interface AnswerSpaceBootStatusListener
	{
		void onFinishedBooting(BootTimer timer);
	}

	public BootTimer(final Context context)
	{
		this.notificationReceiver = createNotificationReceiver();
		// One receiver is registered under two filters, so it must check the action to tell
		// success from failure, and the single unregister in cleanUp removes it from both.
		LocalBroadcastManager.getInstance(context).registerReceiver(this.notificationReceiver,
				new IntentFilter("answerspace_boot_success"));
		LocalBroadcastManager.getInstance(context).registerReceiver(this.notificationReceiver,
				new IntentFilter("answerspace_boot_failure"));
	}

	public synchronized void startTimer()
	{
		if (status != BootStatus.NOT_STARTED)
		{
			Log.e(TAG, "Thread " + Thread.currentThread().getName() + " attempted to restart a boot timer " +
		                                                                                                   this.toString());
			// Only allow booting to start once per instance.
			return;
		}
		status = BootStatus.BOOTING;
		startTime = System.currentTimeMillis();
		Log.d(TAG, "Started boot timer at " + new Date(startTime));
	}

	public synchronized void addBootStatusListener(final AnswerSpaceBootStatusListener listener)
	{
		// A listener added before boot ends waits in the list; one added afterwards is posted to
		// the main thread rather than called inline, so callbacks always arrive asynchronously on
		// that thread.
		if (!hasFinishedBooting())
		{
			listeners.add(listener);
		}
		else
		{
			// If we've already finished booting, then call back immediately.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onFinishedBooting(BootTimer.this);
				}
			});
		}
	}

	public boolean hasFinishedBooting()
	{
		// ERROR counts as finished as well as SUCCESS.
		return status != BootStatus.NOT_STARTED && status != BootStatus.BOOTING;
	}

	public BootStatus getStatus()
	{
		return status;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public long getBootTimeMillis()
	{
		// Only valid once the boot has ended; e.g. startTime 1000 and endTime 3500 give 2500 ms.
		if (status != BootStatus.SUCCESS && status != BootStatus.ERROR)
		{
			throw new IllegalStateException(String.format("Expected status to be: %s or %s. Current status is %s.",
					BootStatus.SUCCESS.toString(), BootStatus.ERROR.toString(), status.toString()));
		}
		return endTime - startTime;
	}

	public void cleanUp(final Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
		notificationReceiver = null;
		// A listener call that is already posted finds no list and calls nobody.
		listeners = null;
	}

	private BroadcastReceiver createNotificationReceiver()
	{
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				final String action = intent.getAction();
				// A broadcast before startTimer or after the boot ended is dropped, so the first
				// result wins and a late failure cannot overwrite a success.
				if (action != null && status == BootStatus.BOOTING)
				{
					if (action.equals("answerspace_boot_success"))
					{
						endTime = System.currentTimeMillis();
						status = BootStatus.SUCCESS;
					}
					else if (action.equals("answerspace_boot_failure"))
					{
						endTime = System.currentTimeMillis();
						status = BootStatus.ERROR;
						// Null when the failure broadcast carries no error extra.
						errorMessage = intent.getStringExtra("answerspace_boot_error");
					}
					
					notifyListeners();
				}
			}
		};
		
		return receiver;
	}

	private synchronized void notifyListeners()
	{
		// Posting keeps listener calls on the main thread whichever thread delivered the
		// broadcast.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listeners == null)
				{
					return;
				}
				for (final AnswerSpaceBootStatusListener listener : listeners)
				{
					listener.onFinishedBooting(BootTimer.this);
				}
			}
		});
	}
}
