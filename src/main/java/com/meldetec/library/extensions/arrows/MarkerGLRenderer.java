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
 * Renderer for the AR marker view. The GL thread runs onDrawFrame and the surface callbacks, and
 * listener callbacks are posted to the main looper. Marker lists are shared under the markerIndex
 * lock, and the projection is shared under its own lock.
 */
class MarkerGLRenderer implements GLSurfaceView.Renderer {
    private static final float maxFov = (float) LogConstants.HALF_TURN;
    /**
     * Two triangles, (0,1,2) and (1,3,2), form a quad sharing the 1–2 edge.
     */
    private static ShortBuffer indexBuffer = GLUtil.shortBuffer(new short[]{0, 1, 2, 1, 3, 2});
    /**
     * One (s, t) pair per quad corner, matching the four vertices in the index buffer.
     */
    private static FloatBuffer texCoordBuffer = GLUtil.floatBuffer(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f});
    private BitmapLoaderListener imageLoader;
    private boolean labelsDirty;
    private boolean singleSelection;
    private boolean snapToNearest;
    private boolean targetIdle;
    private boolean targetPending;
    private boolean transformDirty;
    private boolean updatesEnabled;
    private boolean viewportDirty;
    private boolean viewportValid;
    private JGARView view;
    private float zoom;
    private final SpatialIndex<ARItem> markerIndex = new SpatialIndex<>(new TileMath(0, 0, 0));
    private ArrayList<ARItem> fixedMarkers = new ArrayList<>();
    private MapRect gridConfig = new MapRect(-1, -1, -1, -1, 18);
    private ArrayList<ARItem> nearbyMarkers = new ArrayList<>();
    private ArrayList<ARItem> activeMarkers = new ArrayList<>();
    private ArrayList<ARItem> inViewMarkers = new ArrayList<>();
    private ArrayList<ARItem> floatingMarkers = new ArrayList<>();
    private ArrayList<ARItem> selectedMarkers = new ArrayList<>(1);
    private ArSensor arSensor = new ArSensor();
    private final Projection projection = new Projection();
    private OverlayRenderer overlayRenderer = new OverlayRenderer();
    private ArrowRuler arrowRuler;
    private float projScaleX = 0.0f;
    private float projScaleY = 0.0f;
    private int renderMode = 0;
    private int pendingHandle = -1;
    private float maxDistance = 10000.0f;
    private boolean fetchNotified = false;
    private boolean pendingSelection = false;
    private boolean selectionActive = false;
    private float minScale = 4.0f;
    private float maxScale = 4.0f;
    private float nearDistance = 50.0f;
    private float farDistance = 25.0f;
    private long frameIntervalMs = 16;
    private long lastFrameTime = 0;
    private long totalSleepTime = 0;
    private boolean needsRebuild;
    private boolean texturesPending;
    private boolean texturesReady;
    private float density;
    private File[] textureFiles;
    private int[] programIds = new int[2];
    private int currentProgram;
    private int mvpLocation;
    private int[] uniformLocations = new int[6];
    private int[] bufferIds = new int[2];
    private int boundTexture = 0;
    private float fieldOfView;
    private float[][] matrices = (float[][]) Array.newInstance(Float.TYPE, 4, 16);
    private GLTextureCache currentTarget;
    private Context context;
    private Handler handler;
    private float viewWidth = 0.0f;
    private float viewHeight = 0.0f;
    private Runnable stateChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                MarkerGLRenderer.this.view.onStateChanged(MarkerGLRenderer.this.arSensor);
            }
        }
    };
    private Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                MarkerGLRenderer.this.view.getListener().onFetchChanged(MarkerGLRenderer.this.view, true);
            }
        }
    };
    private Runnable selectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (MarkerGLRenderer.this.view != null) {
                // Held so the listener reads the list while the GL thread cannot modify it.
                synchronized (MarkerGLRenderer.this.markerIndex) {
                    MarkerGLRenderer.this.view.getListener().onSelectionChanged(MarkerGLRenderer.this.view, MarkerGLRenderer.this.selectedMarkers);
                }
            }
        }
    };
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
     * Tangent per pixel from the screen centre. With fovX 1.0 rad and width 1080: tan(0.5) / 540 ≈
     * 0.00101.
     */
    private void updateProjectionScale() {
        this.projScaleX = (float) (Math.tan(this.projection.getFovX() * 0.5d) / (this.viewWidth * 0.5d));
        this.projScaleY = (float) (Math.tan(this.projection.getFovY() * 0.5d) / (this.viewHeight * 0.5d));
    }

    /**
     * The zoom divides the field of view, which is capped at maxFov. The value goes to the longer
     * screen side, and the shorter side is derived through the tangent ratio, in radians as
     * Math.tan requires. Portrait 1080x1920 with 1.0 rad on Y: atan(tan(0.5) * 1080 / 1920) * 2 ≈
     * 0.597 rad on X.
     */
    private void updateFieldOfView() {
        float minFov = this.fieldOfView / this.zoom;
        float f = maxFov;
        if (minFov > f) {
            minFov = f;
        }
        if (this.viewHeight > this.viewWidth) {
            Projection projection = this.projection;
            double tan = Math.tan(0.5f * minFov);
            double d = this.viewWidth;
            double d2 = this.viewHeight;
            projection.setFov((float) Math.atan(tan * d / d2) * 2.0f, minFov);
        } else {
            Projection projection2 = this.projection;
            double tan2 = Math.tan(0.5f * minFov);
            double d3 = this.viewHeight;
            double d4 = this.viewWidth;
            projection2.setFov(minFov, (float) Math.atan(tan2 * d3 / d4) * 2.0f);
        }
        updateProjectionScale();
    }

    private void updateMarkers() {
        boolean z = this.renderMode == 1;
        boolean z2 = this.needsRebuild || this.arSensor.isMoving() || this.arSensor.isFovChanged();
        double radius = this.arSensor.getRadius();
        Bounds bounds = this.arSensor.getBounds();
        float azimuth = this.arSensor.getAzimuth();
        float abs = Math.abs((this.arSensor.getFovX() * this.arSensor.getYaw()) - (this.arSensor.getFovY() * this.arSensor.getPitch()));
        boolean z3 = false;
        if (z2) {
            // The spatial index is queried again only when the tile key changes. setMarkers resets
            // gridConfig to force a fresh query.
            if (!this.gridConfig.matches(this.arSensor.getTileKey())) {
                this.gridConfig.update(this.arSensor.getTileKey());
                this.nearbyMarkers.clear();
                this.nearbyMarkers = this.markerIndex.query(this.arSensor.getTileKey(), this.nearbyMarkers);
            }
            // fetchRunnable is posted only once for this renderer, on the first non-empty tile
            // query.
            if (this.nearbyMarkers.size() != 0 && !this.fetchNotified) {
                this.fetchNotified = true;
                this.handler.post(this.fetchRunnable);
            }
            if (this.arSensor.isFovChanged()) {
                double extent = this.arSensor.getExtent();
                DistanceInfo distanceInfo = new DistanceInfo(bounds.minX, Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY)));
                double length = distanceInfo.length();
                // The far plane gets a 10% margin past extent / length. For example, extent 1000
                // and length 2 give 550.
                this.maxDistance = ((float) (extent / length)) * 1.1f;
            }
            this.pendingSelection = false;
            // Every old member is disabled first, and the loop below re-enables the ones still in
            // range. An item left disabled after the loop was dropped.
            ArrayList<ARItem> arrayList2 = this.activeMarkers;
            Iterator<ARItem> it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                it2.next().enabled = false;
            }
            this.activeMarkers = new ArrayList<>();
            DistanceInfo location = this.arSensor.location;
            double d = radius * radius;
            if (this.nearbyMarkers.size() > 0) {
                for (ARItem aRItem : this.nearbyMarkers) {
                    if (bounds.containsPoint(aRItem.getPosition())) {
                        double d2 = aRItem.getPosition().x - location.x;
                        double d3 = aRItem.getPosition().y - location.y;
                        double d4 = (d2 * d2) + (d3 * d3);
                        // The squared distance is compared with radius squared, so rejected items
                        // need no sqrt. The test is strict: with radius 100, an item at (60, 80)
                        // has 10000, which is not < 10000, so it is excluded.
                        if (d4 < d) {
                            aRItem.setSpecial(false);
                            double sqrt = Math.sqrt(d4);
                            double d5 = this.arSensor.scale * sqrt;
                            // Expanded items are kept only while their scaled distance lies inside
                            // their own [minDistance, maxDistance] band.
                            if (!aRItem.isExpanded() || (d5 >= aRItem.minDistance && d5 <= aRItem.maxDistance)) {
                                // Fraction of the radius, 0 at the viewer and just under 1 at the
                                // edge. updateMarkerScales uses it to interpolate.
                                aRItem.screenOffset = (float) (sqrt / radius);
                                if (z) {
                                    d5 = location.distanceTo(aRItem.getPosition());
                                }
                                aRItem.setDistance((float) d5);
                                aRItem.setBearing((float) d2, (float) d3);
                                aRItem.enabled = true;
                                this.activeMarkers.add(aRItem);
                            }
                        }
                    }
                }
            }
            // The active set changed if its size differs or any old member was not re-enabled
            // above. Dropped members lose their texture, and lose their selection too.
            boolean z4 = arrayList2.size() != this.activeMarkers.size();
            if (arrayList2.size() > 0) {
                synchronized (this.markerIndex) {
                    ListIterator<ARItem> listIterator2 = arrayList2.listIterator();
                    while (listIterator2.hasNext()) {
                        ARItem next = listIterator2.next();
                        if (!next.enabled) {
                            this.arrowRuler.releaseTexture(next, this);
                            if (next.isSelected()) {
                                next.setSelected(false);
                                this.selectedMarkers.remove(next);
                                z3 = true;
                            }
                            z4 = true;
                        }
                    }
                }
            }
            // Members are unchanged here (same size, nothing dropped), but their distances were
            // updated in place, so the old list order is checked against the new values. The
            // sentinel 1.0E11 is larger than any real distance.
            if (!z4) {
                // Resort when the previous list is no longer ordered by decreasing distance
                float f = 1.0E11f;
                for (ARItem aRItem : arrayList2) {
                    float distance = aRItem.getDistance();
                    if (f < distance) {
                        z4 = true;
                        break;
                    }
                    f = distance;
                }
            }
            if (z4) {
                Collections.sort(this.activeMarkers);
                this.handler.post(this.activeRunnable);
            } else {
                // The order still holds, so the previous list object is kept and no activeRunnable
                // is posted. Listeners keep seeing the same instance.
                this.activeMarkers = arrayList2;
            }
        } else {
            this.arSensor.resetChanges();
        }
        if (this.arSensor.isOrientationChanged() || z2) {
            updateMarkerScales((float) radius, abs, Math.abs((this.viewWidth * this.arSensor.getYaw()) + (this.viewHeight * this.arSensor.getPitch())) / this.density);
        }
        if (this.arSensor.isAttitudeChanged() || z2 || this.arSensor.isOrientationChanged()) {
            float f2 = abs * 0.5f;
            float f3 = azimuth - f2;
            filterByAzimuth(f3, azimuth + f2);
        }
        // A user selection stays active only while some of it survived the removal of dropped
        // markers.
        if (this.selectionActive && z3) {
            this.selectionActive = this.selectedMarkers.size() > 0;
        }
        if (!this.selectionActive && this.snapToNearest) {
            ARItem findClosestMarker = findClosestMarker(azimuth);
            if (findClosestMarker != null) {
                // Records whether the snapped marker differs from the single current selection, so
                // that selectedRunnable fires only on a real change.
                boolean z5 = this.selectedMarkers.size() != 1 || !findClosestMarker.equals(this.selectedMarkers.get(0));
                clearSelection();
                findClosestMarker.setSelected(true);
                this.selectedMarkers.add(findClosestMarker);
                z3 = z5;
            } else {
                z3 = this.selectedMarkers.size() != 0;
                clearSelection();
            }
        }
        if (z3) {
            this.handler.post(this.selectedRunnable);
        }
    }

    /**
     * baseScale grows linearly from the near term (screenOffset 0) to the near + far term
     * (screenOffset 1). scaleLimit moves from maxScale toward minScale by factorZ * screenOffset.
     * With the defaults min = max = 4, f4 is 0 and the limit is always 4.
     */
    private void updateMarkerScales(float f, float f2, float f3) {
        double d = f2;
        double d2 = LogConstants.VIEW_ANGLE;
        float sensorScale = (float) ((d / d2) / this.arSensor.getSensorScale());
        float tan = (float) Math.tan(LogConstants.VIEW_ANGLE);
        float f4 = this.minScale - this.maxScale;
        float f5 = (this.nearDistance / f3) * tan;
        float f6 = ((this.farDistance / f3) * tan) - f5;
        Iterator<ARItem> it = this.activeMarkers.iterator();
        while (it.hasNext()) {
            ARItem next = it.next();
            if (!next.isSpecial()) {
                next.baseScale = ((next.getDistance() * ((next.screenOffset * f6) + f5)) * sensorScale) * next.factorX;
                next.scaleLimit = this.maxScale + (next.factorZ * f4 * next.screenOffset);
            } else {
                // Special items use the far end (offset 1) and the radius f in place of their own
                // distance.
                next.baseScale = ((f6 + f5) * f * sensorScale) * next.factorX;
                next.scaleLimit = this.maxScale + (next.factorZ * f4);
            }
        }
    }

    /**
     * A zero or negative size marks the viewport invalid and leaves the GL state untouched.
     */
    private void setViewportSize(int i, int i2) {
        this.viewWidth = i;
        this.viewHeight = i2;
        this.viewportValid = i > 0 && i2 > 0;
        if (!this.viewportValid) {
            return;
        }
        GLES20.glViewport(0, 0, i, i2);
        float[] fArr = this.matrices[1];
        float f = this.viewWidth;
        float f3 = this.viewHeight;
        GLUtil.ortho(0.0f, f, 0.0f, f3, -1.0f, 1.0f, fArr);
        updateFieldOfView();
    }

    /**
     * Same deferral as loadPendingImages. targetIdle stays false until the target has been
     * cleared.
     */
    private void clearCurrentTargetAsync(boolean z) {
        if (this.targetPending) {
            if (this.currentTarget != null) {
                this.targetIdle = false;
                if (z && this.view != null) {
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
            this.targetPending = false;
        }
    }

    private int calculateSampleSize(BitmapFactory.Options options) {
        return 1;
    }

    /**
     * With z set, decoding runs as a queued GL event. texturesReady stays false until it finishes,
     * which blocks requestRedraw.
     */
    private void loadPendingImages(boolean z) {
        if (this.texturesPending) {
            this.texturesReady = false;
            if (z && this.view != null) {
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
            this.texturesPending = false;
        }
    }

    private void processPending(boolean z) {
        if (this.renderMode == 0 && this.overlayRenderer != null) {
            loadPendingImages(z);
        }
        clearCurrentTargetAsync(z);
        if (!z) {
            requestRedraw();
        }
    }

    private void setFrustum(float f, float f2, float f3, float f4) {
        float tan = ((float) Math.tan(f * 0.5d)) * f3;
        float tan2 = ((float) Math.tan(f2 * 0.5d)) * f3;
        GLUtil.frustum(-tan, tan, -tan2, tan2, f3, f4, this.matrices[2]);
    }

    private boolean canReuseBitmap(Bitmap bitmap, int i, int i2) {
        if (bitmap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            return bitmap.getAllocationByteCount() >= (i * i2) * 4;
        }
        // Below API 19, BitmapFactory reuses inBitmap only when the dimensions match exactly.
        return bitmap.getWidth() == i && bitmap.getHeight() == i2;
    }

    /**
     * Both programs share one fragment shader, and their attribute locations are bound before
     * linking. A failed compile returns early and leaves the program ids at 0. uniformLocations 0
     * to 1 belong to program 0 and 2 to 5 to program 1.
     */
    private void initShaders() {
        int[] iArr = programIds;
        this.currentProgram = -1;
        for (int i = 0; i < 2; i++) {
            this.programIds[i] = 0;
        }
        // 35633 is GL_VERTEX_SHADER and 35632 is GL_FRAGMENT_SHADER.
        int compileShader = GLUtil.compileShader(35633, this.context.getString(ResourceIds.shaderAR));
        if (compileShader == 0) {
            return;
        }
        int compileShader2 = GLUtil.compileShader(35633, this.context.getString(ResourceIds.atlasShaderAR));
        if (compileShader2 == 0) {
            return;
        }
        int compileShader3 = GLUtil.compileShader(35632, this.context.getString(ResourceIds.shaderFragment));
        if (compileShader3 == 0) {
            return;
        }
        int glCreateProgram = GLES20.glCreateProgram();
        iArr[0] = glCreateProgram;
        GLES20.glAttachShader(glCreateProgram, compileShader);
        GLES20.glAttachShader(glCreateProgram, compileShader3);
        GLES20.glBindAttribLocation(glCreateProgram, 0, "a_position");
        GLES20.glBindAttribLocation(glCreateProgram, 1, "a_texCoord");
        GLUtil.linkProgram(glCreateProgram);
        int[] iArr2 = this.uniformLocations;
        iArr2[0] = GLES20.glGetUniformLocation(glCreateProgram, "u_mvpMatrix");
        iArr2[1] = GLES20.glGetUniformLocation(glCreateProgram, "s_texture");
        // The first vertex shader is released once it is attached. The fragment shader is kept
        // until program 1 has it.
        GLES20.glDeleteShader(compileShader);
        int glCreateProgram2 = GLES20.glCreateProgram();
        iArr[1] = glCreateProgram2;
        GLES20.glAttachShader(glCreateProgram2, compileShader2);
        GLES20.glAttachShader(glCreateProgram2, compileShader3);
        GLES20.glBindAttribLocation(glCreateProgram2, 0, "a_position");
        GLES20.glBindAttribLocation(glCreateProgram2, 1, "a_texCoord");
        GLUtil.linkProgram(glCreateProgram2);
        int[] iArr3 = this.uniformLocations;
        iArr3[2] = GLES20.glGetUniformLocation(glCreateProgram2, "u_mvpMatrix");
        iArr3[3] = GLES20.glGetUniformLocation(glCreateProgram2, "u_offsetAtlas");
        iArr3[4] = GLES20.glGetUniformLocation(glCreateProgram2, "u_sizeAtlas");
        iArr3[5] = GLES20.glGetUniformLocation(glCreateProgram2, "s_texture");
        GLES20.glDeleteShader(compileShader2);
        GLES20.glDeleteShader(compileShader3);
        useProgram(0);
    }

    /**
     * Bytes are capacity * 2 for shorts and capacity * 4 for floats. Attribute 1 is a_texCoord:
     * two GL_FLOATs, 8-byte stride.
     */
    private void initBuffers() {
        GLES20.glGenBuffers(2, this.bufferIds, 0);
        GLES20.glBindBuffer(34963, this.bufferIds[0]);
        GLES20.glBufferData(34963, indexBuffer.capacity() * 2, indexBuffer, 35044);
        GLES20.glBindBuffer(34963, this.bufferIds[1]);
        GLES20.glBufferData(34963, texCoordBuffer.capacity() * 4, texCoordBuffer, 35044);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glBindBuffer(34962, this.bufferIds[1]);
        GLES20.glVertexAttribPointer(1, 2, 5126, false, 8, 0);
    }

    // Folds an angular difference so that it never exceeds half a turn
    private float wrapDelta(float f) {
        return f < LogConstants.HALF_TURN ? f : ((float) LogConstants.FULL_TURN) - f;
    }

    private void clearCurrentTarget() {
        GLTextureCache gLTextureCache = this.currentTarget;
        if (gLTextureCache != null) {
            gLTextureCache.upload(null);
            ArrowRuler arrowRuler = this.arrowRuler;
            if (arrowRuler != null) {
                arrowRuler.loadTextures(this.currentTarget);
            }
        }
        this.targetIdle = true;
        this.labelsDirty = true;
    }

    private void loadTextures() {
        if (this.imageLoader != null) {
            loadTexturesWithLoader();
        } else {
            decodeTexturesLocally();
        }
    }

    /**
     * Each decode is offered the previous bitmap for reuse, and only the last bitmap is recycled.
     */
    private void loadTexturesWithLoader() {
        File[] fileArr = this.textureFiles;
        if (fileArr == null) {
            return;
        }
        Bitmap bitmap = null;
        for (int i = 0; i < this.textureFiles.length; i++) {
            File file = fileArr[i];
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
     * Bounds are decoded first. A missing file or an empty size puts null into that slot.
     */
    private void decodeTexturesLocally() {
        if (this.textureFiles == null) {
            return;
        }
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int i = 0;
        while (i < this.textureFiles.length) {
            boolean z = this.textureFiles[i] != null;
            if (z) {
                BitmapFactory.decodeFile(this.textureFiles[i].getAbsolutePath(), options);
                z = options.outHeight > 0 && options.outWidth > 0;
            }
            if (z) {
                options2.inSampleSize = calculateSampleSize(options);
                // Reuse through inBitmap needs a mutable bitmap. calculateSampleSize returns 1, so
                // this is always true.
                options2.inMutable = options2.inSampleSize == 1 || Build.VERSION.SDK_INT >= 19;
                if (!options2.inMutable) {
                    bitmap = null;
                } else if (!canReuseBitmap(bitmap, options.outWidth / options2.inSampleSize, options.outHeight / options2.inSampleSize)) {
                    bitmap = null;
                }
                options2.inBitmap = bitmap;
                bitmap = BitmapFactory.decodeFile(this.textureFiles[i].getAbsolutePath(), options2);
                this.overlayRenderer.putBitmap(bitmap, i);
            } else {
                this.overlayRenderer.putBitmap(null, i);
            }
            i++;
        }
        this.texturesReady = true;
    }

    /**
     * Keeps the active markers whose bearing lies in [f, f2]. If either end passes ±HALF_TURN it
     * is shifted by FULL_TURN, and the test becomes an OR across the seam. With half turn H, the
     * window -1.1H..-0.7H becomes bearing >= 0.9H or bearing <= -0.7H.
     */
    private void filterByAzimuth(float f, float f2) {
        boolean z;
        boolean z2;
        this.inViewMarkers.clear();
        if (f < -LogConstants.HALF_TURN) {
            double d = f;
            double d2 = LogConstants.FULL_TURN;
            f = (float) (d + d2);
            z = true;
        } else {
            z = false;
        }
        if (f2 > LogConstants.HALF_TURN) {
            double d3 = f2;
            double d4 = LogConstants.FULL_TURN;
            f2 = (float) (d3 - d4);
            z2 = true;
        } else {
            // If only f was wrapped, the window still crosses the seam, so the OR test is kept.
            z2 = z;
        }
        ListIterator<ARItem> listIterator = this.activeMarkers.listIterator();
        while (listIterator.hasNext()) {
            ARItem next = listIterator.next();
            next.setHighlighted(z2 ? next.bearing >= f || next.bearing <= f2 : next.bearing >= f && next.bearing <= f2);
            if (next.isHighlighted()) {
                this.inViewMarkers.add(next);
            }
        }
    }

    /**
     * Returns the in-view marker whose bearing is closest to -f, folded with wrapDelta. On a tie
     * the earlier item wins. An empty list gives null.
     */
    private ARItem findClosestMarker(float f) {
        int size = this.inViewMarkers.size();
        if (size > 0) {
            ARItem aRItem = this.inViewMarkers.get(0);
            float f2 = -f;
            float wrapDelta = wrapDelta(Math.abs(aRItem.bearing - f2));
            for (int i = 1; i < size; i++) {
                ARItem aRItem2 = this.inViewMarkers.get(i);
                float wrapDelta2 = wrapDelta(Math.abs(aRItem2.bearing - f2));
                if (wrapDelta2 < wrapDelta) {
                    aRItem = aRItem2;
                    wrapDelta = wrapDelta2;
                }
            }
            return aRItem;
        }
        return null;
    }

    /**
     * The texture cache is reset each frame, buffers are rebound, and depth and blending are off.
     * Back faces are culled with CCW fronts. The blend function (ONE, ONE_MINUS_SRC_ALPHA) applies
     * whenever blending is enabled later.
     */
    private void prepareDrawState() {
        prepareFrame();
        this.boundTexture = 0;
        GLES20.glBindBuffer(34963, this.bufferIds[0]);
        GLES20.glBindBuffer(34962, this.bufferIds[1]);
        GLES20.glVertexAttribPointer(1, 2, 5126, false, 8, 0);
        GLES20.glDisable(3042);
        GLES20.glDisable(2929);
        GLES20.glClear(16384);
        GLES20.glActiveTexture(33984);
        GLES20.glEnable(2884);
        GLES20.glFrontFace(2305);
        GLES20.glCullFace(1029);
        GLES20.glBlendFunc(1, 771);
    }

    /**
     * The selection changed if the sizes differ, or if any old member is unselected once the new
     * ones are marked. The caller's list becomes selectedMarkers itself. The listener is called on
     * this thread, not posted. Always returns true.
     */
    private boolean setSelection(ArrayList<ARItem> arrayList) {
        boolean z;
        synchronized (this.markerIndex) {
            z = this.selectedMarkers.size() != arrayList.size();
            Iterator<ARItem> it = this.selectedMarkers.iterator();
            while (it.hasNext()) {
                it.next().setSelected(false);
            }
            Iterator<ARItem> it2 = arrayList.iterator();
            while (it2.hasNext()) {
                it2.next().setSelected(true);
            }
            if (!z) {
                Iterator<ARItem> it3 = this.selectedMarkers.iterator();
                while (true) {
                    if (!it3.hasNext()) {
                        break;
                    } else if (!it3.next().isSelected()) {
                        z = true;
                        break;
                    }
                }
            }
            this.selectedMarkers.clear();
            this.selectedMarkers = arrayList;
        }
        if (this.selectionActive || z) {
            this.selectedRunnable.run();
        }
        return true;
    }

    /**
     * The flags are checked again on the main thread because they may change before the post runs.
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
     * matrices: 0 is the combined projection * view, 1 is the screen ortho, 2 is the frustum, 3 is
     * the view. Index 0 is rebuilt only when 2 or 3 changed.
     */
    private void updateViewMatrix() {
        boolean z;
        if (this.transformDirty || this.arSensor.isAttitudeChanged()) {
            float zoomFactor = (float) (this.arSensor.getOffsetX() * this.arSensor.getZoomFactor());
            float offsetY = (float) this.arSensor.getOffsetY();
            float zoomFactor2 = (float) (this.arSensor.getOffsetZ() * this.arSensor.getZoomFactor());
            GLUtil.lookAt(0.0f, 0.0f, 0.0f, zoomFactor, offsetY, zoomFactor2, 0.0f, 1.0f, 0.0f, this.matrices[3]);
            GLUtil.applyRotation(this.matrices[3], this.arSensor.getYaw(), this.arSensor.getPitch(), zoomFactor, offsetY, zoomFactor2);
            this.transformDirty = false;
            z = true;
        } else {
            z = false;
        }
        if (this.arSensor.isOrientationChanged() || this.arSensor.isFovChanged()) {
            setFrustum(this.arSensor.getFovX(), this.arSensor.getFovY(), 0.1f, this.maxDistance);
            z = true;
        }
        if (z) {
            GLUtil.multiply(this.matrices[2], this.matrices[3], this.matrices[0]);
        }
    }

    private void applyViewportState() {
        GLUtil.releaseHandle(this.pendingHandle);
        this.viewportDirty = false;
    }

    /**
     * Markers are rebuilt under the markerIndex lock so that setMarkers and selection calls from
     * other threads cannot interleave.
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
     * Handle 0 creates a new texture. Otherwise the bitmap is uploaded into texture i, and a null
     * bitmap returns 0 without deleting texture i.
     */
    int bindBitmap(Bitmap bitmap, int i) {
        if (i == 0) {
            return createTexture(bitmap);
        }
        if (bitmap == null) {
            return 0;
        }
        bindTexture(i);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        return i;
    }

    float[] getMatrix(int i) {
        return this.matrices[i];
    }

    int getRenderMode() {
        return this.renderMode;
    }

    void uploadMatrix(float[] fArr) {
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, fArr, 0);
    }

    double getViewAngle() {
        return this.projection.getViewAngle();
    }

    /**
     * Linear filtering with CLAMP_TO_EDGE and no mipmaps, as GLES 2.0 requires for
     * non-power-of-two textures. A null bitmap gives 0.
     */
    int createTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] iArr = new int[1];
        GLES20.glGenTextures(1, iArr, 0);
        bindTexture(iArr[0]);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        return iArr[0];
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

    boolean bindDrawable(TextureEntry textureEntry) {
        if (textureEntry == null) {
            return false;
        }
        bindTexture(textureEntry.getTextureId());
        int[] iArr = this.uniformLocations;
        textureEntry.applyUniforms(iArr[3], iArr[4]);
        return true;
    }

    public void clearLabels() {
        ArrowRuler arrowRuler = this.arrowRuler;
        if (arrowRuler != null) {
            arrowRuler.release();
        }
    }

    /**
     * Tap position to normalized device coordinates, with y pointing up. Width 1080 and x = 810
     * give 2 * (810 - 540) / 1080 = 0.5.
     */
    void handleTap(float f, float f2) {
        if (this.arrowRuler == null) {
            return;
        }
        JGARView jGARView = this.view;
        ViewListener listener = jGARView != null ? jGARView.getListener() : null;
        ArrowRuler arrowRuler = this.arrowRuler;
        float f3 = this.viewWidth;
        float f4 = (2.0f * (f - (0.5f * f3))) / f3;
        float f5 = this.viewHeight;
        float f6 = (2.0f * ((f5 * 0.5f) - f2)) / f5;
        ArrayList<ARItem> arrayList = new ArrayList<>();
        // Walks the list from its end. When singleSelection is false only the first hit is taken,
        // and when true every hit is collected. The listener may veto each one.
        ListIterator<ARItem> listIterator = this.inViewMarkers.listIterator(this.inViewMarkers.size());
        while (listIterator.hasPrevious()) {
            ARItem previous = listIterator.previous();
            if (previous.isActive() && arrowRuler.isHit(previous, f4, f6, this) && (listener == null || listener.isSelectable(this.view, previous))) {
                arrayList.add(previous);
                if (!this.singleSelection) {
                    break;
                }
            }
        }
        this.selectionActive = arrayList.size() > 0;
        if (!this.selectionActive && this.snapToNearest) {
            ARItem findClosestMarker = findClosestMarker(this.arSensor.getAzimuth());
            if (findClosestMarker != null) {
                arrayList.add(findClosestMarker);
            }
        }
        if (setSelection(arrayList) && this.view != null) {
            this.view.refresh();
        }
    }

    void setImageLoader(BitmapLoaderListener bitmapLoaderListener) {
        this.imageLoader = bitmapLoaderListener;
        ArrowRuler arrowRuler = this.arrowRuler;
        if (arrowRuler != null) {
            arrowRuler.setBitmapCache(bitmapLoaderListener);
        }
    }

    void setCameraPose(DistanceInfo distanceInfo) {
        this.projection.setPose(distanceInfo);
    }

    /**
     * Skips redundant switches. The sampler is set to unit 0 and mvpLocation follows the program.
     * Indices other than 0 and 1 leave mvpLocation unchanged.
     */
    void useProgram(int i) {
        if (this.currentProgram == i) {
            return;
        }
        this.currentProgram = i;
        GLES20.glUseProgram(this.programIds[i]);
        if (i != 0) {
            if (i != 1) {
                return;
            }
            GLES20.glUniform1i(this.uniformLocations[5], 0);
            this.mvpLocation = this.uniformLocations[2];
            return;
        }
        GLES20.glUniform1i(this.uniformLocations[1], 0);
        this.mvpLocation = this.uniformLocations[0];
    }

    void bindTexture(int i) {
        if (this.boundTexture != i) {
            this.boundTexture = i;
            GLES20.glBindTexture(3553, i);
        }
    }

    public void setCameraZoom(float f) {
        this.projection.setZoom(f);
    }

    void setFieldOfView(float f) {
        this.fieldOfView = f;
        if (this.renderMode == 0) {
            updateFieldOfView();
        }
    }

    public void setLabelScale(float f) {
        this.arrowRuler.setReferenceTextSize(f);
    }

    void setMinScale(float f) {
        this.minScale = f;
    }

    void setMaxScale(float f) {
        this.maxScale = f;
    }

    boolean containsPoint(float f, float f2) {
        boolean contains;
        synchronized (this.projection) {
            contains = this.projection.contains(f, f2);
        }
        return contains;
    }

    /**
     * A non-null target is cleared on the next processPending.
     */
    void setCurrentTarget(GLTextureCache gLTextureCache) {
        this.currentTarget = gLTextureCache;
        this.labelsDirty = false;
        this.targetPending = this.currentTarget != null;
    }

    void setPitch(float f) {
        if (this.projection.getPitch() != f) {
            this.projection.setPitch(f);
            this.transformDirty = true;
        }
    }

    /**
     * Clipped items bypass the spatial index. Visible ones become fixed, the rest become floating
     * and special. A null list still clears everything and forces a rebuild.
     */
    public void setMarkers(List<ARItem> list) {
        synchronized (this.markerIndex) {
            this.markerIndex.clear();
            this.fixedMarkers.clear();
            this.floatingMarkers.clear();
            if (list != null) {
                for (ARItem aRItem : list) {
                    if (!aRItem.isClipped()) {
                        this.markerIndex.insert(aRItem, aRItem.getPosition(), 18);
                    } else {
                        if (aRItem.isVisible()) {
                            this.fixedMarkers.add(aRItem);
                        } else {
                            aRItem.setSpecial(true);
                            this.floatingMarkers.add(aRItem);
                        }
                    }
                }
                if (list.size() > 0) {
                    // Label layout is sized from the first item's totem image only.
                    TextureEntry textureEntry = list.get(0).totemImage;
                    if (textureEntry != null) {
                        this.arrowRuler.updateLabelOffsets(textureEntry.getWidth());
                        this.arrowRuler.updateViewSize(textureEntry.getWidth(), textureEntry.getHeight());
                    }
                    this.arrowRuler.setBaseOffset(this.renderMode == 0 ? 1.0f : 0.0f);
                }
                // Insertions are committed once, after all items are added.
                this.markerIndex.commit();
            }
            this.needsRebuild = true;
            // Resetting the grid makes the next updateMarkers query the index again.
            this.gridConfig.reset(-1.0d, -1.0d, -1.0d, -1.0d, 18);
        }
    }

    boolean setSelectedMarker(ARItem aRItem) {
        boolean z;
        synchronized (this.markerIndex) {
            // A null item clears the selection. Selecting the item that is already the single
            // selection changes nothing.
            z = this.selectedMarkers.size() != 1 || this.selectedMarkers.get(0) != aRItem;
            if (z) {
                Iterator<ARItem> it = this.selectedMarkers.iterator();
                while (it.hasNext()) {
                    it.next().setSelected(false);
                }
                this.selectedMarkers.clear();
                if (aRItem != null) {
                    aRItem.setSelected(true);
                    this.selectedMarkers.add(aRItem);
                }
            }
        }
        if (this.selectionActive || z) {
            this.selectedRunnable.run();
        }
        return true;
    }

    void setSensorRate(float f) {
        this.arSensor.setRate(f);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        long j = this.lastFrameTime;
        long j2 = this.frameIntervalMs;
        // Throttle rendering to the configured frame interval
        if (currentAnimationTimeMillis - j < j2) {
            try {
                this.totalSleepTime += (j2 - currentAnimationTimeMillis) + j;
                Thread.sleep((j2 - currentAnimationTimeMillis) + j);
            } catch (InterruptedException unused) {
                return;
            }
        }
        this.lastFrameTime = currentAnimationTimeMillis;
        JGARView jGARView = this.view;
        if (jGARView != null) {
            jGARView.tick();
        }
        // containsPoint reads the projection from other threads, so the sensor state is taken
        // from it under the same lock.
        synchronized (this.projection) {
            this.arSensor.applyTo(this.projection);
        }
        // Markers and matrices are updated before pending textures are processed and before
        // drawing.
        prepareDrawState();
        processPending(false);
        if (this.renderMode == 0 && this.overlayRenderer != null) {
            this.overlayRenderer.draw(this.arSensor, this);
        }
        // Arrows are drawn only after clearCurrentTarget has run for the current target.
        // setCurrentTarget clears labelsDirty until then.
        if (this.updatesEnabled && this.labelsDirty && this.arrowRuler != null) {
            this.arrowRuler.drawArrows(this.inViewMarkers, this);
        }
        postNextFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i2) {
        setViewportSize(i, i2);
    }

    /**
     * A new GL context invalidates every id, so the texture cache is reset and programs and
     * buffers are rebuilt. Pending loads are queued as events.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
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
     * Always keeps six slots and copies exactly six entries. A shorter array throws, and extra
     * entries are ignored. Decoding happens later through processPending on the GL thread.
     */
    void setTextureFiles(File[] fileArr) {
        if (this.textureFiles == null) {
            this.textureFiles = new File[6];
        }
        File[] fileArr2 = this.textureFiles;
        // Decoding waits for processPending on the GL thread.
        System.arraycopy(fileArr, 0, fileArr2, 0, fileArr2.length);
        this.texturesPending = true;
    }

    /**
     * Returns whether the zoom changed. Mode 0 recomputes the field of view, while mode 1
     * refreshes only the scale.
     */
    boolean setZoom(float f) {
        if (this.zoom != f) {
            this.zoom = f;
            if (this.renderMode == 0) {
                updateFieldOfView();
            } else if (this.renderMode == 1) {
                refreshScale();
            }
            return true;
        }
        return false;
    }

    void setProjectionOffset(float f) {
        this.projection.setOffsetX(f);
    }

    void setRenderMode(int i) {
        this.renderMode = i;
    }

    public void setTypeface(Typeface typeface) {
        this.arrowRuler.setTypeface(typeface);
    }

    void deleteTexture(int i) {
        if (i != 0) {
            GLES20.glDeleteTextures(1, new int[]{i}, 0);
        }
    }

    void setFarDistance(float f) {
        this.farDistance = f;
    }

    void setNearDistance(float f) {
        this.nearDistance = f;
    }

    ARItem resolveMarker(ARItem aRItem) {
        return aRItem;
    }

    void setAtlasRect(float f, float f2, float f3, float f4) {
        GLES20.glUniform2f(this.uniformLocations[3], f, f2);
        GLES20.glUniform2f(this.uniformLocations[4], f3, f4);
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
    boolean moveTo(float f, float f2) {
        synchronized (this.projection) {
            if (this.projection.getYaw() == f && this.projection.getPitch() == f2) {
                return false;
            }
            this.projection.setYaw(f);
            setPitch(f2);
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
    void setRangeVision(float f) {
        synchronized (this.projection) {
            this.projection.setRadius(f);
        }
    }

    /**
     * Height of the camera, which the item heights are drawn relative to.
     */
    void setAltitude(float f) {
        this.arrowRuler.setBaseOffset(f);
    }

    /**
     * Screen rotation, in radians.
     */
    void setRotation(float f) {
        synchronized (this.projection) {
            this.projection.setRotation(f);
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
