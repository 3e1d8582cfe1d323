/*
 * A list row view for a single Poi, showing its description, icon, 1-based index and an optional
 * distance. setItem resets cached state before it stores the new item, so the position used for
 * distance is taken again from each new item. updateDistance needs a location and a known item
 * position, and hides the label when either is missing.
 */
package poi;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.guide.Poi;
import app.poi.view.PoiListAdapter.PoiItemView;

import com.meldetec.rutando.archiSevilla.R;

import app.geo.GeoPoint;

public class PoiFilteredItemView extends RelativeLayout implements PoiItemView {
	Poi item;
	private TextView descriptionTitle;
	private TextView distanceLabel;
	private TextView indexLabel;
	private ImageView iconImage;
	/**
	 * Cached position of the current item, filled on the first updateDistance after setItem and
	 * cleared by reset.
	 */
	private GeoPoint distanceCalculator;
	
	
	public PoiFilteredItemView(Context context) {
		super(context);
		initViews(context);
	}
	
	@Override
	public void recycle() {
		// Clearing the item leaves the text views showing their old content, because setItem
		// updates them only for a non-null item.
		setItem(null);
	}
	
	protected void reset() {
		item = null;
		distanceCalculator = null;
	}
	
	public void initViews(Context context) {
		inflate(context, R.layout.jgview_04_poi_filtered_item_view, this);
		item = null;
		descriptionTitle = (TextView)findViewById(R.id.descripTitle);
		distanceLabel = (TextView)findViewById(R.id.distanceLabel);
		indexLabel = (TextView)findViewById(R.id.indexLabel);
		iconImage = (ImageView)findViewById(R.id.imgIcon);
	}
	
	public void updateDistance(GeoPoint loc, String format) {
		if (distanceLabel!=null) {
			if (distanceCalculator==null) {
				if (item!=null && item.getPosition()!=null) {
					distanceCalculator = item.getPosition().toGeoPoint();
				}
			}
			// Shows the label only when a location is given and the item has a position. For
			// example, a distance of 1500 is passed through formatDistanceAuto and then inserted
			// into the format string.
			if (loc!=null && distanceCalculator!=null) {
				float dst = (float) distanceCalculator.distanceTo(loc);
				String text = String.format(format, TextManager.getInstance().formatDistanceAuto(dst));
				distanceLabel.setText(text);
				distanceLabel.setVisibility(VISIBLE);
			} else {
				distanceLabel.setVisibility(GONE);
			}
		}
	}
	
	public void bind(Poi line, int itemIndex) {
		setItem(line);
		// Shows the zero-based index plus one, so index 0 is displayed as "1".
		ViewUtils.setText(indexLabel, String.valueOf(itemIndex+1));
	}

	@Override
	protected void finalize() throws Throwable {
		reset();
		super.finalize();
	}

	@Override
	public Poi getItem() {
		return item;
	}

	public void setItem(Poi item) {
		reset();
		this.item = item;
		if (item!=null) {
			ViewUtils.setText(descriptionTitle, item.getDescription());
			ViewUtils.setImage(iconImage, this.item.getIconDrawable(4));
		}
	}

}
