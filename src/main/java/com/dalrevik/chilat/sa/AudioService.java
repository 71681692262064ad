/*
 * Start commands and the player's callbacks run on the main thread. Playlists offered from the
 * manager's worker thread are posted there through handler, so the fields need no locks apart from
 * the volatile instance. setState is where state changes: it mirrors the state into
 * playlist.playerState and broadcasts STATE_CHANGED. startTrack replaces the player, announces the
 * track, enters Preparing and prepares asynchronously, and onPrepared then moves to Playing unless
 * a pause came first. stop is the only path that clears currentItem, abandons focus and stops the
 * service.
 */
package com.dalrevik.chilat.sa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer: bundled assets, remote files (from the audio
 * cache when it holds a copy, else streamed from their URL) and live streams. It takes the PLAY,
 * PAUSE, STOP, PREV and NEXT actions as start intents, moves on at a track's end by the playlist's
 * repeat and shuffle modes, and reports its state, the now-playing text, seeks, track changes and
 * errors as local broadcasts. Clients bind to it for its state through a ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing also covers a resume asked for before the player has finished preparing.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.dalrevik.chilat.sa.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalrevik.chilat.sa.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalrevik.chilat.sa.audio.action.STOP";
    private static final String ACTION_PREV = "com.dalrevik.chilat.sa.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dalrevik.chilat.sa.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dalrevik.chilat.sa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dalrevik.chilat.sa.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrevik.chilat.sa.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalrevik.chilat.sa.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.dalrevik.chilat.sa.broadcast.";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, which onPlaylistLoaded and onPlaylistExpanded hand playlists to. */
    private static volatile AudioService instance;

    /** Raised on each media error. Clients set it back to 0 when the user acts. */
    public int errorCount;

    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. It guards the player calls that need a prepared
     * player, such as start, seekTo and the duration and position getters.
     */
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The item in the player, which stays what it is when a client hands over another playlist. */
    private AudioItem currentItem;
    /**
     * Kept from the last PLAY intent that carried it, and sent with every STATE_CHANGED.
     */
    private int playerType;

    /** Set when a transient loss of audio focus paused playback, so regaining focus resumes it. */
    private boolean autoResume;

    /** A PLAY request that waits for its playlist to be loaded: the playlist's id and the index. */
    private String pendingPlaylistId;
    /**
     * -1 means play() picks the current item, or the first when there is none.
     */
    private int pendingIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Handler handler;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss while Playing pauses and sets autoResume, and the next gain resumes
            // only if the player is still Paused with the flag set. A permanent loss, or a user
            // PAUSE, clears the flag so a later gain does not resume. Other focus changes are
            // ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == State.Paused) {
                    autoResume = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                pause();
            }
        }
    };

    /**
     * Called by the playlist manager on its worker thread with a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist p) {
        offerPlaylist(p);
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has expanded.
     */
    static void onPlaylistExpanded(Playlist p) {
        offerPlaylist(p);
    }

    private static void offerPlaylist(final Playlist p) {
        // instance is read once into a local, so an onDestroy on another thread cannot change
        // which service receives the playlist.
        final AudioService service = instance;
        if (service != null && p != null) {
            // takePlaylist runs on the main thread, in the same order as other main-thread work.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(p);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Set last, once handler exists, so offerPlaylist never sees a service without its
        // handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, but the service is still started.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index gives -1, which play() treats as the current item or the first.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no id, or the id of the playlist already held, playback starts at once. A
            // second PLAY for another missing list replaces the waiting request.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: have it loaded, and play once onPlaylistLoaded brings it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // When a PendingIntent is given, firing it asks for the list to be loaded. Without
                // one, the request waits for any offered playlist with that id.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A new track starts only when previous() returns true, and it starts from scratch
            // through startTrack.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Marked as a manual move, while onCompletion passes AUTOMATIC for the same step at a
            // track's end.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so later offers from the manager are dropped.
        instance = null;
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    /**
     * The action getters let clients build start intents without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Preparing and Paused both count as active.
     */
    public boolean isActive() {
        return state != State.Stopped;
    }

    /**
     * True when the current item comes from its URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track's length in ms, -1 while it is unknown. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /** The play position in ms, -1 while it is unknown. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored until the player is prepared. The broadcast carries the requested position and not
     * the one the player settles on.
     */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            final Intent i = newBroadcast("POSITION_CHANGED");
            i.putExtra("com.dalrevik.chilat.sa.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(i);
        }
    }

    public String getNowPlayingText() {
        // Stopped, or a null or empty title, gives the no_track text.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * For example, if the service is on index 3 of a list and a client hands over the same list
     * with index -1, the new list gets index 3. The player and currentItem are not touched.
     */
    public void setPlaylist(Playlist p) {
        // The same list handed over with no current track keeps the service's, whether it comes
        // before or after takePlaylist.
        if (p != null && p.getCurrentIndex() == -1 && p.isSameAs(playlist)) {
            p.setCurrentIndex(playlist.getCurrentIndex());
        }
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /** The item in the player, null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback paused by a passing loss of audio focus resumes when focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when a pause came first, so a later resume starts the player directly.
        prepared = true;
        // A pause that came while preparing leaves the player paused.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Whether a next track exists is left to the playlist. When there is none, stop ends
        // playback and the service.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // currentItem is captured before stop clears it. Returning true tells MediaPlayer the
        // error is handled, so onCompletion does not follow.
        errorCount++;
        final AudioItem item = currentItem;
        // Stopped goes out first: the activity blanks its title on Stopped, then shows the message.
        stop();
        final Intent i = newBroadcast("ERROR");
        i.putExtra("com.dalrevik.chilat.sa.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track,
                item.title != null ? item.title : item.uri));
        broadcastManager.sendBroadcast(i);
        return true;
    }

    /**
     * Takes a loaded or expanded playlist that is the same list as the service's, keeping the
     * service's current index, or the one a waiting PLAY request asked for, and then plays it.
     */
    private void takePlaylist(Playlist p) {
        // An empty list (such as the shell the manager expands from) has nothing to play.
        if (p.size() == 0) {
            return;
        }
        // True when this is the list that a waiting PLAY request named.
        final boolean requested = p.id != null && p.id.equals(pendingPlaylistId);
        final boolean same = playlist != null && p.isSameAs(playlist);
        if (same || requested) {
            // For example, if the service is on index 2 and the new copy has only 2 items, index 2
            // is not valid and the new list keeps its own index.
            if (same && p.isValidIndex(playlist.getCurrentIndex())) {
                p.setCurrentIndex(playlist.getCurrentIndex());
            }
            // A list that is neither the same one nor the requested one is ignored.
            setPlaylist(p);
        }
        if (requested) {
            final int index = pendingIndex;
            // The waiting request is cleared before play, so a later offer of the same list does
            // not play again.
            pendingPlaylistId = null;
            pendingIndex = -1;
            play(index);
        }
    }

    /**
     * Plays the item at index, or the current item when index is -1 (the first when there is none).
     * The item the player is paused on resumes; the one it is already playing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A current index of -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The same item, compared with equals, is left alone while Playing or Preparing and
        // resumed when Paused. A different item, or any item while Stopped, starts afresh.
        if (isActive() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        // When getItem gives null, nothing changes and the old player keeps going.
        if (item == null) {
            return;
        }
        // The previous player is released first, so it stops and sends no more callbacks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Listeners get TRACK_CHANGED and the new text before the state moves to Preparing.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        final Intent i = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        i.putExtra("com.dalrevik.chilat.sa.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(i);
        setState(State.Preparing);
        requestAudioFocus();

        try {
            // An IOException from the source goes through onError, which stops the service and
            // broadcasts ERROR.
            streaming = setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Gives the player the item's source. Returns true when that is the item's URL (streaming).
     */
    private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = playlist.folder;
            // With folder "audio" and uri "a.mp3", the path is "audio/a.mp3"; a null or empty
            // folder uses the uri alone. openFd works only for assets stored uncompressed in the
            // package.
            final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            final AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor can be closed as soon as setDataSource returns.
                afd.close();
            }
            return false;
        }
        if (item.type == AudioItem.Type.REMOTE_FILE) {
            // A cached copy is used only when the cache registered as audio_cache.dat has a path
            // for the uri and that file exists; otherwise the uri is streamed.
            final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache != null && cache.containsFile(item.uri)) {
                final String path = cache.getFilePath(item.uri);
                if (new File(path).exists()) {
                    mp.setDataSource(path);
                    return false;
                }
            }
        }
        // Live streams, and remote files without a cached copy, play from their uri.
        mp.setDataSource(item.uri);
        return true;
    }

    /**
     * Pausing while Preparing changes only the state, so onPrepared will not start the player.
     * Paused or Stopped does nothing.
     */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /**
     * Called only from Paused. Focus is asked for again before playback restarts.
     */
    private void resume() {
        requestAudioFocus();
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    /** Releases the player and lets the service end once no client is bound. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        autoResume = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the getters report "unknown" and not streaming.
        prepared = false;
        streaming = false;
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Always broadcasts, even when the state does not change.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent i = newBroadcast("STATE_CHANGED");
        i.putExtra("com.dalrevik.chilat.sa.extra.STATE", newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(i);
    }

    private static Intent newBroadcast(String name) {
        // The action is the prefix plus the event name, such as "...broadcast.STATE_CHANGED", with
        // the default category added.
        final Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }
}
