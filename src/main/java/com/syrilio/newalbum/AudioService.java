package com.syrilio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player. SKELETON: bodies to be written.
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int startPosition;

    public String getPlayAction() { return "com.syrilio.newalbum.audio.action.PLAY"; }

    public String getPauseAction() { return "com.syrilio.newalbum.audio.action.PAUSE"; }

    public String getStopAction() { return "com.syrilio.newalbum.audio.action.STOP"; }

    public String getNextAction() { return "com.syrilio.newalbum.audio.action.NEXT"; }

    public String getPrevAction() { return "com.syrilio.newalbum.audio.action.PREV"; }

    public void setPlaylist(Playlist playlist) {
    }

    public Playlist getPlaylist() { return null; }

    public void setAutoPlay(boolean autoPlay) {
    }

    public State getState() { return State.Stopped; }

    public boolean isStopped() { return true; }

    public boolean isPaused() { return false; }

    public boolean isPlaying() { return false; }

    public boolean isPrepared() { return false; }

    public boolean isStreaming() { return false; }

    public int getDuration() { return -1; }

    public int getPosition() { return -1; }

    public String getNowPlayingText() { return ""; }

    public AudioItem getCurrentItem() { return null; }

    public void seekTo(int position) {
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() { return Playlist.PlaylistRepeatMode.OFF; }

    public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) {
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() { return Playlist.PlaylistShuffleMode.SEQUENTIAL; }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
