package com.syrilio.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. SKELETON: bodies to be written.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, PLAYLIST, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title = "";
    public String description = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public boolean isAsset() { return false; }

    public boolean isRemote() { return false; }

    public boolean hasWebUri() { return false; }

    public static boolean isSameTrack(AudioItem a, AudioItem b) { return false; }

    public static String normalizeUri(String uri) { return uri; }

    public static AudioItem empty() { return new AudioItem(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
