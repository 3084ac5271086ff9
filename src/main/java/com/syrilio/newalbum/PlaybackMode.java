package com.syrilio.newalbum;

/**
 * How tracks are played: streamed, or downloaded first.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
