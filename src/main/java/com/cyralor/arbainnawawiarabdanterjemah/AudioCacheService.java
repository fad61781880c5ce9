package com.cyralor.arbainnawawiarabdanterjemah;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its public item accessors forward to currentCache and return empty or false values when no map
 * is set, so callers holding the binder never see a null map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
     * events stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that currentCache stands for. It is the default target of SAVE_CACHE
     * and LOAD_CACHE when no FILENAME extra is given, and downloads tagged with it count as
     * started here.
     */
    String currentFilename = "";
    /**
     * Static, so it is shared by every instance and survives a destroyed service; it is created on
     * the first registerCache call and maps a cache file name to its in-memory map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * URLs whose end must be reported through onDownloadFinished; the set is created on first use
     * and set back to null once it is empty.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per showForegroundNotification and lowered in onDownloadFinished; the foreground
     * notification is removed when it reaches zero.
     */
    private int activeDownloads;
    /**
     * The map counts as changed when the last status change is later than the last confirmed save;
     * for example a change at 5000 ms after a save at 4000 ms makes hasChanges true.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name that an AudioCacheSaver is currently writing, or "" when none; startSaver refuses a
     * second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name that an AudioCacheLoader is currently reading, or "" when none; loadCache refuses to
     * start the same name twice while it is set.
     */
    private String loadingFilename;
    /**
     * A file name to load once the running save ends with any outcome; it is cleared when that
     * load starts.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives per-item file deletion results from the map and turns them into DELETED broadcasts
     * or keyed error broadcasts.
     */
    private AudioCacheMap.CacheDeleteCallback deleteListener = new AudioCacheMap.CacheDeleteCallback() {
            @Override
            public final void onCacheDeleted(final String key, final String path, boolean deleted) {
                if (deleted)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            } // onCacheDeleted
        }; // deleteListener
    /**
     * Created at field initialisation so the accessors have a map even before onCreate; onCreate
     * replaces it only when it is null or the NULL_CACHE placeholder.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private AudioCacheListener statusListener;
    /**
     * Each status change stamps lastChangeTime, which is what makes hasChanges report unsaved
     * work, and is broadcast as STATUS_CHANGE with the enum name and key before being passed on to
     * the optional statusListener.
     */
    private AudioCacheListener statusChangeListener = new AudioCacheListener() {
            @Override
            public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.STATUS", status.name());
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                if (statusListener != null)
                    statusListener.onStatusChanged(key, status);
            }
        }; // statusChangeListener

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive a ServiceBinder wrapping this instance and call its methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the "audio_cache" id must match the one
        // passed to the builder in buildNotification, and the channel is low importance, hidden on
        // the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                                                               getString(R.string.audio_manager_notification_channel),
                                                               NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        } // if
        // An existing real map is kept, so a recreated service instance does not drop entries that
        // are already present.
        if (currentCache == null || currentCache == AudioCacheMap.NULL_CACHE)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Without this listener, status changes would not move lastChangeTime and saveIfChanged
        // would never write the map.
        currentCache.statusListener = statusChangeListener;
        // Each of the four receivers is registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            // One receiver covers all five downloader events: downloading, progress, downloaded,
            // cancelled and error.
            IntentFilter filter = new IntentFilter("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        } // if
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" means no save counts as running, so the first startSaver call
                // for any name is accepted.
                savingFilename = "";
            } // if
        } // if
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from "" lets the first loadCache call for any name go ahead.
                loadingFilename = "";
            }
        } // if
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        } // if
    } // void onCreate()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.SAVE_CACHE")) {

            // Falls back to currentFilename when the extra is missing or empty; if both are empty,
            // startSaver ignores the call.
            String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last confirmed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges())
                save(filename);

        } else if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // The result arrives later through AudioCacheLoaderReceiver; the call is ignored when
            // the name is empty or already being loaded.
            loadCache(filename);

        } else if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the cache key for the item.
            final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
            deleteItem(key);
        } // else if

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    } // int onStartCommand(Intent intent, int flags, int startId)

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // void onLowMemory()

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast can reach this instance while it is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        } // if
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        } // if
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if
        // The save runs in AudioCacheSaver, started as its own foreground service, so it can
        // continue after this service is gone.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay reachable through the static registry, so its listeners are cleared
            // to stop it calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        } // if
        currentCache = null;
        super.onDestroy();
    } // void onDestroy()

    /**
     * Makes filename's map current. A registered map is reused, rewired to this service's
     * listeners and, when merge is true, given the entries of the previous map. An unknown name
     * gets a new empty map that is registered and then filled through the loader. currentFilename
     * is updated in both cases.
     */
    void switchCache(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            // Registering before the load request makes the new empty map reachable through
            // getCache(filename) while the loader runs.
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusChangeListener;
            // The identity check stops a map from being merged into itself when the same file is
            // switched to again.
            if (merge && currentCache != null && newCache != currentCache)
                newCache.merge(currentCache);
            currentCache = newCache;
        } // else if

        currentFilename = filename;
    } // void switchCache(final String filename, final boolean merge)

    /**
     * Folds another cache file's registered map into the current state. The loaded map takes the
     * current map's entries, becomes currentCache, is registered under currentFilename, and the
     * other file is deleted from disk, flagged as not found and dropped from the registry. Returns
     * true only when filename is non-empty, differs from currentFilename and has a registered map.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                loadedCache.deleteCallback = deleteListener;
                loadedCache.statusListener = statusChangeListener;
                if (loadedCache != currentCache && currentCache != null)
                    loadedCache.merge(currentCache);
                currentCache = loadedCache;
                // Registered under currentFilename rather than filename, because the merged map
                // now stands for the current file.
                registerCache(currentFilename, currentCache);

                // Delete the merged cache file:
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask; only failure is reported, as an error
                    // keyed by the file path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onFileDeleted(final boolean deleted) {
                                if (!deleted)
                                    broadcastErrorFor(path, getString(R.string.unable_to_delete_file, path));
                            } // onFileDeleted
                        }).execute(new String[] {path});
                } // if
                // Writes "notfound_" plus the name as true, so the deleted file is flagged in
                // preferences.
                markNotFound(this, filename);
                // After removal getCache(filename) returns null, so a later switchCache to that
                // name would create and load a fresh map.
                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                    cacheRegistry.remove(filename);
                return true;
            } // if
        } // if
        return false;
    } // boolean mergeAndDelete(final String filename)

    /**
     * Does nothing for a null or empty name; apply() writes the flag to the private
     * "AudioCacheService" preferences asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                } // if
            } // if
        } // if
    } // static void markNotFound(final Context context, final String filename)

    /**
     * Saves the current map under the given name, subject to startSaver's checks on empty names, a
     * null map and a save of the same name already running.
     */
    void save(final String filename) {
        startSaver(filename, currentCache);
    } // void save(final String filename)

    /**
     * loadingFilename is set before the loader starts, so a repeated request for the same name is
     * ignored until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears it; a matching
     * queued name is cleared because it is now loading.
     */
    void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            // Load the cache file through AudioCacheLoader:
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        } // if
    } // void loadCache(final String filename)

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started; returns false when there is no map, the URL is empty or no connection
     * is available. Every path after the notification either calls onDownloadFinished at once or
     * leaves the URL pending so a receiver calls it later.
     */
    public final boolean download(final String url,
                                  final boolean overwrite,
                                  final boolean autoplay, final PendingIntent autoplayIntent) {
        // Returning before the notification step keeps a repeated request from raising
        // activeDownloads a second time.
        if (isPending(url))
            return true;

        // The shared builder is reused; the empty content text clears the file name left by an
        // earlier progress update.
        final Notification notification = buildNotification().setContentText("").build();
        // Raises activeDownloads; this must be balanced by exactly one onDownloadFinished for this
        // request.
        showForegroundNotification(notification);

        if (currentCache != null &&
            url != null && url.length() > 0) {
            // The map alone is not trusted: the cached shortcut is taken only if the file is also
            // on disk, otherwise the item is downloaded again.
            if (!overwrite && currentCache.isCached(url)) {
                final String toPath = currentCache.getItemPath(url);
                final File file = new File(toPath);
                if (file.exists()) {
                    // No download is needed, so the item is marked READY and the count raised
                    // above is released immediately.
                    currentCache.setItemStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, toPath);
                    onDownloadFinished();
                    return true;
                } // if
            } // if

            // When offline, the code skips to the end, releases the count and returns false
            // without changing the item.
            if (ConnectivityChecker.isAvailable()) {
                currentCache.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                final File cachedir = new File(currentCache.getCacheDirectory());
                // Creates the cache directory and any missing parents; the call simply returns
                // false when they already exist.
                cachedir.mkdirs();
                // The new file name is stored on the item before getItemPath is read, so TO_PATH
                // points at that name.
                final String filename = currentCache.createItemFilename(url);
                currentCache.setItemFilename(url, filename);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI", url);
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH", currentCache.getItemPath(url));
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY", autoplay);
                // Tagging the request with currentFilename lets FileDownloaderReceiver treat its
                // broadcasts as started here while that file is still current.
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file shortcut above is taken.
                intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The URL stays pending until FileDownloaderReceiver or AudioCacheUpdaterReceiver
                // removes it and calls onDownloadFinished.
                addPending(url);
                return true;
            } // if
        } // if

        onDownloadFinished();
        return false;
    } // boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(final String url) {
        return download(url, false, false, null);
    } // boolean enqueueDownload(final String url)

    /**
     * Returns true when the key is cached in the current map and a connection is available, even
     * if the file is already gone; the file itself is deleted asynchronously. After deletion, or
     * when the file is already missing, the item ends unpinned with status READY.
     */
    public final boolean deleteItem(final String key) {

        if (currentCache != null &&
            key != null && key.length() > 0 &&
            ConnectivityChecker.isAvailable() &&
            currentCache.isCached(key)) {
            final String fileToDelete = currentCache.getItemPath(key);
            if (fileToDelete != null && fileToDelete.length() > 0) {
                final File file = new File(fileToDelete);
                if (file.exists()) {
                    // The callback runs when the task finishes; on success it updates the item and
                    // then broadcasts DELETED with the key and path, and on failure it broadcasts
                    // a keyed error.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onFileDeleted(final boolean deleted) {
                                if (deleted) {
                                    // Update cache item:
                                    currentCache.setItemPinned(key, false);
                                    currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
                                    // Broadcast delete message:
                                    broadcastDeleted(key, fileToDelete);
                                } else {
                                    // Unable to delete file. Broadcast error:
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fileToDelete));
                                } // else if
                            } // onFileDeleted
                        }).execute(new String[] {fileToDelete});
                } else {
                    // File doesn't exist on filesystem.
                    // Update cache item:
                    currentCache.setItemPinned(key, false);
                    currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
                }
            } // if
            return true;
        } // if

        return false;
    } // boolean deleteItem(final String key)

    public final void setItemSize(final String key, final int size) {
        if (currentCache != null)
            currentCache.setItemSize(key, size);
    } // void setItemSize(final String key, final int size)

    public final void setItemStatusAndSize(final String key, final int size,
                                           final CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setItemStatusAndSize(key, size, status);
    } // void setItemStatusAndSize(final String key, final int size, final CacheItem.CacheStatus status)

    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (currentCache != null)
            currentCache.setItemStatus(key, status);
    } // void setItemStatus(final String key, final CacheItem.CacheStatus status)

    public final void setItemPinned(final String key, final boolean pinned) {
        if (currentCache != null)
            currentCache.setItemPinned(key, pinned);
    } // void setItemPinned(final String key, final boolean pinned)

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers can use the
     * result directly.
     */
    public final CacheItem getItem(final String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    } // CacheItem getItem(final String key)

    public final boolean containsItem(final String key) {
        if (currentCache != null)
            return currentCache.containsItem(key);
        else
            return false;
    } // boolean containsItem(final String key)

    public final boolean isCached(final String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        else
            return false;
    } // boolean isCached(final String key)

    /**
     * Returns "" when there is no map, matching the other string accessors below.
     */
    public final String getItemPath(final String key) {
        if (currentCache != null)
            return currentCache.getItemPath(key);
        else
            return "";
    } // String getItemPath(final String key)

    public final String getItemFilename(final String key) {
        if (currentCache != null)
            return currentCache.getItemFilename(key);
        else
            return "";
    } // String getItemFilename(final String key)

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        else
            return "";
    } // final String getCacheDirectory()

    /**
     * Ignores null or empty names; a null map removes the entry, so registerCache(name, null)
     * unregisters it.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry != null) {
            if (cache != null)
                cacheRegistry.put(filename, cache);
            else
                cacheRegistry.remove(filename);
        } // if
    } // static void registerCache(final String filename, final AudioCacheMap cache)

    /**
     * Returns null for an empty key, an unknown key, or before any map has been registered.
     */
    public static AudioCacheMap getCache(final String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(key);

        return null;
    }

    /**
     * Saves currentCache under currentFilename only when hasChanges reports unsaved status
     * changes.
     */
    private void saveIfChanged() {
        // Save to disk, if changed:
        if (hasChanges()) {
            startSaver(currentFilename, currentCache);
        } // if
    } // void saveIfChanged()

    /**
     * Both times start at 0, so nothing counts as changed until the first status change; SAVED
     * from the saver raises lastSaveTime and clears the state.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so download and progress updates change only the content text
     * and progress bar; the "audio_cache" channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        return notificationBuilder;
    } // NotificationCompat.Builder buildNotification()

    private void addPending(final String url) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(url);
    } // void addPending(final String url)

    private void removePending(final String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            // Setting the field to null when the set is empty makes isPending return false without
            // a lookup.
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        } // if
    } // void removePending(final String url)

    /**
     * Sends DOWNLOADED with the source key in FROM_URI and the local file in TO_PATH.
     */
    void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI", key);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded(final String key, final String path)

    /**
     * Sent when download found the item cached with its file present, in the same key and path
     * format as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI", key);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastAlreadyInCache(final String key, final String path)

    /**
     * Sent after a cached file has been deleted, from both deleteItem and the map's delete
     * callback.
     */
    void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI", key);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDeleted(final String key, final String path)

    /**
     * Announces that filename's cache is now loaded into memory.
     */
    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // void broadcastLoaded(final String filename)

    /**
     * A generic error with an empty FILE extra and no message, used when no key or text is
     * available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    } // void broadcastError()

    /**
     * A keyed error: the key goes in FILE and the readable text in ERROR_MESSAGE.
     */
    void broadcastErrorFor(final String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    } // void broadcastErrorFor(final String key, final String errorMessage)

    /**
     * Reports a cancelled load or save for filename.
     */
    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // void broadcastCancelled(final String filename)

    /**
     * Each call counts one more active download; repeated startForeground calls with the same id
     * replace the notification instead of adding another.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    } // void showForegroundNotification()

    /**
     * The count is clamped at zero so surplus calls cannot push it negative. For example, at 2 the
     * call leaves 1 and stays in the foreground; at 1 it reaches 0, saves if changed and removes
     * the notification with stopForeground(true).
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // No downloads in progress - save if changed:
            saveIfChanged();
            stopForeground(true);
        } // if
    } // void onDownloadFinished()

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'. For
     * example "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a name without separators is
     * returned unchanged, and null gives "".
     */
    private static String getFileName(final String filename) {
        if (filename == null)
            return "";
        int index = filename.lastIndexOf('/');
        if (index < 0)
            index = filename.lastIndexOf('\\');
        if (index >= 0) {
            index++;
            return filename.substring(index);
        } // if
        return filename;
    } // static String getFileName(final String filename)

    /**
     * True only for a non-null URL that is in the pending set.
     */
    final boolean isPending(final String url) {
        return pendingUrls != null &&
            url != null &&
            pendingUrls.contains(url);
    } // boolean isPending(final String url)

    /**
     * Registers the map under filename before starting the saver, so getCache(filename) returns
     * it, and records savingFilename so a second save of that name is refused until the saver
     * reports back. ContextCompat uses startForegroundService on API 26 and later and startService
     * before that.
     */
    private final void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
            cache != null &&
            !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        } // if
    } // void startSaver(final String filename, final AudioCacheMap cache)

    /**
     * Hands a download finished for another cache file to AudioCacheUpdater with action
     * SET_DOWNLOADED, and does nothing if the file name, key or path is empty.
     */
    private final void enqueueUpdate(final String downloaderFilename,
                                     final String key,
                                     final String path,
                                     final Intent intent) {
        if (downloaderFilename != null && !downloaderFilename.isEmpty() &&
            key != null && !key.isEmpty() &&
            path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, into the
            // request; the three extras set next override any keys with the same names.
            if (intent != null)
                updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUDIO_CACHE_FILENAME", downloaderFilename);
            updateIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.KEY", key);
            updateIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
        } // if
    } // void enqueueUpdate(final String downloaderFilename, final String key, final String path, final Intent intent)

    /**
     * Handles AudioCacheUpdater results. SAVED may fire the autoplay intent and always broadcasts
     * DOWNLOADED; every outcome ends the download here only if its key is pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means no autoplay happens, so the
                                // exception is swallowed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            } // catch
                        } // if
                    } // if

                    // Broadcast the download; finish it if it was pending here:
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    } // else if
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.KEY");
                // Only finish the download if it was pending here:
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.KEY");
                // Only finish the download if it was pending here:
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                } // if

            } // else if
        } // void onReceive(final Context context, final Intent intent)
    } // class AudioCacheUpdaterReceiver extends BroadcastReceiver

    /**
     * Handles AudioCacheLoader results. Normal loads are accepted only for currentFilename, and
     * loads with MERGE_AND_DELETE set are folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file's registered map absorbs the current
                    // one and the file is deleted; LOADED is broadcast only when mergeAndDelete
                    // returns true.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } // if
                    } else if (filename.equals(currentFilename)) {
                        // Merging the in-memory map into the loaded one keeps entries added while
                        // the load ran; lastChangeTime is then stamped so the next saveIfChanged
                        // writes the combined result.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } // if else
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                // Only a cancellation of the file being loaded is broadcast and clears
                // loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge-and-delete load is only flagged in preferences;
                // for the file being loaded it becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                } // if else

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not broadcast; others count only for the
                // file being loaded.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                } // if

            } // else if
        } // void onReceive(final Context context, final Intent intent)
    } // class AudioCacheLoaderReceiver extends BroadcastReceiver

    /**
     * Handles AudioCacheSaver results for the file being saved. Each outcome clears savingFilename
     * and then starts any queued load, but only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so hasChanges stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Load queued filename:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // if
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Load queued filename:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // if
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Continue loading queued filename:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // if
                } // if

            } // else if
        } // void onReceive(final Context context, final Intent intent)
    } // class AudioCacheSaverReceiver extends BroadcastReceiver

    /**
     * Handles FileDownloader events. A download counts as locallyInitiated when its
     * AUDIO_CACHE_FILENAME tag equals currentFilename; other downloads are handled only if their
     * key is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such downloads rely on the containsItem check.
            final boolean locallyInitiated = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
                if (key != null && key.length() > 0 && (locallyInitiated || currentCache.containsItem(key))) {
                    final String toPath = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH");
                    currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the key pending here means the later DOWNLOADED, CANCELLED or ERROR
                    // event for it is finished in this service.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Update status, if locally initiated or already in the current cache:
                    if (locallyInitiated || currentCache.containsItem(key)) {
                        final String toPath = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH");
                        // A completed download is pinned and marked DOWNLOADED before any autoplay
                        // intent is fired.
                        currentCache.setItemPinned(key, true);
                        currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                } // catch
                            } // if
                        } // if

                        // Computed before removePending, because removal would make isPending
                        // false and the finish below would be skipped.
                        final boolean done = locallyInitiated || isPending(key);
                        // Remove the download from the pending list, so that onDownloadFinished() knows when to stop foreground:
                        removePending(key);
                        broadcastDownloaded(key, toPath);
                        if (done)
                            onDownloadFinished();
                    } // if

                    // A download tagged for another cache file is also passed to AudioCacheUpdater
                    // with that file name, even when the key is in the current map as well.
                    if (!locallyInitiated) {
                        final String toPath = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH");
                        // Let AudioCacheUpdater record the download in its own cache:
                        enqueueUpdate(audioCacheFilename, key, toPath, intent);
                    } // if
                } // if
            } else if ("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (locallyInitiated || currentCache.containsItem(key))) {
                    // Missing byte counts default to 0; for example 512 of 2048 bytes shows a bar
                    // one quarter full.
                    final long progress = intent.getLongExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.PROGRESS_BYTES", 0);
                    final long totalSize = intent.getLongExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.TO_PATH");
                    // Only the last path segment is shown as the notification text.
                    final String filename = (toPath != null) ? getFileName(toPath) : "";
                    final Notification notification = buildNotification()
                        .setContentText(filename)
                        .setProgress((int)totalSize, (int)progress, false)
                        .build();
                    // Posting with the same id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (locallyInitiated || currentCache.containsItem(key))) {
                    // The item is marked CANCELLED whenever it is handled here, but
                    // activeDownloads is lowered only for downloads started or pending in this
                    // service.
                    currentCache.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // Only finish the download if it was initiated or pending here:
                    if (locallyInitiated || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    } // if
                } // if

            } else if ("com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (locallyInitiated || currentCache.containsItem(key))) {
                    currentCache.setItemStatus(key, CacheItem.CacheStatus.ERROR);

                    // A non-empty downloader message is sent in the FILE extra of the ERROR
                    // broadcast; otherwise broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyralor.arbainnawawiarabdanterjemah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyralor.arbainnawawiarabdanterjemah.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    } // else if

                    // Only finish the download if it was initiated or pending here:
                    if (locallyInitiated || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    } // if
                } // if

            } // else if
        } // void onReceive(final Context context, final Intent intent)
    } // class FileDownloaderReceiver extends BroadcastReceiver
} // class AudioCacheService extends Service implements AudioCacheControl
