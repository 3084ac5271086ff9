package com.syrilio.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the held playlist's tracks with one
 * MediaPlayer and reports its state to the screen through local broadcasts.
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.syrilio.newalbum.audio.action.";
    private static final String EXTRA = "com.syrilio.newalbum.extra.";
    private static final String BROADCAST = "com.syrilio.newalbum.broadcast.";

    /**
     * The live instance, so the playlist manager's static calls can reach it.
     */
    private static AudioService instance;

    /**
     * Where the next track starts, in ms; used once, then 0 again.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem item;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean streaming;
    private boolean autoPlay;

    /**
     * A PLAY waiting for its playlist to be loaded: the list's id and the track index.
     */
    private String wantedId;
    private int wantedIndex = -1;

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getNextAction() { return ACTION + "NEXT"; }

    public String getPrevAction() { return ACTION + "PREV"; }

    /**
     * Hands the service a list; the track playing goes on. With autoplay set, the list's current
     * track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            if (autoPlay) {
                play(-1);
            }
        }
    }

    public Playlist getPlaylist() { return playlist; }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() { return state; }

    public boolean isStopped() { return state == State.Stopped; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    /**
     * True while the player's source is a remote URL rather than an asset or a cached copy.
     */
    public boolean isStreaming() { return streaming; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public String getNowPlayingText() { return item != null ? item.title : ""; }

    /**
     * The track in the player, which may differ from the held list's current item after a new
     * list is handed over.
     */
    public AudioItem getCurrentItem() { return item; }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        } else {
            startPosition = position;
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    /**
     * Called on the playlist manager's worker thread; the list goes to the main thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeWantedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes the list a waiting PLAY asked for and plays its track. A list without tracks is not
     * taken.
     */
    private void takeWantedPlaylist(Playlist loaded) {
        if (loaded != null && loaded.getCount() > 0 && wantedId != null && wantedId.equals(loaded.id)) {
            wantedId = null;
            setPlaylist(loaded);
            play(wantedIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Not our list: have it loaded, and play once onPlaylistLoaded hands it over.
                wantedId = id;
                wantedIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        wantedId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playItem(playlist.next(Playlist.Trigger.MANUAL));
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playItem(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the held list's track at index; -1 means the list's current track (or the first).
     * Paused on that track, it resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1 || index == playlist.getCurrentIndex()) {
            if (state == State.Paused && AudioItem.isSameTrack(item, playlist.getCurrentItem())) {
                player.start();
                setState(State.Playing);
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playItem(playlist.getItem(index));
        }
    }

    /**
     * Starts the track from the start (or startPosition); null stops the player.
     */
    private void playItem(AudioItem next) {
        if (next == null) {
            stop();
            return;
        }
        release();
        item = next;
        setState(State.Preparing);
        send(textBroadcast());
        send(broadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playItem(playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : null);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("Playback error " + what + " (" + extra + ")");
                return true;
            }
        });
        try {
            setSource(next);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * A saved cached copy first, then an asset under the playlist's folder, else the URL.
     */
    private void setSource(AudioItem track) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.getItem(track.uri).saved) {
            player.setDataSource(cache.getPath(track.uri));
        } else if (track.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + track.uri);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else {
            player.setDataSource(track.uri);
            streaming = track.isRemote();
        }
    }

    /**
     * Stops, then reports the message, which the screen shows in place of the title.
     */
    private void fail(String message) {
        release();
        setState(State.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * Stops and forgets the track: the screen's bar goes back to "no track".
     */
    private void stop() {
        release();
        item = null;
        startPosition = 0;
        setState(State.Stopped);
        send(textBroadcast());
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private Intent textBroadcast() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        return intent;
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
