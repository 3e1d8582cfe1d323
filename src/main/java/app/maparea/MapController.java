/*
 * Holds the requested center, rotation, zoom and size, and pushes them into a DrawableArea
 * viewport. Each setter sets a pending flag and applies it at once, unless a begin/end batch is
 * open, in which case flush or the outermost end applies them together. When auto-selection is on,
 * areas are set and the width is non-zero, every change re-runs area selection. That keeps the
 * view inside the selected MapArea, switches to whichever area holds the view, and narrows the
 * view's zoom limits to that area and its children. setMinZoom and setMaxZoom should come before
 * setAreas, because setAreas filters areas by those limits.
 */
package app.maparea;

import android.graphics.PointF;
import android.util.Pair;

import app.geometry.DistanceInfo;
import app.geometry.LogConstants;

import java.util.ArrayList;
import java.util.Iterator;

public class MapController {
    private boolean centerChanged;
    private boolean rotationChanged;
    private boolean sizeChanged;
    private boolean zoomChanged;
    /**
     * Null until setAreas picks an area; clearSelection also sets it to null briefly.
     */
    private MapArea selectedArea;

    /**
     * The center last requested; the view's own center can differ after adjustView moves it.
     */
    private DistanceInfo center = new DistanceInfo(0, 0);
    private DistanceInfo fixedCenter = new DistanceInfo(0, 0);

    private DrawableArea view;
    private float rotation;
    private double zoom;
    private boolean fixed;
    private boolean autoSelect;
    /**
     * True only while auto-select is on and areas exist; isAnimating also requires a non-zero
     * width.
     */
    private boolean autoSelecting;
    private float width = 0;
    private float height = 0;
    private float halfWidth;
    private float halfHeight;
    private double minZoom;
    private double maxZoom = 28.0;
    /**
     * getScale divides this by 2^zoom, and setZoom uses the same value to turn a resolution into a
     * level.
     */
    private double baseScale = 4.007501668557849E7 / 256;

    private boolean areasSet = false;
    private boolean selectionUpdated = false;
    private boolean zoomClamped = false;
    private boolean hasUpdate = false;
    private boolean updatesEnabled = true;
    private boolean multipleAreas = false;
    private ArrayList<MapArea> areas = null;
    private boolean hasAreas = false;

    /**
     * Counts nested begin calls; the view's beginUpdate and endUpdate run only at the outermost
     * level.
     */
    private int beginDepth = 0;

    public MapController() {
        view = new DrawableArea(new DistanceInfo(0, 0), width, height, 0, 256, 0);
        setAutoSelect(false);
    }

    public MapController(MapController other) {
        // A batch open on other is flushed first, so the copy starts from the applied state; this
        // changes other.
        if (!other.updatesEnabled) {
            other.flush();
        }
        center = new DistanceInfo(other.center.x, other.center.y);
        rotation = other.rotation;
        zoom = other.zoom;
        areasSet = false;
        updatesEnabled = true;
        height = other.height;
        width = other.width;
        autoSelect = other.autoSelect;
        autoSelecting = other.autoSelecting;

        hasAreas = other.hasAreas;
        if (hasAreas) {
            // The area list and the selected area are shared with other by reference.
            areas = other.areas;
            multipleAreas = other.multipleAreas;
            selectedArea = other.selectedArea;
        }
        minZoom = other.minZoom;
        maxZoom = other.maxZoom;
        baseScale = other.baseScale;

        this.view = new DrawableArea(other.view);
    }


