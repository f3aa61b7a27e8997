/*
 * Checks playback through each screen's UI (row taps, player buttons, seek bar, option items,
 * shuffle and repeat indicators) by reading the audio service's state and the screen's text views.
 * Time moves only when the main looper idles, either through driver.waitSeconds or in the
 * quarter-second steps of timeVisibilities. timeVisibilities tells a blinking current-time view,
 * where two visibilities are seen, from a steady one, where only VISIBLE is seen. Most tests use
 * openWithServer so that the remote playlist can expand; the last test opens without it.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through each screen: rows, player buttons, seek bar, shuffle and repeat. */
public class PlaybackTest extends ScreenTest {

    public PlaybackTest(String screenClass, String title) {
        super(screenClass, title);
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheTimesMove() throws Exception {
        openWithServer();
        driver.tapRow(1);
        assertTrue(driver.audio.isPlaying());
        assertEquals(array("track_titles")[1], driver.audio.getCurrentItem().title);
        assertEquals(array("track_titles")[1], driver.text(R.id.track_title));
        // The second track is five seconds long, shown in m:ss form.
        assertEquals("0:05", driver.text(R.id.time_total));
        assertTrue(driver.list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        // After two seconds of idle time the current time reads 0:02, so the label follows
        // playback.
        driver.waitSeconds(2);
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void playerButtonsAndSeekBarDriveTheService() throws Exception {
        openWithServer();
        driver.click(R.id.play);
        assertTrue(driver.audio.isPlaying());
        // Play with no track chosen starts at index 0.
        assertEquals(0, driver.audio.getPlaylist().getCurrentIndex());

        driver.click(R.id.pause);
        assertTrue(driver.audio.isPaused());
        assertEquals(View.VISIBLE, driver.screen.get().findViewById(R.id.play).getVisibility());
        assertEquals("the time blinks while paused", 2, timeVisibilities().size());

        driver.click(R.id.next);
        assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
        assertTrue(driver.audio.isPlaying());
        // Once next starts playing, the time stops blinking and stays visible.
        assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());
        driver.click(R.id.prev);
        assertEquals(0, driver.audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) driver.screen.get().findViewById(R.id.seekbar);
        shadowSeek(seekBar, 3);
        // Progress 3 on the bar puts the player at position 3, and the label reads 0:03.
        assertEquals(3, driver.audio.getCurrentPosition());
        assertEquals("0:03", driver.text(R.id.time_current));

        // Stop is an option item, so pickOption is used instead of click.
        driver.pickOption(R.id.stop);
        assertTrue(driver.audio.isStopped());
    }

    @Test
    public void leavingThePausedScreenStopsTheBlinkingUntilItComesBack() throws Exception {
        openWithServer();
        driver.click(R.id.play);
        driver.click(R.id.pause);
        // After the activity is paused and stopped, the time no longer blinks and stays VISIBLE.
        driver.screen.pause().stop();
        assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());

        driver.screen.start().resume();
        // settle lets the resumed screen start blinking again before the view is sampled.
        driver.settle();
        assertEquals("the time blinks while paused", 2, timeVisibilities().size());
    }

    /** The visibilities the current time takes over a second, looked at every quarter. */
    private java.util.Set<Integer> timeVisibilities() {
        // The set keeps only distinct visibilities, so its size is 1 for a steady view and 2 for a
        // blinking one.
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            // Each step idles the main looper for 250 ms, so four samples cover one second.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                    .idleFor(java.time.Duration.ofMillis(250));
            seen.add(driver.screen.get().findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    private void shadowSeek(SeekBar seekBar, int seconds) {
        // Calls the bar's listener directly with fromUser true, as a drag would, then settles so
        // that the service applies the seek.
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener()
                .onProgressChanged(seekBar, seconds, true);
        driver.settle();
    }

    @Test
    public void shuffleAndRepeatChoicesChangeTheOrderAndStay() throws Exception {
        openWithServer();
        driver.click(R.id.indicator_repeat);
        // The first tap on the repeat indicator selects repeating the current track.
        assertEquals(driver.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.click(R.id.play);
        // Waiting six seconds lets the first track run to its end with this repeat mode set.
        driver.waitSeconds(6);
        // One track repeats: the first track plays again after it ends.
        assertEquals(0, driver.audio.getPlaylist().getCurrentIndex());
        assertTrue(driver.audio.isPlaying());

        driver.click(R.id.indicator_shuffle);
        assertEquals(driver.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
        // With shuffle on, a second tap on the repeat indicator gives ALL_TRACKS.
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

        // Closing and reopening checks that both modes are kept in the service's playlist.
        driver.close();
        driver.open(title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
    }

    @Test
    public void theBarsTextAndButtonsStandOutFromTheBar() throws Exception {
        View screen = openWithServer().findViewById(R.id.music_controls);
        // The bar's background is a ColorDrawable; its color is compared with the text color and
        // the play icon's filter.
        int bar = ((android.graphics.drawable.ColorDrawable) screen.getBackground()).getColor();
        assertNotEquals(bar, ((android.widget.TextView) screen.findViewById(R.id.time_total))
                .getCurrentTextColor());
        // An SRC_IN filter in the bar's own color would paint the icon the same color as the bar,
        // so the icon's filter must not equal it.
        assertNotEquals(new android.graphics.PorterDuffColorFilter(bar, android.graphics.PorterDuff.Mode.SRC_IN),
                ((android.widget.ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        openWithServer();
        driver.pickOption(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInTheNoTrackText() throws Exception {
        // A provider that returns null gives the shadow players no media info for any source, so
        // no track can be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        openWithServer();
        driver.tapRow(2);
        assertTrue(driver.audio.isStopped());
        assertEquals(driver.app.getString(R.string.no_track), driver.text(R.id.track_title));
    }

    @Test
    public void withNoPlaylistTheButtonsSaySo() throws Exception {
        driver.open(title);  // no web server: the remote playlist cannot be expanded
        driver.click(R.id.next);
        assertEquals(driver.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(driver.audio.isPlaying());
    }
}
