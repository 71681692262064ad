/*
 * An abstract base that subclasses fill in through hooks: they supply the layout through the
 * no-argument setContentView(), say whether a toolbar is wanted and whether Up applies, and list
 * the parent classes that ParentChecker probes by reflection. onCreate works in a fixed order. It
 * first initializes NetworkChecker with the application context. It then sets the content, so that
 * the toolbar view can be found. It ends with a single onToolbarSwatchReady(-1, -1) call, which
 * comes whether or not a toolbar was set up.
 */
package com.dalrevik.chilat.sa;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout, makes its Toolbar the action bar when
 * the screen wants one (with Up when a parent screen exists), then reports the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether any parent screen named by the activity's parent class names exists in the app.
   */
  public static class ParentChecker {

    /**
     * Returns true on the first name that loads. An activity that is not an AndromoActivity, or an
     * empty name array, gives false.
     */
    public boolean check(final Activity activity, final String theme) {
      if (activity instanceof AndromoActivity) {
        for (final String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
          try {
            // Class.forName loads and initializes the named class; one class found among the names
            // is enough.
            Class.forName(className);
            return true;
          } catch (final ClassNotFoundException e) {
            // Not part of this app; try the next one.
          }
        }
      }
      return false;
    }
  }

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  /**
   * Consulted only when a toolbar was found and made the action bar; it decides whether Up is
   * shown.
   */
  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  /**
   * Fully qualified class names, tried in array order by ParentChecker.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Runs before the toolbar lookup, so the layout it sets must hold R.id.toolbar for an action bar
   * to be made.
   */
  protected abstract void setContentView();

  /**
   * Called with the toolbar's primary and accent colours; -1 when no image gives them.
   */
  protected abstract void onToolbarSwatchReady(int swatchPrimary, int swatchAccent);

  /**
   * Called when the screen's ad may be loaded after its content.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NetworkChecker.init(getApplicationContext());
    setContentView();
    if (isToolbarEnabled()) {
      // A layout without this view leaves the screen with no support action bar and no Up.
      final Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
    }
    onToolbarSwatchReady(-1, -1);
  }

  /**
   * Falls back to the activity title when there is no support action bar, such as when the toolbar
   * is disabled or missing.
   */
  protected void setToolbarTitle(final int titleId) {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleId);
    } else {
      setTitle(titleId);
    }
  }

  /**
   * Finishes a screen's options menu; the screen has already inflated its own items.
   */
  protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean isDetail) {
    // Defers to the platform, whose return value decides whether the menu is shown.
    return super.onCreateOptionsMenu(menu);
  }
}
