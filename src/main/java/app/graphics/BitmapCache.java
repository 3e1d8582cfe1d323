/*
 * Decodes, creates and pools Android bitmaps, sizing decodes against the screen and reusing the
 * memory of discarded bitmaps. A process-wide instance, built by init from a Context, records
 * density and a landscape-oriented screen size and serves as the BitmapLoaderListener. Its decode
 * and create calls go through the static helpers of the nested BitmapLruCache. Those helpers keep
 * one shared, synchronized set of soft references to mutable bitmaps that were recycled or left a
 * cache, and hand them back as inBitmap targets or as new canvases. ImageSize carries the width,
 * height, sample size and ARGB_8888 byte estimate that both reuse searches key on.
 */
package app.graphics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import app.bitmap.BitmapLoaderListener;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Singleton built by init; until init runs, getInstance returns null.
 */
public class BitmapCache implements BitmapLoaderListener {

	/**
	 * density, densityScale and fullDensity all take the same DisplayMetrics.density value in the
	 * constructor, so getDensity, dpToPx and dpToPxFull share one factor.
	 */
	private float density;
	private float densityScale;
	private float fullDensity;
	/**
	 * Screen size as seen in landscape: in any other orientation the constructor swaps the
	 * metrics, so screenWidth then gets the portrait height.
	 */
	private int screenWidth;
	private int screenHeight;
	private float screenScale;
	/**
	 * One of the SCREEN_BUCKET constants, chosen from smallestScreenWidthDp: below 600 small, 600
	 * to 719 medium, 720 and up large.
	 */
	private int screenBucket;

	public static final int SCREEN_BUCKET_SMALL = 0;
	public static final int SCREEN_BUCKET_MEDIUM = 1;
	public static final int SCREEN_BUCKET_LARGE = 2;

	public BitmapCache(Context context) {

		int dpWidth;

		density = context.getResources().getDisplayMetrics().density;

		dpWidth = context.getResources().getConfiguration().smallestScreenWidthDp;

		if (dpWidth < 600) {
			screenBucket = SCREEN_BUCKET_SMALL;				
		} 
		else if (dpWidth >= 720) {
			screenBucket = SCREEN_BUCKET_LARGE;
		}
		else {
			screenBucket = SCREEN_BUCKET_MEDIUM;
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Orientation comes from the configuration, so a square or undefined orientation also
		// takes the swapping branch.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
		else {
			screenWidth = metrics.heightPixels;
			screenHeight = metrics.widthPixels;
		}

		screenScale = Math.max(screenWidth / 480f, screenHeight / 320);

		densityScale = metrics.density;
		fullDensity = densityScale;
	}

	/**
	 * Only the first call has any effect; it sets the shared Resources before building the
	 * instance, so caches built afterwards wrap bitmaps with them. Later calls, even with another
	 * Context, are ignored.
	 */
	public static void init(Context context) {

		if (instance == null) {
			BitmapLruCache.sharedResources = context.getResources();
			instance = new BitmapCache(context);
		}
	}

	public static BitmapCache getInstance() {
		return instance;
	}

	/**
	 * When canReuse accepts the caller's bitmap, it becomes the mutable inBitmap target at the
	 * image's sample size. Otherwise it goes back to the shared pool if it is mutable, and
	 * createDecodeOptions may pick a pooled bitmap instead.
	 */
	private BitmapFactory.Options getDecodeOptions(Bitmap bitmap, ImageSize imageSize) {

		BitmapFactory.Options options = null;

		if (bitmap != null && BitmapLruCache.canReuse(bitmap, imageSize)) {
			options = new BitmapFactory.Options();
			options.inMutable = true;
			options.inSampleSize = imageSize.sampleSize;
			options.inBitmap = bitmap;
		}
		else {
			BitmapLruCache.recycleBitmap(bitmap);
			options = BitmapLruCache.createDecodeOptions(imageSize);
		}
		return options;
	}

	@Override
	public Bitmap decodeFile(String filename, Bitmap inBitmap) {
		return BitmapLruCache.decodeFileSafe(filename, getDecodeOptions(inBitmap, getImageSizeFromPath(filename)));
	}

	@Override
	public void recycle(Bitmap bitmap) {
		BitmapLruCache.recycleBitmap(bitmap);
	}

	@Override
	public Bitmap createBitmap(int width, int height) {
		return BitmapLruCache.createBitmap(new ImageSize(width, height));
	}

	@Override
	public Bitmap decodeFile(File file, Bitmap inBitmap) {
		// A null file yields null without touching inBitmap, so that bitmap is neither reused nor
		// pooled.
		return file != null ? decodeFile(file.getAbsolutePath(), inBitmap) : null;
	}

	/**
	 * Starts at 1 and doubles while both halved dimensions divided by the sample stay above the
	 * request, so the result is a power of two; oversized images beyond 1920 px start at 2.
	 * Example: 4000x3000 into 800x600 starts at 2 with halves 2000x1500; 1000>800 and 750>600 give
	 * 4; 375 is not above 600, so 4 is returned and byteCount becomes 1000*750*4 = 3,000,000.
	 * imageSize is changed in place.
	 */
	public static int calculateInSampleSize(ImageSize imageSize, int reqWidth, int reqHeight) {

		int sampleSize = 1;

		if (imageSize.height > reqHeight || imageSize.width > reqWidth) {

			// Very large images start at half size
			if (imageSize.width > 1920 || imageSize.height > 1920) {
				sampleSize = 2;
			}

			int halfWidth = imageSize.width / 2;

			int halfHeight = imageSize.height / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.

			while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
				sampleSize *= 2;
			}
		}

		imageSize.applySampleSize(sampleSize);

		return sampleSize;
	}

