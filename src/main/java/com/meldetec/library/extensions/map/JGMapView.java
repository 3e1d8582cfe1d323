package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import app.bitmap.BitmapLoaderListener;

import app.animation.DoubleAnimator;

import app.geometry.DistanceInfo;

import app.maparea.MapArea;
import app.maparea.MapController;
import app.maparea.MapController2;
import app.maparea.MapEvent;
import app.maparea.MapListener;
import app.maparea.DrawableArea;

import app.tiles.MapLayer;

import app.marker.MapIcon;
import app.marker.MapMarker;
import app.marker.MapOverlay;
import app.marker.SelectableItem;

import java.util.ArrayList;

/**
 * The widget that displays a map.
 */

public class JGMapView extends RelativeLayout implements MapController2 {
    GLSurfaceView glSurface;
    MapController coords;
    MapRenderer renderer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ArrayList<SelectableItem> selectedItems;
    private ArrayList<MapMarker> selectedMarkers;
    private boolean touchMovementEnabled;
    private boolean doubleTouchEnabled;
    private boolean renderEnabled;

    private boolean centerAnimating;
    private boolean zoomAnimating;
    private boolean animating;
    private DoubleAnimator centerXAnimator;
    private DoubleAnimator centerYAnimator;
    private DoubleAnimator zoomAnimator;
    private int interactionMode;
    private boolean canTouchObjects;
    private boolean longTapEnabled;
    private MapListener listener;
    private boolean multipleSelection;
    private boolean deselectOnTouchOutside;
    private Rect padding;
    private RectF visibleArea;
    private DistanceInfo targetCenter;
    private double targetZoom;
    private DistanceInfo savedCenter;
    private double savedZoom;
    private AnimationCallback pendingCallback;
    /**
     * Called when the widget finish the requested animation.
     */
    public interface AnimationCallback {
        void onComplete(JGMapView mapView, boolean success);
    }

