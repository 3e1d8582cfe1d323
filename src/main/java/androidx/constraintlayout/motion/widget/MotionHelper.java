/*
 * Extends ConstraintHelper and listens to MotionLayout transitions; subclasses override the empty
 * hooks (updateView, drawHelper and the three transition callbacks) to act on views. setProgress
 * stores a progress value and passes it to updateView for each target view. Targets are the
 * referenced views when mCount is above zero, else the parent's children that are not
 * MotionHelpers. init reads the onShow and onHide booleans from XML, and isOnShowEnabled and
 * isOnHideEnabled report them.
 */
package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

public class MotionHelper extends ConstraintHelper implements MotionLayout.TransitionListener {
    private float progress;
    protected View[] views;
    private boolean shouldHide;
    private boolean shouldShow;

    protected MotionHelper() {
        super(null);
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        super.init(attributeSet);
        // With no attribute set both flags keep their default false.
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.MotionHelper);
            int indexCount = obtainStyledAttributes.getIndexCount();
            // Only attributes present in XML are indexed; passing the current field as default
            // leaves it unchanged otherwise.
            for (int i = 0; i < indexCount; ++i) {
                int index = obtainStyledAttributes.getIndex(i);
                if (index == R.styleable.MotionHelper_onShow) {
                    this.shouldShow = obtainStyledAttributes.getBoolean(index, this.shouldShow);
                } else if (index == R.styleable.MotionHelper_onHide) {
                    this.shouldHide = obtainStyledAttributes.getBoolean(index, this.shouldHide);
                }
            }
            // Recycling must follow every read, since the TypedArray cannot be used after it.
            obtainStyledAttributes.recycle();
        }
    }

    @Override
    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float f) {
    }

    @Override
    public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
    }

    @Override
    public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
    }

    public void setProgress(float f) {
        this.progress = f;
        int n;
        if (this.mCount > 0) {
            // References are re-resolved on each call against the parent, which is cast to
            // ConstraintLayout and so must be one.
            this.views = this.getViews((ConstraintLayout)this.getParent());
            n = 0;
            while (n < this.mCount) {
                // Only the first mCount resolved views are updated.
                this.updateView(this.views[n], this.progress);
                ++n;
            }
            return;
        }
        // without referenced views, every sibling that is not a helper gets updated
        ViewGroup viewGroup = (ViewGroup)this.getParent();
        n = viewGroup.getChildCount();
        int n2 = 0;
        while (n2 < n) {
            View view = viewGroup.getChildAt(n2);
            // Skipping MotionHelpers keeps this helper and other helpers from receiving the
            // progress.
            if (!(view instanceof MotionHelper)) {
                this.updateView(view, this.progress);
            }
            ++n2;
        }
    }

    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean isInteractive() {
        return false;
    }

    public boolean isOnHideEnabled() {
        return this.shouldHide;
    }

    public boolean isOnShowEnabled() {
        return this.shouldShow;
    }

    public void drawHelper(Canvas canvas) {
    }

    public void updateView(View view, float f) {
    }
}
