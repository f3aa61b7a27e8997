package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

import java.util.List;

/** The start: the launcher lists each screen, and the one tapped opens with its list. */
public class LauncherTest extends ScreenTest {

    public LauncherTest(String screenClass, String title) {
        super(screenClass, title);
    }

    @Test
    public void tappingAScreenOpensItWithItsTracksAndTitle() throws Exception {
        Activity screen = openWithServer();

        assertEquals("com.rendario.tyjfjy." + screenClass, screen.getClass().getName());
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        String[] titles = array("track_titles");
        List<String> rows = driver.rowTitles();
        assertEquals(titles[0], rows.get(0));
        assertEquals(titles[1], rows.get(1));
        // The remote playlist at the end is replaced by the tracks it lists.
        assertTrue(rows.toString(), rows.contains("Bell"));
    }
}