    /**
     * Focus objects are reused across gesture events to avoid allocating on every scale step; they
     * belong to this listener alone.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private DistanceInfo focusCenter = new DistanceInfo(0,0);
        private PointF focusPoint = new PointF();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            applyScale(detector);
        }

        private void applyScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                // Scales the raw pinch factor by the screen density, so a factor of 1.1 at density
                // 2 gives 1 + 0.1 * 2 = 1.2; a factor of 1 always gives 1, leaving the zoom
                // unchanged.
                double scale = 1 + (detector.getScaleFactor()-1) * renderer.getDensity();

                // A fast pinch-in on a dense screen can push the scaled factor to zero or below;
                // clamping keeps the division by scale below finite and positive.
                if (scale < 0.00001) {
                    scale = 0.00001;
                }

                // Zoom is divided by the scale, so spreading the fingers (scale above 1) lowers
                // the zoom value held by the controller.
                coords.setZoom(coords.getZoom()/scale);

                // A fixed center zooms around the current center; otherwise the center is pulled
                // toward the focus so the point under the fingers stays put.
                if (!coords.isFixed()) {
                    // Touch coordinates are in physical pixels while the controller works in
                    // density-independent units, hence the division by density.
                    focusPoint.set(detector.getFocusX()/renderer.getDensity(),detector.getFocusY()/renderer.getDensity());
                    coords.toMapPoint(focusPoint, focusCenter);
                    // Moves the center toward the focus by the inverse of the scale: with the
                    // center 100 units right of the focus and scale 2, the new center sits 50
                    // units right of the focus.
                    focusCenter.x += ((coords.getCenter().x - focusCenter.x)/scale);
                    focusCenter.y += ((coords.getCenter().y - focusCenter.y)/scale);
                    coords.setCenter(focusCenter);
                }

                // Passing true stops any running animation and reports it as unsuccessful, so a
                // pinch always overrides an animated move.
                refresh(true);
            }
        }
    };
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (touchMovementEnabled && !coords.isFixed()) {
                // Velocity is converted to density-independent units before it becomes a target
                // offset for the center animation.
                flingBy(velocityX/renderer.getDensity(),velocityY/renderer.getDensity());
                // Only the center animators are started by flingBy, so only the center is animated
                // and no completion callback is attached.
                startAnimation(true, false, null);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longTapEnabled && listener != null) {
                listener.onLongPress(renderer.toGeoPoint(new PointF(e.getX()/renderer.getDensity(),e.getY()/renderer.getDensity())));
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (touchMovementEnabled && !coords.isFixed()) {
                // panBy receives the scroll distance in density-independent units.
                coords.panBy(distanceX/renderer.getDensity(),distanceY/renderer.getDensity());
                refresh(true);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean refresh = false;
            // Deselection happens before the hit test, so a tap on an item still clears the
            // previous selection; the redraw is skipped only when an item was hit.
            if (deselectOnTouchOutside) {
                deselectAll(false);
                refresh = true;
            }
            if (canTouchObjects) {
                if (renderer.getItemAt(new PointF(e.getX()/renderer.getDensity(),e.getY()/renderer.getDensity())) != null) {
                    refresh = false;
                }
            }
            if (refresh) {
                refresh(false);
            }
            return true;
        }
    };

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context contect, AttributeSet attrs) {
        // The layout editor cannot create a GL surface or renderer, so in edit mode every field
        // stays at its default and none of the GL setup runs.
        if (isInEditMode()) {
            return;
        }
        longTapEnabled = false;
        pendingCallback = null;
        canTouchObjects = true;
        animating = false;
        padding = new Rect();
        visibleArea = new RectF();
        selectedItems = new ArrayList<>();
        selectedMarkers = new ArrayList<>();
        deselectOnTouchOutside = true;
        multipleSelection = false;
        scaleDetector = new ScaleGestureDetector(contect, scaleListener);
        gestureDetector = new GestureDetector(contect, gestureListener);
        touchMovementEnabled = true;
        coords = new MapController();
        renderer = new MapRenderer(contect);
        glSurface = new GLSurfaceView(contect);

        renderer.setMapView(this);
        renderer.setGlSurface(glSurface);

        // Keeping the EGL context across pause avoids reloading textures when the view resumes, on
        // devices able to preserve it.
        glSurface.setPreserveEGLContextOnPause(true);
        // The renderer needs an OpenGL ES 2.0 context with an 8-bit RGBA color buffer and a 16-bit
        // depth buffer, without stencil.
        glSurface.setEGLContextClientVersion(2);
        glSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurface.setRenderer(renderer);
        // Frames are drawn only on requestRender, so every state change must go through refresh to
        // become visible.
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (!isInEditMode()) {
            glSurface.setZOrderOnTop(false);
        }
        // Index 0 puts the GL surface beneath any child views added later, such as marker views.
        this.addView(glSurface, 0, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        zoomAnimating = false;
        centerAnimating = false;

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // All three animators share one decelerating interpolator, so center and zoom ease out
        // together.
        centerXAnimator = new DoubleAnimator(interpolator);
        centerYAnimator = new DoubleAnimator(interpolator);
        zoomAnimator = new DoubleAnimator(interpolator);

        // The default interaction mode is handed to every marker's addTo call.
        interactionMode = 1;
    }

    private void flingBy(float velocityX, float velocityY) {
        final long start = AnimationUtils.currentAnimationTimeMillis();
        long period = 500;
        DistanceInfo ini = coords.getCenter();
        float factor = 500;
        // The offset is velocity * 500 * 0.0005, i.e. a quarter of the velocity: a fling at 1000
        // units per second moves the center 250 units against the fling direction.
        DistanceInfo end = coords.mapPoint(ini,-velocityX*factor*0.0005f, -velocityY*factor*0.0005f);
            
        centerXAnimator.start(ini.x, end.x, start, period);
        centerYAnimator.start(ini.y, end.y, start, period);

    }

    private void animateCenterTo(double x, double y) {
        final long start = AnimationUtils.currentAnimationTimeMillis();
        long period = 500;

        DistanceInfo ini = coords.getCenter();
        centerXAnimator.start(ini.x, x, start, period);
        centerYAnimator.start(ini.y, y, start, period);
    }

    private  void animateZoomTo(double zoom) {
        final long start = AnimationUtils.currentAnimationTimeMillis();
        long period = 500;
        double ini = coords.getZoom();
        zoomAnimator.start(ini, zoom, start, period);
    }

    private void moveTo(DistanceInfo geo, double zoom, boolean animated, int motionMode, AnimationCallback callback) {
        DistanceInfo dest;
        if (animated) {
            // The target is passed through simulateAt first so the animation heads for the center
            // and zoom the controller would actually settle on within its limits.
            Pair<DistanceInfo, Double> f = coords.simulateAt(geo,zoom);
            zoom = f.second;
            dest = f.first;
        } else {
            dest = geo;
        }

        clearPending();
        // Mode 0 animates only short moves, mode 1 always animates, any other mode jumps directly.
        boolean animate = motionMode == 0 ? isMoveAllowed(dest, zoom) : motionMode == 1;
        if (animate) {
            // Center and zoom are animated separately; a zoom difference below 1e-7 counts as no
            // change, so its animator is not started.
            boolean moveCenter = !dest.equals(getCenter());
            boolean moveZoom = (Math.abs(zoom - getZoom()) > 0.0000001);
            // Stopping reports any earlier callback as unsuccessful before the new one is stored.
            stopAnimations();
            if (moveCenter) {
                animateCenterTo(dest.x, dest.y);
            }
            if (moveZoom) {
                // The zoom animator runs on the scale value from getScale, not on the zoom level,
                // matching what updateAnimation passes to setZoom.
                animateZoomTo(coords.getScale(zoom));
            }
            startAnimation(moveCenter, moveZoom, callback);
        } else {
            // begin and end bracket the center and zoom changes so they are applied together as
            // one change.
            coords.begin();
            coords.setCenter(dest);
            coords.setZoomLevel(zoom);
            coords.end();
            refresh(true);
            // An immediate jump still completes its callback, posted to the renderer's handler
            // with success true.
            pendingCallback = callback;
            notifyCallback(true);
        }

    }

    /**
     * With mode 0 this only reports whether the marker lies fully outside the visible area; with
     * mode 1 it also shifts the map by the smallest amount that brings the marker rectangle
     * inside, and returns true whenever it was not fully inside.
     */
    private boolean keepMarkerVisible(MapMarker item, int motionMode) {
        PointF point = renderer.toScreenPoint(item.getGeoCenter());
        RectF rectF = item.getBoundsAt(point);
        if (motionMode == 0) {
            return !RectF.intersects(visibleArea, rectF);
        } else if (!visibleArea.contains(rectF)) {
            if (motionMode == 1) {
                // When the rectangle overflows both sides, only the left or top edge is aligned,
                // so the left or top part of the marker stays visible.
                if (visibleArea.left > rectF.left) {
                    point.x = point.x + (visibleArea.left - rectF.left);
                } else if (rectF.right > visibleArea.right) {
                    point.x = point.x + (visibleArea.right - rectF.right);
                }
                if (visibleArea.top > rectF.top) {
                    point.y = point.y + (visibleArea.top - rectF.top);
                } else if (rectF.bottom > visibleArea.bottom) {
                    point.y = point.y + (visibleArea.bottom - rectF.bottom);
                }
                DistanceInfo newTarget = renderer.toMapPoint(point);
                // The point the marker should occupy is converted back to map units, and the
                // center is shifted by the difference between it and the marker's actual position.
                newTarget.x = getCenter().x + (item.getGeoCenter().x - newTarget.x);
                newTarget.y = getCenter().y + (item.getGeoCenter().y - newTarget.y);
                moveTo(newTarget, coords.getTargetZoom(), false, 0, null);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True stops running animations, which fires the pending callback with failure; rendering
     * happens only while render is enabled.
     */
    private void refresh(boolean pendingCallback) {
        if (pendingCallback) {
            stopAnimations();
        }
        if (renderEnabled) {
            renderer.updateFrame();
            glSurface.requestRender();
        }
    }

    /**
     * The callback is posted rather than called directly, so it never runs inside the caller's
     * stack, and it is cleared so it fires at most once.
     */
    private void notifyCallback(final boolean success) {
        final AnimationCallback callback = pendingCallback;
        if (callback != null) {
            renderer.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(JGMapView.this, success);
                }
            });
            pendingCallback = null;
        }
    }


