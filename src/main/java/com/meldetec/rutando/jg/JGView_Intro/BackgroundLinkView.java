/*
 * Shows one deep link as a tappable card with a button label, two title lines and an enter button,
 * all inflated into this RelativeLayout. bind stores the link and picks one of two modes. A
 * positioned link gets a pressed/normal background, and its text and button are hidden. Any other
 * link gets a colour style from its flags, a button label and split titles. Taps on the card or
 * the enter button pass the bound link to the listener when both are set, and constraints built on
 * first attachment to the ConstraintLayout parent are reused by later bind calls.
 */
package com.meldetec.rutando.jg.JGView_Intro;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.meldetec.rutando.archiSevilla.R;

import app.gallery.LinkClickListener;

import app.route.PositionedDeepLink;

public class BackgroundLinkView
	extends RelativeLayout
{
	private TextView buttonLabel;
	private TextView titleUpLabel;
	private TextView titleDownLabel;
	private ImageView enterButton;

	private LinkClickListener listener;

	/**
	 * Captured on the first attach only; once it is non-null, the constraint set has been built.
	 */
	private ConstraintLayout.LayoutParams layoutParams;
	private ConstraintSet constraintSet;
	/**
	 * The bound link, null until bind receives one; the click handlers do nothing while it is
	 * null.
	 */
	private PositionedDeepLink item;

	public BackgroundLinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Reads three fields of the style flags: bits 0xF00 pick the background, a low nibble of 0x1
	 * picks the light button-label colour, and bits 0xF0 equal to 0x10 pick the light title
	 * colour. For example 0x211 gives the green background with light label and titles, while
	 * 0x400 falls through the default case to the dark background.
	 */
	private void applyStyle(int style) {
		switch (style & 0xF00) {
			default:
			case 0x000:
				ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_dark));
				break;

			case 0x100:
				ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_purple));
				break;

			case 0x200:
				ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_green));
				break;

			case 0x300:
				ViewUtils.setBackground(this, ViewUtils.getDrawable(getContext(), R.drawable.linkview_backgroud_red));
				break;
		}

		ViewUtils.setTextColor(buttonLabel, (style & 0xF) == 0x1
			? ViewUtils.getColor(getContext(), R.color.link_info_light)
			: ViewUtils.getColor(getContext(), R.color.link_info_dark));

		final int titleColor = (style & 0xF0) == 0x10
			? R.color.link_title_light
			: R.color.link_title_dark;

		ViewUtils.setTextColor(titleUpLabel, ViewUtils.getColor(getContext(), titleColor));
		ViewUtils.setTextColor(titleDownLabel, ViewUtils.getColor(getContext(), titleColor));
	}

	/**
	 * The pressed state must be added before the wildcard, because a StateListDrawable uses the
	 * first entry that matches and the wildcard matches every state. A null drawable is left out,
	 * so with both null the result has no states.
	 */
	private Drawable stateDrawable(Drawable pressed, Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		if (pressed != null) {
			drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		}

		if (normal != null) {
			drawable.addState(StateSet.WILD_CARD, normal);
		}

		return drawable;
	}

	/**
	 * Builds the constraint set from the layout params seen on first attach but does not apply it;
	 * bind applies it later for links without a position flag. The margin used is the one on the
	 * chosen edge.
	 */
	private void applyConstraints() {
		constraintSet = new ConstraintSet();

		final int viewId = getId();
		// A negative horizontal constraint anchors the view to the parent's right edge
		if (layoutParams.leftToLeft < 0) {
			constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, layoutParams.rightMargin);
		} else {
			constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, layoutParams.leftMargin);
		}

		// A negative vertical constraint anchors the view to the parent's bottom edge
		if (layoutParams.topToTop < 0) {
			constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
		} else {
			constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, layoutParams.topMargin);
		}

		constraintSet.constrainWidth(viewId, layoutParams.width);
		constraintSet.constrainHeight(viewId, layoutParams.height);
	}

	/**
	 * Fills at most two title lines: the first part goes to the upper label and the second to the
	 * lower one, further parts are dropped, and a single line goes to the lower label with the
	 * upper cleared. For example "A\nB" gives up "A", down "B", while "A\n" yields one part
	 * because String.split drops trailing empty strings, so "A" goes down.
	 */
	private void setTitle(String title) {
		String[] tmpTitle;
		if (TextManager.isEmpty(title)) {
			tmpTitle = new String[]{""};
		} else {
			tmpTitle = title.split("\n");
		}

		if (tmpTitle.length > 1) {
			ViewUtils.setText(titleUpLabel, tmpTitle[0]);
			ViewUtils.setText(titleDownLabel, tmpTitle[1]);
		} else {
			ViewUtils.setText(titleDownLabel, tmpTitle[0]);
			ViewUtils.setText(titleUpLabel, "");
		}
	}

	/**
	 * Called from the constructor, so the child views and both click handlers exist before any
	 * bind.
	 */
	public void init(Context context) {
		inflate(context, R.layout.skview_01_link_view, this);
		buttonLabel = findViewById(R.id.buttonLabel);
		titleUpLabel = findViewById(R.id.titleLabelUp);
		titleDownLabel = findViewById(R.id.titleLabelDown);
		enterButton = findViewById(R.id.btnEnter);
		// The enter button and the whole card both report the same bound link.
		ViewUtils.setClickListener(enterButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && item != null) {
					listener.onLinkClicked(item);
				}
			}
		});

		ViewUtils.setClickListener(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && item != null) {
					listener.onLinkClicked(item);
				}
			}
		});

		// Starts with the dark background and dark text colours until a bound link supplies its
		// flags.
		applyStyle(0);

		// Outside the layout editor the view starts hidden with no link; in the editor preview it
		// stays visible.
		if (!isInEditMode()) {
			bind(null, null, null);
		}
	}

	/**
	 * Replaces the bound link even with null, which clears it and hides the view. The two
	 * drawables are used only for a positioned link: linkBackgroundDown while pressed and
	 * linkBackgroundUp otherwise.
	 */
	public void bind(PositionedDeepLink link, Drawable linkBackgroundDown, Drawable linkBackgroundUp) {
		item = link;

		if (link != null) {
			if (link.hasPositionFlag()) {
				ViewUtils.setBackground(this, stateDrawable(linkBackgroundDown, linkBackgroundUp));

				// The constraint set exists only after the first attach; before that,
				// onAttachedToWindow applies the positioned layout instead.
				if (constraintSet != null) {
					link.applyLayout(this);
				}

				ViewUtils.setText(titleDownLabel, "");
				ViewUtils.setText(titleUpLabel, "");

				ViewUtils.setVisibility(enterButton, View.INVISIBLE);
				ViewUtils.setVisibility(buttonLabel, View.INVISIBLE);
			} else {
				ViewUtils.setVisibility(buttonLabel, View.VISIBLE);
				ViewUtils.setVisibility(enterButton, View.VISIBLE);

				if (constraintSet != null) {
					// Casts the parent to ConstraintLayout, matching the layout params cast made
					// on attach.
					constraintSet.applyTo((ConstraintLayout) getParent());
				}

				applyStyle(link.getFlags());
				// An empty position falls back to the default link title string.
				ViewUtils.setText(buttonLabel, TextManager.isEmpty(link.getPosition())
					? TextManager.getInstance().getString(R.string.view_01_link_title)
					: link.getPosition());

				setTitle(link.getTitle());
			}
		}

		// INVISIBLE rather than GONE keeps the space the view takes in its parent.
		ViewUtils.setVisibility(this, link == null ? View.INVISIBLE : View.VISIBLE);
	}

	public PositionedDeepLink getItem() {
		return item;
	}

	public void setListener(LinkClickListener listener) {
		this.listener = listener;
	}

	public LinkClickListener getListener() {
		return listener;
	}

	/**
	 * Runs the setup once, since layoutParams stays non-null afterwards; a positioned link bound
	 * before attachment gets its layout here.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (layoutParams == null) {
			layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();
			applyConstraints();

			if (item != null && item.hasPositionFlag()) {
				item.applyLayout(this);
			}
		}
	}
}
