package app.level;

/**
 * Listener that can be attached to any item that needs being retained at some moment.
 */
public interface LoadListener {

    /**
     * Attach a item to this listener
     * @param i             item to be retained
     * @param l             level mask
     */
    void onRetain(Object i, int l);

    /**
     * Detach a item from this listener
     * @param i             item to be released
     * @param l             level mask
     */
    void onRelease(Object i, int l);
}
