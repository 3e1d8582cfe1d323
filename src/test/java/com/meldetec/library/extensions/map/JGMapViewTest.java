package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;
import app.geometry.MapRect;
import app.maparea.MapArea;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map widget as a guide's map screen uses it: it opens on the guide's origin and zoom, keeps its
 * view inside the guide's areas, and selects the icon a tap hits.
 */
@RunWith(RobolectricTestRunner.class)
public class JGMapViewTest {
    /** A guide area of 6 km by 6 km (map metres), zooms 12 to 18. */
    static final String AREAS = "<areas><area xmin=\"-670000\" ymin=\"4490000\" xmax=\"-664000\" ymax=\"4496000\""
            + " zmin=\"12\" zmax=\"18\"/></areas>";
    /**
     * The middle of the area: halfway between -670000 and -664000, and between 4490000 and
     * 4496000.
     */
    static final DistanceInfo ORIGIN = new DistanceInfo(-667000, 4493000);

    JGMapView map;
    ArrayList<MapArea> areas;

    @Before
    public void openMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new JGMapView(activity, null);
        activity.setContentView(map, new ViewGroup.LayoutParams(800, 600));
        // Lets the view be laid out at 800 x 600 before the guide's settings are applied.
        idle();
        // What the guide's map screen does with the guide's areas, zooms and origin.
        areas = MapArea.parse(AREAS, 1f);
        map.setZoomMin(12);
        map.setZoomMax(18);
        map.setClipBounds(areas);
        map.setTarget(ORIGIN, 15);
        map.restoreView(2);
        map.enableRender(true);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves at 20 ms steps, each a tenth of the way: 60 px each for a 600 px drag.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // Lifted after a rest, so the drag ends without a fling.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    boolean viewInsideArea() {
        Bounds area = areas.get(0).getBounds();
        Bounds view = map.getDrawableArea().getBounds();
        double eps = 1e-6;
        // Tolerance for floating-point error in the bounds.
        return view.minX >= area.minX - eps && view.maxX <= area.maxX + eps
                && view.minY >= area.minY - eps && view.maxY <= area.maxY + eps;
    }

    @Test
    public void opensOnOriginAndKeepsInsideTheAreas() {
        assertEquals(ORIGIN, map.getCenter());
        assertEquals(15.0, map.getZoom(), 1e-9);
        assertEquals(800, map.getDrawableArea().getScreenWidth(), 0);

        // Dragging the map far to the left would show what lies east of the area.
        drag(700, 300, 100, 300);
        // Three 600 px drags left would carry the view past the east edge without the clip bounds.
        drag(700, 300, 100, 300);
        drag(700, 300, 100, 300);
        assertTrue(map.getCenter().x > ORIGIN.x);
        assertTrue(viewInsideArea());

        // Zooming far out stops where the area fills the view, the centre still inside it.
        map.setZoom(12);
        idle();
        assertEquals(14.35, map.getDrawableArea().getZoom(), 0.01);
        assertTrue(areas.get(0).containsPoint(map.getCenter()));
    }

    @Test
    public void deepZoomTilesOfAnAreaWithAMargin() {
        // An area with a 10-pixel margin keeps its tiles at every zoom up to 28.
        ArrayList<MapArea> list = MapArea.parse("<areas><area xmin=\"-670000\" ymin=\"4490000\" xmax=\"-664000\""
                + " ymax=\"4496000\" zmin=\"12\" zmax=\"28\" radio=\"10\"/></areas>", 1f);
        MapArea area = list.get(0);
        for (int z = 12; z <= 28; z++) {
            // A zero-size rect on the origin, tested at each zoom from 12 to 28.
            MapRect centre = MapRect.create(ORIGIN.x, ORIGIN.y, ORIGIN.x, ORIGIN.y, z);
            assertTrue("zoom " + z, area.containsTile(centre));
        }
        // x -700000 is 30 km west of the area's edge at -670000, far beyond a 10-pixel margin at
        // zoom 20.
        assertFalse(area.containsTile(MapRect.create(-700000, 4493000, -700000, 4493000, 20)));
    }
}
