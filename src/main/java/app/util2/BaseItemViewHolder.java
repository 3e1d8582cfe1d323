package app.util2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Basic implementation of a ViewHolder for an item in a RecyclerView.
 */
public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder
{
    // constructor ---
    protected BaseItemViewHolder(View view)
    {
        // Subclasses pass the inflated item view; bind is a no-op unless overridden.
        super(view);
    }

    // public methods
    /**
     * Bind the data with the UI of the item.
     */
    public void bind()
    {

    }

} // end of BaseItemViewHolder class
