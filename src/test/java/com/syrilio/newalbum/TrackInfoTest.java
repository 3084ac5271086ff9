/*
 * Checks the Track info dialog for asset tracks, remote tracks and live streams, and the parser
 * and fetch task for a stream's 7.html status line. A local HttpServer plays the remote side: it
 * serves a status body at /7.html, optionally after a delay, and serves the asset track1.wav at
 * /t.wav. startWithStream writes a saved playlist naming that server before the app starts. The
 * hits counter shows how often the status page was asked for. The last tests run
 * ShoutcastInfo.parse and ShoutcastInfoTask on their own. fetch records the callbacks in the order
 * they arrive.
 */
package com.syrilio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.syrilio.newalbum.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A 7.html body with seven comma-separated fields. The parse test shows their order: current
     * listeners 3, status 1, peak 17, max 100, unique 2, bitrate 128 and song title. The title
     * itself contains a comma, so everything after the sixth comma belongs to it.
     */
    private static final String STATUS = "<html><body>3,1,17,100,2,128,Band - Song, Part 2</body></html>";
    /**
     * One server at a time. serve replaces this field, so a test that serves twice must stop the
     * first server itself.
     */
    private HttpServer server;
    /**
     * Counts requests to /7.html across every server a test starts.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void stopServer() {
        // Null when the test never served anything.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body at /7.html on port (0: any) after delayMs, and track1.wav at /t.wav; the stream's URI. */
    private String serve(int port, int status, String body, long delayMs) throws Exception {
        // Port 0 lets the system choose a free port. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            try {
                // The delay keeps a fetch pending for that much real time. It runs on the server's
                // thread, not the test's.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The given status is sent with the body in full, even for errors such as 404.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.createContext("/t.wav", ex -> {
            // The path is relative to the working directory, so these tests must run from the
            // module's folder.
            byte[] bytes = Files.readAllBytes(Paths.get("src/main/assets/Audio618313/track1.wav"));
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Ends in a slash so startWithStream can append t.wav for the remote row.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Writes a fresh saved playlist, a live stream at uri (with a description long enough to
     * scroll) then the remote track uri + "t.wav", and starts the app.
     */
    static Host startWithStream(String uri) throws Exception {
        // In the Java source, each "\\n." becomes a JSON \n escape. The description is therefore
        // "On air" followed by 80 lines of a single dot, enough to scroll. The second item has no
        // type field.
        String json = "{\"id\":\"Audio618313/playlist_1064755_872899_618313\",\"folder\":\"Audio618313\",\"timestamp\":"
                + System.currentTimeMillis() + ",\"items\":[{\"title\":\"Radio\",\"description\":\"On air" + "\\n.".repeat(80) + "\",\"uri\":\""
                + uri + "\",\"type\":\"LIVE_STREAM\"},{\"title\":\"Remote\",\"uri\":\"" + uri + "t.wav\"}]}";
        // Written before Host.start so the file is in place when the app launches.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio618313_playlist.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Host.start();
    }

    @Test
    public void assetTrackInfoShowsTheFilesTags() throws Exception {
        Host host = Host.start();
        host.run("context 0 Track info");
        String shown = host.show();
        assertTrue(shown, shown.contains("dialog: Track info\n  First Light\n  Artist\n  The Placeholders\n  Album\n"
                + "  New Album\n  Year\n  2026\n  Description\n  The album opens quietly."));
    }

    @Test
    public void remoteTrackInfoIsReadFromItsUrl() throws Exception {
        // /t.wav serves the bytes of track1.wav, so the remote row must show the same tags as the
        // asset track First Light.
        Host host = startWithStream(serve(200, STATUS));
        host.run("context 1 Track info");
        String shown = host.show();
        assertTrue(shown, shown.contains("dialog: Track info\n  First Light\n  Artist\n  The Placeholders\n"));
    }

    @Test
    public void assetFetchCutShortByRecreationStartsAgainOnTheNewScreen() throws Exception {
        Host host = Host.start();
        Audio618313 old = host.activity();
        // As the test's name says, an asset fetch for this item is cut short. The old screen's
        // state is saved in mid-fetch, and a new screen is built from it.
        old.pendingItem = new AudioItem("track1.wav", "First Light", "", AudioItem.Type.AUDIO);
        old.showDialog(3);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(old, state);
        // Created, started, then restored from the saved state, in that order. This screen is not
        // the one host.activity() returns, so it is checked directly.
        Audio618313 screen = Robolectric.buildActivity(Audio618313.class).create(state).start().restoreInstanceState(state).get();
        host.waitFor(1000);
        assertTrue(screen.showingTrackInfo);
        assertEquals("The Placeholders", screen.trackInfoArtist);
    }

    @Test
    public void liveStreamStatusSurvivesRotationWhileFetchingAndWhileShown() throws Exception {
        // Each status request takes 1.5 s of real time, so the first fetch is still running when
        // the screen rotates.
        Host host = startWithStream(serve(0, 200, STATUS, 1500));
        host.run("context 0 Track info");
        assertTrue(host.show().contains("dialog: Getting track info"));
        host.run("rotate");
        host.run("wait 1000");
        // Exactly two requests: the one before the rotation and one more after it, not a request
        // per rebuild.
        assertEquals(2, hits.get());
        Dialog before = ShadowDialog.getLatestDialog();
        before.findViewById(R.id.scrollview).scrollTo(0, 100);

        host.run("rotate");
        // The dialog from before the rotation is closed, and a new one shows the same status.
        assertFalse(before.isShowing());
        String shown = host.show();
        // Built from STATUS: current listeners 3 with unique 2, peak 17, max 100 and bitrate 128.
        // The title line keeps its comma.
        assertTrue(shown, shown.contains("Radio\n\nBand - Song, Part 2\n  Stream\n  Stream is online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 17\nMax listeners: 100\nBitrate: 128 kbps\n  Description\n  On air"));
        assertEquals(100, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void unreachableStreamOpensEmptyInfoAndIsNotFetchedAgain() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing is listening there when the app
        // first connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/";
        Host host = startWithStream(uri);
        host.run("context 0 Track info");
        // The unreachable address is recorded as the last bad one.
        assertEquals(uri, host.activity().lastBadHtml);
        host.run("allow");
        // Now a server answers on that same port. The 0 hits at the end show the app did not try
        // the address again.
        serve(port, 200, STATUS, 0);
        host.run("context 0 Track info");
        String shown = host.show();
        assertTrue(shown, shown.contains("dialog: Track info\n  Radio\n  Description\n  On air"));
        assertEquals(0, hits.get());
    }

    /** Runs a ShoutcastInfoTask on uri; the calls it made, in order. */
    private static List<Object> fetch(String uri) throws Exception {
        List<Object> calls = new ArrayList<>();
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String badUri, int code) {
                calls.add(badUri);
                calls.add(code);
            }
        });
        // get() waits for the background work to finish. Anything the task then posts to the main
        // looper runs only when the looper is idled on the next line.
        task.execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void sevenHtmlLineIsParsedWithCommasInTheSongTitle() {
        // Dropping the 6 characters of "<html>" from STATUS leaves "<body>3,1,...". The markup
        // before the numbers changes case and adds a meta tag, and parsing must still find the
        // fields.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + STATUS.substring(6));
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(17, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", ShoutcastInfo.parse("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());

        // Null for three cases: only six fields, a field that is not a number, and a line with no
        // markup around it.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,17,100,2,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,x,100,2,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("3,1,17,100,2,128,Song"));
    }

    @Test
    public void fetchFailuresReportTheirCodeThenEmptyInfo() throws Exception {
        String uri = serve(404, STATUS);
        List<Object> calls = fetch(uri);
        // A 404 reports the address with code -2, then the shared empty info, the same instance
        // that empty() returns.
        assertEquals(uri, calls.get(0));
        assertEquals(-2, calls.get(1));
        assertSame(ShoutcastInfo.empty(), calls.get(2));
        // Stopped here because the next serve replaces the field, and @After would only stop the
        // last server.
        server.stop(0);

        uri = serve(200, "<html><body>ICY 404 Resource Not Found</body></html>");
        // A 200 whose body is an ICY 404 line reports code -3.
        assertEquals(-3, fetch(uri).get(1));
        server.stop(0);

        // The server for this address is stopped, so the connection fails: code -1, then empty
        // info.
        calls = fetch(uri);
        assertEquals(-1, calls.get(1));
        assertSame(ShoutcastInfo.empty(), calls.get(2));
    }

    private String serve(int status, String body) throws Exception {
        return serve(0, status, body, 0);
    }
}
