/*
 * A list row showing an ItemContentLoader's title, with a selected state that also disables the
 * row.
 */
package app.ui.items;

import app.bitmap.ViewUtils;
import data.content.ItemContentLoader;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.archiSevilla.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    private ItemContentLoader item;
    private TextView titleView;

    public TitleViewHolder(View itemView) {
        super(itemView);
        this.titleView = (TextView) itemView.findViewById(R.id.titleLabel);
    }

    private void bindTitle(ItemContentLoader item) {
        if (item != null) {
            ViewUtils.setText(this.titleView, item.getTitle());
        }
    }

    public void unbind() {
        if (this.item != null) {
            this.item = null;
        }
    }

    public void bindItem(ItemContentLoader item) {
        // The title is set only for a non-null item; binding null clears the reference but keeps
        // the old text.
        if (item != this.item) {
            unbind();
            this.item = item;
            bindTitle(item);
        }
    }

    public void setSelectedState(boolean selected) {
        ViewUtils.setSelected(this.titleView, selected);
        ViewUtils.setSelected(this.itemView, selected);
        // A selected row is disabled, and deselecting enables it again.
        ViewUtils.setEnabled(this.itemView, !selected);
    }
}