    private void updateSelection(boolean sizeChanged) {
        // Runs only when animating, or when a size change forces it.
        if (!sizeChanged && !isAnimating()) {
            return;
        }
        selectionUpdated = false;
        zoomClamped = false;

        if (!selectedArea.containsView(view)) {
            boolean unselectedOnly = true;
            if (multipleAreas) {
                boolean selected = false;

                // Areas are tried in list order, and the first one that either contains the whole
                // view or contains its center wins, even if a later area would contain the whole
                // view.
                outer:
                for (MapArea other : areas) {

                    if (other.containsView(view)) {
                        setSelected(other);
                        selected = true;
                        unselectedOnly = false;
                        break outer;
                    }

                    if (other.containsPoint(view.getCenter())) {
                        setSelected(other);
                        selected = true;
                        break outer;
                    }

                }

                if (!selected) {

                    // When no area holds even the center, the one whose padded-box center is
                    // nearest the view's center is chosen.
                    double currentBest = 9E20;
                    MapArea best = areas.get(0);

                    for (MapArea other : areas) {
                        double distanceCurrent = other.getCorner().distanceTo(view.getCenter());
                        if (distanceCurrent < currentBest) {
                            best = other;
                            currentBest = distanceCurrent;
                        }
                    }

                    setSelected(best);
                }
            }

            // The view is adjusted unless an area was found that contains it whole.
            if (unselectedOnly) {
                selectionUpdated = true;
                selectedArea.adjustView(view, fixed, view.isChangingScale());
            }
        }

        if (selectedArea.hasChildren()) {
            double zoomLimit = selectedArea.zoomLimitFor(view);
            // A child's limit never exceeds the controller's own max zoom.
            zoomLimit = Math.min(zoomLimit, maxZoom);

            // The tolerance avoids resetting the view on rounding noise; during a scale gesture
            // the limit may rise but not drop, so the gesture is not cut short.
            if ((Math.abs(zoomLimit - view.getMaxZoom()) > 0.0001)
                    && (!view.isChangingScale() || zoomLimit > view.getMaxZoom())) {
                view.setMaxZoom(zoomLimit);
                view.update();
            }

            if (zoom > zoomLimit) {
                zoomClamped = true;
            }
        }
    }

    private void setSelected(MapArea area) {
        // Limits are re-applied only on an actual change; clearSelection relies on this.
        if (selectedArea != area) {
            selectedArea = area;
            applySelection(selectedArea, view);
        }
    }

    private boolean applyPending() {
        // Computed before the flags are cleared, so flush knows whether anything was applied.
        boolean shouldApply = centerChanged | rotationChanged | zoomChanged | sizeChanged;

        if (centerChanged) {
            view.setCenter(center);
            centerChanged = false;
        }

        if (rotationChanged) {
            view.setRotation(rotation);
            rotationChanged = false;
        }

        if (zoomChanged) {
            view.setZoom(zoom);
            zoomChanged = false;
        }

        // Size goes last, and clearSelection then re-applies the area limits, which depend on
        // width and height.
        if (sizeChanged) {
            view.setSize(width, height);
            clearSelection();
            sizeChanged = false;
        }

        return shouldApply;
    }

    private void applySelection(MapArea area, DrawableArea view) {
        // While animating, max zoom follows the area's zoom limit, capped at the controller's. Min
        // zoom is the level at which the selected area fills the view along its tighter axis.
        // Otherwise the controller's own limits apply.
        if (isAnimating()) {
            double zoomLimit = area.getZoomLimit();

            zoomLimit = Math.min(zoomLimit, maxZoom);
            // The area's width and height are divided by the view's, and the smaller ratio is
            // used. An area 1000 wide and 2000 tall in a 100 by 100 view gives ratios 10 and 20,
            // so baseScale / 10 goes through the same log conversion as setZoom.
            double minZoom = baseScale / Math.min(selectedArea.getLeft() / width, selectedArea.getTop() / height);

            minZoom = Math.log(minZoom) * LogConstants.LOG2_FACTOR;

            // This compares against the view's max zoom before setMaxZoom below changes it.
            if (minZoom > this.view.getMaxZoom()) minZoom = this.view.getMaxZoom();
            view.setMaxZoom(zoomLimit);
            view.setMinZoom(minZoom);
        } else {
            view.setMaxZoom(maxZoom);
            view.setMinZoom(this.minZoom);
        }
        // Re-sets the requested zoom so the view clamps it to the new limits.
        view.setZoom(zoom);
    }

    private void clearSelection() {
        if (isAnimating()) {
            // Setting selectedArea to null forces setSelected to re-apply limits for the same
            // area.
            MapArea oldSelected = selectedArea;
            selectedArea = null;
            setSelected(oldSelected);
        }
    }

    private MapArea findBestArea() {
        MapArea result = null;

        // Unlike updateSelection, a later area that contains the whole view beats an earlier one
        // that only contains the center; the first center match is kept only as a fallback.
        outer:
        for (MapArea areaCurrent : areas) {
            if (areaCurrent.containsView(view)) {
                result = areaCurrent;
                break;
            } else {
                if (result == null && areaCurrent.containsPoint(view.getCenter())) {
                    result = areaCurrent;
                }
            }
        }

        if (result != null) {
            return result;
        }

        double distance, currentBest = 9E20;

        for (MapArea currentArea : areas) {
            distance = currentArea.getCorner().distanceTo(view.getCenter());

            if (distance < currentBest) {
                result = currentArea;
                currentBest = distance;
            }

        }
        return result;
    }

