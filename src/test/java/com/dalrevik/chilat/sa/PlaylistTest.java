/*
 * Checks Playlist and AudioItem without any service. Playlists come from Playlist.Expander over
 * four parallel arrays, and navigation is driven with next, previous and setCurrentIndex.
 * Persistence goes through Playlist.Loader, which writes and reads app-private files. Item rules
 * cover equality, URI normalizing, link and cache flags and the Parcel form, and checkState is
 * tried on two threads.
 */
package com.dalrevik.chilat.sa;

import static com.dalrevik.chilat.sa.Playlist.Advance.AUTOMATIC;
import static com.dalrevik.chilat.sa.Playlist.Advance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: moving by repeat and shuffle modes, expanding, the file round trip, items. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Three tracks, expanded the way the playlist manager expands the resource arrays. */
	private static Playlist threeTracks(Playlist.RepeatMode repeat) {
		// The arrays are file, title, description and type, with one entry per track and one track
		// of each type.
		Playlist p = new Playlist.Expander("list", "Title")
				.expand(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
						new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
						new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM"})
				.build();
		p.repeatMode = repeat;
		return p;
	}

	@Test
	public void repeatOffStopsAtBothEnds() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		// On a freshly built playlist, the first automatic next lands on index 0.
		assertTrue(p.next(AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		// previous on the first track fails and the index stays.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// With OFF, next from the last track fails and leaves the index there.
		assertFalse(p.next(MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void repeatOneHoldsOnlyAnEndedTrackAndRepeatAllWraps() {
		Playlist p = threeTracks(Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// ONE_TRACK holds an ended track (AUTOMATIC) but lets a MANUAL next move on. It does not
		// wrap at the end.
		assertTrue(p.next(AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways, from 2 to 0 and back.
		assertTrue(p.next(AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleFollowsTheShuffleOrderAndRemakesOneThatNoLongerFits() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The order visits index 2, then 0, then 1.
		p.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
		for (int expected : new int[] {2, 0, 1}) {
			assertTrue(p.next(MANUAL));
			assertEquals(expected, p.getCurrentIndex());
		}
		// Past the end of the order with OFF, next fails and stays on 1.
		assertFalse(p.next(MANUAL));
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps to the first index in the order, 2; previous from there goes to its
		// last, 1.
		assertTrue(p.next(MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());

		// An order of one index for three items is remade as a permutation of 0 to 2.
		p.shuffleOrder = new ArrayList<Integer>(Arrays.asList(0));
		assertTrue(p.next(MANUAL));
		List<Integer> sorted = new ArrayList<Integer>(p.shuffleOrder);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
	}

	@Test
	public void expandGivesNoItemsForUnequalOrMissingArraysAndStaysCancelled() {
		String[] two = {"a", "b"};
		String[] types = {"ASSET", "ASSET"};
		// The description array has one entry, so no items are made and next has nothing to move
		// to.
		Playlist unequal = new Playlist.Expander("x", "t").expand(two, two, new String[] {"a"}, types).build();
		assertNull(unequal.items);
		assertFalse(unequal.next(MANUAL));
		// A missing type array also gives no items.
		assertNull(new Playlist.Expander("x", "t").expand(two, two, two, null).build().items);

		Playlist.Expander cancelled = new Playlist.Expander("x", "t");
		// A cancel before expand leaves the expander CANCELLED afterwards.
		cancelled.cancel();
		cancelled.expand(two, two, two, types);
		assertEquals(Playlist.Expander.State.CANCELLED, cancelled.state);
	}

	@Test
	public void savedPlaylistLoadsUnchanged() throws IOException {
		// Every saved field is set off its default, a shuffle order is made, the index is moved
		// and the first item gets extra metadata, so the round trip proves all of them survive.
		Playlist p = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
		p.name = "name";
		p.source = "source";
		p.version = 3;
		p.folder = "music";
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.ownerClass = "Owner";
		p.shuffle();
		p.setCurrentIndex(1);
		AudioItem first = p.getItem(0);
		first.artist = "Artist";
		first.album = "Album";
		first.year = "1999";
		new Playlist.Loader(p).save(context, "p.json");

		Playlist.Loader loader = new Playlist.Loader();
		loader.load(context, "p.json");
		assertEquals(Playlist.Loader.State.LOADED, loader.state);
		assertEquals(p.timestamp, loader.timestamp);
		// The playlist built from the loader is compared field by field, with items and shuffle
		// order compared by equals.
		assertEquals(fields(p), fields(new Playlist(loader, context)));
	}

	private static List<Object> fields(Playlist p) {
		return Arrays.<Object>asList(p.id, p.name, p.title, p.description, p.category, p.source, p.version,
				p.folder, p.type, p.shuffleMode, p.repeatMode, p.ownerClass, p.timestamp, p.items,
				p.shuffleOrder, p.getCurrentIndex());
	}

	@Test
	public void loadOfAnAbsentOrBadFileFailsAndACancelledLoaderStaysCancelled() throws IOException {
		try {
			// A missing file raises FileNotFoundException.
			new Playlist.Loader().load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		// A type name that matches no item type makes the load fail with a different IOException
		// and leaves the loader FAILED.
		out.write("{\"timestamp\": 1, \"items\": [{\"type\": \"VINYL\"}]}".getBytes("UTF-8"));
		out.close();
		Playlist.Loader bad = new Playlist.Loader();
		try {
			bad.load(context, "bad.json");
			fail();
		} catch (IOException expected) {
			assertFalse(expected instanceof FileNotFoundException);
		}
		assertEquals(Playlist.Loader.State.FAILED, bad.state);

		new Playlist.Loader(threeTracks(Playlist.RepeatMode.OFF)).save(context, "p.json");
		Playlist.Loader cancelled = new Playlist.Loader();
		// A loader that is already CANCELLED stays so, even over a valid file.
		cancelled.state = Playlist.Loader.State.CANCELLED;
		cancelled.load(context, "p.json");
		assertEquals(Playlist.Loader.State.CANCELLED, cancelled.state);
	}

	@Test
	public void itemsCompareByEveryFieldAndUrisNormalize() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		Playlist q = threeTracks(Playlist.RepeatMode.OFF);
		// Two expansions of the same arrays are the same; null never matches a playlist, but two
		// null items match.
		assertTrue(p.isSameAs(q));
		assertFalse(p.isSameAs(null));
		assertTrue(AudioItem.isSame(p.getItem(1), q.getItem(1)));
		assertTrue(AudioItem.isSame(null, null));
		assertFalse(AudioItem.isSame(null, p.getItem(1)));
		// Changing one field, year, makes the items differ.
		q.getItem(1).year = "2001";
		assertFalse(AudioItem.isSame(p.getItem(1), q.getItem(1)));

		// Normalizing trims, lowercases scheme and host and drops a trailing slash; path, user,
		// port and query keep their case.
		assertEquals("http://example.com/Path", AudioItem.normalizeUri(" HTTP://Example.COM/Path/ "));
		assertEquals("https://User@host:8000?Q", AudioItem.normalizeUri("https://User@HOST:8000?Q"));
		// A name without a scheme only loses its trailing slash.
		assertEquals("a.wav", AudioItem.normalizeUri("a.wav/"));

		// The asset has no link. Both URLs do, but only the REMOTE_FILE item is cacheable, not the
		// live stream.
		assertFalse(p.getItem(0).hasLink());
		assertTrue(p.getItem(1).hasLink());
		assertTrue(p.getItem(1).isCacheable());
		assertTrue(p.getItem(2).hasLink());
		assertFalse(p.getItem(2).isCacheable());
	}

	@Test
	public void itemSurvivesAParcel() {
		AudioItem item = threeTracks(Playlist.RepeatMode.OFF).getItem(2);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding is needed because reading starts where writing ended.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The copy equals the original, extra metadata and type included.
		assertEquals(item, copy);
		assertEquals(AudioItem.Type.LIVE_STREAM, copy.type);
	}

	@Test
	public void checkStateRefusesOtherThreads() throws InterruptedException {
		// Passes on the test's own thread.
		Playlist.checkState();
		final Throwable[] thrown = new Throwable[1];
		// The worker stores what it caught in an array, which the test reads after join.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Playlist.checkState();
				} catch (IllegalStateException e) {
					thrown[0] = e;
				}
			}
		});
		worker.start();
		worker.join(5000);
		assertTrue(thrown[0] instanceof IllegalStateException);
	}
}
