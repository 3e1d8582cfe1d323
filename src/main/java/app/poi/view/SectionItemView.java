package app.poi.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;

import app.bitmap.ViewUtils;
import app.guide.RouteStep;

/**
 * Section header of the POI lists: the description of a route step, whose position and count
 * placeholders the adapter's filter fills in.
 */
public class SectionItemView extends FrameLayout implements PoiListAdapter.Recyclable {
    private final TextView titleView;

    public SectionItemView(Context context) {
        super(context);
        // Inflates into this frame, so sectionTitle must be in that layout.
        inflate(context, R.layout.jgview_04_poi_section_item_view, this);
        titleView = findViewById(R.id.sectionTitle);
    }

    public void setItem(RouteStep item) {
        // Null shows an empty title; recycle uses this to clear the view before reuse.
        ViewUtils.setText(titleView, item != null ? item.getDescription() : "");
    }

    @Override
    public void recycle() {
        setItem(null);
    }
}
