/*
 * Keeps one live AudioCacheMap of download items, tied to a named cache file, and serves it
 * through AudioCacheApi while other services do the slow work. FileDownloader fetches audio,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records a
 * finished download into a cache file that is no longer the live one. Those services answer with
 * local broadcasts to four inner receivers registered in onCreate. The receivers update item
 * status, the set of pending URIs and a foreground count, then send AudioCache.* broadcasts to the
 * app. Each download request raises pendingCount; when later outcomes bring it back to zero, the
 * service saves the live map if anything changed and leaves the foreground. Only one save and one
 * load are tracked at a time, through savingFilename and loadingFilename.
 */
package com.syrilio.newalbum;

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
 * Lives as both a started and a bound service, and all of its state lives in the instance fields
 * below except the static registry. Receivers and API methods touch the same fields without
 * locking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of maps by cache filename, created on first registerCache call and readable
     * by anyone through getCache. It is a ConcurrentHashMap, which rejects null keys and values,
     * so registerCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate; every broadcast helper and receiver sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional second listener for status changes, told after the local STATUS_CHANGE broadcast
     * has been sent; null means nobody else is told.
     */
    private AudioCacheApi.Callback externalListener;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaving refuses a
     * second save of the same name, and only saver results carrying this name are acted on.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none; loadFile skips a repeat
     * request for it, and the loader receiver clears it when that load ends.
     */
    String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of foreground requests not yet answered; raised by showForegroundNotification and
     * lowered by decrementPending, which never lets it go below zero.
     */
    private int pendingCount;
    /**
     * Wall-clock time of the last item status change or completed load; compared with lastSaveTime
     * by isModified.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * URIs whose download has been started or reported as running; null whenever it would be
     * empty, so every reader tests for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that backs the live map, or "" when none is selected; downloads are
     * tagged with it so results can be routed back.
     */
    String currentFilename = "";
    /**
     * Cache file to load once the running save ends, or "" for none; the saver receiver and
     * loadFile clear it when its load starts.
     */
    private String queuedFilename = "";

    /**
     * Attached to every map this service makes live; turns each delete result from a map into a
     * DELETED broadcast on success or an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction time, before onCreate runs; onCreate keeps this map unless it is null
     * or EMPTY and only then attaches statusCallback.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    
    /**
     * Attached to the live map as its status listener. Each change stamps lastUpdateTime, which
     * makes isModified true until the next SAVED result, and then broadcasts STATUS_CHANGE
     * carrying the status name and the item key.
     */
    private AudioCacheApi.Callback statusCallback = new AudioCacheApi.Callback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syrilio.newalbum.extra.STATUS", status.name());
            intent.putExtra("com.syrilio.newalbum.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Capacity argument given to every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one decrementPending call. Repeated startForeground
     * calls with the same id replace the shown notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {
        ++pendingCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not the live
     * one; its answer returns to AudioCacheUpdaterReceiver. Any null or empty argument makes it
     * return without doing anything.
     */
    private void requestAudioUpdate(String filename, String downloadedUrl, String downloadedFile, Intent downloadIntent) {
        if (filename == null || filename.isEmpty()
                || downloadedUrl == null || downloadedUrl.isEmpty()
                || downloadedFile == null || downloadedFile.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.syrilio.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first so the
        // updater can pass them back in its SAVED broadcast.
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        // Written after the copied extras, so these three values win over any same-named extras
        // from the download.
        intent.putExtra("com.syrilio.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.syrilio.newalbum.extra.KEY", downloadedUrl);
        intent.putExtra("com.syrilio.newalbum.extra.PATH", downloadedFile);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Stores the map under the name; a null map removes the entry instead, and a null or empty
     * name does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
                return;
            }
            caches.remove(filename);
        }
    }

    /**
     * Reads the flag that markNotFound sets under the key "notfound_" plus the name. An empty name
     * returns false without reading preferences; the name must not be null.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Registers the map and then starts AudioCacheSaver with only the filename, so the saver has
     * to find the map through the registry. A second request for the name already being saved is
     * dropped; for example, two SAVE_CACHE commands for "a" before its SAVED result start one
     * saver.
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra("com.syrilio.newalbum.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /**
     * Sets the not-found flag read by wasNotFound. apply writes it in the background, and nothing
     * here ever clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Folds a cache file the loader read for merging into the live state, then removes that file.
     * Returns true only when a map for the name is registered and the name is not the current
     * file.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        // The live file itself is refused, so it cannot be deleted as the result of its own merge.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap fileCache = getCache(filename);
            if (fileCache != null) {
                if (fileCache != null) {
                    fileCache.deleteCallback = deleteCallback;
                    fileCache.statusCallback = statusCallback;

                    // Merge is called on the loaded map with the live map as argument, and is
                    // skipped when both are the same object.
                    if (fileCache != cache && cache != null) {
                        fileCache.merge(cache);
                    }
                    cache = fileCache;
                    // Registered under the current name rather than the merged one, so
                    // getCache(currentFilename) yields the combined map.
                    registerCache(currentFilename, cache);
                }
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The outcome of deleting the merged file is not reported anywhere.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    deleteTask.execute(path);
                }
                // Flagged before the registry entry is dropped, so wasNotFound reports the file as
                // gone from now on.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves the live map under currentFilename only when a status changed since the last SAVED
     * result. It is called when the foreground count reaches zero and from onDestroy.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent instead of starting a download when the item is cached and its file is still on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrilio.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: an update at 2000 and a save at 1500 gives true; a SAVED result stamped at 2100
     * makes it false until the next change. Both stamps are taken on arrival, so a change made
     * while a save is in flight counts as saved once SAVED arrives.
     */
    private boolean isModified() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each use changes the same builder: downloadFile clears its text,
     * and PROGRESS sets text and progress. It posts to the "audio_cache" channel that onCreate
     * creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, which keeps the null-means-empty rule; with no set it does
     * nothing.
     */
    private void removePendingUrl(String key) {
        if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Clamping at zero absorbs extra calls. Example: going from 2 to 1 does nothing more, while
     * going from 1 to 0 starts a save if needed and removes the foreground notification.
     */
    private void decrementPending() {
        --pendingCount;
        if (pendingCount <= 0) {
            pendingCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator. Example: "/music/a.mp3" gives "a.mp3",
     * "C:\x\b.ogg" gives "b.ogg", "plain" comes back unchanged and null gives "".
     */
    static String getFileName(String fullPath) {
        String result = "";

        if (fullPath == null) {
            return result;
        }

        String fileName = fullPath;
        int index = fullPath.lastIndexOf('/');
        // Backslashes are searched only when the path has no forward slash at all.
        if (index < 0) {
            index = fullPath.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            fileName = fullPath.substring(index);
        }

        return fileName;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves it unchanged.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Saves the live map under whatever name is given, even when that name is not the current
     * file.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Lets go of the open cache file once it has been saved. The map stays registered until the
     * saver has read it; only this service stops using it.
     */
    final void closeCache(String filename) {
        // A different or null name is ignored. The released map loses both callbacks so it stops
        // broadcasting, and the shared EMPTY map takes its place so later calls never see null
        // here.
        if (filename != null && filename.equals(currentFilename)) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
            cache = AudioCacheMap.EMPTY;
            currentFilename = "";
        }
    }

    /**
     * Like the setters below, this does nothing once onDestroy has set the map to null.
     */
    public final void setItemProgress(String uri, int generalProgress) {
        if (cache != null) {
            cache.setProgress(uri, generalProgress);
        }
    }

    /**
     * Progress and status are handed to the map in one call instead of two.
     */
    public final void setItemProgressWithStatus(String uri, int generalProgress, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, generalProgress, newStatus);
        }
    }

    /**
     * Does nothing once onDestroy has set the map to null.
     */
    public final void setItemStatus(String uri, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setStatus(uri, newStatus);
        }
    }

    /**
     * Announces a finished download, with the source URI and local path, to listeners in the app.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrilio.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the named file current. If no map is registered for it, a fresh empty map is
     * registered and a load is started; the previous live map is dropped without merging, and the
     * file's contents arrive later through LOADED. If a map is registered, it gets this service's
     * callbacks, may absorb the previous live map when merge is true, and becomes live.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        // An unregistered name is treated as not yet loaded.
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;
            // Skips merging a map into itself.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set last in either branch, so the LOADED receiver recognises the file as current when
        // its load result arrives.
        currentFilename = filename;
    }

    /**
     * Returns true when the item is already pending, already on disk, or now queued, and false
     * when nothing was started. A pending URI returns at once without raising the foreground
     * count; every other path raises it first, and only a queued download keeps it raised until
     * the downloader reports back.
     */
    public final boolean downloadFile(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the count is raised, so a duplicate request needs no matching decrement.
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // forceDownload skips this check. A cached entry whose file has gone missing falls
            // through and is downloaded again.
            if (!forceDownload && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                // The item is marked READY and the raised count is returned before leaving.
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    decrementPending();
                    return true;
                }
            }

            // Offline, the item status is left as it was and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                // Creates the cache directory if needed; the result is not checked, and an
                // existing directory is fine.
                cacheDir.mkdirs();

                // The new name is stored before TO_PATH is read from the map on the following
                // lines.
                String filePath = cache.createName(fromUri);
                cache.setName(fromUri, filePath);

                // start downloading the file in the background
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syrilio.newalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.syrilio.newalbum.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.syrilio.newalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syrilio.newalbum.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. FileDownloaderReceiver
                // compares this tag with currentFilename when results arrive, deciding between the
                // live map and AudioCacheUpdater.
                intent.putExtra("com.syrilio.newalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.syrilio.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.syrilio.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is told not to overwrite and to refuse any response whose type is
                // text/html.
                intent.putExtra("com.syrilio.newalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.syrilio.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The URI becomes pending only after the downloader has been started; later calls
                // for it then return early.
                startService(intent);
                addPendingUrl(fromUri);

                result = true;
            }
        }

        // Nothing was queued: the foreground count raised above is given back.
        if (!result) {
            decrementPending();
        }
        return result;
    }

    /**
     * Returns "" once onDestroy has set the map to null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading. A
     * different name replaces loadingFilename, so only the newest load's cancel and error results
     * are acted on.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // Skips a repeat request while the same file is still loading.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.syrilio.newalbum.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A queued file that is now loading no longer needs to wait for a save.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Shared by the map's delete callback and by deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.syrilio.newalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing once onDestroy has set the map to null.
     */
    public final void setItemSaved(String uri, boolean newSaved) {
        if (cache != null) {
            cache.setSaved(uri, newSaved);
        }
    }

    /**
     * FILE is sent as "", so receivers learn that something failed but not which file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the readable message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.syrilio.newalbum.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or while no URI is pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * A plain request: the cache is checked first, and there is no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as the checks pass: a live map, a non-empty URI, a connection and a
     * cached item. Offline it returns false and changes nothing. The real outcome arrives later as
     * a DELETED or ERROR broadcast; an item whose file is already gone is reset quietly, with no
     * broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;

        if (cache != null
                && fromUri != null && fromUri.length() > 0
                && ConnectivityChecker.isConnected()
                && cache.isCached(fromUri)) {
            result = true;
            String path = cache.getPath(fromUri);
            // A cached item with an empty path still returns true, but nothing is changed.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            // Runs when the background task ends and reads the cache field at that
                            // moment, so it updates whichever map is live then.
                            if (success) {
                                cache.setSaved(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(
                                        R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

        }
        return result;
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Delegates to hasItem, while containsItem uses isCached; the two are different queries on the
     * map.
     */
    public final boolean isItemCached(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    /**
     * Returns false once onDestroy has set the map to null.
     */
    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" once onDestroy has set the map to null.
     */
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Returns "" once onDestroy has set the map to null.
     */
    public final String getItemName(String uri) {
        if (cache != null) {
            return cache.getName(uri);
        }
        return "";
    }

    /**
     * Sent when a load of the current file, or a merge-and-delete, completes.
     */
    final void broadcastLoaded(String selectedFile) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FILENAME", selectedFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a cancelled load and for a cancelled save.
     */
    final void broadcastCancelled(String selectedFile) {
        Intent intent = new Intent();
        intent.setAction("com.syrilio.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrilio.newalbum.extra.FILENAME", selectedFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands each binding client a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Prepares the notification channel, the live map and the four result receivers. Receivers are
     * registered before any command runs, so results of downloads started later are not missed.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder posts to "audio_cache", and on API 26 and later that channel must exist
        // before the first foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is the placeholder closeCache leaves behind; a real map is needed before callbacks
        // are attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached even to the map kept from construction, so status changes are broadcast from
        // the start.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syrilio.newalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syrilio.newalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syrilio.newalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syrilio.newalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syrilio.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syrilio.newalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load can be in flight in a fresh instance, so both slots start empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syrilio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syrilio.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syrilio.newalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrilio.newalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syrilio.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syrilio.newalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can reach the map after it is detached. The
     * last save is started before the map is cleared, because saveIfModified reads it; the saver
     * then finds the map through the static registry.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Needs the cache field, so it must run before the field is set to null below.
        saveIfModified();

        // Detached callbacks keep the registered map from broadcasting through a dead service;
        // after this, the API methods return their empty defaults.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Every command carries an action and the intent must not be null. START only brings the
     * service up, and SET_ITEM has no effect. SAVE_CACHE and LOAD_CACHE fall back to the current
     * file when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // START needs no work because onCreate has already prepared everything.
        if (!action.equals("com.syrilio.newalbum.AudioCache.action.START")) {

            if (action.equals("com.syrilio.newalbum.AudioCache.action.SAVE_CACHE")) {

                String filename = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                // If both names are empty, filename stays empty and startSaving ignores it.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, an unmodified map is not saved.
                boolean checkModified = intent.getBooleanExtra("com.syrilio.newalbum.extra.ONLY_IF_CHANGED", false);
                if (!checkModified || isModified()) {
                    saveCache(filename);
                }

            } else if (action.equals("com.syrilio.newalbum.AudioCache.action.LOAD_CACHE")) {

                String filename = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadFile(filename);

            } else if (action.equals("com.syrilio.newalbum.AudioCache.action.SET_ITEM")) {
                // nothing is done for this action

            } else if (action.equals("com.syrilio.newalbum.AudioCache.action.DOWNLOAD")) {

                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                boolean forceDownload = intent.getBooleanExtra("com.syrilio.newalbum.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.syrilio.newalbum.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.syrilio.newalbum.extra.AUTOPLAY_INTENT");
                downloadFile(fromUri, forceDownload, autoplay, pendingIntent);

            } else if (action.equals("com.syrilio.newalbum.AudioCache.action.DELETE")) {

                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                deleteCachedFile(fromUri);

            }

        }

        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the answer to requestAudioUpdate for downloads that belonged to a file other than
     * the live one. SAVED fires autoplay and always announces DOWNLOADED; all three actions give
     * back the foreground count only if the URI was still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A missing or empty KEY makes the broadcast be ignored.
            if ("com.syrilio.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadedUrl = intent.getStringExtra("com.syrilio.newalbum.extra.KEY");
                if (downloadedUrl != null && downloadedUrl.length() > 0) {
                    String downloadedFile = intent.getStringExtra("com.syrilio.newalbum.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syrilio.newalbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrilio.newalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled autoplay intent just means nothing starts playing.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Downloads this instance never tracked are still announced, but they leave
                    // the count alone.
                    if (isPending(downloadedUrl)) {
                        removePendingUrl(downloadedUrl);
                        broadcastDownloaded(downloadedUrl, downloadedFile);
                        decrementPending();
                    } else {
                        broadcastDownloaded(downloadedUrl, downloadedFile);
                    }
                }
            } else if ("com.syrilio.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not announced; only the pending state and the count are
                // released.
                String downloadedUrl = intent.getStringExtra("com.syrilio.newalbum.extra.KEY");
                if (downloadedUrl != null && downloadedUrl.length() > 0) {
                    if (isPending(downloadedUrl)) {
                        removePendingUrl(downloadedUrl);
                        decrementPending();
                    }
                }
            } else if ("com.syrilio.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is not announced either; only the pending state and the count
                // are released.
                String downloadedUrl = intent.getStringExtra("com.syrilio.newalbum.extra.KEY");
                if (downloadedUrl != null && downloadedUrl.length() > 0) {
                    if (isPending(downloadedUrl)) {
                        removePendingUrl(downloadedUrl);
                        decrementPending();
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader results. active is true when the download was tagged with the current
     * file; otherwise a result is applied to the live map only if the map already holds the item.
     * The separate if blocks are mutually exclusive, because each tests a different action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.syrilio.newalbum.extra.AUDIO_CACHE_FILENAME");
            // A null tag counts as not active.
            boolean active = filename != null && filename.equals(currentFilename);

            // DOWNLOADING marks the item and makes it pending, even for downloads that this
            // service did not start.
            if ("com.syrilio.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syrilio.newalbum.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Being pending from here on makes later downloadFile calls for this URI
                        // return early.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.syrilio.newalbum.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.syrilio.newalbum.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.syrilio.newalbum.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // For the live map, the item is marked saved and DOWNLOADED, and the count is given
            // back if the download was active or pending. A download tagged with another file is
            // always passed to AudioCacheUpdater, which writes it into that file. Example: tag "b"
            // while "a" is live, with the item present in "a", updates "a" here and also sends the
            // result to the updater for "b".
            if ("com.syrilio.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syrilio.newalbum.extra.TO_PATH");
                        // Marked saved before the status change, so status listeners already see
                        // the item as saved.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.syrilio.newalbum.extra.AUTOPLAY", false);
                        // A download for another cache file is autoplayed and announced once, by
                        // AudioCacheUpdaterReceiver.
                        if (autoplay && active) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrilio.newalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingUrl, which would make isPending false.
                        boolean isPending = (active || isPending(fromUri));
                        removePendingUrl(fromUri);
                        if (active) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (isPending) {
                            decrementPending();
                        }
                    }
                    // Runs whether or not the live map also had the item, so the tagged file
                    // always receives the result.
                    if (!active) {
                        String toPath = intent.getStringExtra("com.syrilio.newalbum.extra.TO_PATH");
                        requestAudioUpdate(filename, fromUri, toPath, intent);
                    }
                }
            }

            // Updates the foreground notification in place through the shared id; the title is the
            // last segment of the target path, or "" when there is none.
            if ("com.syrilio.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.syrilio.newalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.syrilio.newalbum.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.syrilio.newalbum.extra.TO_PATH");
                        // getFileName would return "" for null anyway; the check avoids the call.
                        String title = (toPath != null ? getFileName(toPath) : "");
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Both byte counts are narrowed to int for setProgress, and a missing
                        // extra counts as 0.
                        Notification notification = builder.setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED. The count is given back only for an active or pending
            // download, and nothing is broadcast.
            if ("com.syrilio.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Active downloads always give back their count, while those for other
                        // files do so only if they were tracked here.
                        if (active || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            decrementPending();
                        }
                    }
                }
            }

            // Marks the item ERROR and broadcasts the downloader's message when it has one,
            // otherwise a plain error; neither broadcast names the item.
            if ("com.syrilio.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syrilio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // This ERROR broadcast carries no FILE extra, unlike the one from
                        // broadcastErrorMessage.
                        String message = intent.getStringExtra("com.syrilio.newalbum.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.syrilio.newalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.syrilio.newalbum.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (active || isPending(fromUri)) {
                            removePendingUrl(fromUri);
                            decrementPending();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete loads go to mergeAndDelete; a LOADED for
     * the current file makes its loaded map live; cancel, error and not-found results matter only
     * for the file in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.syrilio.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String selectedFile = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                if (selectedFile != null && selectedFile.length() > 0) {
                    // If this flag is missing, the result is treated as an ordinary load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.syrilio.newalbum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(selectedFile)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(selectedFile);
                        }
                    } else if (selectedFile.equals(currentFilename)) {
                        // If the registry now holds a different map for the file, the map used
                        // while loading is merged into it, so statuses set during the load are
                        // kept.
                        selectCache(selectedFile, true);
                        if (selectedFile.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping marks the loaded state as modified, so it is saved again the
                        // next time the count reaches zero.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(selectedFile);
                        // A merge-and-delete completion does not release the loading slot.
                        loadingFilename = "";
                    } else if (selectedFile.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }

            } else if ("com.syrilio.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String selectedFile = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                // Only the load in flight is announced as cancelled; stale results are ignored.
                if (selectedFile != null && selectedFile.equals(loadingFilename)) {
                    broadcastCancelled(selectedFile);
                    loadingFilename = "";
                }

            } else if ("com.syrilio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String selectedFile = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrilio.newalbum.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged and is not reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, selectedFile);
                } else if (selectedFile != null && selectedFile.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.syrilio.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String selectedFile = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrilio.newalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored.
                if (!mergeAndDelete && selectedFile != null && selectedFile.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. Every outcome frees the save
     * slot and then starts any queued load; SAVED also stamps lastSaveTime, which makes isModified
     * false.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.syrilio.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                // Results for any other name are ignored, so an old save cannot clear the slot of
                // a newer one.
                if (filename != null && filename.equals(savingFilename)) {
                    // The stamp is taken when the broadcast arrives, not when the saver started.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.syrilio.newalbum.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.syrilio.newalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only after the slot is free; it is cleared after
                    // loadFile, which may already have cleared it.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.syrilio.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                // A cancelled save does not stamp lastSaveTime, so the map still counts as
                // modified.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.syrilio.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.syrilio.newalbum.extra.FILENAME");
                // A failed save leaves the map modified, so the next idle point or onDestroy tries
                // the save again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
