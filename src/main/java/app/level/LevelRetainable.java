package app.level;

import app.database.CursorReader;
import app.database.JgDatabase;

/**
 * Represents an object that retains some resource at an given level mask.
 */
public interface LevelRetainable {

    /**
     * Returns the number of levels supported by this object
     * @return int            number of levels
     */
    int getLevelCount();

    /**
     * Returns the level mask of this object
     * @return int            level mask
     */
    int getLevelMask();

    /**
     * Retains this object at the given level
     * @param level           level mask
     * @param ll              object that processes the result of the operation
     * @see #releaseWith(int,LoadListener)
     */
    void retainWith(int level, LoadListener ll);

    /**
     * Releases this object at the given level
     * @param level             level mask
     * @param ll                object that processes the result of the operation
     * @see #retainWith(int,LoadListener)
     */
    void releaseWith(int level, LoadListener ll);

    /**
     * Run action on this item
     * @param db                database where this item belongs
     * @param mask              level mask
     */
    void applyAction(JgDatabase db, int mask);

    /**
     * Do action for this item
     * @param info              info retrieved from database
     * @param mask              level mask
     */
    void applyListener(CursorReader info, int mask);
}
