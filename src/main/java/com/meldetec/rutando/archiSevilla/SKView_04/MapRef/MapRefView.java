/*
 * Shows a map image fitted to the view, a rectangle marking a drawable area on it and icons for
 * points of interest, and lets the user drag the rectangle to pick a new centre. Positions go
 * through two transforms: map units to image pixels using scaleX and scaleY from the selected
 * reference's bounds, then image pixels to view pixels through mapMatrix, which is rebuilt on each
 * measure. setSelectedMapRef has to supply bounds before the area or the POIs can be placed, since
 * both placements return early without them. On release, the dropped centre is mapped back through
 * the inverse matrix and the scales and reported to the listener.
 */
package com.meldetec.rutando.archiSevilla.SKView_04.MapRef;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;
import app.guide.Poi;
import app.guide.RouteArea;
import app.maparea.DrawableArea;
import app.maparea.MapEvent;

import com.meldetec.rutando.archiSevilla.R;

import java.util.ArrayList;
import java.util.List;

public class MapRefView extends RelativeLayout {

	public interface OnMapRefListener {
        public void onMapRefSelected(DistanceInfo distance);
	}

    private OnMapRefListener listener;

    /**
     * Raw screen position where the drag began; moves are applied as offsets from it.
     */
    private float dragStartX;
    private float dragStartY;
    private boolean dragging;

	private List<Poi> pois;
    private ArrayList<ImageView> poiViews;
    private RelativeLayout poisLayout;

    /**
     * mapBounds is the area in image pixels, screenBounds the same rectangle in view pixels, and
     * clickArea is screenBounds widened to at least minTouchSize.
     */
    private RectF clickArea;
    private RectF mapBounds;
    private RectF screenBounds;

    private ImageView mapImage;
	private View boundsView;
    /**
     * Image pixels per map unit on each axis; these stay 1 until a reference with bounds is
     * selected.
     */
    private double scaleX, scaleY;
    private float mapWidth, mapHeight;
    /**
     * 48 dp in pixels, e.g. 144 at a density of 3.
     */
    private float minTouchSize;

	private RouteArea selectedMapRef;
    /**
     * inverseMatrix is built lazily on drag release and reset to null whenever mapMatrix is
     * refitted.
     */
    private Matrix mapMatrix, inverseMatrix;
	private MapEvent mapState;
    private Bounds mapInfo;
    /**
     * Makes updateBounds recompute mapBounds after a new reference, even when the area's centre
     * has not changed.
     */
    private boolean mapRefChanged;

