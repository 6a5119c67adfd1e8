/*
 * Repeats a task on the main thread every 500 ms: tick runs the task and then reposts itself, and
 * start and stop add and remove that single callback.
 */
package com.mivorio.dev794332.app985124;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public final class Blinker
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Posted after the task returns, so each gap is measured from the end of a run.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	/** Starts from the first tick; a running blinker is restarted, not doubled. */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
