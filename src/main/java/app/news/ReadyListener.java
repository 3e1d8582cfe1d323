package app.news;

/**
 * Told when a news slide has what its link view shows: the record, and the button images when its
 * link carries the position flag.
 */
public interface ReadyListener {
    void onReady(BackgroundNews news);
}
