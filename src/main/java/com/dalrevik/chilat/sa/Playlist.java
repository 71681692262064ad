/*
 * Holds a playlist's tracks and the index of the current one, and moves that index in play order:
 * trackAt and positionOf translate between a place in play order and an item index, going through
 * shuffleOrder only while shuffling, and isShuffling makes a new order whenever the old one no
 * longer fits the items. Loader reads JSON into a private Playlist, which the Loader-taking
 * constructor then copies, so that constructor needs a loader that holds a playlist. Builder and
 * Expander each fill a new Playlist through the private constructor.
 */
package com.dalrevik.chilat.sa;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the index being played and the shuffle and repeat modes that move
 * it. Builder makes one from fields set one by one, Expander from the four track resource arrays,
 * and Loader keeps one in a JSON file in the app's files.
 */
public class Playlist {

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/** Why the playlist moves on: the user asked (MANUAL), or a track ended by itself (AUTOMATIC). */
	public enum Advance {MANUAL, AUTOMATIC}

	/**
	 * The only value; Expander.build stamps it on the playlists it makes.
	 */
	public enum Type {AUTOMATIC}

	public String id;
	public String name;
	public String title;
	public String description;
	public String category;
	public String source;
	public int version;
	/** The assets subfolder that asset items are in, or null for the assets root. */
	public String folder;
	public Type type;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public String ownerClass;
	public long timestamp;
	/**
	 * May be null; size and the index methods then treat the playlist as empty.
	 */
	public List<AudioItem> items;
	/** A permutation of the item indices, the play order while shuffling. */
	public List<Integer> shuffleOrder;
	/**
	 * Starts as Stopped; nothing in this class changes it, and Loader neither saves nor reads it.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * Holds -1 or, when set through setCurrentIndex, a valid item index; Loader restores the saved
	 * value without checking it.
	 */
	private int currentIndex = -1;


	private Playlist() {
	}

	/** Makes the playlist that loader has read from its file. */
	Playlist(Loader loader, Context context) {
		// Assigns references, so items and shuffleOrder are the same lists as in the loader's
		// playlist; if the loader holds no playlist, reading its fields throws
		// NullPointerException.
		Playlist loaded = loader.playlist;
		id = loaded.id;
		name = loaded.name;
		title = loaded.title;
		description = loaded.description;
		category = loaded.category;
		source = loaded.source;
		version = loaded.version;
		folder = loaded.folder;
		type = loaded.type;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		ownerClass = loaded.ownerClass;
		timestamp = loaded.timestamp;
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		currentIndex = loaded.currentIndex;
	}


