/*
 * Holds no state; getPlayerType ignores its context and always answers STREAM.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;

/**
 * The player settings of the app's audio screens.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(final Context context) {
    return PlayerType.STREAM;
  }
}
