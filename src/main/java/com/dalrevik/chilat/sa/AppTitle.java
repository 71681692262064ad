/*
 * Static helpers that give the app-name string resource and turn a resource id into text through a
 * context.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;

/**
 * The app's title, as shown and shared.
 */
public final class AppTitle {

  private AppTitle() {
  }

  public static int getResourceId(final Context context) {
    return R.string.app_name;
  }

  public static String getText(final Context context, final int resId) {
    return context.getString(resId);
  }
}
