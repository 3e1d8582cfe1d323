/*
 * Builds the guide's map screen and keeps it in step with the guide's load. onCreateView gets the
 * guide from the listener, applies its zoom limits, clip areas, origin and base tile layer, then
 * registers guideListener and starts the load. The guideListener callbacks add the POI, trail and
 * carto layers, show or hide the reference-map button, and collect the list groups. A pending POI
 * id can come from the entry's "poi" param or from restoreArgs. selectPendingPoi runs from both
 * those paths and from the POI-layer callback, and acts only once both the id and the POI layer
 * are present. onDestroyView clears the view fields, resets poisShown and gives the guide back
 * through releaseGuide.
 */
package app.guide4;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.geo.GeoPoint;
import app.geometry.DistanceInfo;
import app.guide.GuideMap;
import app.guide.ListenerStub;
import app.guide.Poi;
import app.guide.PoiGroup;
import app.guide.RouteArea;
import app.imageviewer.MainActivity;
import app.map.SqliteTileSource;
import app.maparea.DrawableArea;
import app.maparea.MapEvent;
import app.maparea.MapListener;
import app.marker.MapMarker;
import app.marker.MapOverlay;
import app.marker.SelectableItem;
import app.marker.ZoomRange;
import app.poi.view.PoiInfoView;
import app.poi.view.PoiListAdapter;
import app.poi.view.PoiListFragment;
import app.tiles.MapLayer;
import app.tiles.TrailLayer;
import app.ui.BaseFragment;
import app.zendano.ViveAdapter;
import app.zendano.ZendaNoFragment;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKView_04.MapRef.MapRefFragment;
import com.meldetec.rutando.jg.JGView_04.ScaleView;

import java.util.ArrayList;
import java.util.List;

import poi.PoiFilteredAdapter;
import poi.PoiFilteredListFragment;

/**
 * The guide's map screen (entry type 5): the guide's layers on a JGMapView, the marker of the
 * selected POI, and the buttons that open the POI lists and the reference map. A POI picked in a
 * list comes back through restoreArgs and is selected and centred.
 */
public class GuideFragment extends BaseFragment {

    /**
     * Obtained in onCreateView and released in onDestroyView. It is null before that, afterwards,
     * or when the entry or map view was missing, and buttonClick checks for that.
     */
    private GuideMap guideMap;
    private JGMapView mapView;
    private ScaleView scaleView;
    private View mapRefButton;
    private RouteArea mapRef;
    // Category combos the POI lists offer, named by the guide's "combos" metadata
    private List<PoiGroup> groups;
    // POI to select once the POI layer is on the map (from a showpoi link or a list)
    private String pendingPoiId;
    /**
     * Set once the POI layer is on the current map view. onDestroyView resets it, so a new view
     * waits for its own POI layer before selecting.
     */
    private boolean poisShown;

    public static BaseFragment createFragment() {
        return new GuideFragment();
    }

    @Override
    protected String getItemKey() {
        return "GuideFragment";
    }

    /** Stages of the guide's load; each hands over a layer (the callback names are GuideMap's). */
    private final app.guide.MapListener guideListener = new ListenerStub() {
        @Override
        public void onTouchDown(GuideMap map, MapOverlay poiLayer) {
            // Load callbacks can arrive after onDestroyView has cleared mapView, so each one
            // checks it first.
            if (mapView != null && poiLayer != null) {
                mapView.addOverlay(poiLayer);
                // Set before selectPendingPoi, which returns early while it is false.
                poisShown = true;
                selectPendingPoi();
            }
        }

        @Override
        public void onTouchMove(GuideMap map, TrailLayer trailLayer) {
            // The trail layer goes in layer slot 1; the base tile layer added in onCreateView
            // takes slot 0.
            if (mapView != null && trailLayer != null)
                mapView.addLayer(trailLayer, 1);
        }

        @Override
        public void onTouchUp(GuideMap map, MapOverlay cartoLayer) {
            if (mapView != null && cartoLayer != null)
                mapView.addOverlay(cartoLayer);
        }

        @Override
        public void onRouteAreaChange(GuideMap map, RouteArea area) {
            // Kept for the reference-map fragment that btnMapRef opens; the button is hidden while
            // the guide reports no area.
            mapRef = area;
            ViewUtils.setVisibility(mapRefButton, area != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onMarkerTapped(GuideMap map, ParamMap metadata) {
            // Replaced on each call, so combos from an earlier call do not pile up. Each id is
            // trimmed before lookup, so "1, 2" looks up "1" and "2", and ids that getCombo cannot
            // find are skipped.
            groups = new ArrayList<>();
            String ids = metadata != null ? metadata.getString("combos") : null;
            if (ids != null) {
                for (String id : TextManager.parseStringList(ids, ",")) {
                    PoiGroup group = map.getCombo(id.trim());
                    if (group != null)
                        groups.add(group);
                }
            }
        }
    };

    /** The map view's events: a tapped POI gets its marker, and moves update the scale bar. */
    private final MapListener mapListener = new MapListener() {
        @Override
        public MapMarker onSelect(JGMapView view, SelectableItem item) {
            // Only a ZoomRange whose owner is a Poi gets a marker; returning null leaves other
            // items without one.
            Object owner = item instanceof ZoomRange ? ((ZoomRange) item).getOwner() : null;
            if (!(owner instanceof Poi))
                return null;
            final Poi poi = (Poi) owner;
            PoiInfoView marker = new PoiInfoView(view.getContext());
            marker.setItem(poi);
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPoi(poi);
                }
            });
            return marker;
        }

