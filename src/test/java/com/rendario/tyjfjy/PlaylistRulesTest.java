/*
 * Tests the rules playlists follow, without a screen: parsing remote M3U and PLS text into
 * AudioItems, the play order under the repeat and shuffle modes, and the age check applied when a
 * saved list is loaded. The parsing and order tests call Playlist directly on lists built by
 * list(). The age test writes a list to a file, moves the file's modified time, and sends LOAD
 * intents to the Audio292992 manager through an AppDriver.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules playlists rest on: the remote playlist formats, the play order, the age rule. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    @Test
    public void m3uAndPlsEntriesBecomeTracksAndLengthMinusOneMarksALiveStream() throws Exception {
        // The second argument is the description given to parsed items, as the check on pls.get(1)
        // shows.
        List<AudioItem> m3u = Playlist.PlaylistExpander.parsePlaylist("#EXTM3U\n" +
                "#EXTINF:-1,Radio\nhttp://h/live\n#EXTINF:12,Song\nhttp://h/a.mp3\n" +
                "http://h/b.ogg\nhttp://h/stream\n", "d");
        // #EXTINF:-1 gives a STREAM, while #EXTINF:12 gives a URL track.
        assertEquals(AudioItem.TrackType.STREAM, m3u.get(0).type);
        assertEquals("Radio", m3u.get(0).title);
        assertEquals(AudioItem.TrackType.URL, m3u.get(1).type);
        // Without #EXTINF a sound file's name tells a file from a stream; the title is the uri.
        assertEquals(AudioItem.TrackType.URL, m3u.get(2).type);
        assertEquals("http://h/b.ogg", m3u.get(2).title);
        // A bare uri with no sound-file extension becomes a STREAM.
        assertEquals(AudioItem.TrackType.STREAM, m3u.get(3).type);

        List<AudioItem> pls = Playlist.PlaylistExpander.parsePlaylist("[playlist]\n" +
                "File1=http://h/a.mp3\nTitle1=A\nLength1=30\nFile2=http://h/live\nLength2=-1\n" +
                "NumberOfEntries=2\n", "d");
        // Two File entries give two tracks; Title1 names the first, and Length2=-1 makes the
        // second a stream.
        assertEquals(2, pls.size());
        assertEquals(AudioItem.TrackType.URL, pls.get(0).type);
        assertEquals("A", pls.get(0).title);
        assertEquals(AudioItem.TrackType.STREAM, pls.get(1).type);
        assertEquals("d", pls.get(1).description);

        // Text that has no entries in either format must throw IOException.
        try {
            Playlist.PlaylistExpander.parsePlaylist("<html>not found</html>", "d");
            fail("A page that lists nothing is not a playlist");
        } catch (IOException expected) {
        }
    }

    private static Playlist list(int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            // Every item is an ASSET with uri tN and title TN, so two lists of the same size hold
            // equal items.
            items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("p", "P", items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list(3);
        p.setCurrentIndex(2);
        // At the last of three tracks, a completed track with no repeat gives -1, a manual next
        // wraps to 0, and previous from 0 wraps to 2.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 only when the track completes; a manual next still moves on,
        // wrapping to 0.
        assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to index 0 instead of ending.
        assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = list(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        // Seven advances after the current track must reach the other seven indices, so the set
        // holds 8 only if no index repeats; the eighth advance then returns -1.
        for (int i = 0; i < 7; i++) {
            played.add(p.advance(Playlist.AdvanceReason.COMPLETED));
        }
        assertEquals(8, played.size());
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));

        Playlist q = list(8);
        // isSameAs holds for an equal 8-item list despite p's shuffle, while hasSameOrder is
        // checked only after p returns to SEQUENTIAL.
        assertTrue(q.isSameAs(p));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(q.hasSameOrder(p));
    }

    @Test
    public void aSavedListOlderThanTheMaximumAgeOrFromTheFutureIsStale() throws Exception {
        AppDriver driver = new AppDriver();
        android.app.Application app = driver.app;
        Playlist saved = list(2);
        new Playlist.PlaylistLoader(saved).write(app, "age.json");
        File file = new File(app.getFilesDir(), "age.json");
        Intent load = new Intent("com.rendario.tyjfjy.Audio292992.PlaylistManager.action.LOAD", null,
                app, Audio292992_PlaylistManager.class);
        load.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", "age.json");

        // Moving the modified time one hour ahead dates the file in the future, and LOAD reports
        // STALE even though no maximum age is given.
        file.setLastModified(System.currentTimeMillis() + 3600000L);
        driver.deliver(load);
        assertEquals(PlaylistStatus.STALE, Audio292992_PlaylistManager.getStatus(app));

        // A maximum age of zero turns the age check off.
        load.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // The same file, still dated in the future, loads as FRESH once the maximum age is 0.
        driver.deliver(load);
        assertEquals(PlaylistStatus.FRESH, Audio292992_PlaylistManager.getStatus(app));
    }
}
