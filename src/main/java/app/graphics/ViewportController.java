/*
 * Turns SensorTracker orientation and location callbacks into view updates for registered
 * ViewportListener objects: rotation goes to listeners with FLAG_PAN, and view and zoom changes go
 * to those with FLAG_ZOOM. Per-flag lock counts track how many listeners want each kind, and the
 * controller registers with tracker channel 1 or 2 only while that count is positive. suspend
 * drops both registrations, and resume restores the ones still needed. With animation on, location
 * updates start animators, and the caller must call updateAnimations each frame to push
 * interpolated views.
 */
package app.graphics;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.animation.DoubleAnimator;
import app.animation.ZoomAnimator;
import app.geo.GeoPoint;
import app.sensor.GestureListener;
import app.sensor.SensorTracker;

import java.util.ArrayList;

public class ViewportController implements GestureListener {

	public ViewportController(Context context) {

		this.context = context;

		moveThreshold = 0f;
		rotating = false;
		panLocks = 0;
		scaling = false;
		zoomLocks = 0;
		focus = new GeoPoint(0, 0);
		angle = 0;
		tilt = 0;
		// -9999 marks zoom as not yet received; the first onLocationChanged after a reset always
		// reports a change because fresh is true.
		zoom = -9999;
		target = new GeoPoint(0, 0);
		zoomTarget = -9999;
		suspended = false;
		panRegistered = false;
		zoomRegistered = false;
		listeners = new ArrayList<ViewportListener>();

		animated = false;
		animating = false;
		// While fresh, the next onLocationChanged is delivered at once and skips the threshold and
		// animation, so listeners get an exact starting view.
		fresh = true;
		zoomAnimating = false;
		panAnimating = false;

		// The tracker must exist before any registration calls SensorTracker.getInstance.
		SensorTracker.initialize(context);
	}

	/**
	 * Counts are per flag bit, so a listener with both flags adds one to each; releaseLocks undoes
	 * the same bits.
	 */
	private void addLocks(int flags) {
		if ((flags & ViewportListener.FLAG_PAN) != 0) {
			panLocks++;
		}
		if ((flags & ViewportListener.FLAG_ZOOM) != 0) {
			zoomLocks++;
		}
	}

	/**
	 * Channel 1 serves pan listeners and channel 2 zoom listeners; the registered booleans keep
	 * each add or remove from being sent twice.
	 */
	private void unregisterUnused() {
		if (panLocks == 0 && panRegistered) {
			panRegistered = false;
			SensorTracker.getInstance().removeListener(this, 1);
		}
		if (zoomLocks == 0 && zoomRegistered) {
			zoomRegistered = false;
			SensorTracker.getInstance().removeListener(this, 2);
		}
	}

	private void registerUsed() {
		if (panLocks > 0 && !panRegistered) {
			panRegistered = true;
			SensorTracker.getInstance().addListener(this, 1, context);
		}
		if (zoomLocks > 0 && !zoomRegistered) {
			zoomRegistered = true;
			SensorTracker.getInstance().addListener(this, 2, context);
		}
	}

	/**
	 * Re-adding with the same flags returns without dispatching, while different flags move the
	 * lock counts. A new or changed listener then gets dispatchState, so it starts from the
	 * current rotation and view.
	 */
	public void addListener(ViewportListener listener, int flags) {
		if (hasListener(listener)) {
			if (flags == listener.flags) {
				// Already registered with same flags
				return;
			}
			updateListenerFlags(listener, flags);
		}
		else {
			listener.flags = flags;
			addLocks(flags);
			registerUsed();
			listeners.add(listener);
		}
		dispatchState(listener);
	}

	public void clearListeners() {
		// Counters are zeroed directly instead of releasing each listener's flags.
		if (listeners.size() > 0) {
			listeners.clear();
			panLocks = 0;
			zoomLocks = 0;
			unregisterUnused();
		}
	}

	/**
	 * Compares by identity, whereas removeListener relies on ArrayList.remove, which uses equals.
	 */
	private boolean hasListener(ViewportListener listener) {
		for (ViewportListener l : listeners) {
			if (l == listener) return true;
		}
		return false;
	}

	private void updateListenerFlags(ViewportListener listener, int flags) {

		// Old flags are released before new ones are added so the counts stay net: for a sole
		// listener going from PAN to ZOOM, panLocks drops from 1 to 0 and zoomLocks rises from 0
		// to 1, then zoom is registered and pan dropped.
		releaseLocks(listener.flags);
		addLocks(flags);
		listener.flags = flags;

		registerUsed();
		unregisterUnused();
	}

	private void releaseLocks(int flags) {
		if ((flags & ViewportListener.FLAG_PAN) != 0) {
			panLocks--;
		}
		if ((flags & ViewportListener.FLAG_ZOOM) != 0) {
			zoomLocks--;
		}
	}

	public void removeListener(ViewportListener listener) {

		if (listener != null) {

			boolean removed;

			// Only a listener actually in the list releases its locks, so removing it twice does
			// not lower the counts again.
			removed = listeners.remove(listener);

			if (removed) {
				releaseLocks(listener.flags);
				unregisterUnused();
				if (zoomLocks == 0) {
					fresh = true;
				}
			}
		}
	}
	