        @Override
        public void onDeselect(JGMapView view, SelectableItem item) {
        }

        @Override
        public int getDelay(JGMapView view, SelectableItem item) {
            return 1;
        }

        @Override
        public void onMapEvent(JGMapView view, MapEvent event) {
            DrawableArea area = event.getArea();
            if (scaleView != null)
                scaleView.setScale((float) (area.getResolution() * Math.cos(Math.toRadians(area.getCenter().toGeoPoint().y)) / view.getContentScale()));
            // A reference-map fragment that is open follows the visible area on every map event,
            // found by the tag showList gave it.
            BaseFragment mapRefFragment = listener != null ? listener.getFragmentByTag("MapRefFragment") : null;
            if (mapRefFragment instanceof MapRefFragment)
                ((MapRefFragment) mapRefFragment).setDrawableArea(area);
        }

        @Override
        public void onLongPress(GeoPoint point) {
        }
    };

    private final View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons do nothing until both a listener and a loaded guide exist.
            if (listener == null || guideMap == null)
                return;
            Context context = v.getContext();
            // Read here for every button but used only by btnLocation.
            int mode = loadData().getLocationMode();
            int id = v.getId();
            if (id == R.id.btnPoiList) {
                // Each list button passes the POIs of a different filter and the groups collected
                // from the combos metadata; the tag names the pushed fragment.
                showList(PoiListFragment.newInstance(new PoiListAdapter(guideMap.getPois(new Poi.PoiFilter(true)), 0, context), groups), "POIListFragment");
            } else if (id == R.id.btnFilteredList) {
                showList(PoiFilteredListFragment.newInstance(new PoiFilteredAdapter(guideMap.getPois(new Poi.CategoryFilter(true)), 1, context), groups), "FilteredPOIListFragment");
            } else if (id == R.id.btnViveList) {
                showList(ZendaNoFragment.newInstance(new ViveAdapter(guideMap.getPois(new Poi.TypeFilter(true)), 2, context), groups), "ZendaNoFragment");
            } else if (id == R.id.btnMapRef) {
                // The reference map opens on the current area with the highlighted POIs. Picking a
                // place animates the main map there, unless its view is gone by then.
                MapRefFragment fragment = MapRefFragment.newInstance();
                fragment.setSelectedMapRef(mapRef);
                fragment.setPOIS(guideMap.getPois(new Poi.HighlightFilter(true)));
                fragment.setDrawableArea(mapView.getDrawableArea());
                fragment.setListener(new MapRefFragment.OnMapRefSelectedListener() {
                    @Override
                    public void onMapRefSelected(DistanceInfo distance) {
                        if (mapView != null)
                            mapView.animateToCenter(distance, 1);
                    }
                });
                // onMapEvent looks up this tag to keep an open reference map in step.
                showList(fragment, "MapRefFragment");
            } else if (id == R.id.btnLocation) {
                // Location on (1, the device's GPS) or off; with the GPS switched off the user is
                // offered the location settings.
                mode = mode == 0 ? 1 : 0;
                // Any non-zero mode toggles to 0, not only 1; the button's selected state then
                // mirrors the new mode.
                listener.setLocationMode(mode, true);
                v.setSelected(mode != 0);
                LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The dialog is offered only when turning location on while the GPS provider is
                // disabled.
                if (mode == 1 && locations != null && !locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    TextManager.getInstance().showYesNoDialog("view_04_alert_gps_disabled", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.openLocationSettings(1);
                        }
                    }, null, getActivity());
                }
            }
        }
    };

    private void showList(BaseFragment fragment, String tag) {
        // Every list and the reference map are pushed with the same slide-up and slide-down
        // animations.
        listener.pushFragment(fragment, tag, R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
    }

    /** Opens the card of a POI; a card that is a web address opens in the browser. */
    private void openPoi(Poi poi) {
        // A POI without a card does nothing. A card alpha of 255 opens the card as a URL. Any
        // other value is dispatched as an action with the entry's package and program names, and
        // nothing happens when there is no entry.
        if (listener == null || !poi.isShowCard())
            return;
        MainActivity.NavEntry entry = loadData();
        if (poi.getCardAlpha() == 255)
            listener.openUrl(poi.getCard());
        else if (entry != null)
            dispatchAction(poi.getCard(), poi.getCardAlpha(), entry, entry.getPackageName(), entry.getProgramName(), false);
    }

    /** Centres the map on the pending POI and shows its marker. */
    private void selectPendingPoi() {
        if (pendingPoiId == null || !poisShown || mapView == null)
            return;
        final Poi poi = guideMap.getPoi(pendingPoiId);
        // Cleared before the lookup, so an unknown id or a POI without a position is dropped
        // rather than retried.
        pendingPoiId = null;
        if (poi == null || poi.getPosition() == null)
            return;
        // Centred first, so the marker is in view and does not pan the map itself.
        mapView.setCenter(poi.getPosition());
        mapView.selectItem(poi.getZoomRange());
    }

    @Override
    public void restoreArgs(Bundle args, String packageId) {
        if (args == null)
            return;
        // The location mode from the arguments is applied before the POI is handled.
        if (listener != null && args.containsKey("gpsOptionId"))
            listener.setLocationMode(args.getInt("gpsOptionId"), false);
        if (args.getString("poiId") != null) {
            // If the POI layer is not on the map yet, selectPendingPoi returns and the id waits
            // for the POI-layer callback.
            pendingPoiId = args.getString("poiId");
            selectPendingPoi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        MainActivity.NavEntry entry = loadData();
        mapView = v.findViewById(R.id.mapView);
        scaleView = v.findViewById(R.id.scaleView);
        mapRefButton = v.findViewById(R.id.btnMapRef);
        // Stays hidden until onRouteAreaChange reports an area.
        ViewUtils.setVisibility(mapRefButton, View.GONE);
        for (int id : new int[] {R.id.btnPoiList, R.id.btnFilteredList, R.id.btnViveList, R.id.btnMapRef, R.id.btnLocation})
            ViewUtils.setClickListener(v.findViewById(id), buttonClick);
        // Without an entry or a map view, the layout is returned with no guide loaded; guideMap
        // stays null, so the buttons stay inert.
        if (entry == null || mapView == null)
            return v;
        ViewUtils.setSelected(v.findViewById(R.id.btnLocation), entry.getLocationMode() != 0);
        // A showpoi link names the POI to select once the POIs are loaded.
        pendingPoiId = entry.takeParam("poi", null);

        guideMap = listener.getGuide(entry.getGuideId(), entry.getGuideData());
        mapView.setZoomMin(guideMap.getMinZoom());
        mapView.setZoomMax(guideMap.getMaxZoom());
        mapView.setClipBounds(guideMap.getAreas());
        if (guideMap.getOrigin() != null)
            mapView.setTarget(guideMap.getOrigin(), guideMap.getOriginZoom());
        mapView.restoreView(2);
        mapView.setListener(mapListener);
        mapView.enableRender(true);
        // The base tile layer is added at slot 0, and only when the guide has a map database.
        if (guideMap.getMapDb() != null)
            mapView.addLayer(new MapLayer(new SqliteTileSource(guideMap.getMapDb()), null), 0);
        // Stages already loaded are replayed at once; the rest arrive as the load goes on.
        guideMap.addListener(guideListener);
        // Started after addListener, so the listener receives every stage the load reports.
        guideMap.startLoad();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.resume();
    }

    @Override
    public void onPause() {
        // The map is paused before super.onPause and resumed after super.onResume.
        if (mapView != null)
            mapView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null)
            mapView.setListener(null);
        mapView = null;
        scaleView = null;
        mapRefButton = null;
        poisShown = false;
        // The guide goes back to the listener that handed it out in onCreateView.
        if (guideMap != null && listener != null)
            listener.releaseGuide(guideMap);
        guideMap = null;
        super.onDestroyView();
    }
}
