package com.meldetec.rutando.archiSevilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.bitmap.TextManager;
import app.guide.GuideMap;
import app.imageviewer.AppSettings;
import app.server.SessionManager;
import app.settings.ArrayValue;
import app.settings.DictValue;
import app.settings.PlistSettings;
import app.settings.PlistValue;

/**
 * The app as it starts (MainApp), in a sandbox of its own (native graphics) apart from the unit tests,
 * since the start fills the static caches the unit tests open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainAppTest {

    /** onCreate runs to its end with the app's own settings and resources. */
    @Test
    public void onCreateStartsOneSessionPerConfiguredServer() {
        // Each configured server is a dictionary whose "id" must name a started session.
        ArrayValue servers = PlistSettings.getInstance().getArray(AppSettings.programsKey);
        assertTrue(servers.size() > 0);
        for (PlistValue server : servers.getList()) {
            assertNotNull(SessionManager.getInstance().findSession(((DictValue) server).getString("id", null)));
        }
        assertNotNull(SessionManager.getInstance().getActiveSession());
        // A non-empty language string shows the texts were loaded during start.
        assertFalse(TextManager.getInstance().getString("language").isEmpty());
        // Start leaves GuideMap.baseWidth at 2.
        assertEquals(2f, GuideMap.baseWidth, 0f);
    }

}
