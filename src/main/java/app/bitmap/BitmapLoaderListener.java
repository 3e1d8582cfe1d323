package app.bitmap;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Decodes and recycles bitmaps, reusing a given bitmap where it can (app.graphics.BitmapCache).
 */
public interface BitmapLoaderListener {

	/**
	 * inBitmap is the bitmap the decode may reuse instead of allocating.
	 */
	Bitmap decodeFile(String filename, Bitmap inBitmap);

	Bitmap decodeFile(File file, Bitmap inBitmap);

	Bitmap createBitmap(int width, int height);

	void recycle(Bitmap bitmap);
}
