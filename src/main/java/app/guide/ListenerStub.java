/*
 * Gives each listed MapListener callback an empty body, so a subclass overrides only the events it
 * handles and ignores marker taps, touches, camera and layer or route area changes.
 */
package app.guide;

import app.bitmap.ParamMap;
import app.texture.GLTextureCache;
import app.marker.MapOverlay;
import app.tiles.TrailLayer;

public abstract class ListenerStub implements MapListener
{
	@Override
	public void onMarkerTapped(GuideMap map, ParamMap marker) {}

	@Override
	public void onTouchUp(GuideMap map, MapOverlay event) {}

	@Override
	public void onCameraStart(GuideMap map) {}

	@Override
	public void onCameraEnd(GuideMap map) {}

	@Override
	public void onTouchMove(GuideMap map, TrailLayer marker) {}

	@Override
	public void onLayerChange(GuideMap map, GLTextureCache region) {}

	@Override
	public void onRouteAreaChange(GuideMap map, RouteArea areas) {}
}
