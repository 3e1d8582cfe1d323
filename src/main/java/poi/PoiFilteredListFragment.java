/*
 * A POI list fragment built from an adapter and a list of groups given to newInstance, which
 * stores them before the view exists. onCreateView inflates the filtered list layout and binds it
 * with the navigation entry found under the same key string that getItemKey returns.
 */
package poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.guide.PoiGroup;
import app.imageviewer.MainActivity;
import app.poi.view.PoiListFragment;

import com.meldetec.rutando.archiSevilla.R;

import java.util.List;

public class PoiFilteredListFragment extends PoiListFragment {
	
	public static PoiFilteredListFragment newInstance(PoiFilteredAdapter adapter, List<PoiGroup> poiGroups) {
		PoiFilteredListFragment fragment = new PoiFilteredListFragment();
		fragment.setPoiAdapter(adapter, poiGroups);
		return fragment;
	}
	
	@Override
	protected String getItemKey() {
		return "FilteredPOIListFragment";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.fragment_filtered_poilist, container, false);
		// The lookup key must stay equal to the one getItemKey returns, or the entry lookup will
		// use a different key.
		MainActivity.NavEntry icon = listener.findEntry("FilteredPOIListFragment");
		return bindViews(rv, icon);
	}
	
}