	/**
	 * isPortrait decides which stored dimension each ratio scales, rounding up. Example:
	 * screenWidth 1920, screenHeight 1080, ratioW 0.5, ratioH 1, isPortrait false gives a 540x1920
	 * target.
	 */
	public int computeSampleSize(ImageSize imageSize, float ratioW, float ratioH, boolean isPortrait) {

		int perfectWidth;
		int perfectHeight;

		if (isPortrait) {
			perfectWidth = (int)Math.ceil(screenWidth * ratioW);
			perfectHeight = (int)Math.ceil(screenHeight * ratioH);
		}
		else {
			perfectWidth = (int)Math.ceil(screenHeight * ratioW);
			perfectHeight = (int)Math.ceil(screenWidth * ratioH);
		}

		return calculateInSampleSize(imageSize, perfectWidth, perfectHeight);
	}

	/**
	 * Example: 16 dp at density 2.0 gives 32 px, and 1.25 dp gives 2.5, which rounds to 3.
	 */
	public int dpToPx(float dp) {
		return Math.round(dp * densityScale);
	}

	public int dpToPxFull(float dp) {
		return Math.round(dp * fullDensity);
	}

	/**
	 * A null file throws NullPointerException here, unlike decodeFile(File, Bitmap).
	 */
	public ImageSize getImageSize(File file) {
		return getImageSizeFromPath(file.getAbsolutePath());
	}

	public ImageSize getImageSizeFromStream(InputStream stream) {
		// inJustDecodeBounds makes BitmapFactory read only the header and fill outWidth and
		// outHeight without allocating pixels; the two sibling methods use the same approach.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		return new ImageSize(options.outWidth, options.outHeight);
	}

	public ImageSize getImageSizeFromPath(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new ImageSize(options.outWidth, options.outHeight);
	}

