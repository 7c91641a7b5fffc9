package com.mivorio.dev137436.app336144;

import android.os.Binder;

/**
 * The binder a service returns from onBind; it hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Useful only in the same process, as it hands back the object itself.
     */
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
