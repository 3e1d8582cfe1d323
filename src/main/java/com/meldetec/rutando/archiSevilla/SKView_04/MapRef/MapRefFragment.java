/*
 * Hosts a MapRefView inside a fragment and feeds it the selected map reference, a drawable area
 * and points of interest. Values set before the view exists are kept in fields and pushed by
 * refreshMap once onCreateView binds the view. Selections made by dragging on the map are relayed
 * to the listener given to setListener. A hide button calls goBack on the inherited listener.
 */
package com.meldetec.rutando.archiSevilla.SKView_04.MapRef;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.bitmap.ViewUtils;
import app.geometry.DistanceInfo;
import app.guide.Poi;
import app.guide.RouteArea;
import app.maparea.DrawableArea;
import app.ui.BaseFragment;

import com.meldetec.rutando.archiSevilla.R;

import java.util.List;

public class MapRefFragment extends BaseFragment {

	public interface OnMapRefSelectedListener {
		void onMapRefSelected(DistanceInfo distance);
	}

	/**
	 * Kept apart from the inherited listener field, which the hide button uses for navigation.
	 */
	private OnMapRefSelectedListener listener2;

	View.OnClickListener hideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) listener.goBack();
		}
	};

	/**
	 * An area set before the view exists; cleared once delivered so it is applied only once.
	 */
	private DrawableArea pendingDrawableArea;
	private RouteArea selectedMapRef;
	private List<Poi> pois;

	private MapRefView mapView;

	/**
	 * Returns the view unchanged so onCreateView can hand it back directly; a null view binds
	 * nothing.
	 */
	private View bindViews(View view) {
		if (view != null) {
			mapView = view.findViewById(R.id.mapRefView);
			if (mapView != null) {
                mapView.setListener(new MapRefView.OnMapRefListener() {
                    @Override
                    public void onMapRefSelected(DistanceInfo distance) {
                        if (listener2 != null) listener2.onMapRefSelected(distance);
                    }});
			}

			ViewUtils.setClickListener(view.findViewById(R.id.btnHideMapRef), hideClickListener);

			// Pushes anything set before inflation into the new view.
			refreshMap();
		}

		return view;
	}

	public static MapRefFragment newInstance() {
		return new MapRefFragment();
	}

	private void refreshMap() {
		if (mapView != null) {
			// The map reference goes first: the view needs its bounds before it can place the area
			// or the POIs, and both return early without them.
			mapView.setSelectedMapRef(selectedMapRef);

			if (pendingDrawableArea != null) {
				mapView.setDrawableArea(pendingDrawableArea);
				pendingDrawableArea = null;
			}

			mapView.setPOIS(pois);
		}
	}

	@Override
	protected String getItemKey() {
		return "MapRefFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return bindViews(inflater.inflate(R.layout.fragment_map_ref, container, false));
    }

	public void setDrawableArea(DrawableArea area) {
		if (mapView != null) {
			mapView.setDrawableArea(area);
		} else {
			pendingDrawableArea = area;
		}
	}

	public void setListener(OnMapRefSelectedListener listener) {
		listener2 = listener;
	}

	public void setSelectedMapRef(RouteArea mapInfo) {
		// Compared by identity, so passing the same object again skips the refresh.
		if (selectedMapRef != mapInfo) {
			selectedMapRef = mapInfo;
			refreshMap();
		}
	}

	public void setPOIS(List<Poi> pois) {
		// Stored even without a view so refreshMap can apply it later.
		this.pois = pois;
		if (mapView != null) mapView.setPOIS(this.pois);
	}
}
