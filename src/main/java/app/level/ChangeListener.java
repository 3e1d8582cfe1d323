package app.level;

/**
 * The class {@link ChangeListener} is a {@link LoadListener} that ignores retain events.
 */
public abstract class ChangeListener implements LoadListener {

    /**
     * Ignores the retain event
     * @param res                   the resource
     * @param mask                  level mask
     */
    public void onRetain(Object res, int mask) {
    }
}
