/*
 * Runs the app against a local HTTP server and checks the audio cache end to end. It covers
 * downloads started from the list's context menu or AudioCacheService.download, their files and
 * statuses, merging of an older per-album cache file, reconciling saved entries at launch, the
 * pending-download count that holds the service in the foreground, and AudioCacheMap eviction and
 * file naming. serve must run before Host.start because it writes the playlist file the app loads.
 * The latch gate holds requests to /gate paths until it is opened; stop opens it so no handler
 * thread stays blocked.
 */
package com.syrilio.newalbum;

import static com.syrilio.newalbum.CacheItem.Status.DOWNLOADED;
import static com.syrilio.newalbum.CacheItem.Status.NONE;
import static com.syrilio.newalbum.CacheItem.Status.QUEUED;
import static com.syrilio.newalbum.CacheItem.Status.STOPPED;
import static com.syrilio.newalbum.CacheItem.Status.STREAMING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.syrilio.newalbum.Playlist.PlaylistExpander;
import com.syrilio.newalbum.Playlist.PlaylistLoader;
import com.syrilio.newalbum.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Name of the cache map file that the tests read and register.
     */
    private static final String CACHE = "audio_cache.dat";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One-shot latch: opened either in a test or in stop, whichever comes first.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Bytes of the served track; downloaded files are compared against it.
     */
    private byte[] wav;
    private Host host;

    /** Ends the app's services too: their receivers would hear the next test's broadcasts. */
    @After
    public void stop() {
        if (host != null) {
            host.close();
        }
        // Cleared so the next test starts with no registered cache.
        AudioCacheService.registerCache(CACHE, null);
        // Releases any handler still waiting on the gate before the server is stopped.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves track2.wav as audio/wav at /song.wav (pausing pauseMs between 1 KB chunks) and at
     * /gate.wav (once the gate opens), as text/html elsewhere; writes the playlist the app loads:
     * track1.wav, song.wav, page.wav, song.wav?2, ?3, ?4. Returns the song.wav URL.
     */
    private String serve(int pauseMs) throws Exception {
        try (InputStream in = context.getAssets().open("Audio618313/track2.wav")) {
            wav = new byte[in.available()];
            // Checks that a single read filled the whole buffer sized by available().
            assertEquals(wav.length, in.read(wav));
        }
        // Port 0 lets the system pick a free port; the URL below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try (OutputStream out = ex.getResponseBody()) {
                if (path.startsWith("/gate")) {
                    // Holds this response until the gate opens, so that download stays in
                    // progress.
                    gate.await();
                }
                // Only /page.wav is labeled HTML; every other path, including song.wav with a
                // query string, is served as audio/wav.
                ex.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html; charset=utf-8" : "audio/wav");
                ex.sendResponseHeaders(200, wav.length);
                for (int i = 0; i < wav.length; i += 1024) {
                    out.write(wav, i, Math.min(1024, wav.length - i));
                    out.flush();
                    // The pause after each 1 KB chunk slows the download; serve(100) keeps it
                    // running long enough to be cancelled part way.
                    Thread.sleep(pauseMs);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        // A pooled executor lets a gated request block without stalling the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
        PlaylistExpander expander = new PlaylistExpander(context);
        expander.hashString = "Audio618313/playlist_1064755_872899_618313";
        String page = url.replace("song", "page");
        // In the menu commands, row 1 is song.wav and row 2 is page.wav.
        expander.addTracks(new String[] {"track1.wav", url, page, url + "?2", url + "?3", url + "?4"}, null, null, null);
        new PlaylistLoader(expander.build()).save(context, "Audio618313_playlist.json");
        return url;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void bindMergesTheLegacyCacheAndADownloadIsSavedAcrossARestart() throws Exception {
        String url = serve(0);
        // A legacy cache file with one entry; binding must merge it, delete the file, and then
        // report it as not found.
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setName(url + "?2", "old.wav");
        legacy.write(context, "Audio618313_cache.dat");
        host = Host.start();
        assertEquals("old.wav", cache().getItemName(url + "?2"));
        assertFalse(new File(context.getFilesDir(), "Audio618313_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(context, "Audio618313_cache.dat"));
        // Downloads row 1, song.wav.
        host.run("context 1 Download");
        host.run("wait 1000");
        CacheItem item = cache().getCacheItem(url);
        assertTrue(item.saved);
        assertEquals(DOWNLOADED, item.status);
        File file = new File(cache().getItemPath(url));
        // The copy goes under the external audio_cache directory, named after the URL's last path
        // segment.
        assertEquals(new File(context.getExternalFilesDir("audio_cache"), "song.wav"), file);
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));

        // After a restart the entry is still saved at the same path, so the map reached disk.
        host.run("restart");
        host.run("wait 1000");
        assertTrue(cache().getCacheItem(url).saved);
        assertEquals(file.getPath(), cache().getItemPath(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndDeleteRemovesIt() throws Exception {
        String url = serve(0);
        host = Host.start();
        host.run("context 1 Download and play");
        host.run("wait 1000");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // The cached copy is played, not the stream.
        assertFalse(player.isStreaming());
        File file = new File(cache().getItemPath(url));
        assertTrue(file.exists());

        host.run("context 1 Delete saved file");
        host.run("wait 500");
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(url).saved);
        // Deleting the file leaves the entry in place, unsaved and READY.
        assertEquals(CacheItem.Status.READY, cache().getCacheItem(url).status);
    }

    @Test
    public void cancelStopsASlowDownloadAndHtmlIsRefused() throws Exception {
        String url = serve(100);
        host = Host.start();
        host.run("context 1 Download");
        // Checked straight after the command with no wait, while the slow download is still
        // running.
        assertEquals(CacheItem.Status.DOWNLOADING, cache().getCacheItem(url).status);
        host.run("context 1 Cancel download");
        host.run("wait 1000");
        assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(url).status);
        String path = cache().getItemPath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());

        url = url.replace("song", "page");
        host.run("context 2 Download");
        host.run("wait 1000");
        // An HTML content type ends the download in ERROR and writes no file.
        assertEquals(CacheItem.Status.ERROR, cache().getCacheItem(url).status);
        assertFalse(new File(cache().getItemPath(url)).exists());
    }

    /** A launch reconciles the saved cache file with the files there; a gone copy streams. */
    @Test
    public void launchReconcilesEntriesWithTheirFilesAndTheNetwork() throws Exception {
        String url = serve(0);
        String page = url.replace("song", "page");
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The same directory the app uses; it is created so that here.wav can be placed in it.
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        Files.write(new File(dir, "here.wav").toPath(), wav);
        // Five cases: a saved entry whose file is gone, a DOWNLOADED entry whose file exists, a
        // QUEUED entry, a STREAMING entry, and a DOWNLOADED entry with no file.
        map.setName(url, "gone.wav");
        map.setSaved(url, true);
        map.setName(page, "here.wav");
        map.setStatus(page, DOWNLOADED);
        map.setName(url + "?2", "song.wav");
        map.setStatus(url + "?2", QUEUED);
        map.setName(url + "?3", "x.wav");
        map.setStatus(url + "?3", STREAMING);
        map.setName(url + "?4", "y.wav");
        map.setStatus(url + "?4", DOWNLOADED);
        map.write(context, CACHE);
        host = Host.start();
        host.run("wait 1000");
        map = cache().cache;
        // Saved is dropped where the file is gone and set where it exists; the queued download is
        // saved within the second's wait.
        assertFalse(map.getItem(url).saved);
        assertTrue(map.getItem(page).saved);
        assertTrue(map.getItem(url + "?2").saved);
        // An entry left streaming becomes STOPPED, and a DOWNLOADED entry with no file falls back
        // to NONE.
        assertEquals(STOPPED, map.getStatus(url + "?3"));
        assertEquals(NONE, map.getStatus(url + "?4"));
        host.run("tap 1");
        AudioService player = host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        // The copy is gone, so tapping the row streams the URL.
        assertTrue(player.isStreaming());
    }

    /**
     * Pending downloads keep the service in the foreground and it saves when the last ends; a
     * refused or already saved download gives its count back; a download for another cache file
     * goes to that file.
     */
    @Test
    public void pendingCountAndDownloadsForAnotherCacheFile() throws Exception {
        String url = serve(0);
        String gated = url.replace("song", "gate");
        host = Host.start();
        AudioCacheService service = cache();
        assertTrue(service.download(url));
        assertTrue(service.download(gated));
        // Gives the ungated download time to finish while the gated one stays pending.
        host.settle(1000);
        assertTrue(service.getCacheItem(url).saved);
        // One download is still pending, so the service stays in the foreground and has not yet
        // written the map file.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(new File(context.getFilesDir(), CACHE).exists());
        // Once the gate opens the last download ends: the service leaves the foreground and the
        // map is written with the gated entry saved.
        gate.countDown();
        host.run("wait 1000");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(context, CACHE).getItem(gated).saved);
        // A download of an entry already saved still returns true but gives its count back, so the
        // service stays out of the foreground.
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        String other = url + "?3";
        // FileDownloader started directly with its own target path and cache file name: the result
        // goes to other.dat, not to the service's map.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra("com.syrilio.newalbum.extra.FROM_URI", other)
                .putExtra("com.syrilio.newalbum.extra.TO_PATH", new File(service.getCacheDirectory(), "other.wav").getPath())
                .putExtra("com.syrilio.newalbum.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.run("wait 1000");
        assertFalse(service.isItemCached(other));
        CacheItem item = AudioCacheMap.read(context, "other.dat").getItem(other);
        assertTrue(item.saved);
        assertEquals("other.wav", item.savedFileName);

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the download is refused with false, and the service stays out of
        // the foreground.
        assertFalse(service.download(url + "?4"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedWithItsFileAndNamesFilesUniquely() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each URI that eviction deletes, with its result flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        File a = new File(dir, "a.wav");
        Files.write(a.toPath(), wav = new byte[1]);
        map.setName("http://h/a.wav", "a.wav");
        map.setSaved("http://h/a.wav", true);
        map.setStatus("http://h/b.wav", QUEUED);
        // Reading a marks it used, so b is now the least recently used.
        map.getItem("http://h/a.wav");
        map.setStatus("http://h/c.wav", QUEUED);
        // A third entry evicts b; a's file is untouched.
        assertFalse(map.hasItem("http://h/b.wav"));
        assertTrue(a.exists());
        // The fourth entry evicts a, now the oldest, deleting its saved file; the listener reports
        // true.
        map.setStatus("http://h/d.wav", QUEUED);
        assertEquals(Arrays.asList("http://h/a.wav true"), deleted);
        assertFalse(a.exists());

        map.setName("http://h/c.wav", map.createName("http://h/c.wav"));
        // c.wav is taken in the map, so the same file name from another host gets the suffix -1.
        assertEquals("c-1.wav", map.createName("http://other/c.wav"));
        Files.write(new File(dir, "d.wav").toPath(), wav);
        // A d.wav file on disk also forces the suffix, even though the map has no entry with that
        // name; the query string is not part of the name.
        assertEquals("d-1.wav", map.createName("http://h/d.wav?x=1"));
        assertEquals(new File(dir, "c.wav").getPath(), map.getPath("http://h/c.wav"));
        // getPath also accepts a bare file name, and returns an empty string for an unknown URI.
        assertEquals(new File(dir, "c.wav").getPath(), map.getPath("c.wav"));
        assertEquals("", map.getPath("http://h/unknown.wav"));
    }
}
