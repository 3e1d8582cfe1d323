/*
 * Builds one searchable category from a database row: a localized name, a keyword string used for
 * matching, and an image resource taken from the shared resource cache. onTaskFinished notifies a
 * task's listeners only when that task is the recorded owner, then clears the owner.
 */
package app.guide;

import app.bitmap.TextManager;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.level.LoadListener;
import app.level.LoadTask;
import app.level.ResourceOwner;

public class Category implements ResourceOwner {
	public static final int EMPTY_CATEGORY_ID = 0;

	private BitmapResource image;
	private String keywords;
	private LoadTask owner;
	private String name;
	private int categoryId;
	private String parentId;
	private boolean released;

	Category(CursorReader rs, int id_guia, DatabaseManager database) {
		TextManager tm = TextManager.getInstance();
		categoryId = rs.getInt("id");
		name = rs.getString(tm.withLanguageSuffix("descrip"));
		// For any id other than EMPTY_CATEGORY_ID, the localized keys (or empty text when blank)
		// are joined to the name by a space and accents are stripped. For example, keys "beach"
		// and name "Coast" give "beach Coast". The empty category gets an empty string.
		keywords = categoryId == EMPTY_CATEGORY_ID ? "" : TextManager.removeAccents((TextManager.isEmpty(keywords = rs.getString(tm.withLanguageSuffix("keys"))) ? ""
				: keywords)
				+ " " + name);
		parentId = rs.getString("parent_id");

		image = (BitmapResource) CachedResource.get(rs.getLong("image_res"), id_guia, 0, database, true);
	}

	/**
	 * Libera forzosamente el recurso gráfico de la categoría.
	 */
	public synchronized void releaseImage() {
		if (image != null) {
			image.releaseBase();
		}
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public synchronized void onTaskFinished(LoadTask task) {
		if (task == owner) {
			for (LoadListener observer : task.getListeners()) {
				observer.onRelease(this, 0);
			}
			owner = null;
			released = true;
		}
	}

	public String getKeywords() {
		return keywords;
	}

	@Override
	public String toString() {
		return name;
	}
}
