package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.os.Binder;

/**
 * Hands a bound service to the component that binds it.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
