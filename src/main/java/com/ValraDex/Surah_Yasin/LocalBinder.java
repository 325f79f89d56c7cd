package com.ValraDex.Surah_Yasin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this app returns from onBind. Clients in the same process reach the
 * service through serviceRef; the reference is weak so a bound client never keeps a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
