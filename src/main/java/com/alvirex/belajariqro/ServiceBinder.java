package com.alvirex.belajariqro;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind; it hands the service to the bound client.
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  /**
   * A client in the same process casts its IBinder to this to reach the service directly.
   */
  public T getService() {
    return service;
  }
}
