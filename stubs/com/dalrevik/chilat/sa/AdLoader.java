package com.dalrevik.chilat.sa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not part of this app): loads and refreshes no ad, so the screen's ad
 * slot stays empty.
 */
public final class AdLoader {

  private AdLoader() {
  }

  public static void load(final Activity activity, final LinearLayout adLayout) {
  }

  public static void refresh() {
  }
}
