/*
 * Exposes the layout's position as a fraction of the screen size through getter and setter pairs,
 * so callers can place it in screen-relative units.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.imageviewer.AppSettings;

public class JGConstraintLayout extends ConstraintLayout {
    /**
     * These fields are static, so every instance shares the display size read by the most recently
     * constructed one.
     */
    public static float screenWidth;
    public static float screenHeight;

    public JGConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadScreenSize();
    }

    private void loadScreenSize() {
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth= getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public float getXFraction() {
        // A zero size gives 0; an x of 540 on a 1080-pixel screen gives 0.5.
        return screenWidth!=0 ? (this.getX() / screenWidth) : 0;
    }

    public float getYFraction() {
        return screenHeight!=0 ? (this.getY() / screenHeight) : 0;
    }

    public void setXFraction(float fraction) {
        // A fraction of 0.5 on a 1080-pixel width places the view at x 540; without a known size
        // the view goes to 0.
        if (screenWidth>0) setX(screenWidth * fraction); else setX(0);
        AppSettings.refreshView(this);
    }

    public void setYFraction(float fraction) {
        if (screenHeight>0) setY((screenHeight * fraction)); else setY(0);
        AppSettings.refreshView(this);
    }
}
