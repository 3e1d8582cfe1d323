package app.ui;

/**
 * Abstract base class for listeners of {@link PoiCardListener} callbacks.
 */
public abstract class PoiCardListenerBase implements PoiCardListener {

}
