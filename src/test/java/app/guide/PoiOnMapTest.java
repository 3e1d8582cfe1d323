/*
 * Drives a single POI on the map widgets. poiAt builds a Poi from one constant SQL row. The first
 * test puts the Poi's ZoomRange in a selectable overlay on an 800 by 600 JGMapView centred on it.
 * It taps the centre to select it and get a PoiInfoView marker, then taps elsewhere to clear it.
 * The second test gives a MapRefView the POI and then a reference area over the same 6 km square,
 * and checks where the POI's view lands.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKView_04.MapRef.MapRefView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A guide's POI on the map widgets: a tap on its icon selects it and shows PoiInfoView as its marker
 * (a tap elsewhere clears it), and the reference map places its icon.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiOnMapTest {

    /**
     * Set by the first test before tap is called; tap dispatches to it.
     */
    JGMapView map;

    /**
     * Down and up at one point, 50 ms apart, so the map reads them as a single tap.
     */
    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap is confirmed once no second tap follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** One POI row of a guide's pois table, at the map's origin. */
    static Poi poiAt(Activity activity, GLTextureCache atlas) {
        // Settings and texts are loaded before the Poi is constructed from the row.
        PlistSettings.loadFromAssets(activity, "appData.plist");
        TextManager.init(activity.getApplication(), ResourceIds.class);
        // Only evaluates a constant SELECT, so the file needs no tables.
        JgDatabase db = new JgDatabase(new File(activity.getCacheDir(), "guide.db"));
        db.open();
        // The coordinates are the middle of the clip area used below: (-670000 + -664000) / 2 =
        // -667000 and (4490000 + 4496000) / 2 = 4493000. Zoom 12 to 18 matches the overlay and
        // clip ranges.
        CursorReader row = db.query("SELECT 'p1' AS id, -667000 AS xp, 4493000 AS yp, 'museo' AS icono,"
                + " 'Museo' AS descrip, 12 AS zoom_min, 18 AS zoom_max");
        // The cursor must be on its first row before the Poi reads its columns.
        row.advance();
        // Built with an empty icon loader map and a new string cache. The row is closed right
        // after, so the Poi must already hold what the tests use.
        Poi poi = new Poi(row, 1, null, atlas, new HashMap<String, IconLoader>(), new StringCache<String>(), null);
        row.close();
        db.close();
        return poi;
    }

    @Test
    public void tapOnIconSelectsPoiAndShowsItsMarker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same atlas goes to the Poi and to the overlay that draws it.
        GLTextureCache atlas = new GLTextureCache(new File(activity.getCacheDir(), "poimap"));
        final Poi poi = poiAt(activity, atlas);
        MapOverlay poiLayer = new MapOverlay(atlas, 12, 18, 1, 1f);
        poiLayer.setSelectable(true);
        // The overlay holds the POI's ZoomRange, not the Poi; onSelect recovers the Poi through
        // getOwner.
        poiLayer.add(poi.getZoomRange());

        map = new JGMapView(activity, null);
        // The map is laid out at 800 by 600, so its centre is 400, 300.
        activity.setContentView(map, new ViewGroup.LayoutParams(800, 600));
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, so the anonymous listener can count deselections.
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
        // The clip area is a 6000 m square with zoom 12 to 18.
        map.setClipBounds(MapArea.parse("<areas><area xmin=\"-670000\" ymin=\"4490000\" xmax=\"-664000\""
                + " ymax=\"4496000\" zmin=\"12\" zmax=\"18\"/></areas>", 1f));
        // Zoom 15 lies inside the 12 to 18 range, so the POI's icon is shown.
        map.setTarget(poi.getPosition(), 15);
        map.restoreView(2);
        map.addOverlay(poiLayer);
        // Rendering starts only after the overlay is added; the idle that follows lets a frame
        // run.
        map.enableRender(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The POI is in the middle of the map.
        tap(402, 298);
        assertTrue(poi.getZoomRange().isSelected());
        // The marker is added after the map's existing child, so it sits at index 1.
        assertEquals(2, map.getChildCount());
        PoiInfoView marker = (PoiInfoView) map.getChildAt(1);
        assertSame(poi, marker.getItem());

        // A point far from the centre hits no icon, so the selection is cleared, onDeselect runs
        // once and the marker is removed.
        tap(100, 100);
        assertFalse(poi.getZoomRange().isSelected());
        assertEquals(1, deselected[0]);
        assertEquals(1, map.getChildCount());
    }

    @Test
    public void referenceMapPlacesPoisGivenBeforeItsImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Poi poi = poiAt(activity, new GLTextureCache(new File(activity.getCacheDir(), "poimap")));
        JgDatabase db = new JgDatabase(new File(activity.getCacheDir(), "ref.db"));
        db.open();
        // Same square as the POI's clip area; the row supplies the reference area's bounds.
        CursorReader row = db.query("SELECT -670000 AS xmin_ref, 4490000 AS ymin_ref, -664000 AS xmax_ref,"
                + " 4496000 AS ymax_ref, 0 AS mapa_ref_res, 1 AS routeId");
        row.advance();
        final BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        // Overriding getMapDrawable hands the view a 600 by 600 image without loading one from the
        // guide.
        RouteArea mapRef = new RouteArea(row, 1, null) {
            @Override
            public BitmapDrawable getMapDrawable() {
                return image;
            }
        };
        row.close();
        db.close();

        MapRefView view = new MapRefView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        // The POIs are given before the reference area that carries the image, the order the test
        // name describes.
        view.setPOIS(Collections.singletonList(poi));
        view.setSelectedMapRef(mapRef);
        shadowOf(Looper.getMainLooper()).idle();

        // The POI is at the centre of the 6 km square, fitted into 400 pixels.
        ViewGroup pois = view.findViewById(R.id.poisLayout);
        // The POI is 3000 m into each 6000 m side: 3000 / 6000 × 400 = 200 pixels on both axes,
        // within half a pixel.
        assertEquals(200, pois.getChildAt(0).getTranslationX(), 0.5);
        assertEquals(200, pois.getChildAt(0).getTranslationY(), 0.5);
    }
}
