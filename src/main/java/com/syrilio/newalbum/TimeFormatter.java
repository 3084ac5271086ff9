/*
 * Turns playback positions into text.
 */
package com.syrilio.newalbum;

/**
 * Formats milliseconds as m:ss, e.g. 65000 gives 1:05.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative values become 0:00, and leftover milliseconds are dropped, so 1999 gives 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
