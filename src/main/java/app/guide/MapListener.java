package app.guide;

import app.bitmap.ParamMap;
import app.texture.GLTextureCache;
import app.tiles.GestureEvent;
import app.tiles.MapMarker;

/**
 * Callbacks from a GuideMap for camera movement, layer and area changes, marker taps and touch
 * events.
 */
public interface MapListener {
	void onCameraEnd(GuideMap m);

	void onCameraStart(GuideMap m);

	void onLayerChange(GuideMap from, GLTextureCache guiar2);

	void onMarkerTapped(GuideMap from, ParamMap marker);

	void onRouteAreaChange(GuideMap from, RouteArea area);

	void onTouchDown(GuideMap from, GestureEvent down);

	void onTouchMove(GuideMap from, MapMarker cursor);

	void onTouchUp(GuideMap from, GestureEvent up);
}
