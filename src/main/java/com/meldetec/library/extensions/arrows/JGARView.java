/*
 * Extends GLSurfaceView to draw AR markers through a MarkerGLRenderer, and turns touch gestures,
 * animations and orientation-sensor readings into a camera yaw, pitch and zoom. Orientation
 * changes go through rotateTo and zoom changes through setZoom; both wrap and clamp values against
 * the configured limits, hand them to the renderer, and notify the ViewListener only when the
 * renderer reports a change. A gesture or animation sets gestureBusy, and sensor readings are
 * ignored until endGesture clears it. Pan and zoom animations advance only when tick is called.
 * Rendering happens only on request.
 */
package com.meldetec.library.extensions.arrows;

import app.bitmap.BitmapLoaderListener;
import app.bitmap.TextManager;
import app.sensor.GestureListener;
import app.sensor.SensorTracker;
import app.texture.GLTextureCache;
import app.animation.ZoomAnimator;
import app.geo.GeoPoint;
import app.geometry.DistanceInfo;
import app.geometry.LogConstants;
import ar.ArSensor;
import events.ViewListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.meldetec.rutando.archiSevilla.R;

import java.io.File;
import java.util.List;

/**
 * Augmented Reality view implemented using OpenGL ES
 */
public class JGARView extends GLSurfaceView implements GestureListener {
    /**
     * Passed to obtainStyledAttributes so that index 0 of the result reads android:textSize.
     */
    private static final int[] TEXT_SIZE_ATTRS = new int[]{android.R.attr.textSize};

    /**
     * Pitch is always kept just short of a quarter turn up or down.
     */
    private static final float MAX_PITCH = ((float) LogConstants.QUARTER_TURN - 0.0001f);
    private static final float MAX_YAW = ((float) LogConstants.HALF_TURN);
    /**
     * setYawLimits treats a range at least this wide as unlimited.
     */
    private static final float YAW_WRAP_LIMIT = MAX_YAW * 2 - 0.0001f;

    private MarkerGLRenderer renderer;
    private ViewListener listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private float minZoom;
    private float maxZoom;
    private float minPitch;
    private float maxPitch;
    private float minYaw;
    private float maxYaw;
    private boolean yawLimited;
    private boolean yawWraps;

    /**
     * Held in radians; its cosine and sine are cached to rotate gesture deltas into the view's
     * axes.
     */
    private float rotation;
    private float cosRotation;
    private float sinRotation;

    private boolean paused;
    private boolean animating;
    private boolean sensorActive;
    private boolean zoomAnimating;    // flag: zoom in progress with animator
    private boolean panAnimating;    // flag: pan in progress with animator
    private boolean gestureBusy;    // flag: gestures temporarily overwrite sensor
    /**
     * Sensor orientation is applied only while the tracker reports accuracy 2.
     */
    private boolean sensorAccurate;

    private boolean surfaceReady;
    /**
     * The last sensor azimuth and negated pitch, before offsets are added.
     */
    private float touchX;
    private float touchY;
    /**
     * Added to the sensor angles so the view carries on from where touch or animation left it,
     * without jumping.
     */
    private float offsetX;
    private float offsetY;
    private boolean offsetsDirty;
    /**
     * The orientation last applied from the sensor, used as the reference for the movement
     * thresholds.
     */
    private float lastX;
    private float lastY;
    private boolean sensorLocked;    // sensor movements temporarily locked
    private float lockX;
    private float lockY;
    /**
     * Counts frames that stay near the lock point; at 0 the finer lock threshold is dropped.
     */
    private int lockFrames;
    private boolean touchMode;
    private ZoomAnimator panXAnim;
    private ZoomAnimator panYAnim;
    private ZoomAnimator zoomAnim;