    private void clearPending() {
    }

    private void startAnimation(boolean moveCenter, boolean moveZoom, AnimationCallback callback) {

        stopAnimations();
        centerAnimating = moveCenter;
        zoomAnimating = moveZoom;
        pendingCallback = callback;

        // If neither center nor zoom needs to move, the callback completes at once with success.
        if (updateAnimatingFlag()) {
            refresh(false);
        } else {
            notifyCallback(true);
        }
    }

    /**
     * Called from getCoords while animating; each animated value is written for the given time,
     * and the callback fires only when the last running animation has finished.
     */
    private void updateAnimation(long time) {
        boolean finishAnimations = false;
        coords.begin();
        if (centerAnimating) {
            coords.setCenter(new DistanceInfo(centerXAnimator.getValue(time),centerYAnimator.getValue(time)));
            centerAnimating = !centerXAnimator.isFinished(time);
            // finishAnimations records that some animation ended on this step; the callback still
            // waits until updateAnimatingFlag reports none left.
            finishAnimations |= !centerAnimating;
        }

        if (zoomAnimating) {
            coords.setZoom(zoomAnimator.getValue(time));
            zoomAnimating = !zoomAnimator.isFinished(time);
            finishAnimations |= !zoomAnimating;
        }
        if (finishAnimations && !updateAnimatingFlag()) {
            notifyCallback(true);
        }
        coords.end();
    }

