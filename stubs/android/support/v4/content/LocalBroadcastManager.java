/*
 * Stand-in for the Android Support Library's LocalBroadcastManager, which no registry here serves:
 * one per application context; a broadcast reaches every receiver whose IntentFilter matches it,
 * on the main thread after sendBroadcast returns, whichever thread sent it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

  private static final Object lock = new Object();
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  public static LocalBroadcastManager getInstance(Context context) {
    synchronized (lock) {
      Context appContext = context.getApplicationContext();
      // A different application context replaces the instance, and its receivers are lost with it.
      // The support library instead keeps the first instance it creates for the whole process.
      if (instance == null || instance.appContext != appContext) {
        instance = new LocalBroadcastManager(appContext);
      }
      return instance;
    }
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (registrations) {
      registrations.add(new Registration(receiver, filter));
    }
  }

  public void unregisterReceiver(BroadcastReceiver receiver) {
    synchronized (registrations) {
      for (int i = registrations.size() - 1; i >= 0; i--) {
        if (registrations.get(i).receiver == receiver) {
          registrations.remove(i);
        }
      }
    }
  }

  /**
   * There is no sendBroadcastSync here; the support library also offers that method, for immediate
   * delivery.
   */
  public boolean sendBroadcast(final Intent intent) {
    final List<Registration> matches = new ArrayList<>();
    synchronized (registrations) {
      for (Registration registration : registrations) {
        if (registration.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
          matches.add(registration);
        }
      }
    }
    if (matches.isEmpty()) {
      return false;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Registration registration : matches) {
          boolean registered;
          synchronized (registrations) {
            registered = registrations.contains(registration);
          }
          // a receiver unregistered after the send no longer hears it
          if (registered) {
            registration.receiver.onReceive(appContext, intent);
          }
        }
      }
    });
    return true;
  }
}
