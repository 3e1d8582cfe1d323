package view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.graphics.BitmapCache.RecyclingBitmapDrawable;
import media.ResourceSize;

/**
 * One page of the image gallery: shows a decoded gallery image described by the ResourceSize
 * it stands for.
 */
public class ResourceView extends ImageView {

	public ResourceView(Context context) {
		super(context);
		// FIT_CENTER keeps the aspect ratio and shows the whole image inside the page.
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * The gallery drawable shown, or null when the view shows nothing or another kind of drawable.
	 */
	public RecyclingBitmapDrawable getImageDrawable() {
		Drawable drawable = getDrawable();
		// Any other drawable gives null rather than a failed cast.
		return drawable instanceof RecyclingBitmapDrawable ? (RecyclingBitmapDrawable) drawable : null;
	}

	/**
	 * The image this page stands for; its title is read out as the view's description.
	 */
	public void setImageInfo(ResourceSize info) {
		// A null info clears the description, so a reused page does not keep announcing an earlier
		// title.
		setContentDescription(info != null ? info.getTitle() : null);
	}
}
