/*
 * Keeps one CacheItem per song URI in a HashMap and implements both CacheStore and Parcelable.
 * Reads go through getItem, which returns a fresh empty item for an unknown key without storing
 * it. Every setter goes through item, which inserts the entry first, so contains turns true only
 * after a write. setStatus is the only writer that notifies the listener, and only on a real
 * change. writeToParcel and CREATOR must keep the same field order.
 */
package com.briravia.muslimsongs2019;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The song cache: one CacheItem per song URI. A setter makes the entry when it is missing, and a
 * status change goes to the listener. The whole map, items included, travels as a Parcelable, in
 * Intents and in the files of AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * A single instance shared by all users of the class, created when the class loads.
	 */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * The listener is not written to the parcel, so a map rebuilt by CREATOR has none until
	 * setListener is called. That is why AudioCacheLoaderReceiver sets one.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the stored item, inserting an empty one first if needed. Every setter uses this, so
	 * writing to an unknown path creates its entry.
	 */
	private CacheItem item(String path) {
		return items.computeIfAbsent(path, key -> CacheItem.empty());
	}

	@Override
	public void setListener(CacheListener value) {
		listener = value;
	}

	@Override
	public boolean contains(String path) {
		return items.containsKey(path);
	}

	@Override
	public boolean isCached(String path) {
		// An unknown path gives false, because an empty item's saved field is false.
		return getItem(path).saved;
	}

	@Override
	public CacheItem getItem(String path) {
		CacheItem item = items.get(path);
		// The empty item returned here is not stored, so changes made to it are lost and contains
		// stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public ItemStatus getStatus(String path) {
		return getItem(path).status;
	}

	@Override
	public void setItem(String path, int size, ItemStatus status) {
		// size changes never notify anyone. Only the status part of setItem reaches the listener.
		item(path).size = size;
		setStatus(path, status);
	}

	@Override
	public void setSize(String path, int size) {
		item(path).size = size;
	}

	@Override
	public void setStatus(String path, ItemStatus status) {
		CacheItem item = item(path);
		// Setting the same status again is silent. For example, setItem to READY and then
		// setStatus to READY yields exactly one STATUS_CHANGE.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChange(path, status);
			}
		}
	}

	@Override
	public void setSaved(String path, boolean isSaved) {
		item(path).saved = isSaved;
	}

	@Override
	public String getPath(String path) {
		return getItem(path).path;
	}

	// The URI, encoded so that it is one file name that no other URI gets.
	@Override
	public String getFileName(String path) {
		return Uri.encode(path);
	}

	@Override
	public String getTempPath(String path) {
		return new File(getCacheDirPath(), getFileName(path)).getPath();
	}

	// The app's own folder on external storage, which it may write to without a permission.
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.briravia.muslimsongs2019/cache").getPath();
	}

	@Override
	public void setPath(String fileName, String path) {
		// The first argument is the map key, the same song URI the other setters take. path
		// becomes the item's stored file path.
		item(fileName).path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: a leading count, then for each entry the key, path, size, status name and saved
		// as 0 or 1. createFromParcel reads in this same order, so a change to one side must be
		// made to the other.
		dest.writeInt(items.size());
		for (HashMap.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.size);
			// The status is stored by name. Reordering ItemStatus keeps saved files readable, but
			// renaming a constant does not.
			dest.writeString(item.status.name());
			dest.writeInt(item.saved ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less gives an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				// item inserts the key, so a duplicate key in the data overwrites the earlier
				// entry's fields.
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.status = ItemStatus.valueOf(in.readString());
				item.saved = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
