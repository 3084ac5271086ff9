/*
 * Drives the album screen through Host command lines and checks the text screen that Host returns.
 * The tests cover tap to play, pause, resume, stop, next and previous, seek, track end under each
 * repeat mode, and a launch intent that starts a track on its own. Each test calls Host.start
 * first; run plays its lines in order and then takes one screen dump, so each check sees the state
 * after the last wait.
 */
package com.syrilio.newalbum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syrilio.newalbum.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playback from the album screen, as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Set at the start of each test; run and service use it, so Host.start must come first.
     */
    private Host host;

    /**
     * Only the screen after the last line is returned; any earlier screens are lost.
     */
    private String run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
        return host.show();
    }

    /**
     * The failure message gives the missing part and the whole screen, so a mismatch can be read
     * directly.
     */
    private static void has(String screen, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void tapPlaysWithTimesAndMarkedRow() throws Exception {
        host = Host.start();
        // Two seconds into the 5 s track, the clock reads 0:02 / 0:05, the button offers pause,
        // and the row with index 1 carries the marker.
        has(run("tap 1", "wait 2000"), "track: Second Wind  time: 0:02 / 0:05  button: pause", "1 \u25B6 Second Wind");
        has(run("wait 1000"), "time: 0:03 / 0:05");
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() throws Exception {
        host = Host.start();
        run("tap 0", "wait 1000", "click pause");
        // Four 300 ms waits give 1.2 s of screens joined into one string, so both the hidden and
        // the shown phase of the paused time can be found.
        String blink = "";
        for (int i = 0; i < 4; i++) {
            blink += run("wait 300");
        }
        has(blink, "time: (hidden) / ", "time: 0:01 / ", "button: play");
        // Playing resumes from 0:01, so one more second shows 0:02; the pause kept the position.
        has(run("click play", "wait 1000"), "time: 0:02 / ", "button: pause");
        String stopped = run("option stop");
        has(stopped, "track: no track  time: 0:00 / ", "button: play");
        assertFalse(stopped.contains("\u25B6"));
    }

    @Test
    public void nextPrevAndSeek() throws Exception {
        host = Host.start();
        run("tap 1", "wait 500");
        has(run("click next", "wait 500"), "track: Third Stone", "2 \u25B6 Third Stone");
        has(run("click prev", "wait 500"), "track: Second Wind");
        // A seek to 3200 ms shows whole seconds, 0:03.
        has(run("seek 3200"), "time: 0:03 / 0:05");
        assertTrue(host.service(AudioService.class).getPosition() >= 3200);
    }

    /** Track ends with each repeat mode (Third Stone runs 6 s, Fourth Wall, the last, 7 s). */
    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        host = Host.start();
        // Third Stone runs 6 s, so 6.5 s after the tap playback is 0.5 s into the next row, 3.
        has(run("tap 2", "wait 6500"), "track: Fourth Wall", "3 \u25B6 Fourth Wall");
        has(run("wait 7000"), "track: no track", "button: play");
        // After the 7 s track ends in single mode, 0.5 s into the restart the clock is back at
        // 0:00 on the same track.
        has(run("option repeat_mode_single", "tap 3", "wait 7500"), "track: Fourth Wall  time: 0:00");
        // All-tracks mode wraps from the last row, 3, to row 0.
        has(run("option repeat_mode_all", "wait 7000"), "track: First Light", "0 \u25B6 First Light");
    }

    @Test
    public void autoPlayTrackExtraPlaysAtLaunch() throws Exception {
        host = Host.start(new Intent().putExtra("AutoPlayTrack", 2));
        // Track 2 starts from the launch extra alone, with no tap; one second in, it shows 0:01 of
        // its 6 s.
        has(run("wait 1000"), "track: Third Stone  time: 0:01 / 0:06  button: pause");
    }
}
