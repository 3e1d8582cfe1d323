package ui.adapters;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base for list adapters whose item ids stay stable; refresh, getInitialCount and bindItemView are
 * empty hooks for subclasses to override.
 */
public abstract class SimpleListAdapter extends BaseAdapter {

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void refresh() {
    }

    public int getInitialCount() {
        return 0;
    }

	public void bindItemView(View view, int position) {
	}

    /**
     * Called when a gallery takes the adapter back after {@link #detach()}.
     */
    public void attach() {
    }

    /**
     * Called when a gallery lets go of the adapter's resources while keeping its current view.
     */
    public void detach() {
    }
}
