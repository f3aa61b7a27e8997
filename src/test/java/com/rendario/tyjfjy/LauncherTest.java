package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** The start: the launcher lists each screen, and the one tapped opens with its list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LauncherTest {
    private final String screenClass;
    private final String title;
    private final AppDriver driver = new AppDriver();

    public LauncherTest(String screenClass, String title) {
        this.screenClass = screenClass;
        this.title = title;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    @After
    public void stopServers() throws Exception {
        driver.stopServers();
    }

    @Test
    public void tappingAScreenOpensItWithItsTracksAndTitle() throws Exception {
        driver.startWebServer(AppDriver.WEB_PORT);
        Activity screen = driver.open(title);

        assertEquals("com.rendario.tyjfjy." + screenClass, screen.getClass().getName());
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(screen.getResources()
                .getIdentifier(screenClass + "_track_titles", "array", screen.getPackageName()));
        List<String> rows = driver.rowTitles();
        assertEquals(titles[0], rows.get(0));
        assertEquals(titles[1], rows.get(1));
        // The remote playlist at the end is replaced by the tracks it lists.
        assertTrue(rows.toString(), rows.contains("Bell"));
    }
}
