/*
 * Keeps the audio cache index as a HashMap from track URI to CacheItem. Lookups answer a fresh
 * default item for an unknown URI without storing it, while every setter goes through entry(),
 * which stores a new item on first use. Only status changes reach the listener. The entries are
 * written to a DataOutputStream for the saved file and to a Parcel for intents. Both formats are a
 * count, then per entry the URI, status name, progress, flag and path, and each reader must take
 * them back in that same order.
 */
package com.SolsaZa.Ilissa;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: per track URI a CacheItem. Setters create a missing entry.
 * It travels in intents (Parcelable) and is saved to and read from a file.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap sharedCache = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Returns the stored item, or creates and stores a default one (status NONE, progress 0, not
	 * flagged, empty path) when the URI is new.
	 */
	private CacheItem entry(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// The default item is not put in the map, so changing it has no effect and contains()
		// stays false for that URI.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheStatus getStatus(String fromURI) {
		return getItem(fromURI).status;
	}

	@Override
	public String getFilePath(String fromURI) {
		return getItem(fromURI).filePath;
	}

	@Override
	public String getTempPath(String fromURI) {
		String filePath = getFilePath(fromURI);
		// With no known path the temp path is empty too, not just ".tmp"; otherwise "/x/a.mp3"
		// gives "/x/a.mp3.tmp".
		return filePath.length() > 0 ? filePath + ".tmp" : "";
	}

	@Override
	public String createFilePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// Any character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so the last segment "my song.mp3" gives "_my_song.mp3"; a URI with no path
		// segment adds nothing, leaving only the hash.
		name = name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hashCode of the whole URI prefixes the name, so two URIs ending in the same file
		// name get different names unless their hashes match.
		return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + name).getPath();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.SolsaZa.Ilissa/audiocache").getPath();
	}

	@Override
	public boolean isCached(String fromURI) {
		return getItem(fromURI).flagged;
	}

	@Override
	public boolean contains(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setFlagged(String fromURI, boolean flag) {
		entry(fromURI).flagged = flag;
	}

	@Override
	public void setStatus(String fromURI, CacheStatus status) {
		entry(fromURI).status = status;
		// Only this setter and setProgressStatus notify the listener; flag, progress and path
		// changes are silent.
		if (listener != null) listener.onStatusChanged(fromURI, status);
	}

	@Override
	public void setProgressStatus(String fromURI, int progress, CacheStatus status) {
		// Progress is stored before the status is set, so the listener already sees the new
		// progress.
		entry(fromURI).progress = progress;
		setStatus(fromURI, status);
	}

	@Override
	public void setProgress(String fromURI, int progress) {
		entry(fromURI).progress = progress;
	}

	@Override
	public void setFilePath(String fromURI, String filePath) {
		entry(fromURI).filePath = filePath;
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.flagged);
			out.writeUTF(item.filePath);
		}
	}

	void readFrom(DataInputStream in) throws IOException {
		// Merges into the current entries rather than clearing them; a count of zero or less reads
		// nothing, and an unknown status name makes valueOf throw IllegalArgumentException.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = entry(in.readUTF());
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.flagged = in.readBoolean();
			item.filePath = in.readUTF();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.flagged ? 1 : 0);
			dest.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.entry(in.readString());
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.flagged = in.readInt() != 0;
				item.filePath = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