	public ImageSize getImageSizeFromBytes(byte[] binary) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(binary, 0, binary.length, options);
		return new ImageSize(options.outWidth, options.outHeight);
	}

	public float getDensity() {
		return density;
	}

	public float getScreenScale() {
		return screenScale;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * A phone is a screen in the small bucket: smallest width below 600 dp.
	 */
	public boolean isPhone(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * At rotation 0 or 180 a non-landscape configuration returns true, and at 90 or 270 a
	 * landscape one does, so true means the unrotated display is not landscape. Without a
	 * WindowManager, or for any other rotation value, the answer is true.
	 */
	public boolean isDefaultOrientation(Context context) {

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		boolean result = true;

		if (wm != null) {

			switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180: 
				result = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
			case Surface.ROTATION_90:
				result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return result;
	}	

	/**
	 * LRU cache of RecyclingBitmapDrawable values plus static decode and pooling helpers; removed
	 * entries have their bitmaps pushed into the shared pool.
	 */
	public static class BitmapLruCache<K> extends app.cache.BitmapCache<K, RecyclingBitmapDrawable> {

		private Resources resources;

		/**
		 * Set by BitmapCache.init; each cache copies it when constructed, and the static loaders
		 * read it at call time.
		 */
		private static Resources sharedResources;

		public BitmapLruCache(int maxSize) {
			super(maxSize);

			resources = sharedResources;
		}

		/**
		 * On OutOfMemoryError, asks MemoryManager to recycle everything and decodes once more; a
		 * second failure returns null, which wrapBitmap turns into a null drawable.
		 * decodeStreamSafe and decodeFileSafe follow the same pattern.
		 */
		private static Bitmap decodeByteArraySafe(byte[] data, BitmapFactory.Options options) {

			try {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			catch (OutOfMemoryError e) {

				MemoryManager.getInstance().recycleAll();

				try {
					return BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
				catch (OutOfMemoryError x) {
					return null;
				}
			}
		}

		/**
		 * The static loaders decode without caching the result; only loadStream stores into a
		 * cache instance.
		 */
		public static RecyclingBitmapDrawable loadFile(File cacheFile, ImageSize imageSize) {			
			return loadPath(cacheFile.getAbsolutePath(), imageSize);
		}

		public static RecyclingBitmapDrawable loadPath(String path, ImageSize imageSize) {
			return wrapBitmap(decodeFileSafe(path, createDecodeOptions(imageSize)), sharedResources);
		}

		public static RecyclingBitmapDrawable loadBytes(byte[] binary, ImageSize imageSize) {			
			return wrapBitmap(decodeByteArraySafe(binary, createDecodeOptions(imageSize)), sharedResources);
		}

		/**
		 * Flags the drawable so isRecycled reports it, and pools its bitmap rather than freeing
		 * it, so later decodes may write into those pixels.
		 */
		public static void markRecycled(RecyclingBitmapDrawable drawable) {
			if (drawable != null) {
				drawable.recycled = true;
				recycleBitmap(drawable.getBitmap());				
			}
		}

		/**
		 * Guarded by its own monitor; soft references let the garbage collector clear entries
		 * under memory pressure, and cleared ones are pruned during searches.
		 */
		private static final Set<SoftReference<Bitmap>> recycledBitmaps = new HashSet<SoftReference<Bitmap>>();

		/**
		 * Only mutable bitmaps are pooled, since BitmapFactory can decode into an inBitmap only
		 * when it is mutable; null and immutable bitmaps are dropped.
		 */
		private static void recycleBitmap(Bitmap bitmap) {
			if (bitmap != null && bitmap.isMutable()) {
				synchronized(recycledBitmaps) {
					recycledBitmaps.add(new SoftReference<Bitmap>(bitmap));
				}
			}
		}

		/**
		 * Returns and removes the first live bitmap with exactly the requested width and height;
		 * with isMutable true it must also be ARGB_8888. Cleared references and config mismatches
		 * are removed as they are met.
		 */
		private static Bitmap findReusableBitmap(int width, int height, boolean isMutable) {

			synchronized (recycledBitmaps) {

				Iterator<SoftReference<Bitmap>> iterator = recycledBitmaps.iterator();

				Bitmap bitmap;

				while (iterator.hasNext()) {
					SoftReference<Bitmap> ref = iterator.next();
					bitmap = ref.get();
					if (bitmap != null && (!isMutable || bitmap.getConfig() == Bitmap.Config.ARGB_8888)) {
						if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
							iterator.remove();
							return bitmap;
						}
					}
					else {
						iterator.remove();
					}
				}
			}
			return null;			
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		private static Bitmap findReusableBySize(int byteCount, boolean recyclable) {

			SoftReference<Bitmap> found = null;

			synchronized (recycledBitmaps) {

				Iterator<SoftReference<Bitmap>> iterator = recycledBitmaps.iterator();

				Bitmap bitmap;
				Bitmap result = null;
				int maxSize = (int)(byteCount * 1.3);
				int recycledSize;
				SoftReference<Bitmap> ref;

				while (iterator.hasNext()) {

					ref = iterator.next();

					bitmap = ref.get();

					if (bitmap != null && (!recyclable || bitmap.getConfig() == Bitmap.Config.ARGB_8888)) {						
						recycledSize = bitmap.getAllocationByteCount();
						if (recycledSize == byteCount) {
							iterator.remove();
							return bitmap;
						}
						else {
							if (recycledSize < maxSize && recycledSize > byteCount) {
								result = bitmap;
								maxSize = recycledSize;
								found = ref;
							}
						}
					}
					else {
						iterator.remove();
					}
				}

				if (found != null) {
					recycledBitmaps.remove(found);
				}

				return result;
			}
		}

		private static Bitmap getReusable(ImageSize imageSize, boolean recyclable) {
			// From KitKat a decode can reuse any allocation that is large enough, so the search
			// goes by byte count; earlier versions need exact dimensions.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? findReusableBySize(imageSize.byteCount, recyclable) : findReusableBitmap(imageSize.width, imageSize.height, recyclable);
		}

		private static BitmapFactory.Options createDecodeOptions(ImageSize imageSize) {

			BitmapFactory.Options options = new BitmapFactory.Options();

			int version = Build.VERSION.SDK_INT;

			// Before KitKat, only unscaled decodes are made mutable for reuse
			boolean isMutable = imageSize.sampleSize == 1 || version >= Build.VERSION_CODES.KITKAT; 

			options.inMutable = isMutable;

			options.inSampleSize = imageSize.sampleSize;

			if (isMutable) {
				// Passing false means any config is accepted; when nothing is found, MemoryManager
				// is asked to free the estimated byteCount before the decode allocates.
				options.inBitmap = getReusable(imageSize, false); 
			}

			if (options.inBitmap == null) {
				MemoryManager.getInstance().reclaimMemory(imageSize.byteCount);
			}

			return options;
		}

		/**
		 * A failed decode returns null and leaves the cache unchanged.
		 */
		public RecyclingBitmapDrawable loadStream(K key, InputStream stream, ImageSize imageSize) {			
			return putIfNotNull(key, wrapBitmap(decodeStreamSafe(stream, createDecodeOptions(imageSize)), resources));
		}

		private RecyclingBitmapDrawable putIfNotNull(K key, RecyclingBitmapDrawable drawable) {

			if (drawable != null) {
				put(key, drawable);
			}

			return drawable;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		private static Bitmap reconfigureBitmap(Bitmap bitmap, ImageSize imageSize) {
			if (bitmap.getWidth() != imageSize.width || bitmap.getHeight() != imageSize.height) {
				bitmap.reconfigure(imageSize.width, imageSize.height, bitmap.getConfig());
			}
			return bitmap;
		}

		private static boolean canReuse(Bitmap bitmap, ImageSize imageSize) {	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return bitmap.getAllocationByteCount() >= imageSize.byteCount && (int)(bitmap.getAllocationByteCount() * 1.3f) < imageSize.byteCount;
			}
			else {
				return bitmap.getWidth() == imageSize.width && bitmap.getHeight() == imageSize.height && imageSize.sampleSize == 1;
			}
		}

		private static Bitmap decodeStreamSafe(InputStream stream, BitmapFactory.Options options) {

			try {				
				return BitmapFactory.decodeStream(stream, null, options);
			}
			catch (OutOfMemoryError e) {

				MemoryManager.getInstance().recycleAll();

				try {
					return BitmapFactory.decodeStream(stream, null, options);
				}
				catch (OutOfMemoryError i) {
					return null;
				}
			}				
		}

		private static Bitmap decodeFileSafe(String filePath, BitmapFactory.Options options) {

			try {				
				return BitmapFactory.decodeFile(filePath, options);
			}
			catch (OutOfMemoryError e) {

				MemoryManager.getInstance().recycleAll();

				try {
					return BitmapFactory.decodeFile(filePath, options);
				}
				catch (OutOfMemoryError i) {
					return null;
				}
			}				
		}

		/**
		 * Requires ARGB_8888 from the pool to match newly created bitmaps; on KitKat a pooled
		 * bitmap of another shape is reconfigured, while earlier versions only ever get an exact
		 * size match.
		 */
		private static Bitmap createBitmap(ImageSize imageSize) {
			Bitmap bitmap = getReusable(imageSize, true);  
			return bitmap != null ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? reconfigureBitmap(bitmap, imageSize) : bitmap) : createBitmapSafe(imageSize);
		}

		/**
		 * Asks for room for the estimated byteCount before allocating; a first OutOfMemoryError
		 * triggers recycleAll and one retry, and a second returns null.
		 */
		private static Bitmap createBitmapSafe(ImageSize imageSize) {

			try {
				MemoryManager.getInstance().reclaimMemory(imageSize.byteCount);
				return Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888);				
			}
			catch (OutOfMemoryError e) {

				MemoryManager.getInstance().recycleAll();

				try {
					return Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError i) {
					return null;
				}
			}				
		}

		private static RecyclingBitmapDrawable wrapBitmap(Bitmap bitmap, Resources resources) {
			return bitmap != null ? new RecyclingBitmapDrawable(resources, bitmap) : null;
		}

		@Override
		protected void onEntryRemoved(boolean evicted, K key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
			if (oldValue != null) {
				markRecycled(oldValue);
			}
		}

		@Override
		protected int sizeOf(K key, RecyclingBitmapDrawable value) {
			return value.getByteSize();
		}

		@Override
		protected boolean isRecycled(K key, RecyclingBitmapDrawable value) {
			return value.recycled;
		}
	}


	/**
	 * BitmapDrawable with a recycled flag that the cache sets on removal and reads through
	 * isRecycled.
	 */
	public static class RecyclingBitmapDrawable extends BitmapDrawable {

		private boolean recycled = false;

		public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		/**
		 * From KitKat this reports the allocation size, which exceeds the pixel size after a
		 * reused bitmap is reconfigured smaller; a drawable without a bitmap counts as 0.
		 */
		public int getByteSize() {

			if (getBitmap() != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					return getBitmap().getAllocationByteCount();
				}
				else {
					return getBitmap().getByteCount();
				}
			}
			else {
				return 0;
			}
		}

		public boolean isRecycled() {
			return recycled;
		}

		public void setRecycled(boolean recycled) {
			this.recycled = recycled;
		}
	}


	/**
	 * Byte estimates assume 4 bytes per pixel; the constructor is package-private, and the sample
	 * size changes only through applySampleSize.
	 */
	public static class ImageSize {

		private int sampleSize;

		private int width;
		private int height;

		private int byteCount;

		ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
			this.sampleSize = 1;
			this.byteCount =  width * height * 4;
		}

		/**
		 * Integer division truncates the sampled dimensions: 1001x751 at sample 2 gives 500*375*4
		 * = 750,000 bytes.
		 */
		private void applySampleSize(int sampleSize) {
			this.sampleSize = sampleSize;

			if (sampleSize == 1) {
				byteCount = width * height * 4;
			}
			else {
				byteCount = (width / sampleSize) * (height / sampleSize) * 4;
			}
		}

		/**
		 * Picks the power of two nearest in log scale to the smaller shrink ratio and returns a
		 * new ImageSize with the original dimensions and that sample. Returns null when the image
		 * is not larger on both axes or the rounding gives 1. Example at sample 1: 4000x3000 to
		 * 1000x1000 gives ratios 4 and 3; log2 3 is about 1.58, which rounds to 2, so the sample
		 * is 4 and the result can fall below the target.
		 */
		public ImageSize scaledTo(int width, int height) {

			ImageSize result = null;

			if (isLargerThan(width, height)) {

				float actualRatioW = (this.width / sampleSize) / (float)width;
				float actualRatioH = (this.height / sampleSize) / (float)height;
				float ratio = Math.min(actualRatioW, actualRatioH);

				int newSampleSize = 1 << (int)Math.round(Math.log(ratio) / LN2);

				if (newSampleSize != 1) {
					result = new ImageSize(this.width, this.height);
					result.applySampleSize(newSampleSize);
				}
			}

			return result;
		}

		/**
		 * Strict on both axes against the sampled size, so equal dimensions do not count as
		 * larger.
		 */
		public boolean isLargerThan(int width, int height) {

			boolean result;

			if (sampleSize == 1) {
				result = this.width > width && this.height > height;
			}
			else {
				result = (this.width / sampleSize) > width && (this.height / sampleSize) > height;
			}

			return result;
		}
	}

	/**
	 * Turns a natural log into a base-2 exponent in scaledTo.
	 */
	private static final double LN2 = Math.log(2.0);

	private static BitmapCache instance;
}