    private void scheduleUpdate() {
        // Called only from setSize.
        sizeChanged = true;

        if (updatesEnabled) {
            applyPending();
            updateSelection(false);
        }
    }

    private void setCenterInternal(DistanceInfo destination) {
        centerChanged = true;
        // The coordinates are copied, so changing destination later does not move the controller.
        this.center.x = destination.x;
        this.center.y = destination.y;
        if (fixed) {
            this.fixedCenter.x = this.center.x;
            this.fixedCenter.y = this.center.y;
        }

        if (updatesEnabled) {
            applyPending();
            updateSelection(false);
        }
    }


    /**
     * Sets the rotation flag; setRotation calls it.
     */
    private void scheduleRotate() {
        rotationChanged = true;
        if (updatesEnabled) {
            applyPending();
            updateSelection(false);
        }
    }

    /**
     * Sets the zoom flag; setZoomLevel calls it.
     */
    private void scheduleZoom() {
        zoomChanged = true;
        if (updatesEnabled) {
            applyPending();
            updateSelection(false);
        }
    }

    public void setAreas(ArrayList<MapArea> mapAreas) {
        areasSet = true;
        // hasAreas is set before filtering, so setAutoSelect below sees true; it is recomputed
        // once covered areas are removed.
        hasAreas = mapAreas != null && mapAreas.size() > 0;

        if (hasAreas) {
            areas = new ArrayList<>(mapAreas.size());

            for (MapArea currentArea : mapAreas) {
                // Keeps areas whose zoom range overlaps the controller's: with limits 0 to 18, an
                // area spanning 19 to 22 is dropped.
                if (maxZoom >= currentArea.getMinZoom() && minZoom <= currentArea.getMaxZoom()) {
                    areas.add(currentArea);
                }
            }

            // Every area is linked before any covered one is removed, because covering is decided
            // during linking.
            for (MapArea currentArea : areas) {
                currentArea.linkChildren(areas);
            }

            Iterator<MapArea> it = areas.iterator();
            while (it.hasNext()) {
                if (it.next().isCovered()) {
                    it.remove();
                }
            }

            hasAreas = !areas.isEmpty();
            if (!hasAreas) {
                areas = null;
                multipleAreas = false;
                return;
            }

            multipleAreas = areas.size() > 1;

            // Re-evaluates autoSelecting now that areas exist.
            if (selectedArea == null) {
                setAutoSelect(autoSelect);
            }

            MapArea a;

            if (multipleAreas) {
                a = findBestArea();
            } else {
                a = areas.get(0);
            }
            setSelected(a);
            // Passing true forces the selection pass even when the controller is not animating.
            updateSelection(true);
        } else {
            areas = null;
            multipleAreas = false;
        }
    }

    public void setCenter(DistanceInfo destination) {
        // Requests that match the view's current center are ignored.
        if (!destination.equals(view.getCenter())) {
            setCenterInternal(destination);
        }
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
        if (fixed) {
            fixedCenter.x = center.x;
            fixedCenter.y = center.y;
        }
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
        autoSelecting = hasAreas && autoSelect;
        clearSelection();
    }

    public void setRotation(float angle) {
        rotation = angle;
        scheduleRotate();
    }

    public void setZoom(double zoomLevel) {
        // Takes a resolution rather than a level and converts it with the inverse of getScale's
        // formula; a request equal to the current resolution is ignored.
        if (zoomLevel != view.getResolution()) {
            setZoomLevel(Math.log(baseScale / zoomLevel) * LogConstants.LOG2_FACTOR);
        }
    }

    public void setSize(float width, float height) {
        if ((this.height != height) || (this.width != width)) {
            this.height = height;
            this.width = width;

            // toMapPoint passes these halves to screenToMap.
            halfWidth = width * 0.5F;
            halfHeight = height * 0.5F;

            scheduleUpdate();
        }
    }


    public DistanceInfo toMapPoint(PointF screen, DistanceInfo q) {
        return view.screenToMap(screen, halfWidth, halfHeight, q);
    }

