/*
 * Lists package loaders followed by one extra divider row, and keeps at most one selected package.
 * Clicking a package row calls select, which refreshes the old and new rows so onBindViewHolder
 * redraws their selected state, then reports the selection to an optional PackageClickListener.
 * findPositionById maps an id to a position, which a caller can pass to select. Package holders
 * are tracked for releaseHolders; the divider holder is not.
 */
package app.guide3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.archiSevilla.R;

import app.imageviewer.PackageClickListener;
import app.ui.items.TitleViewHolder;
import data.content.ItemContentLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;

class PackageAdapter extends RecyclerView.Adapter<TitleViewHolder> {

    private PackageClickListener packageListener;

    private static final int PACKAGE_ITEM_VIEW_TYPE = 0;
    private static final int DIVIDER_VIEW_TYPE = 1;

    // data
    private ArrayList<ItemContentLoader> packages;

    /**
     * Position of the selected package, or -1 when none is selected.
     */
    private int selectedItem;
    private ArrayDeque<TitleViewHolder> holders;

    /**
     * Keeps the given list itself rather than a copy; null becomes an empty list.
     */
    PackageAdapter(ArrayList<ItemContentLoader> items) {

            // Constructor
        packages = (items != null) ? items : new ArrayList<ItemContentLoader>(0);
        selectedItem = -1;

        holders = new ArrayDeque<>();

    }

    private void refreshItem(int position) {

        // Skips -1 and the divider position, so neither triggers a row refresh.
        if ((position >= 0) && (position < packages.size())) {

            notifyItemChanged(position);

        }

    }

    private void recycleHolders() {

        for (TitleViewHolder holder: holders) {

            holder.unbind();

        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            select((Integer)v.getTag());

        }
    };

    void select(int newSelected) {

        // Selecting the row that is already selected skips the refreshes but still reports the
        // click below.
        if (selectedItem != newSelected) {

            refreshItem(selectedItem);
            selectedItem = newSelected;
            // For example, moving the selection from 1 to 3 refreshes rows 1 and 3. Both rebinds
            // read the new selectedItem, so row 1 is drawn unselected and row 3 selected.
            refreshItem(selectedItem);

        }

        // Nothing is reported while the selection is -1.
        if ((packageListener != null) && (selectedItem >= 0)) {

            packageListener.onItemClick(PackageAdapter.this, packages.get(selectedItem), selectedItem);

        }

    }

    @Override
    public int getItemCount() {
        // The extra one is the trailing divider row.
        return packages.size() + 1;
    }

    @Override
    public long getItemId(int position) {

        // The divider row gets id 0.
        return (position < packages.size()) ? packages.get(position).getItem() : 0;

    }

    @Override
    public int getItemViewType(int position) {

        return (position < packages.size()) ? PACKAGE_ITEM_VIEW_TYPE: DIVIDER_VIEW_TYPE;

    }

    void releaseHolders() {

        recycleHolders();

        holders.clear();

    }

    public int findPositionById(int id) {

        // Linear scan that returns the first package whose id matches, or -1 if none does.
        for (int i = 0; i < packages.size(); i++) {

            if (packages.get(i).getItem() == id) {

                return i;

            }

        }

        return -1;

    }

    @Override
    public void onBindViewHolder(TitleViewHolder packageHolder, int position) {
        // The divider position gets no binding.
        if (position < packages.size()) {

            packageHolder.itemView.setTag(position);
            packageHolder.bindItem(packages.get(position));
            packageHolder.setSelectedState(selectedItem == position);

        }

    }  // onBindViewHolder

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TitleViewHolder packageViewHolder;

        switch (viewType) {
            case PACKAGE_ITEM_VIEW_TYPE:
                packageViewHolder = new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_package_item_view, parent, false));

                // Only package holders are tracked and made clickable.
                holders.add(packageViewHolder);

                packageViewHolder.itemView.setOnClickListener(clickListener);

                break;

            default:
                // Create divider
                Context context = parent.getContext();
                View view = new View(parent.getContext());

                // The divider width is the parent width minus the package view width and the
                // padding, rounded; getDimension gives pixels. For example, a 1080 px parent with
                // dimensions of 300 and 36 gives 744 px, and the height is 1 px.
                int width = Math.round(parent.getWidth() - context.getResources().getDimension(R.dimen.view_02_package_view_width) - context.getResources().getDimension(R.dimen.view_padding_12));
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, 1);

                view.setLayoutParams(rParams);

                packageViewHolder = new TitleViewHolder(view);
                break;
        }

        return packageViewHolder;
    }  // onCreateViewHolder

    public void setListener(PackageClickListener listener) {

        packageListener = listener;

    }

} // class PackageAdapter
