/*
 * Covers Playlist and Audio618313_PlaylistManager, which loads, expands and saves it. The tests
 * check the first launch expanding the shipped album into a JSON file, later launches reading that
 * file, refresh, modes and list position kept across starts, the status reported for each load
 * outcome, the JSON round trip, next and previous under repeat and shuffle, and M3U expansion over
 * HTTP. Screen tests go through Host and read titles from the RecyclerView adapter; the rest call
 * the manager, loader, expander and playlist directly on the test thread.
 */
package com.syrilio.newalbum;

import static com.syrilio.newalbum.Playlist.PlaylistRepeatMode.ALL_TRACKS;
import static com.syrilio.newalbum.Playlist.PlaylistRepeatMode.ONE_TRACK;
import static com.syrilio.newalbum.Playlist.Trigger.AUTOMATIC;
import static com.syrilio.newalbum.Playlist.Trigger.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.syrilio.newalbum.Playlist.PlaylistExpander;
import com.syrilio.newalbum.Playlist.PlaylistLoader;
import com.syrilio.newalbum.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for manager actions; its extras use the shorter PlaylistManager prefix.
     */
    private static final String PREFIX = "com.syrilio.newalbum.Audio618313.PlaylistManager.action.";
    private static final String FILE = "Audio618313_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Tracks with the given URIs and no titles, descriptions or types.
     */
    private static Playlist list(String... uris) {
        return new PlaylistExpander("Audio618313/test", "test").addTracks(uris, null, null, null).build();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            result.add(item.uri);
        }
        return result;
    }

    /**
     * Each call creates a separate manager, so a cancel sent to one leaves the other alone.
     */
    private Audio618313_PlaylistManager manager() {
        return Robolectric.buildService(Audio618313_PlaylistManager.class).create().get();
    }

    private Intent load(Long maxAge) {
        Intent intent = new Intent(PREFIX + "LOAD").putExtra("com.syrilio.newalbum.PlaylistManager.extra.FILENAME", FILE);
        // With null the max-age extra is left out; below, a 25-hour-old file reports STALE that
        // way and FRESH with 0.
        return maxAge == null ? intent : intent.putExtra("com.syrilio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private PlaylistStatus status() {
        return Audio618313_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private File file() {
        return new File(context.getFilesDir(), FILE);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> titles(Host host) {
        // Titles in adapter order, read from the screen's recycler.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) host.activity().findViewById(R.id.recycler)).getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            result.add(((AudioItem) adapter.getItem(i)).title);
        }
        return result;
    }

    @Test
    public void firstLaunchExpandsAndSavesAndTheNextLoadsTheFile() throws Exception {
        Host host = Host.start();
        assertEquals(Arrays.asList("First Light", "Second Wind", "Third Stone", "Fourth Wall"), titles(host));
        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject json = new JSONObject(saved());
        // The timestamp is in milliseconds and must fall within the last minute.
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
        JSONObject third = json.getJSONArray("items").getJSONObject(2);
        assertEquals("track3.wav", third.getString("uri"));
        assertEquals("A playlist holding the rest of the album.", third.getString("description"));
        assertEquals("AUDIO", third.getString("type"));
        host.close();
        // Edits the saved file between launches; the edited title on the second launch shows the
        // file was read rather than expanded again.
        write(file(), saved().replace("Second Wind", "Edited Wind"));
        host = Host.start();
        assertEquals("Edited Wind", titles(host).get(1));
        assertEquals(PlaylistStatus.SAVED, status());
        host.close();
    }

    @Test
    public void refreshExpandsTheShippedAlbumAgain() throws Exception {
        // A one-track list is saved first so the launch loads it; refresh replaces it with the
        // four shipped tracks and rewrites the file.
        new PlaylistLoader(list("x.wav")).save(context, FILE);
        Host host = Host.start();
        assertEquals(1, titles(host).size());
        host.run("option refresh");
        assertEquals(4, titles(host).size());
        assertTrue(saved().contains("Fourth Wall"));
        host.close();
    }

    @Test
    public void modesAndListPositionComeBackAtTheNextStart() throws Exception {
        Host host = Host.start();
        host.run("click indicator_shuffle");
        host.run("option repeat_mode_single");
        RecyclerView recycler = host.activity().findViewById(R.id.recycler);
        recycler.scrollToPosition(3);
        // Lets the scroll and the saved settings settle before the host is closed.
        host.settle(500);
        host.close();
        host = Host.start();
        assertTrue(host.show().contains("menu: Shuffle=On Repeat=Single track"));
        recycler = host.activity().findViewById(R.id.recycler);
        // After the scroll to row 3 and a restart, the restored first visible row is 1.
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition());
        host.close();
    }

    @Test
    public void loadReportsMissingCorruptStaleAndCancelled() throws Exception {
        // Made first: creating a service runs the main looper, where a leftover screen could act.
        Audio618313_PlaylistManager manager = manager();
        Audio618313_PlaylistManager cancelled = manager();
        new PlaylistLoader(list("a.wav")).save(context, FILE);
        File file = file();
        JSONObject json = new JSONObject(saved());
        // Backdates the file by 25 hours.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(file, json.toString());
        manager.onHandleIntent(load(null));
        assertEquals(PlaylistStatus.STALE, status());
        manager.onHandleIntent(load(0L));
        assertEquals(PlaylistStatus.FRESH, status());

        // CANCEL sent to this instance makes its next load report CANCELLED_LOADING.
        cancelled.onStartCommand(new Intent(PREFIX + "CANCEL"), 0, 1);
        cancelled.onHandleIntent(load(0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        PlaylistLoader loader = new PlaylistLoader();
        loader.state = PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, FILE);
        // A loader that is already cancelled stays CANCELLED through load.
        assertEquals(PlaylistLoader.LoadState.CANCELLED, loader.state);

        // Truncated JSON gives ERROR_LOADING; a deleted file gives NOT_FOUND.
        write(file, "{\"timestamp\": 1, \"items\": [");
        manager.onHandleIntent(load(0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertTrue(file.delete());
        manager.onHandleIntent(load(0L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    private static void write(File file, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void savedFileKeepsModesOrderAndItems() throws Exception {
        Playlist playlist = list("a.wav", "b.wav", "c.wav");
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        playlist.repeatMode = ONE_TRACK;
        // Shuffled order and current index 1 must survive the save and load unchanged.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.items.get(2).artist = "Band";
        playlist.items.get(2).type = AudioItem.Type.LIVE_STREAM;
        new PlaylistLoader(playlist).save(context, FILE);
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, FILE);
        Playlist loaded = new Playlist(loader, context);
        assertEquals(PlaylistLoader.LoadState.LOADED, loader.state);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(ONE_TRACK, loaded.repeatMode);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.items, loaded.items);
        // The loaded folder is Audio618313, the first segment of the id.
        assertEquals("Audio618313", loaded.folder);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", "b", "c");
        // On a fresh list the first automatic step gives the first item.
        assertEquals("a", p.next(AUTOMATIC).uri);
        p.setCurrentIndex(2);
        // Repeat off at the last item: the automatic step gives null and the index stays 2.
        assertNull(p.next(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // A manual step wraps to a, and previous from a wraps back to c.
        assertEquals("a", p.next(MANUAL).uri);
        assertEquals("c", p.previous().uri);
        p.repeatMode = ONE_TRACK;
        // One-track repeat replays c on an automatic step, but a manual step still moves on.
        assertEquals("c", p.next(AUTOMATIC).uri);
        assertEquals("a", p.next(MANUAL).uri);
        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(2);
        // All-tracks repeat wraps from the last item to the first.
        assertEquals("a", p.next(AUTOMATIC).uri);
    }

    @Test
    public void shuffleWalksTheShuffleOrder() {
        Playlist p = list("0", "1", "2", "3", "4", "5");
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.repeatMode = ALL_TRACKS;
        List<Integer> walked = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The URIs are digits, so each one parses back to its index; seven steps over six
            // items cross the wrap once.
            walked.add(Integer.valueOf(p.next(AUTOMATIC).uri));
        }
        List<Integer> order = p.shuffleOrder;
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // The order is a permutation of 0 to 5, the first six steps follow it, and the seventh
        // wraps to its first entry.
        assertEquals(order, walked.subList(0, 6));
        assertEquals(order.get(0), walked.get(6));
        // Previous from the first shuffled item goes back to the last.
        assertEquals(order.get(5), Integer.valueOf(p.previous().uri));
        p.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        p.setCurrentIndex(order.get(5));
        // With repeat off, the last item in the shuffle order has no next.
        assertNull(p.next(AUTOMATIC));
    }

    @Test
    public void expandReadsRemoteM3uAndStopsWhenCancelledOrUnreadable() throws Exception {
        final PlaylistExpander[] expander = new PlaylistExpander[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/", exchange -> {
            // A header, a blank line, a comment, a relative entry, then an entry titled by EXTINF
            // with an absolute URL.
            byte[] body = "#EXTM3U\n\n# note\nx.mp3\n#EXTINF:5,Why\nhttp://h/y.mp3\n".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("cancel.m3u")) {
                // The cancel comes from the server thread during the request, so the expander sees
                // it mid-expansion.
                expander[0].cancel();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            String[] types = {"playlist", "stream"};
            expander[0] = new PlaylistExpander("Audio618313/x", "x");
            // Only the source typed "playlist" is expanded; "stream" stays one live item, and
            // tracks from a source take that source's description, D.
            Playlist p = expander[0].expand(new String[] {base + "a.m3u", "http://h/live"}, null, new String[] {"D"}, types).build();
            // The relative entry resolves against the M3U URL; without EXTINF the title is the
            // file name.
            assertEquals(Arrays.asList(base + "x.mp3", "http://h/y.mp3", "http://h/live"), uris(p));
            assertEquals("x.mp3", p.getItem(0).title);
            assertEquals("Why", p.getItem(1).title);
            assertEquals("D", p.getItem(1).description);
            assertTrue(p.getItem(2).type.isLiveStream());

            expander[0] = new PlaylistExpander("Audio618313/x", "x");
            // Cancelled during the first source, build gives null and the state is CANCELLED
            // rather than FAILED, although the second source is missing.
            assertNull(expander[0].expand(new String[] {base + "cancel.m3u", "missing.m3u"}, null, null, new String[] {"playlist", "playlist"}).build());
            assertEquals(PlaylistExpander.ExpandState.CANCELLED, expander[0].state);

            expander[0] = new PlaylistExpander("Audio618313/x", "x");
            // An unreadable source gives null and FAILED.
            assertNull(expander[0].expand(new String[] {"missing.m3u"}, null, null, types).build());
            assertEquals(PlaylistExpander.ExpandState.FAILED, expander[0].state);
        } finally {
            server.stop(0);
        }
    }
}