	/** Whether the screen's playlist goes through the playlist manager (R.bool.playlist_expandable). */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Playlists shared with the audio service are changed on the main thread only. */
	static void checkState() {
		// Compares loopers, so every thread except the main one fails, including a thread that has
		// its own looper.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist changed off the main thread");
		}
	}

	boolean isSameAs(Playlist other) {
		// Only ids are compared, so two playlists with null ids count as the same, and their items
		// are not looked at.
		return other != null  &&  ObjectUtils.equal(id, other.id);
	}

	int size() {
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0  &&  index < size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The item's uri, the key the audio cache keeps it under. */
	String getItemKey(int index) {
		// Null both for an index out of range and for an item that has no uri.
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	boolean isCurrentIndex(int index) {
		// isCurrentIndex(-1) is false even when there is no current track.
		return index != -1  &&  index == currentIndex;
	}

	/** The index of the current track, -1 for none. */
	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	void setCurrentIndex(int index) {
		// Out-of-range input clears the current track: with 3 items, both 3 and -5 give -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Makes a new random play order of all the items. */
	void shuffle() {
		// Builds the list 0 to size-1 and shuffles it with Collections.shuffle's default
		// randomness, so 3 items give an order such as [2, 0, 1].
		List<Integer> order = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the track before the current one in play order; with no current track, to the last.
	 * At the start it wraps round with ALL_TRACKS, else it stays and returns false.
	 */
	boolean previous() {
		int count = size();
		if (count == 0) {
			return false;
		}
		// With no current track the place starts at count, so the step below lands on the last
		// place. Example, sequential with 3 items: current 0 is place 0, which under ALL_TRACKS
		// becomes 3 and then track 2; in other modes it returns false and the index is unchanged.
		int position = currentIndex == -1 ? count : positionOf(currentIndex);
		if (position <= 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = count;
		}
		// Shuffling example: with order [2, 0, 1] and current 0, the place is 1, so the previous
		// track is trackAt(0), which is item 2.
		currentIndex = trackAt(position - 1);
		return true;
	}

	/**
	 * Moves to the track after the current one in play order; with no current track, to the first.
	 * A track that ended by itself under ONE_TRACK stays current. At the end it wraps round with
	 * ALL_TRACKS, else it stays on the last track and returns false.
	 */
	boolean next(Advance advance) {
		int count = size();
		if (count == 0) {
			return false;
		}
		if (currentIndex == -1) {
			// Starts at the first place in play order, which while shuffling is shuffleOrder's
			// first entry, whatever the repeat mode.
			currentIndex = trackAt(0);
			return true;
		}
		// Only an automatic advance repeats the track; a manual next under ONE_TRACK moves on as
		// usual.
		if (advance == Advance.AUTOMATIC  &&  repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example, order [2, 0, 1] with current 1: place 2 plus 1 gives 3, which is past the end,
		// so ALL_TRACKS wraps to place 0, item 2; other modes return false and keep item 1.
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** The item index at a place in play order. */
	private int trackAt(int position) {
		// isShuffling may replace shuffleOrder first, so a place found before the items changed
		// does not carry over.
		return isShuffling() ? shuffleOrder.get(position) : position;
	}

	/** The place of an item index in play order. */
	private int positionOf(int index) {
		// indexOf scans the order, so this takes time linear in the playlist size while shuffling.
		return isShuffling() ? shuffleOrder.indexOf(index) : index;
	}

	/** Whether play follows shuffleOrder; makes an order first when there is none that fits. */
	private boolean isShuffling() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// An order that is missing, or that was made before items were added or removed, is thrown
		// away; the new random order can move the current track to any place.
		if (shuffleOrder == null  ||  shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}


	/** Makes a playlist from fields set one by one. */
	public static class Builder {
		public enum State {BUILDING, BUILT, CANCELLED}

		public String id;
		public State state;
		public List<AudioItem> items;
		public long timestamp;
		public Type type;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClass;

		Builder(Context context) {
		}

		public Playlist build() {
			// Uses the fields as they were set, references included; anything unset stays null,
			// and currentIndex stays -1 because Builder has no field for it.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.items = items;
			playlist.timestamp = timestamp;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClass = ownerClass;
			return playlist;
		}
	}


	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files. Another thread may set
	 * state to CANCELLED; a load then stops and the state stays CANCELLED.
	 */
	public static class Loader {
		public enum State {PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED}

		/**
		 * volatile so that a cancel written by another thread is seen at the next check.
		 */
		public volatile State state = State.PENDING;
		/** The playlist's timestamp as saved in the file. */
		public long timestamp;
		/**
		 * The playlist read by load, or the one given to be saved.
		 */
		private Playlist playlist;

		Loader() {
		}

		/** A loader that saves playlist. */
		Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Moves to the next state unless another thread has cancelled. */
		private void moveTo(State next) {
			// Once the state is seen as CANCELLED, it is left as it is.
			if (!isCancelled()) {
				state = next;
			}
		}

		/**
		 * Reads the playlist file. An absent file throws FileNotFoundException; a file that is not a
		 * playlist leaves the state FAILED and throws IOException.
		 */
		void load(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts returns at once without opening the file.
			moveTo(State.RUNNING);
			if (isCancelled()) {
				return;
			}
			try {
				// openFileInput's FileNotFoundException is an IOException, so an absent file
				// reaches the IOException branch below, which sets FAILED before it is rethrown.
				JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
				Playlist loaded = new Playlist();
				// An absent key gives null; save leaves null fields out, since org.json's put with
				// a null value drops the key, so nulls come back as null.
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.category = json.optString("category", null);
				loaded.source = json.optString("source", null);
				loaded.version = json.optInt("version");
				loaded.folder = json.optString("folder", null);
				// A name that is not a constant of the enum throws IllegalArgumentException from
				// Enum.valueOf, which is reported below as not a playlist.
				loaded.type = readEnum(json, "type", Type.class);
				loaded.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
				loaded.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
				loaded.ownerClass = json.optString("ownerClass", null);
				// Unlike the other fields, timestamp is required: without it getLong throws
				// JSONException.
				loaded.timestamp = json.getLong("timestamp");
				JSONArray items = json.optJSONArray("items");
				if (items != null) {
					loaded.items = new ArrayList<AudioItem>(items.length());
					for (int i = 0; i < items.length(); i++) {
						// A cancel part way through the list returns without touching playlist or
						// timestamp.
						if (isCancelled()) {
							return;
						}
						JSONObject item = items.getJSONObject(i);
						AudioItem audioItem = new AudioItem();
						audioItem.uri = item.optString("uri", null);
						audioItem.title = item.optString("title", null);
						audioItem.description = item.optString("description", null);
						audioItem.artist = item.optString("artist", null);
						audioItem.album = item.optString("album", null);
						audioItem.year = item.optString("year", null);
						audioItem.type = readEnum(item, "type", AudioItem.Type.class);
						loaded.items.add(audioItem);
					}
				}
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					loaded.shuffleOrder = new ArrayList<Integer>(order.length());
					for (int i = 0; i < order.length(); i++) {
						// A non-numeric entry throws JSONException; entries are not checked to
						// form a permutation, and isShuffling only checks the length.
						loaded.shuffleOrder.add(order.getInt(i));
					}
				}
				loaded.currentIndex = json.optInt("currentIndex", -1);
				// The last check before publishing, so a cancelled load never replaces playlist.
				if (isCancelled()) {
					return;
				}
				playlist = loaded;
				timestamp = loaded.timestamp;
				moveTo(State.LOADED);
			}
			catch (JSONException | IllegalArgumentException e) {
				moveTo(State.FAILED);
				throw new IOException("Not a playlist: " + fileName, e);
			}
			catch (IOException e) {
				moveTo(State.FAILED);
				throw e;
			}
		}

		/** Writes the playlist this loader was made with to the file, replacing it. */
		void save(Context context, String fileName) throws IOException {
			// Unlike load, save has no cancel check: a cancelled save still writes the file, and
			// moveTo keeps the state CANCELLED.
			moveTo(State.RUNNING);
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("source", playlist.source);
				json.put("version", playlist.version);
				json.put("folder", playlist.folder);
				json.put("type", nameOf(playlist.type));
				json.put("shuffleMode", nameOf(playlist.shuffleMode));
				json.put("repeatMode", nameOf(playlist.repeatMode));
				json.put("ownerClass", playlist.ownerClass);
				json.put("timestamp", playlist.timestamp);
				if (playlist.items != null) {
					JSONArray items = new JSONArray();
					for (AudioItem audioItem : playlist.items) {
						JSONObject item = new JSONObject();
						item.put("uri", audioItem.uri);
						item.put("title", audioItem.title);
						item.put("description", audioItem.description);
						item.put("artist", audioItem.artist);
						item.put("album", audioItem.album);
						item.put("year", audioItem.year);
						item.put("type", nameOf(audioItem.type));
						items.put(item);
					}
					json.put("items", items);
				}
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				// Written even when it is -1, so a reload restores no current track.
				json.put("currentIndex", playlist.currentIndex);

				// MODE_PRIVATE replaces any earlier content of the file instead of appending; the
				// finally block closes the writer even when the write fails.
				Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				try {
					out.write(json.toString());
				}
				finally {
					out.close();
				}
				// timestamp is updated only once the file has been written and closed.
				timestamp = playlist.timestamp;
				moveTo(State.SAVED);
			}
			catch (JSONException e) {
				moveTo(State.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			}
			catch (IOException e) {
				moveTo(State.FAILED);
				throw e;
			}
		}

		/**
		 * Reads the whole stream as UTF-8 in 4096-char chunks and always closes it, even when a
		 * read fails.
		 */
		private static String readText(InputStream in) throws IOException {
			try {
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
				return text.toString();
			}
			finally {
				in.close();
			}
		}

		private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> type) throws JSONException {
			// has is checked first, so an absent key gives null instead of an exception.
			return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
		}

		private static String nameOf(Enum<?> value) {
			// null stays null, so put then leaves the key out.
			return value != null ? value.name() : null;
		}
	}


	/**
	 * Makes a playlist from the four parallel track resource arrays (files, titles, descriptions,
	 * types), as Audio447436 does for a playlist that is not expandable. Another thread may cancel it
	 * between items.
	 */
	public static class Expander {
		public enum State {PENDING, RUNNING, EXPANDED, CANCELLED}

		private final String id;
		private final String title;
		public String description;
		public String category;
		public String source;
		public int version;
		/**
		 * volatile so that the loop's unlocked isCancelled checks see a cancel made from another
		 * thread.
		 */
		public volatile State state = State.PENDING;
		private List<AudioItem> items;

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Locked together with the two state changes in expand, so RUNNING or EXPANDED is never
		 * written over a cancel.
		 */
		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Fills the items from the arrays. If any array is missing or their lengths differ, the
		 * items are null. A type that is no AudioItem.Type name throws IllegalArgumentException.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				if (isCancelled()) {
					return this;
				}
				state = State.RUNNING;
			}
			// Cleared first, so a second expand with bad arrays keeps no items from the first.
			items = null;
			// Example: 3 files but only 2 titles leaves items null, yet the state still ends as
			// EXPANDED.
			if (files != null  &&  titles != null  &&  descriptions != null  &&  types != null
					&&  files.length == titles.length  &&  files.length == descriptions.length
					&&  files.length == types.length) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					// A cancel between items leaves the items made so far in items.
					if (isCancelled()) {
						return this;
					}
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// An unknown type name throws out of expand, leaving the state RUNNING and
					// items partly filled.
					itemBuilder.type = AudioItem.Type.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			synchronized (this) {
				if (!isCancelled()) {
					state = State.EXPANDED;
				}
			}
			return this;
		}

		/** The playlist of the expanded items, stamped now. */
		Playlist build() {
			// State is not checked, so after a cancel or a failed expand the playlist holds
			// partial or null items; shuffleMode and repeatMode stay null, so it plays in order
			// and next and previous never wrap.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.source = source;
			playlist.version = version;
			playlist.items = items;
			playlist.timestamp = System.currentTimeMillis();
			playlist.type = Type.AUTOMATIC;
			return playlist;
		}
	}
}
