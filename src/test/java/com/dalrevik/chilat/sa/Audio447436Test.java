/*
 * Drives the playlist screen with its three bundled tracks, testing the playback controls, the
 * menus, the setting of ring tones and the track info. start builds the activity and waits until
 * the list holds three items. It then lays the window out at 480 by 800, since RecyclerView needs
 * a layout pass before row views exist. Tests press views or call menu and result callbacks
 * directly, then pump the host or the main looper so that broadcasts and posted work land before
 * they assert. Services the screen starts are checked by draining Robolectric's queue of
 * started-service intents, so each intent can be seen only once.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen, with the app's services run by AppHost as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio447436Test {

  private AppHost host;
  private ActivityController<Audio447436> controller;
  private Audio447436 activity;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    // Set before start, so that the first activity already sees mounted storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    start();
  }

  @After
  public void tearDown() throws Exception {
    host.stop();
  }

  private void start() throws Exception {
    // setup takes the activity through create, start, postCreate and resume.
    controller = Robolectric.buildActivity(Audio447436.class).setup();
    activity = controller.get();
    final RecyclerView list = list();
    // Three items means the bundled tracks have been expanded into the current playlist.
    assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
    layout();
  }

  private void layout() {
    final View screen = activity.getWindow().getDecorView();
    // Exact sizes make RecyclerView lay out and bind its visible rows. Before a layout pass,
    // findViewHolderForAdapterPosition has no holder to return.
    screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 480, 800);
  }

  private RecyclerView list() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private View row(final int position) {
    // Laid out again on every call, so that rows changed since the last pass have holders.
    layout();
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(final int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(final int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private AudioService player() {
    return host.service(AudioService.class);
  }

  private void click(final int id) throws Exception {
    activity.findViewById(id).performClick();
    // The condition never holds, so this only gives the host 50 ms to handle what the click set
    // off; the result is ignored.
    host.runUntil(() -> false, 50);
  }

  /**
   * Consumes queued intents up to and including the first match. Earlier non-matching intents are
   * lost, so a second call sees only later starts.
   */
  private boolean started(final Class<?> service) {
    Intent intent;
    while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(service.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the row's own context menu, as a long press would, so tests see exactly the items the
   * activity adds for that row.
   */
  private ContextMenuBuilder contextMenu(final int position) {
    final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  /**
   * Returns the first item in the given group, or null when the activity left that action out.
   */
  private MenuItem contextItem(final int position, final int group) {
    final ContextMenuBuilder menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  @Test
  public void opensWithToolbarTracksAndControls() {
    assertEquals("Tones", activity.getSupportActionBar().getTitle());
    assertEquals("A440", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
    assertEquals("One second of E", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
    // Nothing plays yet, so the track title reads No track and play is shown. SAVED shows that the
    // expanded playlist was written at the first start.
    assertEquals("No track", text(R.id.track_title));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    assertEquals(PlaylistStatus.SAVED, Audio447436_PlaylistManager.readStatus(activity));
  }

  @Test
  public void tapPlaysAndTheControlsFollowPlayback() throws Exception {
    // Tapping a row plays it; row 1 is C sharp.
    row(1).performClick();
    assertTrue(host.runUntil(() -> player().isPlaying(), 5000));
    assertEquals("C sharp", text(R.id.track_title));
    assertFalse(shown(R.id.play));
    assertTrue(shown(R.id.pause));
    // The track lasts one second, which shows as 0:01.
    assertEquals("0:01", text(R.id.time_total));

    click(R.id.pause);
    assertTrue(player().isPaused());
    assertTrue(shown(R.id.play));
    // After 500 ms of main-looper time in pause, the current-time text is expected to be hidden.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would, with fromUser true and progress 400; idling lets
    // the seek reach the player.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(400, player().getPosition());

    // Next from C sharp goes to E, and previous returns to C sharp.
    click(R.id.next);
    assertTrue(host.runUntil(() -> player().isPlaying(), 5000));
    assertEquals("E", text(R.id.track_title));
    click(R.id.prev);
    assertTrue(host.runUntil(() -> player().isPlaying() && "C sharp".equals(text(R.id.track_title)), 5000));
  }

  @Test
  public void rotationsKeepPlaybackAndTheCurrentTrack() throws Exception {
    row(0).performClick();
    assertTrue(host.runUntil(() -> player().isPlaying(), 5000));
    // Two recreations in a row check that the state survives more than one turn.
    for (int i = 0; i < 2; i++) {
      controller.recreate();
      activity = controller.get();
      // The user seeks as the screen turns: that broadcast still waits on the main thread when the
      // playlist manager has loaded the playlist.
      player().seekTo(100);
      // The recreated screen's load request is taken from the queue and delivered by hand, so the
      // seek broadcast is already waiting when the load finishes.
      final Intent load = shadowOf(host.app).getNextStartedService();
      host.service(Audio447436_PlaylistManager.class).onStartCommand(load, 0, 0);
      // The sleep gives the manager's worker thread time to finish; the short pump then delivers
      // its broadcasts and the seek.
      Thread.sleep(200);
      host.runUntil(() -> false, 100);
      assertTrue(player().isPlaying());
      assertEquals("A440", text(R.id.track_title));
      assertTrue(shown(R.id.pause));
    }
    // Next after the turns goes to C sharp, so the position in the playlist was kept, not only the
    // title.
    click(R.id.next);
    assertTrue(host.runUntil(() -> player().isPlaying() && "C sharp".equals(text(R.id.track_title)), 5000));
  }

  @Test
  public void shuffleAndRepeatButtonsCycleAndAreKeptAcrossStarts() throws Exception {
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // Shuffle builds an order covering all three tracks.
    assertEquals(3, Audio447436_PlaylistManager.getCurrentPlaylist().shuffleOrder.size());
    // Repeat cycles through single, all and off. The fourth click lands on single again, and that
    // is the state the restart must keep.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
        ((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);

    // A new activity must show both modes in the options menu and in the current playlist.
    controller.pause().stop().destroy();
    start();
    final Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio447436_PlaylistManager.getCurrentPlaylist().shuffleMode);
  }

  @Test
  public void optionsMenuSharesStopsAndRefreshes() throws Exception {
    final Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(R.id.share));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // With nothing playing, the share text names the app.
    assertEquals("Listening to Chilat Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

    row(2).performClick();
    assertTrue(host.runUntil(() -> player().isPlaying(), 5000));
    activity.onOptionsItemSelected(menu.findItem(R.id.share));
    // While E plays, the share text names the track.
    assertEquals("Listening to E", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    activity.onOptionsItemSelected(menu.findItem(R.id.stop));
    assertTrue(host.runUntil(() -> player().isStopped(), 5000));
    assertTrue(shown(R.id.play));

    activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
    // After stop there is no current track to go to, so only a toast is shown.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
    // Repeat-all, picked from the menu, shows as checked once the menu is prepared again.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

    final MenuItem refresh = menu.findItem(R.id.refresh);
    // Refresh shows an action view while the playlist reloads and removes it when done; the reload
    // ends with the playlist saved again.
    activity.onOptionsItemSelected(refresh);
    assertNotNull(refresh.getActionView());
    assertTrue(host.runUntil(() -> refresh.getActionView() == null, 10000));
    assertEquals(PlaylistStatus.SAVED, Audio447436_PlaylistManager.readStatus(activity));
  }

  @Test
  public void longPressOffersTheTrackMenu() {
    final ContextMenuBuilder menu = contextMenu(1);
    // The header is the row's title, with five items while the device has a phone radio.
    assertEquals("C sharp", menu.getHeaderTitle().toString());
    assertEquals(5, menu.size());
    // Without a phone, group 1, the ringtone item, is left out, so the rebuilt menu has four
    // items.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(contextItem(1, 1));
    assertEquals(4, contextMenu(1).size());
  }

  @Test
  public void setsANotificationSoundWhenBothAccessesAreGranted() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Group 2 on row 0 sets the notification sound; the wait ends once the system's default
    // notification URI is set.
    activity.onContextItemSelected(contextItem(0, 2));
    assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(
        activity, RingtoneManager.TYPE_NOTIFICATION) != null, 10000));
  }

  @Test
  public void writeSettingsAccessIsAskedForOnTheSystemScreen() throws Exception {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE));
    // App ops deny write-settings access, so group 3 first asks about it in a dialog.
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    activity.onContextItemSelected(contextItem(0, 3));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    activity.onActivityResult(50, 0, null);
    assertFalse(started(SetRingtoneService.class));

    activity.onContextItemSelected(contextItem(0, 3));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
    assertEquals(50, screen.requestCode);
    // Both results carry result code 0, and only the app-op mode differs. The screen therefore
    // decides by checking access again, not by the result code.
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    activity.onActivityResult(50, 0, null);
    assertTrue(started(SetRingtoneService.class));
  }

  @Test
  public void storagePermissionAnswerFinishesOrDropsTheRequest() throws Exception {
    // With storage denied, group 3 requests the permission with request code 3; a denied answer
    // starts nothing.
    shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onContextItemSelected(contextItem(0, 3));
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(started(SetRingtoneService.class));

    // A fresh activity takes the second request, and the granted answer starts the service.
    start();
    activity.onContextItemSelected(contextItem(0, 3));
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(started(SetRingtoneService.class));
  }

  @Test
  public void ringtoneNeedsAPhoneRadio() {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The item is taken while the phone radio still exists, since the menu leaves it out
    // afterwards. Selecting it then reaches the activity's own phone check.
    final MenuItem ringtone = contextItem(0, 1);
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    activity.onContextItemSelected(ringtone);
    assertEquals("This device has no phone: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());
    assertFalse(started(SetRingtoneService.class));
  }

  @Test
  public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception {
    // Group 6 on row 2 asks for E's track info, which first shows a progress dialog.
    activity.onContextItemSelected(contextItem(2, 6));
    // Turned while the info loads: Android restores the progress dialog (create, then prepare)
    // before the playlist loads. Robolectric restores no dialog, so the test makes those calls.
    final Bundle saved = new Bundle();
    controller.pause().stop().saveInstanceState(saved).destroy();
    controller = Robolectric.buildActivity(Audio447436.class).create(saved).start();
    activity = controller.get();
    final int progress = Audio447436.TRACK_INFO_PROGRESS_DIALOG;
    activity.onPrepareDialog(progress, activity.onCreateDialog(progress));
    controller.postCreate(saved).resume();
    assertTrue(host.runUntil(() -> activity.showingTrackInfo, 10000));
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("E", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("One second of E", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    // The bundled track has no artist, so the artist line is hidden.
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

    // A further recreation, with the info dialog already showing, must keep that dialog.
    controller.recreate();
    activity = controller.get();
    host.runUntil(() -> false, 50);
    assertTrue(activity.showingTrackInfo);
    assertEquals("E", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void backOnTheProgressDialogCancelsTheFetch() throws Exception {
    // Track info on row 0 starts a metadata task. The progress dialog's cancel listener, which
    // Back would fire, must clear the task and the pending item so that no info dialog appears
    // later.
    activity.onContextItemSelected(contextItem(0, 6));
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertNotNull(activity.metadataTask);
    shadowOf(progress).getOnCancelListener().onCancel(progress);
    assertNull(activity.metadataTask);
    assertNull(activity.pendingTrackItem);
    host.runUntil(() -> false, 200);
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void trackInfoHelpersFillAndShowTheDialog() throws Exception {
    final AudioItem item = Audio447436_PlaylistManager.getCurrentPlaylist().getItem(1);
    final TrackInfo info = new TrackInfo();
    info.artist = "Tuner";
    // The callback fills the dialog from the given track info, here only an artist.
    new TrackInfoCallback(activity, item).onTrackInfo(info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Tuner", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());

    // Showing the item without any info reuses the same dialog, hiding the artist line and showing
    // the item's title.
    new ShowTrackInfoRunnable(activity, item).run();
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    assertEquals("C sharp", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

    final TrackInfoLoadListener listener = new TrackInfoLoadListener(activity, item);
    // Only the first response, with code -3, is kept as lastBadHtml; the one with code 200 leaves
    // it unchanged.
    listener.onResponse("<p>bad</p>", -3);
    listener.onResponse("other", 200);
    assertEquals("<p>bad</p>", activity.lastBadHtml);
    final StreamStats stats = new StreamStats();
    stats.title = "Now on air";
    stats.currentListeners = 7;
    // Loaded stream stats add their song title to the end of the info title and a listener count
    // to the status text.
    listener.onLoaded(stats);
    host.runUntil(() -> false, 50);
    assertTrue(activity.trackInfoTitle.endsWith("Now on air"));
    assertTrue(activity.trackInfoShoutcast.contains("Listeners: 7"));
    assertTrue(dialog.isShowing());

    // The failure runnable reports with a toast.
    new UnableToGetTrackInfoRunnable(activity).run();
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
  }
}
