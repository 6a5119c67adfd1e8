/*
 * Subclasses load in doInBackground and return any Object; onPostExecute passes it, null included,
 * to the listener on the main thread.
 */
package com.mivorio.dev794332.app985124;

import android.os.AsyncTask;

/**
 * A background load whose result goes to a listener on the main thread. A cancelled task
 * delivers nothing.
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, Object>
{
	public interface Listener
	{
		void onLoadFinished(Object result);
	}

	private final Listener listener;

	protected LoadTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null listener discards the result.
		if (listener != null)
			listener.onLoadFinished(result);
	}
}
