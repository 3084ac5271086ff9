/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * Results are reported as local broadcasts carrying the filename, the playlist id and the status.
 * The loaded or expanded playlist is kept in a static field, so later EXPAND and SAVE requests and
 * the static getters work on it. Every status change is written to SharedPreferences as well as a
 * field, so the static getStatus and is* queries can read it through any Context. CANCEL is caught
 * in onStartCommand on the main thread and marks the running loader or expander as cancelled;
 * onHandleIntent checks for that after each step.
 */
package com.syrilio.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syrilio.newalbum.Playlist.PlaylistExpander;
import com.syrilio.newalbum.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618313_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and thread. It is replaced by a successful load or expand or by
     * setPlaylist, and read by EXPAND, SAVE and getPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel it while
     * the worker thread replaces it.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Once CANCEL has set it, it stays true for the rest of this service instance, so later LOAD
     * and EXPAND requests report as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio618313_PlaylistManager() {
        super("Audio618313_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes readPlaylist skip the staleness check.
     */
    static Intent loadPlaylist(Context context, String filename) {
        Intent intent = new Intent(Audio618313_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio618313_PlaylistManager.class);
        intent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on stale data, a missing file, an I/O error, cancellation or a FAILED load
     * state. In the last two cases the status is left as the caller set it.
     */
    private Playlist readPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Time is taken before loading, so the load's own duration doesn't count towards
                // the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && this.loader.state != PlaylistLoader.LoadState.FAILED) {
                    long age = now - this.loader.timestamp;
                    // Example: maxAge 1000 and a timestamp 5000 ms before now give an age of 5000,
                    // so the result is STALE. A timestamp in the future gives a negative age and
                    // is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = new Playlist(this.loader, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status so callers holding only a Context can query it. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.syrilio.newalbum.Audio618313.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.syrilio.newalbum.Audio618313.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        Audio618313_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast, as does an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field must be set before broadcastError, which reads it. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio618313_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = this.getSharedPreferences("com.syrilio.newalbum.Audio618313.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds filename and playlist id only when they are non-null; the STATUS extra is always taken
     * from the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio618313_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getPlaylist() {
        return Audio618313_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio618313_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING as loading.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = Audio618313_PlaylistManager.getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING as saving.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = Audio618313_PlaylistManager.getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is starting or running is marked cancelled, but not while a save is in
        // progress. A running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.state == PlaylistLoader.LoadState.STARTING || this.loader.state == PlaylistLoader.LoadState.RUNNING)) {
            this.loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == PlaylistExpander.ExpandState.STARTING || this.expander.state == PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ((Audio618313_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is persisted before the filename is checked, so status readers see the
            // attempt even if it fails at once.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME");
            // When the extra is absent, 86400000 ms (one day) is the limit; loadPlaylist always
            // passes 0.
            long maxAge = intent.getLongExtra("com.syrilio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.readPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist came back.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The STATUS extra shows why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING left over from a FAILED load.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio618313_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist == null) return;
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(Audio618313_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers calling
            // getPlaylist see the new one.
            Audio618313_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
        }
        if ((Audio618313_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already set by a LOAD or setPlaylist; without one it ends as
            // ERROR_EXPANDING.
            Playlist source = Audio618313_PlaylistManager.currentPlaylist;
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id names a string array resource; the four arrays go to the expander in this
            // order: files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra("com.syrilio.newalbum.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.syrilio.newalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.syrilio.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.syrilio.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME");
            // Only an empty filename turns saving off here; a null filename still asks for a save,
            // which savePlaylist rejects as ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.syrilio.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expanded;
            // A CANCEL already received skips the expansion and leaves expanded null. The expander
            // check below doesn't fire because no new expander was made.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                expanded = null;
            } else if (source != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new PlaylistExpander(source.id, source.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the source, so the expanded playlist keeps the
                        // same id, name, description, category, author and cover.
                        this.expander.description = source.description;
                        this.expander.category = source.category;
                        this.expander.author = source.author;
                        this.expander.coverImage = source.coverImage;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // A cancel that arrives during expand wins over any result, and no save follows.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which holds the tracks to play.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio618313_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source as the shared playlist before the
                    // broadcast.
                    Audio618313_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the expanded broadcast and sets the status to SAVING, then
                // SAVED or ERROR_SAVING, with a broadcast of its own.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ((Audio618313_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever shared playlist is current; a null one ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio618313_PlaylistManager.currentPlaylist, intent.getStringExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ((Audio618313_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    // Cancel requests are handled here, before they would wait in the queue of onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can reach a loader or expander that the worker
        // thread is still running.
        if (intent != null && (Audio618313_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
