/*
 * The constructor sets how the shadow media player reports any source and registers both services'
 * binders with the shadow application, so bindService connects. Services are built lazily and
 * cached by class name, one instance each. runUntil delivers started intents and drains the main
 * looper until a condition holds, and stop tears everything down. Build the host before launching
 * an activity, so the activity's binds find the services.
 */
package com.dalrevik.chilat.sa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric: creates the app's services, answers bindService
 * with their binders, hands each started intent to its service, and gives the media player one second
 * of audio for any source.
 */
final class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Each onStartCommand gets the next id, counting up from 1.
   */
  private int startId;

  AppHost() {
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    bindable(AudioService.class, "com.dalrevik.chilat.sa.audio.action.START");
    bindable(AudioCacheService.class, "com.dalrevik.chilat.sa.AudioCache.action.START");
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(final Class<T> type) {
    // Keyed by class name, so binding and starting reach the same service object.
    Service service = services.get(type.getName());
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type.getName(), service);
    }
    return (T) service;
  }

  private void bindable(final Class<? extends Service> type, final String action) {
    final Intent intent = new Intent(action, null, app, type);
    // onBind is called once, here, so every later bindService for this intent receives that same
    // binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
        service(type).onBind(intent));
  }

  /**
   * Destroys the services, as Android does when the app's process ends; the process's local
   * broadcast receivers (screens a test left started among them) go with it.
   */
  void stop() throws Exception {
    for (final Service service : services.values()) {
      service.onDestroy();
    }
    // Setting the private static singleton to null makes the next getInstance build a new manager,
    // so every receiver registered so far is dropped. This relies on the field being named
    // "mInstance".
    final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Delivers the started intents and runs the main looper until done() or ms pass; done()'s answer. */
  boolean runUntil(final Callable<Boolean> done, final long ms) throws Exception {
    final long end = System.currentTimeMillis() + ms;
    while (true) {
      Intent intent;
      // The inner loop runs until no intent is left, so intents started while handling another are
      // delivered in the same round.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
      // The condition is checked after each round. At the deadline its final answer is returned,
      // so false means it was never met within ms.
      if (done.call() || System.currentTimeMillis() > end) {
        return done.call();
      }
      // The short sleep lets background threads, such as AsyncTasks and network reads, make
      // progress between rounds.
      Thread.sleep(10);
    }
  }
}
