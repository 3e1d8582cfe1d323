/*
 * Builds a text entry tied to a point of interest from a database row. An empty text, an empty
 * card or a missing image is filled in from the cached Poi named by the row's id_poi column. The
 * sort index comes from the Poi's card alpha when the card is borrowed; otherwise it comes from
 * the card type.
 */
package app.guide;

import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;

import app.bitmap.TextManager;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.guide2.PoiCard;

public class PoiEntry {
	private int poiId;
	private String text;
	private String card;
	private int sortIndex;
	private BitmapResource image;

	PoiEntry(CursorReader texts, HashMap<String, Poi> poiCache, int guideId, DatabaseManager database) {
		poiId = texts.getInt("id");
		text = texts.getString(TextManager.getInstance().withLanguageSuffix("texto"));
		card = texts.getString("ficha");
		sortIndex = -1;
		long imageNum = texts.getLong("image_res");
		image = (BitmapResource) CachedResource.get(imageNum, guideId, 0, database, true);
		// The Poi lookup happens only when something is missing; with no cached Poi, the empty
		// fields stay empty.
		if (image == null || text.isEmpty() || card.isEmpty()) {
			Poi poi = poiCache.get(texts.getString("id_poi"));
			if (poi != null) {
				if (text.isEmpty()) {
					text = poi.getDescription();
				}
				if (card.isEmpty()) {
					card = poi.getCard();
					sortIndex = poi.getCardAlpha();
				}
				if (image == null) {
					// getIconSize gives the card icon's resource id; zero comes from a Poi that has
					// no card icon loader.
					image = (BitmapResource) CachedResource.get(poi.getIconSize(Poi.ICON_CARD), guideId, 0, database, true);
				}
			}
		}
		// -1 means no sort index was taken from a Poi, and the index is then derived from the
		// card. A borrowed card whose Poi has alpha -1 (a non-URL card) also ends up here.
		if (sortIndex == -1) {
			sortIndex =  PoiCard.typeFromFicha(card, texts.getDatabase());
		}
	}

	private void unlockImage() {
		if (image != null) {
			image.releaseMask(2);
		}
	}

	private void loadImage() {
		if (image != null && !image.tryLoadFromCache()) {
			image.retainFor(2);
		}
	}
	
	public void recycle() {
		if (image != null) {
			image.releaseBase();
			image = null;
		}
	}

	public String getCard() {
		return card;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public BitmapDrawable getDrawable() {
		// The image is retained only when it is not already cached, and the hold is released right
		// after the drawable is read.
		loadImage();
		BitmapDrawable res = image != null ? image.getCurrentDrawable() : null;
		unlockImage();
		return res;
	}

	public int getPoiId() {
		return poiId;
	}

	public String getText() {
		return text;
	}
}
