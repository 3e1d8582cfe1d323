/*
 * Tests JGAudioPlayer inflated from its layout, with Robolectric's ShadowMediaPlayer doing the
 * playback. setUp makes every source last three minutes and writes a small file. It loads the file
 * with true as the second argument, which the first test shows starts playback once the player is
 * prepared, and idles so preparation completes. Tests then read the player's state bundle, click
 * play/pause, or seek.
 */
package com.meldetec.rutando.jg.JGView_00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JGAudioPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JGAudioPlayer player;
    private SeekBar seekBar;

    @Before
    public void setUp() throws Exception {
        // Every audio file lasts three minutes and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        player = (JGAudioPlayer) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.jgview_00_audio_player, null);
        File audio = folder.newFile("guide.mp3");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // The file's contents are never played; it only needs to exist.
            out.write(new byte[64]);
        }
        player.loadAudioFile(audio, true);
        idle(0);
        seekBar = player.findViewById(R.id.progressBar);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void seek(int ms) {
        seekBar.setProgress(ms);
        // The player acts on onStopTrackingTouch, which setProgress does not call, so the test
        // calls it as a finger release would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(0);
    }

    /** An enabled player starts once prepared, shows its position, pauses and seeks. */
    @Test
    public void playsPausesAndSeeks() {
        assertTrue(player.getState().getBoolean("playing"));
        assertTrue(player.findViewById(R.id.btnPlayPause).isSelected());
        // After 2.1 s the label shows 0:02: partial seconds are dropped.
        idle(2100);
        assertEquals("0:02 / 3:00", ((TextView) player.findViewById(R.id.audioProgressName)).getText().toString());

        player.findViewById(R.id.btnPlayPause).performClick();
        int paused = player.getState().getInt("progress");
        idle(1000);
        assertFalse(player.getState().getBoolean("playing"));
        // While paused, the saved progress does not move during the second of idle.
        assertEquals(paused, player.getState().getInt("progress"));

        seek(60000);
        // A seek while paused resumes playback at the new position.
        assertTrue(player.getState().getBoolean("playing"));
        assertEquals(60000, player.getState().getInt("progress"));
    }

    /** A seek after the player was released (the card paused) neither crashes nor plays. */
    @Test
    public void seekAfterReleaseIsIgnored() {
        // Releases the player as a paused card would before the seek is attempted.
        player.saveStateAndRelease();
        seek(30000);
        // The seek after release is ignored, so progress stays at 0.
        assertEquals(0, player.getState().getInt("progress"));
    }
}
