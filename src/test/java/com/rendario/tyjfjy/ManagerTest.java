/*
 * Runs the same LOAD, EXPAND and CANCEL checks against every playlist manager class, each found by
 * appending "_PlaylistManager" to a screen id. The parameters are every screen from Screens.all
 * plus four ids listed here. A manager holds its playlist in a static setter and getter pair that
 * slot finds by reflection. The tests place a playlist there before EXPAND and clear it before
 * LOAD. Results are read from the STATUS the manager keeps in its shared preferences, the file it
 * writes and the broadcasts it sends.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Every playlist manager, the absent screens' too: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagerTest {
    /**
     * Prefix of every extra key the managers read; the intents append a key name to it.
     */
    private static final String EXTRA = "com.rendario.tyjfjy.PlaylistManager.extra.";
    private final String screen;
    private final AppDriver driver = new AppDriver();
    private final Class<?> manager;

    public ManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // Class.forName throws here when an id has no manager class, so that parameter fails
        // during construction.
        this.manager = Class.forName("com.rendario.tyjfjy." + screen + "_PlaylistManager");
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> all = new ArrayList<Object[]>();
        for (Object[] s : Screens.all()) {
            // Only each screen's id, the first element of its row, is kept.
            all.add(new Object[] {s[0]});
        }
        for (String absent : new String[] {"Audio293014", "Audio293023", "Audio293031", "Audio293034"}) {
            all.add(new Object[] {absent});
        }
        return all;
    }

    @After
    public void stopServers() throws Exception {
        driver.stopServers();
    }

    /** The manager's static slot for the playlist it hands over: (setter, getter). */
    private Method slot(boolean setter) {
        // Returns the first static method that matches: for the setter, exactly one Playlist
        // parameter; for the getter, no parameters and a Playlist return. setAccessible lets
        // private slots be called.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter ?
                    m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class :
                    m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("No playlist slot in " + manager);
    }

    /**
     * Action names carry the screen id; every intent targets the manager class and names
     * manager_test.json as its file.
     */
    private Intent intent(String action) {
        Intent intent = new Intent("com.rendario.tyjfjy." + screen + ".PlaylistManager.action." + action,
                null, driver.app, manager);
        intent.putExtra(EXTRA + "FILENAME", "manager_test.json");
        return intent;
    }

    private Intent expandIntent() throws Exception {
        // Places a playlist with id "Test/list", built by PlaylistExpander, in the manager's
        // static slot for EXPAND to work on.
        slot(true).invoke(null, new Playlist.PlaylistExpander("Test/list", "Test").build());
        Intent expand = intent("EXPAND");
        // Every manager is given the Audio292992 resource arrays, so every parameter expands the
        // same tracks.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio292992_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio292992_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio292992_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio292992_track_types);
        // Asks the manager to save the expanded list, which produces the SAVED status and the file
        // the test checks for.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private PlaylistStatus status() {
        // Reads the string stored under STATUS in the manager's own preferences file; when it is
        // absent, "UNKNOWN" is handed to valueOf.
        return PlaylistStatus.valueOf(driver.app.getSharedPreferences(
                "com.rendario.tyjfjy." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN"));
    }

    /**
     * A track titled Bell shows that the remote playlist's tracks were added to the list.
     */
    private static boolean hasBell(Playlist playlist) {
        for (int i = 0; i < playlist.size(); i++) {
            if ("Bell".equals(playlist.getItem(i).title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandsSavesAndLoadsTheList() throws Exception {
        // The remote playlist is fetched from this server, so EXPAND needs it running.
        driver.startWebServer(AppDriver.WEB_PORT);
        driver.deliver(expandIntent());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(driver.app.getFilesDir(), "manager_test.json").exists());

        // Clearing the slot shows that LOAD fills it again from the saved file and does not just
        // keep the playlist placed earlier.
        slot(true).invoke(null, (Playlist) null);
        Intent load = intent("LOAD");
        // One day in milliseconds (24 × 60 × 60 × 1000 = 86400000); the file just written is
        // younger than that, so LOAD reports FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        driver.deliver(load);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) slot(false).invoke(null);
        assertEquals("Test/list", loaded.id);
        assertTrue(hasBell(loaded));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The cancel comes while the manager waits for the remote playlist, as from another
        // component while its worker is busy.
        driver.serveSlowly("audio/x-mpegurl", PlaylistTest.gongList(),
                () -> driver.deliver(intent("CANCEL")));
        driver.deliver(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anExpandCancelledBeforeItStartsIsReportedOnce() throws Exception {
        Intent expand = expandIntent();
        // Creates the service without starting it, so the test can run its start and handle steps
        // in a chosen order.
        Service service = (Service) Robolectric.buildService(manager.asSubclass(Service.class), expand)
                .create().get();
        // The cancel reaches onStartCommand while the expand still waits in the queue.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The queued expand is then handled by calling onHandleIntent through reflection, as the
        // worker would after the cancel.
        handle.invoke(service, expand);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        int errors = 0;
        for (Intent sent : shadowOf(driver.app).getBroadcastIntents()) {
            errors += sent.getAction().endsWith("PlaylistManager.broadcast.ERROR") ? 1 : 0;
        }
        // The cancelled expand must produce exactly one ERROR broadcast.
        assertEquals(1, errors);
    }
}
