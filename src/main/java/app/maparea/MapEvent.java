package app.maparea;

import app.geometry.DistanceInfo;

/**
 * A change of a map view's area. Each {@link #setArea(DrawableArea)} compares the area with the
 * state seen at the previous call, so one event object follows one view.
 */
public class MapEvent {
    private DrawableArea area;
    /**
     * The NaN width, height and rotation never equal a real value, so the first setArea reports a
     * resize and a rotation, and through the resize a centre change.
     */
    private final DistanceInfo lastCenter = new DistanceInfo(Double.NaN, Double.NaN);
    private double lastWidth = Double.NaN;
    private double lastHeight = Double.NaN;
    private float lastRotation = Float.NaN;
    private boolean centerDirty;
    private boolean resized;
    private boolean rotated;

    public MapEvent() {
    }

    public void setArea(DrawableArea area) {
        this.area = area;
        if (area == null) {
            // The last state is kept, so the next area is compared with the one seen before the
            // null.
            centerDirty = resized = rotated = false;
            return;
        }
        resized = area.getWidth() != lastWidth || area.getHeight() != lastHeight;
        // A new extent moves the edges as well, so it counts as a centre change too.
        centerDirty = resized || !area.getCenter().equals(lastCenter);
        rotated = area.getRotation() != lastRotation;
        lastCenter.setFrom(area.getCenter());
        lastWidth = area.getWidth();
        lastHeight = area.getHeight();
        lastRotation = area.getRotation();
    }

    public DrawableArea getArea() {
        return area;
    }

    /**
     * True when the centre or the extent changed.
     */
    public boolean isCenterDirty() {
        return centerDirty;
    }

    /**
     * True when the extent (width or height in map metres) changed.
     */
    public boolean isResizable() {
        return resized;
    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * True when anything changed.
     */
    public boolean isChanged() {
        return centerDirty || resized || rotated;
    }
}
