/*
 * Keeps one active AudioCacheMap of tracked audio downloads for the current cache file name, and
 * drives download, load, save, delete and cross-file update work by starting helper services and
 * listening for their local broadcasts. Requests arrive as onStartCommand actions or as
 * AudioCacheApi calls on the bound instance; downloads go to FileDownloader, loads to
 * AudioCacheLoader, saves to AudioCacheSaver, and finished downloads tagged with another cache
 * file go to AudioCacheUpdater. Four inner receivers registered in onCreate turn helper results
 * into map status changes, re-broadcasts and updates to pendingDownloads and activeDownloads.
 * Those two fields keep the service in the foreground until the count returns to zero, and then a
 * save runs if anything changed. A static name-to-map registry, filled by registerCache and read
 * by getCache, is shared across instances.
 */
package com.Brarerio.Abdallah;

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

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call the
 * AudioCacheApi methods directly; started clients send action intents instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	
	/**
	 * Created lazily by registerCache. A ConcurrentHashMap cannot hold null values, which is why
	 * registerCache turns a null map into a removal instead of a put.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the cache file whose load is in flight, "" when none. loadCache refuses to start the
	 * same name twice, and the loader receiver only reports CANCELLED, FILE_NOT_FOUND or ERROR for
	 * this name.
	 */
	private String loadingFileName;
	/**
	 * Name of the cache file whose save is in flight, "" when none; startSaving drops a second
	 * request for this name, and saver results for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Stamped by every map status change and after each load; compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for savingFileName, so a failed or cancelled save
	 * leaves the changes counted as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Raised by one for each download started through showForegroundNotification and lowered when
	 * a tracked download finishes, is cancelled or fails; clamped at zero, and reaching zero saves
	 * if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads this service counts as its own. It is reset to null whenever it empties,
	 * so isPending and addPendingDownload treat null as the empty set.
	 */
	private Set<String> pendingDownloads;
    /**
     * Cache file the active map belongs to; set by switchToCache, used as the default name for
     * SAVE_CACHE and LOAD_CACHE and as the tag sent with each download.
     */
    String currentFileName = "";
    /**
     * Load to start once the in-flight save ends; the saver receiver starts it and clears it, and
     * loadCache clears it when it starts that name directly.
     */
    private String queuedFileName = "";
    /**
     * One in-process listener, called after the STATUS_CHANGE broadcast for each change.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Built once and reused so every progress update posts the same notification id and replaces
     * the one shown in the foreground.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to each map as its cacheListener; turns a delete result into a DELETED broadcast or
     * an error broadcast naming the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean ok) {
	        if (ok) {
		        AudioCacheService.this.broadcastDeleted(fileName, path);
	        } else {
		        AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
	        }
        }
    };
    /**
     * onCreate keeps this map unless it is null or DEFAULT.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), mapListener);
    /**
     * Attached to the active map as its statusListener. It sends through localBroadcastManager,
     * which exists only after onCreate, so the map must not report changes before then.
     */
    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus newStatus) {
	        // Stamping here is what makes hasUnsavedChanges true after any status change, so the
	        // next saveIfChanged writes the map.
	        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

	        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant name, so receivers rebuild it with
            // CacheStatus.valueOf.
            intent.putExtra("com.example.app.extra.STATUS", newStatus.name());
	        intent.putExtra("com.example.app.extra.FILE", fileName);

	        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

	        if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, newStatus);
            }
        }
    };
	/**
	 * Assigned first thing in onCreate; every broadcast sent and received here stays inside the
	 * app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Counts one more active download and puts the service in the foreground with the same id that
	 * PROGRESS updates use, so those updates replace this notification.
	 */
	private void showForegroundNotification(Notification notification) {
		this.activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Capacity passed to every new AudioCacheMap this service creates.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Empty or null names are ignored; a null map unregisters the name, so registerCache(name,
	 * null) is the removal call.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}

			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}
	/**
	 * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences;
	 * for "a.cache" the key is "notfound_a.cache". apply() writes to disk in the background.
	 */
	private static void markNotFound(Context context, String cacheFileName) {
		if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + cacheFileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Requires a non-empty name and a map, and skips a name already being saved. The map is
	 * registered first so getCache(fileName) returns it while the save runs, even after this
	 * service drops its own reference.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFileName))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCache(fileName, cache);
			intent.putExtra("com.example.app.extra.FILENAME", fileName);
			savingFileName = fileName;

			// On API 26 and above ContextCompat calls startForegroundService, otherwise
			// startService.
			ContextCompat.startForegroundService(this, intent);
		}
	}
	/**
	 * Returns null for an empty name, before any registration, or for an unregistered name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;

		if ((fileName != null) && (fileName.length() > 0)) {
			if (caches != null) {
				cache = caches.get(fileName);
			}
		}

		return cache;
	}
    /**
     * Saves the active map under currentFileName only when a change is newer than the last save;
     * with an empty currentFileName startSaving does nothing.
     */
    private void saveIfChanged() {
	    if (hasUnsavedChanges()) {
		    startSaving(this.currentFileName, this.cache);
	    }
    }
    private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
    }
	/**
	 * Example: change at 1000 ms and save at 1200 ms gives false; a further change at 1300 ms
	 * makes it true again.
	 */
	private boolean hasUnsavedChanges() {
		return (this.lastChangeTime > this.lastSaveTime);
	}
	/**
	 * Uses the "audio_cache" channel that onCreate creates on API 26+. Callers change content text
	 * and progress on the shared builder, so values set by one call stay until another call
	 * overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
			            .setOngoing(true)
                        .setShowWhen(false);

		}

		return this.notificationBuilder;
	}
	/**
	 * Cuts at the last '/', or at the last '\' only when there is no '/': "dir/sub/a.mp3" gives
	 * "a.mp3", "C:\x\a.mp3" gives "a.mp3", and null gives "".
	 */
	static String getFileNameOnly(String fileName) {
		if (fileName == null) {
			return "";
		}

		int lastSlash = fileName.lastIndexOf('/');

		if (lastSlash < 0) {
			lastSlash = fileName.lastIndexOf('\\');
		}

		if (lastSlash >= 0) {
			fileName = fileName.substring(lastSlash + 1);
		}

		return fileName;
	}
	/**
	 * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one key leave a single
	 * entry.
	 */
	private void addPendingDownload(String key) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(key);
	}
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind wraps this instance; onUnbind returns true, so later binds after
        // all clients unbind go through onRebind.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        // Order matters: localBroadcastManager is needed by broadcastListener, and the channel
        // must exist before any foreground notification on API 26+.
        super.onCreate();

	    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                        getString(R.string.audio_manager_notification_channel),
                                                                        NotificationManager.IMPORTANCE_LOW);

            // Low importance with no badge, lights or vibration; on the lock screen the
            // notification is hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

	    if ((this.cache == null) || (this.cache == AudioCacheMap.DEFAULT)) {
		    this.cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), this.mapListener);
	    }
	    // From here on, status changes of the active map reach broadcastListener and are
	    // broadcast.
	    this.cache.statusListener = this.broadcastListener;

	    // Each receiver is created and registered only when its field is null, so one instance
	    // registers each receiver at most once.
	    if (this.fileDownloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter();

		    filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.fileDownloaderReceiver = new FileDownloaderReceiver();

		    if (this.fileDownloaderReceiver != null) {
			    this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
		    }
	    }
	    if (this.saverReceiver == null) {
		    IntentFilter filter = new IntentFilter();

		    filter.addAction("com.example.app.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.saverReceiver = new AudioCacheSaverReceiver();

		    if (this.saverReceiver != null) {
			    this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);

			    // Registering the saver receiver starts with no save in flight.
			    this.savingFileName = "";
		    }
	    }
	    if (this.loaderReceiver == null) {
		    IntentFilter filter = new IntentFilter();

		    filter.addAction("com.example.app.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.loaderReceiver = new AudioCacheLoaderReceiver();

		    if (this.loaderReceiver != null) {
			    this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);

			    // Likewise no load is in flight once the loader receiver is registered.
			    this.loadingFileName = "";
		    }
	    }
	    if (this.updaterReceiver == null) {
		    IntentFilter filter = new IntentFilter();

		    filter.addAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
		    filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
		    filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    this.updaterReceiver = new AudioCacheUpdaterReceiver();

		    if (this.updaterReceiver != null) {
			    this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		    }
	    }
    }
    @Override
    public void onDestroy() {
	    // Receivers are unregistered first, so helper results arriving after this point are no
	    // longer handled.
	    if (this.fileDownloaderReceiver != null) {
		    this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);

		    this.fileDownloaderReceiver = null;
	    }
	    if (this.saverReceiver != null) {
		    this.localBroadcastManager.unregisterReceiver(this.saverReceiver);

		    this.saverReceiver = null;
		    // Clearing savingFileName here means the save below is not blocked by one still in
		    // flight.
		    this.savingFileName = "";
	    }
	    if (this.loaderReceiver != null) {
		    this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);

		    this.loaderReceiver = null;
		    this.loadingFileName = "";
	    }
	    if (this.updaterReceiver != null) {
		    this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);

		    this.updaterReceiver = null;
	    }
        // startSaving registers the map in the static registry before the field is cleared below,
        // so the save started here can still be looked up by name.
        saveIfChanged();

	    if (this.cache != null) {
		    // Detaching both listeners stops the map from calling back into this destroyed
		    // service.
		    this.cache.statusListener = null;
		    this.cache.cacheListener = null;
	    }
	    this.cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the intent action; START and SET_ITEM only start the service. START_NOT_STICKY
     * means the system does not restart the service after killing it unless new intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();

	    if (action.equals("com.example.app.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
		    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

		    // A missing or empty FILENAME extra falls back to currentFileName when that is set.
		    if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
				fileName = this.currentFileName;
		    }

		    boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

		    // With ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 700, nothing is
		    // saved; without the extra, the save always starts.
		    if ((onlyIfChanged == false) || this.hasUnsavedChanges()) {
			    saveCache(fileName);
		    }
	    } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
		    String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

			if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
				fileName = this.currentFileName;
			}

		    loadCache(fileName);
	    } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
			// nothing to do
	    } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
		    String key = intent.getStringExtra("com.example.app.extra.FROM_URI");
		    boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
		    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
		    // The PendingIntent, if any, is sent when the download finishes and AUTOPLAY is true.
		    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

		    downloadWithOptions(key, overwrite, autoplay, autoplayIntent);
	    } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
		    String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

		    deleteCachedFile(key);
	    }

        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

	/**
	 * Handles results from AudioCacheUpdater, which this service starts for downloads tagged with
	 * another cache file. SAVED sends autoplay and DOWNLOADED; CANCELLED and ERROR only release
	 * the download's count for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");

				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.example.app.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent only means no autoplay; the rest of
								// the handling continues.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only pending keys lower the count; a key not started or reported here just
					// gets the DOWNLOADED broadcast.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;

						// Example: two downloads give a count of 2; the first result leaves 1 and
						// stays in the foreground, the second reaches 0, saves if changed and
						// removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");

				if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if(pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");

				if ((key != null) && (key.length() > 0) && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name the download was started
     * for; an event touches the active map only when that name is current or the map already
     * tracks the key. The action blocks below are separate ifs, but each action matches only one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			String cacheFileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing or names another cache file.
			boolean isCurrent = ((cacheFileName != null) && cacheFileName.equals(currentFileName));

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

	            if ((key != null) && (key.length() > 0)) {
		            if (isCurrent || cache.hasItem(key)) {
			            String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

			            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

			            // Registering the key here makes its later DOWNLOADED, CANCELLED or ERROR
			            // count as this service's download.
			            addPendingDownload(key);

			            broadcastDownloading(key, path);
		            }
	            }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                	if (isCurrent || cache.hasItem(key)) {
		                String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

		                // The item is flagged as cached before the status changes, so listeners
		                // reacting to DOWNLOADED already see it cached.
		                cache.setCached(key, true);
		                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

		                boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

		                if (autoplay) {
			                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

			                if (autoplayIntent != null) {
				                try {
					                autoplayIntent.send();
				                } catch (PendingIntent.CanceledException e) {
				                }
			                }
		                }

			            // Computed before the key is removed below; reading isPending afterwards
			            // would always be false.
			            boolean found = isCurrent || isPending(key);

		                if (pendingDownloads != null) {
			                pendingDownloads.remove(key);

			                if (pendingDownloads.isEmpty()) {
				                pendingDownloads = null;
			                }
		                }

		                broadcastDownloaded(key, path);

		                if (found) {
			                activeDownloads--;

			                if (activeDownloads <= 0) {
				                activeDownloads = 0;

				                saveIfChanged();

				                stopForeground(true);
			                }
		                }
                	}

	                // A download tagged with another cache file is also handed to
	                // AudioCacheUpdater, whether or not the active map tracks the key.
	                if (!isCurrent) {
		                String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

		                if ((cacheFileName != null) && !cacheFileName.isEmpty()
		                    && (key != null) && !key.isEmpty()
		                    && (path != null) && !path.isEmpty()) {

							Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, // no URI
								getApplicationContext(),
								AudioCacheUpdater.class);

							if (intent != null) {
								// Copies every extra the downloader sent; the puts below then
								// override AUTOPLAY when needed and add the updater's own keys.
								updaterIntent.putExtras(intent.getExtras());
							}

							// Autoplay was already sent above when the current map tracks the key.
							if (cache.hasItem(key)) {
								updaterIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
							}
							updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.example.app.extra.KEY", key);
							updaterIntent.putExtra("com.example.app.extra.PATH", path);

							// Starts as a foreground service on API 26+, as startSaving does.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
	                }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                	if (isCurrent || cache.hasItem(key)) {
		                long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
		                long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
		                String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

		                // Only the last path segment is shown as the notification text.
		                path = getFileNameOnly(path);

		                // Example: 5,000 of 20,000 bytes draws a bar one quarter full; missing
		                // extras default both to 0.
		                Notification notification = getNotificationBuilder()
			                .setContentText(path)
			                .setProgress((int) totalBytes, (int) progressBytes, false)
			                .build();

		                // Same id as startForeground, so this replaces the foreground
		                // notification.
		                notificationManager.notify(R.id.audio_download_notification, notification);
	                }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                	if (isCurrent || cache.hasItem(key)) {
		                // Status is updated for any tracked key, but the count only drops for the
		                // current file or a pending key.
		                cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Was started by AudioCache service?
		                if (isCurrent || isPending(key)) {
			                if (pendingDownloads != null) {
				                pendingDownloads.remove(key);

				                if (pendingDownloads.isEmpty()) {
					                pendingDownloads = null;
				                }
			                }

			                activeDownloads--;

			                if (activeDownloads <= 0) {
				                activeDownloads = 0;

				                saveIfChanged();

				                stopForeground(true);
			                }
		                }
                	}
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

	            if ((key != null) && (key.length() > 0)) {
		            if (isCurrent || cache.hasItem(key)) {
			            cache.setStatus(key, CacheItem.CacheStatus.ERROR);

			            String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

			            // A non-empty downloader message is forwarded with the key; otherwise the
			            // generic error is sent with an empty FILE.
			            if ((errorMessage != null) && (errorMessage.length() > 0)) {
				            Intent errorIntent = new Intent();

				            errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
				            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
				            errorIntent.putExtra("com.example.app.extra.FILE", key);

				            localBroadcastManager.sendBroadcast(errorIntent);
			            } else {
				            broadcastError();
			            }

			            if (isCurrent || isPending(key)) {
				            if (pendingDownloads != null) {
					            pendingDownloads.remove(key);

					            if (pendingDownloads.isEmpty()) {
						            pendingDownloads = null;
					            }
				            }

				            activeDownloads--;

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
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE a loaded foreign map absorbs the
     * active one and its file is removed; without it, only a load of currentFileName switches to
     * the loaded map. Failures are reported only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if ((fileName != null) && (fileName.length() > 0)) {
	                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

	                if (mergeAndDelete) {
		                boolean loaded = false;

		                // Merging the current file into itself is skipped, and then nothing is
		                // broadcast.
		                if (!fileName.equals(currentFileName)) {
			                AudioCacheMap fileCache = AudioCacheService.getCache(fileName);

			                if (fileCache != null) {
				                fileCache.cacheListener = AudioCacheService.this.mapListener;
				                fileCache.statusListener = AudioCacheService.this.broadcastListener;

				                // The active map is passed to mergeFrom before the field is
				                // replaced, while it is still reachable.
				                if (fileCache != cache) {
					                if (cache != null) {
						                fileCache.mergeFrom(cache);
					                }
				                }

				                cache = fileCache;

				                // getCache(currentFileName) now returns the merged map; with an
				                // empty currentFileName registerCache ignores this.
				                AudioCacheService.registerCache(currentFileName, cache);

				                // getFileStreamPath resolves the name inside the app's private
				                // files directory; the delete runs asynchronously and its result
				                // is ignored.
				                File file = getFileStreamPath(fileName);
				                String path = file.getAbsolutePath();

				                if (file.exists()) {
					                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						                @Override
						                public final void onDeleted(boolean ok) {
							                // nothing to do
						                }
					                });

					                deleter.execute(path);
				                }

				                // The source name is flagged as not found and unregistered, so
				                // getCache(fileName) returns null afterwards.
				                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				                AudioCacheService.registerCache(fileName, null);

				                loaded = true;
			                }
		                }

	                    if (loaded) {
		                    // Stamping marks the merged map as unsaved so the next saveIfChanged
		                    // writes it.
		                    lastChangeTime = System.currentTimeMillis();

		                    broadcastLoaded(fileName);
		                }
	                } else if (fileName.equals(currentFileName)) {
		                // Passing true merges the previous active map into the registered one when
		                // both exist.
		                switchToCache(fileName, true);

		                if (fileName.equals(queuedFileName)) {
			                queuedFileName = "";
		                }

		                lastChangeTime = System.currentTimeMillis();

		                broadcastLoaded(fileName);

		                // Cleared last, after the switch and broadcast.
		                loadingFileName = "";
	                }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                // A cancel for any other name is ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                	broadcastCancelled(fileName);

                	loadingFileName = "";
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            	boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

            	// In merge mode a missing file is only flagged, with no error broadcast;
            	// markNotFound ignores a null or empty name.
            	if (mergeAndDelete) {
            		AudioCacheService.markNotFound(AudioCacheService.this, fileName);
	            } else if ((fileName != null) && fileName.equals(loadingFileName)) {
		            broadcastError();

		            loadingFileName = "";
	            }
			}

            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

	            // Merge-mode failures are not reported.
	            if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFileName)) {
		            broadcastError();

		            loadingFileName = "";
	            }
            }
        }
    }

	/**
	 * Handles AudioCacheSaver results for the name in savingFileName only. Each of SAVED,
	 * CANCELLED and ERROR clears the in-flight name and then starts any queued load; only SAVED
	 * stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

				if ((fileName != null) && fileName.equals(savingFileName)) {
					// Example: change at 1000 ms and this result at 1500 ms makes
					// hasUnsavedChanges false until the next status change.
					lastSaveTime = System.currentTimeMillis();

	                Intent savedIntent = new Intent();

	                savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
	                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.app.extra.FILENAME", fileName);

	                localBroadcastManager.sendBroadcast(savedIntent);

					savingFileName = "";

					// The queued load starts only once the in-flight save has ended, whatever its
					// outcome.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);

						queuedFileName = "";
					}
				}
			}

			if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);

						queuedFileName = "";
					}
				}
			}

			if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);

						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Saves the active map under the given name, which need not be currentFileName; the map is
	 * registered under that name.
	 */
	final void saveCache(String fileName) {
		startSaving(fileName, this.cache);
	}

	/**
	 * Replaces any earlier listener; null removes it.
	 */
	public final void setStatusListener(AudioCacheApi.StatusListener listener) {
		this.listener = listener;
	}
	/**
	 * This and the two setters below do nothing when the map is null, as after onDestroy.
	 */
	public final void setItemProgress(String key, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(key, progress);
		}
    }
	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setProgressAndStatus(key, progress, status);
		}
    }
	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(key, status);
		}
    }
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);

		this.localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * With no registered map for the name, a new empty map is registered and a load is started for
	 * it, and the old active map is dropped without merging even when merge is true. Otherwise the
	 * registered map gets this service's listeners and, if asked, merges the old one.
	 * currentFileName changes in both cases.
	 */
	final void switchToCache(String fileName, boolean merge) {
		AudioCacheMap cache = AudioCacheService.getCache(fileName);

		if (cache == null) {
			this.cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), this.mapListener);
			this.cache.statusListener = this.broadcastListener;

            AudioCacheService.registerCache(fileName, this.cache);

			loadCache(fileName);
		} else {
			cache.cacheListener = this.mapListener;
			cache.statusListener = this.broadcastListener;

			if (merge) {
				if (this.cache != null) {
					if (cache != this.cache) {
						cache.mergeFrom(this.cache);
					}
				}
			}

			this.cache = cache;
		}

		this.currentFileName = fileName;
	}
	/**
	 * Returns true when the key is already pending, when a cached file exists (status READY plus
	 * ALREADY_IN_CACHE), or after starting a download; false when there is no map, the key is
	 * empty or connectivity is unavailable. A cached flag whose file is missing falls through to a
	 * new download.
	 */
	public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before the key validation; isPending handles a null key itself.
		if (isPending(key)) {
			return true;
		}

		if ((this.cache == null) || (key == null) || (key.length() <= 0)) {
			return false;
		}

		if (!overwrite && this.cache.isCached(key)) {
			String path = this.cache.getFilePath(key);
			File file = new File(path);

			if (file.exists()) {
				this.cache.setStatus(key, CacheItem.CacheStatus.READY);

				broadcastAlreadyInCache(key, path);

				return true;
			}
		}

		if (ConnectivityChecker.isAvailable()) {
			this.cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

			File file = new File(this.cache.getDirectory());

			// The mkdirs result is ignored; it only makes sure the target directory exists before
			// the downloader writes there.
			file.mkdirs();

			String fileName = cache.createFileName(key);

			// The file name is stored on the item before TO_PATH is read from the map below.
			this.cache.setFileName(key, fileName);

			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

			intent.putExtra("com.example.app.extra.FROM_URI", key);
			intent.putExtra("com.example.app.extra.TO_PATH", this.cache.getFilePath(key));
			intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
			// This tag lets FileDownloaderReceiver tell whether the result belongs to the active
			// map.
			intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
			intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null) {
				intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			intent.putExtra("com.example.app.extra.OVERWRITE", false);

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

			unacceptableMimeTypes.add("text/html");

			// The downloader receives text/html as a MIME type to refuse.
			intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();

			// The count and foreground state are set before the downloader starts, and the key is
			// marked pending after it.
			showForegroundNotification(notification);

			startService(intent);

			addPendingDownload(key);
		} else {
			return false;
		}

		return true;
	}
	/**
	 * Returns "" when there is no map.
	 */
	public final String getCacheDirectory() {
		if (this.cache != null) {
			return this.cache.getDirectory();
		} else {
			return "";
		}
	}
	final void loadCache(String fileName) {
		// Ignores empty names and the name already loading; loadingFileName is set before the
		// loader starts so a quick duplicate request is dropped.
		if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

			intent.putExtra("com.example.app.extra.FILENAME", fileName);

			loadingFileName = fileName;

			startService(intent);

			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
    final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);

		this.localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sets the map's cached flag for the key directly.
	 */
	public final void setItemRetained(String key, boolean retained) {
		if (this.cache != null) {
			this.cache.setCached(key, retained);
		}
    }
    /**
     * FILE is "" because this error is not tied to a key.
     */
    final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILE", "");

		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.app.extra.FILE", key);

		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", key);
		intent.putExtra("com.example.app.extra.TO_PATH", path);

		this.localBroadcastManager.sendBroadcast(intent);
	}
    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
		return ((this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key));
	}
    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String key) {
		return downloadWithOptions(key, false, false, null);
	}
	/**
	 * Returns false with no map, an empty key, no connectivity or a key not flagged as cached;
	 * otherwise true, even if the path is empty and nothing is done.
	 */
	public final boolean deleteCachedFile(final String key) {
		if ((this.cache == null) || (key == null) || (key.length() <= 0) || !ConnectivityChecker.isAvailable() || !this.cache.isCached(key)) {
			return false;
		}

		final String path = this.cache.getFilePath(key);

		if ((path != null) && (path.length() > 0)) {
			File file = new File(path);

			if (file.exists()) {
				// The delete runs asynchronously; its result decides between DELETED and an error
				// message naming the path.
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public final void onDeleted(boolean ok) {
						if (ok) {
							// Uses the cache field as it is when the callback runs, which may by
							// then be a different map after a switch, or null after onDestroy.
							if (cache != null) {
								cache.setCached(key, false);
								cache.setStatus(key, CacheItem.CacheStatus.READY);
							}

							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				});

				deleter.execute(path);
			} else {
				// With the file already gone, the flags are reset at once and no broadcast is
				// sent.
				this.cache.setCached(key, false);
				this.cache.setStatus(key, CacheItem.CacheStatus.READY);
			}
		}

		return true;
	}
	/**
	 * Falls back to CacheItem.getDefault() when there is no map, so callers never receive null
	 * from this method.
	 */
	public final CacheItem getItem(String key) {
		if (this.cache != null) {
			return this.cache.getItem(key);
		}

		return CacheItem.getDefault();
    }
	/**
	 * Tracked means the map has an entry for the key; isCached below checks the map's cached flag
	 * instead.
	 */
	public final boolean isTracked(String key) {
		return this.cache != null && this.cache.hasItem(key);
    }
	public final boolean isCached(String key) {
		return this.cache != null && this.cache.isCached(key);
    }
    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String key) {
		String path = "";

		if (this.cache != null) {
			path = this.cache.getFilePath(key);
		}

        return path;
    }
	public final String getFileName(String key) {
		String fileName = "";

		if (this.cache != null) {
			fileName = this.cache.getFileName(key);
		}

		return fileName;
	}
    /**
     * Sent after a load, or after a merge-mode load that found a registered map.
     */
    final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", fileName);

		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();

		intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", fileName);

		this.localBroadcastManager.sendBroadcast(intent);
	}
}
