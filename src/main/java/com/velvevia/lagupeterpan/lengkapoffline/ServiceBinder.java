/*
 * Wraps one service instance in a binder, so a client bound in the same process can call
 * getService and use it directly.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