    /**
     * Set when the current touch event ended in a fling, so the ACTION_UP does not end the gesture
     * and the sensor stays held off until the fling animation finishes.
     */
    private boolean flung;

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Multiplies the renderer's current zoom by the step factor, so zoom 1 with factor 1.1
        // asks for 1.1, which setZoom clamps. requestRedraw(true) also cancels any running
        // animation.
        private void applyScale(ScaleGestureDetector scaleGestureDetector) {
            if (scaleGestureDetector.isInProgress()) {
                setZoom(renderer.getZoom() * scaleGestureDetector.getScaleFactor(), true);
                requestRedraw(true);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            applyScale(scaleGestureDetector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            applyScale(scaleGestureDetector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            applyScale(scaleGestureDetector);
        }
    };
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Each touch starts a gesture, which suspends sensor updates until endGesture.
            flung = false;
            beginGesture();
            return super.onDown(motionEvent);
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            flung = true;
            // flingTo only loads the animators, and startAnimations then runs them.
            flingTo(velocityX, velocityY);
            startAnimations(true, false);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            // Rotates the scroll distance by the view rotation; with rotation 0, dX and dY are
            // just distanceX and distanceY. atan of a pixel distance times the projection scale
            // turns it into an angle.
            float dX = distanceX * cosRotation + distanceY * sinRotation;
            float dY = distanceY * cosRotation - distanceX * sinRotation;
            rotateTo(renderer.getHorizontalOrientation() + (float) Math.atan(dX * renderer.getProjectionScaleX()),
                    renderer.getVerticalOrientation() - (float) Math.atan(dY * renderer.getProjectionScaleY()), true);
            requestRedraw(true);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            if(renderer!=null)
                renderer.handleTap(motionEvent.getX(), motionEvent.getY());

            return true;
        }
    };

