/*
 * Reads area elements from an XML string into map regions and answers the geometric questions the
 * viewport controller asks about them. Each area keeps its source box and a padded box. The padded
 * box is grown outward by a radius-based margin or, when a rect child gives four corners, rebuilt
 * from those corners rotated into the rect's own frame. It also keeps one shrunken tile rectangle
 * per integer zoom. linkChildren, run across the whole list, records overlapping deeper-zoom areas
 * as children and marks areas whose padded box sits inside another's; until then children stays
 * null and zoomLimitFor returns the area's own max zoom.
 */
package app.maparea;

import android.util.Log;
import android.util.Xml;

import app.bitmap.XmlAttributeReader;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;
import app.geometry.MapRect;
import app.geometry.TileMath;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Natural order puts the area with the highest max zoom first.
 */
public class MapArea implements Comparable<MapArea>{
    /**
     * Deeper-zoom areas that intersect this one, filled by linkChildren; null until the first one
     * is found, and set back to null if another area covers this one.
     */
    private ArrayList<MapArea> children;
    /**
     * Set by another area's linkChildren when that area's padded box contains this one's; a
     * covered area skips its own linking, and the controller then drops it from its list.
     */
    private boolean covered = false;
    private final Bounds bounds;
    /**
     * Starts as a copy of bounds, is overwritten by expandBounds and, for a rotated area, by
     * rotateBounds; every containment test and getter works on this box, not on bounds.
     */
    private final Bounds expandedBounds;
    /**
     * One rectangle per integer zoom from minZoom to maxZoom inclusive, so the entry for zoom z
     * sits at index z - minZoom.
     */
    private final ArrayList<MapRect> tiles;
    private final double zoomMin;
    private final float radius;
    /**
     * Rounded outward from the fractional limits: zmin 3.5 and zmax 10.2 give minZoom 3 and
     * maxZoom 11, so nine tile rectangles.
     */
    private final int maxZoom;
    private final int minZoom;
    private final boolean clip;
    /**
     * Starts at zmax, so it is at most maxZoom; linkChildren raises it to the first child's max
     * zoom.
     */
    private double zoomLimit;

    /**
     * Null for an axis-aligned area; otherwise four points in outline order: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private DistanceInfo[] corners = null;
    /**
     * Cosine and sine of the angle that lays the rect's top edge along the x axis; 1 and 0 when
     * there are no corners.
     */
    private double cos;
    private double sin;

    private MapArea(XmlAttributeReader reader, float density) throws IOException, XmlPullParserException {
        this.bounds = new Bounds(reader.getDouble("xmin", 0),
                reader.getDouble("ymin", 0),
                reader.getDouble("xmax", 0),
                reader.getDouble("ymax", 0));

        this.expandedBounds = new Bounds(bounds);

        // The radius attribute is multiplied by the screen density before it is used for any
        // margin.
        this.radius = reader.getFloat("radio", 0.0F) * density;
        this.zoomMin = reader.getDouble("zmin", 0);

        this.minZoom = (int) Math.floor(zoomMin);
        this.zoomLimit = reader.getDouble("zmax", 28.0);
        this.maxZoom = (int) Math.ceil(zoomLimit);
        this.tiles = new ArrayList<>(maxZoom - minZoom + 1);

        this.clip = reader.getBoolean("clip", false);

        // The rect child is optional; without it the area stays axis-aligned and corners stays
        // null.
        if (reader.nextElement("rect", true)) {
            corners = new DistanceInfo[4];
            corners[0] = new DistanceInfo(
                    reader.getDouble("xtl", 0),
                    reader.getDouble("ytl", 0));
            corners[1] = new DistanceInfo(
                    reader.getDouble("xtr", 0),
                    reader.getDouble("ytr", 0));
            // Bottom-left goes to index 3 and bottom-right to index 2, so the array walks around
            // the outline instead of crossing it.
            corners[3] = new DistanceInfo(
                    reader.getDouble("xbl", 0),
                    reader.getDouble("ybl", 0));
            corners[2] = new DistanceInfo(
                    reader.getDouble("xbr", 0),
                    reader.getDouble("ybr", 0));
            reader.skipTag();
            reader.skipTag();
        }

        // expandBounds must run before computeRotation: for a rotated area rotateBounds then
        // rewrites expandedBounds, and the reverse order would leave the plain padded box in
        // place.
        expandBounds();
        computeRotation();
        buildTiles();
    }

