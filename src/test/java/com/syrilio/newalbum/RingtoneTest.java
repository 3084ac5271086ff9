/*
 * Drives the app through Host command lines to check the long-press Notification sound action and
 * the Share actions. Each test starts a fresh Host and issues context, option, tap and allow/deny
 * lines. It then checks what happened outside the screen: the copied file in the public
 * Notifications folder, the media-store row behind the default notification URI, the latest toast,
 * or the intent the activity started.
 */
package com.syrilio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syrilio.newalbum.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only builds the path where a copy named name would land in the public Notifications folder.
     * Existence is not checked, so length() on an absent copy is 0.
     */
    private static File copy(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), name);
    }

    /**
     * Null while no notification sound has been set. The deny and refusal tests rely on this with
     * assertNull.
     */
    private Uri defaultNotification() {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void notificationSoundAllowedAtEachStepIsCopiedRegisteredAndSet() throws Exception {
        Host host = Host.start();
        host.run("context 1 Notification sound");
        host.run("allow");
        host.run("allow");
        host.run("allow");
        // Row 1 is track2.wav among the app's assets. The copy must be exactly as long as that
        // asset and keep its file name.
        assertEquals(context.getAssets().openFd("Audio618313/track2.wav").getLength(), copy("track2.wav").length());
        // The default notification URI points at a media-store row, so querying it shows what was
        // registered for the copy.
        try (Cursor row = context.getContentResolver().query(defaultNotification(), null, null, null, null)) {
            row.moveToFirst();
            // The row must name the copied file's path and the track's title, and be marked as a
            // notification but not a ringtone.
            assertEquals(copy("track2.wav").getPath(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals("Second Wind", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals("true", row.getString(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals("false", row.getString(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
    }

    /** A deny sets nothing; the next try explains first: a no there ends it, a yes asks again. */
    @Test
    public void storageDeniedSetsNothingThenRetryExplainsAndAsks() throws Exception {
        Host host = Host.start();
        host.run("context 1 Notification sound");
        host.run("allow");
        host.run("allow");
        // Three answers take the first try to the storage question. A deny there must leave
        // neither a file nor a default sound.
        host.run("deny");
        assertFalse(copy("track2.wav").exists());
        assertNull(defaultNotification());

        host.run("context 1 Notification sound");
        // On the second try an explanation comes before any request.
        assertTrue(host.show().contains("dialog: To save this track, allow the app to write to storage."));
        host.run("deny");
        // A no to the explanation must start no permission request at all.
        assertNull(shadowOf(host.activity()).peekNextStartedActivityForResult());
        assertNull(defaultNotification());

        host.run("context 1 Notification sound");
        // Two answers now suffice: one accepts the explanation, the other grants the request it
        // leads to.
        host.run("allow");
        host.run("allow");
        assertTrue(copy("track2.wav").exists());
        assertNotNull(defaultNotification());
    }

    @Test
    public void liveStreamNoStorageAndUncachedRemoteTracksAreRefused() throws Exception {
        // Row 0 becomes a live stream at an address the test never serves, and row 1 becomes that
        // address plus t.wav.
        Host host = TrackInfoTest.startWithStream("http://127.0.0.1:9/");
        host.run("context 0 Notification sound");
        host.run("allow");
        host.run("allow");
        host.run("allow");
        // Even after three yes answers, a live stream is refused with this toast.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, row 1 is refused with its own toast right after the menu pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.run("context 1 Notification sound");
        assertEquals("No external storage to save the notification sound to", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts the service directly with a remote track that was never cached, so the screen's
        // own checks play no part.
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://127.0.0.1:9/a.mp3", "A", "", AudioItem.Type.AUDIO))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        // Up to two seconds of real time for the service to finish before the checks.
        host.settle(2000);
        assertNull(defaultNotification());
        // Because length() of a missing file is 0, a zero sum means neither a copy of track2.wav
        // nor of a.mp3 holds any bytes.
        assertEquals(0, copy("track2.wav").length() + copy("a.mp3").length());
    }

    @Test
    public void shareNamesTheRowOrWhatPlays() throws Exception {
        Host host = Host.start();
        host.run("option share");
        // Before anything plays, the toolbar share names the album. The row's Share names that
        // row, and after row 1 plays, the toolbar share names the playing track.
        assertEquals("Listening to New Album", sent(host));
        host.run("context 0 Share");
        assertEquals("Listening to First Light", sent(host));
        host.run("tap 1");
        host.run("wait 1000");
        host.run("option share");
        assertEquals("Listening to Second Wind", sent(host));
    }

    private static String sent(Host host) {
        // Taking the next started activity removes it from the queue, so each call checks the
        // intent of the share just made.
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
