/*
 * Keeps one active audio cache map, tied to the cache file named in currentFile, and runs
 * downloads, loads and saves through separate worker services that report back by local broadcast.
 * Clients call the public methods through the binder or send start actions; the service starts a
 * worker. One of four inner receivers then matches the worker's reply against currentFile,
 * loadingFile, savingFile or the set of pending URIs, updates the map and rebroadcasts an
 * AudioCache event. A counter of pending downloads keeps a foreground notification up; when it
 * reaches zero the map is saved if it changed since the last save. A load asked for while a save
 * runs waits in pendingFile until the saver replies. A static registry maps file names to map
 * objects.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the private preferences file that holds one "not found" flag per cache file name,
	 * each stored under the prefix below.
	 */
	private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
	private static final String PREFS_PREFIX_NOTFOUND = "notfound_";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file whose map is active; it starts empty, so equals checks need no null
	 * guard. Downloads carry it as AUDIO_CACHE_FILENAME so their replies can be matched to this
	 * map.
	 */
	String currentFile = "";
	/**
	 * Name of the file the loader is reading, or empty; loader replies for any other name are
	 * ignored, and a repeated request for it is skipped.
	 */
	private String loadingFile;
	/**
	 * Name of the file the saver is writing, or empty; while it is set, loadFile defers to
	 * pendingFile instead of starting the loader.
	 */
	private String savingFile;
	/**
	 * At most one deferred load; a later deferral overwrites it.
	 */
	private String pendingFile = "";
	/**
	 * Set on every status change and every load; hasChanged compares it with lastSaveTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * URIs whose download replies are still awaited; it is set back to null whenever it empties,
	 * so isPending can short-circuit.
	 */
	private Set<String> downloadingUris;
	/**
	 * Number of download requests holding the foreground notification: download() adds one, and
	 * onDownloadDone takes one away.
	 */
	private int pendingDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Shared across service instances and created lazily by putCacheMap as a ConcurrentHashMap;
	 * getCacheMap looks maps up here by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // by filename
	/**
	 * Given to each active map; it turns a delete result into a DELETED broadcast, or into an
	 * ERROR broadcast whose message names the relative path.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = (fullPath, relativePath, success) -> {
		if (success) {
			broadcastDeleted(fullPath, relativePath);
		} else {
			broadcastErrorMessage(fullPath, getString(R.string.unable_to_delete_file, relativePath));
		}
	};
	/**
	 * Field initializers run before onCreate, which keeps this map unless it is null or EMPTY and
	 * then attaches statusListener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Optional extra listener, told of each status change after the broadcast, and only when it is
	 * non-null.
	 */
	private AudioCacheApi.StatusListener listener;
	/**
	 * Attached to whichever map is active. Each change moves lastUpdateTime forward, so hasChanged
	 * turns true and the next saveCurrent writes the map. It then rebroadcasts the change as
	 * STATUS_CHANGE with the status enum's name.
	 */
	private AudioCacheApi.StatusListener statusListener = (file, status) -> {
		lastUpdateTime = System.currentTimeMillis();

		// rebroadcast
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.STATUS", status.name());
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);

		// notify listener
		if (listener != null) {
			listener.onStatusChanged(file, status);
		}
	};

	/**
	 * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
	 * A reply counts for the active map when it was started for currentFile or when the map
	 * already holds the URI. DOWNLOADED for another cache file goes to the updater, and CANCELLED
	 * or ERROR for a URI still pending releases its count either way.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFilename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUDIO_CACHE_FILENAME");
			// False when the download was started under an earlier currentFile, for example after
			// setCurrentFile switched maps while it ran.
			boolean currentFileDownload = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (currentFileDownload || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH");

					// update status
					cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
					// Marks the URI pending even when this service's download() did not start it,
					// so a later finish calls onDownloadDone for it.
					addDownloading(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// file downloaded
				String fromUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentFileDownload || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH");

						// update status
						cacheMap.setPinned(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

						// autoplay; for another cache file, the updater's reply plays and broadcasts
						boolean autoplay = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY", false);
						// Autoplay is sent here only for the current file. Otherwise startUpdater
						// copies all extras, including the PendingIntent, and
						// AudioCacheUpdaterReceiver sends it once the updater replies.
						if (autoplay && currentFileDownload) {
							PendingIntent pending = intent.getParcelableExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									// A cancelled PendingIntent only means nothing plays, so the
									// exception is dropped.
									pending.send();
								} catch (PendingIntent.CanceledException e) {
									// never mind
								}
							}
						}

						// broadcast
						boolean finishNotification = currentFileDownload || isPending(fromUri);
						removeDownloading(fromUri);
						if (currentFileDownload) {
							broadcastDownloaded(fromUri, toPath);
						}
						if (finishNotification) {
							onDownloadDone();
						}
					}
					// Runs even after the block above when the active map held the URI. In that
					// case the URI is no longer pending, so the updater's SAVED reply only
					// broadcasts. When the map lacked it, the URI stays pending until the updater
					// replies.
					if (!currentFileDownload) {
						// update cache
						String toPath = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH");
						startUpdater(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (currentFileDownload || cacheMap.hasItem(fromUri))) {
					long progress = intent.getLongExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TOTAL_BYTES", 0);
					String fileName = "";

					String toPath = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH");
					if (toPath != null) {
						// Only the file name part is shown, so "/music/a/song.mp3" appears as
						// "song.mp3".
						fileName = fileName(toPath);
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so it updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (currentFileDownload || cacheMap.hasItem(fromUri))) {

					// update status
					cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
					boolean finishNotification = currentFileDownload || isPending(fromUri);
					if (finishNotification) {
						removeDownloading(fromUri);
						onDownloadDone();
					}
				} else if (isPending(fromUri)) {
					removeDownloading(fromUri);
					onDownloadDone();
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (currentFileDownload || cacheMap.hasItem(fromUri))) {

					// update status
					cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
					String error = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded with FILE set to the URI; without one,
					// broadcastError sends a generic error with an empty FILE.
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					// finish, if necessary
					boolean finishNotification = currentFileDownload || isPending(fromUri);
					if (finishNotification) {
						removeDownloading(fromUri);
						onDownloadDone();
					}
				} else if (isPending(fromUri)) {
					removeDownloading(fromUri);
					onDownloadDone();
				}
			}
		}
	}

	/**
	 * Handles loader replies of two kinds: a normal load of the requested file, matched against
	 * currentFile or loadingFile, and merge-and-delete loads flagged by MERGE_AND_DELETE, where
	 * another file's map is merged into the active one and that file is then removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {

					// handle merge-and-delete
					boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.MERGE_AND_DELETE", false);
					// Checked before the currentFile test, because a merge-and-delete file is
					// never the current one; mergeAndDelete refuses currentFile.
					if (mergeAndDelete) {
						if (mergeAndDelete(fileName)) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						return;
					}

					// ignore if unrequested
					if (!fileName.equals(currentFile)) {
						return;
					}

					// handle loaded
					setCurrentFile(fileName, true);
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFile = "";
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cancelledFilename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				if (cancelledFilename != null && cancelledFilename.equals(loadingFile)) {
					broadcastCancelled(cancelledFilename);
					loadingFile = "";
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				// handle merge-and-delete
				String fileName = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing merge-and-delete file is recorded, so isNotFound returns true for
					// it later.
					markNotFound(AudioCacheService.this, fileName);
					return;
				}

				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// handle merge-and-delete
				String fileName = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete errors end here, with no broadcast and no flag.
				if (mergeAndDelete) {
					return;
				}

				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Each of SAVED, CANCELLED and ERROR ends the current save only when the name equals
	 * savingFile. It clears savingFile before starting a load deferred by loadFile; in the other
	 * order, loadFile would defer the load again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFilename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				if (savedFilename != null && savedFilename.equals(savingFile)) {
					// Only a successful save updates lastSaveTime; after a cancel or error,
					// hasChanged stays true and the next saveCurrent tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", savedFilename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelledFilename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				if (cancelledFilename != null && cancelledFilename.equals(savingFile)) {
					broadcastCancelled(cancelledFilename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Replies from AudioCacheUpdater, started by startUpdater for downloads that belong to a cache
	 * file other than the active one; KEY holds the source URI and PATH the local path.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.PATH");

					// autoplay
					boolean autoplay = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pending = intent.getParcelableExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
								// never mind
							}
						}
					}

					// broadcast
					if (isPending(key)) {
						removeDownloading(key);
						broadcastDownloaded(key, toPath);
						onDownloadDone();
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removeDownloading(key);
					onDownloadDone();
				}
			} else if ("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removeDownloading(key);
					onDownloadDone();
				}
			}
		}
	}

	/**
	 * Hands a finished download to AudioCacheUpdater for a cache file that is not active. Nothing
	 * starts unless all three values are non-empty. The downloader's extras are copied first and
	 * the three named extras are set after them, so the explicit values win.
	 */
	private void startUpdater(String audioCacheFilename, String key, String path, Intent intent) {
		if (audioCacheFilename == null || audioCacheFilename.isEmpty()) {
			return;
		}
		if (key == null || key.isEmpty()) {
			return;
		}
		if (path == null || path.isEmpty()) {
			return;
		}
		Intent updaterIntent = new Intent("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.action.SET_DOWNLOADED"
				, null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			updaterIntent.putExtras(intent.getExtras());
		}
		updaterIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
		updaterIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.KEY", key);
		updaterIntent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.PATH", path);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * A null map removes the entry; a null or empty name is ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(fileName, cacheMap);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name or when nothing is registered under it.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() <= 0) return null;
		if (cacheMaps != null) return cacheMaps.get(fileName);
		return null;
	}

	/**
	 * With the last change at 5000 ms and the last save at 4000 ms, this returns true; equal
	 * times, including both zero after creation, return false.
	 */
	private boolean hasChanged() {
		return lastUpdateTime > lastSaveTime;
	}

	private void saveCurrent() {
		// save current cache map, if needed
		if (hasChanged()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Built once and then reused; each caller changes its content text and progress before
	 * build(). The "audio_cache" channel is created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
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
	 * '/' is tried first, and '\\' only when no '/' is present: "C:\\m\\a.mp3" gives "a.mp3",
	 * while a name with no separator comes back unchanged.
	 */
	private static String fileName(String path) {
		if (path == null) return "";
		int last = path.lastIndexOf('/');
		if (last < 0) {
			last = path.lastIndexOf('\\');
		}
		if (last >= 0) {
			path = path.substring(last + 1);
		}
		return path;
	}

	private void addDownloading(String fromUri) {
		if (downloadingUris == null) {
			// ArraySet stores each URI once, so DOWNLOADING followed by download() for the same
			// URI adds no second entry.
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(fromUri);
	}

	private void removeDownloading(String fromUri) {
		if (downloadingUris != null) {
			downloadingUris.remove(fromUri);
			if (downloadingUris.isEmpty()) {
				downloadingUris = null;
			}
		}
	}

	final boolean isPending(String fromUri) {
		return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
	}

	/**
	 * Each finish takes one from the counter, and a negative result is held at zero. With two
	 * downloads the counter is 2; the first finish leaves 1 and keeps the notification, the second
	 * reaches 0, saves a changed map and removes the notification.
	 */
	private void onDownloadDone() {
		pendingDownloads--;
		if (pendingDownloads <= 0) {
			pendingDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
	}

	/**
	 * Takes the map registered for filename, merges the active map into it and makes it the active
	 * map under currentFile. It then deletes filename from app storage in the background, flags it
	 * as not found and drops its registry entry. It returns false for the current file or when
	 * nothing is registered under the name.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
			return false;
		}
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap != null) {
			// take new map and merge the current one into it
			newCacheMap.deleteCallback = deleteCallback;
			newCacheMap.statusListener = statusListener;
			if (newCacheMap != cacheMap && cacheMap != null) {
				newCacheMap.merge(cacheMap);
			}
			cacheMap = newCacheMap;
			putCacheMap(currentFile, cacheMap);

			// delete file on background thread
			File file = getFileStreamPath(filename);
			String path = file.getAbsolutePath();
			if (file.exists()) {
				FileDeleteTask deleteTask = new FileDeleteTask(success -> {
					// nothing to do
				});
				deleteTask.execute(path);
			}
			// Flagged even after a successful merge, so the file counts as not found from now on.
			markNotFound(this, filename);
			putCacheMap(filename, null);
			return true;
		}
		return false;
	}

	/**
	 * Expects a non-null name; an empty name gives false without reading preferences.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
			if (settings != null) {
				notFound = settings.getBoolean(PREFS_PREFIX_NOTFOUND + filename, false);
			}
		}
		return notFound;
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean(PREFS_PREFIX_NOTFOUND + filename, true);
					// apply() writes in the background without blocking the caller.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips an invalid name, a null map, or a save of the same name that is already running. The
	 * saver's intent carries only the file name, so the map is registered under that name first,
	 * and savingFile is set before the saver starts.
	 */
	private void startSaving(String cacheFile, AudioCacheMap cacheMap) {
		// do nothing if identical
		if (cacheFile == null || cacheFile.length() <= 0 || cacheMap == null || cacheFile.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(cacheFile, cacheMap);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", cacheFile);
		savingFile = cacheFile;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts the loader for cacheFile unless it is already loading that name. While a save runs,
	 * the request is parked in pendingFile and restarted by the saver receiver.
	 */
	final void loadFile(String cacheFile) {
		// do nothing if identical
		if (cacheFile == null || cacheFile.length() <= 0 || cacheFile.equals(loadingFile)) {
			return;
		}
		// defer while a save runs
		if (savingFile != null && savingFile.length() > 0) {
			pendingFile = cacheFile;
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", cacheFile);
		loadingFile = cacheFile;
		// Started as a plain service, while the saver and the updater start as foreground
		// services.
		startService(intent);

		// clear pending, if now loading
		if (cacheFile.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	//region Broadcasts

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI", url);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI", fromUrl);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	//endregion

	//region AudioCacheService public methods

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * When no map is registered for filename, a new empty map is registered and a load starts; the
	 * old map is not merged, and the contents arrive later through LOADED, which calls back here
	 * with merging on. When a map is registered, it takes this service's callbacks and, if asked,
	 * absorbs the previous map.
	 */
	final void setCurrentFile(String filename, boolean mergePreviousMap) {
		AudioCacheMap newCacheMap = getCacheMap(filename);

		if (newCacheMap == null) {

			// if undefined, create new map for file
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);

		} else {

			// if changed, take new map and merge previous
			newCacheMap.deleteCallback = deleteCallback;
			newCacheMap.statusListener = statusListener;
			if (mergePreviousMap) {
				if (cacheMap != null && newCacheMap != cacheMap) {
					newCacheMap.merge(cacheMap);
				}
			}
			cacheMap = newCacheMap;
		}

		currentFile = filename;
	}

	/**
	 * This query and the three after it return false, "" or an empty item when no map is active,
	 * as after onDestroy.
	 */
	@Override
	public final boolean isCached(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fileUri);
		}
		return false;
	}

	@Override
	public final boolean isLoaded(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fileUri);
		}
		return false;
	}

	@Override
	public final String getFilePath(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fileUri);
		}
		return "";
	}

	@Override
	public final CacheItem getItem(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fileUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Deletes the cached file of the given uri; an existing file is deleted on a background task.
	 *
	 * @return true if the uri was cached, false otherwise
	 */
	@Override
	public final boolean deleteItem(final String fileUri) {
		// Also returns false while NetworkChecker reports no connection, even for a file that is
		// cached.
		if (cacheMap == null || fileUri == null || fileUri.length() <= 0 || !NetworkChecker.isConnected()) {
			return false;
		}
		// A cached URI returns true whether or not a file is deleted. An existing file is deleted
		// in the background and its status changes in the callback; a file already gone is
		// unpinned and reset to READY at once.
		if (cacheMap.isCached(fileUri)) {

			// delete file
			String path = cacheMap.getPath(fileUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(success -> {
						if (success) {
							cacheMap.setPinned(fileUri, false);
							cacheMap.setStatus(fileUri, CacheItem.DownloadStatus.READY);
							broadcastDeleted(fileUri, path);
						} else {
							broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleteTask.execute(path);
					return true;
				} else {
					cacheMap.setPinned(fileUri, false);
					cacheMap.setStatus(fileUri, CacheItem.DownloadStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean downloadItem(String fromUrl) {
		return download(fromUrl, false, false, null);
	}

	@Override
	public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeat request for a URI already pending returns true without adding to the counter
		// again.
		if (isPending(fromUrl)) {
			return true;
		}

		// start foreground
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter goes up and the notification starts before any checks, so each early return
		// below calls onDownloadDone to balance it.
		pendingDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		// don't download if invalid
		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
			onDownloadDone();
			return false;
		}
		// don't download if already cached
		if (!overwrite && cacheMap.isCached(fromUrl)) {
			String path = cacheMap.getPath(fromUrl);
			if (new File(path).exists()) {
				cacheMap.setStatus(fromUrl, CacheItem.DownloadStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI", fromUrl);
				intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				onDownloadDone();
				return true;
			}
		}
		// don't download if disconnected
		if (!NetworkChecker.isConnected()) {
			onDownloadDone();
			return false;
		}
		// broadcast queue
		cacheMap.setStatus(fromUrl, CacheItem.DownloadStatus.QUEUED);

		// mkdirs if necessary
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();

		// download file
		String toPath = cacheMap.createPath(fromUrl);
		cacheMap.setPath(fromUrl, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI", fromUrl);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TO_PATH", cacheMap.getPath(fromUrl));
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY", autoplay);
		// The tag that FileDownloaderReceiver compares with currentFile to decide whether the
		// reply belongs to the active map.
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.OVERWRITE", false);
		// text/html is passed to the downloader as an unacceptable type.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// register pending download
		addDownloading(fromUrl);
		return true;

	}

	@Override
	public final void setStatus(String filename, CacheItem.DownloadStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(filename, status);
		}
	}

	@Override
	public final void setPinned(String filename, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(filename, pinned);
		}
	}

	@Override
	public final void setProgress(String filename, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(filename, progress);
		}
	}

	/**
	 * Save cache file, but do not wait for it to happen.
	 */
	final void saveFile(String audioCacheFile) {
		startSaving(audioCacheFile, cacheMap);
	}
	//endregion

	@Override
	public void onCreate() {
		super.onCreate();

		// NetworkChecker and AudioCacheMap share one static application context.
		NetworkChecker.context = AudioCacheMap.context = getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android O a notification needs its channel; this one has low importance, no badge,
		// lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create new cache map anyway, if not given
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusListener;

		// register file downloader listeners
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// register file saver listeners
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh registration starts with no save in progress, so a stale name cannot
				// block later loads.
				savingFile = "";
			}
		}

		// register file loader listeners
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// register file updater listeners
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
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

		// save current cache map, if needed
		saveCurrent();

		// detach callbacks from current cache map
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches the start actions. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * FILENAME is missing. START_NOT_STICKY means Android does not restart the service with a null
	 * intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) filename = currentFile;
			}
			// only save if changed
			boolean onlyIfChanged = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; otherwise it
			// always runs.
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.SET_ITEM")) {
			// no-op
		} else if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.AUTOPLAY_INTENT");
			download(fileUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.lanmerix.Shatunovmp3.qoshiqlar.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.lanmerix.Shatunovmp3.qoshiqlar.extra.FROM_URI");
			deleteItem(fileUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
