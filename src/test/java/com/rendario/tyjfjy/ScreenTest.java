package com.rendario.tyjfjy;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** Base of the tests that go through every screen in the build the way a user goes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    final String screenClass;
    final String title;
    final AppDriver driver = new AppDriver();

    ScreenTest(String screenClass, String title) {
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

    /** Opens the screen from the launcher with the stand-in web server up. */
    android.app.Activity openWithServer() throws Exception {
        driver.startWebServer(AppDriver.WEB_PORT);
        return driver.open(title);
    }

    /** A string array of the screen's own, such as "track_titles". */
    String[] array(String name) {
        android.content.res.Resources res = driver.app.getResources();
        return res.getStringArray(res.getIdentifier(screenClass + "_" + name, "array",
                driver.app.getPackageName()));
    }
}
