package app.marker;

import app.geometry.DistanceInfo;
import app.texture.TextureEntry;

import java.util.ArrayList;

/**
 * One icon of a map overlay, shown between a minimum and a maximum zoom. Its "intervalos" text can
 * narrow that to zoom intervals, each optionally with its own map point: entries separated by
 * semicolons, each "zmin,zmax" or "zmin,zmax,x,y" (e.g. "14,16,-665000,4490000;16,19").
 */
public class ZoomRange extends SelectableItem {
    private static class Interval {
        final double min;
        final double max;
        final DistanceInfo position;

        Interval(double min, double max, DistanceInfo position) {
            this.min = min;
            this.max = max;
            this.position = position;
        }
    }

    private final ArrayList<Interval> intervals;
    private TextureEntry icon;
    private Object owner;
    private boolean hidden;
    /**
     * A new item is visible and not hidden.
     */
    private boolean visible = true;
    private float angle;

    public ZoomRange(DistanceInfo position, float minZoom, float maxZoom) {
        super(position, minZoom, maxZoom);
        // Null intervals mean the whole minZoom..maxZoom range, drawn at the one position.
        this.intervals = null;
    }

    public ZoomRange(String intervals, DistanceInfo position, float minZoom, float maxZoom) {
        super(position, minZoom, maxZoom);
        this.intervals = parseIntervals(intervals, position);
        // With no position given, the first interval's point stands for the item. It stays null
        // when that interval has no x,y either.
        if (this.position == null && !this.intervals.isEmpty()) {
            this.position = this.intervals.get(0).position;
        }
    }

    public ZoomRange(String intervals, float minZoom, float maxZoom) {
        this(intervals, null, minZoom, maxZoom);
    }

    private static ArrayList<Interval> parseIntervals(String text, DistanceInfo position) {
        ArrayList<Interval> list = new ArrayList<>();
        // text must not be null. An empty text gives one empty entry, which has fewer than two
        // fields and is skipped.
        for (String entry : text.split(";")) {
            // Fields split on commas or whitespace, so "14, 16" and "14 16" both read as zmin 14,
            // zmax 16. A leading comma gives an empty first field, which fails to parse, so the
            // entry is dropped.
            String[] f = entry.trim().split("[,\\s]+");
            try {
                // Fields beyond the fourth are ignored. Three fields count as two, dropping x.
                if (f.length >= 4) {
                    list.add(new Interval(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                            new DistanceInfo(Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
                } else if (f.length >= 2) {
                    // Two-field entries share the constructor's position, which may be null.
                    list.add(new Interval(Double.parseDouble(f[0]), Double.parseDouble(f[1]), position));
                }
            } catch (NumberFormatException e) {
                // An entry that is not numbers is skipped.
            }
        }
        return list;
    }

    public void setIcon(TextureEntry icon) {
        this.icon = icon;
    }

    public TextureEntry getIcon() {
        return icon;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    /**
     * A hidden item is never shown, whatever its visibility.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Rotation of the icon, radians.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Bounds are inclusive, and where intervals overlap the first listed one wins.
     */
    private Interval intervalAt(double zoom) {
        for (Interval i : intervals) {
            if (zoom >= i.min && zoom <= i.max) {
                return i;
            }
        }
        return null;
    }

    /**
     * True when the item is drawn at a zoom: visible, not hidden, within its zoom range and, when
     * it has intervals, within one of them that gives it a point.
     */
    public boolean isShownAt(double zoom) {
        if (hidden || !visible || zoom < minZoom || zoom > maxZoom) {
            return false;
        }
        if (intervals == null) {
            return position != null;
        }
        Interval i = intervalAt(zoom);
        // A two-field interval has only the constructor's position. With none given, the item is
        // not drawn at that interval's zooms, even after position was taken from the first
        // interval.
        return i != null && i.position != null;
    }

    /**
     * The map point the item is drawn at for a zoom.
     */
    public DistanceInfo getPositionAt(double zoom) {
        // Outside every interval this falls back to position, although isShownAt is false there.
        if (intervals != null) {
            Interval i = intervalAt(zoom);
            if (i != null && i.position != null) {
                return i.position;
            }
        }
        return position;
    }
}
