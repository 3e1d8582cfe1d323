/*
 * Shows one point-of-interest card: bindCard fills the inflated layout from a navigation entry,
 * creates the PoiCard model and a guide subscription, and wires the panorama, route, video and
 * font-size buttons to one shared click listener. Each button's tag holds an action code that the
 * listener dispatches on. When the entry asks for location tracking, a ViewportController reports
 * positions that update a distance label and are stored in pendingLocation, which the route button
 * reads under the fragment's lock. The lifecycle callbacks pause and resume the content view and
 * controller, and onDestroyView releases what bindCard acquired.
 */
package card;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.database.JgDatabase;
import app.graphics.ViewportController;
import app.graphics.ViewportListener;
import app.guide.GuideMap;
import media.ResourceSize;
import app.guide.RouteItem;
import app.guide2.PoiCard;
import app.guide2.PoiImage;
import app.guide2.VideoItem;
import app.imageviewer.MainActivity;
import app.route.DeepLink;
import app.server.SessionManager;
import app.settings.PlistSettings;
import app.ui.BaseFragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.jg.JGView_05.ContentView;

import app.geo.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class CardFragment extends BaseFragment {

	private MainActivity.NavEntry cardData;
	/**
	 * Dispatches on the integer tag that setupButton stored: 0 panorama, 1 route, 2 video, 3 font
	 * size, whose percentage comes from the separate fontSizePercentage tag. Codes outside 0 to 3
	 * do nothing.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v!=null) {
				int action = (Integer)v.getTag();
				switch (action) {
					case 0:
						onPanoramaClicked();
						break;
					case 1:
						onRouteClicked();
						break;
					case 2:
						onVideoClicked();
						break;
					case 3:
						setFontSize( (Integer)v.getTag(R.id.fontSizePercentage) );
						break;
				}
			}
		}
	};
	private PoiCard cardModel2;
	private ImageView logo;
	private ContentView contentView;
	private ArrayList<ImageButton> sizeButtons;
	/**
	 * Guide handle taken from listener.getGuide in bindCard and given back through releaseGuide in
	 * onDestroyView.
	 */
	private GuideMap subscription;
	private ViewportController navigator;
	private GeoPoint targetLocation;
	private TextView distanceLabel;
	private TextView geoLabel;
	private String distanceFormat;
	/**
	 * Last position reported by the controller, written from the viewport callbacks and read by
	 * onRouteClicked, so every access is synchronized on the fragment. A null value means there is
	 * no live position.
	 */
	private GeoPoint pendingLocation;
	/**
	 * Lazy cache filled by getCards; bindCard sets it to null so a rebind builds it again from the
	 * new model.
	 */
	private ResourceSize[] cards;
	private int cardId;

	/**
	 * Applies the percentage to the content view and marks only the buttons whose stored
	 * percentage equals it as selected, so exactly the matching size button appears active.
	 */
	private void setFontSize(int newSize) {
		contentView.setFontSizePercentage(newSize);
		for (ImageButton sizeButton : sizeButtons) {
			int buttonSize = (Integer) sizeButton.getTag(R.id.fontSizePercentage);
			sizeButton.setSelected(buttonSize==newSize);
		}
	}

	private void onPanoramaClicked() {
		showCard(cardModel2.getKey(), 1);
		SessionManager.getInstance().notifyMessage(58, cardModel2.getKey());
	}

	private void onRouteClicked() {
		if (listener!=null && targetLocation!=null) {
			synchronized (this) {
				// With a known current position the listener gets a from-to request; otherwise it
				// gets only the destination. pendingLocation is cleared when tracking stops being
				// geographic, which leads to the destination-only branch.
				if (pendingLocation!=null) {
					listener.openDirections(
							pendingLocation.x, pendingLocation.y,
							targetLocation.x, targetLocation.y, cardModel2.getTitle()
					);
				} else {
					listener.openRoute(targetLocation.x, targetLocation.y, cardModel2.getTitle());
				}
			}
		}
	}

	private void onVideoClicked() {
		// Uses only the first video. The video button is shown only when getVideoCount() is above
		// zero, so the list is not empty when this runs.
		VideoItem item = cardModel2.getVideos().get(0);
		DeepLink cmd = new DeepLink(item.getUrl());
		sendCommand(cmd, false);
	}

	private void setupRoutePlayer() {
		navigator.setMoveThreshold(0.5f);
		navigator.addListener(new ViewportListener() {
			@Override
			public void onActiveChanged(ViewportController v, boolean playing, boolean geo) {
				ViewUtils.setVisibility(geoLabel, geo ? View.GONE : View.VISIBLE);
				ViewUtils.setVisibility(distanceLabel, geo ? View.VISIBLE : View.GONE);
				synchronized (CardFragment.this) {
					if (!geo) {
						pendingLocation = null;
					}
				}
			}

			@Override
			public void onViewChanged(ViewportController v, GeoPoint newPos, float speed) {
				// targetLocation is non-null here, because setupRoutePlayer is only called after
				// bindCard has checked it.
				float dist = (float) targetLocation.distanceTo(newPos);
				String text = TextManager.getInstance().formatDistanceAuto(dist);
				ViewUtils.setText(distanceLabel, String.format(distanceFormat, text));
				synchronized (CardFragment.this) {
					pendingLocation = newPos;
				}
			}
		}, 2);
	}

	/**
	 * Replaces placeholders in the view's current text using the given words, writes the result
	 * back into the view and returns it. With no view it returns null, and that null is then
	 * stored into the navigation entry.
	 */
	private String translateText(TextView textView, List<String> extraWords) {
		if (textView!=null) {
			String text = TextManager.replacePlaceholders(textView.getText().toString(), extraWords);
			textView.setText(text);
			return text;
		} else {
			return null;
		}
	}

	/**
	 * Stores the action code as the view's plain tag. Any tag already there is overwritten, which
	 * is why the font-size loop copies its percentage into another tag key first.
	 */
	private void setupButton(View buttonView, int visibility, int action) {
		if (buttonView!=null) {
			buttonView.setVisibility(visibility);
			buttonView.setTag(action);
			buttonView.setOnClickListener(buttonClickListener);
		}
	}

	private ResourceSize[] getCards() {
		if (cards==null) {
			cards = toCardArray( cardModel2.getImages() );
		}
		return cards;
	}

	private ResourceSize[] toCardArray(ArrayList<PoiImage> images) {
		int count = images.size();
		ResourceSize[] rv = new ResourceSize[count];
		for (int i=0; i<count; i++) {
			PoiImage image = images.get(i);
			rv[i] = image.getImageData();
		}
		return rv;
	}

	/**
	 * Creates a new instance of this fragment.
	 *
	 * @return A new instance of fragment CardFragment.
	 */
	public static CardFragment newInstance() {
		CardFragment fragment = new CardFragment();
		return fragment;
	}

	public void showCard(String id, int viewAction) {
		if (cardData!=null) {
			super.dispatchAction(id, viewAction, cardData, cardData.getPackageName(), cardData.getProgramName(), false);
		}
	}

	public void setCards(ArrayList<PoiImage> images) {
		if (listener!=null) {
			// The gallery always opens at the first image, and that image's id is the one
			// reported, so the list must hold at least one item.
			ResourceSize[] data = toCardArray(images);
			int index = 0;
			JgDatabase poiData = cardModel2!=null ? cardModel2.getDatabase() : null;
			listener.openGallery(data, poiData, index);
			SessionManager.getInstance().notifyMessage(77, String.valueOf(images.get(index).getId()));
		}
	}

	public void selectCard(int index) {
		if (listener!=null && cardModel2!=null) {
			listener.openGallery(
					getCards(),
					cardModel2.getDatabase(),
					index
			);
			SessionManager sm = SessionManager.getInstance();
			// Safe to read the field directly because getCards() on the line above has filled it.
			// A null entry is reported as the text "null".
			ResourceSize currentCard = cards[index];
			sm.notifyMessage(69, currentCard!=null ? String.valueOf(currentCard.getResourceId()) : "null");
		}
	}
	
	public CardFragment() {
		// Required empty public constructor
	}

	@Override
	protected String getItemKey() {
		return "CardFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rv = inflater.inflate(R.layout.fragment_jgview_05_card, container, false);
		return bindCard(rv, loadData());
	}

	@Override
	public void onDestroyView() {
		// Undoes what bindCard set up: it drops the viewport listeners and the content adapter,
		// then hands the guide subscription back and clears it so it is released only once.
		if (navigator!=null) navigator.clearListeners();
		if (contentView !=null) contentView.clearAdapter();
		cardModel2 = null;
		if (subscription!=null) {
			listener.releaseGuide(subscription);
			subscription = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		ViewUtils.startAnimation(logo, getContext(), android.R.anim.fade_in, 500, 500);
		if (contentView !=null) contentView.onResume();
		if (navigator!=null) navigator.resume();
		super.onStart();
	}

	@Override
	public void onStop() {
		ViewUtils.stopAnimation(logo);
		if (contentView!=null) contentView.onPause();
		if (navigator!=null) navigator.suspend();
		super.onStop();
	}
	
	protected View bindCard(View rv, MainActivity.NavEntry data) {
		// cards is cleared so getCards rebuilds it from the model created below, not from a
		// previous binding.
		notifyEvent(3);
		cardData = data;
		cards = null;
		if (rv!=null && data!=null) {
			logo = (ImageView)rv.findViewById(R.id.logo);
			TextManager txtman = TextManager.getInstance();
			ArrayList<String> btmImages = TextManager.parseStringList(txtman.getString("card_icons"), "\\|");
			AnimationDrawable images = ViewUtils.createSlideshow(getContext(), btmImages, PlistSettings.getInstance().getInt("logoDuration", 10000));
			ViewUtils.setSlideshow(logo, images);
			cardId = data.getGuideId();
			subscription = listener.getGuide(cardId, data.getGuideData());
			
			
			// Entries with a target already hold banner texts in their package and program names.
			// Otherwise the layout's banner texts are filled from route data, and the translated
			// strings are saved back into the entry so that showCard later dispatches with them.
			if (data.hasTarget()) {
				
				TextView txtTitle = (TextView)rv.findViewById(R.id.bannerTitle);
				ViewUtils.setText(txtTitle, data.getPackageName());
				TextView txtSubtitle = (TextView)rv.findViewById(R.id.bannerSubTitle);
				ViewUtils.setText(txtSubtitle, data.getProgramName());
				
			} else {

			RouteItem route = data.getGuide();
			// The lines from addLines are followed by four entries in this order: "guide", the
			// route text, "guidePackage" and the route's area text.
			List<String> knownWords = TextManager.addLines("guide", route.getTitle(), 2, new ArrayList<>());
			knownWords.add("guide");
			knownWords.add(route.getText());
			knownWords.add("guidePackage");
			knownWords.add(route.getAreaText());
			TextView txtTitle = (TextView)rv.findViewById(R.id.bannerTitle);
			data.setPackageName( translateText(txtTitle, knownWords) );
			TextView txtSubtitle = (TextView)rv.findViewById(R.id.bannerSubTitle);
			data.setProgramName( translateText(txtSubtitle, knownWords) );
			
			route.releaseBase();

			}
			
			cardModel2 = new PoiCard(
					getContext(),
					data.getGuideId(),
					data.getCatalog(),
					data.getExtra1(),
					subscription.getLanguageFilter()
			);
			
			TextView titleView = (TextView)rv.findViewById(R.id.descripTitle);
			if (titleView!=null) {
				titleView.setText( cardModel2.getTitle() );
				titleView.setSelected(true);
			}
			
			if (cardModel2.hasLocation()) {
				targetLocation = cardModel2.getPosition();
				distanceLabel = (TextView) rv.findViewById(R.id.distanceLabel);
				geoLabel = (TextView) rv.findViewById(R.id.geoLabel);
				ViewUtils.setText(geoLabel, cardModel2.getAddress());
				// Tracking starts only when the entry's location mode is positive and the model
				// has a position. Otherwise navigator stays null and the lifecycle methods skip
				// it.
				if ( data.getLocationMode()>0 && targetLocation!=null) {
					distanceFormat = TextManager.getInstance().getStringOr(R.string.view_05_card_gps_distance, "%s");
					navigator = new ViewportController(getContext());
					setupRoutePlayer();
				}
			}
			
			ImageView iconView = (ImageView)rv.findViewById(R.id.imgIcon);
			if (iconView!=null) iconView.setImageDrawable( cardModel2.getIconDrawable());

			contentView = (ContentView) rv.findViewById(R.id.contentView);
			if (contentView !=null) {
				sizeButtons = new ArrayList<>();
				// font size buttons are named btnSize_0, btnSize_1, ... and carry their percentage as tag
				int index = 0;
				ImageButton btnSize = (ImageButton)ViewUtils.findViewByName(rv, "btnSize_" + index);
				while (btnSize!=null) {
					// Parses the numeric text tag from the layout before setupButton replaces the
					// plain tag with action 3. For example, a button tagged "120" is stored as 120
					// and starts selected if the content view is already at 120 percent. The loop
					// ends at the first missing index, so a gap in the numbering hides every later
					// button.
					btnSize.setTag(R.id.fontSizePercentage, Integer.parseInt(btnSize.getTag().toString()));
					btnSize.setSelected(((Integer)btnSize.getTag(R.id.fontSizePercentage)) == contentView.getFontSizePercentage());
					sizeButtons.add(btnSize);
					setupButton(btnSize, View.VISIBLE, 3);
					index ++;
					btnSize = (ImageButton)ViewUtils.findViewByName(rv, "btnSize_" + index);
				}
				contentView.setParentFragment(this);
				contentView.bindSlideshow(cardModel2, data.isAudioEnabled());
			}
			
			// The panorama button is hidden when the listener reports navigation history, even if
			// the model enables panoramas.
			boolean visible = cardModel2.isPanoEnabled() && !listener.hasNavigationHistory();
			setupButton(rv.findViewById(R.id.panoBtnView), visible ? View.VISIBLE : View.GONE, 0);
			
			visible = cardModel2.getVideoCount()>0;
			setupButton(rv.findViewById(R.id.videoBtnView), visible ? View.VISIBLE : View.GONE, 2);
			
			visible = cardModel2.usesLocation();
			setupButton(rv.findViewById(R.id.routeToBtnView), visible ? View.VISIBLE : View.GONE, 1);
		}
		return rv;
	}
	
}
