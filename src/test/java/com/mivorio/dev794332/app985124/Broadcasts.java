/*
 * Registers itself with the app's LocalBroadcastManager for the given actions and keeps every
 * matching broadcast in order of arrival. await idles the main looper until one arrives, and find
 * only searches what has already arrived.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the local broadcasts of the given actions; waits for them by running the main looper. */
final class Broadcasts extends BroadcastReceiver
{
	/**
	 * Copy-on-write, so tests can iterate it or clear it between phases while broadcasts are being
	 * added.
	 */
	final List<Intent> received = new CopyOnWriteArrayList<>();

	Broadcasts(Context context, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent only matches a filter that lists all of its categories, so adding DEFAULT lets
		// broadcasts that carry it match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		received.add(intent);
	}

	/** The first broadcast of the action, waiting up to ten seconds for it. */
	Intent await(String action)
	{
		// Checks every 10 ms for up to ten seconds, idling the main looper each round so queued
		// local broadcasts are delivered while background threads keep working.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			Intent found = find(action);
			if (found != null)
				return found;
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException exc)
			{
				Thread.currentThread().interrupt();
			}
		}
		// The message lists everything received, which helps a failing test show what arrived
		// instead.
		fail("no broadcast " + action + " among " + received);
		return null;
	}

	Intent find(String action)
	{
		// Returns the earliest match; later broadcasts of the same action are never returned.
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}
}
