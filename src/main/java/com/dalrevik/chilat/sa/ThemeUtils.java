/*
 * Reads colours and resource ids from the context's theme through TypedArray or TypedValue. It
 * sorts a theme into dark or light by the brightness of its primary text colour. It derives white
 * or black foregrounds and reduced-alpha inactive colours from that answer.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes and picks foreground colours that stay readable on a light or dark theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  public static int getColorAttribute(final Context context, final int attr) {
    final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    // Gives 0, which is transparent, when the attribute is unset. After recycle the array goes
    // back to the pool and must not be used.
    final int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  /**
   * The resource an attribute of the context's theme points at, 0 when unset.
   */
  public static int getResourceAttribute(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    // Passing true resolves references, so resourceId is the final resource and not another
    // attribute.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * A theme is dark when its primary text colour is light.
   */
  public static boolean isDarkTheme(final Context context, final int themeRes) {
    final TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
    // A theme without textColorPrimary falls back to black and so counts as light.
    final int color = a.getColor(0, Color.BLACK);
    a.recycle();
    // This is a weighted brightness in 0..1: white gives 1.0 (dark theme) and black gives 0. Mid
    // grey 0x808080 gives 128/255 ≈ 0.502, just over the threshold, so it counts as dark.
    final double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return luminance > 0.5;
  }

  public static int getForegroundColor(final boolean isDark) {
    return isDark ? Color.WHITE : Color.BLACK;
  }

  /**
   * The active colour at a lower alpha: half strength on a dark theme, under that on a light one.
   */
  public static int getInactiveColor(final boolean isDark, final int activeColor) {
    final int alpha = isDark ? 0x80 : 0x61;
    // The RGB is kept and only the alpha is replaced: white on a light theme becomes 0x61FFFFFF.
    // 0x80 is 128/255, about 50%; 0x61 is 97/255, about 38%.
    return (activeColor & 0x00FFFFFF) | (alpha << 24);
  }
}
