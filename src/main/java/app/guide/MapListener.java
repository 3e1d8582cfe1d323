/*
 * Callback contract for map events: camera start and end, layer and route-area changes, marker
 * taps, and the down, move and up steps of a touch. Each callback names the GuideMap that raised
 * it.
 */
package app.guide;

import app.bitmap.ParamMap;
import app.texture.GLTextureCache;
import app.marker.MapOverlay;
import app.tiles.TrailLayer;

public interface MapListener {
	void onCameraEnd(GuideMap m);

	void onCameraStart(GuideMap m);

	void onLayerChange(GuideMap from, GLTextureCache guiar2);

	void onMarkerTapped(GuideMap from, ParamMap marker);

	void onRouteAreaChange(GuideMap from, RouteArea area);

	void onTouchDown(GuideMap from, MapOverlay down);

	void onTouchMove(GuideMap from, TrailLayer cursor);

	void onTouchUp(GuideMap from, MapOverlay up);
}
