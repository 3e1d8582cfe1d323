/*
 * Shows link loaders in a list-style adapter that reuses convert views. getView inflates a row
 * only when no view is passed in, stores the new holder under a view tag, and otherwise takes the
 * holder from the reused view; either way it then binds the item at that position. Every row
 * shares one click listener, which reads the row's position tag and reports the item and position
 * to an optional LinkClickListener. Created holders are kept so releaseHolders can unbind them.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.archiSevilla.R;

import app.imageviewer.LinkClickListener;
import app.ui.items.ImageTitleViewHolder;
import data.content.LinkContentLoader;
import ui.adapters.SimpleListAdapter;

import java.util.ArrayDeque;
import java.util.List;

class LinkAdapter extends SimpleListAdapter {

    // listener
    private LinkClickListener listener;

    // data
    private List<LinkContentLoader> items;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (listener != null) {

                int position = (Integer)v.getTag();

                listener.onItemClick(LinkAdapter.this, getItem(position), position);

            }

        }
    };

    private ArrayDeque<ImageTitleViewHolder> holders;

    LinkAdapter(List<LinkContentLoader> links) {

        holders = new ArrayDeque<>();
        // The list is stored as given, not copied, so the caller's changes appear on the next
        // getView. It must not be null, since getCount calls size on it.
        items = links;

    }

    private void bindView(ImageTitleViewHolder holder, int position) {

        // clickListener reads this position tag. It is set on each bind because a reused view may
        // now show a different row.
        holder.itemView.setTag(position);
        holder.bind((LinkContentLoader)getItem(position));

    }

    private void recycleHolders() {

        for (ImageTitleViewHolder holder: holders) {

            holder.unbind();

        }

    }

    void releaseHolders() {

        recycleHolders();

        holders.clear();

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the loader's getItem value.
        return items.get(position).getItem();
    }

    @Override
    public View getView(int position, View preConvertView, ViewGroup parent) {
        View view = preConvertView;
        ImageTitleViewHolder holder;

        if (preConvertView == null) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_link_item_view, parent, false);

            holder = new ImageTitleViewHolder(view);

            // Add new view holder

            holders.add(holder);

            // The holder is stored under its own key, so the plain tag stays free for the
            // position.
            view.setTag(R.id.TAG_VIEW_HOLDER, holder);

            holder.itemView.setOnClickListener(clickListener);

        } else {
            // A reused view already has a holder and a click listener from when it was first
            // inflated.
            holder = (ImageTitleViewHolder)preConvertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        bindView(holder, position);

        return view;
    } // getView

    public void setListener(LinkClickListener listener) {

        this.listener = listener;

    }
}  // class LinkAdapter
