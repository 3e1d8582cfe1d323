package app.ui.item;

import app.bitmap.ViewUtils;
import app.guide2.PoiImage;
import app.level.ChangeListener;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.meldetec.rutando.archiSevilla.R;

/**
 * Shows the bitmap of a referenced item; the reference is released when replaced or finalized
 */
public class ItemButton extends ImageButton {

    /**
     * Owns one reference to the item; it is released when replaced by setItem or when the button
     * is finalized.
     */
    private PoiImage item;
    private ChangeListener itemListener;

    public ItemButton(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        ViewUtils.setImage(this, null);
        setEnabled(false);//no item selected at first
        setImageDrawable(ViewUtils.getDrawable(getContext(), R.drawable.rectangle_selection));
        itemListener = new ChangeListener() {
            @Override
            public void onRelease(Object from, int type) {
                // A null sender leaves the current bitmap unchanged.
                if (from != null) {
                    PoiImage item = (PoiImage) from;
                    ViewUtils.setImage(ItemButton.this, item.getBitmap());
                }
            }
        };
    }

    @Override
    protected void finalize() throws Throwable {
        releaseItem();
        super.finalize();
    }

    private void releaseItem() {
        // Clearing the field after releasing keeps a later call, including one from finalize, from
        // releasing the same item twice.
        if (item != null) {
            item.release();
            item = null;
        }
    }

    /**
     * Set item and reference it if != null
     *
     * @param item can be null
     */
    public void setItem(PoiImage item) {
        // beware of same instance: the current item is released first
        releaseItem();
        this.item = item;
        boolean hasItem = item != null;
        if (hasItem) {
            // the bitmap is shown once the item notifies the listener
            item.load(itemListener);
        }
        // The button is enabled only while an item is set.
        setEnabled(hasItem);
    }
}
