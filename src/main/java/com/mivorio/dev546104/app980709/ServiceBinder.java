package com.mivorio.dev546104.app980709;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it hands the bound client the service
 * itself. The reference is weak so a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
	/**
	 * get() returns null once the service is collected, so callers must check it before use.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
