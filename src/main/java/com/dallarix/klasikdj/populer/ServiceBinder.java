package com.dallarix.klasikdj.populer;

import android.os.Binder;

/**
 * Binder returned by onBind; a bound client in this process reaches the service through it.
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
