package com.syrilio.newalbum;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An album's track list. SKELETON: bodies to be written.
 */
public class Playlist {
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSortOrder { AUTOMATIC }

    public enum Trigger { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String hashString;
    public String activityName;
    public String folder;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistSortOrder sortOrder = PlaylistSortOrder.AUTOMATIC;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;

    Playlist(PlaylistLoader loader, Context context, byte flags) {
    }

    static boolean isExpandable(Context context) { return false; }

    static void init() {
    }

    public boolean isSameAs(Playlist other) { return false; }

    public boolean isValidIndex(int index) { return false; }

    public AudioItem getItem(int index) { return null; }

    public int getCount() { return 0; }

    public int getCurrentIndex() { return -1; }

    public void setCurrentIndex(int index) {
    }

    public AudioItem getCurrentItem() { return null; }

    public boolean isCurrent(int index) { return false; }

    public String getTrackUri(int index) { return null; }

    public AudioItem next(Trigger trigger) { return null; }

    public AudioItem previous() { return null; }

    public void shuffle() {
    }

    public static class PlaylistExpander {
        public enum ExpandState { STARTING, RUNNING, EXPANDED, CANCELLED, FAILED }

        public String hashString;
        public String activity;
        public String description;
        public String category;
        public String author;
        public String coverImage;
        public PlaylistSortOrder sortOrder = PlaylistSortOrder.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        public ExpandState expandState;
        public volatile ExpandState state = ExpandState.STARTING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }

        public Playlist build() { return null; }

        public void cancel() {
        }

        public boolean isCancelled() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoadState { STARTING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.STARTING;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void save(Context context, String filename) throws IOException {
        }

        public boolean isCancelled() { return false; }
    }
}