    private boolean updateAnimatingFlag() {
        animating = centerAnimating || zoomAnimating;
        return animating;
    }

    private void stopAnimations() {
        notifyCallback(false);
        zoomAnimating = false;
        centerAnimating = false;
        updateAnimatingFlag();
    }

    /**
     * Stops rendering.
     */
    public void disableRender () {
        renderEnabled = false;
    }

    /**
     * Start rendering.
     * @param render If true It updates the map immediately.
     */
    public void enableRender(boolean render) {
        renderEnabled = true;
        if (render) {
            refresh(false);
        }
    }

    /**
     * Adds the layer to the map.
     * @param layer The layer to add.
     * @param drawOrder Layer index order.
     */
    public void addLayer(MapLayer layer, int drawOrder) {
        renderer.addLayer(layer, drawOrder);
        refresh(false);
    }

    /**
     * Removes the layer from the map.
     * @param layer The layer to remove.
     */
    public void removeLayer(MapLayer layer) {
        renderer.removeLayer(layer);
        refresh(false);
    }

    /**
     * Adds the overlay to the map
     * @param overlay The overlay to add.
     */
    public void addOverlay(MapOverlay overlay) {
        renderer.addOverlay(overlay);
        refresh(false);
    }

    /**
     * Removes the overlay from the map
     * @param overlay The overlay to remove.
     */
    public void removeOverlay(MapOverlay overlay) {
        renderer.removeOverlay(overlay);
        refresh(false);
    }

    /**
     * Adds an icon to the map.
     * @param icon The icon to add.
     */
    public void addIcon(MapIcon icon) {
        renderer.addIcon(icon);
        refresh(false);
    }

    /**
     * Associates a name to an icon.
     * @param icon The icon to modify.
     * @param name The new associated name.
     */
    public void addIconByName(MapIcon icon, String name) {
        renderer.addIconByName(icon, name);
        refresh(false);
    }

