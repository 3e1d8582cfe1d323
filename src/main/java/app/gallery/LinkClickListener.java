package app.gallery;

import app.route.PositionedDeepLink;

/**
 * Listener for a click on the link card of the intro screen.
 */
public interface LinkClickListener {

    /**
     * Called with the link whose card was clicked.
     */
    void onLinkClicked(PositionedDeepLink link);
}
