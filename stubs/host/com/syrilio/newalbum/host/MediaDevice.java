/*
 * install hooks two Robolectric points. File descriptors become keys of the form fd:hash:offset,
 * and their first bytes are parsed at once. The player's info provider maps a source back to its
 * key, parses a path or URL the first time it sees it through prepare, and answers the stored
 * duration or -1. Results live in the static durations map and in ShadowMediaMetadataRetriever.
 * The known set stops a key from being read twice, and install clears that set but leaves
 * durations as they are.
 */
package com.syrilio.newalbum.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN (host, test class path) for the device's media decoder: MediaPlayer sources get the
 * duration their WAV file gives (data size / byte rate), and MediaMetadataRetriever gets the tags
 * of the file's own RIFF LIST/INFO chunk (INAM title, IART artist, IPRD album, ICRD year). Files,
 * asset descriptors and http URLs (read from their server) are understood; other sources have an
 * unknown duration and no tags.
 */
final class MediaDevice {
    /**
     * Only this many leading bytes are ever parsed. A LIST/INFO or data chunk that starts past
     * them gives no tags or duration, whereas a real decoder reads the whole file.
     */
    private static final int HEADER_BYTES = 4096;
    private static final Set<String> known = new HashSet<>();

    private MediaDevice() {
    }

    static void install() {
        known.clear();
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String key = "fd:" + fd.hashCode() + ":" + offset;
                try {
                    FileChannel channel = new FileInputStream(fd).getChannel();
                    ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES);
                    channel.read(buffer, offset);
                    describe(key, buffer.array());
                } catch (IOException e) {
                    // Not readable: no duration, no tags.
                }
                return key;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String key = key(source);
                prepare(key);
                Integer duration = durations.get(key);
                return new ShadowMediaPlayer.MediaInfo(duration != null ? duration : -1, 0);
            }
        });
    }

    private static final java.util.Map<String, Integer> durations = new java.util.HashMap<>();

    /**
     * Reads the header of a file path or http URL, once, so that its duration and tags are known
     * before the app asks.
     */
    static void prepare(String uri) {
        if (uri == null || !known.add(uri)) {
            return;
        }
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try (InputStream in = connection.getInputStream()) {
                    describe(uri, readHeader(in));
                } finally {
                    connection.disconnect();
                }
            } else if (new File(uri).isFile()) {
                try (InputStream in = new FileInputStream(uri)) {
                    describe(uri, readHeader(in));
                }
            }
        } catch (IOException e) {
            // Unreachable source: no duration, no tags.
        }
    }

    private static byte[] readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while (out.size() < HEADER_BYTES && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Registers the duration and tags a WAV header gives under the source's key.
     */
    private static void describe(String key, byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (header.length < 12 || !"RIFF".equals(text(header, 0, 4)) || !"WAVE".equals(text(header, 8, 4))) {
            return;
        }
        DataSource source = DataSource.toDataSource(key);
        int byteRate = 0;
        int pos = 12;
        while (pos + 8 <= header.length) {
            String id = text(header, pos, 4);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id) && body + 12 <= header.length) {
                byteRate = b.getInt(body + 8);
            } else if ("LIST".equals(id) && "INFO".equals(text(header, body, 4))) {
                int p = body + 4;
                while (p + 8 <= Math.min(body + size, header.length)) {
                    String tag = text(header, p, 4);
                    int length = b.getInt(p + 4);
                    String value = text(header, p + 8, Math.min(length, header.length - p - 8)).replace("\0", "");
                    int keyCode = "INAM".equals(tag) ? MediaMetadataRetriever.METADATA_KEY_TITLE
                            : "IART".equals(tag) ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : "IPRD".equals(tag) ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                            : "ICRD".equals(tag) ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                    if (keyCode != -1) {
                        ShadowMediaMetadataRetriever.addMetadata(source, keyCode, value);
                    }
                    p += 8 + length + (length & 1);
                }
            } else if ("data".equals(id)) {
                if (byteRate > 0) {
                    int duration = (int) (size * 1000L / byteRate);
                    durations.put(key, duration);
                    ShadowMediaMetadataRetriever.addMetadata(source,
                            MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                }
                return;
            }
            pos = body + size + (size & 1);
        }
    }

    private static String text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, Math.max(0, Math.min(length, bytes.length - offset)), StandardCharsets.ISO_8859_1);
    }

    private static String key(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
