package ui.adapters;

/**
 * Callbacks of {@link com.meldetec.library.extensions.gallery.JGGalleryView}: the scroll offset
 * while sliding, the item that became current, and the slideshow status.
 */
public interface GalleryListener {

    /**
     * Called while sliding with the offset in item widths (negative towards the previous item)
     * and the items of the previous, current and next slots.
     */
    void onScroll(float offset, Object previous, Object current, Object next);

    /**
     * Called when the item at the given position became the current one.
     */
    void onItemSelected(int position, Object item);

    /**
     * Called when the slideshow status changes: 0 stopped, 1 started but paused, 2 running.
     */
    void onStatusChanged(int status);
}
