package com.cyralor.arbainnawawiarabdanterjemah;

import android.os.Binder;

/** The Binder a bound client gets from a local service: it hands the client the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
} // class ServiceBinder<T> extends Binder
