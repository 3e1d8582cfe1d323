package app.level;

/**
 * Represents an object owner of resources.
 */
public interface ResourceOwner {

    /**
     * Called after a load task is completed
     * @param t         finished task
     */
    void onTaskFinished(LoadTask t);
}
