package com.talveno.lulu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service hands to its clients: a weak reference back to the service. */
class ServiceBinder<T> extends Binder {
    /**
     * Weak so a binder held by a client does not keep the service alive. get() returns null once
     * the service is gone.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