    public JGARView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context, attributeSet);
    }

    /**
     * Keeps angle in the interval [-Pi, Pi]
     */
    private static float wrapAngle(float angle) {
        // Java's % keeps the sign of the dividend, so the result can still fall outside the
        // half-turn range and is shifted by one full turn. For example, HALF_TURN plus 0.1 becomes
        // 0.1 minus HALF_TURN.
        angle = angle % (float) LogConstants.FULL_TURN;
        if (angle < -LogConstants.HALF_TURN) {
            angle += (float) LogConstants.FULL_TURN;
        } else {
            if (angle > LogConstants.HALF_TURN) {
                angle -= (float) LogConstants.FULL_TURN;
            }
        }

        return angle;
    }

    /**
     * User-driven changes pass true to cancel animations. When the surface is not ready or the
     * view is paused, the request is dropped.
     */
    private void requestRedraw(boolean canCancelAnimations) {
        if (canCancelAnimations) {
            stopAnimations();
        }
        if (surfaceReady && !paused) {
            requestRender();
        }
    }

    /**
     * Hands control back to the sensor. With the sensor active in touch mode, the offsets are
     * marked dirty so the next reading re-anchors them to the current view instead of jumping
     * back.
     */
    private void endGesture() {
        gestureBusy = false;
        if (sensorActive && touchMode) {
            markOffsetsDirty();
        }
    }

    private void markOffsetsDirty() {
        offsetsDirty = true;
    }

    /**
     * Both angles are wrapped and then clamped. The listener hears only about orientations the
     * renderer reports as changed, and notify decides whether a redraw is requested.
     */
    private void rotateTo(float horizontal, float vertical, boolean notify) {
        if (renderer.moveTo(clampYaw(wrapAngle(horizontal)), clampPitch(wrapAngle(vertical)))) {
            if (listener != null) {
                listener.onOrientationChanged(this, renderer.getHorizontalOrientation(), renderer.getVerticalOrientation());
            }
            if (notify) {
                refresh();
            }
        }
    }

    /**
     * Takes the short way round: when the gap is more than half a turn, the target is shifted by a
     * full turn, so a move from just below +HALF_TURN to just above -HALF_TURN goes forward across
     * the seam. A target within 0.0001 on both axes only stops the animations. Pitch is clamped
     * but not wrapped. Each pan lasts 800 ms.
     */
    private void animateTo(float horizontal, float vertical) {
        horizontal = clampYaw(wrapAngle(horizontal));
        vertical = clampPitch(vertical);

        float h0 = renderer.getHorizontalOrientation();
        float dist = Math.abs(h0 - horizontal);
        if (dist > LogConstants.HALF_TURN) {
            horizontal += (h0 > horizontal ? +LogConstants.FULL_TURN : -LogConstants.FULL_TURN);
        } else if (dist < 0.0001 && Math.abs(vertical - renderer.getVerticalOrientation()) < 0.0001) {
            stopAnimations();
            return;
        }

        long now = AnimationUtils.currentAnimationTimeMillis();

        panXAnim.start(h0, horizontal, now, 800);
        panYAnim.start(renderer.getVerticalOrientation(), vertical, now, 800);

        startAnimations(true, false);
    }

    /**
     * Re-applying the current zoom clamps it into the new range at once.
     */
    private void setZoomLimits(float min, float max) {
        minZoom = min;
        maxZoom = max;
        setZoom(renderer.getZoom(), false);
    }

    /**
     * Resets the flags before setting them. If anything will animate, the sensor is held off and a
     * redraw is requested without cancelling the animation that was just started.
     */
    private void startAnimations(boolean pan, boolean zoom) {
        stopAnimations();

        zoomAnimating = zoom;
        panAnimating = pan;

        if (updateAnimatingFlag()) {
            beginGesture();
            requestRedraw(false);
        }
    }

    /**
     * Each animator clears its own flag when it finishes; once neither is running, endGesture
     * returns control to the sensor.
     */
    private void updateAnimations(long now) {
        if (panAnimating) {
            rotateTo(panXAnim.getValue(now), panYAnim.getValue(now), false);
            panAnimating = !panXAnim.isFinished(now);
        }
        if (zoomAnimating) {
            setZoom(zoomAnim.getValue(now), false);
            zoomAnimating = !zoomAnim.isFinished(now);
        }

        animating = updateAnimatingFlag();
        if (!animating) {
            endGesture();
        }
    }

    private void stopAnimations() {
        zoomAnimating = false;
        panAnimating = false;
        updateAnimatingFlag();
    }

    /**
     * When yawWraps is set, the allowed range runs from minYaw across the seam to maxYaw. A yaw
     * strictly between maxYaw and minYaw is outside that range and snaps to whichever bound is
     * nearer by wrapped distance. Without wrapping, the yaw is simply clamped.
     */
    private float clampYaw(float yaw) {
        if (!yawLimited) {
            return yaw;
        }

        if (yawWraps) {
            if (yaw > maxYaw && yaw < minYaw) {
                if (Math.abs(wrapAngle((yaw - maxYaw))) < Math.abs(wrapAngle((yaw - minYaw)))) {
                    return maxYaw;
                } else {
                    return minYaw;
                }
            }
        } else {
            if (yaw < minYaw) {
                return minYaw;
            }
            if (yaw > maxYaw) {
                return maxYaw;
            }
        }

        return yaw;
    }

    private float clampPitch(float pitch) {
        if (pitch < minPitch) {
            return minPitch;
        }
        if (pitch > maxPitch) {
            return maxPitch;
        }
        return pitch;
    }

    /**
     * Returns whether the renderer reports that the clamped zoom changed anything.
     */
    private boolean clampZoom(float zoom) {
        if (zoom < minZoom) {
            return renderer.setZoom(minZoom);
        }
        if (zoom > maxZoom) {
            return renderer.setZoom(maxZoom);
        }
        return renderer.setZoom(zoom);
    }

    /**
     * In touch mode, the offsets become the wrapped difference between the current view and the
     * last sensor reading, so sensor plus offset reproduces the current view. In other modes the
     * offsets are 0 and the sensor drives the view directly.
     */
    private void refreshOffsets() {
        if (offsetsDirty) {
            if (touchMode) {
                offsetX = wrapDelta(renderer.getHorizontalOrientation(), touchX);
                offsetY = wrapDelta(renderer.getVerticalOrientation(), touchY);
            } else {
                offsetX = offsetY = 0;
            }

            offsetsDirty = false;
        }
    }

    private boolean updateAnimatingFlag() {
        animating = (panAnimating || zoomAnimating);
        return animating;
    }

    /**
     * Takes the difference the short way round. With angle1 at HALF_TURN - 0.1 and angle2 at
     * -HALF_TURN + 0.1, the raw delta of FULL_TURN - 0.2 becomes -0.2.
     */
    private float wrapDelta(float angle1, float angle2) {
        float delta = angle1 - angle2;
        if (delta > LogConstants.HALF_TURN || delta < -LogConstants.HALF_TURN) {
            delta += (angle1 > angle2 ? -LogConstants.FULL_TURN : +LogConstants.FULL_TURN);
        }
        return delta;
    }

    /**
     * The renderer must exist before applyAttributes, because typeface and font size are forwarded
     * to it. The limit and zoom setters also call into it, and setMode(0) at the end starts in
     * touch mode with the sensor off.
     */
    private void initView(Context context, AttributeSet attributeSet) {
        paused = false;
        renderer = new MarkerGLRenderer(context, this);
        applyAttributes(context, attributeSet);
        renderer.setRotation(rotation);
        animating = false;

        if (context != null) {
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
            gestureDetector = new GestureDetector(context, gestureListener);
        }

        surfaceReady = true;
        setEGLContextClientVersion(2);
        // Requests an 8-bit RGBA colour buffer, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        if (!isInEditMode()) {
            // Layers the GL surface as a media overlay above other surface views; this is skipped
            // in the layout editor.
            setZOrderMediaOverlay(true);
        }
        setYawLimits(-MAX_YAW, MAX_YAW);
        setPitchLimits(-MAX_PITCH, MAX_PITCH);
        setZoomLimits(0.5f, 2);
        setZoom(1, false);
        setFOV((float) LogConstants.DEFAULT_FOV);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        panXAnim = new ZoomAnimator(interpolator);
        panYAnim = new ZoomAnimator(interpolator);
        zoomAnim = new ZoomAnimator(interpolator);

        sensorAccurate = false;
        gestureBusy = false;
        sensorActive = false;
        offsetsDirty = true;
        offsetX = 0;
        offsetY = 0;
        sensorLocked = false;
        lockFrames = 0;

        setMode(0);
    }

    /**
     * The first customFont attribute names a typeface looked up through TextManager, and
     * android:textSize sets the label scale with a default of 12. Both arrays are recycled.
     */
    private void applyAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.customFont);

            if (attributes.getIndexCount() > 0 && TextManager.getInstance() != null) {
                Typeface typeface = TextManager.getInstance().getTypeface(attributes.getString(attributes.getIndex(0)));
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }
            attributes.recycle();

            TypedArray attrs = context.obtainStyledAttributes(attributeSet, TEXT_SIZE_ATTRS);
            if (attrs.getIndexCount() > 0) {
                setFontSize(attrs.getDimension(0, 12.f));
            }
            attrs.recycle();
        }
    }

    /**
     * The pan covers velocity times 500 ms, halved: 1000 px/s gives 250 px. It then goes through
     * the same rotation and atan conversion as onScroll, with the signs flipped because fling
     * velocity points the opposite way to scroll distance. Only the yaw is clamped here; rotateTo
     * clamps pitch on every frame.
     */
    private void flingTo(float velocityX, float velocityY) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        long animDuration = 500;

        float dX = velocityX * (float) animDuration * 0.5e-3f;
        float dY = velocityY * (float) animDuration * 0.5e-3f;

        float h1 = clampYaw(renderer.getHorizontalOrientation() - (float) Math.atan(((dX * cosRotation) + (dY * sinRotation)) * renderer.getProjectionScaleX()));
        float v1 = renderer.getVerticalOrientation() + (float) Math.atan(((dY * cosRotation) - (dX * sinRotation)) * renderer.getProjectionScaleY());
        panXAnim.start(renderer.getHorizontalOrientation(), h1, now, animDuration);
        panYAnim.start(renderer.getVerticalOrientation(), v1, now, animDuration);
    }

    private void beginGesture() {
        gestureBusy = true;
    }

    public void lookAt(ARItem item, boolean animated) {
        // Pitch comes from the item's Z offset scaled by the focal length over its distance; yaw
        // is the bearing set through setBearing.
        float pitch = (float) Math.atan((double) item.offsetZ * renderer.getFocalLength() / item.getDistance());
        float yaw = item.bearing;

        if (animated) {
            animateTo(yaw, pitch);
        } else {
            snapTo(yaw, pitch);
        }
    }

    protected void notifyLoaded() {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    public void refresh() {
        requestRedraw(false);
    }

    public void pause() {
        paused = true;
        renderer.onPause();
    }

    public void selectItem(ARItem item) {
        selectItemAndLook(item, false, false);
    }

    /**
     * Acts only when the renderer reports the selection changed, and turns the camera only in
     * render mode 0.
     */
    public void selectItemAndLook(ARItem item, boolean looker, boolean animated) {
        if (renderer.setSelectedMarker(renderer.resolveMarker(item))) {
            refresh();
            if (looker && renderer.getRenderMode() == 0) {
                lookAt(item, animated);
            }
        }
    }

    /**
     * The zoom range comes from the field of view divided by each dimension: height gives the
     * lower limit and width the upper.
     */
    public void fitZoom(float width, float height) {
        setZoomLimits(renderer.getFieldOfView() / height, renderer.getFieldOfView() / width);
    }

    /**
     * A min greater than max means the range wraps across the seam. Limiting applies only when the
     * range is narrower than YAW_WRAP_LIMIT, so the default of -MAX_YAW to MAX_YAW is unlimited.
     */
    public void setYawLimits(float min, float max) {
        yawWraps = min > max;
        minYaw = wrapAngle(min);
        maxYaw = wrapAngle(max);
        yawLimited = (max - min) < YAW_WRAP_LIMIT;
    }

    /**
     * Ending the gesture afterwards lets the sensor resume from the new orientation.
     */
    public void snapTo(float horizontal, float vertical) {
        rotateTo(horizontal, vertical, true);
        endGesture();
    }

    /**
     * Requested limits are narrowed to ±MAX_PITCH and never widened beyond it.
     */
    public void setPitchLimits(float min, float max) {
        minPitch = Math.max(min, -MAX_PITCH);
        maxPitch = Math.min(max, MAX_PITCH);
    }

    public void setZoom(float zoom, boolean notify) {
        if (clampZoom(zoom)) {
            if (listener != null) {
                listener.onFrustumChanged(this, renderer.getProjectionFovX(), renderer.getProjectionFovY());
            }
            if (notify) {
                refresh();
            }
        }
    }

    @Override
    public void onOrientationStateChanged(SensorTracker sensorTracker, int accuracy) {
        // Only accuracy 2 counts as accurate. Any change marks the offsets dirty so they are
        // re-anchored on the next reading.
        boolean isAccurate = (accuracy == 2);
        if (isAccurate != sensorAccurate) {
            sensorAccurate = isAccurate;
            markOffsetsDirty();
        }
    }

    @Override
    public void onLocationChanged(SensorTracker sensorTracker, double longitude, double latitude, double altitude) {
    }

    @Override
    public void onLocationStateChanged(SensorTracker sensorTracker, int status) {
    }

    @Override
    public void onOrientationChanged(SensorTracker sensorTracker, float azimuth, float pitch, float roll) {
        // While unlocked, movements under GESTURE_SENSITIVITY are ignored. A larger jump first
        // re-anchors the offsets so the view holds at lastX/lastY, then locks, so readings beyond
        // the finer SENSOR_SENSITIVITY are followed. After 10 further readings within
        // GESTURE_SENSITIVITY of the lock point, the view unlocks and returns to the coarse
        // threshold. Dirty offsets always apply the reading and unlock.
        if (sensorAccurate && !gestureBusy) {
            touchX = azimuth;
            touchY = -pitch;

            // Captured before refreshOffsets clears the dirty flag.
            boolean offsetDirty = offsetsDirty;
            refreshOffsets();

            float h = touchX + offsetX;
            float v = touchY + offsetY;

            final float SENSOR_SENSITIVITY = 0.0008726646f;
            final float GESTURE_SENSITIVITY = 0.034906585f;
            float sensitivity = (sensorLocked ? SENSOR_SENSITIVITY : GESTURE_SENSITIVITY);

            if (offsetDirty || Math.abs(h - lastX) > sensitivity || Math.abs(v - lastY) > sensitivity) {
                if (offsetDirty) {
                    sensorLocked = false;
                } else if (sensorLocked && Math.abs(h - lockX) < GESTURE_SENSITIVITY && Math.abs(v - lockY) < GESTURE_SENSITIVITY) {
                    sensorLocked = (--lockFrames > 0);
                } else {
                    if (!sensorLocked) {
                        h = lastX;
                        offsetX = h - touchX;
                        v = lastY;
                        offsetY = v - touchY;
                    }
                    sensorLocked = true;
                    lockFrames = 10;
                    lockX = h;
                    lockY = v;
                }

                lastY = v;
                lastX = h;

                rotateTo(h, v, true);
            }
        }
    }

    public BitmapLoaderListener getBitmapLoader() {
        return renderer.getImageLoader();
    }

    public float getFontSize() {
        return renderer.getLabelAlpha();
    }

    public float getHeightFarARItem() {
        return renderer.getMinScale();
    }

    public float getHeightNearARItem() {
        return renderer.getMaxScale();
    }

    public float getHorizontalOrientation() {
        return renderer.getHorizontalOrientation();
    }

    public GLTextureCache getImageListGL() {
        return renderer.getCurrentTarget();
    }

    public ViewListener getListener() {
        return listener;
    }

    public int getMode() {
        return renderer.getRenderMode();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    public Typeface getTypeface() {
        return renderer.getTypeface();
    }

    public float getVerticalOrientation() {
        return renderer.getVerticalOrientation();
    }

    public float getWidthFarARItem() {
        return renderer.getFarDistance();
    }

    public float getWidthNearARItem() {
        return renderer.getNearDistance();
    }

    public float getZoom() {
        return renderer.getZoom();
    }

    /**
     * Both detectors see every event. ACTION_UP ends the gesture unless this same event produced a
     * fling, whose animation ends the gesture when it finishes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean used1 = scaleDetector.onTouchEvent(motionEvent);
        boolean used2 = gestureDetector.onTouchEvent(motionEvent);

        if (!flung && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            endGesture();
        }
        flung = false;
        return (used1 || used2 || super.onTouchEvent(motionEvent));
    }

    /**
     * Keeps frames coming while an animation runs, and forwards the paused state to the renderer
     * again.
     */
    public void onStateChanged(ArSensor stateChange) {
        if (animating) {
            requestRedraw(false);
        }
        if (paused) {
            pause();
        }
    }

    public void setAltitude(float altitude) {
        renderer.setAltitude(altitude);
    }

    public void setBitmapLoader(BitmapLoaderListener bitmapLoader) {
        renderer.setImageLoader(bitmapLoader);
    }

    public void setCameraPoint(GeoPoint geoPoint) {
        setCameraPoint(geoPoint.toDistanceInfo());
    }

    public void setCameraPoint(DistanceInfo position) {
        renderer.setCameraPose(position);
        if (listener != null) {
            listener.onLocationChanged(this, position);
        }
    }

    /**
     * Changing the field of view resets zoom to 1, and the listener then gets the new frustum.
     */
    public void setFOV(float fov) {
        renderer.setFieldOfView(fov);
        setZoom(1, false);
        if (listener != null) {
            listener.onFrustumChanged(this, renderer.getProjectionFovX(), renderer.getProjectionFovY());
        }
    }

    public void setFontSize(float fontSize) {
        if (renderer != null) {
            renderer.setLabelScale(fontSize);
        }
    }

    public void setHeightFarARItem(float heightFarARItem) {
        renderer.setMinScale(heightFarARItem);
    }

    public void setHeightNearARItem(float heightNearARItem) {
        renderer.setMaxScale(heightNearARItem);
    }

    public void setImageListGL(GLTextureCache imageListGL) {
        renderer.setCurrentTarget(imageListGL);
    }

    public void setItems(List<ARItem> items) {
        renderer.setMarkers(items);
        refresh();
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
    }

    /**
     * Mode 0 is touch mode and mode 1 turns the sensor on. No mode turns the sensor off here.
     */
    public void setMode(int mode) {
        renderer.setRenderMode(mode);
        touchMode = (mode == 0);
        switch (mode) {
            case 1:
                setSensorEnabled(true);
                break;
            default:
                break;
        }
    }

    public void setOffsetNorth(float offsetNorth) {
        renderer.setProjectionOffset(offsetNorth);
    }

    /**
     * Needs at least six files. Selection and markers are cleared before the textures load, and
     * with fewer files the call only logs an error.
     */
    public void setPanorama(File[] sides) {
        if (sides.length >= 6) {
            stopAnimations();

            renderer.setSelectedMarker(null);
            renderer.setMarkers(null);
            renderer.setTextureFiles(sides);
            endGesture();
        } else {
            Log.e("JGArView", "insufficient panorama sides");
        }
    }

    public void setRangeVision(float rangeVision) {
        renderer.setRangeVision(rangeVision);
    }

    /**
     * The view itself stays unrotated, and the rotation goes to the renderer and the gesture maths
     * instead. getRotation returns the stored radians. The null check covers calls made before
     * initView creates the renderer.
     */
    @Override
    public void setRotation(float rotation) {
        // degrees to radians
        this.rotation = (float) (rotation * 0.017453292519943295);
        cosRotation = (float) Math.cos(this.rotation);
        sinRotation = (float) Math.sin(this.rotation);
        super.setRotation(0);

        if (renderer != null) {
            renderer.setRotation(this.rotation);
        }
    }

    /**
     * Registers with or unregisters from the SensorTracker singleton only on a real change, so
     * repeated calls do not add the listener twice.
     */
    public void setSensorEnabled(boolean enabled) {
        if (sensorActive != enabled) {
            sensorActive = enabled;
            if (sensorActive) {
                SensorTracker.getInstance().addListener(this, 1, getContext());
            } else {
                SensorTracker.getInstance().removeListener(this, 1);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        if (renderer != null) {
            renderer.setTypeface(typeface);
        }
    }

    public void setWidthFarARItem(float widthFarARItem) {
        renderer.setFarDistance(widthFarARItem);
    }

    public void setWidthNearARItem(float widthNearARItem) {
        renderer.setNearDistance(widthNearARItem);
    }

    /**
     * Animations advance only through this method, so it must be called on every frame while one
     * runs.
     */
    public void tick() {
        if (animating) {
            updateAnimations(AnimationUtils.currentAnimationTimeMillis());
        }
    }
}