	public MapRefView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
	}

    // Converts a point in unscaled image pixels to map coordinates
    private DistanceInfo screenToMap(float x, float y) {
        // Y is flipped because image y grows downward while map y grows upward; with minX 10 and
        // scaleX 2, x 40 gives 30.
        return new DistanceInfo(mapInfo.minX + x / scaleX, mapInfo.maxY - y / scaleY);
    }

    private float mapXToScreen(double value) {
        // Inverse of screenToMap on x: with minX 10 and scaleX 2, value 30 gives 40.
        return (float)((value - mapInfo.minX) * scaleX);
    }

    private float mapYToScreen(double value) {
        // Measured down from maxY; with maxY 100 and scaleY 2, value 90 gives 20.
        return (float)((mapInfo.maxY - value) * scaleY);
    }

	private void init(Context context) {
		inflate(context, R.layout.jgview_04_maprefview, this);

        selectedMapRef = null;
		mapMatrix = new Matrix();
        inverseMatrix = null;
		mapState = new MapEvent();
        scaleX = scaleY = 1;
        dragging = false;
        mapInfo = null;

        mapBounds = new RectF();
        screenBounds = new RectF();
        clickArea = new RectF();

		mapImage = findViewById(R.id.backgroundMap);
		boundsView = findViewById(R.id.boundsRect);
        poisLayout = findViewById(R.id.poisLayout);

        minTouchSize = context.getResources().getDisplayMetrics().density * 48;

        poiViews = new ArrayList<ImageView>();
	}

    private void startDrag(MotionEvent event) {
        // A second down during a drag is ignored, and a drag starts only when the touch lands
        // inside the enlarged click area.
        if (dragging || boundsView == null) return;

        if (clickArea.contains(event.getX(), event.getY())) {
            dragging = true;
            dragStartX = event.getRawX();
            dragStartY = event.getRawY();
            boundsView.setPressed(true);
        }
    }

    private void moveDrag(MotionEvent event) {
        if (!dragging || boundsView == null) return;

        // The rectangle follows the finger from its laid-out position, screenBounds, by the raw
        // offset since the drag began.
        boundsView.setTranslationX(screenBounds.left + event.getRawX() - dragStartX);
        boundsView.setTranslationY(screenBounds.top + event.getRawY() - dragStartY);
    }

    private void endDrag(MotionEvent event) {
        if (!dragging) return;

        dragging = false;
        boundsView.setTranslationX(screenBounds.left + event.getRawX() - dragStartX);
        boundsView.setTranslationY(screenBounds.top + event.getRawY() - dragStartY);
        boundsView.setPressed(false);

        if (listener != null) {
            // Rebuilt only after updateMatrix has cleared it.
            if (inverseMatrix == null) {
                inverseMatrix = new Matrix();
                mapMatrix.invert(inverseMatrix);
            }

            // Map the dropped centre of the bounds back to map coordinates
            float[] coordinates = { event.getRawX() + screenBounds.centerX() - dragStartX, event.getRawY() + screenBounds.centerY() - dragStartY };
            // View pixels become image pixels through the inverse matrix, then map units in
            // screenToMap; e.g. a centre at x 200 dropped 30 px right is converted from 230.
            inverseMatrix.mapPoints(coordinates);
            listener.onMapRefSelected(screenToMap(coordinates[0], coordinates[1]));
        }
    }

	private void updateBounds() {
		// Nothing to place until an area is set and a reference with bounds is selected.
		if (boundsView == null || mapState.getArea() == null || mapInfo == null) return;

        // mapBounds is recomputed only when the centre or the map reference changed; otherwise the
        // previous image-space rectangle is reused.
        if (mapState.isCenterDirty() || mapRefChanged) {
            mapRefChanged = false;
            DistanceInfo center = mapState.getArea().getCenter();
            // Half extents. The top edge uses center.y + height because mapYToScreen flips y, so
            // the larger map y gives the smaller image y.
            double width = mapState.getArea().getWidth() * 0.5;
            double height = mapState.getArea().getHeight() * 0.5;

            mapBounds.set(mapXToScreen(center.x - width), mapYToScreen(center.y + height), mapXToScreen(center.x + width), mapYToScreen(center.y - height));
        }

        // Recomputed on every call, so a refitted matrix alone moves and scales the rectangle.
        mapMatrix.mapRect(screenBounds, mapBounds);
        updateClickArea();

        // Only resizable areas change the rectangle's size; otherwise only its position moves.
        if (mapState.isResizable()) {
            ViewGroup.LayoutParams layoutParams = boundsView.getLayoutParams();
            layoutParams.width = (int)screenBounds.width();
            layoutParams.height =  (int)screenBounds.height();
            boundsView.setLayoutParams(layoutParams);
        }

        boundsView.setTranslationX(screenBounds.left);
        boundsView.setTranslationY(screenBounds.top);

		// Radians to degrees, e.g. PI/2 becomes 90.
		if (mapState.isRotated()) boundsView.setRotation((float)(mapState.getArea().getRotation() * (180 / Math.PI)));
	}

    // Enlarges the touch area when the bounds are smaller than the minimum touch size
    private void updateClickArea() {
        clickArea.set(screenBounds);

        // A negative delta makes inset grow the rectangle on each side by that amount; a 20 px
        // width with a 48 px minimum gains 28 px per side, reaching 76.
        float deltaX = (clickArea.width() < minTouchSize) ? clickArea.width() - minTouchSize : 0;
        float deltaY = (clickArea.height() < minTouchSize) ? clickArea.height() - minTouchSize : 0;
        clickArea.inset(deltaX, deltaY);
    }

	private void updateMatrix(int width, int height) {
		// Skipped until a layout pass gives a size.
		if (width <= 0 || height <= 0 || mapImage == null) return;

        inverseMatrix = null;
		mapMatrix.reset();
		// CENTER scales the whole image to fit inside the view, keeps its aspect ratio and centres
		// it; a 1000x500 image in a 500x500 view scales by 0.5 and shifts 125 px down.
		mapMatrix.setRectToRect(new RectF(0, 0, mapWidth, mapHeight), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        mapImage.setImageMatrix(mapMatrix);

		updateBounds();
        updatePoiPositions();
	}

    private void updatePoiPositions() {
        // Relies on poiViews being built from pois in the same order and count. Without a map
        // reference there is no image to place them on.
        if (poiViews.size() > 0 && mapInfo != null) {
            ImageView imageView;
            Poi poi;
            float[] coordinates = new float[] { 0, 0 };
            for (int pos = 0; pos < poiViews.size(); pos++) {
                poi = pois.get(pos);
                imageView = poiViews.get(pos);

                coordinates[0] = mapXToScreen(poi.getPosition().x);
                coordinates[1] = mapYToScreen(poi.getPosition().y);
                mapMatrix.mapPoints(coordinates);

                // Each icon's translation is its point in view pixels; the negative half-size
                // margins set in setPOIS centre the icon on it.
                imageView.setTranslationX((int)coordinates[0]);
                imageView.setTranslationY((int)coordinates[1]);
            }
        }
    }

	public OnMapRefListener getListener() {
		return listener;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass refits the matrix, which moves the rectangle and the icons to the new
        // size.
        updateMatrix(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index; pointer-down, cancel and other actions fall through
        // unhandled.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                break;

            case MotionEvent.ACTION_MOVE:
                moveDrag(event);
                break;

            case MotionEvent.ACTION_UP:
                endDrag(event);
                break;
        }

        // Consuming every event keeps the move and up events of a gesture coming to this view.
        return true;
    }

    public void setDrawableArea(DrawableArea area) {
        this.mapState.setArea(area);

		// Only a changed centre or rotation triggers an immediate update here.
		if (mapState.isCenterDirty() || mapState.isRotated()) updateBounds();
    }

	public void setListener(OnMapRefListener listener) {
		this.listener = listener;
	}

    public void setPOIS(List<Poi> pois) {
        this.pois = pois;

        if (poisLayout != null) {
            // Old icons are discarded and rebuilt so poiViews matches pois in order and count.
            poiViews.clear();
            poisLayout.removeAllViews();

            if (this.pois != null) {
                poiViews.ensureCapacity(this.pois.size());
                Context context = getContext();

                ImageView imageView;
                RelativeLayout.LayoutParams params;
                for (Poi poi : this.pois) {
                    imageView = new ImageView(context);
                    Drawable icon = poi.getIconDrawable(1);
                    imageView.setImageDrawable(icon);

                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    if (icon != null) {
                        // Shifts the icon left and up by half its size, e.g. 16 px for a 32 px
                        // icon.
                        params.leftMargin = -icon.getIntrinsicWidth() / 2;
                        params.topMargin = -icon.getIntrinsicHeight() / 2;
                    }

                    poisLayout.addView(imageView, params);
                    poiViews.add(imageView);
                }
            }

            updatePoiPositions();
        }
    }

	public void setSelectedMapRef(RouteArea mapRef) {
		// Same object: nothing to reload.
		if (mapRef == this.selectedMapRef) return;

		this.selectedMapRef = mapRef;
        mapRefChanged = true;

        BitmapDrawable drawable = null;
        if (mapRef != null) drawable = mapRef.getMapDrawable();

		if (mapImage != null) mapImage.setImageDrawable(drawable);

		if (drawable != null) {
            mapWidth = drawable.getIntrinsicWidth();
            mapHeight = drawable.getIntrinsicHeight();

            this.mapInfo = this.selectedMapRef.getBounds();
            if (this.mapInfo != null) {
                // Image pixels per map unit; a 2000 px wide image over bounds 500 wide gives
                // scaleX 4.
                scaleX = mapWidth / this.mapInfo.width();
                scaleY = mapHeight / this.mapInfo.height();
            }
        }

        // INVISIBLE rather than GONE, so the rectangle keeps its layout while no map is selected.
        boundsView.setVisibility(this.selectedMapRef != null ? VISIBLE : INVISIBLE);
        // Refits at the current size; before the first layout the size is 0 and onMeasure does it
        // later.
        updateMatrix(getWidth(), getHeight());
	}
}
