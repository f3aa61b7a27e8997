package com.rendario.tyjfjy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
