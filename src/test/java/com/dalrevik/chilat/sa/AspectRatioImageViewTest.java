/*
 * Builds an AspectRatioImageView from attributes made in code, with no layout file, and checks its
 * measured size. Both measure specs are AT_MOST caps, 300 wide and 200 high. The square drawable
 * can therefore only grow until the smaller cap, which gives 200 by 200.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's AspectRatioImageView example measures to its image's shape. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  @Test
  public void readmeExampleKeepsTheImageSquare() {
    final AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.src, "@drawable/ic_share_black_24dp")
        .addAttribute(R.attr.adjust, "3")
        .build();
    final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }
}
