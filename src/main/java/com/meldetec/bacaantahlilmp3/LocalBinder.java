/*
 * Wraps a service instance in a Binder, so a client in the same process can cast the IBinder it
 * receives and call getService to reach the service directly.
 */
package com.meldetec.bacaantahlilmp3;

import android.os.Binder;

/**
 * The {@link Binder} that a local service returns from onBind, handing the service itself to a bound client.
 *
 * @param <T> The type of the service.
 */
public class LocalBinder<T> extends Binder
{
    /**
     * The service bound to.
     */
    private final T service;

    /**
     * @param service The service bound to.
     */
    public LocalBinder(T service)
    {
        this.service=service;
    }

    /**
     * @return The service bound to.
     */
    public T getService()
    {
        return service;
    }

} // LocalBinder