    private void expandBounds() {
        // The margin is the radius times the constant over 2^(zoomMin + 8), using the fractional
        // zoomMin; each extra zoom step halves it, so a zoomMin of 1 gives half the margin of a
        // zoomMin of 0.
        final double e = radius * 4.007501668557849E7 / Math.pow(2, zoomMin + 8);
        expandedBounds.minX = bounds.minX - e;
        expandedBounds.maxX = bounds.maxX + e;
        expandedBounds.minY = bounds.minY - e;
        expandedBounds.maxY = bounds.maxY + e;
    }

    /**
     * Each zoom's rectangle comes from bounds shrunk inward by that zoom's margin, so tiles are
     * taken slightly inside the area while containment tests use the box padded outward. The
     * shrink at zoom 5 is half the shrink at zoom 4.
     */
    private void buildTiles() {
        tiles.clear();
        for (int i = minZoom; i <= maxZoom; i++) {
            final Bounds shrunk = bounds.grow(-radius * 4.007501668557849E7 / Math.pow(2, i + 8));
            tiles.add(MapRect.create(shrunk.minX, shrunk.minY, shrunk.maxX, shrunk.maxY, i));
        }
    }

    private void computeRotation() {
        if (hasNoCorners()) {
            cos = 1;
            sin = 0;
        } else {
            // The top edge runs from corner 0 to corner 1, and negating its angle gives the
            // rotation that lays it along the x axis. A top edge from (0,0) to (1,1) has angle
            // pi/4, so the stored rotation is -pi/4.
            double angle = -Math.atan2(corners[1].y - corners[0].y, corners[1].x - corners[0].x);
            cos = Math.cos(angle);
            sin = Math.sin(angle);
            // The return value is not needed here, because rotateBounds writes into the box it is
            // given.
            rotateBounds(expandedBounds);
        }
    }

