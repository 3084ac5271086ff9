package com.syrilio.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An album's track list: its items, a current index into them, and the shuffle and repeat modes
 * that next() and previous() follow.
 */
public class Playlist {
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSortOrder { AUTOMATIC }

    /**
     * Why the list moves on: MANUAL is the user's next, AUTOMATIC the end of a track.
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * The application context, captured by isExpandable and the other calls that get one, for
     * the expander the manager builds with (id, name): it reads the .m3u assets with it.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String hashString;
    public String activityName;
    /**
     * The asset folder: the id's part before its last '/'; asset uris are relative to it.
     */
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
    /**
     * A permutation of the item indexes, walked by next/previous while shuffleMode is SHUFFLE.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The list a loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        keepContext(context);
        Playlist source = loader.playlist;
        if (source != null) {
            source.copyTo(this);
        }
    }

    /**
     * Whether any entry of the track types array is a playlist that expand() turns into tracks.
     */
    static boolean isExpandable(Context context) {
        keepContext(context);
        for (String type : context.getResources().getStringArray(R.array.Audio618313_track_types)) {
            if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static set-up; the class needs none beyond the context kept by isExpandable.
     */
    static void init() {
    }

    private static void keepContext(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    static String folderOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.lastIndexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    private void copyTo(Playlist target) {
        target.id = id;
        target.name = name;
        target.hashString = hashString;
        target.activityName = activityName;
        target.folder = folder;
        target.description = description;
        target.category = category;
        target.author = author;
        target.coverImage = coverImage;
        target.shuffleMode = shuffleMode;
        target.sortOrder = sortOrder;
        target.repeatMode = repeatMode;
        target.expandState = expandState;
        target.items = new ArrayList<>(items);
        target.shuffleOrder = shuffleOrder != null ? new ArrayList<>(shuffleOrder) : null;
        target.currentIndex = currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current item (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next item in the active order and returns it; null when there is none.
     * AUTOMATIC (a track ended) stays on the track with ONE_TRACK and stops after the last with
     * OFF (index unchanged); MANUAL and ALL_TRACKS wrap to the first.
     */
    public AudioItem next(Trigger trigger) {
        int count = getCount();
        if (count == 0) {
            return null;
        }
        int position = positionOf(currentIndex);
        if (position != -1 && trigger == Trigger.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK) {
            return getCurrentItem();
        }
        position++;
        if (position >= count) {
            if (trigger == Trigger.AUTOMATIC && repeatMode == PlaylistRepeatMode.OFF) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Moves back one item in the active order, wrapping at the start, and returns it.
     */
    public AudioItem previous() {
        int count = getCount();
        if (count == 0) {
            return null;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Makes a new random shuffle order.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != getCount()) {
            shuffle();
        }
        return true;
    }

    /**
     * The position of an item index in the active order; -1 for none.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a Playlist. Audio618313 makes one with its Context and adds the resource arrays'
     * entries as they are; the playlist manager makes one with the list's id and name and expands
     * the entries that are playlists (.m3u) into the tracks they list.
     */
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
        /**
         * The expand state the built list gets; when unset, the expander's own state.
         */
        public ExpandState expandState;
        public volatile ExpandState state = ExpandState.STARTING;

        private String id;
        private String name;
        private Context context;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            keepContext(context);
            this.context = context;
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            hashString = id;
        }

        /**
         * Adds one item per file, with the title, description and type of the same index ("" when
         * an array is shorter).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files == null) {
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromWord(entry(types, i))));
            }
            return this;
        }

        /**
         * As addTracks, but an entry of type "playlist" (an .m3u asset or URL) is replaced by the
         * tracks it lists. Stops between entries once cancelled; an unreadable .m3u leaves the
         * state FAILED and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Type type = AudioItem.Type.fromWord(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    addM3u(files[i], entry(descriptions, i));
                } catch (IOException e) {
                    e.printStackTrace();
                    state = ExpandState.FAILED;
                    return this;
                }
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        private void addM3u(String uri, String description) throws IOException {
            AudioItem m3u = new AudioItem(uri, "", "", AudioItem.Type.PLAYLIST);
            InputStream in;
            HttpURLConnection connection = null;
            if (m3u.hasWebUri()) {
                connection = (HttpURLConnection) new URL(uri.trim()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                Context assets = context != null ? context : appContext;
                if (assets == null) {
                    throw new IOException("no context to read " + uri);
                }
                String folder = folderOf(buildId());
                in = assets.getAssets().open("".equals(folder) ? uri : folder + "/" + uri);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUri = resolve(uri.trim(), line, connection != null);
                        if (title == null || "".equals(title)) {
                            title = trackUri.substring(trackUri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(trackUri, title, description, AudioItem.Type.AUDIO));
                        title = null;
                    }
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * An .m3u entry made absolute: a URL stays as it is, a relative entry is taken from the
         * .m3u's own folder (asset path or URL).
         */
        private static String resolve(String m3uUri, String entry, boolean remote) throws IOException {
            if (entry.contains("://") || entry.startsWith("/")) {
                return entry;
            }
            if (remote) {
                return new URL(new URL(m3uUri), entry).toString();
            }
            int slash = m3uUri.lastIndexOf('/');
            return slash != -1 ? m3uUri.substring(0, slash + 1) + entry : entry;
        }

        private String buildId() {
            return id != null ? id : hashString;
        }

        /**
         * The list, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == ExpandState.FAILED || state == ExpandState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = buildId();
            playlist.name = name;
            playlist.hashString = hashString;
            playlist.activityName = activity;
            playlist.folder = folderOf(playlist.id);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState != null ? expandState : state;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of saving, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { STARTING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.STARTING;
        /**
         * When the file was saved (System.currentTimeMillis()).
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is missing, IOException when it is not a
         * saved playlist. A state of CANCELLED set meanwhile is kept and the read result dropped.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                text = read(context, filename);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = result;
                state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                failUnlessCancelled();
                throw new IOException("not a saved playlist: " + filename, e);
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = LoadState.FAILED;
            }
        }

        private static String read(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                bytes = json.toString(2).getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoadState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("hashString", playlist.hashString);
            json.put("activityName", playlist.activityName);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("coverImage", playlist.coverImage);
            json.put("sortOrder", playlist.sortOrder.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            if (playlist.expandState != null) {
                json.put("expandState", playlist.expandState.name());
            }
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * The playlist of a saved file; a missing item list or an unknown enum name throws.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            result.id = optString(json, "id", null);
            result.name = optString(json, "name", null);
            result.hashString = optString(json, "hashString", null);
            result.activityName = optString(json, "activityName", null);
            result.folder = optString(json, "folder", folderOf(result.id));
            result.description = optString(json, "description", null);
            result.category = optString(json, "category", null);
            result.author = optString(json, "author", null);
            result.coverImage = optString(json, "coverImage", null);
            result.sortOrder = PlaylistSortOrder.valueOf(json.optString("sortOrder", PlaylistSortOrder.AUTOMATIC.name()));
            result.shuffleMode = PlaylistShuffleMode.valueOf(json.optString("shuffleMode", PlaylistShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = PlaylistRepeatMode.valueOf(json.optString("repeatMode", PlaylistRepeatMode.OFF.name()));
            String expandState = optString(json, "expandState", null);
            result.expandState = expandState != null ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (isCancelled()) {
                    return result;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"), entry.optString("description"),
                        AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.AUDIO.name())));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                result.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                result.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    result.shuffleOrder.add(order.getInt(i));
                }
            }
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        private static String optString(JSONObject json, String key, String fallback) {
            return json.isNull(key) ? fallback : json.optString(key);
        }
    }
}
