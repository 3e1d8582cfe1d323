/*
 * Renders augmented-reality markers with OpenGL ES 2.0 as a GLSurfaceView renderer, and keeps the
 * marker lists, the selection and the textures in step with the sensor. Each frame, onDrawFrame
 * throttles to frameIntervalMs and syncs the sensor with the projection. It then runs prepareFrame
 * (updateMarkers, then updateViewMatrix), handles pending texture and target work, and draws the
 * overlay and the arrows. updateMarkers narrows the spatial index filled by setMarkers to
 * nearbyMarkers, then to activeMarkers by bounds and radius, then to inViewMarkers by azimuth, and
 * may snap the selection to the closest in-view marker. markerIndex doubles as the lock for the
 * marker lists and selection that the GL thread shares with main-thread callbacks posted through
 * handler, while projection has its own lock. GL programs, buffers and uniform locations exist
 * only after onSurfaceCreated has run.
 */
package com.meldetec.library.extensions.arrows;

import app.bitmap.BitmapLoaderListener;
import app.bitmap.ResourceIds;

import ar.ArSensor;
import events.ViewListener;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;
import app.geometry.LogConstants;
import app.geometry.MapRect;
import app.geometry.SpatialIndex;
import app.geometry.TileMath;

import app.texture.GLTextureCache;
import app.texture.GLUtil;
import app.texture.TextureEntry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds GL handles and caches that are valid only for the current EGL context; onSurfaceCreated
 * rebuilds them, so none of them may be used before it has run.
 */
class MarkerGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Upper bound for the zoomed field of view in updateFieldOfView: fieldOfView / zoom is clamped
     * to half a turn.
     */
    private static final float maxFov = (float) LogConstants.HALF_TURN;
    /**
     * Two triangles, (0,1,2) and (1,3,2), share an edge and form one quad; initBuffers uploads
     * them once to bufferIds[0].
     */
    private static ShortBuffer indexBuffer = GLUtil.shortBuffer(new short[]{0, 1, 2, 1, 3, 2});
    /**
     * One (u,v) pair per quad corner, eight floats in all, which is why the attribute stride in
     * initBuffers is 8 bytes.
     */
    private static FloatBuffer texCoordBuffer = GLUtil.floatBuffer(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f});
    private BitmapLoaderListener imageLoader;
    /**
     * Gates drawArrows in onDrawFrame: setCurrentTarget clears it and clearCurrentTarget sets it,
     * so arrows are drawn only once the target has been reloaded.
     */
    private boolean labelsDirty;
    /**
     * Read only in handleTap: when false, the scan stops at the first hit; when true, every hit
     * marker is collected.
     */
    private boolean singleSelection;
    /**
     * When set and no tap selection is active, updateMarkers and handleTap select the in-view
     * marker closest to the heading.
     */
    private boolean snapToNearest;
    /**
     * False while a target clear is queued; requestRedraw posts nothing until it is true again.
     */
    private boolean targetIdle;
    /**
     * Set by setCurrentTarget when a non-null target arrives, and consumed by
     * clearCurrentTargetAsync.
     */
    private boolean targetPending;
    /**
     * Makes updateViewMatrix rebuild the view matrix even without an attitude change; setPitch
     * sets it.
     */
    private boolean transformDirty;
    /**
     * When false, prepareFrame skips updateMarkers and onDrawFrame skips the arrows.
     */
    private boolean updatesEnabled;
    /**
     * Makes prepareFrame call applyViewportState once.
     */
    private boolean viewportDirty;
    /**
     * True only when both surface sides are positive.
     */
    private boolean viewportValid;
    private JGARView view;
    /**
     * Divides fieldOfView in updateFieldOfView; starts at 1.
     */
    private float zoom;
    /**
     * Spatial index of every unclipped marker from setMarkers, inserted at level 18. The object is
     * also the lock for the marker lists and the selection.
     */
    private final SpatialIndex<ARItem> markerIndex = new SpatialIndex<>(new TileMath(0, 0, 0));
    /**
     * Clipped markers that are visible; these are kept out of the index.
     */
    private ArrayList<ARItem> fixedMarkers = new ArrayList<>();
    /**
     * Tile key that the nearbyMarkers query was last run for; a mismatch in updateMarkers triggers
     * a new query.
     */
    private MapRect gridConfig = new MapRect(-1, -1, -1, -1, 18);
    /**
     * Index query result for the current tile key, from which activeMarkers is chosen.
     */
    private ArrayList<ARItem> nearbyMarkers = new ArrayList<>();
    /**
     * Nearby markers inside the sensor bounds and radius, each with enabled set. A rebuild
     * replaces this with a new list unless nothing changed.
     */
    private ArrayList<ARItem> activeMarkers = new ArrayList<>();
    /**
     * Active markers whose bearing lies in the azimuth window, rebuilt by filterByAzimuth. The
     * arrows draw from this list, and taps and snapping search it.
     */
    private ArrayList<ARItem> inViewMarkers = new ArrayList<>();
    /**
     * Clipped markers that are not visible; setMarkers marks them special.
     */
    private ArrayList<ARItem> floatingMarkers = new ArrayList<>();
    /**
     * Current selection, in which every member has setSelected(true). setSelection replaces this
     * with the caller's list.
     */
    private ArrayList<ARItem> selectedMarkers = new ArrayList<>(1);
    private ArSensor arSensor = new ArSensor();
    private final Projection projection = new Projection();
    private OverlayRenderer overlayRenderer = new OverlayRenderer();
    private ArrowRuler arrowRuler;
    private float projScaleX = 0.0f;
    private float projScaleY = 0.0f;
    /**
     * Mode 0 draws the overlay, loads textures and keeps the field of view in step with zoom. Mode
     * 1 uses the location's own distances in updateMarkers and only refreshes the scale on zoom.
     */
    private int renderMode = 0;
    /**
     * Handle passed to GLUtil.releaseHandle in applyViewportState; starts at -1.
     */
    private int pendingHandle = -1;
    /**
     * Far plane of the frustum, recomputed in updateMarkers when the sensor's field of view
     * changes.
     */
    private float maxDistance = 10000.0f;
    private boolean fetchNotified = false;
    private boolean pendingSelection = false;
    private boolean selectionActive = false;
    /**
     * minScale and maxScale bound scaleLimit in updateMarkerScales; equal values make the limit
     * constant.
     */
    private float minScale = 4.0f;
    private float maxScale = 4.0f;
    /**
     * Distances that, divided by the screen width in dp, give the near and far terms of the marker
     * base scale.
     */
    private float nearDistance = 50.0f;
    private float farDistance = 25.0f;
    /**
     * Minimum time between frames; 16 ms caps drawing at about 62 frames per second.
     */
    private long frameIntervalMs = 16;
    /**
     * Animation-clock time of the previous frame, used by the throttle in onDrawFrame.
     */
    private long lastFrameTime = 0;
    /**
     * Running sum of every throttle sleep in milliseconds.
     */
    private long totalSleepTime = 0;
    /**
     * Set by setMarkers so that the next frame runs updateMarkers even without a pose change;
     * prepareFrame clears it afterwards.
     */
    private boolean needsRebuild;
    /**
     * Set by setTextureFiles. texturesReady goes false while those files are decoded, which blocks
     * requestRedraw.
     */
    private boolean texturesPending;
    private boolean texturesReady;
    private float density;
    /**
     * Six texture slots, allocated on the first setTextureFiles call; entry i goes to
     * overlayRenderer.putBitmap as slot i.
     */
    private File[] textureFiles;
    /**
     * Index 0 holds the plain textured program and index 1 the atlas program; 0 means not created.
     */
    private int[] programIds = new int[2];
    /**
     * Program index last passed to glUseProgram; -1 forces the next useProgram call through.
     */
    private int currentProgram;
    /**
     * Matrix uniform of the current program, switched by useProgram and used by uploadMatrix.
     */
    private int mvpLocation;
    /**
     * Slots 0 and 1 belong to program 0 (matrix, sampler); slots 2 to 5 belong to program 1
     * (matrix, atlas offset, atlas size, sampler).
     */
    private int[] uniformLocations = new int[6];
    /**
     * bufferIds[0] holds the quad indices and bufferIds[1] the texture coordinates.
     */
    private int[] bufferIds = new int[2];
    /**
     * Texture last bound to GL_TEXTURE_2D, so that bindTexture can skip repeated binds; 0 means
     * unknown.
     */
    private int boundTexture = 0;
    private float fieldOfView;
    /**
     * Four 4x4 matrices: 0 is the frustum times the view, 1 the pixel ortho projection, 2 the
     * frustum and 3 the view.
     */
    private float[][] matrices = (float[][]) Array.newInstance(Float.TYPE, 4, 16);
    private GLTextureCache currentTarget;
    private Context context;
    /**
     * Posts to the main looper, so every listener callback below runs on the main thread.
     */
    private Handler handler;
    private float viewWidth = 0.0f;
    private float viewHeight = 0.0f;
    /**
     * Posted after every frame to report the sensor state to the view.
     */
    private Runnable stateChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                MarkerGLRenderer.this.view.onStateChanged(MarkerGLRenderer.this.arSensor);
            }
        }
    };
    /**
     * Posted at most once, the first time a rebuild finds nearby markers, because nothing in this
     * class clears fetchNotified.
     */
    private Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                MarkerGLRenderer.this.view.getListener().onFetchChanged(MarkerGLRenderer.this.view, true);
            }
        }
    };
    /**
     * Holds the markerIndex lock while the listener reads selectedMarkers, so the GL thread cannot
     * change the list during the callback.
     */
    private Runnable selectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                synchronized (MarkerGLRenderer.this.markerIndex) {
                    MarkerGLRenderer.this.view.getListener().onSelectionChanged(MarkerGLRenderer.this.view, MarkerGLRenderer.this.selectedMarkers);
                }
            }
        }
    };
    /**
     * Holds the markerIndex lock while the listener reads activeMarkers, which updateMarkers swaps
     * under the same lock.
     */
    private Runnable activeRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                synchronized (MarkerGLRenderer.this.markerIndex) {
                    MarkerGLRenderer.this.view.getListener().onItemsUpdated(MarkerGLRenderer.this.view, MarkerGLRenderer.this.activeMarkers);
                }
            }
        }
    };

    /**
     * Starts with texturesReady and targetIdle true, so requestRedraw can notify before any load,
     * and with viewportDirty set, so the first frame runs applyViewportState.
     */
    MarkerGLRenderer(Context context, JGARView view) {
        this.view = view;
        this.handler = new Handler(context.getMainLooper());
        this.texturesReady = true;
        this.targetIdle = true;
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.arrowRuler = new ArrowRuler(this.density);
        this.viewportDirty = true;
        this.projection.contains(0.0f, 0.0f);
        this.zoom = 1.0f;
        this.updatesEnabled = true;
    }

    /**
     * Tangent of the view angle per screen pixel on each axis: tan(fov/2) divided by half the
     * side. A quarter-turn fovX on a 1000 px width gives tan 1 / 500 = 0.002.
     */
    private void updateProjectionScale() {
        this.projScaleX = (float) (Math.tan(this.projection.getFovX() * 0.5d) / (this.viewWidth * 0.5d));
        this.projScaleY = (float) (Math.tan(this.projection.getFovY() * 0.5d) / (this.viewHeight * 0.5d));
    }

    private void updateFieldOfView() {
        // Zoom narrows the angle: a 60° field at zoom 2 gives 30°.
        float minFov = this.fieldOfView / this.zoom;
        if (minFov > maxFov) {
            minFov = maxFov;
        }
        // The longer side keeps the zoomed angle and the shorter side is derived through tangents.
        // Portrait 1080x1920 at 60°: tan 30° ≈ 0.577, times 1080/1920 ≈ 0.325, atan ≈ 18°, so fovX
        // ≈ 36°.
        if (this.viewHeight > this.viewWidth) {
            double tan = Math.tan(0.5f * minFov);
            this.projection.setFov((float) Math.atan(tan * this.viewWidth / this.viewHeight) * 2.0f, minFov);
        } else {
            double tan = Math.tan(0.5f * minFov);
            this.projection.setFov(minFov, (float) Math.atan(tan * this.viewHeight / this.viewWidth) * 2.0f);
        }
        // The per-pixel scales depend on the new angles, so they are refreshed last.
        updateProjectionScale();
    }

    /**
     * Runs on the GL thread under the markerIndex lock taken in prepareFrame. A rebuild refilters
     * nearbyMarkers into activeMarkers; scales, the azimuth filter and snapping then follow the
     * sensor's change flags, and listeners are told through posted runnables.
     */
    private void updateMarkers() {
        boolean sensorMode = this.renderMode == 1;
        // A rebuild is forced by new markers, by movement or by a field-of-view change.
        boolean rebuild = this.needsRebuild || this.arSensor.isMoving() || this.arSensor.isFovChanged();
        double radius = this.arSensor.getRadius();
        Bounds bounds = this.arSensor.getBounds();
        float azimuth = this.arSensor.getAzimuth();
        // Absolute difference of fovX·yaw and fovY·pitch. Half of it on each side of the azimuth
        // forms the in-view window, and updateMarkerScales also uses it.
        float horizontalFov = Math.abs((this.arSensor.getFovX() * this.arSensor.getYaw()) - (this.arSensor.getFovY() * this.arSensor.getPitch()));
        boolean selectionChanged = false;
        if (rebuild) {
            // The index is queried only when the tile key changes. The cleared list is passed back
            // to the query, and the result is kept.
            if (!this.gridConfig.matches(this.arSensor.getTileKey())) {
                this.gridConfig.update(this.arSensor.getTileKey());
                this.nearbyMarkers.clear();
                this.nearbyMarkers = this.markerIndex.query(this.arSensor.getTileKey(), this.nearbyMarkers);
            }
            if (this.nearbyMarkers.size() != 0 && !this.fetchNotified) {
                this.fetchNotified = true;
                this.handler.post(this.fetchRunnable);
            }
            // maxDistance is the sensor extent over the distance to the far corner of the bounds,
            // plus 10%: extent 1000 and a corner length of 500 give 2.2.
            if (this.arSensor.isFovChanged()) {
                double extent = this.arSensor.getExtent();
                DistanceInfo farCorner = new DistanceInfo(bounds.minX, Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY)));
                double length = farCorner.length();
                this.maxDistance = ((float) (extent / length)) * 1.1f;
            }
            this.pendingSelection = false;
            ArrayList<ARItem> previousMarkers = this.activeMarkers;
            // Every previous marker is disabled first and those that pass the tests below are
            // re-enabled, so any still disabled afterwards have left the view.
            Iterator<ARItem> it = previousMarkers.iterator();
            while (it.hasNext()) {
                it.next().enabled = false;
            }
            this.activeMarkers = new ArrayList<>();
            DistanceInfo location = this.arSensor.location;
            // Comparing squared distances avoids a square root for markers outside the radius.
            double radiusSquared = radius * radius;
            if (this.nearbyMarkers.size() > 0) {
                for (ARItem item : this.nearbyMarkers) {
                    if (bounds.containsPoint(item.getPosition())) {
                        double dx = item.getPosition().x - location.x;
                        double dy = item.getPosition().y - location.y;
                        double distanceSquared = (dx * dx) + (dy * dy);
                        if (distanceSquared < radiusSquared) {
                            item.setSpecial(false);
                            double mapDistance = Math.sqrt(distanceSquared);
                            double scaledDistance = this.arSensor.scale * mapDistance;
                            // Markers that are not expanded always pass. Expanded ones pass only
                            // when the scaled distance lies in [minDistance, maxDistance]: with
                            // scale 2 and a map distance of 40, 80 passes for the range 50 to 100.
                            if (!item.isExpanded() || (scaledDistance >= item.minDistance && scaledDistance <= item.maxDistance)) {
                                // Fraction of the radius, below 1 because distanceSquared <
                                // radiusSquared: a distance of 50 within a radius of 200 gives
                                // 0.25.
                                item.screenOffset = (float) (mapDistance / radius);
                                if (sensorMode) {
                                    // Sensor mode replaces the scaled map distance with the
                                    // location's own distance to the item.
                                    scaledDistance = location.distanceTo(item.getPosition());
                                }
                                item.setDistance((float) scaledDistance);
                                item.setBearing((float) dx, (float) dy);
                                item.enabled = true;
                                this.activeMarkers.add(item);
                            }
                        }
                    }
                }
            }
            // A change in count, or any marker dropped below, counts as a change; dropped markers
            // also lose their texture and their selection.
            boolean listChanged = previousMarkers.size() != this.activeMarkers.size();
            if (previousMarkers.size() > 0) {
                synchronized (this.markerIndex) {
                    ListIterator<ARItem> listIterator = previousMarkers.listIterator();
                    while (listIterator.hasNext()) {
                        ARItem next = listIterator.next();
                        if (!next.enabled) {
                            this.arrowRuler.releaseTexture(next, this);
                            if (next.isSelected()) {
                                next.setSelected(false);
                                this.selectedMarkers.remove(next);
                                selectionChanged = true;
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            if (!listChanged) {
                // Resort when the previous list is no longer ordered by decreasing distance
                float previousDistance = 1.0E11f;
                for (ARItem item : previousMarkers) {
                    float distance = item.getDistance();
                    if (previousDistance < distance) {
                        listChanged = true;
                        break;
                    }
                    previousDistance = distance;
                }
            }
            // On a change the list is sorted and reported. Otherwise the same markers came back,
            // so the old list object and its order are kept.
            if (listChanged) {
                Collections.sort(this.activeMarkers);
                this.handler.post(this.activeRunnable);
            } else {
                this.activeMarkers = previousMarkers;
            }
        } else {
            this.arSensor.resetChanges();
        }
        if (this.arSensor.isOrientationChanged() || rebuild) {
            // Screen width in dp: the absolute value of width·yaw + height·pitch, divided by the
            // display density.
            updateMarkerScales((float) radius, horizontalFov, Math.abs((this.viewWidth * this.arSensor.getYaw()) + (this.viewHeight * this.arSensor.getPitch())) / this.density);
        }
        if (this.arSensor.isAttitudeChanged() || rebuild || this.arSensor.isOrientationChanged()) {
            float halfFov = horizontalFov * 0.5f;
            filterByAzimuth(azimuth - halfFov, azimuth + halfFov);
        }
        // A tap selection stays active only while some of it survived the rebuild.
        if (this.selectionActive && selectionChanged) {
            this.selectionActive = this.selectedMarkers.size() > 0;
        }
        // Snapping re-selects on every update, but selectionChanged is true only when the chosen
        // marker differs from a single previous selection.
        if (!this.selectionActive && this.snapToNearest) {
            ARItem nearest = findClosestMarker(azimuth);
            if (nearest != null) {
                boolean nearestChanged = this.selectedMarkers.size() != 1 || !nearest.equals(this.selectedMarkers.get(0));
                clearSelection();
                nearest.setSelected(true);
                this.selectedMarkers.add(nearest);
                selectionChanged = nearestChanged;
            } else {
                selectionChanged = this.selectedMarkers.size() != 0;
                clearSelection();
            }
        }
        if (selectionChanged) {
            this.handler.post(this.selectedRunnable);
        }
    }

    /**
     * baseScale grows linearly from the near term (screenOffset 0) to the near + far term
     * (screenOffset 1). scaleLimit moves from maxScale toward minScale by factorZ * screenOffset.
     * With the defaults min = max = 4, scaleDelta is 0 and the limit is always 4.
     */
    private void updateMarkerScales(float radius, float horizontalFov, float screenWidthDp) {
        // Ratio of the sensor field to VIEW_ANGLE, divided by the sensor's own scale.
        float sensorScale = (float) ((horizontalFov / LogConstants.VIEW_ANGLE) / this.arSensor.getSensorScale());
        float tan = (float) Math.tan(LogConstants.VIEW_ANGLE);
        float scaleDelta = this.minScale - this.maxScale;
        // With near 50, far 25 and a 400 dp width, nearTerm is 0.125·tan and farTerm is
        // -0.0625·tan, so the factor goes from 0.125·tan at offset 0 to 0.0625·tan at offset 1.
        float nearTerm = (this.nearDistance / screenWidthDp) * tan;
        float farTerm = ((this.farDistance / screenWidthDp) * tan) - nearTerm;
        Iterator<ARItem> it = this.activeMarkers.iterator();
        while (it.hasNext()) {
            ARItem next = it.next();
            if (!next.isSpecial()) {
                // Besides the offset term, baseScale is proportional to the marker's distance, the
                // sensor scale and factorX.
                next.baseScale = ((next.getDistance() * ((next.screenOffset * farTerm) + nearTerm)) * sensorScale) * next.factorX;
                next.scaleLimit = this.maxScale + (next.factorZ * scaleDelta * next.screenOffset);
            } else {
                // Special items use the far end (offset 1) and the radius in place of their own
                // distance.
                next.baseScale = ((farTerm + nearTerm) * radius * sensorScale) * next.factorX;
                next.scaleLimit = this.maxScale + (next.factorZ * scaleDelta);
            }
        }
    }

    /**
     * Zero or negative sizes are stored but skip the GL viewport, the ortho matrix and the
     * field-of-view update.
     */
    private void setViewportSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewportValid = width > 0 && height > 0;
        if (!this.viewportValid) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
        // matrices[1] maps pixel coordinates with y up, 0..width and 0..height, to clip space.
        GLUtil.ortho(0.0f, this.viewWidth, 0.0f, this.viewHeight, -1.0f, 1.0f, this.matrices[1]);
        updateFieldOfView();
    }

    /**
     * Does nothing unless setCurrentTarget left a target pending. When deferred, the clear runs as
     * a GL-thread event through queueEvent, and targetIdle stays false until it has run.
     */
    private void clearCurrentTargetAsync(boolean deferred) {
        if (this.targetPending) {
            if (this.currentTarget != null) {
                this.targetIdle = false;
                if (deferred && this.view != null) {
                    this.view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            MarkerGLRenderer.this.clearCurrentTarget();
                            MarkerGLRenderer.this.requestRedraw();
                            MarkerGLRenderer.this.view.refresh();
                        }
                    });
                } else {
                    clearCurrentTarget();
                }
            }
            // The pending flag is dropped even when the target is null.
            this.targetPending = false;
        }
    }

    /**
     * Always 1, so images decode at full size and decodeTexturesLocally always asks for a mutable
     * bitmap.
     */
    private int calculateSampleSize(BitmapFactory.Options options) {
        return 1;
    }

    /**
     * With deferred set, decoding runs as a queued GL event. texturesReady stays false until it
     * finishes, which blocks requestRedraw.
     */
    private void loadPendingImages(boolean deferred) {
        if (this.texturesPending) {
            this.texturesReady = false;
            if (deferred && this.view != null) {
                this.view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MarkerGLRenderer.this.loadTextures();
                        MarkerGLRenderer.this.requestRedraw();
                        MarkerGLRenderer.this.view.refresh();
                    }
                });
            } else {
                loadTextures();
            }
            // Cleared at once, even while a deferred decode is still queued.
            this.texturesPending = false;
        }
    }

    /**
     * onSurfaceCreated calls this deferred and onDrawFrame calls it directly. Only the direct path
     * calls requestRedraw here, because the queued events call it themselves.
     */
    private void processPending(boolean deferred) {
        // Texture files are decoded only in render mode 0.
        if (this.renderMode == 0 && this.overlayRenderer != null) {
            loadPendingImages(deferred);
        }
        clearCurrentTargetAsync(deferred);
        if (!deferred) {
            requestRedraw();
        }
    }

    private void setFrustum(float fovX, float fovY, float near, float far) {
        // Half-sizes of the near plane from the view angles: a quarter-turn fovX at near 0.1 gives
        // a halfWidth of 0.1.
        float halfWidth = ((float) Math.tan(fovX * 0.5d)) * near;
        float halfHeight = ((float) Math.tan(fovY * 0.5d)) * near;
        GLUtil.frustum(-halfWidth, halfWidth, -halfHeight, halfHeight, near, far, this.matrices[2]);
    }

    /**
     * Reuse test for BitmapFactory inBitmap. From API 19 any allocation of at least 4 bytes per
     * pixel fits (256x256 needs 262144 bytes); before that the size must match exactly.
     */
    private boolean canReuseBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            return bitmap.getAllocationByteCount() >= (width * height) * 4;
        }
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

    /**
     * Builds program 0 from shaderAR and program 1 from atlasShaderAR, both with the shared
     * fragment shader. If any compile returns 0, the method stops early and leaves programIds at
     * 0.
     */
    private void initShaders() {
        this.currentProgram = -1;
        for (int i = 0; i < 2; i++) {
            this.programIds[i] = 0;
        }
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, this.context.getString(ResourceIds.shaderAR));
        if (vertexShader == 0) {
            return;
        }
        int atlasVertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, this.context.getString(ResourceIds.atlasShaderAR));
        if (atlasVertexShader == 0) {
            return;
        }
        int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, this.context.getString(ResourceIds.shaderFragment));
        if (fragmentShader == 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        this.programIds[0] = program;
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Attribute locations must be bound before linking. Both programs use 0 for position and 1
        // for texture coordinates, which initBuffers and prepareDrawState rely on.
        GLES20.glBindAttribLocation(program, 0, "a_position");
        GLES20.glBindAttribLocation(program, 1, "a_texCoord");
        GLUtil.linkProgram(program);
        this.uniformLocations[0] = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        this.uniformLocations[1] = GLES20.glGetUniformLocation(program, "s_texture");
        // Deleting after attaching only flags a shader, and GL frees it once no program holds it;
        // the shared fragment shader is deleted only after the second program is linked.
        GLES20.glDeleteShader(vertexShader);
        int atlasProgram = GLES20.glCreateProgram();
        this.programIds[1] = atlasProgram;
        GLES20.glAttachShader(atlasProgram, atlasVertexShader);
        GLES20.glAttachShader(atlasProgram, fragmentShader);
        GLES20.glBindAttribLocation(atlasProgram, 0, "a_position");
        GLES20.glBindAttribLocation(atlasProgram, 1, "a_texCoord");
        GLUtil.linkProgram(atlasProgram);
        this.uniformLocations[2] = GLES20.glGetUniformLocation(atlasProgram, "u_mvpMatrix");
        this.uniformLocations[3] = GLES20.glGetUniformLocation(atlasProgram, "u_offsetAtlas");
        this.uniformLocations[4] = GLES20.glGetUniformLocation(atlasProgram, "u_sizeAtlas");
        this.uniformLocations[5] = GLES20.glGetUniformLocation(atlasProgram, "s_texture");
        GLES20.glDeleteShader(atlasVertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // currentProgram is -1 here, so this call always reaches glUseProgram and points the
        // sampler at unit 0.
        useProgram(0);
    }

    /**
     * Uploads the shared quad indices and texture coordinates once per context: six shorts take 12
     * bytes and eight floats 32 bytes.
     */
    private void initBuffers() {
        GLES20.glGenBuffers(2, this.bufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);
        // Attribute 1 reads two floats per vertex from offset 0 of bufferIds[1]; prepareDrawState
        // binds the same layout again each frame.
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[1]);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 0);
    }

    // Folds an angular difference so that it never exceeds half a turn
    private float wrapDelta(float delta) {
        // Expects a non-negative difference of up to a full turn: 0.9 of a turn becomes 0.1.
        return delta < LogConstants.HALF_TURN ? delta : ((float) LogConstants.FULL_TURN) - delta;
    }

    /**
     * Uploads null into the target and has the ruler load its textures from it, then marks the
     * target idle and lets the arrows draw again.
     */
    private void clearCurrentTarget() {
        GLTextureCache target = this.currentTarget;
        if (target != null) {
            target.upload(null);
            ArrowRuler arrowRuler = this.arrowRuler;
            if (arrowRuler != null) {
                arrowRuler.loadTextures(this.currentTarget);
            }
        }
        this.targetIdle = true;
        this.labelsDirty = true;
    }

    /**
     * A registered image loader takes precedence over local BitmapFactory decoding.
     */
    private void loadTextures() {
        if (this.imageLoader != null) {
            loadTexturesWithLoader();
        } else {
            decodeTexturesLocally();
        }
    }

    /**
     * Each decoded bitmap is passed back to decodeFile for the next file and stored in its slot,
     * while null files leave their slot untouched. Only the last bitmap is handed to recycle.
     */
    private void loadTexturesWithLoader() {
        File[] files = this.textureFiles;
        if (files == null) {
            return;
        }
        Bitmap bitmap = null;
        for (int i = 0; i < this.textureFiles.length; i++) {
            File file = files[i];
            if (file != null) {
                bitmap = this.imageLoader.decodeFile(file, bitmap);
                this.overlayRenderer.putBitmap(bitmap, i);
            }
        }
        if (bitmap != null) {
            this.imageLoader.recycle(bitmap);
        }
        this.texturesReady = true;
    }

    /**
     * Reads the bounds first, then decodes each file into the slot of the same index, reusing the
     * previous bitmap as inBitmap when canReuseBitmap allows. Missing files, or files without a
     * positive size, put null into their slot.
     */
    private void decodeTexturesLocally() {
        if (this.textureFiles == null) {
            return;
        }
        Bitmap bitmap = null;
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        int i = 0;
        while (i < this.textureFiles.length) {
            boolean valid = this.textureFiles[i] != null;
            if (valid) {
                BitmapFactory.decodeFile(this.textureFiles[i].getAbsolutePath(), boundsOptions);
                valid = boundsOptions.outHeight > 0 && boundsOptions.outWidth > 0;
            }
            if (valid) {
                decodeOptions.inSampleSize = calculateSampleSize(boundsOptions);
                // inMutable is always true here because the sample size is always 1; inBitmap
                // reuse needs a mutable bitmap.
                decodeOptions.inMutable = decodeOptions.inSampleSize == 1 || Build.VERSION.SDK_INT >= 19;
                if (!decodeOptions.inMutable) {
                    bitmap = null;
                } else if (!canReuseBitmap(bitmap, boundsOptions.outWidth / decodeOptions.inSampleSize, boundsOptions.outHeight / decodeOptions.inSampleSize)) {
                    bitmap = null;
                }
                decodeOptions.inBitmap = bitmap;
                bitmap = BitmapFactory.decodeFile(this.textureFiles[i].getAbsolutePath(), decodeOptions);
                this.overlayRenderer.putBitmap(bitmap, i);
            } else {
                this.overlayRenderer.putBitmap(null, i);
            }
            i++;
        }
        this.texturesReady = true;
    }

    /**
     * Keeps the active markers whose bearing lies in [minBearing, maxBearing]. If either end passes
     * ±HALF_TURN it is shifted by FULL_TURN, and the test becomes an OR across the seam. With half
     * turn H, the window -1.1H..-0.7H becomes bearing >= 0.9H or bearing <= -0.7H.
     */
    private void filterByAzimuth(float minBearing, float maxBearing) {
        boolean minWrapped;
        boolean crossesSeam;
        // Rebuilt from scratch, and every active marker's highlighted flag is set either way, so
        // the flag always mirrors membership.
        this.inViewMarkers.clear();
        if (minBearing < -LogConstants.HALF_TURN) {
            minBearing = (float) (minBearing + LogConstants.FULL_TURN);
            minWrapped = true;
        } else {
            minWrapped = false;
        }
        if (maxBearing > LogConstants.HALF_TURN) {
            maxBearing = (float) (maxBearing - LogConstants.FULL_TURN);
            crossesSeam = true;
        } else {
            // If only minBearing was wrapped, the window still crosses the seam, so the OR test is
            // kept.
            crossesSeam = minWrapped;
        }
        ListIterator<ARItem> listIterator = this.activeMarkers.listIterator();
        while (listIterator.hasNext()) {
            ARItem next = listIterator.next();
            next.setHighlighted(crossesSeam ? next.bearing >= minBearing || next.bearing <= maxBearing : next.bearing >= minBearing && next.bearing <= maxBearing);
            if (next.isHighlighted()) {
                this.inViewMarkers.add(next);
            }
        }
    }

    /**
     * Returns the in-view marker whose bearing is closest to -azimuth, folded with wrapDelta. On a
     * tie the earlier item wins. An empty list gives null.
     */
    private ARItem findClosestMarker(float azimuth) {
        int size = this.inViewMarkers.size();
        if (size > 0) {
            ARItem nearest = this.inViewMarkers.get(0);
            float targetBearing = -azimuth;
            // Folding makes a bearing just across the seam count as near.
            float nearestDelta = wrapDelta(Math.abs(nearest.bearing - targetBearing));
            for (int i = 1; i < size; i++) {
                ARItem candidate = this.inViewMarkers.get(i);
                float delta = wrapDelta(Math.abs(candidate.bearing - targetBearing));
                if (delta < nearestDelta) {
                    nearest = candidate;
                    nearestDelta = delta;
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * Runs the marker and matrix updates first, then resets the GL state that each frame's drawing
     * assumes.
     */
    private void prepareDrawState() {
        prepareFrame();
        // Forgets the cached texture, so the first bindTexture of the frame always issues
        // glBindTexture.
        this.boundTexture = 0;
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[1]);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_BACK);
        // Premultiplied-alpha blending for drawing that enables GL_BLEND later; blending itself
        // starts disabled.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Replaces the selection with the given list, which the renderer then owns. Old markers are
     * cleared before new ones are set, so overlapping markers stay selected. Same-size lists count
     * as changed if any old marker ends up unselected: old [A,B] and new [B,C] leave A cleared, so
     * changed is true. The listener runs on the calling thread rather than being posted, and the
     * method always returns true.
     */
    private boolean setSelection(ArrayList<ARItem> selection) {
        boolean changed;
        synchronized (this.markerIndex) {
            changed = this.selectedMarkers.size() != selection.size();
            Iterator<ARItem> it = this.selectedMarkers.iterator();
            while (it.hasNext()) {
                it.next().setSelected(false);
            }
            Iterator<ARItem> selectionIt = selection.iterator();
            while (selectionIt.hasNext()) {
                selectionIt.next().setSelected(true);
            }
            if (!changed) {
                Iterator<ARItem> previousIt = this.selectedMarkers.iterator();
                while (true) {
                    if (!previousIt.hasNext()) {
                        break;
                    } else if (!previousIt.next().isSelected()) {
                        changed = true;
                        break;
                    }
                }
            }
            this.selectedMarkers.clear();
            this.selectedMarkers = selection;
        }
        if (this.selectionActive || changed) {
            this.selectedRunnable.run();
        }
        return true;
    }

    /**
     * The flags are checked here and again on the main thread, since a queued load or clear may
     * start in between.
     */
    private void requestRedraw() {
        if (this.texturesReady && this.targetIdle) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (MarkerGLRenderer.this.view != null && MarkerGLRenderer.this.targetIdle && MarkerGLRenderer.this.texturesReady) {
                        MarkerGLRenderer.this.view.notifyLoaded();
                    }
                }
            });
        }
    }

    /**
     * Called from updateMarkers, which runs under the markerIndex lock.
     */
    private void clearSelection() {
        Iterator<ARItem> it = this.selectedMarkers.iterator();
        while (it.hasNext()) {
            it.next().setSelected(false);
        }
        this.selectedMarkers.clear();
    }

    private void postNextFrame() {
        this.handler.post(this.stateChangedRunnable);
    }

    /**
     * The view matrix looks from the origin toward the sensor offset, with x and z scaled by the
     * zoom factor, and is then rotated by yaw and pitch. The frustum uses near plane 0.1 and far
     * plane maxDistance, and matrices[0] is recombined only when either part changed.
     */
    private void updateViewMatrix() {
        boolean matrixChanged;
        if (this.transformDirty || this.arSensor.isAttitudeChanged()) {
            float lookX = (float) (this.arSensor.getOffsetX() * this.arSensor.getZoomFactor());
            float lookY = (float) this.arSensor.getOffsetY();
            float lookZ = (float) (this.arSensor.getOffsetZ() * this.arSensor.getZoomFactor());
            GLUtil.lookAt(0.0f, 0.0f, 0.0f, lookX, lookY, lookZ, 0.0f, 1.0f, 0.0f, this.matrices[3]);
            GLUtil.applyRotation(this.matrices[3], this.arSensor.getYaw(), this.arSensor.getPitch(), lookX, lookY, lookZ);
            this.transformDirty = false;
            matrixChanged = true;
        } else {
            matrixChanged = false;
        }
        if (this.arSensor.isOrientationChanged() || this.arSensor.isFovChanged()) {
            setFrustum(this.arSensor.getFovX(), this.arSensor.getFovY(), 0.1f, this.maxDistance);
            matrixChanged = true;
        }
        if (matrixChanged) {
            GLUtil.multiply(this.matrices[2], this.matrices[3], this.matrices[0]);
        }
    }

    /**
     * onSurfaceCreated also calls this directly, so each new context releases pendingHandle once.
     */
    private void applyViewportState() {
        GLUtil.releaseHandle(this.pendingHandle);
        this.viewportDirty = false;
    }

    /**
     * Marker updates take the markerIndex lock because setMarkers and the selection calls change
     * the same lists from other threads; needsRebuild is cleared only after the update has run.
     */
    private void prepareFrame() {
        if (this.viewportDirty) {
            applyViewportState();
        }
        if (this.updatesEnabled) {
            if (this.arSensor.isPoseChanged() || this.needsRebuild) {
                synchronized (this.markerIndex) {
                    updateMarkers();
                    this.needsRebuild = false;
                }
            }
        }
        updateViewMatrix();
    }

    private void refreshScale() {
        updateProjectionScale();
    }

    public float getLabelAlpha() {
        return this.arrowRuler.getReferenceTextSize();
    }

    float getMinScale() {
        return this.minScale;
    }

    float getMaxScale() {
        return this.maxScale;
    }

    float getProjectionFovY() {
        return this.projection.fovY;
    }

    float getProjectionFovX() {
        return this.projection.getFovX();
    }

    GLTextureCache getCurrentTarget() {
        return this.currentTarget;
    }

    /**
     * Handle 0 creates a new texture. Otherwise the bitmap is uploaded into texture textureId, and
     * a null bitmap returns 0 without deleting texture textureId.
     */
    int bindBitmap(Bitmap bitmap, int textureId) {
        if (textureId == 0) {
            return createTexture(bitmap);
        }
        if (bitmap == null) {
            return 0;
        }
        // texImage2D redefines the level-0 image, so the bitmap may differ in size from the
        // texture's previous contents.
        bindTexture(textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textureId;
    }

    float[] getMatrix(int index) {
        return this.matrices[index];
    }

    int getRenderMode() {
        return this.renderMode;
    }

    /**
     * Targets whichever program useProgram last made current.
     */
    void uploadMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, matrix, 0);
    }

    double getViewAngle() {
        return this.projection.getViewAngle();
    }

    /**
     * Null gives 0. New textures use linear filtering without mipmaps, clamp at the edges, and
     * stay bound.
     */
    int createTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        bindTexture(textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureIds[0];
    }

    public Typeface getTypeface() {
        return this.arrowRuler.getTypeface();
    }

    float getProjectionOffsetX() {
        return this.projection.offsetX;
    }

    float getProjectionFov() {
        return this.projection.getFovY();
    }

    float getFarDistance() {
        return this.farDistance;
    }

    float getNearDistance() {
        return this.nearDistance;
    }

    public float getZoom() {
        return this.zoom;
    }

    /**
     * The atlas uniform slots belong to program 1, so that program must be current for
     * applyUniforms to reach them.
     */
    boolean bindDrawable(TextureEntry textureEntry) {
        if (textureEntry == null) {
            return false;
        }
        bindTexture(textureEntry.getTextureId());
        textureEntry.applyUniforms(this.uniformLocations[3], this.uniformLocations[4]);
        return true;
    }

    public void clearLabels() {
        ArrowRuler arrowRuler = this.arrowRuler;
        if (arrowRuler != null) {
            arrowRuler.release();
        }
    }

    /**
     * Converts the touch point to normalized device coordinates and hit-tests in-view markers from
     * the end of the list backwards. With width 1000, x 750 gives 0.5; y is flipped, so the top
     * edge is +1.
     */
    void handleTap(float x, float y) {
        if (this.arrowRuler == null) {
            return;
        }
        JGARView arView = this.view;
        ViewListener listener = arView != null ? arView.getListener() : null;
        ArrowRuler arrowRuler = this.arrowRuler;
        float width = this.viewWidth;
        float ndcX = (2.0f * (x - (0.5f * width))) / width;
        float height = this.viewHeight;
        float ndcY = (2.0f * ((height * 0.5f) - y)) / height;
        ArrayList<ARItem> selected = new ArrayList<>();
        ListIterator<ARItem> listIterator = this.inViewMarkers.listIterator(this.inViewMarkers.size());
        while (listIterator.hasPrevious()) {
            ARItem previous = listIterator.previous();
            if (previous.isActive() && arrowRuler.isHit(previous, ndcX, ndcY, this) && (listener == null || listener.isSelectable(this.view, previous))) {
                selected.add(previous);
                // With singleSelection false the first hit ends the scan; with it true every hit
                // is kept.
                if (!this.singleSelection) {
                    break;
                }
            }
        }
        // Records whether the tap itself hit something; snapping may still add a marker while this
        // stays false.
        this.selectionActive = selected.size() > 0;
        if (!this.selectionActive && this.snapToNearest) {
            ARItem nearest = findClosestMarker(this.arSensor.getAzimuth());
            if (nearest != null) {
                selected.add(nearest);
            }
        }
        // setSelection always returns true, so the view refreshes whenever a view is set.
        if (setSelection(selected) && this.view != null) {
            this.view.refresh();
        }
    }

    /**
     * The same loader also serves as the ruler's bitmap cache.
     */
    void setImageLoader(BitmapLoaderListener imageLoader) {
        this.imageLoader = imageLoader;
        ArrowRuler arrowRuler = this.arrowRuler;
        if (arrowRuler != null) {
            arrowRuler.setBitmapCache(imageLoader);
        }
    }

    void setCameraPose(DistanceInfo pose) {
        this.projection.setPose(pose);
    }

    /**
     * Skips redundant switches. A switch also points the program's sampler at unit 0 and
     * mvpLocation at the program's matrix uniform.
     */
    void useProgram(int index) {
        if (this.currentProgram == index) {
            return;
        }
        this.currentProgram = index;
        GLES20.glUseProgram(this.programIds[index]);
        if (index != 0) {
            if (index != 1) {
                return;
            }
            GLES20.glUniform1i(this.uniformLocations[5], 0);
            this.mvpLocation = this.uniformLocations[2];
            return;
        }
        GLES20.glUniform1i(this.uniformLocations[1], 0);
        this.mvpLocation = this.uniformLocations[0];
    }

    void bindTexture(int textureId) {
        if (this.boundTexture != textureId) {
            this.boundTexture = textureId;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
    }

    public void setCameraZoom(float zoom) {
        this.projection.setZoom(zoom);
    }

    /**
     * The projection follows only in render mode 0; in mode 1 the value is just stored.
     */
    void setFieldOfView(float fieldOfView) {
        this.fieldOfView = fieldOfView;
        if (this.renderMode == 0) {
            updateFieldOfView();
        }
    }

    public void setLabelScale(float textSize) {
        this.arrowRuler.setReferenceTextSize(textSize);
    }

    void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Locks projection because onDrawFrame syncs the sensor with it on the GL thread under the
     * same lock.
     */
    boolean containsPoint(float x, float y) {
        boolean contains;
        synchronized (this.projection) {
            contains = this.projection.contains(x, y);
        }
        return contains;
    }

    /**
     * Arrows stop drawing until the pending target has been cleared and reloaded by
     * clearCurrentTarget.
     */
    void setCurrentTarget(GLTextureCache target) {
        this.currentTarget = target;
        this.labelsDirty = false;
        this.targetPending = this.currentTarget != null;
    }

    void setPitch(float pitch) {
        if (this.projection.getPitch() != pitch) {
            this.projection.setPitch(pitch);
            this.transformDirty = true;
        }
    }

    /**
     * Replaces all markers under the markerIndex lock. Unclipped markers go into the index at
     * level 18, clipped visible ones into fixedMarkers, and the rest become special floating
     * markers. The first item's totem image sizes the ruler's labels, and a null list just empties
     * everything.
     */
    public void setMarkers(List<ARItem> items) {
        synchronized (this.markerIndex) {
            this.markerIndex.clear();
            this.fixedMarkers.clear();
            this.floatingMarkers.clear();
            if (items != null) {
                for (ARItem item : items) {
                    if (!item.isClipped()) {
                        this.markerIndex.insert(item, item.getPosition(), 18);
                    } else {
                        if (item.isVisible()) {
                            this.fixedMarkers.add(item);
                        } else {
                            item.setSpecial(true);
                            this.floatingMarkers.add(item);
                        }
                    }
                }
                if (items.size() > 0) {
                    TextureEntry textureEntry = items.get(0).totemImage;
                    if (textureEntry != null) {
                        this.arrowRuler.updateLabelOffsets(textureEntry.getWidth());
                        this.arrowRuler.updateViewSize(textureEntry.getWidth(), textureEntry.getHeight());
                    }
                    this.arrowRuler.setBaseOffset(this.renderMode == 0 ? 1.0f : 0.0f);
                }
                // The index is committed only after all inserts.
                this.markerIndex.commit();
            }
            // Forces the next frame to rebuild, and resets gridConfig to its starting values
            // before the next tile-key check.
            this.needsRebuild = true;
            this.gridConfig.reset(-1.0d, -1.0d, -1.0d, -1.0d, 18);
        }
    }

    /**
     * Null clears the selection. Markers are compared by identity, so re-selecting the sole
     * selected marker changes nothing, yet the listener still runs while selectionActive is set.
     * Always returns true.
     */
    boolean setSelectedMarker(ARItem item) {
        boolean changed;
        synchronized (this.markerIndex) {
            changed = this.selectedMarkers.size() != 1 || this.selectedMarkers.get(0) != item;
            if (changed) {
                Iterator<ARItem> it = this.selectedMarkers.iterator();
                while (it.hasNext()) {
                    it.next().setSelected(false);
                }
                this.selectedMarkers.clear();
                if (item != null) {
                    item.setSelected(true);
                    this.selectedMarkers.add(item);
                }
            }
        }
        if (this.selectionActive || changed) {
            this.selectedRunnable.run();
        }
        return true;
    }

    void setSensorRate(float rate) {
        this.arSensor.setRate(rate);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        long previousFrameTime = this.lastFrameTime;
        long frameInterval = this.frameIntervalMs;
        // Throttle rendering to the configured frame interval
        if (now - previousFrameTime < frameInterval) {
            // Sleeps for the rest of the interval: with the last frame at 1000, now at 1010 and 16
            // ms, it sleeps 6 ms. An interrupt skips this frame entirely.
            try {
                this.totalSleepTime += (frameInterval - now) + previousFrameTime;
                Thread.sleep((frameInterval - now) + previousFrameTime);
            } catch (InterruptedException unused) {
                return;
            }
        }
        // Stored before the sleep time is added, so the next interval counts from this frame's
        // pre-sleep timestamp.
        this.lastFrameTime = now;
        JGARView arView = this.view;
        if (arView != null) {
            arView.tick();
        }
        // containsPoint reads the projection from other threads, so the sensor state is taken
        // from it under the same lock.
        synchronized (this.projection) {
            this.arSensor.applyTo(this.projection);
        }
        prepareDrawState();
        processPending(false);
        if (this.renderMode == 0 && this.overlayRenderer != null) {
            this.overlayRenderer.draw(this.arSensor, this);
        }
        // Arrows need labelsDirty, which is false from setCurrentTarget until clearCurrentTarget
        // has run.
        if (this.updatesEnabled && this.labelsDirty && this.arrowRuler != null) {
            this.arrowRuler.drawArrows(this.inViewMarkers, this);
        }
        postNextFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setViewportSize(width, height);
    }

    /**
     * A new context invalidates every GL handle, so the texture cache, programs and buffers are
     * rebuilt before pending files and the target are queued for loading on the GL thread.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.boundTexture = 0;
        initShaders();
        initBuffers();
        applyViewportState();
        processPending(true);
        if (this.overlayRenderer != null) {
            this.overlayRenderer.init();
        }
        ArrowRuler arrowRuler = this.arrowRuler;
        if (arrowRuler != null) {
            arrowRuler.initBuffers();
        }
    }

    /**
     * Copies the first six entries into the slots, so files must hold at least six or
     * System.arraycopy throws, and any later entries are ignored. Decoding waits for the next
     * processPending.
     */
    void setTextureFiles(File[] files) {
        if (this.textureFiles == null) {
            this.textureFiles = new File[6];
        }
        File[] slots = this.textureFiles;
        System.arraycopy(files, 0, slots, 0, slots.length);
        this.texturesPending = true;
    }

    /**
     * Returns whether the zoom changed. Mode 0 recomputes the field of view and mode 1 only the
     * per-pixel scales.
     */
    boolean setZoom(float zoom) {
        if (this.zoom != zoom) {
            this.zoom = zoom;
            if (this.renderMode == 0) {
                updateFieldOfView();
            } else if (this.renderMode == 1) {
                refreshScale();
            }
            return true;
        }
        return false;
    }

    void setProjectionOffset(float offsetNorth) {
        this.projection.setOffsetX(offsetNorth);
    }

    void setRenderMode(int mode) {
        this.renderMode = mode;
    }

    public void setTypeface(Typeface typeface) {
        this.arrowRuler.setTypeface(typeface);
    }

    /**
     * Texture 0 is skipped because it names no generated texture.
     */
    void deleteTexture(int textureId) {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    void setFarDistance(float farDistance) {
        this.farDistance = farDistance;
    }

    void setNearDistance(float nearDistance) {
        this.nearDistance = nearDistance;
    }

    ARItem resolveMarker(ARItem item) {
        return item;
    }

    /**
     * Uses the same uniform slots as bindDrawable, so program 1 must be current.
     */
    void setAtlasRect(float offsetU, float offsetV, float sizeU, float sizeV) {
        GLES20.glUniform2f(this.uniformLocations[3], offsetU, offsetV);
        GLES20.glUniform2f(this.uniformLocations[4], sizeU, sizeV);
    }

    BitmapLoaderListener getImageLoader() {
        return this.imageLoader;
    }

    float getFieldOfView() {
        return this.fieldOfView;
    }

    float getProjectionScaleX() {
        return this.projScaleX;
    }

    float getProjectionScaleY() {
        return this.projScaleY;
    }

    /**
     * Heading the view asked for last, in radians.
     */
    float getHorizontalOrientation() {
        return this.projection.getYaw();
    }

    /**
     * Pitch the view asked for last, in radians, positive upwards.
     */
    float getVerticalOrientation() {
        return this.projection.getPitch();
    }

    /**
     * Stores the heading and pitch for the next frame. Returns whether either changed.
     */
    boolean moveTo(float yaw, float pitch) {
        // Holding the projection lock keeps yaw and pitch changing together relative to the
        // frame's sync and to containsPoint.
        synchronized (this.projection) {
            if (this.projection.getYaw() == yaw && this.projection.getPitch() == pitch) {
                return false;
            }
            this.projection.setYaw(yaw);
            setPitch(pitch);
        }
        return true;
    }

    /**
     * Metres per map unit at the camera point: an item's distance in metres times this over its
     * height gives the angle at which the item is drawn.
     */
    float getFocalLength() {
        return (float) ArSensor.scaleAt(this.projection.getPose());
    }

    /**
     * Drops the callbacks still posted to the main thread and the label bitmap.
     */
    void onPause() {
        this.handler.removeCallbacksAndMessages(null);
        clearLabels();
    }

    /**
     * Radius around the camera point within which items are shown, in map units.
     */
    void setRangeVision(float radius) {
        // Locked like the other projection writers, so the frame's sync never sees a half-written
        // change.
        synchronized (this.projection) {
            this.projection.setRadius(radius);
        }
    }

    /**
     * Height of the camera, which the item heights are drawn relative to.
     */
    void setAltitude(float altitude) {
        this.arrowRuler.setBaseOffset(altitude);
    }

    /**
     * Screen rotation, in radians.
     */
    void setRotation(float rotation) {
        synchronized (this.projection) {
            this.projection.setRotation(rotation);
        }
    }

    float getRotation() {
        return this.arSensor.getRotation();
    }

    /**
     * Pitch of the frame being drawn, which the arrows are tilted by.
     */
    float getTilt() {
        return this.arSensor.getTilt();
    }
}
