/*
 * Installs guide 1, loads card 4's panoramas through PoiCard and checks that the first one's
 * angles are held in radians. It ends by dropping guide 1's cached resources.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.bitmap.TextManager;
import app.bitmap2.CachedResource;
import app.database.DatabaseManager;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.GuideFixture;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    /** A card's panorama from its XML: every angle, fovmin and fovmax included, comes in degrees and is kept in radians. */
    @Test
    public void readsThePanoramaAnglesInRadians() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        DatabaseManager databases = new DatabaseManager(context, "");
        GuideFixture.install(context, databases, 1);

        // Card 4's two panoramas.
        ArrayList<Panorama> panos = PoiCard.loadPanos("4", 1, databases);
        assertEquals(2, panos.size());
        Panorama pano = panos.get(0);
        // π/3, π/6, π/2 and -π are 60°, 30°, 90° and -180°, each checked to within 1e-5.
        assertEquals(Math.PI / 3, pano.getFov(), 1e-5);
        assertEquals(Math.PI / 6, pano.getFovMin(), 1e-5);
        assertEquals(Math.PI / 2, pano.getFovMax(), 1e-5);
        assertEquals(-Math.PI, pano.getHAngleMin(), 1e-5);
        // Drops the resources cached for guide 1 once the checks pass.
        CachedResource.invalidateResources(1);
    }
}
