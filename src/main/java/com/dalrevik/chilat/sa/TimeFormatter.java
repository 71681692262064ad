/*
 * Pure arithmetic in one static method with no state.
 */
package com.dalrevik.chilat.sa;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  public static String format(final int ms) {
    // Negative times clamp to 0 and partial seconds are dropped: 3725000 gives "1:02:05", and
    // 65999 gives "1:05".
    final int totalSeconds = Math.max(ms, 0) / 1000;
    final int hours = totalSeconds / 3600;
    final int minutes = (totalSeconds / 60) % 60;
    final int seconds = totalSeconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
