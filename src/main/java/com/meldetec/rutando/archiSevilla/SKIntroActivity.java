/*
 * Specializes the shared intro screen by pointing its inherited view fields at this layout's ids,
 * running a logo slideshow and fading the logo in while the activity is started. bindViews runs
 * the parent binding first, then replaces the fields and layout flags with this screen's choices.
 * onStart and onStop pair the animation start and stop, so each visible period restarts the fade.
 */
package com.meldetec.rutando.archiSevilla;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.imageviewer.IntroActivity;
import app.settings.PlistSettings;

import java.util.ArrayList;

public class SKIntroActivity extends IntroActivity {

	private ImageView logoView;

	@Override
	protected void bindViews() {
		super.bindViews();

		logoView = findViewById(R.id.logo);

		// The view_01_icons text is split on a literal '|' (escaped because the separator is a
		// regex); each entry becomes a slide, timed by the logoDuration setting or 10000 when it
		// is unset.
		ArrayList<String> slideList = TextManager.parseStringList(TextManager.getInstance().getString("view_01_icons"), "\\|");
		ViewUtils.setSlideshow(logoView, ViewUtils.createSlideshow(getBaseContext(), slideList, PlistSettings.getInstance().getInt("logoDuration", 10000)));

		hintText = findViewById(R.id.labelEnter);
		overlayView = findViewById(R.id.centerBand);
		nameText = null;
		iconView = findViewById(R.id.backgroundFootImage);
		titleContainer = findViewById(R.id.backgroundFootFrame);
		subtitleText = findViewById(R.id.backgroundTitle);
		extraText = findViewById(R.id.backgroundTransitionTitle);
		leftButton = findViewById(R.id.btnNext);
		rightButton = findViewById(R.id.btnPrevious);
		buttonBar = findViewById(R.id.viewEnter);
		hintText = null;

        statusText = findViewById(R.id.progressText);
        progressBar = findViewById(R.id.progressBar);
        downloadButton = findViewById(R.id.cancelButton);

        flipped = false;
        reversed = true;

        // A top-left pivot makes any scale or rotation of the title container grow from that
        // corner instead of its centre.
        if (titleContainer != null) {
			titleContainer.setPivotX(0);
			titleContainer.setPivotY(0);
		}

		if (progressBar != null) {
			// The progress bar only displays progress and ignores user input
			progressBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});

			// Not focusable, so key events cannot move it either.
			progressBar.setFocusable(false);
		}

		if (downloadButton != null && hintText != null) {
			downloadButton.setTypeface(hintText.getTypeface());
		}

		horizontal = true;
		// The downloading frame and the button bar both start hidden once the views are bound.
		ViewUtils.setVisibility(findViewById(R.id.downloadingFrame), View.GONE);
		setButtonBarVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		// Started before the parent's onStart; onStop stops it before the parent runs.
		ViewUtils.startAnimation(logoView, getBaseContext(), android.R.anim.fade_in, 500, 500);
		super.onStart();
	}

	@Override
	public void onStop() {
		ViewUtils.stopAnimation(logoView);
		super.onStop();
	}
}
