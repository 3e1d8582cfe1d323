package app.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import app.bitmap.BitmapLoaderListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * A texture atlas written by AtlasPacker: reads its index file, hands out its entries by id,
 * and uploads its pages as GL textures (on the GL thread).
 */
public class GLTextureCache {

	/**
	 * This is the first tab-separated field of the index header; loadInfo rejects a file whose
	 * header does not start with it.
	 */
	static final String HEADER = "atlas";

	private final File index;
	private final HashMap<String, TextureEntry> entries = new HashMap<>();
	private BitmapLoaderListener pool;
	private int pageCount;
	/**
	 * This is volatile so that a cancel from another thread is seen by the running upload loop.
	 */
	private volatile boolean cancelled;

	public GLTextureCache(File index) {
		this.index = index;
	}

	static File pageFile(File index, int page) {
		// The packer and the cache must agree on this name. Example: index "a.idx", page 2 gives
		// "a.idx_2.png".
		return new File(index.getPath() + "_" + page + ".png");
	}

	/**
	 * Reads the index file. Returns false when there is none or it cannot be read.
	 */
	public boolean loadInfo() {
		if (!index.isFile()) {
			return false;
		}
		entries.clear();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF-8"))) {
			// An empty file makes readLine return null. That error, and any missing or non-numeric
			// field, is caught below and loadInfo returns false.
			String[] header = in.readLine().split("\t");
			if (!HEADER.equals(header[0])) {
				return false;
			}
			int width = Integer.parseInt(header[1]);
			int height = Integer.parseInt(header[2]);
			pageCount = Integer.parseInt(header[3]);
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					TextureEntry entry = TextureEntry.fromIndexLine(line, width, height);
					// When two lines share an id, the later line wins.
					entries.put(entry.id, entry);
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e("GLTextureCache", "cannot read atlas index " + index, e);
			// This drops entries read before the failure, so a failed load leaves no partial
			// atlas.
			entries.clear();
			return false;
		}
	}

	public void setPool(BitmapLoaderListener pool) {
		this.pool = pool;
	}

	public TextureEntry getEntry(String id) {
		return entries.get(id);
	}

	/**
	 * Stops a pending upload and forgets the textures; the atlas is not used after this.
	 */
	public void cancel() {
		cancelled = true;
		for (TextureEntry entry : entries.values()) {
			entry.textureId = 0;
		}
	}

	/**
	 * Decodes each page (reusing the given bitmap where the pool can) and uploads it as a GL
	 * texture; must run on the GL thread.
	 */
	public void upload(Bitmap reuse) {
		int[] ids = new int[pageCount];
		if (pageCount > 0) {
			GLES20.glGenTextures(pageCount, ids, 0);
		}
		Bitmap bitmap = reuse;
		for (int page = 0; page < pageCount && !cancelled; ++page) {
			File file = pageFile(index, page);
			// With a pool, the previous page's bitmap is offered for reuse when decoding the next
			// one.
			bitmap = (pool != null) ? pool.decodeFile(file, bitmap) : BitmapFactory.decodeFile(file.getPath());
			if (bitmap == null) {
				Log.e("GLTextureCache", "cannot decode atlas page " + file);
				// The page's texture name stays without an image, but its entries still receive
				// that name below.
				continue;
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[page]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// Without a pool each page is a fresh bitmap, freed right after upload. With a pool,
			// the last bitmap goes back to the pool below.
			if (pool == null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		if (bitmap != null && pool != null) {
			pool.recycle(bitmap);
		}
		if (cancelled) {
			// All generated names are deleted, including those of pages never uploaded. Entries
			// keep textureId 0.
			if (pageCount > 0) {
				GLES20.glDeleteTextures(pageCount, ids, 0);
			}
			return;
		}
		for (TextureEntry entry : entries.values()) {
			entry.textureId = ids[entry.page];
		}
	}
}
