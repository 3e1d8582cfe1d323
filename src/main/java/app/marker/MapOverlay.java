package app.marker;

import app.texture.GLTextureCache;

import java.util.ArrayList;

/**
 * A layer of icons drawn over the map tiles (a guide's POI icons or its map objects), shown between
 * a minimum and a maximum zoom. Its icons come from one texture atlas.
 */
public class MapOverlay {
    private final GLTextureCache atlas;
    private final float minZoom;
    private final float maxZoom;
    private final float iconScale;
    private final ArrayList<ZoomRange> items;
    /**
     * False until setSelectable(true) is called.
     */
    private boolean selectable;

    /**
     * @param iconScale screen units per atlas pixel and screen density unit: an icon of w atlas
     *                  pixels is w * iconScale / density screen units wide
     */
    public MapOverlay(GLTextureCache atlas, float minZoom, float maxZoom, int capacity, float iconScale) {
        this.atlas = atlas;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.iconScale = iconScale;
        this.items = new ArrayList<>(capacity);
    }

    public void add(ZoomRange item) {
        items.add(item);
    }

    /**
     * Returns the overlay's own list, not a copy, so changes to it change the overlay.
     */
    public ArrayList<ZoomRange> getItems() {
        return items;
    }

    public GLTextureCache getAtlas() {
        return atlas;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public float getIconScale() {
        return iconScale;
    }

    /**
     * Both ends are inclusive. With minZoom 14 and maxZoom 16, zooms 14.0 and 16.0 show the
     * overlay and 16.01 does not.
     */
    public boolean isShownAt(double zoom) {
        return zoom >= minZoom && zoom <= maxZoom;
    }
}
