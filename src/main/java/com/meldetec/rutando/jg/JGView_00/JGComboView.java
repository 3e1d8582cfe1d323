/*
 * Spinner-based filter that lists the categories of a PoiGroup and reports each choice to a
 * ComboSelectionListener. A reset button returns the spinner to the category whose id is 0.
 * setItem rebuilds the adapter, finds that default entry and selects it silently before attaching
 * the selection listener. The reset button is shown only while a non-default category is selected.
 */
package com.meldetec.rutando.jg.JGView_00;

import app.bitmap.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.archiSevilla.R;

import app.guide.Category;
import app.guide.PoiGroup;
import app.ui.ComboSelectionListener;

import java.util.List;

public class JGComboView extends ConstraintLayout {
	private Spinner 				spinner;
	private ImageButton 			resetButton;
	private ComboSelectionListener listener;
	private PoiGroup 				item;
	private int						defaultIndex;
	
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long categoryId) {
			if (listener!=null) {
				// Id 0 reports an empty string, and other ids report the group name followed by
				// the id, so name "Centro" with id 7 gives "Centro7". The reset button updates
				// only when a listener is set.
				listener.onSelect(JGComboView.this,categoryId==0 ? "" : item.getName() + Long.toString(categoryId));
				updateResetButton(categoryId);
			}
		}

		@Override	public void onNothingSelected(AdapterView<?> parent) { }
	};

	private static class ItemAdapter extends ArrayAdapter<Category> {
		ItemAdapter(Context context, int resource, List<Category> items) {
			super(context,resource,items);
		}

		// long categoryId is used to send "id" events
		@Override
		public long getItemId (int position) {
			// Supplies the category id as the row id, which the spinner passes to onItemSelected;
			// a missing item gives 0, the default.
			Category item = getItem(position);
			return item!=null ? item.getCategoryId() : 0;
		}

	}
	
	private void findDefaultIndex (List<Category> categories) {
		// Stores the position of the first category with id 0, or -1 when there is none, which
		// turns resetting into a no-op.
		this.defaultIndex = -1;
		int num = 0;
		for (Category cat : categories) {
			if (cat.getCategoryId()==0) {
				this.defaultIndex = num;
				break;
			}
			num++;
		}
	}

	public JGComboView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init (Context context) {
		inflate(context,R.layout.jgview_00_comboview, this);
		this.spinner = findViewById(R.id.itemList);
		this.resetButton = findViewById(R.id.btnReset);
		ViewUtils.setClickListener(resetButton, new OnClickListener() {
			@Override public void onClick(View v) { resetSelection(true,false); }
		});
	}

	/**
	 * notifyListener false detaches the listener during setSelection so no select event fires,
	 * and true lets it fire. force resets even when the default is already selected.
	 */
	private void resetSelection (boolean notifyListener,boolean force) {
		// Without force, nothing happens when the selected id is already 0.
		if (this.spinner!=null && (this.spinner.getSelectedItemId()!=0 || force)) {
			if (this.defaultIndex>=0) {
				if (!notifyListener) this.spinner.setOnItemSelectedListener(null);
				// The second argument turns off the selection animation.
				this.spinner.setSelection(defaultIndex, false);
				updateResetButton(0);
				if (!notifyListener) this.spinner.setOnItemSelectedListener(itemSelectedListener);
			}
		}
	}

	private void updateResetButton (long categoryId) {
		this.spinner.setSelected(false);
		this.spinner.setSelected(categoryId!=0);
		// The reset button keeps its place in the layout but is invisible for the default.
		ViewUtils.setVisibility(this.resetButton,categoryId==0 ? View.INVISIBLE : View.VISIBLE);
	}

	private void refreshAdapter() {
		if (this.spinner!=null) {
			if (this.item!=null) {
				findDefaultIndex(item.getPois());
	
				ItemAdapter adapter = new ItemAdapter(getContext(), R.layout.jgview_04_combo_item, item.getPois());
				adapter.setDropDownViewResource(R.layout.jgview_04_combo_dropdown_item);
				spinner.setAdapter(adapter);
				// A forced, silent reset makes a newly loaded group start at the default without a
				// select event; the listener is attached only afterwards.
				resetSelection(false,true);
				spinner.setOnItemSelectedListener(itemSelectedListener);
			}
			else {
				// A null group empties the spinner.
				spinner.setAdapter(null);
			}
		}
	}
	
	public void clearSelection() {
		// Returns to the default without notifying the listener.
		this.resetSelection(false,false);
	}

	public PoiGroup getItem () {
		return item;
	}

	public ComboSelectionListener getListener() {
		return listener;
	}

	public void setItem (PoiGroup value) {
		item = value;
		refreshAdapter();
	}

	public void setListener (ComboSelectionListener onSelectionListener) {
		this.listener = onSelectionListener;
	}

}