    public void setZoomLevel(double z) {
        if (zoom != z) {
            // The limits are not enforced during a scale gesture, so the gesture can overshoot
            // them.
            if (!view.isChangingScale()) {

                if (z < minZoom) {
                    z = minZoom;
                } else if (z > maxZoom) {
                    z = maxZoom;
                }
            }

            zoom = z;
            scheduleZoom();
        }
    }

    /**
     * Only tightens the view's limit; a view already below the new maximum is left alone, and
     * setMinZoom does the same for the minimum.
     */
    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
        double top = view.getMaxZoom();
        if (top > this.maxZoom) {
            view.setMaxZoom(this.maxZoom);
        }
    }

    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
        double bottom = view.getMinZoom();
        if (bottom < this.minZoom) {
            view.setMinZoom(this.minZoom);
        }
    }


    /**
     * Clears the pending flags and turns off immediate updates, so later setters only record
     * changes until flush or end.
     */
    public void begin() {
        sizeChanged = false;
        rotationChanged = false;
        centerChanged = false;
        zoomChanged = false;
        updatesEnabled = false;

        if (beginDepth == 0) {
            view.beginUpdate();
        }
        beginDepth++;
    }

    public void reset() {
        view.setMaxZoom(28.0);
        view.setMinZoom(0);
    }

    public void end() {
        // Pending changes are flushed on every end, including nested ones.
        flush();
        beginDepth--;

        if (beginDepth == 0) {
            view.endUpdate();
            updatesEnabled = true;
        }
    }

    /**
     * Applies pending changes and updates the view; selection runs again only when something
     * changed and the controller is animating.
     */
    public void flush() {
        if (applyPending()) {
            view.update();

            if (isAnimating()) {
                updateSelection(false);
            }
        }
    }

    /**
     * Works on a copy so that this controller's view and selection stay unchanged, though a batch
     * open here is flushed by the copy constructor. It returns the center and zoom the view would
     * settle at once area selection has corrected the destination.
     */
    public Pair<DistanceInfo, Double> simulateAt(DistanceInfo destination, double destZoom) {
        MapController controller = new MapController(this);
        // Resets the copy's limits to 0 to 28 so the destination zoom is not clamped by the
        // current area before selection runs.
        controller.reset();
        controller.view.beginUpdate();
        controller.view.setCenter(destination);
        controller.view.setZoom(destZoom);
        controller.view.endUpdate();

        if (controller.isAnimating()) {
            controller.updateSelection(false);
        }
        return new Pair<>(controller.getCenter(), controller.getViewZoom());
    }

    public DistanceInfo getCenter() {
        return view.getCenter();
    }

    public DrawableArea getViewport() {
        return view;
    }

    public float getRotation() {
        return rotation;
    }

    public double getZoom() {
        return view.getResolution();
    }

    public double getScale(double zoom) {
        return baseScale / Math.pow(2, zoom);
    }

    public DistanceInfo mapPoint(DistanceInfo t, float x, float y) {
        return view.mapPoint(t, x, y);
    }

    /**
     * The zoom level last asked for, as the view's limits (those of the selected area) let the view
     * reach it once any animation ends.
     */
    public double getTargetZoom() {
        return Math.max(view.getMinZoom(), Math.min(view.getMaxZoom(), zoom));
    }

    public double getViewZoom() {
        return view.getZoom();
    }

    public double getMaxZoomValue() {
        return maxZoom;
    }

    public double getMinZoomValue() {
        return minZoom;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean containsAt(DistanceInfo destination, double zoomLevel) {
        // Tests destination against the view's bounds scaled by zoomLevel.
        return view.getBounds().scaled(zoomLevel).containsPoint(destination);
    }

    public boolean containsPoint(DistanceInfo position) {
        // Without areas every point counts as inside; otherwise the selected area is checked
        // first, then the others.
        if (hasAreas) {
            if (selectedArea.containsPoint(position)) {
                return true;
            }
            if (multipleAreas) {
                for (MapArea selected : areas) {
                    if (selected != selectedArea
                            && selected.containsPoint(position)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public boolean isAnimating() {
        // Zero width is excluded because applySelection divides by width.
        return autoSelecting && width > 0;
    }

    public void panBy(float x, float y) {
        // pointAt turns the screen offset into a map point, which becomes the new requested
        // center.
        setCenterInternal(view.pointAt(x, y));
    }
}
