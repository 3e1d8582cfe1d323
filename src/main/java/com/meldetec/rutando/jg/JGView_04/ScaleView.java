/*
 * Draws a distance scale bar split into three equal steps, with a rounded distance label at the
 * first step and another at three times that distance. setScale supplies meters per pixel and
 * onMeasure supplies the width of one step in pixels, and both feed updateScale. updateScale picks
 * a rounded step distance, shrinks the bar image to it and moves the two separators and labels to
 * match. Nothing is laid out until a measured width exists.
 */
package com.meldetec.rutando.jg.JGView_04;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

public class ScaleView extends FrameLayout {

    private int segments;
    private int pixelsPerStep;
    /**
     * Rounded distance in meters of one step, as shown on the first label.
     */
    private float scaleValue;
    private float scale;
    private int lastWidth;
    /**
     * Last unrounded step distance in meters; a change of 0.1 or less skips the whole update.
     */
    private float lastPixels;
    private View[] separators;
    private TextView[] scaleTexts;
    private ImageView scaleImage;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private String formatLabel(float meters) {
        TextManager tm = TextManager.getInstance();
        return tm != null ? tm.formatDistanceAuto(meters) : "";
    }


    private void init(Context context) {
        segments = 3;
        lastWidth = 0;
        scaleValue = 0;
        lastPixels = 0;
        scale = 1;
        inflate(context, R.layout.jgview_04_scale_view, this);
        separators = new View[2];
        separators[0] = findViewById(R.id.separator_1);
        separators[1] = findViewById(R.id.separator_2);

        scaleTexts = new TextView[2];
        scaleTexts[0] = findViewById(R.id.scaleText_1);
        scaleTexts[1] = findViewById(R.id.scaleText_2);

        scaleImage = findViewById(R.id.imgScale);
        // Keeps the bar's left end fixed when updateScale shrinks it with setScaleX.
        if (scaleImage != null) scaleImage.setPivotX(0);
    }

    /**
     * Rounds down to 1, 2, 2.5, 5 or 10 times a power of ten by recursing on a tenth of the value;
     * e.g. 300 goes to 30 and then 3, which gives 2.5, and multiplying back by 100 gives 250.
     * Values under 1 give 0.5 at the innermost level.
     */
    private static float niceStep(float exact) {
        if (exact >= 20) return niceStep(exact * 0.1f) * 10;
        if (exact < 1) return 0.5f;
        if (exact < 2) return 1;
        if (exact < 2.5) return 2;
        if (exact < 5) return 2.5f;
        if (exact < 10) return 5;
        return 10;
    }

    private void placeAt(View view, float x) {
        if (view != null) view.setX(x);
    }

    private void placeCentered(View view, float x) {
        if (view != null) view.setX(x - view.getWidth() * 0.5f);
    }

    private void updateScale() {
        // Does nothing before the first measurement, so a scale set early is only stored.
        if (lastWidth > 0) {
            // Despite the name this is meters per step: e.g. 2 m/px times 150 px gives 300 m.
            float pixels = scale * (float) pixelsPerStep;

            if (Math.abs(pixels - lastPixels) > 0.1) {
                lastPixels = pixels;
                float targetScale = niceStep(pixels);
                if (Math.abs(scaleValue - targetScale) > 0.1) {
                    scaleValue = targetScale;
                    ViewUtils.setText(scaleTexts[0], formatLabel(scaleValue));
                    ViewUtils.setText(scaleTexts[1], formatLabel(scaleValue * 3));
                }

                // Shrinks the bar to the rounded distance: 250 / 300 leaves about 0.83 of its
                // width.
                if (scaleImage != null) scaleImage.setScaleX(scaleValue / pixels);

                // Dividing meters by meters per pixel gives the marker offset in pixels: 250 / 2 =
                // 125 px, and 750 / 2 = 375 px for the second mark.
                float x = scaleValue / scale;
                placeAt(separators[0], x);
                placeCentered(scaleTexts[0], x);

                x = (scaleValue * 3.0f) / scale;
                placeAt(separators[1], x);
                placeCentered(scaleTexts[1], x);


            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() != lastWidth) {
            lastWidth = getMeasuredWidth();
            View parent = scaleImage != null ? (View) scaleImage.getParent() : this;
            // Measures the image's parent, less one pixel, so the three steps match the bar's
            // container width.
            pixelsPerStep = (parent.getMeasuredWidth() - 1) / segments;
            // Skipped in edit mode, so the layout preview shows the bar unscaled.
            if (!isInEditMode()) updateScale();
        }
    }

    public void setScale(float m_per_pixel) {
        // Exact comparison; updateScale then applies its own 0.1 threshold.
        if (scale != m_per_pixel) {
            scale = m_per_pixel;
            updateScale();
        }
    }

}
