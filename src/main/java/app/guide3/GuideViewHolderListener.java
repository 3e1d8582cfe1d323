/*
 * Events a guide row holder reports to its adapter: deselection, a click with an action, and a
 * check change.
 */
package app.guide3;

import app.ui.items.DownloadSwipeViewHolder;

public interface GuideViewHolderListener {

    void onPreviousDeselected(DownloadSwipeViewHolder holder);

    void onItemClicked(DownloadSwipeViewHolder holder, int action);

    void onItemChecked(DownloadSwipeViewHolder holder, boolean checked);

}