    /**
     * Returns null, never an empty list, both when the XML fails to parse (the error is logged)
     * and when it holds no area element.
     */
    public static ArrayList<MapArea> parse(String xmlString, float density) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlString));
            return parseAreas(parser, density);

        } catch (XmlPullParserException | IOException e) {
            Log.e("MapView Area", "error parsing areas " + e.getMessage());
        }
        return null;

    }

    private boolean hasNoCorners() {
        return corners == null;
    }

    /**
     * nextTag moves to the root element, and the loop ends at the first END_TAG that next returns.
     * Every child must therefore be consumed to its end, either by the MapArea constructor or by
     * skipTag.
     */
    private static ArrayList<MapArea> parseAreas(XmlPullParser parser, float density) throws IOException, XmlPullParserException {
        XmlAttributeReader reader = new XmlAttributeReader(parser);
        ArrayList<MapArea> areas = new ArrayList<>();
        parser.nextTag();
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other non-start events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("area"))
                areas.add(new MapArea(reader, density));
            else reader.skipTag();
        }
        return areas.size() <= 0 ? null : areas;
    }

    /**
     * Applies the standard 2D rotation by the stored angle to each corner and hands the results to
     * setFromPoints on the given box. For a rotated area, expandedBounds is therefore the rect's
     * extent measured in its own frame.
     */
    private Bounds rotateBounds(Bounds bounds) {
        DistanceInfo[] fakeCorners = new DistanceInfo[4];

        for (int i = 0; i < 4; i++) {
            fakeCorners[i] = new DistanceInfo(
                    corners[i].x * cos - corners[i].y * sin,
                    corners[i].x * sin + corners[i].y * cos);
        }

        bounds.setFromPoints(fakeCorners);
        return bounds;
    }

    @Override
    public int compareTo(MapArea o) {
        // Sorts in descending order of max zoom: comparing an area with max zoom 15 against one
        // with 18 gives 18 - 15 = 3, so the 15 sorts after the 18.
        return o.maxZoom - maxZoom;
    }

    public boolean containsPoint(DistanceInfo position) {
        // The box test runs first; the polygon test runs only for areas that have corners.
        return expandedBounds.containsPoint(position)
                && (hasNoCorners() || position.isInPolygon(corners));
    }

    public boolean overlaps(MapArea other) {
        // Despite the name, this is true only when other's padded box lies wholly inside this
        // one's; linkChildren uses it to mark other as covered.
        return expandedBounds.containsBounds(other.expandedBounds);
    }

    public boolean containsView(DrawableArea view) {
        return expandedBounds.containsBounds(view.getBounds());
    }

    public Bounds getBounds() {
        return expandedBounds;
    }

    /**
     * Returns the padded box's center; the controller measures distance to it when it picks the
     * nearest area.
     */
    public DistanceInfo getCorner() {
        return expandedBounds.center();
    }

    public double getTop() {
        return expandedBounds.height();
    }

    public double getLeft() {
        return expandedBounds.width();
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    double getZoomLimit() {
        return zoomLimit;
    }

    public int getMinZoom() {
        return minZoom;
    }

    boolean hasChildren() {
        return children != null;
    }

    public boolean containsTile(MapRect mapRect) {
        MapRect tile;

        // Zooms outside the range clamp to the nearest end. With minZoom 3 and maxZoom 7 there are
        // five entries, and a zoom 9 tile is tested against index 4, the zoom 7 rectangle.
        if (mapRect.zoom < minZoom) {
            tile = tiles.get(0);
        } else if (mapRect.zoom > maxZoom) {
            tile = tiles.get(maxZoom - minZoom);
        } else {
            tile = tiles.get(mapRect.zoom - minZoom);
        }

        return mapRect.intersects(tile);
    }

    /**
     * Check if the area is covered by another area. Linking areas by covered status will prevent
     * unnecessary linking in {@link MapArea#linkChildren(ArrayList)}
     *
     * @return True if the area is covered by another area
     */
    boolean isCovered() {
        return covered;
    }

    public boolean isClip() {
        return clip;
    }

    void linkChildren(ArrayList<MapArea> others) {
        // Once covered, an area links nothing; its deeper areas are reached through the area that
        // covers it.
        if (covered) return;

        for (MapArea other : others) {
            // Only areas with a strictly higher max zoom qualify, which also keeps an area from
            // linking itself; their padded boxes must also intersect this one.
            if (other.maxZoom > maxZoom && expandedBounds.intersects(other.getBounds())) {

                // Raises the zoom limit only while it is not above this area's max zoom, so the
                // first matching child sets it.
                if (zoomLimit <= maxZoom) {
                    zoomLimit = other.maxZoom;
                }
                if (children == null) {
                    children = new ArrayList<>();
                }
                children.add(other);

                // linking area was covered by current area, mark them
                if (!other.covered && overlaps(other)) {
                    // Any children the covered area had already gathered are dropped, and its own
                    // later linkChildren call returns at once.
                    other.children = null;
                    other.covered = true;
                }
            }
        }

        if (children != null) {
            // Children end up in highest-max-zoom-first order, and zoomLimitFor depends on that
            // order.
            Collections.sort(children);
        }
    }

    /**
     * Pulls the view back inside the padded box. The controller passes view.isChangingScale() as
     * changeScale, and fixed keeps the view's center where it is.
     */
    void adjustView(DrawableArea view, boolean fixed, boolean changeScale) {
        if (hasNoCorners()) {
            // In fixed mode the view is only scaled about its center, never moved, and nothing
            // happens while a scale gesture runs.
            if (fixed) {
                if (!changeScale) {
                    final DistanceInfo center = view.getCenter();
                    double fixedHalfWidth = view.getWidth();
                    double fixedHalfHeight = view.getHeight();

                    if (view.getBounds().minX < expandedBounds.minX) {
                        // The widest view that keeps this center and still ends at minX is twice
                        // the distance to that edge: with center.x 50 and minX 20 the width is
                        // capped at 60.
                        final double localHalfWidth = (center.x - expandedBounds.minX) * 2;
                        if (fixedHalfWidth > localHalfWidth) {
                            fixedHalfWidth = localHalfWidth;
                        }
                    }

                    if (view.getBounds().maxX > expandedBounds.maxX) {
                        final double localHalfWidth = (expandedBounds.maxX - center.x) * 2;
                        if (fixedHalfWidth > localHalfWidth) {
                            fixedHalfWidth = localHalfWidth;
                        }
                    }

                    if (view.getBounds().minY < expandedBounds.minY) {
                        final double localHalfHeight = (center.y - expandedBounds.minY) * 2;
                        if (fixedHalfHeight > localHalfHeight) {
                            fixedHalfHeight = localHalfHeight;
                        }
                    }

                    if (view.getBounds().maxY > expandedBounds.maxY) {
                        final double localHalfHeight = (expandedBounds.maxY - center.y) * 2;
                        if (fixedHalfHeight > localHalfHeight) {
                            fixedHalfHeight = localHalfHeight;
                        }
                    }

                    // The caps go negative when the center itself lies outside the box; clamping
                    // them to zero keeps the scale ratio from going negative.
                    fixedHalfWidth = Math.max(fixedHalfWidth, 0);
                    fixedHalfHeight = Math.max(fixedHalfHeight, 0);

                    // The smaller ratio wins so that both axes fit. A width of 100 capped at 60
                    // gives 0.6, a height ratio of 0.8 loses to it, and 0.6 is passed to scale.
                    final double scale = fixedHalfWidth / view.getWidth();
                    final double scaleY = fixedHalfHeight / view.getHeight();
                    view.scale(scale < scaleY ? scale : scaleY);
                }
            } else {
                // An oversized view is scaled to fit first; if it then lies inside the box, no
                // translation is needed.
                if (!changeScale && (view.getWidth() > expandedBounds.width() || view.getHeight() > expandedBounds.height())) {
                    double scale = view.getWidth() > expandedBounds.width() ? expandedBounds.width() / view.getWidth() : 1;
                    final double scaleY = view.getHeight() > expandedBounds.height() ? expandedBounds.height() / view.getHeight() : 1;
                    view.scale(scale < scaleY ? scale : scaleY);
                    if (expandedBounds.containsBounds(view.getBounds())) {
                        return;
                    }
                }

                // During a scale gesture only half the correction is applied on each call, so the
                // view eases back instead of jumping.
                final double scale = changeScale ? 0.5 : 1.0;

                double deltaX = 0, deltaY = 0;

                // Only one side per axis is corrected, and the min side wins when the view sticks
                // out on both.
                if (expandedBounds.minX > view.getBounds().minX) {
                    deltaX = expandedBounds.minX - view.getBounds().minX;
                } else if (expandedBounds.maxX < view.getBounds().maxX) {
                    deltaX = expandedBounds.maxX - view.getBounds().maxX;
                }

                if (expandedBounds.minY > view.getBounds().minY) {
                    deltaY = expandedBounds.minY - view.getBounds().minY;
                } else if (expandedBounds.maxY < view.getBounds().maxY) {
                    deltaY = expandedBounds.maxY - view.getBounds().maxY;
                }

                // With expanded minX 0 and view minX -10, deltaX is 10, and the view moves by 10,
                // or by 5 while scaling.
                view.translate(deltaX * scale, deltaY * scale);
            }
        } else {
            // Works in the rect's frame: getAlignedBounds gives the view's box in that frame, the
            // checks mirror the unrotated branch, and the corrected center is rotated back.
            final Bounds currentBounds = view.getAlignedBounds(new Bounds());
            if (currentBounds.width() > expandedBounds.width() || currentBounds.height() > expandedBounds.height()) {
                final double scaleX = currentBounds.width() > expandedBounds.width() ? expandedBounds.width() / currentBounds.width() : 1.0;
                final double scaleY = currentBounds.height() > expandedBounds.height() ? expandedBounds.height() / currentBounds.height() : 1.0;
                view.scale(scaleX < scaleY ? scaleX : scaleY);
                // Refreshes the aligned box after scaling so the containment test and the deltas
                // see the new size.
                view.getAlignedBounds(currentBounds);

                if (expandedBounds.containsBounds(currentBounds)) {
                    return;
                }
            }

            double deltaX = 0, deltaY = 0;

            if (expandedBounds.minX > currentBounds.minX) {
                deltaX = expandedBounds.minX - currentBounds.minX;
            } else if (expandedBounds.maxX < currentBounds.maxX) {
                deltaX = expandedBounds.maxX - currentBounds.maxX;
            }

            if (expandedBounds.minY > currentBounds.minY) {
                deltaY = expandedBounds.minY - currentBounds.minY;
            } else if (expandedBounds.maxY < currentBounds.maxY) {
                deltaY = expandedBounds.maxY - currentBounds.maxY;
            }

            // The rotated branch always applies half the correction, whether or not a gesture is
            // running.
            final double x = currentBounds.center().x + deltaX * 0.5;
            final double y = currentBounds.center().y + deltaY * 0.5;

            // This is the inverse of the rotation in rotateBounds, which takes the corrected
            // center from the rect's frame back to map coordinates.
            view.setCenter(new DistanceInfo(
                    x * cos + y * sin,
                    y * cos - x * sin));
        }
    }

    /**
     * tiles is a row-major grid over viewExtents, stride viewExtents.width(), where -1 marks a
     * cell not yet claimed. Each cell this area claims is set to the zoom it supplies, the
     * matching tiles go into updateTiles, and the return value counts the cells claimed.
     */
    public int fillTiles(byte[] tiles, MapRect viewExtents, ArrayList<TileMath> updateTiles) {
        // Beyond maxZoom the area has no finer tiles, so its deepest level is used and scaled up.
        final int z = Math.min(viewExtents.zoom, maxZoom);
        final MapRect areaExtents = this.tiles.get(z - minZoom);
        int filledTiles = 0;

        // Areas with corners claim nothing and return 0.
        if (!hasNoCorners()) {
            return filledTiles;
        }

        if (z == viewExtents.zoom) {
            final MapRect intersectionRect = MapRect.intersect(viewExtents, areaExtents);
            final int height = intersectionRect.height();
            final int width = intersectionRect.width();

            if (width <= 0 || height <= 0) {
                return filledTiles;
            }

            // These offsets turn intersection coordinates into grid coordinates: an intersection
            // minX of 12 in a view starting at 10 writes from column 2.
            final int dx = intersectionRect.minX - viewExtents.minX;
            final int dy = intersectionRect.minY - viewExtents.minY;
            final int stride = viewExtents.width();

            for (int i = 0; i < height; i++) {
                final int yOff = (i + dy) * stride;
                for (int j = 0; j < width; j++) {
                    int offset = yOff + j + dx;
                    // Only cells that are still -1 are claimed, so an area that filled a cell
                    // earlier keeps it.
                    if (tiles[offset] == -1) {
                        updateTiles.add(new TileMath(intersectionRect.minX + j, intersectionRect.minY + i, z));
                        tiles[offset] = (byte) z;
                        filledTiles++;
                    }
                }
            }
        } else {
            final MapRect intersectionRect = MapRect.intersect(new MapRect(viewExtents, z), areaExtents);
            // Shift binds looser than subtraction, so this is 1 << (view zoom - z); a view at 12
            // over an area capped at 10 gives 4, meaning each area tile covers a 4x4 block of view
            // cells.
            final int stepSize = 1 << viewExtents.zoom - z;

            if (intersectionRect.width() <= 0 || intersectionRect.height() <= 0) {
                return filledTiles;
            }

            final int stride = viewExtents.width();
            final TileMath currentTile = new TileMath(intersectionRect.minX, intersectionRect.minY, intersectionRect.zoom);

            for (currentTile.y = intersectionRect.minY; currentTile.y <= intersectionRect.maxY; currentTile.y++) {
                for (currentTile.x = intersectionRect.minX; currentTile.x <= intersectionRect.maxX; currentTile.x++) {
                    // The offsets below treat parentizedTile as the top-left cell, at view zoom,
                    // of the block that currentTile covers.
                    final TileMath parentizedTile = new TileMath(currentTile, viewExtents.zoom);
                    final int deltaX = parentizedTile.x - viewExtents.minX;
                    final int deltaY = parentizedTile.y - viewExtents.minY;
                    // These clip the block to the view. A block starting at row 96 in a view with
                    // minY 98 starts at 2. A block at row 98 with stepSize 4 and maxY 100 ends at
                    // 3, covering rows 98 to 100.
                    int startY = parentizedTile.y >= viewExtents.minY ? 0 : viewExtents.minY - parentizedTile.y;
                    int endY = parentizedTile.y <= viewExtents.maxY + 1 - stepSize ? stepSize : viewExtents.maxY - parentizedTile.y + 1;
                    int startX = parentizedTile.x >= viewExtents.minX ? 0 : viewExtents.minX - parentizedTile.x;
                    int endX = parentizedTile.x <= viewExtents.maxX + 1 - stepSize ? stepSize : viewExtents.maxX - parentizedTile.x + 1;
                    boolean add = false;

                    for (int y = startY; y < endY; y++) {
                        final int yOff = (y + deltaY) * stride;
                        for (int x = startX; x < endX; x++) {
                            final int offset = yOff + x + deltaX;
                            if (tiles[offset] == -1) {
                                tiles[offset] = (byte) z;
                                add = true;
                                filledTiles++;
                            }
                        }
                    }

                    // The coarse tile is queued once if it claimed any cell of its block.
                    if (add) {
                        updateTiles.add(new TileMath(currentTile));
                    }
                }
            }
        }

        return filledTiles;
    }

    /**
     * Children are sorted highest max zoom first, so the first one under the view gives the
     * deepest limit; when no child intersects the view, or there are none, the area's own max zoom
     * applies.
     */
    double zoomLimitFor(DrawableArea view) {
        if (hasChildren()) {
            for (MapArea childArea : children) {
                if (childArea.getBounds().intersects(view.getBounds())) {
                    return childArea.maxZoom;
                }
            }
        }
        return maxZoom;
    }
}
