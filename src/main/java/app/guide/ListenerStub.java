package app.guide;

import app.bitmap.ParamMap;
import app.texture.GLTextureCache;
import app.tiles.GestureEvent;
import app.tiles.MapMarker;

public abstract class ListenerStub implements MapListener
{
	@Override
	public void onMarkerTapped(GuideMap map, ParamMap marker) {}

	@Override
	public void onTouchUp(GuideMap map, GestureEvent event) {}

	@Override
	public void onCameraStart(GuideMap map) {}

	@Override
	public void onCameraEnd(GuideMap map) {}

	@Override
	public void onTouchMove(GuideMap map, MapMarker marker) {}

	@Override
	public void onLayerChange(GuideMap map, GLTextureCache region) {}

	@Override
	public void onRouteAreaChange(GuideMap map, RouteArea areas) {}
}
