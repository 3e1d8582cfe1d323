package app.guidelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.bitmap.TextManager;
import app.guide.GuideMap;
import app.guide.Poi;
import app.imageviewer.MainActivity;
import app.poi.view.PoiListAdapter;
import app.ui.BaseFragment;
import poi.PoiFilteredAdapter;

import com.meldetec.rutando.archiSevilla.R;

import java.util.List;

/**
 * The POIs of a guide as a list (entry type 6, opened by a showlist link). The link's "filter"
 * parameter names the POI icons to list, separated by ';'; an empty filter lists every POI that is
 * not hidden. Picking a POI opens its card.
 */
public class GuideListFragment extends BaseFragment {

	private GuideMap guideMap;
	private PoiFilteredAdapter adapter;
	private MainActivity.NavEntry entry;
	private String filter;

	private final PoiListAdapter.ItemSelectListener selectListener = new PoiListAdapter.ItemSelectListener() {
		@Override
		public void onPoiSelected(PoiListAdapter source, Poi poi) {
			// The card is opened the way a POI's card opens elsewhere, with its own card type.
			if (poi != null && entry != null && poi.isShowCard()) {
				dispatchAction(poi.getCard(), poi.getCardAlpha(), entry, entry.getPackageName(), entry.getProgramName(), false);
			}
		}
	};

	public static GuideListFragment newInstance() {
		return new GuideListFragment();
	}

	public GuideListFragment() {
	}

	@Override
	protected String getItemKey() {
		return "GuideListFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guide_list, container, false);
		entry = loadData();
		if (entry != null) {
			// The filter param is taken once; a recreated view keeps it from the saved state.
			filter = entry.takeParam("filter", filter != null ? filter : "");
			if (savedInstanceState != null) {
				filter = savedInstanceState.getString("filter", filter);
			}
			guideMap = listener.getGuide(entry.getGuideId(), entry.getGuideData());
			Poi.PoiFilter poiFilter = TextManager.isEmpty(filter) ? new Poi.PoiFilter(true) : new Poi.NameFilter(true, filter);
			List<Poi> pois = guideMap.getPois(poiFilter);
			adapter = new PoiFilteredAdapter(pois, entry.getLocationMode(), getContext());
			adapter.setListener(selectListener);
			ListView listView = (ListView) view.findViewById(R.id.listView);
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filter", filter);
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			adapter.reset();
			adapter = null;
		}
		if (guideMap != null) {
			if (listener != null) {
				listener.releaseGuide(guideMap);
			}
			guideMap = null;
		}
		super.onDestroyView();
	}
}
