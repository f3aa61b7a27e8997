/*
 * Runs each screen's playlist through its lifecycle against the local web server. A first open
 * fetches and expands the remote playlist and saves it as a JSON file. A reopen within a day reads
 * that file, while a file older than a day or a toolbar refresh fetches again. A playlist URL
 * answering 404 leaves the manager in ERROR_EXPANDING with no rows. The helpers read the manager's
 * state from the screen's shared preferences and files directory, both named after the screen
 * class.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.io.File;

/** Playlists through each screen and its manager: expanded, saved, loaded, refreshed. */
public class PlaylistTest extends ScreenTest {

    public PlaylistTest(String screenClass, String title) {
        super(screenClass, title);
    }

    private PlaylistStatus status() {
        // Reads the status kept in preferences named after the screen class and falls back to the
        // name UNKNOWN when none is stored; valueOf throws if the name is not a PlaylistStatus
        // constant.
        return PlaylistStatus.valueOf(driver.app.getSharedPreferences(
                "com.rendario.tyjfjy." + screenClass + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN"));
    }

    private File savedList() {
        return new File(driver.app.getFilesDir(), screenClass + "_playlist.json");
    }

    private void reopen() {
        driver.close();
        driver.open(title);
    }

    @Test
    public void aListOpenedAgainWithinADayIsLoadedWithoutFetching() throws Exception {
        openWithServer();
        assertTrue(savedList().exists());
        driver.stopServers();

        // With the server down, only the saved file can give the remote playlist's tracks.
        reopen();
        assertTrue(driver.rowTitles().contains("Bell"));
    }

    @Test
    public void aStaleListIsExpandedAgainFromWhatTheServerNowServes() throws Exception {
        StandInWebServer server = driver.startWebServer(AppDriver.WEB_PORT);
        driver.open(title);
        // Both playlist paths are replaced, so the Gong list is served whichever format the
        // screen's playlist points at.
        server.put("/playlists/tones.m3u", "audio/x-mpegurl", gongList());
        server.put("/playlists/tones.pls", "audio/x-scpls", gongList());
        driver.close();
        // Backdates the saved file by two days (2 × 86,400,000 ms), so it is older than a day and
        // the next open must fetch again.
        assertTrue(savedList().setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        driver.open(title);
        assertTrue(driver.rowTitles().toString(), driver.rowTitles().contains("Gong"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        StandInWebServer server = driver.startWebServer(AppDriver.WEB_PORT);
        driver.open(title);
        server.put("/playlists/tones.m3u", "audio/x-mpegurl", gongList());
        server.put("/playlists/tones.pls", "audio/x-scpls", gongList());

        android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) driver.screen.get()
                .findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        driver.screen.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the item shows its action view; settle lets the work finish,
        // after which the view collapses.
        assertTrue("refreshing shows", refresh.isActionViewExpanded());
        driver.settle();
        assertFalse("refreshed", refresh.isActionViewExpanded());
        assertTrue(driver.rowTitles().toString(), driver.rowTitles().contains("Gong"));
        assertFalse(driver.rowTitles().contains("Bell"));
    }

    @Test
    public void aPlaylistUrlThatFailsEndsInErrorExpanding() throws Exception {
        StandInWebServer server = driver.startWebServer(AppDriver.WEB_PORT);
        server.remove("/playlists/tones.m3u");
        server.remove("/playlists/tones.pls");
        driver.open(title);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertTrue(driver.rowTitles().isEmpty());
    }

    static byte[] gongList() {
        // One M3U entry of two seconds, titled Gong and pointing at bell.wav on the local server,
        // so its row can be told apart from the Bell row of the server's own playlist.
        return "#EXTM3U\n#EXTINF:2,Gong\nhttp://127.0.0.1:18080/audio/bell.wav\n".getBytes();
    }
}
