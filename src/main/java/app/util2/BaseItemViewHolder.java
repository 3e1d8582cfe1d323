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
        // Subclasses pass the inflated item view; unbind is a no-op unless overridden.
        super(view);
    }

    // public methods
    /**
     * Release what the item's UI holds of its data.
     */
    public void unbind()
    {

    }

} // end of BaseItemViewHolder class
