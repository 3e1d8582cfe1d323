package events;

import app.geometry.DistanceInfo;

import com.meldetec.library.extensions.arrows.ARItem;
import com.meldetec.library.extensions.arrows.JGARView;

import java.util.ArrayList;

/**
 * Listener of an AR view (JGARView) and its renderer. Every callback does nothing by default, so a
 * listener overrides only the ones it needs. Selection and item callbacks run on the main thread.
 */
public abstract class ViewListener {

    /**
     * The renderer has no pending textures or targets left: the view shows its panorama.
     */
    public void onLoaded(JGARView view) {
    }

    /**
     * The camera point was moved.
     */
    public void onLocationChanged(JGARView view, DistanceInfo position) {
    }

    /**
     * Horizontal and vertical orientation of the view, in radians.
     */
    public void onOrientationChanged(JGARView view, float horizontalOrientation, float verticalOrientation) {
    }

    /**
     * Field of view after a zoom, in radians on each screen axis.
     */
    public void onFrustumChanged(JGARView view, float fovX, float fovY) {
    }

    /**
     * Called for a tap on a selected item too, so a second tap on the same item can be told apart.
     */
    public void onSelectionChanged(JGARView view, ArrayList<ARItem> items) {
    }

    /**
     * The items in range of the camera, farthest first.
     */
    public void onItemsUpdated(JGARView view, ArrayList<ARItem> items) {
    }

    /**
     * Asked for each item under a tap; false keeps the item from being selected.
     */
    public boolean isSelectable(JGARView view, ARItem item) {
        // By default every item under a tap is selectable; override only to keep some items from
        // being selected.
        return true;
    }

    /**
     * The first items were found around the camera point.
     */
    public void onFetchChanged(JGARView view, boolean fetched) {
    }
}
