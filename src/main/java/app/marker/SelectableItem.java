package app.marker;

import app.geometry.DistanceInfo;

/**
 * An item of a map overlay that a tap can select.
 */
public abstract class SelectableItem {
    /**
     * Not final, so ZoomRange can take its first interval's point when none is given.
     */
    protected DistanceInfo position;
    protected final float minZoom;
    protected final float maxZoom;
    /**
     * Starts false.
     */
    private boolean selected;

    protected SelectableItem(DistanceInfo position, float minZoom, float maxZoom) {
        this.position = position;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /**
     * The item's map point; null when it has none.
     */
    public DistanceInfo getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }
}
