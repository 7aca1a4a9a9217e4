/*
 * Hands a bound client its service through a weak reference, so the binder alone does not keep the
 * service reachable; get() may return null once it is collected.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. It carries a reference to the service, which
 * the bound screen casts to the service class it bound to.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
