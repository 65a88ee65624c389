/*
 * Gives a binding client the service instance itself, so the client can call its methods directly.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind it
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
