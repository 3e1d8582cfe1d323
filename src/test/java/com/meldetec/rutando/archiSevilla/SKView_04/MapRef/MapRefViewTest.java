package com.meldetec.rutando.archiSevilla.SKView_04.MapRef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.database.CursorReader;
import app.database.JgDatabase;
import app.geometry.DistanceInfo;
import app.guide.RouteArea;
import app.maparea.DrawableArea;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Dragging the reference map's view rectangle reports the map position it was dropped on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRefViewTest {

    @Test
    public void draggingTheRectangleReportsTheNewPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The guide's mapRef row: a 6 km square; its 600-pixel image is given directly.
        JgDatabase db = new JgDatabase(new File(activity.getCacheDir(), "ref.db"));
        db.open();
        // A 6000 m square from -670000 to -664000 and 4490000 to 4496000, centred on (-667000,
        // 4493000).
        CursorReader row = db.query("SELECT -670000 AS xmin_ref, 4490000 AS ymin_ref, -664000 AS xmax_ref,"
                + " 4496000 AS ymax_ref, 0 AS mapa_ref_res, 1 AS routeId");
        row.advance();
        final BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        // The image comes straight from this bitmap rather than from anything RouteArea would
        // load.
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
        final DistanceInfo[] reported = new DistanceInfo[1];
        view.setListener(new MapRefView.OnMapRefListener() {
            @Override
            public void onMapRefSelected(DistanceInfo distance) {
                reported[0] = distance;
            }
        });
        view.setSelectedMapRef(mapRef);
        // The map shows 800 x 600 units at zoom 15 around the square's centre.
        view.setDrawableArea(new DrawableArea(new DistanceInfo(-667000, 4493000), 800, 600, 0, 256, 15));
        shadowOf(Looper.getMainLooper()).idle();

        // The image is fitted into 400 pixels: 15 m a pixel. The rectangle's centre is in the middle.
        long t = 0;
        // Pressed on the view's middle, where the rectangle's centre sits.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // Only where the finger lifts counts; this intermediate point does not decide the result.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 230, 180, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 180, 0));

        // Dropped 50 pixels right and 20 up: 750 m east, 300 m north.
        assertEquals(-666250, reported[0].x, 0.01);
        assertEquals(4493300, reported[0].y, 0.01);
    }
}
