/*
 * Shows one RecyclerView list in which the first guideCount positions are route items and every
 * later position is a link loader, so a link's index is its position minus guideCount. Each holder
 * created is kept in a deque so releaseHolders can unbind them all at once. Guide holders report
 * swipe, click and check events through holderListener, which tracks a single selectedPosition,
 * while link rows report clicks through linkClickListener. Both forward to an optional
 * GuideAdapterListener. setData replaces both lists, clears the selection to -1 and refreshes the
 * whole list.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.archiSevilla.R;

import app.guide.RouteItem;
import app.server.ServerManager;
import app.ui.items.DownloadSwipeViewHolder;
import app.ui.items.ImageTitleViewHolder;
import app.util2.BaseItemViewHolder;
import data.content.LinkContentLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing guide items first, followed by link items.
 */
public class GuideAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    /**
     * getItemViewType returns one of these. Guide rows use 0 or 1 depending on their preview type,
     * and every position after the guides uses 2.
     */
    private static final int VIEW_TYPE_GUIDE = 0;
    private static final int VIEW_TYPE_GUIDE_MAIN = 1;
    private static final int VIEW_TYPE_LINK = 2;

    // listener
    private GuideAdapterListener listener;

    // data
    private ArrayList<RouteItem> guideItems;
    /**
     * This is the size of guideItems, cached in setData. It is the boundary between guide
     * positions and link positions.
     */
    private int guideCount;
    /**
     * Each guide holder receives this value when it is created, so a later setData only affects
     * holders created after it.
     */
    private ServerManager guideCallback;
    private ArrayList<LinkContentLoader> linkItems;

    /**
     * Adapter position of the guide row whose swipe is open, or -1 when no row is open.
     */
    private int selectedPosition;
    /**
     * Holds every holder made in onCreateViewHolder. Holders are removed only when releaseHolders
     * clears the deque.
     */
    private ArrayDeque<BaseItemViewHolder> holders;

    // Constructor
    public GuideAdapter(ArrayList<RouteItem> guideData, List<LinkContentLoader> imagefoldersData, ServerManager callback) {

        setData(guideData, imagefoldersData, callback);
        holders = new ArrayDeque<>();

    }  // Constructor

    /**
     * Unbinds each tracked holder but leaves it in the deque.
     */
    private void recycleHolders() {

        for (BaseItemViewHolder holder: holders) {

            holder.unbind();

        }

    }

    /**
     * After this, holders that RecyclerView still reuses are rebound but no longer tracked,
     * because holders are added only on creation.
     */
    void releaseHolders() {

        recycleHolders();

        holders.clear();

    }

    private GuideViewHolderListener holderListener = new GuideViewHolderListener() {
        @Override
        public void onPreviousDeselected(DownloadSwipeViewHolder holder) {

            // The tag holds the adapter position set in onBindViewHolder.
            int newSelectedPosition = (Integer)holder.itemView.getTag();

            // A deselection is reported only when a different row was open. For example, with row
            // 3 open and row 5 swiped, the listener gets (3, false) and the selection stays -1
            // until onItemChecked sets it to 5.
            if ((newSelectedPosition != selectedPosition) && (selectedPosition >= 0)) {

                if (listener != null) {

                    listener.onSelectionChanged(GuideAdapter.this, selectedPosition, false);

                }

                selectedPosition = -1;

            }

        }

        @Override
        public void onItemClicked(DownloadSwipeViewHolder holder, int action) {

            if (listener != null) {

                // The tag position indexes guideItems directly because guide rows occupy the
                // leading positions.
                listener.onGuideClicked(GuideAdapter.this, guideItems.get((Integer)holder.itemView.getTag()), action);

            }

        }

        @Override
        public void onItemChecked(DownloadSwipeViewHolder holder, boolean checked) {

            int newSelectedPosition = (int)holder.itemView.getTag();

            // Unchecking any row clears the selection, whichever row was selected.
            selectedPosition = checked ? newSelectedPosition : -1;

        }
    };

    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (listener != null) {

                int position = (Integer) v.getTag();

                // Link rows follow the guides, so with 4 guides, position 6 maps to linkItems
                // index 2. The full adapter position is passed as well.
                listener.onLinkClicked(GuideAdapter.this, linkItems.get(position - guideCount),
                        position);

            }

        }
    };

    @Override
    public void onBindViewHolder(BaseItemViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_GUIDE:
            case VIEW_TYPE_GUIDE_MAIN:
                DownloadSwipeViewHolder guideHolder = (DownloadSwipeViewHolder) viewHolder;

                // The position is re-tagged on every bind because a recycled holder may now show a
                // different row.
                guideHolder.itemView.setTag(position);
                guideHolder.bindItem(guideItems.get(position));
                // Restores the open state only for the selected row, so a recycled view does not
                // keep another row's swipe state.
                guideHolder.setSwipeOpen(selectedPosition == position, false);


                break;

            case VIEW_TYPE_LINK:
                ImageTitleViewHolder linkHolder = (ImageTitleViewHolder) viewHolder;

                linkHolder.itemView.setTag(position);
                linkHolder.bind(linkItems.get(position - guideCount));


                break;

            default:

                break;
        }
    }  // onBindViewHolder

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_GUIDE:
                // Both guide layouts use the same holder class, callback and swipe listener; only
                // the inflated layout differs.
                viewHolder = new DownloadSwipeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_item_view, parent, false), guideCallback);
                ((DownloadSwipeViewHolder)viewHolder).setSwipeListener(holderListener);

                break;

            case VIEW_TYPE_GUIDE_MAIN:
                viewHolder = new DownloadSwipeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_main_item_view, parent, false), guideCallback);
                ((DownloadSwipeViewHolder)viewHolder).setSwipeListener(holderListener);
                break;

            default:
                // Every view type other than the two guide types becomes a link row.
                viewHolder = new ImageTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_link_list_item_view, parent, false));
                viewHolder.itemView.setOnClickListener(linkClickListener);

                break;
        }

        holders.add(viewHolder);

        return viewHolder;
    } // onCreateViewHolder

    void setData(ArrayList<RouteItem> guideData, List<LinkContentLoader> imagefoldersData, ServerManager callback) {

        guideCallback = callback;
        // Both lists are copied, so later changes to the caller's lists do not reach the adapter;
        // null becomes an empty list.
        guideItems = (guideData != null) ? new ArrayList<>(guideData) : new ArrayList<RouteItem>(0);
        guideCount = guideItems.size();

        linkItems = (imagefoldersData != null) ? new ArrayList<>(imagefoldersData) : new ArrayList<LinkContentLoader>(0);

        // Positions may no longer match the new data, so the old selection is dropped.
        selectedPosition = -1;

        notifyDataSetChanged();

    } // setData

    public void setListener(GuideAdapterListener listener) {

        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return guideCount + linkItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        // For a position below guideCount, a preview type of 2 gives VIEW_TYPE_GUIDE_MAIN and any
        // other value gives VIEW_TYPE_GUIDE. Positions from guideCount on give VIEW_TYPE_LINK.
        return (position < guideCount) ? (guideItems.get(position).getPreviewType() != 2) ? VIEW_TYPE_GUIDE : VIEW_TYPE_GUIDE_MAIN : VIEW_TYPE_LINK;

    }

}  // class GuideAdapter
