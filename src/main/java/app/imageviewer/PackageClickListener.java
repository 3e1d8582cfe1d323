package app.imageviewer;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.items.TitleViewHolder;

/**
 * Listener for the selection of a package in the guide menu's package list.
 */
public interface PackageClickListener {

    /**
     * Called with the package adapter, the selected package and its position.
     */
    void onItemClick(RecyclerView.Adapter<TitleViewHolder> adapter, Object item, int position);
}
