package com.syrilio.newalbum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast v1 server's status, parsed from its /7.html page, whose body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    /**
     * 1 while the stream is up, 0 when the source is offline.
     */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared instance that stands for no information; callers compare by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The status read from a 7.html page, or null when the page holds no such line. The song
     * title is everything after the sixth comma, commas included.
     */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