	public void resume() {
		// Registers only channels that still have locks, since suspend kept the counts.
		if (suspended) {
			registerUsed();
			suspended = false;
		}
	}

	public GeoPoint getFocus() {
		return focus;
	}
	
	public boolean isAnimating() {
		synchronized (this) {
			return animating;
		}
	}

	/**
	 * Every listener gets onActiveChanged whatever its flags; rotation and view are replayed only
	 * while the matching mode is active and the flag is set. tilt is sent as held, and this class
	 * never changes it from 0.
	 */
	private void dispatchState(ViewportListener listener) {
		listener.onActiveChanged(this, rotating, scaling);
		if (rotating && (listener.flags & ViewportListener.FLAG_PAN) != 0) {
			listener.onRotate(this, angle);
		}
		if (scaling && (listener.flags & ViewportListener.FLAG_ZOOM) != 0) {
			listener.onViewChanged(this, focus, zoom);
			listener.onTilt(this, tilt);
		}
	}

	public void refreshListeners() {
		for (ViewportListener listener : listeners) {
			dispatchState(listener);
		}
	}

	public void setMoveThreshold(float moveThreshold) {
		this.moveThreshold = moveThreshold;
	}

	public void setAnimated(boolean animate) {
		// Runs only on a change. Enabling creates new animators and snaps target and zoomTarget to
		// the current view, so the first animation starts from what listeners last saw; disabling
		// clears the animation flags so updateAnimations stops.
		if (animated != animate) {
			synchronized (this) {
				animated = animate;
				zoomAnimator = animate ? new ZoomAnimator(sDecelerate) : null;
				panXAnimator = animate ? new DoubleAnimator(sDecelerate) : null;
				panYAnimator = animate ? new DoubleAnimator(sDecelerate) : null;
				if (animate) {
					target.set(focus.x, focus.y);
					zoomTarget = zoom;
				}
				else {
					animating = false;
					zoomAnimating = false;
					panAnimating = false;
				}
			}
		}
	}
	
	public void setFocusPoint(GeoPoint value) {
		// Passes -9999 as zoom, the value this class uses for a zoom not yet known.
		setFocusAndZoom(value, -9999);
	}
	
	public void setFocusAndZoom(GeoPoint value, float newZoom) {
		// A non-null point drives the tracker with a simulated location; null resumes real
		// tracking.
		if (value != null) {
			SensorTracker.getInstance().setSimulatedLocation(value.x, value.y, newZoom);
		}
		else {
			SensorTracker.getInstance().resume(context);
		}
	}
	
	private boolean focusCountActive() {
		
		// Only track the focus point while a zoom listener exists and scaling is active
		return zoomLocks > 0 && scaling;
	}

	@Override
	public void onOrientationStateChanged(SensorTracker sender, int mode) {
		// Mode 2 means active; FLAG_PAN listeners hear only real transitions.
		boolean active = (mode == 2); 
		if (active != rotating) {
			rotating = active;
			for (ViewportListener listener : listeners) {
				if ((listener.flags & ViewportListener.FLAG_PAN) != 0) {
					listener.onActiveChanged(this, rotating, scaling);
				}
			}
		}
	}

	@Override
	public void onOrientationChanged(SensorTracker sensor, float azimuth, float pitch, float roll) {
		// Azimuth changes at or below this threshold are ignored, which limits onRotate traffic.
		if (rotating && Math.abs(angle - azimuth) > 0.0034906585F) {
			angle = azimuth;
			for (ViewportListener listener : listeners) {
				if ((listener.flags & ViewportListener.FLAG_PAN) != 0) {
					listener.onRotate(this, angle);
				}
			}
		}
	}
	
	@Override
	public void onLocationChanged(SensorTracker sender, double x, double y, double fusionZoom) {
		
		// Zoom counts as changed when fresh or when it moves by more than 0.01. Once the view is
		// no longer fresh, a threshold of at least 0.01 turns movement into a distance test: with
		// threshold 5, a distance of 3 is not a move. Otherwise any position difference counts.
		if (focusCountActive()) {
			
			final double ZOOM_RESOLUTION_MIN = 0.01;
	
			boolean zoomChanged = fresh || Math.abs(zoom - fusionZoom) > ZOOM_RESOLUTION_MIN;
			boolean moved = !fresh && moveThreshold >= ZOOM_RESOLUTION_MIN ? focus.distanceTo(x, y) > moveThreshold : !focus.isAt(x, y);
	
			if (zoomChanged || moved) {
	
				if (zoomChanged) zoom = (float)fusionZoom;
				if (moved) focus.set(x, y);
	
				// When the view is no longer fresh, updateAnimations feeds the listeners instead,
				// so this returns early and fresh stays false. A fresh update snaps target and
				// zoomTarget so that later animations start from here.
				if (animated) {
					if (!fresh) {
						startAnimations(zoomChanged, moved);
						return;
					}
					else {
						target.set(x, y);
						zoomTarget = zoom;
					}
				}
	
				for (ViewportListener listener : listeners) {
					if ((listener.flags & ViewportListener.FLAG_ZOOM) != 0) {
						listener.onViewChanged(this, focus, zoom);
					}
				}
	
				fresh = false;
			}
		}
	}

