package app.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Items bucketed by the map tile that holds their position, inside one root tile. Insertions are
 * staged and become visible to {@link #query} after {@link #commit()}.
 */
public class SpatialIndex<T> {
    private final TileMath root;
    private final Bounds rootBounds;
    private final HashMap<TileMath, ArrayList<T>> buckets = new HashMap<>();
    /**
     * Kept apart from buckets so queries made while inserting see only committed items.
     */
    private final HashMap<TileMath, ArrayList<T>> staged = new HashMap<>();

    public SpatialIndex(TileMath root) {
        this.root = root;
        this.rootBounds = root.getBounds();
    }

    /**
     * Stages an item under the tile at the given zoom that holds its position. Positions outside the
     * root tile are not indexed.
     */
    public void insert(T item, DistanceInfo position, int zoom) {
        // Zooms shallower than the root and positions outside the root are dropped. The root's
        // border is inclusive.
        if (zoom < root.zoom || !rootBounds.containsPoint(position)) {
            return;
        }
        TileMath tile = TileMath.of(position, zoom);
        ArrayList<T> list = staged.get(tile);
        if (list == null) {
            list = new ArrayList<>();
            staged.put(tile, list);
        }
        list.add(item);
    }

    /**
     * Makes the staged items visible to queries.
     */
    public void commit() {
        for (Map.Entry<TileMath, ArrayList<T>> e : staged.entrySet()) {
            ArrayList<T> list = buckets.get(e.getKey());
            if (list == null) {
                // The staged list is handed over, not copied. The clear below only drops the map's
                // references to it.
                buckets.put(e.getKey(), e.getValue());
            } else {
                list.addAll(e.getValue());
            }
        }
        staged.clear();
    }

    public void clear() {
        buckets.clear();
        staged.clear();
    }

    /**
     * Adds to out the committed items whose tile lies inside the rectangle (compared at the zoom
     * of each item's tile) and returns out.
     */
    public ArrayList<T> query(MapRect rect, ArrayList<T> out) {
        for (Map.Entry<TileMath, ArrayList<T>> e : buckets.entrySet()) {
            TileMath tile = e.getKey();
            // For a tile shallower than rect, rect widens to its ancestors, so the tile matches
            // when it overlaps rect at all, not only when inside it.
            MapRect r = rect.zoom == tile.zoom ? rect : new MapRect(rect, tile.zoom);
            if (r.contains(tile)) {
                // out is appended to, not cleared.
                out.addAll(e.getValue());
            }
        }
        return out;
    }
}
