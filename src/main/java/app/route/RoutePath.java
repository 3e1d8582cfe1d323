package app.route;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.geometry.Bounds;
import app.geometry.TileMath;
import app.tiles.TileCache;

import java.util.ArrayList;

/**
 * A route line drawn on the map's trail tiles. Its vertices come in zoom levels (each a
 * simplification for the zooms from its own on); its width per zoom comes from its scales.
 */
public class RoutePath {
    private static final float DEFAULT_WIDTH = 4f;
    private static final int CASING_COLOR = 0xFFFFFFFF;

    private final ArrayList<Point> points;
    private final ArrayList<ZoomLevel> levels;
    private final Bounds bounds = new Bounds();
    private int color = 0xFF0000FF;
    /**
     * One width until setScales: 4 units at every zoom.
     */
    private float[] scales = {DEFAULT_WIDTH};
    private boolean stacked;
    private int minZoom;
    /**
     * Empty until prepare runs. Until then getWidth returns DEFAULT_WIDTH, not scaled by density.
     */
    private float[] widths = new float[0];
    private int tileSize = 256;

    public RoutePath(ArrayList<Point> points, ArrayList<ZoomLevel> levels) {
        this.points = points;
        this.levels = levels;
        // Infinite start values let the first point set all four sides. With no points they stay
        // inverted, with min above max.
        bounds.minX = bounds.minY = Double.POSITIVE_INFINITY;
        bounds.maxX = bounds.maxY = Double.NEGATIVE_INFINITY;
        for (Point p : points) {
            bounds.minX = Math.min(bounds.minX, p.x);
            bounds.minY = Math.min(bounds.minY, p.y);
            bounds.maxX = Math.max(bounds.maxX, p.x);
            bounds.maxY = Math.max(bounds.maxY, p.y);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Line widths in screen units, separated by commas or semicolons: the first for the path's
     * lowest zoom, each next one for the following zoom, the last one for all zooms beyond.
     * Text without a number keeps the current widths.
     */
    public void setScales(String text) {
        ArrayList<Float> values = new ArrayList<>();
        for (String s : text.split("[,;\\s]+")) {
            try {
                values.add(Float.parseFloat(s));
            } catch (NumberFormatException e) {
                // Not a width; skipped.
            }
        }
        if (!values.isEmpty()) {
            scales = new float[values.size()];
            for (int i = 0; i < scales.length; i++) {
                scales[i] = values.get(i);
            }
        }
    }

    /**
     * A stacked path is drawn over an earlier one and so gets no casing of its own.
     */
    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * Fixes the pixel width of the line for each whole zoom from minZ to maxZ, and the tile size of
     * the trail tiles it is drawn on.
     */
    public void prepare(TileCache pool, float minZ, float maxZ, float density) {
        if (pool != null) {
            tileSize = pool.getTileSize();
        }
        minZoom = (int) Math.floor(minZ);
        // Covers zooms floor(minZ) to ceil(maxZ): minZ 12.5 and maxZ 15.2 give 12..16, five
        // widths. There is at least one width even when maxZ is below minZ.
        int count = Math.max(1, (int) Math.ceil(maxZ) - minZoom + 1);
        widths = new float[count];
        for (int i = 0; i < count; i++) {
            // The last scale repeats: scales {2, 3} with density 2 give widths 4, 6, 6, ...
            widths[i] = scales[Math.min(i, scales.length - 1)] * density;
        }
    }

    /**
     * Line width in pixels at a zoom.
     */
    public float getWidth(int zoom) {
        if (widths.length == 0) {
            return DEFAULT_WIDTH;
        }
        // Zooms outside the prepared range clamp to the first or last width.
        int i = Math.max(0, Math.min(zoom - minZoom, widths.length - 1));
        return widths[i];
    }

    /**
     * The vertices drawn at a zoom: those of the deepest level whose zoom is not above it (the
     * shallowest level below all of them), or all the points when there are no levels.
     */
    public ArrayList<Point> getPointsAt(int zoom) {
        if (levels == null || levels.isEmpty()) {
            return points;
        }
        // The last match wins, so levels must be in ascending zoom, as ZoomLevel orders them. When
        // every level starts above the zoom, the first one is used.
        ZoomLevel chosen = levels.get(0);
        for (ZoomLevel level : levels) {
            if (level.getZoom() <= zoom) {
                chosen = level;
            }
        }
        return chosen.getPoints();
    }

    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Draws the part of the line that crosses a tile onto a canvas of the tile's size. Returns false
     * when the line does not cross the tile.
     */
    public boolean draw(Canvas canvas, TileMath tile) {
        float width = getWidth(tile.zoom);
        // Map units per pixel of this tile. It is used both to grow the test box and to place the
        // vertices.
        double res = TileMath.tileSize(tile.zoom) / tileSize;
        Bounds tb = tile.getBounds();
        // The box is grown by a full line width in map units, so a line just outside the tile
        // still paints its stroke edge into it.
        if (!tb.grow(width * res).intersects(bounds)) {
            return false;
        }
        ArrayList<Point> pts = getPointsAt(tile.zoom);
        // A single vertex makes no segment.
        if (pts.size() < 2) {
            return false;
        }
        Path path = new Path();
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i);
            float x = (float) ((p.x - tb.minX) / res);
            // Map y grows upward and canvas y grows downward, hence maxY minus y.
            float y = (float) ((tb.maxY - p.y) / res);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The casing is drawn first at 1.5 times the width, leaving a quarter-width white rim on
        // each side of the coloured line drawn over it.
        if (!stacked) {
            paint.setColor(CASING_COLOR);
            paint.setStrokeWidth(width * 1.5f);
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
        return true;
    }
}
