package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.bitmap.StringCache;
import app.bitmap.TextManager;
import app.database.CursorReader;
import app.database.JgDatabase;
import app.geo.GeoPoint;
import app.maparea.MapArea;
import app.maparea.MapEvent;
import app.maparea.MapListener;
import app.marker.MapMarker;
import app.marker.MapOverlay;
import app.marker.SelectableItem;
import app.marker.ZoomRange;
import app.poi.view.PoiInfoView;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;
import app.texture.GLTextureCache;

import com.meldetec.library.extensions.map.JGMapView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap on a POI's icon on the map selects the POI and shows PoiInfoView as its marker; a tap
 * elsewhere clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiMapSelectionTest {

    JGMapView map;

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap is confirmed once no second tap follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapOnIconSelectsPoiAndShowsItsMarker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlistSettings.loadFromAssets(activity, "appData.plist");
        TextManager.init(activity.getApplication(), ResourceIds.class);

        // One POI row of a guide's pois table, at the map's origin.
        JgDatabase db = new JgDatabase(new File(activity.getCacheDir(), "guide.db"));
        db.open();
        CursorReader row = db.query("SELECT 'p1' AS id, -667000 AS xp, 4493000 AS yp, 'museo' AS icono,"
                + " 'Museo' AS descrip, 12 AS zoom_min, 18 AS zoom_max");
        row.advance();
        GLTextureCache atlas = new GLTextureCache(new File(activity.getCacheDir(), "poimap"));
        final Poi poi = new Poi(row, 1, null, atlas, new HashMap<String, IconLoader>(), new StringCache<String>(), null);
        row.close();
        db.close();
        MapOverlay poiLayer = new MapOverlay(atlas, 12, 18, 1, 1f);
        poiLayer.setSelectable(true);
        poiLayer.add(poi.getZoomRange());

        map = new JGMapView(activity, null);
        activity.setContentView(map, new ViewGroup.LayoutParams(800, 600));
        shadowOf(Looper.getMainLooper()).idle();
        final int[] deselected = {0};
        map.setListener(new MapListener() {
            @Override
            public MapMarker onSelect(JGMapView view, SelectableItem item) {
                PoiInfoView marker = new PoiInfoView(view.getContext());
                marker.setItem((Poi) ((ZoomRange) item).getOwner());
                return marker;
            }

            @Override
            public void onDeselect(JGMapView view, SelectableItem item) {
                deselected[0]++;
            }

            @Override
            public int getDelay(JGMapView view, SelectableItem item) {
                return 0;
            }

            @Override
            public void onMapEvent(JGMapView view, MapEvent event) {
            }

            @Override
            public void onLongPress(GeoPoint point) {
            }
        });
        map.setClipBounds(MapArea.parse("<areas><area xmin=\"-670000\" ymin=\"4490000\" xmax=\"-664000\""
                + " ymax=\"4496000\" zmin=\"12\" zmax=\"18\"/></areas>", 1f));
        map.setTarget(poi.getPosition(), 15);
        map.restoreView(2);
        map.addOverlay(poiLayer);
        map.enableRender(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The POI is in the middle of the map.
        tap(402, 298);
        assertTrue(poi.getZoomRange().isSelected());
        assertEquals(2, map.getChildCount());
        PoiInfoView marker = (PoiInfoView) map.getChildAt(1);
        assertSame(poi, marker.getItem());

        tap(100, 100);
        assertFalse(poi.getZoomRange().isSelected());
        assertEquals(1, deselected[0]);
        assertEquals(1, map.getChildCount());
    }
}
