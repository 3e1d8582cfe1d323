package app.imageviewer;

import android.widget.Adapter;

/**
 * Listener for a click on an item of a list adapter (the links of the guide menu, the images of
 * a card).
 */
public interface LinkClickListener {

    /**
     * Called with the adapter, the clicked item and its position.
     */
    void onItemClick(Adapter adapter, Object item, int position);
}