	@Override
	public void onLocationStateChanged(SensorTracker sender, int mode) {
		// Every toggle sets fresh, so the first location after scaling turns on or off is
		// delivered at once.
		boolean active = (mode == 2); 
		if (active != scaling) {
			fresh = true;
			scaling = active;
			for (ViewportListener listener : listeners) {
				if ((listener.flags & ViewportListener.FLAG_ZOOM) != 0) {
					listener.onActiveChanged(this, rotating, scaling);
				}
			}
		}
	}

	/**
	 * Animates from the displayed target toward the new focus and zoom over ANIMATION_DURATION
	 * milliseconds; a zoom step below 0.01 or a focus already at target cancels instead. FLAG_ZOOM
	 * listeners get onSettled once each time animating goes from false to true.
	 */
	private void startAnimations(boolean zoomChanged, boolean panChanged) {

		synchronized (this) {

			long currentTime = AnimationUtils.currentAnimationTimeMillis();

			if (zoomChanged) {
				if (Math.abs(zoom - zoomTarget) >= 0.01) {
					zoomAnimator.start(zoomTarget, zoom, currentTime, ANIMATION_DURATION);
					zoomAnimating = true;
				}
				else {
					zoomAnimator.cancel();
				}
			}

			if (panChanged) {
				if (!focus.isAt(target.x, target.y)) {
					panXAnimator.start(target.x, focus.x, currentTime, ANIMATION_DURATION);
					panYAnimator.start(target.y, focus.y, currentTime, ANIMATION_DURATION);
					panAnimating = true;
				}
				else {
					panXAnimator.cancel();
					panYAnimator.cancel();
				}
			}

			if (!animating && (zoomAnimating || panAnimating)) {
				animating = true;
				for (ViewportListener listener : listeners) {
					if ((listener.flags & ViewportListener.FLAG_ZOOM) != 0) {
						listener.onSettled(this);
					}
				}
			}
		}
	}

	/**
	 * Must be called each frame while isAnimating is true; it sends the interpolated target and
	 * zoomTarget rather than focus. Pan completion is read from the X animator alone, since both
	 * axes start together with the same duration.
	 */
	public void updateAnimations() {

		synchronized (this) {

			if (animating) {

				long currentTime = AnimationUtils.currentAnimationTimeMillis();

				if (zoomAnimating || panAnimating) {

					if (zoomAnimating) zoomTarget = zoomAnimator.getValue(currentTime);

					if (panAnimating) target.set(panXAnimator.getValue(currentTime), panYAnimator.getValue(currentTime));

					for (ViewportListener listener: listeners) {
						if ((listener.flags & ViewportListener.FLAG_ZOOM) != 0) {
							listener.onViewChanged(this, target, zoomTarget);
						}
					}

					if (zoomAnimating) zoomAnimating = !zoomAnimator.isFinished(currentTime);

					if (panAnimating) panAnimating = !panXAnimator.isFinished(currentTime);
				}

				animating = panAnimating || zoomAnimating;
			}
		}
	}

	/**
	 * Keeps lock counts and listeners, so resume can restore the registrations.
	 */
	public void suspend() {
		if (!suspended) {
			suspended = true;
			if (panRegistered) {
				panRegistered = false;
				SensorTracker.getInstance().removeListener(this, 1);
			}
			if (zoomRegistered) {
				zoomRegistered = false;
				SensorTracker.getInstance().removeListener(this, 2);
			}
		}
	}

	/**
	 * Unlike addListener, a change here does not replay current state, and a listener not in the
	 * list is ignored.
	 */
	public void setListenerFlags(ViewportListener listener, int flags) {
		if (hasListener(listener) && flags != listener.flags) {
			updateListenerFlags(listener, flags);
		}
	}

	/**
	 * Below 0.01, any position change counts as movement.
	 */
	private float moveThreshold;
	private Context context;
	private ArrayList<ViewportListener> listeners;
	private boolean rotating;
	private int panLocks;
	private boolean scaling;
	private int zoomLocks;
	private GeoPoint focus;
	private float angle;
	private float tilt;
	private float zoom;
	private boolean suspended;
	private boolean panRegistered;
	private boolean zoomRegistered;

	// Animation

	private boolean animated;
	private boolean animating;
	/**
	 * While animating, these hold the view listeners last received; focus and zoom hold the latest
	 * sensor values.
	 */
	private GeoPoint target;
	private float zoomTarget;
	private boolean panAnimating;
	private boolean zoomAnimating;
	private DoubleAnimator panXAnimator;
	private DoubleAnimator panYAnimator;
	private ZoomAnimator zoomAnimator;

    private boolean fresh;

	private static final int ANIMATION_DURATION = 2000;

	private static final Interpolator sDecelerate = new DecelerateInterpolator();
}
