package com.syrilio.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, PLAYLIST, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by a word of the track types array: "audio", "playlist" or "stream";
         * anything else is AUDIO.
         */
        public static Type fromWord(String word) {
            if ("playlist".equalsIgnoreCase(word)) {
                return PLAYLIST;
            }
            if ("stream".equalsIgnoreCase(word)) {
                return LIVE_STREAM;
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String description = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An asset: a uri without a scheme, a path relative to the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    public boolean isRemote() {
        return hasWebUri();
    }

    public boolean hasWebUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Both items present, with normalized uris equal ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The uri trimmed and without a trailing '/'; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * A shared item with every field empty; callers must not change it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {title, description, uri, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
