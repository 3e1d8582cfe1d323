package bitmap;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listeners shared by the paged screens.
 */
public class Gestures {

	/**
	 * A horizontal fling turns the page: right to left is forward, left to right is backward. A
	 * fling counts when it travels at least minDistance px, drifts at most maxOffPath px vertically
	 * and is faster than minVelocity px/s.
	 */
	public static abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		private final int minDistance;
		private final int maxOffPath;
		private final int minVelocity;

		public SwipeListener() {
			this(120, 250, 200);
		}

		public SwipeListener(int minDistance, int maxOffPath, int minVelocity) {
			this.minDistance = minDistance;
			this.maxOffPath = maxOffPath;
			this.minVelocity = minVelocity;
		}

		public abstract void onSwipeForward();

		public abstract void onSwipeBackward();

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the down event, so the gesture's later events arrive and the
			// fling can be reported.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 can be null when the down event was not seen. Vertical drift above maxOffPath, or
			// horizontal speed at or below minVelocity, is no swipe.
			if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > maxOffPath
					|| Math.abs(velocityX) <= minVelocity)
				return false;
			// Positive when the finger moved left. E.g. from x 400 to 250 gives 150 ≥ 120, a
			// forward swipe with the defaults.
			float distance = e1.getX() - e2.getX();
			if (distance >= minDistance)
				onSwipeForward();
			else if (-distance >= minDistance)
				onSwipeBackward();
			else
				return false;
			return true;
		}
	}
}
