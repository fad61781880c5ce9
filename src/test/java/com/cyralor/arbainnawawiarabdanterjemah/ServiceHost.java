package com.cyralor.arbainnawawiarabdanterjemah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the services: creates a service when an intent names it and it isn't running,
 * hands it every intent started for it (startService and startForegroundService, those the services
 * start included), destroys it once it has stopped itself, and runs the main looper, the IntentServices'
 * worker loopers and the AsyncTasks until nothing is pending.
 */
final class ServiceHost {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  private int startId;

  /** A host for a new process: none of the app's static state of an earlier one is left. */
  ServiceHost() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    ReflectionHelpers.setStaticField(ConnectivityChecker.class, "available", true);
    Audioplayer_1584679401_8bbb0a80b5_PlaylistManager.setCurrentPlaylist(null);
    AudioService.playlist = null;
  }

  /** The running service of the class, created if it isn't running: what a bound client gets. */
  <T extends Service> T service(Class<T> serviceClass) {
    ServiceController<? extends Service> controller = running.get(serviceClass);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass).create();
      running.put(serviceClass, controller);
    }
    return serviceClass.cast(controller.get());
  }

  /** Starts the intent as a client's startService does, then runs until nothing is pending. */
  void start(Intent intent) {
    app.startService(intent);
    run();
  }

  void run() {
    boolean busy = true;
    // Each stage can queue work for another, so passes repeat until one finds nothing to do.
    while (busy) {
      busy = false;
      // Also drains intents that services started during startCommand; finding any intent means
      // another pass.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
        Class<? extends Service> serviceClass;
        try {
          serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        service(serviceClass);
        // startId counts across all services, so no two starts share one.
        running.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
      }
      for (ServiceController<? extends Service> controller : running.values()) {
        if (controller.get() instanceof IntentService) {
          // The IntentService runs onHandleIntent on this worker looper, which is read by field
          // name.
          Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
          shadowOf(looper).idle();
        }
      }
      CountDownLatch tasksDone = new CountDownLatch(1);
      // The serial executor runs tasks one after another, so this countdown runs only once every
      // task queued before it has finished; a task still running after 30 seconds lets the pass go
      // on.
      AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
      try {
        tasksDone.await(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        busy = true;
      }
      // The host destroys a service that stopped itself; removing it makes the next intent for
      // that class create a new instance.
      for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
        ServiceController<? extends Service> controller = it.next();
        if (shadowOf(controller.get()).isStoppedBySelf()) {
          controller.destroy();
          it.remove();
        }
      }
    }
  }
}
