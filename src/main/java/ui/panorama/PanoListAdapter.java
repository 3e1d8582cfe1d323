/*
 * Keeps the panorama hotspots passed to setItems whose data is a Poi, drops the rest, and serves
 * them to a list view as pano_list_row rows. Row order, the ids from getItems and the index from
 * indexOfId all follow this filtered copy, so they match the positions passed to getView. A row
 * tap reaches the listener set through setSelectionListener, and release drops both the listener
 * and the rows.
 */
package ui.panorama;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.guide.Poi;

import com.meldetec.library.extensions.arrows.ARItem;
import com.meldetec.rutando.archiSevilla.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotspots of a panorama that have a POI behind them, one row each with the POI's icon and
 * name. A tap on a row goes to the selection listener.
 */
public class PanoListAdapter extends BaseAdapter {

    /**
     * Receives the tapped row's ARItem together with the adapter it came from.
     */
    public interface SelectionListener {
        void onItemSelected(PanoListAdapter adapter, ARItem item);
    }

    private final LayoutInflater inflater;
    private final ArrayList<ARItem> items = new ArrayList<>();
    private SelectionListener selectionListener;

    public PanoListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Copies the items, since the renderer keeps reusing the list it hands out.
     */
    public void setItems(ArrayList<ARItem> newItems) {
        // Clearing first means a null list leaves the adapter empty instead of keeping the old
        // rows.
        items.clear();
        if (newItems != null) {
            for (ARItem item : newItems) {
                if (item.getData() instanceof Poi) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * POI ids of the rows, in row order.
     */
    public List<String> getItems() {
        ArrayList<String> ids = new ArrayList<>(items.size());
        for (ARItem item : items) {
            // The cast cannot fail because setItems keeps only items whose data is a Poi.
            ids.add(((Poi) item.getData()).getPoiId());
        }
        return ids;
    }

    /**
     * Row of the POI with this id, or -1.
     */
    public int indexOfId(String poiId) {
        for (int i = 0; i < items.size(); i++) {
            if (((Poi) items.get(i).getData()).getPoiId().equals(poiId)) {
                return i;
            }
        }
        return -1;
    }

    public void release() {
        // Click handlers read this field at click time, so nulling it also silences rows already
        // on screen.
        selectionListener = null;
        items.clear();
        notifyDataSetChanged();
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
        // Ids are row positions, so they change whenever setItems filters a new list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.pano_list_row, parent, false);
        final ARItem item = items.get(position);
        Poi poi = (Poi) item.getData();
        ((TextView) row.findViewById(R.id.panoRowTitle)).setText(poi.getDescription());
        BitmapDrawable icon = poi.getIconDrawable(4);
        ((ImageView) row.findViewById(R.id.panoRowIcon)).setImageDrawable(icon);
        // A new handler is set on each bind because a recycled row must now report this position's
        // item, not the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onItemSelected(PanoListAdapter.this, item);
                }
            }
        });
        return row;
    }
}
