package app.ui;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import app.guide.Poi;

/**
 * Interface to be implemented by all these classes which are listener
 * for the {@link PoiMinicardView} views
 */
public interface PoiCardListener {
    /**
     * Called when the card itself is tapped.
     */
    void onCardClick(PoiMinicardView view);

    /**
     * Called with the action string chosen on the card.
     */
    void onCardAction(PoiMinicardView view, String action);

    /**
     * Called to show details for the given point of interest.
     */
    void onCardDetail(PoiMinicardView view, Poi poi);
}
