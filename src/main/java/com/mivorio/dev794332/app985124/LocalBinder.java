/*
 * Wraps the service in a weak reference that a client reads with get(), which returns null once
 * the service has been collected.
 */
package com.mivorio.dev794332.app985124;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a client in this process the bound service itself.
 */
public class LocalBinder<S> extends Binder
{
	/** Weak, so a binder kept by a client does not keep a destroyed service alive. */
	final WeakReference<S> serviceReference;

	public LocalBinder(S service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
