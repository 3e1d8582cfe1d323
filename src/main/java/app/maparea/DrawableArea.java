package app.maparea;

import android.graphics.PointF;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;

/**
 * The part of the map a view shows: its centre (map metres), its size in screen units, its
 * rotation (radians) and its zoom level. The resolution (map metres per screen unit) follows from
 * the zoom: the world is one tile of tileSize units at zoom 0. Changes made between
 * {@link #beginUpdate()} and {@link #endUpdate()} are applied together (or by {@link #update()}).
 */
public class DrawableArea {
    private final double baseScale;
    private final int tileSize;
    private final DistanceInfo center;
    private float screenWidth;
    private float screenHeight;
    private float rotation;
    private double zoom;
    private double minZoom = 0;
    private double maxZoom = 28.0;
    private double lastZoom;
    private boolean changingScale;
    private int updateDepth;

    private double resolution;
    private double cos = 1;
    private double sin = 0;
    private final Bounds bounds = new Bounds();

    public DrawableArea(DistanceInfo center, float width, float height, float rotation, int tileSize, double zoom) {
        // The area keeps its own centre object. setCenter and translate change it in place, and
        // getCenter returns it, so holders of that object see every move.
        this.center = new DistanceInfo(center);
        this.screenWidth = width;
        this.screenHeight = height;
        this.rotation = rotation;
        this.tileSize = tileSize;
        // This is metres per screen unit at zoom 0: the world's width spread over one tile.
        this.baseScale = 2 * DistanceInfo.HALF_WORLD / tileSize;
        this.zoom = zoom;
        this.lastZoom = zoom;
        update();
    }

    public DrawableArea(DrawableArea other) {
        this(other.center, other.screenWidth, other.screenHeight, other.rotation, other.tileSize, other.zoom);
        minZoom = other.minZoom;
        maxZoom = other.maxZoom;
        // The first update ran with the default limits of 0 to 28. This one clamps the zoom to the
        // copied limits.
        update();
    }

    public DistanceInfo getCenter() {
        return center;
    }

    public void setCenter(DistanceInfo c) {
        center.x = c.x;
        center.y = c.y;
        changed();
    }

    /**
     * Width of the view in map metres.
     */
    public double getWidth() {
        return screenWidth * resolution;
    }

    /**
     * Height of the view in map metres.
     */
    public double getHeight() {
        return screenHeight * resolution;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public void setSize(float width, float height) {
        screenWidth = width;
        screenHeight = height;
        changed();
    }

    /**
     * Rotation of the map on the screen, in radians.
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        changed();
    }

    public double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(double minZoom) {
        // A new limit takes effect only at the next update.
        this.minZoom = minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Map metres per screen unit.
     */
    public double getResolution() {
        return resolution;
    }

    /**
     * The axis-aligned box of the (possibly rotated) view, in map metres.
     */
    public Bounds getBounds() {
        return bounds;
    }

    /**
     * The view's rectangle in the frame turned by the view's rotation: the centre rotated into that
     * frame, with the view's own width and height.
     */
    public Bounds getAlignedBounds(Bounds out) {
        double x = center.x * cos - center.y * sin;
        double y = center.x * sin + center.y * cos;
        double hw = getWidth() / 2;
        double hh = getHeight() / 2;
        out.minX = x - hw;
        out.maxX = x + hw;
        out.minY = y - hh;
        out.maxY = y + hh;
        return out;
    }

    /**
     * Scales the shown extent by f (above 1 shows more map) about the centre.
     */
    public void scale(double f) {
        if (f > 0) {
            // f = 2 lowers the zoom by 1, which doubles the resolution. f = 0.5 raises it by 1. An
            // f of 0 or less is ignored, since its log is undefined.
            zoom -= Math.log(f) / Math.log(2);
            changed();
        }
    }

    public void translate(double dx, double dy) {
        center.x += dx;
        center.y += dy;
        changed();
    }

    /**
     * True when the last applied change moved the zoom.
     */
    public boolean isChangingScale() {
        return changingScale;
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        // An unmatched endUpdate does not drive the depth below zero. Only the end that reaches
        // depth 0 applies the batch.
        if (updateDepth > 0) {
            updateDepth--;
        }
        changed();
    }

    private void changed() {
        if (updateDepth == 0) {
            update();
        }
    }

    /**
     * Applies the state: keeps the zoom within its limits and recomputes resolution and bounds.
     * Setters do this themselves except between beginUpdate and endUpdate.
     */
    public void update() {
        // minZoom is checked last, so it wins when minZoom exceeds maxZoom.
        if (zoom > maxZoom) {
            zoom = maxZoom;
        }
        if (zoom < minZoom) {
            zoom = minZoom;
        }
        // The zoom is compared with the last applied one, so a whole batch counts as one change.
        // An update with no zoom change clears the flag.
        changingScale = zoom != lastZoom;
        lastZoom = zoom;
        // Each zoom step halves it. Example: zoom 3 gives baseScale / 8.
        resolution = baseScale / Math.pow(2, zoom);
        cos = Math.cos(rotation);
        sin = Math.sin(rotation);
        // Box around the rotated rectangle: half extents projected on both axes.
        double hw = getWidth() / 2;
        double hh = getHeight() / 2;
        // Example: a rotation of 90° with a 200 × 100 m view gives ex = 50 and ey = 100.
        double ex = Math.abs(hw * cos) + Math.abs(hh * sin);
        double ey = Math.abs(hw * sin) + Math.abs(hh * cos);
        bounds.minX = center.x - ex;
        bounds.maxX = center.x + ex;
        bounds.minY = center.y - ey;
        bounds.maxY = center.y + ey;
    }

    /**
     * The map point at a screen position (screen units, y down) of a view whose centre is at
     * (halfWidth, halfHeight). Written into out when given.
     */
    public DistanceInfo screenToMap(PointF screen, float halfWidth, float halfHeight, DistanceInfo out) {
        DistanceInfo p = mapPoint(center, screen.x - halfWidth, screen.y - halfHeight);
        // With no out, a new point is returned. Otherwise the result is copied into out.
        if (out == null) {
            return p;
        }
        out.setFrom(p);
        return out;
    }

    /**
     * The map point that lies (x, y) screen units (y down) from the map point t.
     */
    public DistanceInfo mapPoint(DistanceInfo t, float x, float y) {
        double dx = x * resolution;
        // Screen y grows downward and map y grows upward, hence the sign.
        double dy = -y * resolution;
        return new DistanceInfo(t.x + dx * cos - dy * sin, t.y + dx * sin + dy * cos);
    }

    /**
     * The map point (x, y) screen units from the centre.
     */
    public DistanceInfo pointAt(float x, float y) {
        return mapPoint(center, x, y);
    }

    /**
     * The screen position (screen units, y down, origin at the top-left corner) of a map point.
     */
    public PointF mapToScreen(DistanceInfo p, PointF out) {
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        // Inverse rotation, then metres to screen units.
        double sx = (dx * cos + dy * sin) / resolution;
        double sy = (-dx * sin + dy * cos) / resolution;
        out.set((float) (screenWidth / 2 + sx), (float) (screenHeight / 2 - sy));
        return out;
    }
}
