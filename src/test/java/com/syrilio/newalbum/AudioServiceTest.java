/*
 * Tests AudioService directly, with no screen. Robolectric creates the service, commands go in as
 * intents through onStartCommand, and time moves only when the main looper is idled. setUp makes
 * every media source report 3 s, keeps each player shadow in the order it was created, and logs
 * each local broadcast into events, so a test can compare the exact sequence. Before each test,
 * the service gets a three-track list with titles T0, T1 and T2; other tests hand it lists it must
 * load or expand first.
 */
package com.syrilio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's rules: track end with shuffle, its sources, errors, and a PLAY of a
 * list it must load or expand first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the command extras and the broadcast extras.
     */
    private static final String X = "com.syrilio.newalbum.extra.";
    /**
     * One entry per broadcast: its STATE value, or else its error message.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadows in creation order; each PLAY here makes a new player, so index 0 is the first PLAY
     * and index 1 the second.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // With every track 3000 ms long, one idle(3000) reaches the end of the current track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Gives asset file descriptors a string identity built from their offset, so they can
        // serve as data sources in the shadow.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered before the service is built, so any player the service creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syrilio.newalbum.broadcast.STATE_CHANGED");
        filter.addAction("com.syrilio.newalbum.broadcast.ERROR");
        // An intent that carries the default category matches only a filter listing it; intents
        // with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "STATE");
                events.add(state != null ? state : intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        list = album("Audio618313/list", "track1.wav", "track2.wav", "track3.wav");
        service.setPlaylist(list);
    }

    /**
     * Builds an album whose titles are T plus the index; descriptions and types are left null.
     */
    private static Playlist album(String id, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistExpander(id, "x").addTracks(files, titles, null, null).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent("com.syrilio.newalbum.audio.action." + action);
        intent.putExtra(X + "TRACK_INDEX", index);
        // Start id 1 is passed each time; idle(0) then runs the main-looper tasks already due, so
        // state and broadcasts have landed before the test asserts.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the looper clock forward by ms and runs every task that falls due; with 0 it runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Titles played from the end of track 0 on, one track length at a time. */
    private List<String> trackEnds(Playlist.PlaylistRepeatMode mode, int ends) {
        service.setRepeatMode(mode);
        command("PLAY", 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ends; i++) {
            // Each 3 s step is one full track, so each entry names what plays after one more track
            // end, or "stopped".
            idle(3000);
            titles.add(service.isStopped() ? "stopped" : service.getNowPlayingText());
        }
        return titles;
    }

    @Test
    public void trackEndFollowsShuffleOrder() {
        list.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        // With order 0, 2, 1 and repeat off, the ends after track 0 go to T2, then T1, then stop,
        // because T1 is last in the shuffle order.
        assertEquals(Arrays.asList("T2", "T1", "stopped"), trackEnds(Playlist.PlaylistRepeatMode.OFF, 3));
    }

    @Test
    public void sourceIsSavedCopyElseUrl() {
        String url = "http://127.0.0.1:8080/x.mp3";
        list.items.get(1).uri = url;
        command("PLAY", 1);
        // No cache is registered yet, so the player opens the URL itself and reports streaming.
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
        // Marks only this URL as saved, and maps any URI to one fixed path.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(10, null) {
            @Override
            public CacheItem getItem(String uri) {
                CacheItem item = new CacheItem();
                item.saved = url.equals(uri);
                return item;
            }

            @Override
            public String getPath(String uri) {
                return "/cache/x.mp3";
            }
        });
        try {
            command("PLAY", 1);
            // The second PLAY makes the second player, which opens the saved path instead of the
            // URL.
            assertEquals(DataSource.toDataSource("/cache/x.mp3"), players.get(1).getDataSource());
            assertFalse(service.isStreaming());
        } finally {
            // Cleared in finally so later tests start with no cache, even when an assertion fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void playerErrorStopsWithMessage() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // At 500 ms the player raises error 1 with extra -1004; the expected message carries
            // both numbers.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        command("PLAY", 0);
        idle(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The error message is broadcast after the Stopped state.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Playback error 1 (-1004)"), events);
    }

    @Test
    public void playOfAListNotHeldLoadsOrExpandsItThenPlays() throws Exception {
        // Saves a second two-track album; after the handover, index 1 of the loaded copy plays,
        // T1.
        new Playlist.PlaylistLoader(album("Audio618313/other", "track3.wav", "track4.wav")).save(service, "other.json");
        playWhenHandedOver("Audio618313/other", Audio618313_PlaylistManager.loadPlaylist(service, "other.json"));
        assertEquals("T1", service.getNowPlayingText());

        // A list the manager expands: the player takes the expanded list, not its trackless source.
        Audio618313_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio618313/album", "x").build());
        String m = "com.syrilio.newalbum.PlaylistManager.extra.";
        playWhenHandedOver("Audio618313/album", new Intent("com.syrilio.newalbum.Audio618313.PlaylistManager.action.EXPAND",
                null, service, Audio618313_PlaylistManager.class)
                .putExtra(m + "FILES_RES_ID", R.array.Audio618313_track_files)
                .putExtra(m + "TITLES_RES_ID", R.array.Audio618313_track_titles)
                .putExtra(m + "DESCRIPTIONS_RES_ID", R.array.Audio618313_track_descriptions)
                .putExtra(m + "TRACK_TYPES_RES_ID", R.array.Audio618313_track_types));
        assertEquals("Second Wind", service.getNowPlayingText());
    }

    /** Sends a PLAY of track 1 of a list the player does not hold, with the intent that loads it. */
    private void playWhenHandedOver(String id, Intent loadIntent) throws Exception {
        // The state is checked right after the command: a PLAY of a list the service does not hold
        // leaves the state as it was until the list arrives.
        AudioService.State before = service.getState();
        Intent play = new Intent("com.syrilio.newalbum.audio.action.PLAY");
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", id);
        // A request code from the id's hash keeps the pending intents of the two calls apart.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, id.hashCode(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(before, service.getState());
        // Polls for up to 300 rounds of 10 ms, about 3 s: the sleep gives the loading work time,
        // idle(0) runs whatever it has posted to the main looper, and the loop ends once the
        // player holds the list.
        for (int i = 0; i < 300 && !id.equals(service.getPlaylist().id); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(id, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
