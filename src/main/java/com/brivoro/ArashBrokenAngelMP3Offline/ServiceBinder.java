package com.brivoro.ArashBrokenAngelMP3Offline;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it hands the service itself to a client in this app.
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
