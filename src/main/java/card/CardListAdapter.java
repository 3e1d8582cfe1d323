/*
 * Adapts a list of PoiImage items to reusable ItemButton rows. getView creates a button only when
 * no recycled view is given, attaches one click listener to it, and sets the row position as the
 * tag on every call, so a reused button reports its current row to the LinkClickListener. indexOf
 * and applyRange work on the same item list, and a null list counts as empty.
 */
package card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.item.ItemButton;

import app.guide2.PoiImage;
import app.imageviewer.LinkClickListener;

import ui.adapters.SimpleListAdapter;

import java.util.ArrayList;

public class CardListAdapter extends SimpleListAdapter {
	
	private ArrayList<PoiImage> items;
	private LinkClickListener itemClickListener;
	private Context context;
	
	public CardListAdapter(Context ctx, ArrayList<PoiImage> images) {
		context = ctx;
		items = images;
	}

	@Override
	public void bindItemView(View convertView, int position) {
		ItemButton listItem = (ItemButton)convertView;
		listItem.setItem(null);
	}
	
	/**
	 * Returns the position of the first image whose matchesId accepts the id, or -1 when none does
	 * or the list is null.
	 */
	public int indexOf(String id) {
		if (items!=null) {
			int size = items.size();
			for (int i=0; i<size; i++) {
				if (items.get(i).matchesId(id)) return i;
			}
		}
		return -1;
	}

	public void setItemSelectedListener(LinkClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Passes the same start and count to every image, not just the visible ones.
	 */
	public void applyRange(int start, int count) {
		if (items!=null) {
			for (PoiImage image : items) {
				image.setRenderSize(start, count);
			}
		}
	}
	//Base adapter ops
	
	@Override
	public int getCount() { return items!=null ? items.size() : 0; }

	@Override
	public Object getItem(int position) { return items!=null ? items.get(position) : null; }

	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemButton listItem = (ItemButton)convertView;
		if (listItem==null) {
			listItem = new ItemButton(context);
			// The listener is created once per new button, so it reads the position from the tag
			// at click time, not from the position captured when the button was created.
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (itemClickListener!=null && view.getTag()!=null) {
						int position = (Integer)view.getTag();
						itemClickListener.onItemClick(CardListAdapter.this, getItem(position), position);
					}
				}
			});
		}
		listItem.setTag(position);
		listItem.setItem( (PoiImage)getItem(position) );
		return listItem;
	}
}
