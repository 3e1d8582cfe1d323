/*
 * Shows help pages in an ImageSwitcher with swipe and indicator navigation, keeping the screen in
 * portrait. The pages are drawables whose names come from a string array resource and are resolved
 * to ids by name. showImage decodes each page straight from resources without any cache. When
 * decoding hits OutOfMemoryError, it asks MemoryManager to recycle everything and retries. If that
 * also fails, it clears the view and posts one more try 250 ms later. At most one such delayed
 * retry exists: the next navigation and onDestroy remove it.
 */
package app.imageviewer;

import bitmap.Gestures.SwipeListener;
import app.bitmap.ViewUtils;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.server.SessionManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.archiSevilla.R;

@SuppressLint("Registered")
public abstract class HelpActivity extends Activity implements ViewSwitcher.ViewFactory { 

	/*
	 * Help screens shown as a swipeable sequence of the drawables
	 * listed in R.array.help_items, with one indicator button per page.
	 * 
	 * */

	private static final int indicatorSize = (int)Math.ceil(30 * BitmapCache.getInstance().getDensity());

	private int imageCount;
	/**
	 * Index of the page on screen, or -1 before the first showImage call, when no indicator is yet
	 * active.
	 */
	private int currentIndex;
	/**
	 * Drawable ids resolved by name in onCreate; getIdentifier yields 0 for a name with no
	 * matching drawable.
	 */
	private int[] imageIds;

	protected ImageSwitcher imageSwitcher;

	private ImageButton[] indicatorButtons;
	private GestureDetector gestureDetector;

	/**
	 * Delayed decode posted after two failed attempts; kept so a later page change or onDestroy
	 * can remove it before it overwrites the view.
	 */
	private Runnable pendingUpdate;
	private LinearLayout indicatorLayout;

	protected boolean forward;

	/**
	 * Out-of-range indexes are ignored, and the indicator is moved even when every decode attempt
	 * fails.
	 */
	private void showImage(final int index){

		if (index < imageCount && index >= 0){

			boolean initial = currentIndex == -1;

			if (!initial)
				ViewUtils.setActivated(indicatorButtons[currentIndex], false);

			currentIndex = index;

			if (imageSwitcher != null){

				// Drops a retry for an earlier page so it cannot replace the page being shown now.
				if (pendingUpdate != null){
					imageSwitcher.removeCallbacks(pendingUpdate);
					pendingUpdate = null;
				}

				try{
					imageSwitcher.setImageDrawable(decodeDrawable(imageIds[index], imageSwitcher.getResources()));
				}
				catch (OutOfMemoryError ex){
					// Frees memory held by objects registered with MemoryManager before the second
					// attempt.
					MemoryManager.getInstance().recycleAll();

					try{
						imageSwitcher.setImageDrawable(decodeDrawable(imageIds[index], imageSwitcher.getResources()));
					}
					catch (OutOfMemoryError ex2){
						// Shows an empty view instead of the old page while the delayed retry
						// waits.
						imageSwitcher.setImageDrawable(null);
						pendingUpdate = new Runnable(){

							public void run() {
								try{
									imageSwitcher.setImageDrawable(decodeDrawable(imageIds[index], imageSwitcher.getResources()));
								}
								catch (OutOfMemoryError ex3){
									Log.e("Help Activity", "unable to load Drawable: " + index);
								}
								// Cleared after the retry whether or not it succeeds, so onDestroy
								// and showImage see no pending work.
								pendingUpdate = null;
							}
						};

						imageSwitcher.postDelayed(pendingUpdate, 250);
					}
				}
			}
			ViewUtils.setActivated(indicatorButtons[currentIndex], true);
		}
	}

	/**
	 * Decodes the full bitmap with no sampling options, so a large page can throw
	 * OutOfMemoryError, which showImage catches.
	 */
	private Drawable decodeDrawable(int id, Resources res){
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		return new BitmapDrawable(res, bitmap);
	}

	protected void setSlideDirection(boolean facingForward){
		if (forward != facingForward){
			forward = facingForward;
			imageSwitcher.setInAnimation(this, facingForward ? R.anim.slide_in_right : R.anim.slide_in_left);
			imageSwitcher.setOutAnimation(this, facingForward ? R.anim.slide_out_left : R.anim.slide_out_right);
		}
	}

