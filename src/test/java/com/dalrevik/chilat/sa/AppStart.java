/*
 * Launches the activity with a host in place and waits up to ten seconds for the track list to get
 * rows. It then lays out the window's decor view at a fixed 480×800, prints the toolbar title and
 * the visible texts of the track list and the controls, and renders the screen into a PNG. print
 * walks a view tree depth first.
 */
package com.dalrevik.chilat.sa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher screen under Robolectric as a user would (mvn -B test -Dtest=AppStart),
 * prints what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    final AppHost host = new AppHost();
    final Audio447436 activity = Robolectric.buildActivity(Audio447436.class).setup().get();
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // The result is ignored, so after a timeout the test goes on and prints whatever the screen
    // shows.
    host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
    final View screen = activity.getWindow().getDecorView();
    // The window is measured and laid out at exactly the bitmap's size, so the drawing fills the
    // PNG.
    screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 480, 800);
    System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    print(activity.findViewById(R.id.recycler), "Track");
    print(activity.findViewById(R.id.music_controls), "Control");
    // NATIVE graphics mode makes draw produce real pixels. The quality of 100 has no effect on
    // PNG, which is lossless.
    final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so target must already exist there, as it
    // does under Maven.
    final File file = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }

  private static void print(final View view, final String what) {
    // A hidden view and everything inside it print nothing.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println(what + ": " + ((TextView) view).getText());
    } else if (view instanceof ImageView && view.getContentDescription() != null) {
      System.out.println(what + ": [" + view.getContentDescription() + "]");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), what);
      }
    }
  }
}