    /**
     * Gives the information to the map if the coordinates are inside the allowed movement's area.
     * @param dest The coordinates.
     * @return True if the coordinates are inside the allowed movement's area, or if not, false.
     */
    public boolean isCenterValid(DistanceInfo dest) {
        return coords.containsPoint(dest);
    }


    /**
     * Checks if it can move to the destination according to the limkts
     * @param dest The destination.
     * @param zoom The zoom.
     * @return True if can move to the destination.
     */
    public boolean isMoveAllowed(DistanceInfo dest, double zoom) {
        // A move counts as short when the zoom changes by less than 2.5 and the destination passes
        // containsAt with a margin of 1; mode 0 animates only such moves.
        return (Math.abs(zoom - getZoom()) < 2.5) && coords.containsAt(dest,1);
    }

    /**
     * Moves the map to the saved target location.
     * @param motionMode Mode in which the motion will be done.
     */
    public void restoreView(int motionMode) {
        // Nothing is saved until setTarget has been called.
        if (savedCenter == null) {
            return;
        }
        moveTo(savedCenter, savedZoom, false, motionMode, null);
    }

    /**
     * Sets the target coordinates and zoom used by restoreView.
     * @param dest The destination.
     * @param zoom The coordinate zoom.
     */
    public void setTarget(DistanceInfo dest, double zoom) {
        // The destination is copied, so later changes to the caller's object do not move the saved
        // target.
        targetCenter = new DistanceInfo(dest);
        targetZoom = zoom;
        updateSavedPosition();
    }

    /**
     * Changes the map position with animation.
     * @param dest The destination coordinates.
     * @param zoom The destination zoom.
     * @param motionMode The mode in which motion will be done.
     */
    public void animateTo(DistanceInfo dest, double zoom, int motionMode) {
        moveTo(dest, zoom, true, motionMode, null);
    }

    /**
     * Changes the map position with animation and gives a callback when complete.
     * @param dest The destination coordinates.
     * @param zoom The destination zoom.
     * @param motionMode The mode in which motion will be done.
     * @param callback The callback to invoke after the animation.
     */
    public void animateToWithCallback(DistanceInfo dest, double zoom, int motionMode, AnimationCallback callback) {
        moveTo(dest, zoom, true, motionMode, callback);
    }

    /**
     * Moves the center with animation.
     * @param dest The destination coordinates.
     * @param motionMode The mode in which motion will be done.
     */
    public void animateToCenter(DistanceInfo dest, int motionMode) {
        moveTo(dest, coords.getTargetZoom(), true, motionMode, null);
    }

