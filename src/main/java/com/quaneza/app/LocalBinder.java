package com.quaneza.app;

import android.os.Binder;

/**
 * A binder for clients in this process, handing them the service itself.
 */
public class LocalBinder<S> extends Binder {

    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
