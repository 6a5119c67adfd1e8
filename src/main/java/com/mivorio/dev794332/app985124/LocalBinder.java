package com.mivorio.dev794332.app985124;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process clients: hands out the service instance it was made for.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
