/*
 * Shows images passed in the launching Intent as a parcel array, one at a time in a ViewSwitcher,
 * with swipes and a row of indicator buttons to move between them. Every move goes through
 * showImage. It cancels any load in flight and turns off the old indicator. It then fills the
 * switcher's next view from an LRU cache keyed by image index, or starts a ResourceLoadTask that
 * fills both the cache and the view when it finishes. The activity registers with MemoryManager as
 * a Reclaimable so its cache can be emptied on demand, and onCreate must install the view factory
 * before the first showImage call.
 */
package app.imageviewer;

import bitmap.Gestures.SwipeListener;
import app.bitmap.ViewUtils;
import app.database.JgDatabase.DatabaseParcel;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.BitmapCache.RecyclingBitmapDrawable;
import app.graphics.MemoryManager;
import app.graphics.MemoryManager.Reclaimable;
import app.server.SessionManager;
import view.ResourceLoadListener;
import view.ResourceLoadTask;
import media.ResourceSize;
import view.ResourceView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.archiSevilla.R;

import java.util.ArrayList;

public abstract class GalleryActivity extends Activity implements ViewSwitcher.ViewFactory, Reclaimable {

	/*
	 * Image gallery with swipe navigation and one indicator button per image.
	 * Loaded drawables are kept in a memory-bounded cache.
	 * 
	 * */
	private int imageCount;

	/**
	 * Upper bound in pixels for each indicator button's width, read from a dimension resource in
	 * onCreate; the layout listener narrows buttons below it when the row is too short to fit them
	 * all.
	 */
	private int circleMaxSize;
	/**
	 * Index of the image on screen, or -1 before the first showImage call; the -1 case makes
	 * showImage fill the current view without animating instead of the next view.
	 */
	private int currentIndex;
	private JgDatabase source;

	private ViewSwitcher imageSwitcher;
	
	/**
	 * Direction the slide animations are currently set for; setSlideDirection reloads animations
	 * only when this changes.
	 */
	private boolean forward;

	private LinearLayout indicatorLayout;
	private ImageButton[] indicatorButtons;
	private ArrayList<ResourceSize> images;
	private GestureDetector gestureDetector;

	/**
	 * Loaded drawables keyed by image index; set to null on back press, after which showImage
	 * ignores every call and finished loads are no longer cached.
	 */
	private BitmapCache.BitmapLruCache<Integer> drawableCache;
	
	/**
	 * Load started by the latest showImage; onLoaded clears it only when the finishing task is
	 * still this one, so an older task cannot clear a newer one.
	 */
	private ResourceLoadTask loadTask;

