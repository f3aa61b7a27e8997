/*
 * Drives each screen's audio download cache through the inherited driver, which opens screens,
 * runs a local web server and settles pending work. Most tests start with download(), which marks
 * the third file track QUEUED and then closes and reopens the screen. The tests then read the
 * cache's state, its saved flag, the path of the stored file and the broadcasts the app sent.
 * lastPlayer is filled by a MediaPlayer create listener, so a test can check which data source
 * playback used.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** The download cache through each screen and AudioCacheService. */
public class CacheTest extends ScreenTest {
    /**
     * Set by the create listener in the first test to the shadow of the most recently created
     * player; it stays null until a player is made.
     */
    private ShadowMediaPlayer lastPlayer;

    public CacheTest(String screenClass, String title) {
        super(screenClass, title);
    }

    private String fileTrack() {
        // The track at index 2 of the screen's track_files array; the tests download this track
        // and tap it as row 2.
        return array("track_files")[2];
    }

    /** Queues the sound file track and opens the screen again, whose cache sync downloads it. */
    private void download() throws Exception {
        openWithServer();
        driver.cache.setState(fileTrack(), CacheItem.CacheState.QUEUED);
        driver.close();
        driver.open(title);
    }

    @Test
    public void aQueuedTrackIsDownloadedAndThenPlayedFromTheCache() throws Exception {
        download();
        // Once the state is DOWNLOADED, the path the cache reports must name a file that exists.
        assertEquals(CacheItem.CacheState.DOWNLOADED, driver.cache.getState(fileTrack()));
        File saved = new File(driver.cache.getPath(fileTrack()));
        assertTrue(saved.exists());

        // The listener is registered before the tap so that the player made for row 2 is captured;
        // its data source must be the cached file's path.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        driver.tapRow(2);
        assertEquals(DataSource.toDataSource(saved.getPath()), lastPlayer.getDataSource());
    }

    @Test
    public void theCacheIsSavedWhenItsServiceEndsAndLoadedAgain() throws Exception {
        download();
        driver.close();
        // Ending the cache service must write the file named screenClass plus "_cache.dat" in the
        // app's files directory; binding again and reopening then checks that the saved flag is
        // read back.
        driver.endCache();
        assertTrue(new File(driver.app.getFilesDir(), screenClass + "_cache.dat").exists());

        driver.bindCache();
        driver.open(title);
        assertTrue(driver.cache.isSaved(fileTrack()));
    }

    @Test
    public void deletingASavedTrackRemovesItsFile() throws Exception {
        download();
        File saved = new File(driver.cache.getPath(fileTrack()));
        // deleteItem returns true for a held track; after settling, the file is gone, the state
        // falls back to READY and the saved flag is cleared.
        assertTrue(driver.cache.deleteItem(fileTrack()));
        driver.settle();
        assertFalse(saved.exists());
        assertEquals(CacheItem.CacheState.READY, driver.cache.getState(fileTrack()));
        assertFalse(driver.cache.isSaved(fileTrack()));
    }

    @Test
    public void aDownloadAnsweredWithAPageEndsInErrorWithItsMessage() throws Exception {
        StandInWebServer server = driver.startWebServer(AppDriver.WEB_PORT);
        driver.open(title);
        // The server answers /audio/chime.wav with an HTML page, so the download receives
        // text/html content instead of audio.
        server.put("/audio/chime.wav", "text/html", "<html>moved</html>".getBytes());
        driver.cache.startDownload(fileTrack(), false, false);
        driver.settle();
        assertEquals(CacheItem.CacheState.ERROR, driver.cache.getState(fileTrack()));
        // The ERROR broadcast carries its message in the FILE extra, and that message must contain
        // the text/html content type.
        Intent error = lastBroadcast("com.rendario.tyjfjy.AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra("com.rendario.tyjfjy.extra.FILE").contains("text/html"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        driver.open(title);
        // The cancel goes straight to FileDownloader, and its FROM_URI extra names the uri of the
        // download to stop.
        final Intent cancel = new Intent("com.rendario.tyjfjy.FileDownloader.action.CANCEL", null,
                driver.app, FileDownloader.class);
        cancel.putExtra("com.rendario.tyjfjy.extra.FROM_URI", fileTrack());
        // The server sends 20000 bytes of audio/wav slowly and runs the callback along the way, so
        // the cancel arrives while the download is running; afterwards no file may be left at the
        // cache's path.
        driver.serveSlowly("audio/wav", new byte[20000], () -> driver.deliver(cancel));
        driver.cache.startDownload(fileTrack(), false, false);
        driver.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, driver.cache.getState(fileTrack()));
        assertFalse(new File(driver.cache.getPath(fileTrack())).exists());
    }

    @Test
    public void downloaderNewsChangesOnlyTheStateOfTracksTheCacheHolds() throws Exception {
        driver.open(title);
        driver.cache.setState(fileTrack(), CacheItem.CacheState.QUEUED);
        // Each step is both the suffix of a FileDownloader broadcast action and the name of a
        // CacheState constant, which valueOf turns into the expected state.
        String[] steps = {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"};
        for (String step : steps) {
            // Each step is sent once for the held track and once for a uri the cache never held;
            // only the held track may change, and the other uri must not be added.
            for (String uri : new String[] {fileTrack(), "http://127.0.0.1:18080/other.wav"}) {
                Intent news = new Intent("com.rendario.tyjfjy.FileDownloader.broadcast." + step);
                news.putExtra("com.rendario.tyjfjy.extra.FROM_URI", uri);
                driver.app.sendBroadcast(news);
            }
            driver.settle();
            assertEquals(CacheItem.CacheState.valueOf(step), driver.cache.getState(fileTrack()));
            assertFalse(driver.cache.contains("http://127.0.0.1:18080/other.wav"));
        }
        // Even though the last step is ERROR, the track still counts as saved.
        assertTrue(driver.cache.isSaved(fileTrack()));
    }

    /**
     * Walks the sent broadcasts from newest to oldest and returns the most recent one with the
     * given action; throws AssertionError when none match.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("No broadcast " + action);
    }
}
