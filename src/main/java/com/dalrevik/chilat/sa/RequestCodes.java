/*
 * One shared atomic counter backs next(), so concurrent callers still get distinct codes.
 */
package com.dalrevik.chilat.sa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents made for different requests never
 * replace one another.
 */
public final class RequestCodes {

  /**
   * Starts at 1000, so the first code handed out is 1001.
   */
  private static final AtomicInteger last = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
