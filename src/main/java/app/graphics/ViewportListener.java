/*
 * Base class for viewport subscribers with empty callbacks to override; flags, set by
 * ViewportController, selects whether a listener receives pan events, zoom events or both.
 */
package app.graphics;

import app.geo.GeoPoint;

public abstract class ViewportListener {

	public static final int FLAG_PAN = 0x1;
	public static final int FLAG_ZOOM = 0x2;
	
	protected int flags;

	public void onActiveChanged(ViewportController sender, boolean rotate, boolean scale) { }
	public void onRotate(ViewportController sender, float heading) { }
	public void onViewChanged(ViewportController sender, GeoPoint focus, float zoom) { }
	public void onTilt(ViewportController sender, float tilt) { }
	public void onSettled(ViewportController sender) { }
}
