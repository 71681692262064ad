/*
 * Holds nothing but the weak reference; a client calls serviceRef.get(), which gives null once the
 * service object has been collected.
 */
package com.dalrevik.chilat.sa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind, so a bound client in the same process can reach
 * the service object itself. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
