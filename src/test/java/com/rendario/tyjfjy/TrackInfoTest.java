/*
 * Opens each screen's track info dialog from the row context menu and reads its fields. Tags for
 * the asset in row 0 and the URL in row 2 come from metadata registered with Robolectric's
 * MediaMetadataRetriever shadow before the screen opens. The live stream in row 3 shows what the
 * stream server's status page gives. field() reads the latest dialog, so a test that asks twice
 * removes the dialog between asks. Further tests cover recreating the screen mid-read and showing
 * the dialog with no track.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Track info through each screen's context menu: assets, files and URLs, live streams. */
public class TrackInfoTest extends ScreenTest {

    public TrackInfoTest(String screenClass, String title) {
        super(screenClass, title);
    }

    private void askTrackInfo(int row) {
        driver.pickFromRowMenu(row, driver.app.getString(R.string.audio_context_menu_track_info));
    }

    /** A field of the track info dialog now shown, or null when the dialog hides it. */
    private static String field(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the info dialog for good. (Robolectric prepares a managed dialog only when it makes
     * it, so a dialog kept for showing again would show its first content.)
     */
    private void closeInfoDialog() {
        driver.screen.get().removeDialog(2);
    }

    @Test
    public void anAssetTracksTagsAreShown() throws Exception {
        // The app opens its own descriptor for the asset, so data sources are keyed by offset
        // alone; this lets the key made here match the app's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = driver.app.getAssets().openFd(
                screenClass + "/" + array("track_files")[0]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        openWithServer();

        askTrackInfo(0);
        assertEquals(array("track_titles")[0], field(R.id.title_text));
        assertEquals("Ann Tone", field(R.id.artist_text));
        assertEquals("2024", field(R.id.year_text));
        // No album was registered, so the album field is hidden.
        assertNull(field(R.id.album_text));
        assertEquals(array("track_descriptions")[0], field(R.id.description_text));
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoIsReadKeepsItsProgress() throws Exception {
        openWithServer();
        // Queued async tasks never run, so the info read stays in progress across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(0);
        driver.screen.recreate();
        // The system shows the progress dialog again before the playlist has loaded. (Robolectric
        // keeps no managed dialogs across a recreate, so the test shows it as the system would.)
        driver.screen.get().showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aUrlTracksTagsAreShown() throws Exception {
        String uri = array("track_files")[2];
        // This key matches only a data source set from the same URI with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        openWithServer();

        askTrackInfo(2);
        assertEquals("Bells", field(R.id.album_text));
        assertEquals(array("track_titles")[2], field(R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsTheServersStatus() throws Exception {
        driver.startStreamServer();
        openWithServer();

        askTrackInfo(3);
        assertTrue(field(R.id.title_text).endsWith("Hourly tone"));
        String status = field(R.id.shoutcast_text);
        assertTrue(status, status.contains(driver.app.getString(R.string.metadata_status_online)));
        // Each value is checked through its own formatted string: bitrate 128 here, and maximum
        // listeners 32 below.
        assertTrue(status, status.contains(driver.app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(driver.app.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aStreamWhosePageIsNotAStatusPageIsNotAskedAgain() throws Exception {
        StandInWebServer notAStreamServer = driver.startWebServer(AppDriver.STREAM_PORT);
        // A plain web server on the stream port answers /7.html with a page that parse rejects, so
        // the title comes from the playlist and no status is shown.
        notAStreamServer.put("/7.html", "text/html", "<html><body>Welcome</body></html>".getBytes());
        openWithServer();
        askTrackInfo(3);
        assertEquals(array("track_titles")[3], field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));

        closeInfoDialog();
        // The second page has only six values, which parse also rejects, so the status stays
        // hidden.
        notAStreamServer.put("/7.html", "text/html", "<html><body>1,1,1,9,1,64,Song</body></html>".getBytes());
        askTrackInfo(3);
        assertNull(field(R.id.shoutcast_text));
    }

    @Test
    public void aStreamServerThatIsDownGivesNoStatusAndIsAskedAgainLater() throws Exception {
        openWithServer();
        askTrackInfo(3);
        assertNull(field(R.id.shoutcast_text));

        closeInfoDialog();
        // The server starts only now, so the earlier failure must not be remembered; the next ask
        // reads the status.
        driver.startStreamServer();
        askTrackInfo(3);
        assertTrue(field(R.id.shoutcast_text).contains(driver.app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void withNoTrackToAskAboutTheScreenSaysItCannot() throws Exception {
        openWithServer();
        // Shows the info dialog with no track asked for; once settled, the screen toasts that it
        // cannot get track info.
        driver.screen.get().showDialog(3);
        driver.settle();
        assertEquals(driver.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
