/*
 * Displays a two-line caption (title and subtitle) for an image, inflated from its own layout into
 * this ConstraintLayout. The whole view collapses to GONE when there is nothing to show. Callers
 * pass either a PoiImage, whose title and author become the two lines, or a ResourceSize, whose
 * validity decides whether the caption shows.
 */
package com.meldetec.rutando.archiSevilla.SKView_05;

import app.bitmap.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.guide2.PoiImage;
import media.ResourceSize;

import com.meldetec.rutando.archiSevilla.R;

public class CardImageInfo extends ConstraintLayout {
	private TextView			titleView;
	private TextView			subtitleView;
	

	public CardImageInfo(Context loader, AttributeSet attrs) {
		super(loader, attrs);
		inflateLayout();
	}

	private void inflateLayout() {
		View.inflate(getContext(), R.layout.jgview_05_card_image_info, this);
		this.titleView = findViewById(R.id.infoTitle);
		this.subtitleView = findViewById(R.id.infoSubtitle);
		// Only the title gets the shared font style; the subtitle keeps the layout's styling.
		ViewUtils.applyFontStyle(titleView);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView!=null) {
            CharSequence text = titleView.getText();
            titleView.setText(text);
        }
	}

    public void setImageInfo (PoiImage image) {
		// A null image yields two empty strings, so the caption is hidden.
		String title = image!=null ? image.getImageTitle() : "";
		String subtitle = image!=null ? image.getAuthor() : "";
		if (title.length()<=0 && subtitle.length()<=0) {
			setVisibility(GONE);
		}
		else {
			setVisibility(VISIBLE);
			ViewUtils.setText(titleView,title);
			ViewUtils.setText(subtitleView,subtitle);
		}
    }

	public void setImageInfo (ResourceSize imageSize) {
		// An invalid size hides the caption and leaves the previous texts in the views.
		if (imageSize.isValid()) {
			ViewUtils.setVisibility(this,VISIBLE);
			ViewUtils.setText(titleView, imageSize.getTitle());
			ViewUtils.setText(subtitleView, imageSize.getSubtitle());
		}
		else {
			ViewUtils.setVisibility(this,GONE);
		}
	}

}
