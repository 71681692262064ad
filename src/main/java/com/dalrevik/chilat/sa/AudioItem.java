/*
 * A Parcelable value type whose equals and hashCode cover all seven fields. writeToParcel and
 * CREATOR must keep the same field order, with type carried as its enum name or null. Builder sets
 * only uri, title, description and type, so artist, album and year stay null in a built item.
 */
package com.dalrevik.chilat.sa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream, with the texts shown
 * for it. Its uri is the key the audio cache keeps it under.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track; the names are the values of R.array.Audio447436_track_types. */
	public enum Type {
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	/**
	 * Reads the fields in the order writeToParcel writes them. A null type name gives a null type,
	 * and an unknown name makes valueOf throw.
	 */
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			item.type = typeName != null ? Type.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};


	/** Makes an item from the fields the playlist resources give. */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}


	/** An item with no fields set, matching no track. */
	static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * Trims the uri, drops one trailing slash and lower-cases the scheme and host, so that
	 * "HTTP://Example.com/a/ " and "http://example.com/a" give the same text.
	 */
	static String normalizeUri(String uri) {
		// uri must not be null, because trim is called on it.
		String s = uri.trim();
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		int schemeEnd = s.indexOf("://");
		// A scheme must be at least one character long; text without "://" is only trimmed and has
		// its slash dropped.
		if (schemeEnd > 0) {
			// The host runs from after any user info to the first '/', '?' or '#'.
			int hostEnd = schemeEnd + 3;
			while (hostEnd < s.length()  &&  "/?#".indexOf(s.charAt(hostEnd)) < 0) {
				hostEnd++;
			}
			int hostStart = Math.max(schemeEnd + 3, s.lastIndexOf('@', hostEnd - 1) + 1);
			s = s.substring(0, schemeEnd).toLowerCase(Locale.ROOT) + s.substring(schemeEnd, hostStart)
					+ s.substring(hostStart, hostEnd).toLowerCase(Locale.ROOT) + s.substring(hostEnd);
		}
		return s;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// Null-safe, and it compares every field, so two items with the same uri but different
		// titles are not the same.
		return a == null ? b == null : a.equals(b);
	}

	/** Whether the audio cache can keep a copy of this track. */
	boolean isCacheable() {
		// Only remote files; assets and live streams are never cached.
		return type == Type.REMOTE_FILE;
	}

	/** Whether the track is on the web, so its address can be shared. */
	boolean hasLink() {
		if ((type == Type.REMOTE_FILE  ||  type == Type.LIVE_STREAM)  &&  uri != null) {
			String lower = uri.toLowerCase(Locale.ROOT);
			return lower.startsWith("http://")  ||  lower.startsWith("https://");
		}
		return false;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri)
				&&  ObjectUtils.equal(title, other.title)
				&&  ObjectUtils.equal(description, other.description)
				&&  ObjectUtils.equal(artist, other.artist)
				&&  ObjectUtils.equal(album, other.album)
				&&  ObjectUtils.equal(year, other.year)
				&&  type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal items have equal hashes; null
		// fields are allowed.
		return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The enum name written here is what Type.valueOf in CREATOR reads back.
		out.writeString(type != null ? type.name() : null);
	}
}