	/**
	 * Builds a backgroundless button tagged with its index, which clickListener reads back to
	 * choose the image; its width starts at circleMaxSize until the layout listener resizes it.
	 */
	private ImageButton createIndicatorButton(final int index){
		ImageButton imageButton = new ImageButton(getApplicationContext());
		imageButton.setImageResource(R.drawable.view_help_button);
		imageButton.setTag(index);

		ViewUtils.setBackground(imageButton, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		imageButton.setLayoutParams(params);
		imageButton.setOnClickListener(clickListener);
		return imageButton;
	}

	/**
	 * Forward slides the new image in from the right and the old one out to the left; backward
	 * mirrors both.
	 */
	private void setSlideDirection(boolean facingForward){
		if (forward != facingForward){
			forward = facingForward;
			imageSwitcher.setInAnimation(this, facingForward ? R.anim.slide_in_right : R.anim.slide_in_left);
			imageSwitcher.setOutAnimation(this, facingForward ? R.anim.slide_out_left : R.anim.slide_out_right);
		}
	}
	
	/**
	 * Out-of-range indexes are ignored; later calls fill the next view and call showNext, so the
	 * old view's drawable is flagged recycled only after it has been replaced on screen.
	 */
	private void showImage(final int index){
		if (index < imageCount && index >= 0 && drawableCache != null){

			boolean initial = (currentIndex == -1);
			RecyclingBitmapDrawable oldDrawable = null;
			
			if (!initial){
				// Stops an earlier, slower load from writing its bitmap into a view the switcher
				// will reuse.
				cancelLoad();
				
				ViewUtils.setActivated(indicatorButtons[currentIndex], false);
				
				ResourceView resourceView = (ResourceView)imageSwitcher.getCurrentView();
				
				// Taken before switching so its bitmap can be marked recycled once the view no
				// longer shows it.
				oldDrawable = resourceView.getImageDrawable();
			}

			currentIndex = index;

			final ViewSwitcher imageSwitcher = this.imageSwitcher;

			if (imageSwitcher != null){

				final ResourceView view = (ResourceView)(initial ? imageSwitcher.getCurrentView() : imageSwitcher.getNextView());
				final ResourceSize info = images.get(currentIndex);

				RecyclingBitmapDrawable drawable = drawableCache.get(index);
				
				if (drawable != null){
					view.setImageDrawable(drawable);					
				}
				else{
					
					// The database is handed to the task only when the image info says it needs
					// one.
					loadTask = new ResourceLoadTask(info.needsDatabase() ? source : null, new ResourceLoadListener(){
	
						@Override
						public void onLoaded(ResourceLoadTask task, RecyclingBitmapDrawable drawable) {
							
							if (task == loadTask)
								loadTask = null;
							
							if (drawable != null){
								if (drawableCache != null)
									drawableCache.put(index, drawable);
								view.setImageDrawable(drawable);
							}
						}
						
					});

					loadTask.execute(info);
				}
				
				view.setImageInfo(info);

				if (!initial)
					imageSwitcher.showNext();
			}
			
			if (oldDrawable != null)
				oldDrawable.setRecycled(true);
						
			// Runs on both the cached and the loading path, so the indicator updates at once even
			// while the bitmap is still loading.
			ViewUtils.setActivated(indicatorButtons[currentIndex], true);
		}
	}

	private void cancelLoad(){
		
		if (loadTask != null){
			loadTask.cancel(false);
			loadTask = null;
		}
	}
	
	/**
	 * Asks the cache to evict its whole current size and returns how much the size dropped; the
	 * requested size is not used.
	 */
	@Override
	public long free(long size) {
		if (drawableCache != null){
			long free = drawableCache.size();
			drawableCache.evict(drawableCache.size());
			free -= drawableCache.size();
			return free;
		}

		return 0;
	}

	@Override
	public void recycle() {
		free(0);
	}

	/**
	 * Feeds every touch to the swipe detector before normal dispatch, so swipes are seen even over
	 * child views, while the detector's result is ignored so children still get the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public View makeView() {
		ResourceView view = new ResourceView(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onBackPressed() {
		// Emptying and dropping the cache here makes later showImage calls and finishing loads do
		// nothing.
		if (drawableCache != null){
			drawableCache.clear();
		}
		drawableCache = null;
		SessionManager.getInstance().notifyLevel(6);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getApplicationContext();

		circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);
		
		if (drawableCache == null){
			// Created before registration so free() always finds a cache once MemoryManager can
			// call it.
			drawableCache = new BitmapCache.BitmapLruCache<Integer>(MemoryManager.getInstance().getLimit(0.25f, 52428800));
		}

		MemoryManager.getInstance().register(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cagallery);

		Intent intent = getIntent();

		if (intent != null){

			DatabaseParcel parcel = intent.getParcelableExtra("org.example.app.GalleryActivity.source");
			source = parcel != null ? parcel.toDatabase() : null;

			Parcelable[] parcels = intent.getParcelableArrayExtra("org.example.app.GalleryActivity.images");
			// A missing extra means zero images, and showImage then rejects every index.
			imageCount = parcels != null ? parcels.length : 0;

			images = new ArrayList<ResourceSize>(imageCount);
			indicatorButtons = new ImageButton[imageCount];

			indicatorLayout = (LinearLayout)findViewById(R.id.imageIndicator);
			
			if (indicatorLayout != null){
				// A single image needs no indicator row, so the row is hidden and no resize
				// listener is installed.
				if (imageCount > 1){
					indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				}
				else{
					indicatorLayout.setVisibility(View.GONE);
				}
			}
				

			if (parcels != null)
				for (int i = 0; i < imageCount; i++){
					images.add((ResourceSize)parcels[i]);
					indicatorButtons[i] = createIndicatorButton(i);
					if (indicatorLayout != null)
						indicatorLayout.addView(indicatorButtons[i]);
				}

			// Must precede the first showImage so it takes the initial, non-animated path.
			currentIndex = -1;
			imageSwitcher = (ViewSwitcher)findViewById(R.id.imageSwitcher);

			if (imageSwitcher != null){
				imageSwitcher.setFactory(this);

				//forward starts false so that the slide animations get set
				forward = false;
				setSlideDirection(true);
			}

			//restore the saved position, else show the requested default image
			showImage(savedInstanceState == null ? intent.getIntExtra("org.example.app.GalleryActivity.default", 0) : savedInstanceState.getInt("image", intent.getIntExtra("org.example.app.GalleryActivity.default", 0)));

			// The first two swipe thresholds are multiplied by density so they stay in
			// device-independent units; the third is passed unscaled.
			float density = context.getResources().getDisplayMetrics().density;

			if (imageCount > 1){
				gestureDetector = new GestureDetector(this, new SwipeListener((int)(90 * density), (int)(140 * density),350){

					@Override
					public void onSwipeForward() {
						setSlideDirection(true);
						// Wraps around: with 5 images, forward from index 4 goes to (4+1)%5 = 0.
						showImage((currentIndex + 1) % imageCount);
						SessionManager.getInstance().notifyMessage(65, String.valueOf(currentIndex));
					}

					@Override
					public void onSwipeBackward() {
						setSlideDirection(false);
						// Backward from 0 goes to imageCount-1, for example 4 of 5; otherwise to
						// currentIndex-1.
						showImage((currentIndex == 0 ? imageCount : currentIndex) - 1);
						SessionManager.getInstance().notifyMessage(65, String.valueOf(currentIndex));
					}
				});
			}
			else
				gestureDetector = null;
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	protected void onDestroy() {
        // The pending load is cancelled before unregistering, so its callback is not left feeding
        // a cache the manager no longer reclaims.
        cancelLoad();
		MemoryManager.getInstance().unregister(this);
        ViewUtils.removeGlobalLayoutListener(indicatorLayout, layoutListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionManager.getInstance().stopRunning();
	}


	public void onPressBack(View view) {
		onBackPressed();
	}


	@Override
	protected void onResume() {
		super.onResume();
		SessionManager.getInstance().startRunning();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity reopens on the same image.
		outState.putInt("image", currentIndex);
	}

	/*
	 * OnGlobalLayoutListener for the interface.
	 * 
	 * Whenever the position of the views or the visibility changes,
	 * this listener is called.
	 * 
	 * */

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){

		// Width seen at the last resize; setting layout params triggers another layout pass, and
		// this check stops that pass from resizing again.
		private int lastWidth = 0;

		public void onGlobalLayout() {
			if (indicatorLayout.getWidth() != lastWidth){
				lastWidth = indicatorLayout.getWidth();
				// For example, 600 px over 5 images gives 120 px per button, then capped at
				// circleMaxSize.
				int width = lastWidth / imageCount;
				if (width > circleMaxSize)
					width = circleMaxSize;

				for (ImageButton button : indicatorButtons){
					ViewGroup.LayoutParams params = button.getLayoutParams();
					params.width = width;
					button.setLayoutParams(params);
				}
			}
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			// Clicking the shown image's button does nothing; otherwise the slide direction
			// depends on whether the target comes after the current index.
			if (index != currentIndex){
				setSlideDirection(index > currentIndex);
				showImage(index);
				SessionManager.getInstance().notifyMessage(66, String.valueOf(index));
			}	
		}
	};
}
