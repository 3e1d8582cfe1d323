/*
 * A map marker view that shows a point of interest's icon and sets its position so that an anchor
 * sits on a given screen point. The anchor is centred horizontally and 0.9324324 of the view's
 * height down. If addTo finds the view not yet sized, the view stays INVISIBLE and keeps the
 * caller's action. When onMeasure first sees a measured width, it applies the anchor offset, shows
 * the view, stores its size in bounds and runs that action once.
 */
package app.poi.view;

import app.bitmap.ViewUtils;
import app.geometry.DistanceInfo;
import app.guide.Poi;
import app.imageviewer.AppSettings;
import app.marker.MapMarker;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.archiSevilla.R;

/**
 * Map marker view for point-of-interest markers.
 */
public class PoiInfoView extends RelativeLayout implements MapMarker
{
    // fields ---
    private Poi           item;
    /**
     * Stays null if the inflated layout has no view with that id; setItem checks this before
     * setting an image.
     */
    private ImageView     iconView;

    private boolean       animated;
    /**
     * One RectF reused by every call: getBoundsAt moves and returns this same object, so callers
     * must copy it to keep a result. Its size is zero until the marker has been sized.
     */
    private RectF         bounds;
    private Runnable      pendingAction;
    private OnClickListener clickListener;

    // constructor ---
    public PoiInfoView(Context context)
    {
        super(context);
        init(context);
    }

    // private ---
    private void init(Context context)
    {
        // Inflate the xml layout
        inflate(context, R.layout.jgview_04_poi_infoview, this);

        pendingAction = null;
        bounds = new RectF();

        // Init Icon
        iconView = findViewById(R.id.imgIcon);

        // Listen to clicks
        ViewUtils.setClickListener(this.findViewById(R.id.btnIcon), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (clickListener != null)
                {
                    clickListener.onClick(PoiInfoView.this);
                }
            }
        });
    }

    /**
     * Clearing after the run keeps the action from running again when addTo and onMeasure both
     * reach here.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void updateBounds(int width, int height)
    {
        bounds.set(0, 0, width, height);
    }

    // MapMarker methods ---
    @Override
    public void removeFrom(ViewGroup container)
    {
        container.removeView(this);
    }

    /**
     * Example: a 40×74 marker moved to (100, 200) gets X = 100 − 20 = 80 and Y = 200 − 74 ×
     * 0.9324324 ≈ 131. While the size is still 0 this places the raw point, and onMeasure applies
     * the offset later.
     */
    @Override
    public void moveTo(PointF point)
    {
        // Move the marker position
        setX(point.x - getWidth() * 0.5f);
        setY(point.y - getHeight() * 0.9324324f);

        // Call to refresh the marker view
        AppSettings.refreshView(this);
    }

    @Override
    public void addTo(ViewGroup container, int index, Runnable action)
    {
        pendingAction = action;
        container.addView(this, index, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Initial bounds
        if (getWidth() == 0)
        {
            // INVISIBLE, unlike GONE, keeps the view in measurement, and onMeasure takes this
            // state as the sign that the offset and pending action are still due.
            setVisibility(INVISIBLE);
        }
        else
        {
            updateBounds(getWidth(), getHeight());

            runPendingAction();
        }
    }

    /**
     * With a 40×74 size and point (100, 200) the rectangle spans left 80, top ≈131, right 120,
     * bottom ≈205; before sizing it collapses to the point.
     */
    @Override
    public RectF getBoundsAt(PointF point)
    {
        // Simulate the same logic we would use to position the marker.

        bounds.offsetTo(
                point.x - bounds.width() * 0.5f,
                point.y - bounds.height() * 0.9324324f
        );

        return bounds;
    }

    @Override
    public DistanceInfo getGeoCenter()
    {
        return item != null ? item.getPosition() : null;
    }

    public Poi getItem()
    {
        return this.item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Update bounds and position once the dimensions are known.
        if (getVisibility() == INVISIBLE && getMeasuredWidth() > 0)
        {
            setX(getX() - getMeasuredWidth() * 0.5f);
            setY(getY() - getMeasuredHeight() * 0.9324324f);

            setVisibility(VISIBLE);

            updateBounds(getMeasuredWidth(), getMeasuredHeight());

            runPendingAction();
        }
    }

    @Override
    public void setAnimated(boolean animated)
    {
        this.animated = animated;
    }

    public void setItem(Poi item)
    {
        this.item = item;

        // With a null item or no drawable, the previous bitmap stays shown.
        BitmapDrawable iconDrawable = item != null && iconView != null ? item.getIconDrawable(0) : null;
        if (iconDrawable != null)
        {
            iconView.setImageBitmap(iconDrawable.getBitmap());
        }
    }

    /**
     * Stored instead of passed to the superclass, so it fires only from the icon button's handler,
     * with this marker as the view.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        this.clickListener = l;
    }
} // end of PoiInfoView class
