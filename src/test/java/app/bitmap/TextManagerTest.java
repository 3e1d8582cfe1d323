/*
 * Checks that TextManager finds resource strings whatever the case of the key, and that a pushed
 * map of translations overrides them until it is popped. It also checks the formatting of
 * distances, coordinates and track summaries.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.resources2.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class TextManagerTest {

    private final TextManager textManager = new TextManager(RuntimeEnvironment.getApplication(), ResourceIds.class);

    /** A pushed layer overrides the resource text until it is popped, even when it was the last layer. */
    @Test
    public void translationLayersOverrideResourceText() {
        assertEquals("Close", textManager.getString("Main_Alert_Close_App_Yes"));

        HashMap<String, String> guide = new HashMap<>();
        guide.put("main_alert_close_app_yes", "Quit");
        textManager.pushTranslations(guide);
        assertEquals("Quit", textManager.getString("main_alert_close_app_yes"));
        // A key missing from the pushed map falls through to the resource text.
        assertEquals("Cancel", textManager.getString("main_alert_close_app_no"));

        textManager.popTranslations();
        assertEquals("Close", textManager.getString("main_alert_close_app_yes"));
    }

    @Test
    public void formatsDistancesAndCoordinatesWithTheUnitStrings() {
        assertEquals("850 m", textManager.formatDistanceAuto(850f));
        // Past the metre range distances switch to kilometres: 1234 m shows two decimals, and
        // 62800 m rounds to a whole 63.
        assertEquals("1.23 km", textManager.formatDistanceAuto(1234f));
        assertEquals("63 km", textManager.formatDistanceAuto(62800f));
        // Longitude comes first in the call but latitude first in the text; 0.3891° × 60 = 23.35',
        // and 0.35' × 60 ≈ 21".
        assertEquals("37° 23' 21\" N, 5° 59' 4\" W", textManager.formatCoordinates(-5.9845, 37.3891));
        assertEquals("12.5 km, 1 h 30 min", textManager.formatTrackInfo(12.5f, 90));
    }
}
