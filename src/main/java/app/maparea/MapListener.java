package app.maparea;

import app.geo.GeoPoint;
import app.marker.MapMarker;
import app.marker.SelectableItem;

import com.meldetec.library.extensions.map.JGMapView;

/**
 * What a map view tells its host: item selection, view changes and long presses.
 */
public interface MapListener {
    /**
     * An item was tapped; returns the marker view to show for it, or null to refuse the selection.
     */
    MapMarker onSelect(JGMapView view, SelectableItem item);

    void onDeselect(JGMapView view, SelectableItem item);

    /**
     * How the map moves to show a new marker: 0 reports only, 1 pans the marker into view.
     */
    int getDelay(JGMapView view, SelectableItem item);

    void onMapEvent(JGMapView view, MapEvent event);

    void onLongPress(GeoPoint point);
}
