package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.level.ChangeListener;
import app.news.BackgroundNews;
import ui.adapters.SimpleListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the intro's background gallery: one page per news slide, showing the slide's main
 * image. A page holds its slide's images (level 2) while it is bound, and lets them go when the
 * gallery releases the page.
 */
public class GalleryAdapter extends SimpleListAdapter {
    private final List<BackgroundNews> slides;
    private final Context context;
    /**
     * Every page ever created stays here, so imageListener and refresh can find pages by their
     * tag.
     */
    private final ArrayList<ImageView> pages = new ArrayList<>();

    /**
     * Shows a slide's image once its images are loaded, on the page that still shows it.
     */
    private final ChangeListener imageListener = new ChangeListener() {
        @Override
        public void onRelease(Object slide, int level) {
            if (level == 1) {
                for (ImageView page : pages) {
                    // Identity test on the tag: a page that has since moved to another slide is
                    // skipped.
                    if (page.getTag() == slide) {
                        page.setImageDrawable(((BackgroundNews) slide).getMainImage());
                    }
                }
            }
        }
    };

    public GalleryAdapter(List<BackgroundNews> slides, Context context) {
        // A null list is treated as no slides.
        this.slides = slides != null ? slides : new ArrayList<BackgroundNews>(0);
        this.context = context;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public Object getItem(int position) {
        return slides.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView page = (ImageView) convertView;
        if (page == null) {
            page = new ImageView(context);
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pages.add(page);
        }
        BackgroundNews slide = slides.get(position);
        // A page bound again to the same slide keeps its existing retain. So each retainWith is
        // matched by exactly one releaseWith in bindItemView.
        if (page.getTag() != slide) {
            // A page reused for another slide lets the old slide's images go first.
            bindItemView(page, 0);
            page.setTag(slide);
            // The image is not set here; imageListener or refresh shows it.
            slide.retainWith(2, imageListener);
        }
        return page;
    }

    /**
     * Releases the images of the slide the page shows; the gallery calls it when it lets a page go.
     */
    @Override
    public void bindItemView(View view, int viewType) {
        BackgroundNews slide = (BackgroundNews) view.getTag();
        // A page with no slide, never bound or already released, is left alone, so a slide is
        // never released twice.
        if (slide != null) {
            // The tag is cleared before releaseWith, so a notice arriving during the release finds
            // no page still showing the slide.
            view.setTag(null);
            ((ImageView) view).setImageDrawable(null);
            slide.releaseWith(2, imageListener);
        }
    }

    /**
     * Shows the images again on every bound page, once new content has arrived.
     */
    @Override
    public void refresh() {
        for (ImageView page : pages) {
            // Unbound pages (null tag) stay without an image.
            if (page.getTag() != null) {
                page.setImageDrawable(((BackgroundNews) page.getTag()).getMainImage());
            }
        }
    }
}