	@Override
	public View makeView() {
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onBackPressed() {
		SessionManager.getInstance().notifyLevel(6);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requests portrait again after each configuration change the activity handles itself.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		String[] values = getResources().getStringArray(R.array.help_items);
		String packageName = context.getPackageName();

		imageIds = new int[values.length];

		pendingUpdate = null;

		setContentView(R.layout.activity_skhelp);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/* Buttons & LinearLayout*/

		indicatorLayout = (LinearLayout)findViewById(R.id.helpIndicator);
		imageCount = values.length;
		// With no items, indicatorButtons stays null and no layout listener is added; showImage
		// then rejects every index, so the null array is never read.
		if (imageCount > 0){
			indicatorButtons = new ImageButton[imageCount];
			if (indicatorLayout != null)
				indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			for (int i = 0; i < values.length; i++){
				imageIds[i] = context.getResources().getIdentifier(values[i], "drawable", packageName);
				indicatorButtons[i] = createIndicatorButton(i);
				if (indicatorLayout != null)
					indicatorLayout.addView(indicatorButtons[i]);
			}
		}

		// Must precede the first showImage so no indicator is turned off on the initial call.
		currentIndex = -1;
		imageSwitcher = (ImageSwitcher)findViewById(R.id.imageSwitcher);

		if (imageSwitcher != null){
			imageSwitcher.setFactory(this);

			//forward starts false so that the slide animations get set
			forward = false;
			setSlideDirection(true);
		}

		//show the requested help page, the first one by default
		showImage(getIntent().getIntExtra("org.example.app.HelpActivity.default", 0));

		// Unlike the gallery, the detector is always created; with no help items a swipe does
		// nothing.
		gestureDetector = new GestureDetector(this, new SwipeListener(){

			@Override
			public void onSwipeForward() {
				// Also keeps the modulo below from dividing by zero.
				if (imageCount == 0)
					return;
				setSlideDirection(true);
				// Wraps around: with 4 pages, forward from index 3 goes to (3+1)%4 = 0.
				showImage((currentIndex + 1) % imageCount);
				SessionManager.getInstance().notifyMessage(63, String.valueOf(currentIndex));
			}

			@Override
			public void onSwipeBackward() {
				if (imageCount == 0)
					return;
				setSlideDirection(false);
				// Backward from 0 goes to the last page, for example 3 of 4.
				showImage((currentIndex == 0 ? imageCount : currentIndex) - 1);
				SessionManager.getInstance().notifyMessage(63, String.valueOf(currentIndex));
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Removes a queued retry so it cannot run against a destroyed activity's views.
		if (pendingUpdate != null && imageSwitcher != null)
			imageSwitcher.removeCallbacks(pendingUpdate);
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

	public boolean onTouchEvent(MotionEvent me){
		// Activity.onTouchEvent receives only touches that no child view consumed, so swipes are
		// detected only over such areas, unlike the gallery's dispatch-level hook.
		return gestureDetector.onTouchEvent(me) || super.onTouchEvent(me);
	}

	/**
	 * Buttons start at indicatorSize wide and carry their index as a tag for clickListener.
	 */
	private ImageButton createIndicatorButton(final int index){
		ImageButton imageButton = new ImageButton(getApplicationContext());
		imageButton.setImageResource(R.drawable.view_help_button);
		imageButton.setTag(index);

		ViewUtils.setBackground(imageButton, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		imageButton.setLayoutParams(params);
		imageButton.setOnClickListener(clickListener);
		return imageButton;
	}

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
		@SuppressWarnings("deprecation")
		public void onGlobalLayout(){
			// Waits for a nonzero width, sizes the buttons once, then unregisters itself; for
			// example, 300 px over 4 pages gives 75 px, capped at indicatorSize.
			if (indicatorLayout.getWidth() > 0){
				int width = indicatorLayout.getWidth() / imageCount;
				if (width > indicatorSize)
					width = indicatorSize;

				for (ImageButton button : indicatorButtons){
					ViewGroup.LayoutParams params = button.getLayoutParams();
					params.width = width;
					button.setLayoutParams(params);
				}

				ViewUtils.removeGlobalLayoutListener(indicatorLayout, this);
			}
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v) {
			int index = (Integer)v.getTag();
			// Clicking the current page's button does nothing; otherwise the slide direction
			// follows whether the target comes after the current page.
			if (index != currentIndex){
				setSlideDirection(index > currentIndex);
				showImage(index);
				SessionManager.getInstance().notifyMessage(64, String.valueOf(index));
			}	
		}
	};
}
