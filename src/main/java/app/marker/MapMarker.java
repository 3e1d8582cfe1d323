package app.marker;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import app.geometry.DistanceInfo;

/**
 * A view shown on the map over a selected item, anchored to a map point.
 */
public interface MapMarker {
    /**
     * Adds the view to the map's container at a child index; action runs once the view has a size.
     */
    void addTo(ViewGroup container, int index, Runnable action);

    /**
     * Pairs with addTo; pass the container the view was added to.
     */
    void removeFrom(ViewGroup container);

    /**
     * Places the view's anchor at a screen point (pixels).
     */
    void moveTo(PointF point);

    /**
     * The rectangle (pixels) the view would cover with its anchor at the point.
     */
    RectF getBoundsAt(PointF point);

    /**
     * The map point the view is anchored to; null when it has none.
     */
    DistanceInfo getGeoCenter();

    void setAnimated(boolean animated);
}
