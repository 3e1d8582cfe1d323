package com.meldetec.rutando.jg.JGView_04;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bitmap.TextManager;
import app.geometry.DistanceInfo;
import app.maparea.DrawableArea;
import app.resources2.ResourceIds;

import com.meldetec.rutando.archiSevilla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The scale bar shows, for the map's zoom, a rounded distance for its first step and three times it
 * for its third.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleViewTest {

    /** Ground metres per pixel of a map view at a zoom, at Seville's latitude. */
    static float metresPerPixel(double zoom) {
        DrawableArea area = new DrawableArea(new DistanceInfo(-667000, 4493000), 800, 600, 0, 256, zoom);
        // The projection's resolution holds only at the equator; cos(latitude), about 0.8 here,
        // turns it into ground distance.
        return (float) (area.getResolution() * Math.cos(Math.toRadians(area.getCenter().toGeoPoint().y)));
    }

    @Test
    public void showsTheScaleForTheZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextManager.init(activity.getApplication(), ResourceIds.class);
        ScaleView scale = new ScaleView(activity, null);
        // 301 pixels: three steps of 100.
        activity.setContentView(scale, new ViewGroup.LayoutParams(301, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lets the layout pass run, so the view has its 301-pixel width before setScale works out
        // the steps.
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = scale.findViewById(R.id.scaleText_1);
        TextView third = scale.findViewById(R.id.scaleText_2);

        // Zoom 15: about 3.8 m a pixel, 380 m a step, shown as 250 m.
        scale.setScale(metresPerPixel(15));
        // The step is rounded down, 380 to 250 rather than 500; the third label is three times the
        // rounded step, 750, not a rounded 1140.
        assertEquals("250 m", first.getText().toString());
        assertEquals("750 m", third.getText().toString());

        // Zoom 13: about 1.5 km a step, shown as 1 km.
        scale.setScale(metresPerPixel(13));
        // 1520 m rounds down to 1000 and shows in km; the third step is then 3 km.
        assertEquals("1 km", first.getText().toString());
        assertEquals("3 km", third.getText().toString());
    }
}
