/*
 * Extends the POI list adapter with its own view for each row type. POI rows show the item's
 * 1-based index and, only in near-me mode, the distance from the current location, and section
 * rows show their group. Newly created views are added to boundViews.
 */
package poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.guide.Poi;
import app.poi.view.PoiListAdapter;
import app.poi.view.SectionItemView;

import app.geo.GeoPoint;

import java.util.List;

public class PoiFilteredAdapter extends PoiListAdapter {

	public PoiFilteredAdapter(List<Poi> poiList, int filterMode, Context context) {
		super(poiList, filterMode, context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// view type 0: POI row, 1: section header
		switch (getItemViewType(position)) {
		case 0: {
			PoiFilteredItemView itemView = (PoiFilteredItemView) convertView;
			if (itemView==null) {
				itemView = new PoiFilteredItemView(context);
				itemView.setOnClickListener(clickListener);
				boundViews.add(itemView);
				
			}
			Poi line = ((PoiRow)getItem(position)).getPoi();
			itemView.bind(line, indexOfPoi(line));
			// Outside near-me mode a null location is passed, which makes the item view hide its
			// distance label.
			GeoPoint loc = nearMeMode ? location : null;
			itemView.updateDistance(loc, distanceFormat);
			return itemView;
		}
		case 1: {
			SectionItemView groupRow = (SectionItemView) convertView;
			if (groupRow==null) {
				groupRow = new SectionItemView(context);
				boundViews.add(groupRow);
			}
			groupRow.setItem( ((SectionRow)getItem(position)).getGroup() );
			return groupRow;
		}
		// Any other view type gets back the recycled view unchanged.
		default:
			return convertView;
		}
		
	}
}