    /**
     * Sets the padding of the visible area of the map at its border.
     * @param left Left padding.
     * @param top Top padding.
     * @param right Right padding.
     * @param bottom Bottom padding.
     */
    public void setMapPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        updateVisibleArea(getWidth(), getHeight());
    }


    /**
     * Sets the map draw mode.
     * @param mode The draw mode.
     */
    public void setDrawMode(int mode) {
        renderer.setDrawMode(mode);
    }

    /**
     * Gets the viewing matrix mode.
     * @return The viewing matrix mode.
     */
    public int getDrawMode() {
        return renderer.getDrawMode();
    }

    /**
     * Enables or disables double touch events.
     * @param enable True to enable or false to disable.
     */
    public void setDoubleTouchEnabled(boolean enable) {
        doubleTouchEnabled = enable;
    }

    /**
     * Enables or disables if movement by sliding the finger on the map.
     * @param enable True to enable or false to disable.
     */
    public void setTouchMovementEnabled(boolean enable) {
        touchMovementEnabled = enable;
    }

    /**
     * Changes the zoom.
     * @param zoom The zoom.
     */
    public void setZoom(double zoom) {
        clearPending();
        coords.setZoomLevel(zoom);
        refresh(true);
    }

    /**
     * Changes the zoom.
     * @param zoom The zoom.
     * @param motionMode The mode in which movement will be done.
     */
    public void zoomTo(double zoom, int motionMode) {
        moveTo(coords.getCenter(), zoom, true, motionMode, null);
    }

    /**
     * Changes the map position immediately.
     * @param dest The destination coordinates.
     */
    public void setCenter(DistanceInfo dest) {
        clearPending();
        coords.setCenter(dest);
        refresh(true);
    }

    /**
     * Defines the maximum focus zoom value.
     * @param zoom The maximum zoom.
     */
    public void setZoomMax(double zoom) {
        coords.setMaxZoom(zoom);
    }

    /**
     * Defines the minimum focus zoom value.
     * @param zoom The minimum zoom.
     */
    public void setZoomMin(double zoom) {
        coords.setMinZoom(zoom);
    }

    /**
     * Sets the background color.
     * @param color The color.
     */
    @Override
    public void setBackgroundColor(int color) {
        renderer.setBackgroundColor(color);
    }

    /**
     * Returns the target zoom.
     * @return The target zoom.
     */
    public double getZoom() {
        // Returns the target zoom, not the zoom currently shown during an animation.
        return coords.getTargetZoom();
    }

    /**
     * Returns the maximum zoom.
     * @return The maximum zoom.
     */
    public double getZoomMax() {
        return coords.getMaxZoomValue();
    }

    /**
     * Returns the minimum zoom.
     * @return The minimum zoom.
     */
    public double getZoomMin() {
        return coords.getMinZoomValue();
    }

    /**
     * Returns the maximum texture size supported by the GPU.
     * @return The maximum texture size.
     */
    public int getMaxTextureSize() {
        return renderer.getMaxTextureSize();
    }

    /**
     * Gives the listener of the events that occur in the Map.
     * @param listener The listener events.
     */
    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the listener of events of the map.
     * @return The listener of events of the map.
     */
    public MapListener getListener() {
        return listener;
    }

    /**
     * Loads a bitmap that can be shown in the map.
     * @param name Bitmap name.
     * @param context The context.
     * @param sizes The sizes.
     */
    public void loadBitmap(String name, Context context, int[] sizes) {
        renderer.loadBitmap(name, context, sizes);
    }

    /**
     * Activates or deactivates the ability to interact with selectable items.
     * @param allowed True to allowed or false to prevent.
     */
    public void setCanTouchObjects(boolean allowed) {
        canTouchObjects = allowed;
    }

    /**
     * Enables or disables long taps.
     * @param enable True to enable or false to disable.
     */
    public void setLongTapEnabled(boolean enable){
        longTapEnabled = enable;
    }

    /**
     * Enables or disables to have several selected items simultaneously.
     * @param multiple If true to enable several simultaneous items or if false to allow no more than one item.
     */
    public void setMultipleItemSelection(boolean multiple) {
        multipleSelection = multiple;
    }

    /**
     * Enables or disables deselecting the items when the map is tapped outside them.
     * @param deselectOnTouchOutside True to deselect or false to keep the selection.
     */
    public void setDeselectItemIfTouchOutside(boolean deselectOnTouchOutside) {
        this.deselectOnTouchOutside = deselectOnTouchOutside;
    }

    /**
     * Deselects all selected items.
     * @param immediate True to redraw the map right away.
     */
    private void deselectAll(boolean immediate) {
        if (selectedItems.size() > 0) {
            for (SelectableItem item : selectedItems) {
                item.setSelected(false);
                if (listener != null) {
                    listener.onDeselect(this, item);
                }
            }
            for (MapMarker marker : selectedMarkers) {
                marker.setAnimated(true);
                marker.removeFrom(this);
            }
            selectedItems.clear();
            selectedMarkers.clear();
            if (immediate) {
                refresh(false);
            }
        }
    }

    /**
     * Deselects a particular item.
     * @param item The object.
     */
    public void removeItem(SelectableItem item) {
        int index = selectedItems.indexOf(item);
        if (index != -1) {
            if (listener != null) {
                listener.onDeselect(this, item);
            }
            // The selected items and markers lists are kept in parallel: the entry at each index
            // is the marker that belongs to that item, so both must be removed at the same index.
            selectedMarkers.get(index).setAnimated(true);
            selectedMarkers.get(index).removeFrom(this);
            selectedMarkers.remove(index);
            selectedItems.get(index).setSelected(false);
            selectedItems.remove(index);
            refresh(false);
        }
    }

    /**
     * Selects an item
     * @param item The object.
     * @return True if the operation has been successful.
     */
    @Override
    public boolean selectItem(SelectableItem item) {
        // An item with no position cannot be selected; one that is already selected is reported as
        // a success without calling the listener again.
        if (item.getPosition() == null) {
            return false;
        }
        if (item.isSelected()) {
            return true;
        }

        // In single-selection mode the previous selection is cleared before the listener is asked,
        // even if the new selection then fails.
        if (!multipleSelection && selectedItems.size() > 0) {
            deselectAll(false);
        }

        // Without a listener no marker can be made, so selection fails, although any earlier
        // selection may already have been cleared.
        if (listener == null) {
            return false;
        }
        final MapMarker marker = listener.onSelect(this, item);
        if (marker == null || marker.getGeoCenter() == null) {
            return false;
        }
        item.setSelected(true);
        selectedItems.add(item);
        selectedMarkers.add(marker);
        final int delay = listener.getDelay(this, item);
        marker.addTo(this, interactionMode, new Runnable() {
            @Override
            public void run() {
                // The listener's delay value is passed as the motion mode of keepMarkerVisible:
                // mode 1 pans the map to fit the marker, and the marker stays animated only if it
                // was already fully visible.
                marker.setAnimated(!keepMarkerVisible(marker, delay));
            }
        });

        // Places the marker right away; later map changes move it through updateMarkerPositions.
        marker.moveTo(renderer.toScreenPoint(marker.getGeoCenter()));
        refresh(false);
        return true;
    }

    /**
     * Updates the position of the markers when the coordinate change parameters.
     */
    private void updateMarkerPositions() {
        if (selectedMarkers.size() > 0) {
            PointF point = new PointF();
            for (MapMarker marker : selectedMarkers) {
                // A single PointF is reused for every projection, so this relies on
                // moveTo copying the point rather than keeping it.
                marker.moveTo(renderer.project(marker.getGeoCenter(), point));
            }
        }
    }

    /**
     * Defines that the map coordinates are fixed.
     * @param fixed True to change to coordinates fixed.
     */
    public void setFixedCenter(boolean fixed) {
        coords.setFixed(fixed);
    }

    /**
     * Sets the areas in which movement is allowed.
     * @param areas The areas in which movement is allowed.
     */
    public void setClipBounds(ArrayList<MapArea> areas) {
        coords.setAreas(areas);
        // Auto-select is turned on only when at least one area is given; null or an empty list
        // turns it off.
        coords.setAutoSelect(areas != null && areas.size() > 0);
    }

    /**
     * Passes the new size to the coordinates and recomputes the saved position.
     * @param x The horizontal size.
     * @param y The vertical size.
     */
    @Override
    public void setViewSize(float x, float y) {
        // The saved position is recomputed, since the clamped target depends on the size.
        coords.setSize(x,y);
        updateSavedPosition();
    }

    @Override
    public float getRotation() {
        return coords.getRotation();
    }

    /**
     * Rotates the map.
     * @param angle Angle of rotation.
     */
    @Override
    public void setRotation(float angle) {
        coords.setRotation(angle);
        refresh(false);
    }


    /**
     * Recomputes the saved position from the target coordinates and zoom.
     */
    private void updateSavedPosition() {
        // A size can arrive before any target is set; there is nothing to recompute then.
        if (targetCenter == null) {
            return;
        }
        Pair<DistanceInfo,Double> pos = coords.simulateAt(targetCenter, targetZoom);
        savedCenter = pos.first;
        savedZoom = pos.second;
    }

    /**
     * Resumes the map rendering.
     */
    public void resume(){
        glSurface.onResume();
    }

    /**
     * Pauses the map.
     */
    public void pause() {
        glSurface.onPause();
    }

    /**
     * Recomputes the visible area for the given size.
     * @param w New width.
     * @param h New height.
     */
    private void updateVisibleArea(int w, int h) {
        // An empty visible area (all zero) means no room; keepMarkerVisible with mode 0 then
        // treats every marker as outside.
        if (w == 0 || h == 0) {
            visibleArea.set(0,0,0,0);
        } else {
            float density = getContentScale();
            // Each side is inset by the padding plus 4 density units; at density 2 with no
            // padding, a 1080-pixel width gives 8 to 1072.
            visibleArea.set(padding.left + density * 4, padding.top + density * 4, w - padding.right - density * 4, h - padding.bottom - density * 4);
        }
        // Padding larger than the view would make the rectangle inverted, so it collapses to empty
        // instead.
        if (visibleArea.left >= visibleArea.right || visibleArea.top >= visibleArea.bottom) {
            visibleArea.set(0,0,0,0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isInEditMode()) {
            updateVisibleArea(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Passes the touch events to the scale and gesture detectors.
     * @param motionEvent The touch event.
     * @return True if the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        try {
            // Both detectors always see every event, so a pinch and a scroll can be detected from
            // the same stream; an exception from either is logged and the event goes on to the
            // superclass.
            handled = scaleDetector.onTouchEvent(motionEvent);
            if (gestureDetector.onTouchEvent(motionEvent) || handled) {
                handled = true;
            }
        } catch (Exception e) {
            Log.e("Motion Error", e.getMessage());
        }
        if (handled || super.onTouchEvent(motionEvent)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * To be executed after the coordinates change.
     */
    @Override
    public void onMapEvent(final MapEvent mapEvent) {
        generateMapCall(mapEvent);
    }

    /**
     * Launches an event of the coordinate.
     * @param mapEvent The event.
     */
    private void generateMapCall(final MapEvent mapEvent) {
        updateMarkerPositions();
        // While animating, each map change asks for another frame, which drives the next
        // updateAnimation through getCoords.
        if (animating) {
            refresh(false);
        }

        if (listener != null) {
            listener.onMapEvent(this, mapEvent);
        }
    }

    /**
     * Redraws the map if requested.
     * @param redraw True to redraw the map.
     */
    @Override
    public void onUpdate(boolean redraw) {
        if (redraw) {
            refresh(false);
        }
    }

    /**
     * Sets the listener of loaded bitmaps.
     * @param listener The listener of loaded bitmaps.
     */
    public void setBitmapLoaderListener(BitmapLoaderListener listener) {
        renderer.setBitmapLoaderListener(listener);
    }

    /**
     * Gets the listener of loaded bitmaps.
     * @return The listener of loaded bitmaps.
     */
    public BitmapLoaderListener getBitmapLoaderListener() {
        return renderer.getBitmapLoaderListener();
    }

    /**
     * Gets the map coordinates, advancing any running animation first.
     */
    @Override
    public MapController getCoords() {
        // Reading the coordinates advances a running animation to the current time, so the
        // renderer always draws the latest animated state.
        if (animating) {
            updateAnimation(AnimationUtils.currentAnimationTimeMillis());
        }
        return coords;
    }

    /**
     * Gets the content scale of the renderer.
     * @return The content scale.
     */
    public float getContentScale() {
        return renderer.getDensity();
    }

    /**
     * Gets the position of the map.
     * @return The center coordinates of the map.
     */
    public DistanceInfo getCenter() {
        return coords.getCenter();
    }

    /**
     * Returns the drawable area of the map.
     * @return The drawable area.
     */
    public DrawableArea getDrawableArea() {
        return coords.getViewport();
    }

    /**
     * Redraws the map.
     */
    public void requestRedraw() {
        refresh(false);
    }
}
