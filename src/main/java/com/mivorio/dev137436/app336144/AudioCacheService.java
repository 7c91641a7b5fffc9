/*
 * Keeps the in-memory audio cache map for the current cache file and hands download, save, load
 * and update work to separate services, then turns their local broadcasts back into state changes
 * and its own AudioCache broadcasts. Requests arrive as onStartCommand intents or as
 * AudioCacheController calls from a bound client. download() marks a URL pending and counts it in
 * activeDownloads while the service runs in the foreground; the downloader and updater receivers
 * decrement that count as each URL ends, and at zero they save if changed and leave the
 * foreground. savingFile and loadingFile stop a second save or load of the same name, and any name
 * in queuedFile is loaded once the running save ends. A static map of cache maps keyed by file
 * name passes maps to the saver and lets loaded maps be swapped in or merged.
 */
package com.mivorio.dev137436.app336144;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through this in-process
	 * local manager.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file that currentMap belongs to, empty until setCurrentFile runs. It is
	 * the fallback name for SAVE_CACHE and LOAD_CACHE, and it is tagged on every download intent
	 * so end events can be matched back to it.
	 */
	String currentFile = "";
	/**
	 * Number of download() calls whose foreground start has not yet been matched by an end event.
	 * It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock millis of the last status change or load; hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the latest save was started. It is copied into lastSaveTime only when a SAVED broadcast
	 * for that same name arrives.
	 */
	private long saveStartTime;
	private String queuedFile = "";
	/**
	 * Name of the load in progress, or "" when none. It stays null until onCreate sets it, and
	 * loader CANCELLED and ERROR broadcasts count only when they match it.
	 */
	private String loadingFile;
	/**
	 * Name of the save in progress, or "" when none. startSaving refuses to start the same name
	 * again, and saver broadcasts are ignored unless they match it.
	 */
	private String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URLs currently downloading. addPending creates the set lazily and the receivers reset it to
	 * null once it is emptied, so every reader must check for null.
	 */
	private Set<String> pendingUrls;
    /**
     * Receives each status change after the service has stamped and broadcast it, when not null.
     */
    private AudioCacheController.ItemStatusListener externalListener;

	/**
	 * Relays the map's file deletion results: success goes out as DELETED, failure as ERROR with a
	 * formatted message naming the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String url, String path, boolean successful) {
			if (successful) {
				sendDeleted(url, path);
            }
            else {
				sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
		}
	};

	/**
	 * Created at construction so the field is never null before onCreate; onCreate replaces it
	 * only if it is null or the EMPTY constant.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(mapListener);

	public AudioCacheService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients reach the AudioCacheController methods through this binder. Because
		// onUnbind returns true, Android calls onRebind when clients bind again.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26, notifications must be posted to a channel, and getNotificationBuilder uses
		// "audio_cache". Low importance with no lights, vibration or badge keeps progress updates
		// quiet, and VISIBILITY_SECRET hides them on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

        // Makes sure the status listener below is attached to a real map rather than null or the
        // EMPTY constant.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap(mapListener);

        // Once attached, every status change in the map updates lastChangeTime and goes out as
        // STATUS_CHANGE.
        currentMap.statusListener = itemListener;

		// The receivers are registered with the local manager only, so only in-process broadcasts
		// reach them. Adding CATEGORY_DEFAULT to the filter lets intents that carry that category
		// match, as this service's own broadcasts do.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
    			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // "" means no save is running, so the first startSaving call for any non-empty
                // name proceeds.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // "" means no load is running; startLoad compares each new name against this.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no late broadcast can change state
		// during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged call below start even if a save of
            // the same name was still marked as running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentMap is still set. startSaving publishes the map in the static
        // cacheMaps, so it outlives this service instance.
        saveIfChanged();

        // Detaches the map from this dying service; the map may still be held in cacheMaps.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action is matched by exact string. Unknown actions and SET_ITEM do nothing, and
		// START_NOT_STICKY tells Android not to recreate the service after it is killed unless
		// intents are pending.
		String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
		}
		else if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFile; if both are empty, startSave
			// ignores the request.
			String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0))
					filename = currentFile;
			}
			
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; when it
			// is absent or false, the save always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				startSave(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0))
					filename = currentFile;
			}
			// startLoad ignores an empty name and a name that is already loading.
			startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.SET_ITEM")) {
            // not handled
		}
		else if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.OVERWRITE", false);
			boolean shouldAutoplay = intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY", false);
			// The PendingIntent is passed through to the downloader and fired when the download
			// completes with AUTOPLAY set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, shouldAutoplay, autoplayIntent);
		}
        else if (action.equals("com.mivorio.dev137436.app336144.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
            // deleteItem acts only while the network is connected and the item is cached.
            deleteItem(fromUri);
        }

		return START_NOT_STICKY;
	}

	final boolean isDownloading(String url) {
		// A null pendingUrls means nothing is pending, and a null url is never pending.
		return ((pendingUrls != null) && (url != null) && pendingUrls.contains(url));
	}

	/**
	 * Outgoing broadcasts all use AudioCache.broadcast actions with CATEGORY_DEFAULT on the local
	 * manager, so only in-process receivers get them.
	 */
	final void sendDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tie this error to a
	 * particular file.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorFor(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void startLoad(String name) {
		// Skips null, empty and already-loading names, so repeated requests for one file start a
		// single loader. A different name replaces loadingFile, after which the earlier load's
		// cancel and error broadcasts are ignored.
		if ((name != null) && (name.length() > 0) && !name.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", name);
			loadingFile = name;
			this.startService(intent);

			// The queued name is being loaded now, so the saver receiver must not start it a
			// second time.
			if (name.equals(queuedFile))
				queuedFile = "";
		}
	}

	final void startSave(String name) {
		// A save from this path always writes currentMap, whatever name it is given.
		startSaving(name, currentMap);
	}

	private void startSaving(String name, AudioCacheMap cache) {
		// The saver intent carries only the name, so the map is first published in the static
		// cacheMaps under that name.
		if ((name != null) && (name.length() > 0) && (cache != null) && !name.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(name, cache);
			intent.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", name);
			savingFile = name;
			// Stamped before the saver starts, so any change made during the save stays newer than
			// lastSaveTime once SAVED arrives.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFile, currentMap);
		}
	}

	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a fresh service reports no unsaved changes. lastChangeTime
		// moves on any status change or load. lastSaveTime moves only when a matching SAVED
		// broadcast arrives, to the time that save started, so a cancelled or failed save, and
		// changes made while a save runs, stay marked unsaved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Used for downloads tagged with another cache file. All three strings must be non-empty, or
	 * nothing happens.
	 */
	final void startSetDownloaded(String filename, String url, String path, Intent originalIntent) {
		if ((filename != null) && !filename.isEmpty() && (url != null) && !url.isEmpty() && (path != null) && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.mivorio.dev137436.app336144.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			// Copies every extra from the downloader broadcast first, including any AUTOPLAY
			// flags, so the three keys set below override any copied values with the same name.
			if (originalIntent != null)
				updaterIntent.putExtras(originalIntent.getExtras());
			updaterIntent.putExtra("com.mivorio.dev137436.app336144.extra.AUDIO_CACHE_FILENAME", filename);
			updaterIntent.putExtra("com.mivorio.dev137436.app336144.extra.KEY", url);
			updaterIntent.putExtra("com.mivorio.dev137436.app336144.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * Turns downloader events into map updates and AudioCache broadcasts. An event belongs to this
	 * service when its AUDIO_CACHE_FILENAME equals currentFile or its URL is in currentMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file that is current now; in that
            // case end events release the active count even if the URL is not pending.
            boolean currentMatches = ((filename != null) && filename.equals(currentFile));
			if ("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// The item is marked DOWNLOADING and recorded as pending; the set ignores
					// duplicates. The event is then relayed as an AudioCache DOWNLOADING broadcast
					// with the same URL and path.
					if (currentMatches || currentMap.contains(fromUri)) {
						String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
						addPending(fromUri);
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.DOWNLOADING");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						updateIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
						updateIntent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(updateIntent);
					}
				}
			}
			if ("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (currentMatches || currentMap.contains(fromUri))) {
					String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.TO_PATH");
					// Must be read before pendingUrls is pruned below, because isDownloading
					// returns false once the URL is removed.
					boolean finished = (currentMatches || isDownloading(fromUri));
					// The cached flag is set first, so listeners woken by the status change
					// already see the item as cached.
					currentMap.setCached(fromUri, true);
					currentMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
					// A cancelled PendingIntent is ignored, and the download still counts as
					// finished.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					sendDownloaded(fromUri, path);
					// Example: with two downloads running, activeDownloads is 2. The first
					// DOWNLOADED leaves it at 1 and does nothing more; the second brings it to 0,
					// which saves if changed and removes the foreground notification.
					if (finished) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
                // downloads for another cache file are recorded in that file by the updater
                if (!currentMatches) {
                    // Can also run after the branch above when the URL is found in currentMap.
                    // startSetDownloaded drops the request if the filename, URL or path is empty.
                    String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.TO_PATH");
                    startSetDownloaded(filename, fromUri, path, intent);
                }
			}
			else if ("com.mivorio.dev137436.app336144.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
				// Updates the same notification id that download() uses for the foreground
				// notification, replacing its text with the file's name. The long byte counts are
				// cast to int for setProgress.
				if ((url != null) && (url.length() > 0) && (currentMatches || currentMap.contains(url))) {
					long downloadedBytes = intent.getLongExtra("com.mivorio.dev137436.app336144.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app336144.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.TO_PATH");
					String fileName = (path != null) ? getFileName(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) downloadedBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev137436.app336144.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (currentMatches || currentMap.contains(url))) {
					// A cancel releases the pending slot and the active count only for
					// current-file or pending URLs, the same rule DOWNLOADED follows.
					currentMap.setStatus(url, CacheItem.CacheItemState.CANCELLED);
					if (currentMatches || isDownloading(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app336144.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (currentMatches || currentMap.contains(url))) {
                    currentMap.setStatus(url, CacheItem.CacheItemState.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.ERROR_MESSAGE");
                    // A broadcast without a message produces the generic error, which has no file
                    // attached.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
						sendErrorFor(url, errorMessage);
					}
					else
						sendError();
                    if (currentMatches || isDownloading(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			}
		}
	}

	/**
	 * Handles the results of SET_DOWNLOADED requests made for other cache files, keyed by the URL
	 * in KEY; currentMap is never touched here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Read before the URL is removed from pendingUrls. Both branches broadcast
					// DOWNLOADED, but only a pending URL releases the active count.
					boolean finished = isDownloading(key);
					if (finished) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
					}
					if (finished) {
						sendDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}
					else
						sendDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Cancel and error only release the pending slot and the active count; no
					// AudioCache broadcast is sent for them.
					if (isDownloading(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only broadcasts whose FILENAME equals savingFile count, so a late result for an
			// earlier save name is ignored.
			if ("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					// Example: a save starts at t=1000, a status change happens at t=1200, and
					// SAVED arrives at t=1500. lastSaveTime becomes 1000, and since 1200 > 1000
					// the map is still marked unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// Whether the save succeeds, is cancelled or fails, any queued load starts
					// only after the save has ended.
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					// lastSaveTime is left unchanged, so the map stays marked unsaved and the next
					// saveIfChanged retries.
					sendCancelled(filename);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					sendError();
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With MERGE_AND_DELETE, the loaded map is merged through mergeCache. Otherwise only a
			// load of currentFile is applied, and setCurrentFile adopts the map stored in
			// cacheMaps under that name and merges the previous map into it.
			if ("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					if (intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile))
                                queuedFile = "";
    						// Marks the newly adopted map as changed, so hasUnsavedChanges reports
    						// true after a load.
    						lastChangeTime = System.currentTimeMillis();
						    sendLoaded(filename);
	    					loadingFile = "";
                    }
                    // Clears loadingFile even when the loaded name was not the current file.
                    if (filename.equals(loadingFile))
                        loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				// A missing file in merge mode is recorded in the shared preferences, whatever
				// loadingFile holds.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app336144.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
				// Errors in merge mode are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

    /**
     * These setters do nothing once onDestroy has cleared currentMap. Otherwise each status change
     * reaches itemListener through the map.
     */
    public void setItemFlag(String url, boolean value) {
		if (currentMap != null)
        	currentMap.setCached(url, value);
    }

	@Override
	public void setItemStatus(String url, CacheItem.CacheItemState value) {
		if (currentMap != null)
			currentMap.setStatus(url, value);
	}

	@Override
	public void setItemProgress(String url, int value) {
		if (currentMap != null) {
			currentMap.setProgress(url, value);
		}
	}

	public boolean deleteItem(final String key) {
        boolean result = false;
		// Returns true whenever the map exists, the key is non-empty, the network is connected and
		// the item is cached, even when the path is empty and nothing is done.
		if ((currentMap != null) && (key != null) && (key.length() > 0) && NetworkUtils.isConnected() && currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            // The callback may come after onDestroy has cleared currentMap, so it keeps this map.
            final AudioCacheMap map = currentMap;
            if ((path != null) && (path.length() > 0)) {
                File fileToDelete = new File(path);
                if (fileToDelete.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onComplete(boolean successful) {
                            if (successful) {
                                map.setCached(key, false);
                                map.setStatus(key, CacheItem.CacheItemState.READY);
                                sendDeleted(key, path);
                            } else
                                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                } else {
                    // A file that is already gone is simply marked not cached and READY, with no
                    // broadcast beyond the status change.
                    currentMap.setCached(key, false);
			        currentMap.setStatus(key, CacheItem.CacheItemState.READY);
                }
            }
            result = true;
		}

        return result;
	}

	public String getItemPath(String url) {
		// Returns "" rather than null when there is no map.
		if (currentMap != null)
			return currentMap.getPath(url);
        return "";
	}

	public CacheItem getItem(String url) {
		if (currentMap != null) {
            return currentMap.getItem(url);
        }
		return CacheItem.empty();
	}

	@Override
	public boolean isAvailable(String url) {
		if (currentMap != null)
			return currentMap.contains(url);
		return false;
	}

	public boolean isInCache(String url) {
        if (currentMap != null)
			return currentMap.isCached(url);
		return false;
    }

    public boolean enqueueDownload(String url) {
        // Same as download with no overwrite and no autoplay.
        return download(url, false, false, null);
    }

	@Override
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A URL that is already pending returns at once, before the counter is touched, so
        // repeated calls add no extra end event to wait for.
        if (isDownloading(url))
			return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up and the service enters the foreground before any checks; the block
        // at the end balances this when nothing is actually queued.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

		if ((currentMap != null) && (url != null) && (url.length() > 0)) {
			// With overwrite off, a cached item whose file still exists is only reported as
			// ALREADY_IN_CACHE. If the file has gone, the code falls through and downloads it
			// again.
			if (!overwrite && currentMap.isCached(url)) {
				String path = currentMap.getPath(url);
				File file = new File(path);
				if (file.exists()) {
					currentMap.setStatus(url, CacheItem.CacheItemState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					result = true;
				}
			}
            // When offline, nothing is queued and the result stays false.
            if (!result && NetworkUtils.isConnected()) {
            	currentMap.setStatus(url, CacheItem.CacheItemState.QUEUED);
            	File dirFile = new File(currentMap.getDirectory());
            	// The cache directory is created before a path inside it is handed to the
            	// downloader.
            	dirFile.mkdirs();
                String path = currentMap.createPath(url);
                currentMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", currentMap.getPath(url));
                intent.putExtra("com.mivorio.dev137436.app336144.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY", autoplay);
				// The current file name travels with the download, so end events can still be
				// routed to the updater if the current file changes before they arrive.
				intent.putExtra("com.mivorio.dev137436.app336144.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev137436.app336144.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev137436.app336144.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev137436.app336144.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev137436.app336144.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The URL is recorded as pending only after the downloader has been started; the
                // check below relies on this to tell whether anything was queued.
                addPending(url);

                result = true;
            }
        }

        // Nothing was queued (already in cache, offline or no URL), so no end event will come: the
        // counter and the foreground state are taken back here.
        if (!isDownloading(url)) {
            // Example: an offline call raises activeDownloads from 0 to 1, leaves nothing pending,
            // and drops back to 0 here. That triggers saveIfChanged and leaves the foreground.
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return result;
	}

    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final NotificationCompat.Builder getNotificationBuilder() {

		// Built once and reused. PROGRESS updates change its text and progress in place, and
		// download() resets the text to "" each time it is called.
		if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
            		.setOngoing(true)
                    .setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Examples: "/a/b/song.mp3" gives "song.mp3"; "C:\x\y.mp3" gives "y.mp3" because backslashes
	 * are used only when the path has no '/'; "song.mp3" is returned as is; "dir/" gives "".
	 */
	static String getFileName(String path) {
		if (path == null)
			return "";
		
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0)
			path = path.substring(i + 1);
		
		return path;
	}

	/**
	 * Every map status change stamps lastChangeTime, which drives hasUnsavedChanges, then
	 * broadcasts STATUS_CHANGE and finally forwards to any external listener.
	 */
	private AudioCacheController.ItemStatusListener itemListener = new AudioCacheController.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            sendFileStatus(key, state);
            if (externalListener != null)
                externalListener.onStatusChanged(key, state);
        }
    };

	final void sendFileStatus(String file, CacheItem.CacheItemState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app336144.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name.
		intent.putExtra("com.mivorio.dev137436.app336144.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app336144.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so entries outlive any single service instance; it is created lazily on the first
	 * put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	public static void putCache(String key, AudioCacheMap cache) {
		if ((key != null) && (key.length() > 0)) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				// ConcurrentHashMap does not accept null values, so a null cache removes the key
				// instead of storing it.
				if (cache != null)
					cacheMaps.put(key, cache);
				else
					cacheMaps.remove(key);
			}
		}
	}
	
	public static AudioCacheMap getCache(String key) {
		if ((key != null) && (key.length() > 0) && (cacheMaps != null))
			return cacheMaps.get(key);
		// Returns null for an empty key, an unknown key, or before any map has been stored.
		return null;
	}
	
	public static void removeCache(String key) {
		if ((key != null) && (key.length() > 0) && (cacheMaps != null))
			cacheMaps.remove(key);
	}
	
	private static void markNotFound(Context context, String filename) {

    	if ((filename != null) && (filename.length() > 0)) {
			// Records "notfound_" plus the file name as true in the private "AudioCacheService"
			// preferences; apply() writes to disk asynchronously.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		editor.putBoolean("notfound_" + filename, true);
		            editor.apply();
		        }
			}
        }
	}

    final void setCurrentFile(String name, boolean merge) {

        // If no map is stored under the name, a fresh empty map becomes current and a load is
        // requested. Otherwise the stored map is adopted with this service's listeners, and when
        // merge is set the previous map is merged into it first.
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            putCache(name, currentMap);
            startLoad(name);
        }
        else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            if (merge && (currentMap != null) && (cache != currentMap))
                cache.merge(currentMap);
            currentMap = cache;
        }

        // Set last, after currentMap has already been replaced.
        currentFile = name;
    }
    
    // Merges a loaded cache into the current one, then deletes its file and forgets it.
    private boolean mergeCache(String key) {
    	
    	boolean success = false;
    	
		// Refuses to merge the current file into itself, and returns false when no map is stored
		// under the key.
		if ((key != null) && (key.length() > 0) && !key.equals(currentFile)) {

			AudioCacheMap cache = getCache(key);
	        if (cache != null)
	        {
                cache.deleteListener = mapListener;
                cache.statusListener = itemListener;
                // The loaded map absorbs the current one and then becomes current. It is stored
                // under currentFile rather than the key, so the current name now points at the
                // merged map.
                if ((cache != currentMap) && (currentMap != null))
                    cache.merge(currentMap);
                currentMap = cache;
                putCache(currentFile, currentMap);

                // The source file is in the app's private files directory. It is deleted in the
                // background and the result is ignored.
                File file = getFileStreamPath(key);
                final String path = file.getAbsolutePath();
	        	if (file.exists()) {
					(new FileDeleteTask(new FileDeleteTask.TaskCallback() {
						@Override
						public void onComplete(boolean deleted) {
						}
					})).execute(path);
				}

				// The key is flagged as not found and dropped from cacheMaps, so a later getCache
				// for it returns null.
				markNotFound(AudioCacheService.this, key);
	        	
	        	removeCache(key);

		        success = true;
	        }
    	}

    	return success;
    }
}
