package app.maparea;

import app.marker.SelectableItem;

/**
 * What the map renderer calls on its map view.
 */
public interface MapController2 {
    /**
     * Selects an item hit by a tap; true when it is (or already was) selected.
     */
    boolean selectItem(SelectableItem item);

    /**
     * The drawing surface has a new size (screen units).
     */
    void setViewSize(float width, float height);

    float getRotation();

    void setRotation(float angle);

    /**
     * The view's area changed.
     */
    void onMapEvent(MapEvent event);

    void onUpdate(boolean redraw);

    /**
     * The view's coordinates, with any running animation advanced to now.
     */
    MapController getCoords();
}
