/*
 * Images go through add or addScaled into place, which fills the current page shelf by shelf: left
 * to right along a shelf, then down to a new shelf, then onto a fresh page. The page bitmap, its
 * canvas, the shelf cursor and the failed flag are shared by these steps. flushPage writes the
 * current page to the file named by GLTextureCache.pageFile and gives its bitmap back. finish must
 * be called last, because it writes the final page and the index.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import app.bitmap.BitmapLoaderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Packs images into atlas pages of a fixed size, shelf by shelf, and writes the pages as PNG
 * files next to an index file that GLTextureCache reads. The index file is written last, so a
 * present index always names complete pages.
 */
public class AtlasPacker {

	/** Pixels kept free around each image so that neighbours do not bleed into it. */
	private static final int PADDING = 1;

	private final File index;
	private final int width;
	private final int height;
	private final ArrayList<TextureEntry> entries = new ArrayList<>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Optional; when null, page bitmaps are created and recycled directly.
	 */
	private BitmapLoaderListener pool;

	private Bitmap page;
	private Canvas canvas;
	private int pageCount;
	/**
	 * shelfY is the top of the current shelf, and shelfHeight is its tallest padded image so far.
	 */
	private int shelfX, shelfY, shelfHeight;
	/**
	 * Once set, place ignores further images and finish returns false.
	 */
	private boolean failed;

	public AtlasPacker(File index, int width, int height) {
		this.index = index;
		this.width = width;
		this.height = height;
	}

	public void setPool(BitmapLoaderListener pool) {
		this.pool = pool;
	}

	public void add(TextureEntry entry, Bitmap bitmap) {
		place(entry, bitmap, bitmap.getWidth(), bitmap.getHeight());
	}

	public void addScaled(TextureEntry entry, Bitmap bitmap, float scale) {
		// For example, a 100x40 image at scale 0.5 is drawn at 50x20; a tiny scale still gives at
		// least 1x1.
		place(entry, bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
	}

	private void place(TextureEntry entry, Bitmap bitmap, int w, int h) {
		if (failed) {
			return;
		}
		// An oversized image is skipped and never enters the index.
		if (w + 2 * PADDING > width || h + 2 * PADDING > height) {
			Log.w("AtlasPacker", "image " + entry.id + " (" + w + "x" + h + ") is larger than the atlas page");
			return;
		}
		// With width 256, shelfX 200 and w 60, the padded width 62 reaches 262, so the image
		// starts a new shelf.
		if (shelfX + w + 2 * PADDING > width) {
			shelfY += shelfHeight;
			shelfX = 0;
			shelfHeight = 0;
		}
		// On the first call page is null, so flushPage does nothing.
		if (page == null || shelfY + h + 2 * PADDING > height) {
			flushPage();
			newPage();
		}
		entry.page = pageCount - 1;
		entry.left = shelfX + PADDING;
		entry.top = shelfY + PADDING;
		entry.right = entry.left + w;
		entry.bottom = entry.top + h;
		entry.atlasWidth = width;
		entry.atlasHeight = height;
		canvas.drawBitmap(bitmap, null, new Rect(entry.left, entry.top, entry.right, entry.bottom), paint);
		entries.add(entry);
		shelfX += w + 2 * PADDING;
		shelfHeight = Math.max(shelfHeight, h + 2 * PADDING);
	}

	private void newPage() {
		// A pooled bitmap is kept only when mutable, since Canvas can only draw into a mutable
		// bitmap.
		page = (pool != null) ? pool.createBitmap(width, height) : null;
		if (page == null || !page.isMutable()) {
			page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// Clears leftover pixels of a reused bitmap to transparent.
		page.eraseColor(0);
		canvas = new Canvas(page);
		++pageCount;
		shelfX = 0;
		shelfY = 0;
		shelfHeight = 0;
	}

	private void flushPage() {
		if (page == null) {
			return;
		}
		File parent = index.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(GLTextureCache.pageFile(index, pageCount - 1))) {
			// Using |= keeps an earlier failure.
			failed |= !page.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("AtlasPacker", "cannot write atlas page", e);
			failed = true;
		}
		if (pool != null) {
			pool.recycle(page);
		} else {
			page.recycle();
		}
		page = null;
		canvas = null;
	}

	/**
	 * Writes the last page and the index file. Returns false when a page or the index could not
	 * be written.
	 */
	public boolean finish() {
		flushPage();
		if (failed) {
			return false;
		}
		// The index is written to a temporary file and then renamed.
		File temp = new File(index.getPath() + ".tmp");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
			out.write(GLTextureCache.HEADER + "\t" + width + "\t" + height + "\t" + pageCount + "\n");
			for (TextureEntry entry : entries) {
				out.write(entry.toIndexLine());
				out.write('\n');
			}
		} catch (IOException e) {
			Log.e("AtlasPacker", "cannot write atlas index", e);
			return false;
		}
		return temp.renameTo(index);
	}
}
