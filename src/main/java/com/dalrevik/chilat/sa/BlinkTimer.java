/*
 * Repeats a runnable on the main looper every 500 ms: the wrapped task runs it, then posts itself
 * again while running is true, and stop ends the chain.
 */
package com.dalrevik.chilat.sa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running, e.g. to blink a paused time.
 */
public class BlinkTimer {

  final Handler handler = new Handler(Looper.getMainLooper());
  final int interval = 500;
  boolean running;
  final Runnable task;

  public BlinkTimer(final Runnable runnable) {
    task = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        // Running is checked after the run, so a runnable that calls stop itself gets no further
        // repeat.
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }

  public void stop() {
    handler.removeCallbacks(task);
    running = false;
  }
}
