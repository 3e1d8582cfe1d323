/*
 * Shows one adapter item at a time in a horizontal pager that the user drags or that a timed
 * slideshow advances. Three Slot holders keep the current item and its enabled neighbours bound to
 * views. scrollOffset, measured in item widths, is driven by touch drags or by slideAnimator;
 * onLayout turns it into view x positions, and completeSlide rotates the slots once an animation
 * ends past the halfway mark. Views are recycled through per-view-type scrap stacks, and an
 * AdapterObserver rebinds all slots when the data changes. A Handler on the main looper posts the
 * slideshow step, which reschedules itself after each finished animation, and a nested listener
 * can hand vertical drags to an enclosing ScrollView.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.meldetec.rutando.archiSevilla.R;

import ui.adapters.GalleryListener;
import ui.adapters.SimpleListAdapter;

import java.util.ArrayList;
import java.util.Stack;

public class JGGalleryView extends AdapterView<SimpleListAdapter> {

    /**
     * Holds one of the three displayed items. A viewType of INVALID_POSITION marks a slot with no
     * view, and a position of INVALID_POSITION marks a slot with no item; hasNext and hasPrevious
     * use that to detect the ends of a non-circular list.
     */
    private static class Slot {
        private int viewType = INVALID_POSITION;
        private int position = INVALID_POSITION;
        private View view = null;
        private Object item = null;

    }

    // Touch tracking states
    private static final int TOUCH_STATE_RESTING = 0;
    /**
     * RESTING is the state between gestures. SCROLL follows a down event until the finger moves
     * beyond touchSlop sideways, which switches to HORIZONTAL_SCROLL and makes
     * onInterceptTouchEvent take the gesture.
     */
    private static final int TOUCH_STATE_SCROLL = 1;
    private static final int TOUCH_STATE_HORIZONTAL_SCROLL = 2;
    private static final int TOUCH_STATE_VERTICAL_SCROLL = 3;

    /**
     * One shared params instance is passed to every addViewInLayout call, so each slot view fills
     * the gallery.
     */
    private static ViewGroup.LayoutParams matchParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Slideshow step posted by scheduleSlideShow. The slide's onAnimationEnd schedules the next
     * step, so the cycle stops when slideToNext finds no next item and starts no animation.
     */
    private final Runnable slideShowRunnable = new Runnable() {

        @Override
        public void run() {
            slideToNext(900);
        }
    };
    private boolean autoStartSlideShow;
    private boolean cancelSlideShowOnTouch;
    /**
     * Fraction of an item width that the released offset must exceed for settle to complete a
     * slide instead of springing back; the default 0.1 means 100 px on a 1000 px wide gallery.
     */
    private float changeThreshold;
    private boolean circular;
    private SimpleListAdapter adapter;
    private int touchState;
    private boolean sizeChanged;
    private VelocityTracker velocityTracker;
    /**
     * scrollOffset is the drag in item widths: positive moves toward the previous item, negative
     * toward the next, and plus or minus 1 means the neighbour fills the view. touchStartX and
     * touchStartY are raw screen coordinates from the down event.
     */
    private float scrollOffset, scrollVelocity, touchStartX, touchStartY;
    private int itemWidth, itemHeight;
    private float touchSlop;
    /**
     * started means the slideshow is running, paused suspends its timer without ending it, and
     * adapterDetached records a detachAdapter call until restoreAdapter.
     */
    private boolean started, paused, adapterDetached;
    private ParentScrollTouchListener parentScrollListener;
    private ValueAnimator slideAnimator;
    private View.OnTouchListener userTouchListener;
    /**
     * The slots are swapped rather than rebound as items change, so the same three objects rotate
     * between these roles.
     */
    private Slot currentSlot, previousSlot, nextSlot;
    /**
     * touchDepth is 1 from a handled down event until onTouchUp, which stops a second down event
     * from restarting tracking; parentLeft is getLeft() at the last measure pass.
     */
    private int touchDepth, parentLeft;
    private GalleryListener galleryListener;
    private AdapterObserver dataSetObserver;
    private Handler handler;
    private long slideShowInterval;

    /**
     * Recycled views, indexed by adapter view type; ensureScrapStacks keeps one stack per type.
     */
    private ArrayList<Stack<View>> scrapViews;
    /**
     * Set when moveToItem has bound nextSlot to an arbitrary target item, so completeSlide swaps
     * only current and next instead of rotating all three slots.
     */
    private boolean swapPending;

    public JGGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Maps a requested position to a usable index. Out-of-range values wrap only in circular mode,
     * and a disabled item is rejected. For five items in circular mode, 5 becomes 0 and -1 becomes
     * 4; without circular mode both yield INVALID_POSITION.
     */
    private int resolveEnabledIndex(int position) {
        if (dataSetObserver.invalid || adapter == null)
            return AdapterView.INVALID_POSITION;
        int idx = wrapPosition(position);
        if (!adapter.areAllItemsEnabled() && !adapter.isEnabled(idx)) {
            idx = AdapterView.INVALID_POSITION;
        }
        return idx;
    }

    private void init(Context ctx, AttributeSet attrs) {
        // Slideshow callbacks run on the UI thread, where they may start animations and request
        // layout.
        handler = new Handler(ctx.getMainLooper());
        sizeChanged = false;
        touchDepth = 0;
        userTouchListener = null;
        scrollOffset = 0;
        // Width and height start at 1, not 0, so the divisions by itemWidth in the touch code stay
        // finite before the first onSizeChanged.
        itemWidth = itemHeight = 1;
        scrapViews = null;
        previousSlot = new Slot();
        nextSlot = new Slot();
        currentSlot = new Slot();
        swapPending = false;
        touchState = TOUCH_STATE_RESTING;
        started = false;
        adapterDetached = false;
        circular = false;
        changeThreshold = 0.1f;
        cancelSlideShowOnTouch = true;
        slideShowInterval = 5000;
        autoStartSlideShow = true;

        final Resources resources = ctx.getResources();
        // Drag slop is 10 density-independent pixels converted to pixels, for example 20 px at
        // density 2.
        touchSlop = 10 * resources.getDisplayMetrics().density;
        initAnimator();

        // Styled attributes are skipped in the layout editor. Only attributes actually present in
        // the XML are visited, so the defaults above remain for the rest.
        if (!this.isInEditMode() && attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.galleryAttr);
            for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.galleryAttr_circular) {
                    circular = a.getBoolean(attr, circular);
                } else if (attr == R.styleable.galleryAttr_changeThreshold) {
                    changeThreshold = a.getFloat(attr, changeThreshold);
                } else if (attr == R.styleable.galleryAttr_cancelSlideShowOnTouch) {
                    cancelSlideShowOnTouch = a.getBoolean(attr, cancelSlideShowOnTouch);
                } else if (attr == R.styleable.galleryAttr_slideShowInterval) {
                    // The attribute is given in seconds and stored in milliseconds, so 2.5 becomes
                    // 2500.
                    slideShowInterval = (long) (1000f * a.getFloat(attr, slideShowInterval));
                } else if (attr == R.styleable.galleryAttr_autoStartSlideShow) {
                    autoStartSlideShow = a.getBoolean(attr, autoStartSlideShow);
                }
            }
            a.recycle();
        }
        // Since the interval is a whole number of milliseconds, this test catches zero or negative
        // values and disables the automatic start.
        if (slideShowInterval < 0.01) {
            autoStartSlideShow = false;
        }
    }

    private void initAnimator() {
        slideAnimator = new ValueAnimator();

        slideAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame copies the animated value into scrollOffset. If the value heads
                // toward a missing neighbour, the offset is pinned to 0 and the animation is
                // cancelled, so the gallery never slides past the ends.
                scrollOffset = (Float) animation.getAnimatedValue();
                if ((previousSlot.position < 0 && scrollOffset > 0)
                        || (nextSlot.position < 0 && scrollOffset < 0)) {
                    scrollOffset = 0;
                    cancelAnimation();
                }
                applyOffset(scrollOffset);
                requestLayout();

            }
        });

        slideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                // A jump cancelled before halfway must not leave the swap flag set, or the next
                // ordinary slide would be treated as a jump to an arbitrary item.
                if (scrollOffset >= -0.5) {
                    swapPending = false;
                }
            }

            // Only an offset past halfway counts as a completed slide: below -0.5 the next item
            // becomes current, and above 0.5 the previous one does. ValueAnimator also calls this
            // after a cancel, so a slide cancelled beyond halfway still completes here. In every
            // case the slideshow step is rescheduled if the slideshow is active.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scrollOffset < -0.5) {
                    completeSlide(true);
                } else if (scrollOffset > 0.5) {
                    completeSlide(false);
                }
                scheduleSlideShow();
            }
        });
    }

    /**
     * Resizes the scrap list to exactly one stack per adapter view type, adding empty stacks or
     * dropping the highest ones, so bindSlot can index it by any type the adapter reports. It
     * requires a non-null adapter.
     */
    private void ensureScrapStacks() {
        int current = 0;
        if (scrapViews == null) {
            scrapViews = new ArrayList<>(adapter.getViewTypeCount());
        } else {
            current = scrapViews.size();
            scrapViews.ensureCapacity(adapter.getViewTypeCount());
        }
        if (current < adapter.getViewTypeCount()) {
            for (int i = current; i < adapter.getViewTypeCount(); i++) {
                scrapViews.add(new Stack<View>());
            }
        } else if (current > adapter.getViewTypeCount()) {
            // Trim from the end so indices stay valid while removing
            for (int i = current - 1; i >= adapter.getViewTypeCount(); i--) {
                scrapViews.remove(i);
            }
        }
    }

    /**
     * Slot views are measured with the gallery's own specs, so each one is measured against the
     * full gallery size.
     */
    private void measureSlot(Slot s, int widthMeasureSpec, int heightMeasureSpec) {
        if (s.view != null)
            s.view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Animates scrollOffset from its current value to -1, after which onAnimationEnd calls
     * completeSlide(true). Any queued slideshow post is removed, so the timer restarts only after
     * this slide ends.
     */
    private void slideToNext(long duration) {
        if (!hasNext()) {
            return;
        }

        cancelSlideShow();
        cancelAnimation();

        slideAnimator.setFloatValues(scrollOffset, -1);
        slideAnimator.setDuration(duration).start();
    }

    /**
     * Brings the item at position to the centre. A target that is already the previous neighbour
     * slides back. Any other target is first bound into nextSlot, with swapPending set, and slides
     * forward. For example, with current 0 and next 1, moving to 3 binds nextSlot to 3, and
     * completeSlide then makes 3 current and rebinds its neighbours to 2 and 4. When the target is
     * already current, only the offset returns to 0.
     */
    private void moveToItem(int position, long duration, boolean animated) {
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }

        int idx = this.resolveEnabledIndex(position);
        if (idx == AdapterView.INVALID_POSITION) {
            return;
        }

        this.cancelAnimation();
        // Stopping ends the slideshow, so a programmatic move is not followed by automatic
        // advances until start2 is called again.
        this.stop();

        if (idx != currentSlot.position) {
            if (idx == previousSlot.position) {
                if (animated) {
                    slideToPrevious(duration);
                } else {
                    // Without animation, completeSlide is called directly, which rotates the slots
                    // and resets the offset in one step.
                    completeSlide(false);
                }
            } else {
                if (idx != nextSlot.position) {
                    swapPending = true;
                    bindSlot(nextSlot, idx);
                }
                if (animated) {
                    slideToNext(duration);
                } else {
                    completeSlide(true);
                }
            }
        } else {
            if (animated) {
                slideAnimator.setFloatValues(scrollOffset, 0);
                slideAnimator.setDuration(duration).start();
            } else {
                scrollOffset = 0f;
                applyOffset(0f);
                requestLayout();
            }

        }
    }

    /**
     * Detaches an off-screen neighbour view; the view stays in its slot for reuse.
     */
    private void removeSlotView(View v) {
        if (v != null && v.getParent() != null) {
            removeViewInLayout(v);
        }
    }

    /**
     * Hands the slot's view to the adapter's bindItemView with its type, then empties the slot.
     * The slot's position is left as it was, so callers rebind it afterwards.
     */
    private void recycleSlot(Slot s) {
        if (s.view != null) {
            adapter.bindItemView(s.view, s.viewType);
            s.view = null;
            s.item = null;
            s.viewType = INVALID_POSITION;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleSlideShow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both the animation and the Handler post are cleared, so neither keeps running against a
        // detached view.
        cancelAnimation();
        cancelSlideShow();
        super.onDetachedFromWindow();
    }

    /**
     * Reposts the slideshow step only while started and not paused. Removing the earlier post
     * first keeps at most one step queued.
     */
    private void scheduleSlideShow() {
        if (this.isSlideShowActive()) {
            this.cancelSlideShow();
            this.handler.postDelayed(slideShowRunnable, slideShowInterval);
        }
    }

    private void notifyItemSelected() {
        if (this.galleryListener != null && this.currentSlot != null) {
            galleryListener.onItemSelected(this.currentSlot.position, this.currentSlot.item);
        }
    }

    /**
     * Reports 0 when stopped, 1 when started but paused, and 2 when running.
     */
    private void notifyStatusChanged() {
        if (this.galleryListener != null) {
            galleryListener.onStatusChanged(started ? (paused ? 1 : 2) : 0);
        }
    }

    /**
     * Points a slot at position while reusing views. If the slot's current view has the same type,
     * it is passed back to getView as the convert view. Otherwise the old view goes through
     * bindItemView onto its type's scrap stack, and a view of the new type is popped from scrap,
     * or null is passed when that stack is empty. A negative position empties the slot, and the
     * position is recorded in every case.
     */
    private void bindSlot(Slot s, int position) {
        int viewType;
        if (position < 0) {
            viewType = AdapterView.INVALID_POSITION;
        } else {
            viewType = adapter.getItemViewType(position);
        }

        if (viewType == s.viewType) {
            if (viewType != AdapterView.INVALID_POSITION) {
                s.view = adapter.getView(position, s.view, this);
                s.item = adapter.getItem(position);
            }
        } else {
            // The old view is returned to scrap only when it had a type; a slot that was empty has
            // nothing to recycle.
            if (s.viewType != AdapterView.INVALID_POSITION) {
                if (adapter != null) {
                    adapter.bindItemView(s.view, s.viewType);
                    scrapViews.get(s.viewType).push(s.view);
                }
                s.view = null;
                s.item = null;
            }

            if (viewType != AdapterView.INVALID_POSITION) {
                Stack<View> scrap = scrapViews.get(viewType);
                s.view = adapter.getView(position, scrap.isEmpty() ? null : scrap.pop(), this);
                s.item = adapter.getItem(position);
            }
            s.viewType = viewType;
        }
        s.position = position;
    }

    private boolean isSlideShowActive() {
        return started && !paused;
    }

    /**
     * Only horizontal movement is measured. Once the finger has moved more than touchSlop pixels
     * sideways from the down point, the gesture becomes a horizontal drag.
     */
    private void checkDragStart(MotionEvent event) {
        float diffX = Math.abs(touchStartX - event.getRawX());
        if (diffX > touchSlop) {
            touchState = TOUCH_STATE_HORIZONTAL_SCROLL;
        }
    }

    /**
     * Handles the first down event of a gesture: it halts any slide animation, stops or pauses the
     * slideshow, records the start point and starts velocity tracking. With cancelSlideShowOnTouch
     * set, a running slideshow is stopped for good; otherwise it is only paused, and onTouchUp
     * resumes it.
     */
    private void onTouchDown(MotionEvent event) {
        if (touchDepth > 0) {
            return;
        }
        ++touchDepth;
        this.cancelAnimation();
        if (cancelSlideShowOnTouch && started) {
            this.stop();
        } else {
            this.pause();
        }

        touchStartX = event.getRawX();
        touchStartY = event.getRawY();

        // A fresh velocity tracker is set up only when no gesture is in progress; onTouchUp
        // recycles it again.
        if (touchState == TOUCH_STATE_RESTING) {
            scrollVelocity = 0;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();

            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(event);
        }

        // The user listener sees the down event here because down events are handled by
        // onInterceptTouchEvent, not by onTouchEvent.
        if (userTouchListener != null) {
            userTouchListener.onTouch(this, event);
        }

        touchState = TOUCH_STATE_SCROLL;

    }

    /**
     * Rotates the slots after a slide. Going forward, previous takes the old current, current
     * takes the old next, and the freed slot is rebound to the new current's next enabled
     * neighbour; going back mirrors this. For example, with 2, 3 and 4 shown, a forward slide
     * leaves 3 and 4, with the old previous slot rebound to 5. After a jump, only current and next
     * swap, and both neighbours are rebound. The offset is then reset and the listener is told of
     * the new item.
     */
    private void completeSlide(boolean nextDirection) {

        if (swapPending) {
            Slot t = currentSlot;
            currentSlot = nextSlot;
            nextSlot = t;
            bindSlot(previousSlot, findEnabledNeighbor(currentSlot.position, false));
            bindSlot(nextSlot, findEnabledNeighbor(currentSlot.position, true));
            swapPending = false;
        } else {
            Slot t;
            int idx;
            if (nextDirection) {
                t = previousSlot;
                previousSlot = currentSlot;
                currentSlot = nextSlot;
                nextSlot = t;
                idx = findEnabledNeighbor(currentSlot.position, true);
            } else {
                t = nextSlot;
                nextSlot = currentSlot;
                currentSlot = previousSlot;
                previousSlot = t;
                idx = findEnabledNeighbor(currentSlot.position, false);
            }
            bindSlot(t, idx);
        }

        scrollOffset = 0f;
        applyOffset(0f);
        requestLayout();
        notifyItemSelected();
    }

    /**
     * Forwards the negated offset, so positive values mean movement toward the next item, together
     * with the three slot items.
     */
    private void applyOffset(float offset) {
        if (galleryListener != null) {
            galleryListener.onScroll(-offset, previousSlot.item, currentSlot.item,
                    nextSlot.item);
        }
    }

    /**
     * Attaches a neighbour view at index 0, which draws it before the views already added, and
     * lays it out at full item size. An already attached view is laid out again only after a size
     * change; otherwise setX alone keeps its position up to date.
     */
    private void layoutSlot(View slotView, int parentLeft, int parentTop) {
        if (slotView != null) {
            if (slotView.getParent() == null) {
                addViewInLayout(slotView, 0, matchParams, true);
            } else if (!sizeChanged) {
                return;
            }
            slotView.layout(parentLeft, parentTop,
                    parentLeft + itemWidth,
                    parentTop + itemHeight);
        }
    }

    /**
     * Wraps by one step only, and only in circular mode: any position past the end becomes 0, and
     * any negative one becomes the last index. With an empty adapter the negative case yields
     * count - 1, that is -1, which is INVALID_POSITION.
     */
    private int wrapPosition(int pos) {
        if (pos < 0) {
            if (circular) {
                return adapter.getCount() - 1;
            } else {
                return INVALID_POSITION;
            }
        } else if (pos >= adapter.getCount()) {
            if (circular && adapter.getCount() > 0) {
                return 0;
            } else {
                return INVALID_POSITION;
            }
        } else {
            return pos;
        }

    }

    private void cancelAnimation() {
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
    }

    private void cancelSlideShow() {
        handler.removeCallbacks(slideShowRunnable);
    }

    /**
     * Ends a tracked gesture. It resumes the slideshow timer, which has an effect only if the
     * slideshow is still started, then frees the velocity tracker and returns to the resting
     * state. A call without a matching down event is ignored.
     */
    private void onTouchUp() {

        if (touchDepth < 1) {
            return;
        }

        resume();
        touchDepth = 0;
        if (touchState != TOUCH_STATE_RESTING) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchState = TOUCH_STATE_RESTING;
    }

    /**
     * Animates to the nearest stable offset after release. A target toward a missing neighbour is
     * treated as 0. Otherwise a magnitude up to changeThreshold springs back to 0, and anything
     * larger slides to +1 or -1. The animation always starts from the current scrollOffset;
     * fromOffset only selects the destination.
     */
    private void settle(float fromOffset) {
        if ((previousSlot.position < 0 && fromOffset > 0)
                || (nextSlot.position < 0 && fromOffset < 0)) {
            fromOffset = 0;
        }

        if (Math.abs(fromOffset) <= changeThreshold) {
            slideAnimator.setFloatValues(scrollOffset, 0);
        } else {
            if (fromOffset > 0) {
                slideAnimator.setFloatValues(scrollOffset, 1);
            } else {
                slideAnimator.setFloatValues(scrollOffset, -1);
            }
        }
        slideAnimator.setDuration(300).start();
    }

    private void clearScrapViews() {
        if (scrapViews != null) {
            for (Stack<View> scrap : scrapViews) {
                scrap.clear();
            }
        }
    }

    /**
     * Steps from startingPosition in the given direction, skipping disabled items, until it
     * reaches an enabled item or an end of a non-circular list. For example, with items 1 to 3 and
     * item 2 disabled, the forward neighbour of 1 is 3. When all items are enabled, this is a
     * single wrapped step.
     */
    private int findEnabledNeighbor(int startingPosition, boolean forward) {
        if (dataSetObserver.invalid || adapter == null)
            return AdapterView.INVALID_POSITION;

        if (adapter.areAllItemsEnabled()) {
            return wrapPosition(startingPosition + (forward ? 1 : -1));
        }

        int result = startingPosition;
        do {
            result = wrapPosition(result + (forward ? 1 : -1));
            if (result < 0 || adapter.isEnabled(result)) {
                break;
            }
        } while (true);
        return result;
    }

    public boolean isRunning() {
        return started;
    }

    /**
     * Public slides use a 400 ms animation, while the slideshow uses 900 ms.
     */
    public void slideNext() {
        slideToNext(400);
    }

    public void slidePrevious() {
        slideToPrevious(400);
    }

    /**
     * Mirror of slideToNext: it animates toward +1, after which completeSlide(false) makes the
     * previous item current.
     */
    public void slideToPrevious(long duration) {
        if (!hasPrevious()) {
            return;
        }
        cancelAnimation();
        cancelSlideShow();

        slideAnimator.setFloatValues(scrollOffset, 1);
        slideAnimator.setDuration(duration).start();
    }

    @Override
    public void setSelection(int i) {

    }

    /**
     * Programmatic moves animate over 900 ms and stop the slideshow.
     */
    public void setCurrentItem(int idx, boolean animated) {
        moveToItem(idx, 900, animated);
    }

    /**
     * Keeps started as it is and only drops the queued step; resume later posts a new step with a
     * full interval.
     */
    public void pause() {
        this.paused = true;
        this.cancelSlideShow();
    }

    /**
     * Undoes detachAdapter. It resumes the timer, reattaches the adapter and asks the adapter to
     * refresh both neighbour views at their slot positions, passing each view back as its convert
     * view. The current view is not rebound.
     */
    public void restoreAdapter() {
        if (adapterDetached) {
            resume();

            if (adapter != null) {
                adapter.attach();
                if (nextSlot.view != null) {
                    nextSlot.view = adapter.getView(nextSlot.position, nextSlot.view, this);
                }
                if (previousSlot.view != null) {
                    previousSlot.view = adapter.getView(previousSlot.position, previousSlot.view, this);
                }
            }
            adapterDetached = false;
        }

    }

    public void resume() {
        paused = false;
        scheduleSlideShow();
    }

    /**
     * Settles the gallery at offset 0 without animation, pauses the slideshow and hands both
     * neighbour views to bindItemView before telling the adapter to detach. The flag makes
     * repeated calls do nothing until restoreAdapter.
     */
    public void detachAdapter() {
        if (!adapterDetached) {
            this.cancelAnimation();
            this.pause();

            if (adapter != null) {
                scrollOffset = 0f;
                applyOffset(0f);
                this.requestLayout();
                if (nextSlot.view != null) {
                    adapter.bindItemView(nextSlot.view, nextSlot.viewType);
                }
                if (previousSlot.view != null) {
                    adapter.bindItemView(previousSlot.view, previousSlot.viewType);
                }
                adapter.detach();
            }
            adapterDetached = true;
        }
    }

    /**
     * Starts the slideshow only when the adapter has at least one item. The listener is notified
     * even when the start is refused, in which case it sees status 0.
     */
    public void start2() {
        if (!started) {
            started = adapter != null && adapter.getCount() > 0;
            resume();
            notifyStatusChanged();
        }
    }

    /**
     * Notifies only on a real change from started, but always pauses, so any queued step is
     * removed.
     */
    public void stop() {
        if (started) {
            started = false;
            notifyStatusChanged();
        }
        pause();
    }

    @Override
    public SimpleListAdapter getAdapter() {
        return adapter;
    }

    public float getChangeThreshold() {
        return changeThreshold;
    }

    public GalleryListener getGalleryListener() {
        return galleryListener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Down events always reach this method first, so gesture setup lives here. Moves are taken
     * from the children once checkDragStart detects a horizontal drag, and onTouchEvent receives
     * the moves that follow. On release, an offset such as 0.001 of a 1000 px width rounds to 1 px
     * and is settled, while 0.0004 rounds to 0 and is left as it is.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                this.onTouchDown(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == TOUCH_STATE_SCROLL) {
                    this.cancelAnimation();
                    this.checkDragStart(ev);
                }

                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLL) {
                    return true;
                }

                if (touchState == TOUCH_STATE_VERTICAL_SCROLL) {
                    return false;
                }
                // Moves made before the drag is recognised are fed to the velocity tracker, so the
                // fling speed includes them.
                velocityTracker.addMovement(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.onTouchUp();
                if (touchDepth == 0) {
                    if (Math.round(scrollOffset * itemWidth) != 0) {
                        this.settle(scrollOffset);
                    }
                }
            }
        }

        // The parent ScrollView helper sees every event that reaches this method.
        if (this.parentScrollListener != null)
            this.parentScrollListener.handleTouch(this, ev);

        return false;
    }

    /**
     * Positions slot views from scrollOffset without a full relayout. The current view moves by
     * the full pixel offset, and the neighbour on the side being revealed moves at half that speed
     * from half a width outside. For example, width 1000 and offset 0.4 put current at +400 and
     * previous at -300, and at offset 1 previous reaches 0. The neighbour on the other side is
     * detached, and at rest both neighbours are.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null || dataSetObserver.invalid) {
            return;
        }

        float centerOffset = scrollOffset * itemWidth;

        // pLeft is the difference between the left edge given here and the one read in onMeasure;
        // it is zero when the view has not moved in between.
        int pLeft = left - parentLeft;

        if (currentSlot.view != null) {
            if (currentSlot.view.getParent() == null) {
                currentSlot.view.layout(pLeft, 0, pLeft + itemWidth, itemHeight);
                addViewInLayout(currentSlot.view, getChildCount() - 1, matchParams, false);
            } else if (sizeChanged) {
                currentSlot.view.layout(pLeft, 0, pLeft + itemWidth, itemHeight);
            }
            currentSlot.view.setX(pLeft + centerOffset);
        }

        if (centerOffset > 0) {
            removeSlotView(nextSlot.view);
            layoutSlot(previousSlot.view, pLeft, 0);
            if (previousSlot.view != null) {
                previousSlot.view.setX(pLeft + 0.5f * (centerOffset - itemWidth));
            }
        } else if (centerOffset < 0) {
            removeSlotView(previousSlot.view);
            layoutSlot(nextSlot.view, pLeft, 0);
            if (nextSlot.view != null) {
                nextSlot.view.setX(pLeft + 0.5f * (centerOffset + itemWidth));
            }
        } else {
            removeSlotView(previousSlot.view);
            removeSlotView(nextSlot.view);
        }


        // Cleared after one pass, so later layouts only move views with setX until the size
        // changes again.
        sizeChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);
        parentLeft = getLeft();
        measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(nextSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(previousSlot, widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The item size equals the gallery size, and the flag makes the next layout pass lay out the
     * attached slot views again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemWidth = w;
        itemHeight = h;
        sizeChanged = true;
    }

    /**
     * Handles drags after interception. No input is taken while there are no children or a slide
     * is animating.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getChildCount() == 0) {
            return false;
        }

        if (slideAnimator.isRunning()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_MOVE: {
                if (touchState == TOUCH_STATE_SCROLL) {
                    this.cancelAnimation();
                    this.checkDragStart(event);
                }

                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLL) {
                    // The offset is the raw horizontal drag divided by the item width, so 250 px
                    // on a 1000 px gallery gives 0.25. It is pinned at 0 toward a missing
                    // neighbour.
                    scrollOffset = (event.getRawX() - touchStartX) / itemWidth;
                    if ((previousSlot.position < 0 && scrollOffset > 0)
                            || (nextSlot.position < 0 && scrollOffset < 0)) {
                        scrollOffset = 0;
                    }
                    applyOffset(scrollOffset);

                    velocityTracker.addMovement(event);
                    // Velocity is computed in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    scrollVelocity = velocityTracker.getXVelocity();
                    this.requestLayout();
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                this.onTouchUp();
                // A cancelled gesture snaps back to offset 0 without an animation.
                scrollOffset = 0;
                this.applyOffset(0);
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.onTouchUp();

                // After a tracked gesture, onTouchUp has just reset the state to resting, so the
                // gallery settles here. The release point is projected by 0.2 s of velocity: at
                // offset 0.05 with -2000 px/s on a 1000 px width, the target is 0.05 - 0.4 =
                // -0.35, which is past the default threshold, so the gallery slides to the next
                // item.
                if (touchState == TOUCH_STATE_RESTING) {
                    this.cancelAnimation();
                    this.settle(scrollOffset + 0.2f * scrollVelocity / itemWidth);
                }
                break;
            }
        }

        return true;
    }

    public boolean hasNext() {
        return nextSlot.position >= 0;
    }

    /**
     * Switching adapters first returns the old slot views to the old adapter, empties the scrap
     * stacks and unregisters the observer. A new adapter gets one scrap stack per view type and a
     * fresh observer. The observer's onChanged is called at once to bind the first enabled item
     * and its neighbours, and the slideshow may then start.
     */
    @Override
    public void setAdapter(SimpleListAdapter adapter) {
        this.removeAllViewsInLayout();

        if (this.adapter != null && dataSetObserver != null) {
            recycleSlot(nextSlot);
            recycleSlot(previousSlot);
            recycleSlot(currentSlot);
            scrollOffset = 0.0f;
            clearScrapViews();
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;

        if (adapter != null) {
            ensureScrapStacks();
            dataSetObserver = new AdapterObserver();
            this.adapter.registerDataSetObserver(dataSetObserver);
            dataSetObserver.onChanged();
            if (autoStartSlideShow) {
                this.start2();
            }
        } else {
            // Emptying the list, rather than each stack, lets ensureScrapStacks rebuild it for the
            // next adapter's type count.
            if (scrapViews != null)
                scrapViews.clear();
            this.requestLayout();
        }

    }

    public void setCancelSlideShowOnTouch(boolean cancelSlideShowOnTouch) {
        this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
    }

    public void setChangeThreshold(float changeThreshold) {
        this.changeThreshold = changeThreshold;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public void setGalleryListener(GalleryListener galleryListener) {
        this.galleryListener = galleryListener;
    }

    /**
     * The listener is also stored so onTouchDown can forward down events, which this class handles
     * in onInterceptTouchEvent.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
        userTouchListener = l;
    }

    /**
     * The helper is installed through setOnTouchListener, so it also becomes the listener that
     * onTouchDown forwards down events to; null removes it.
     */
    public void setParentScroll(ScrollView scrollView) {
        parentScrollListener = scrollView != null ? new ParentScrollTouchListener(scrollView) : null;
        this.setOnTouchListener(parentScrollListener);
    }

    public boolean hasPrevious() {
        return previousSlot.position >= 0;
    }


    /**
     * Tracks whether the adapter data is usable; while it is invalid, layout and neighbour lookups
     * return early.
     */
    class AdapterObserver extends DataSetObserver {
        boolean invalid = false;

        @Override
        public void onChanged() {
            super.onChanged();
            invalid = false;
            // Stepping forward from -1 picks the first enabled item as current.
            bindSlot(currentSlot, findEnabledNeighbor(-1, true));
            // With a single item both neighbours are emptied. The item is never its own
            // neighbour, even in circular mode.
            if (adapter.getCount() > 1) {
                bindSlot(previousSlot, findEnabledNeighbor(currentSlot.position, false));
                bindSlot(nextSlot, findEnabledNeighbor(currentSlot.position, true));
            } else {
                bindSlot(previousSlot, INVALID_POSITION);
                bindSlot(nextSlot, INVALID_POSITION);
            }

            scrollOffset = 0f;
            applyOffset(scrollOffset);
            requestLayout();

            notifyItemSelected();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            invalid = true;
        }
    }

    /**
     * Scrolls an enclosing ScrollView by vertical drags while the parent is told not to intercept,
     * so the gallery keeps horizontal gestures and vertical ones still scroll the page.
     */
    private class ParentScrollTouchListener implements View.OnTouchListener {

        private final ScrollView scrollView;
        private boolean tracking;
        private boolean scrolling;
        private float startY;
        private float startX;
        private int startScrollY;

        ParentScrollTouchListener(ScrollView sv) {
            this.scrollView = sv;
            tracking = false;
            scrolling = false;
            startY = 0;
            startX = 0;
        }

        /**
         * Scrolls to the scroll position saved at the down event plus the vertical distance from
         * startY. For example, starting at 300 and moving the finger up 50 px scrolls to 350.
         */
        private void scrollToTouch(MotionEvent event) {
            if (scrolling) {
                scrollView.scrollTo(0, startScrollY + (int) (startY - event.getRawY()));
            }
        }

        void handleTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (scrollView != null) {
                        tracking = true;
                        startY = event.getRawY();
                        startX = event.getRawX();
                        startScrollY = scrollView.getScrollY();
                    }
                    // Only the direct parent is asked not to intercept; a ViewGroup passes this
                    // request on up the hierarchy.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (tracking) {
                        // Once vertical movement exceeds touchSlop, scrolling begins and startY is
                        // reset to the current point, so the page does not jump by the slop
                        // distance.
                        scrolling = Math.abs(startY - event.getRawY()) > touchSlop;
                        tracking = !scrolling;
                        if (scrolling) {
                            startY = event.getRawY();
                        }
                    }
                    scrollToTouch(event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    scrollToTouch(event);
                    tracking = false;
                    scrolling = false;
                    // Interception is allowed again at the end of the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

            }
        }

        /**
         * Consumes every event after running both the scroll helper and the view's own touch
         * handling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.handleTouch(v, event);
            v.onTouchEvent(event);
            return true;
        }
    }
}
