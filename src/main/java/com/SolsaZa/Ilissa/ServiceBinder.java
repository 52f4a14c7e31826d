package com.SolsaZa.Ilissa;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the local service itself.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Returns the object itself, so only same-process clients can use it.
     */
    Service getService() {
        return service;
    }
}
