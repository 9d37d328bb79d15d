/*
 * Android service that holds the cache of downloaded audio items, forwards every CacheStore call
 * to an inner store and reports changes to the rest of the app as broadcasts. Intents sent to
 * onStartCommand save or load the cache file, set items, download and delete. The work runs in the
 * separate AudioCacheSaver, AudioCacheLoader and FileDownloader services, and their results come
 * back through three receivers registered in onCreate. The saving/savingFile and
 * loading/loadingFile fields record work in flight, so a repeated request for the same file is not
 * started twice. After onDestroy the cache is null, so the delegating methods do nothing or return
 * false, "", CacheItem.empty() or ItemStatus.NONE.
 */
package com.briravia.muslimsongs2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Marks a save in flight. onCreate and onDestroy reset both fields to false and "", and
	 * saveCache refuses a request naming the file already held in savingFile.
	 */
	boolean saving;
	String savingFile;
	/**
	 * Same bookkeeping for loads: loadCache skips a request whose name equals loadingFile.
	 */
	boolean loading;
	String loadingFile;
    private final Handler handler = new Handler();
	// Name of the cache file currently in use
	String loadedFile = "";
	// Cache file to load once the current cache has been saved
	String pendingLoadFile = "";
	/**
	 * saveCache casts this field to AudioCacheMap to put it in an intent extra, so whatever is
	 * assigned here must stay an AudioCacheMap or that cast fails.
	 */
	CacheStore cache = new AudioCacheMap();
	CacheListener listener;

	/**
	 * Created in onCreate and set back to null in onDestroy; the null checks keep registering and
	 * unregistering from happening twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Sends ERROR with an empty FILE extra, so a listener cannot tie it to an item.
	 * broadcastFileError and broadcastErrorMessage use the same action and differ only in the FILE
	 * and ERROR_MESSAGE extras.
	 */
	final void broadcastError() {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILE", "");
		sendBroadcast(i);
	}
	
	/**
	 * The status travels as its enum name, so a receiver rebuilds it with ItemStatus.valueOf, as
	 * the SET_ITEM branch of onStartCommand does.
	 */
	final void broadcastStatusChange(String itemKey, ItemStatus status) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.STATUS", status.name());
		i.putExtra("com.briravia.muslimsongs2019.extra.FILE", itemKey);
		sendBroadcast(i);
	}
	
	/**
	 * DOWNLOADING, DOWNLOADED and DELETED all carry the item key under FROM_URI and the file
	 * location under TO_PATH.
	 */
	final void broadcastDownloading(String itemKey, String itemPath) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", itemKey);
		i.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", itemPath);
		sendBroadcast(i);
	}
	
	/**
	 * CANCELLED puts the item key under FILENAME rather than FROM_URI, so listeners must read a
	 * different extra here.
	 */
	final void broadcastCancelled(String itemKey) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", itemKey);
		sendBroadcast(i);
	}
	
	final void broadcastFileError(String itemKey) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILE", itemKey);
		sendBroadcast(i);
	}
	
	final void broadcastErrorMessage(String itemKey, String message) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.ERROR_MESSAGE", message);
		i.putExtra("com.briravia.muslimsongs2019.extra.FILE", itemKey);
		sendBroadcast(i);
	}
	
	final void broadcastDeleted(String itemKey, String itemPath) {
		Intent i= new Intent();
		i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", itemKey);
		i.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", itemPath);
		sendBroadcast(i);
	}
	
    /**
     * AUTOPLAY passes through the flag the caller gave to download.
     */
    final void broadcastDownloaded(String itemKey, String itemPath, boolean autoPlay) {
        Intent i= new Intent();
        i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", itemKey);
        i.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", itemPath);
        i.putExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }

    /**
     * LOADED and SAVED report cache file names, not item keys.
     */
    final void broadcastLoaded(String filename) {
        Intent i= new Intent();
        i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i= new Intent();
        i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", filename);
        sendBroadcast(i);
    }

	/**
	 * From Android 13 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
	 * out of these receivers. Older versions have no flagged overload, so the plain call is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Hands the whole map to AudioCacheSaver as an intent extra; the outcome arrives through
	 * saverReceiver. A null or empty name is ignored. saving and savingFile are set before
	 * startService, so a second request for the same name in the meantime is dropped.
	 */
	private void saveCache(String cacheName) {
		if (cacheName != null
				&& cacheName.length() > 0) {
			if (cache != null
					&& !cacheName.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.briravia.muslimsongs2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", cacheName);
				saving = true;
				savingFile = cacheName;
				startService(intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader with only the file name; the loaded data comes back through
	 * loaderReceiver. Example: with pendingLoadFile "b.dat", loadCache("b.dat") starts the loader
	 * and clears pendingLoadFile, so the queued load does not run a second time. The clear happens
	 * only when a load actually starts.
	 */
	final void loadCache(String cacheName) {
		if (cacheName != null
				&& cacheName.length() > 0) {
			if (cache != null
					&& !cacheName.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.briravia.muslimsongs2019.extra.FILENAME", cacheName);
				loading = true;
				loadingFile = cacheName;
				startService(intent);
				if (cacheName.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// The shared AudioCacheMap.DEFAULT instance is replaced, so the listener set on the next
		// line attaches to a map owned by this service.
		if (cache == null
				|| cache == AudioCacheMap.DEFAULT) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// download and deleteItem call NetworkChecker.isAvailable, which uses this static context,
		// so it must be set before any request is handled.
		NetworkChecker.context = getApplicationContext();
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briravia.muslimsongs2019.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.briravia.muslimsongs2019.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.briravia.muslimsongs2019.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.briravia.muslimsongs2019.FileDownloader.broadcast.ERROR");
			// The category lets the filter match broadcasts that carry CATEGORY_DEFAULT, as the
			// broadcasts built in this class do.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.briravia.muslimsongs2019.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			registerAppReceiver(saverReceiver, filter);
			// The flags are reset only when a fresh receiver is registered, so a second onCreate
			// on a live instance keeps the in-flight state.
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.briravia.muslimsongs2019.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFile = "";
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This must run before cache is cleared, because saveCache does nothing without a cache.
		// If no cache was loaded, loadedFile is "" and nothing is saved.
		saveCache(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START does nothing beyond starting the service, which runs onCreate on first use. For
		// SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls back to the default cache
		// file name.
		String action = intent.getAction();
		if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.START")) {
		} else if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename == null
					|| filename.length() == 0) {
				filename = "com.briravia.muslimsongs2019_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FILENAME");
			if (filename == null
					|| filename.length() == 0) {
				filename = "com.briravia.muslimsongs2019_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.SET_ITEM")) {
			// SIZE defaults to 0 when absent. STATUS must hold an ItemStatus constant name, as
			// broadcastStatusChange sends.
			setItem(intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI"), intent.getIntExtra("com.briravia.muslimsongs2019.extra.SIZE", 0),
					ItemStatus.valueOf(intent.getStringExtra("com.briravia.muslimsongs2019.extra.STATUS")));
		} else if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.briravia.muslimsongs2019.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.briravia.muslimsongs2019.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.briravia.muslimsongs2019.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// With START_NOT_STICKY, if the process is killed the system does not recreate the service
		// until a new start intent arrives.
		return Service.START_NOT_STICKY;
	}
	
    @Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when a client binds again
		// later.
		return true;
	}

    @Override
    public final void setListener(CacheListener value) {
    	this.listener = value;
    }
    
	@Override
	public final boolean contains(String path) {
		// This and each delegating method below check cache first, because it is null after
		// onDestroy. Queries then return false, "", CacheItem.empty() or ItemStatus.NONE, and
		// setters are dropped without notice.
		boolean result = false;
		if (cache != null) {
			result = cache.contains(path);
		}
		return result;
	}
	
	@Override
	public final boolean isCached(String path) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(path);
		}
		return result;
	}
	
	@Override
	public final CacheItem getItem(String path) {
		if (cache != null) {
			return cache.getItem(path);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final ItemStatus getStatus(String path) {
		if (cache != null) {
			return cache.getStatus(path);
		}
		return ItemStatus.NONE;
	}
	
	@Override
	public final void setItem(String path, int size, ItemStatus status) {
		if (cache != null) {
			cache.setItem(path, size, status);
		}
	}
	
	@Override
	public final void setSize(String path, int size) {
		if (cache != null) {
			cache.setSize(path, size);
		}
	}
	
	@Override
	public final void setStatus(String path, ItemStatus status) {
		if (cache != null) {
			cache.setStatus(path, status);
		}
	}
	
	@Override
	public final void setSaved(String path, boolean isSaved) {
		if (cache != null) {
			cache.setSaved(path, isSaved);
		}
	}
	
	@Override
	public final String getPath(String path) {
		String result = "";
		if (cache != null) {
			result = cache.getPath(path);
		}
		return result;
	}
	
	@Override
	public final String getFileName(String path) {
		String result = "";
		if (cache != null) {
			result = cache.getFileName(path);
		}
		return result;
	}
	
	@Override
	public final String getTempPath(String path) {
		String result = "";
		if (cache != null) {
			result = cache.getTempPath(path);
		}
		return result;
	}
	
	@Override
	public final String getCacheDirPath() {
		String result = "";
		if (cache != null) {
			result = cache.getCacheDirPath();
		}
		return result;
	}
	
	@Override
	public final void setPath(String fileName, String path) {
		if (cache != null) {
			cache.setPath(fileName, path);
		}
	}

    // Saves the current cache first when another cache file is requested
    public final void requestLoad(String fileName) {
        // Example: with loadedFile "a.dat", requestLoad("b.dat") saves a.dat, and the saver
        // receiver loads b.dat once that save ends, whether it succeeds, is cancelled or fails.
        // With nothing loaded, the file loads at once. Asking for the current file drops any
        // queued load.
        if (fileName != null
                && fileName.length() > 0) {
            if (loadedFile == null
                    || loadedFile.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFile)) {
                // Only the newest request is kept. Example: loadedFile "a.dat",
                // requestLoad("b.dat") then requestLoad("c.dat") before the save ends leaves
                // pendingLoadFile "c.dat". The second saveCache("a.dat") is skipped because
                // savingFile already equals "a.dat".
                pendingLoadFile = fileName;
                saveCache(loadedFile);
            } else {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Returns true when the file is already present or a download was started. It returns false
     * without a cache, with an empty key, or when no network is available.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoPlay) {
        boolean result = false;
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0) {
            // An item marked cached whose file is gone from disk falls through to a fresh
            // download. Example: overwrite false, isCached true, file deleted, so no
            // ALREADY_IN_CACHE is sent and the item is queued again.
            if (!overwrite
                    && cache.isCached(fromUri)) {
                String fileName = cache.getPath(fromUri);
                File f = new File(fileName);
                if (f.exists()) {
                    cache.setStatus(fromUri, ItemStatus.READY);
                    Intent i= new Intent();
                    i.setAction("com.briravia.muslimsongs2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", fromUri);
                    i.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", fileName);
                    i.putExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item becomes QUEUED before FileDownloader starts. The cache directory is
                // created so the download target can be written, and the item's path is set to its
                // temp path. TO_PATH is then read back from the store.
                cache.setStatus(fromUri, ItemStatus.QUEUED);
                File f = new File(cache.getCacheDirPath());
                f.mkdirs();
                String fileName = cache.getTempPath(fromUri);
                cache.setPath(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", fromUri);
                intent.putExtra("com.briravia.muslimsongs2019.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.briravia.muslimsongs2019.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.briravia.muslimsongs2019.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.briravia.muslimsongs2019.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.briravia.muslimsongs2019.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                result = true;
            }
        }
        return result;
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0) {
            // Only an item in DOWNLOADING is cancelled; a QUEUED item is left alone here. The
            // CANCEL action goes to FileDownloader, which reports the result through
            // downloaderReceiver.
            final ItemStatus status = cache.getStatus(fromUri);
            if (status == ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.briravia.muslimsongs2019.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.briravia.muslimsongs2019.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        // All of these must hold, including network availability. Otherwise nothing changes and
        // false is returned.
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0
                && NetworkChecker.isAvailable()
                && cache.isCached(fromUri)) {
            // true means the request was accepted, not that a file was removed. It is also
            // returned when the stored path is empty.
            result = true;
            String fileName = cache.getPath(fromUri);
            if (fileName != null
                    && fileName.length() > 0) {
                File f = new File(fileName);
                if (f.exists()) {
                    // When the file exists, FileExistsTask checks it and hands the result to
                    // CacheCheckCallback, which receives the service, key and path. This method
                    // returns before that callback runs.
                    CacheCheckCallback cb = new CacheCheckCallback(this, fromUri, fileName);
                    FileExistsTask task = new FileExistsTask(cb);
                    task.execute(fileName);
                } else {
                    // A file already missing from disk is handled at once: the item is marked
                    // unsaved and set to READY, and true is returned.
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, ItemStatus.READY);
                }
            }
        }
        return result;
    }
}
