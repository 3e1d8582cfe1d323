/*
 * Shows a series of panoramas in an AR view, with point-of-interest hotspots, a slide-up list of
 * those hotspots, a minicard for the selected one and optional audio. initViews gets a guide map
 * from the host listener and starts it loading. mapListener sets two readiness flags, and
 * refreshPanorama builds and shows a panorama's hotspots only once both flags are set and a
 * panorama is chosen. Selection, location and orientation events from arViewListener drive
 * selectedItem, the minicard and playback. Audio runs either through a MediaPlayer or through the
 * minicard's JGAudioPlayer, and stopAudio tears down whichever is active. The keys written in
 * onSaveInstanceState are read back in initViews and showPanorama.
 */
package ui.panorama;

import events.ViewListener;
import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.geometry.DistanceInfo;
import app.geo.GeoPoint;
import app.graphics.BitmapCache;
import app.guide.GuideMap;
import app.guide.ListenerStub;
import app.guide.MapListener;
import app.guide.Poi;
import app.guide.RouteItem;
import app.guide2.Panorama;
import app.guide2.PoiCard;
import app.imageviewer.AppSettings;
import app.imageviewer.MainActivity;
import app.sensor.SensorTracker;
import app.server.SessionManager;
import app.settings.PlistSettings;
import app.texture.GLTextureCache;
import app.marker.MapOverlay;
import app.ui.BaseFragment;
import app.ui.PoiCardListener;
import app.ui.PoiCardListenerBase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.arrows.ARItem;
import com.meldetec.library.extensions.arrows.ARItemOptions;
import com.meldetec.library.extensions.arrows.JGARView;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every per-view field is reset in initViews, so a recreated view starts from the same state
 * whether or not a saved Bundle is present.
 */
public class PanoFragment extends BaseFragment {

    private ImageView logoView;
    private static final android.view.animation.Interpolator ACCELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Latest horizontal orientation reported by the AR view; it is kept so showMinicard can apply
     * it to a minicard that was hidden while the orientation changed.
     */
    private float compassHeading;
    /**
     * Guide map obtained from the host in initViews and handed back in onDestroyView; once it is
     * null, refreshPanorama does nothing.
     */
    private GuideMap panoLoader;
    private   GeoPoint userLocation;
    /**
     * Set when the texture layer arrives; refreshPanorama needs both this and hasPanoData, so
     * whichever map callback comes last triggers the first hotspot build.
     */
    private boolean hasImages;
    private boolean hasPanoData;
    private MainActivity.NavEntry poiSource;
    private ArrayList<Panorama> panoramas;
    private TextView progressTitle;
    private boolean listShown;
    /**
     * Non-null while the list frame is on screen or animating; showList sets it and
     * listHiddenListener clears it when the slide-down ends.
     */
    private View activeListFrame;
    private View listFrame;
    private ImageButton showListButton;
    private boolean listWidthSet;
    /**
     * Non-null while the minicard is visible or animating; posted runnables check it again because
     * minicardHiddenListener can null it before they run.
     */
    private PoiMinicardView activeMinicard;
    private boolean minicardWidthSet;
    private ARItem selectedItem;
    private JGARView arView;
    private TextView progressText;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private PoiMinicardView minicardView;
    private ListView listView;
    private View loadingFrame;
    private ProgressBar loadingBar;
    /**
     * -1 means no panorama is shown yet; it blocks refreshPanorama and lets the first showPanorama
     * pass its change check even for index 0.
     */
    private int currentPano;
    private boolean audioEnabled;
    private ImageButton audioButton;
    /**
     * Pixel sizes from resources that are multiplied again by BitmapCache density before they are
     * compared with the parent width or used as a width.
     */
    private float thresholdWidth;
    private float maxMinicardWidth;
    /**
     * Restored audioguide state; it is applied once, when the saved selection is re-selected in
     * refreshPanorama, and then cleared.
     */
    private Bundle pendingAudioState;
    /**
     * POI id to re-select after restore; refreshPanorama clears it after the first pass that has
     * data, whether or not a match was found.
     */
    private String pendingSelectionId;
    /**
     * True when the minicard's navigation list must be rebuilt at the next bindMinicard because
     * items changed while no minicard was active.
     */
    private boolean listRefreshPending;
    /**
     * Set just before a programmatic re-selection so the matching onSelectionChanged skips the
     * look-at, list slide and audio steps.
     */
    private boolean skipNextSelection;
    private PanoListAdapter listAdapter;
    private int initialPanoIndex;
    private MediaPlayer mediaPlayer;
    /**
     * Seek position used when a prepared MediaPlayer starts: 0 for a fresh file, -1 after
     * stopAudio.
     */
    private int audioPosition;
    private JGAudioPlayer audioPlayer;
    /**
     * The text that the layout gives progressText, used later as a String.format pattern with the
     * 1-based panorama index and the panorama count.
     */
    private String progressFormat;
    /**
     * Keeps the minicard's navigation title and category format from being set more than once per
     * view.
     */
    private boolean titlesNeedSetup;

    /**
     * Each callback sets one readiness flag and calls refreshPanorama, so hotspots are built only
     * after both the POI data and the textures are loaded.
     */
    private MapListener mapListener = new ListenerStub() {
        @Override
        public void onTouchDown(GuideMap guideMap, MapOverlay e) {
            hasPanoData = true;
            refreshPanorama();
        }

        @Override
        public void onLayerChange(GuideMap map, GLTextureCache panoMap) {
            // Textures go to the AR view before the flag is set, so icon entries exist when
            // refreshPanorama looks them up in the cache.
            if( arView != null )
                arView.setImageListGL(panoMap);
            hasImages = true;
            refreshPanorama();
        }
    };

    /**
     * Only attached to text items (see setSelectedItem); distance updates are posted to the
     * minicard so the view is changed on its own thread.
     */
    private ARItem.ItemListener itemListener = new ARItem.ItemListenerAdapter() {
        @Override
        public void onDistanceChanged(ARItem item, final float distance) {
            if( activeMinicard != null )
                activeMinicard.post(new Runnable() {
                    public void run() {
                        if( activeMinicard != null )
                            activeMinicard.setDistance(distance);
                    }});
        }
    };

    /**
     * A tap in the list is routed through the AR view's selection; the message carries the POI id,
     * or an empty string when the item has no Poi.
     */
    private PanoListAdapter.SelectionListener selectionListener = new PanoListAdapter.SelectionListener() {
        @Override
        public void onItemSelected(PanoListAdapter adapter, ARItem item) {
            if( arView != null ) {
                arView.selectItem(item);
                Poi poi = (Poi) item.getData();
                SessionManager.getInstance().notifyMessage(76, poi != null ? poi.getPoiId() : "");
            }
        }
    };

    /**
     * Updates the flag, the button's selected state and the host; turning audio off also stops
     * current playback, but turning it on starts nothing.
     */
    private void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        ViewUtils.setSelected(audioButton, enabled);
        if( listener != null )
            listener.setAudioEnabled(enabled, false);
        if( !enabled )
            stopAudio();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);
        // The navigation entry comes from the base fragment; when it is null, initViews returns
        // the inflated view without binding any widget.
        MainActivity.NavEntry navEntry = loadData();

        return this.initViews(view, navEntry, savedInstanceState);
    }

    private View initViews(View rootView, MainActivity.NavEntry navEntry, Bundle savedInstanceState) {
        // Read before anything else because showList, showMinicard and showMinicardFor compare
        // against them.
        thresholdWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        maxMinicardWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);

        notifyEvent(6);

        poiSource  = navEntry;
        // These resets run before the null check, so even an unbound view starts with no
        // selection, no list and audio on.
        hasImages  = hasPanoData = false;
        setSelectedItem(null);
        minicardWidthSet = listWidthSet = false;
        // -1 marks that no MediaPlayer position is pending.
        audioPosition = -1;
        audioEnabled = true;
        skipNextSelection = false;
        listShown = false;
        listRefreshPending = true;
        titlesNeedSetup = true;

        if(rootView != null && navEntry != null ) {

            logoView = (ImageView) rootView.findViewById(R.id.logo);
            // Logo slideshow images come from the "pano_icons" text split on '|'; each image stays
            // 10000 ms unless "logoDuration" overrides it.
            ArrayList<String> tmpc = TextManager.parseStringList(TextManager.getInstance().getString("pano_icons"), "\\|");
            ViewUtils.setSlideshow(logoView, ViewUtils.createSlideshow(getContext(), tmpc, PlistSettings.getInstance().getInt("logoDuration", 10*1000)));

            // Create the guide map that loads the panorama data
            initialPanoIndex = navEntry.getGuideId();
            panoLoader = listener.getGuide(initialPanoIndex, poiSource.getGuideData());
            listAdapter = new PanoListAdapter(rootView.getContext());
            listAdapter.setSelectionListener(selectionListener);

            // With no saved state, the entry's extras are read through the same keys, so an entry
            // can open a given panorama, angle and selection.
            if( savedInstanceState == null )
                savedInstanceState = navEntry.getExtras();
            if( savedInstanceState != null ) {
                pendingSelectionId = savedInstanceState.getString("selected");
                // Bundle.getDouble returns 0.0 for a missing key, so a Bundle without location
                // keys still yields a non-null GeoPoint at (0, 0).
                userLocation = new GeoPoint(savedInstanceState.getDouble("location_x"), savedInstanceState.getDouble("location_y"));
                pendingAudioState = savedInstanceState.getBundle("audioguide");
            } else
                pendingSelectionId = null;

            // minicard view
            minicardView = (PoiMinicardView) rootView.findViewById(R.id.minicardView);
            if( minicardView != null ) {
                minicardView.setForcedShowDistance(true);
                minicardView.setListener(minicardListener);
                minicardView.setUsingMercatorRepresentation(true);
                minicardView.setNavigationGroupType(0);
            }

            listFrame = rootView.findViewById(R.id.listViewFrame);
            // list view of pois
            listView = (ListView) rootView.findViewById(R.id.listView);
            if( listView != null )
                listView.setAdapter(listAdapter);

            TextView bannerTitle = (TextView) rootView.findViewById(R.id.bannerTitle);
            // With a target, the banner shows the package name; otherwise placeholders in the
            // banner's layout text (or bannerTitlePano when bannerTitle is absent) are filled from
            // the guide's title, text and area lines.
            if( navEntry.hasTarget() && bannerTitle != null )
                ViewUtils.setText(bannerTitle, navEntry.getPackageName());
            else {
                if( bannerTitle == null )
                    bannerTitle = (TextView) rootView.findViewById(R.id.bannerTitlePano);
                RouteItem currentGuide = navEntry.getGuide();
                List<String> lines = TextManager.addLines("guide", currentGuide.getTitle(), 2, new ArrayList<>());
                lines.add("guide");
                lines.add(currentGuide.getText());
                lines.add("guidePackage");
                lines.add(currentGuide.getAreaText());
                setTitleText(bannerTitle, lines);
                // Called after every needed text has been read from the guide.
                currentGuide.releaseBase();
            }

            progressTitle = (TextView) rootView.findViewById(R.id.bannerSubTitle);
            loadingFrame = rootView.findViewById(R.id.loadingFrame);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingView);

            // Adjust view for enable list of POIs
            showListButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnShowItemList), this.showListClickListener);
            ViewUtils.setClickListener(rootView.findViewById(R.id.btnHideItemList), this.hideListClickListener);

            nextButton = (ImageButton) rootView.findViewById(R.id.btnNext);
            previousButton = (ImageButton) rootView.findViewById(R.id.btnPrevious);
            progressText = (TextView) rootView.findViewById(R.id.progressText);

            // AR view
            arView = (JGARView) rootView.findViewById(R.id.arView);
            // Captured before showPanorama overwrites progressText with formatted text; without it
            // the pattern would be lost after the first update.
            progressFormat = progressText != null ? (String) progressText.getText() : "";

            if( AppSettings.showRefreshGl )
                ViewUtils.setVisibility(rootView.findViewById(R.id.refreshGL), View.VISIBLE);

            // Reset here so the showPanorama call below always applies its panorama, including
            // index 0.
            currentPano = -1;
            if( arView != null ) {
                SensorTracker.initialize(rootView.getContext());
                arView.setBitmapLoader(BitmapCache.getInstance());
                // The map listener is registered before startLoad, so both readiness callbacks go
                // to mapListener.
                panoLoader.loadPanoMap();
                panoLoader.addListener(mapListener);
                panoLoader.startLoad();
                arView.setListener(arViewListener);
                // Scale fraction from resources; near items get height 1.5 and width 40, far items
                // height 2.5 and width 20, each multiplied by it (with 2.0: 3/80 and 5/40).
                float density = getResources().getFraction(R.fraction.pano_scale,1,1);
                arView.setHeightNearARItem(1.5f * density);
                arView.setHeightFarARItem(2.5f * density);
                arView.setWidthNearARItem(40f * density);
                arView.setWidthFarARItem(20f * density);
                arView.setSensorEnabled(true);

                // Load the panoramas and go to the saved one (or the first)
                panoramas = PoiCard.loadPanos(navEntry.getExtra1(), initialPanoIndex, navEntry.getCatalog());
                if (panoramas.size() > 0) {
                    if( nextButton != null )
                        nextButton.setOnClickListener(panoNavListener);
                    if( previousButton != null )
                        previousButton.setOnClickListener(panoNavListener);

                    // Saved or entry-provided index, 0 by default; the same Bundle is passed on so
                    // zoom and angles are restored too.
                    int pano = savedInstanceState != null ? savedInstanceState.getInt("pano", 0) : 0;
                    showPanorama(pano, savedInstanceState);
                }
                // With a single panorama, next, previous and the counter are hidden rather than
                // disabled.
                ViewUtils.setVisibility(nextButton, panoramas.size() <= 1 ? View.GONE : View.VISIBLE);
                ViewUtils.setVisibility(previousButton, panoramas.size() <= 1 ? View.GONE : View.VISIBLE);
                ViewUtils.setVisibility(progressText, panoramas.size() <= 1 ? View.GONE : View.VISIBLE);
            }

            audioButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnAudio), audioToggleListener);
            // Runs after audioButton is found, so the button's selected state and the host both
            // see the entry's initial audio setting.
            setAudioEnabled(navEntry.isAudioEnabled());
        }
        return rootView;
    }

    /**
     * Clearing the listener before cancel keeps the cancelled slide-up's listener from running;
     * the new end listener then marks the list hidden.
     */
    private void slideDownList() {
        if( activeListFrame != null ) {
            // Returns if the fragment's view is gone, so no animation starts on a detached frame.
            if( getView() == null ) return;
            activeListFrame.animate().setListener(null);
            activeListFrame.animate().cancel();
            activeListFrame.animate()
                    .y(((View)activeListFrame.getParent()).getHeight())
                    .setDuration(500)
                    .setInterpolator(ACCELERATE_INTERPOLATOR)
                    .setListener(listHiddenListener)
                    .start();
        }
    }

    /**
     * Fades out over 500 ms and sets the frame and bar to GONE only when the fade ends, so it does
     * not catch touches while fading.
     */
    private void hideLoading() {
        if( loadingFrame != null ) {
            loadingFrame.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingFrame.setVisibility(View.GONE);
                    ViewUtils.setVisibility(loadingBar, View.GONE);
                }
            }).start();
        }
    }

    /**
     * setStartDelay(0) resets the delay that updateMinicard may have left on the same animator;
     * otherwise the hide could wait 500 ms.
     */
    private void hideMinicard() {
        if( activeMinicard != null ) {
            if( getView() == null ) return;
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
            activeMinicard.animate()
                    .y(((View)activeMinicard.getParent()).getHeight())
                    .setStartDelay(0)
                    .setDuration(400)
                    .setInterpolator(ACCELERATE_INTERPOLATOR)
                    .setListener(minicardHiddenListener).start();
        }
    }

    /**
     * Puts the frame just below the parent's bottom edge and makes it visible, ready for
     * slideUpList to animate it up; the list is scrolled back to the first row.
     */
    private void showList() {
        activeListFrame = listFrame;
        if( activeListFrame != null ) {
            if( listView != null )
                listView.setSelectionFromTop(0, 0);
            View parent = (View) activeListFrame.getParent();
            activeListFrame.setY(parent.getHeight());
            activeListFrame.setVisibility(View.VISIBLE);
            // Wide parents get a fixed width: with density 2 and threshold 300 px, a parent wider
            // than 600 px sets the frame to 2 × maxMinicardWidth.
            if( !listWidthSet && parent.getWidth() > BitmapCache.getInstance().getDensity() * thresholdWidth ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeListFrame.getLayoutParams();
                params.width = (int) (BitmapCache.getInstance().getDensity() * maxMinicardWidth);
                activeListFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Same placement as showList, plus the latest compass heading and location, so the card is
     * right as soon as it slides in.
     */
    private void showMinicard() {
        activeMinicard = minicardView;
        if( activeMinicard != null ) {
            View parent = (View) activeMinicard.getParent();
            activeMinicard.setCompassOrientation(compassHeading);
            if( userLocation != null )
                activeMinicard.setGeoTarget(userLocation, false);
            activeMinicard.setY(parent.getHeight());
            activeMinicard.setVisibility(View.VISIBLE);
            if( !minicardWidthSet && parent.getWidth() > BitmapCache.getInstance().getDensity() * thresholdWidth ) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                params.width = (int) (BitmapCache.getInstance().getDensity() * maxMinicardWidth);
                activeMinicard.setLayoutParams(params);
            }
        }
    }

    /**
     * Does nothing when index is already current; otherwise it sets up the AR view, updates
     * buttons and counter and builds or reuses hotspots.
     */
    private void showPanorama(int index, Bundle savedInstanceState) {
        if( currentPano != index ) {
            currentPano = index;
            if( arView != null ) {
                Panorama panorama = panoramas.get(index);
                ViewUtils.setText(progressTitle, panorama.getDescription());
                ViewUtils.setSelected(progressTitle, true);
                arView.setPanorama(panorama.getFaceFiles());
                arView.setOffsetNorth(panorama.getOffsetN());
                arView.setFOV(panorama.getFov());
                arView.fitZoom(panorama.getFovMin(), panorama.getFovMax());
                arView.setYawLimits(panorama.getHAngleMin(), panorama.getHAngleMax());
                arView.setPitchLimits(panorama.getVAngleMin(), panorama.getVAngleMax());

                // Saved zoom and angles win over the panorama's defaults; each missing key falls
                // back separately (zoom 1.0, angles from the panorama).
                if( savedInstanceState != null ) {
                    arView.setZoom(savedInstanceState.getFloat("zoom", 1.0f), false);
                    arView.snapTo(savedInstanceState.getFloat("hAngle", panorama.getHAngle()), savedInstanceState.getFloat("vAngle", panorama.getVAngle()));
                } else
                    arView.snapTo(panorama.getHAngle(), panorama.getVAngle());
                arView.setCameraPoint(panorama.getCenter());
                arView.setRangeVision(panorama.getDistance());
            }
            // For index 0 of 3: previous is disabled, next enabled, and the counter gets 1 and 3;
            // this keeps panoNavListener's ±1 step in range.
            ViewUtils.setEnabled(nextButton, currentPano < panoramas.size() - 1);
            ViewUtils.setEnabled(previousButton, currentPano > 0);
            ViewUtils.setText(progressText, String.format(progressFormat, currentPano + 1, panoramas.size()));
            refreshPanorama();
        }
    }

    /**
     * Used for a restored selection: the card is made visible where the layout places it, with no
     * slide-in, and any running animation is cancelled.
     */
    private void showMinicardFor(ARItem item) {
        activeMinicard = minicardView;
        if( activeMinicard != null ) {
            ViewUtils.setVisibility(activeMinicard, View.VISIBLE);
            // The width can only be checked after layout, so a one-time global layout listener
            // applies the wide-screen width and then removes itself.
            if( !minicardWidthSet )
                activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if( ((View)activeMinicard.getParent()).getWidth() > BitmapCache.getInstance().getDensity() * thresholdWidth ) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                            params.width = (int) (BitmapCache.getInstance().getDensity() * maxMinicardWidth);
                            activeMinicard.setLayoutParams(params);
                        }
                        ViewUtils.removeGlobalLayoutListener(minicardView, this);
                    }
                });
            if( userLocation != null )
                activeMinicard.setGeoTarget(userLocation, false);
            bindMinicard(item);
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
        }
    }

    /**
     * Runs when the slide-down ends: clears listShown so slideUpList works again and drops the
     * frame reference so showList sets it up anew.
     */
    private final Animator.AnimatorListener listHiddenListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            listShown = false;
            ViewUtils.setVisibility(activeListFrame, View.INVISIBLE);
            activeListFrame = null;
        }
    };

    /**
     * After the slide-up ends the frame is passed to AppSettings.refreshView.
     */
    private final Animator.AnimatorListener listShownListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if( activeListFrame != null ) {
                AppSettings.refreshView(activeListFrame);
            }
        }
    };
    private View.OnClickListener showListClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            slideUpList();
            SessionManager.getInstance().notifyLevel(50);
        }
    };

    /**
     * The listShown guard ignores repeat taps while the list is up; the target y puts the frame's
     * bottom on the parent's bottom (parent 1000, frame 400 gives y 600).
     */
    private void slideUpList() {
        if( !listShown ) {
            listShown = true;
            if( activeListFrame == null )
                showList();
            if( activeListFrame != null ) {
                View parent = (View) activeListFrame.getParent();
                activeListFrame.animate().setListener(null);
                activeListFrame.animate().cancel();
                activeListFrame.animate()
                        .y(parent.getHeight() - activeListFrame.getHeight())
                        .setDuration(800)
                        .setInterpolator(ACCELERATE_INTERPOLATOR)
                        .setListener(listShownListener).start();
            }
        }
    }

    private View.OnClickListener hideListClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            slideDownList();
            SessionManager.getInstance().notifyLevel(51);
        }
    };

    /**
     * After the slide-down the card is made invisible and released, so the next Ficha selection
     * calls showMinicard again.
     */
    private final Animator.AnimatorListener minicardHiddenListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            ViewUtils.setVisibility(activeMinicard, View.INVISIBLE);
            activeMinicard = null;
        }
    };

    private final Animator.AnimatorListener minicardShownListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if( activeMinicard != null ) {
                AppSettings.refreshView(activeMinicard);
            }
        }
    };

    /**
     * A card click clears the AR selection; an action string is treated as a POI id and looked up
     * in the list adapter; a detail request plays the POI's card.
     */
    private final PoiCardListener minicardListener = new PoiCardListenerBase() {
        @Override
        public void onCardClick(PoiMinicardView minicard) {
            if( arView != null )
                arView.selectItem(null);
        }

        @Override
        public void onCardAction(PoiMinicardView minicard, String action) {
            if( arView != null ) {
                int index = listAdapter.indexOfId(action);
                // A negative index means the id is not among the current hotspots, and the
                // selection is left as it is.
                if( index >= 0 )
                    arView.selectItem((ARItem) listAdapter.getItem(index));
            }
        }

        @Override
        public void onCardDetail(PoiMinicardView minicard, Poi poi) {
            playPoiIfAudio(poi);
            SessionManager.getInstance().notifyMessage(34, poi != null ? poi.getCard() : "");
        }
    };

    /**
     * The loading overlay is shown first and hidden by arViewListener.onLoaded once the new
     * panorama is ready.
     */
    private View.OnClickListener panoNavListener = new View.OnClickListener() {
        public void onClick(View v) {
            showLoading();
            showPanorama(currentPano + (v == nextButton ? 1 : -1), null);
            SessionManager.getInstance().notifyLevel(v == nextButton ? 56 : 57);
        }
    };

    public static PanoFragment newInstance() {
        return new PanoFragment();
    }

    /**
     * Receives AR view events; callbacks that touch the minicard post to it and check it again
     * inside the runnable.
     */
    private final ViewListener arViewListener = new ViewListener() {
        @Override
        public void onLoaded(JGARView view) {
            hideLoading();
        }

        @Override
        public void onLocationChanged(JGARView view, DistanceInfo distanceInfo) {
            userLocation = distanceInfo.toGeoPoint();
            if( activeMinicard != null )
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if( activeMinicard != null )
                            activeMinicard.setGeoTarget(userLocation, false);
                    }});
        }

        @Override
        public void onSelectionChanged(JGARView view, ArrayList<ARItem> items) {
            // Only the first reported item counts; setSelectedItem returns false when that item is
            // already selected, which is the second-tap case below.
            if( items.size() > 0 ) { // Select
                boolean selectionChanged = setSelectedItem(items.get(0));
                if( selectionChanged ) {
                    // Consumes the flag that refreshPanorama set for a restored selection; the
                    // item is still recorded as selected before returning.
                    if( skipNextSelection ) {
                        skipNextSelection = false;
                        return;
                    }
                    view.lookAt(selectedItem, true);
                    updateMinicard(selectedItem);
                    slideDownList();
                    Poi poi = selectedItem != null ? (Poi) selectedItem.getData() : null;
                    // Items without an audioguide play their name file through a MediaPlayer;
                    // audioguides are started in updateMinicard.
                    if( audioEnabled && poi != null && !poi.hasAudioguide() )
                        playAudioFile(poi.getNameFile());
                    SessionManager.getInstance().notifyMessage(41, poi != null ? poi.getPoiId() : "");
                } else if( selectedItem.isFicha() ) { // second click on Ficha
                    Poi poi = (Poi) selectedItem.getData();
                    playPoiIfAudio(poi);
                    SessionManager.getInstance().notifyMessage(49, poi != null ? poi.getCard() : "");
                }
            } else if( selectedItem != null ) { // deselect current
                hideMinicard();
                stopAudio();
                setSelectedItem(null);
            }
        }

        @Override
        public void onOrientationChanged(JGARView view, float horizontalOrientation, float verticalOrientation) {
            compassHeading = horizontalOrientation;
            if( activeMinicard != null ) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if( activeMinicard != null )
                            activeMinicard.setCompassOrientation(compassHeading);
                    }});
            }
        }

        @Override
        public boolean isSelectable(JGARView view, ARItem item) {
            // Items without data cannot be selected, which keeps the Poi casts in the selection
            // code from seeing null.
            return item.getData() != null;
        }

        @Override
        public void onItemsUpdated(JGARView view, ArrayList<ARItem> items) {
            // The minicard's navigation list is rebuilt now if a minicard is active; otherwise it
            // is marked pending for the next bind.
            listAdapter.setItems(items);
            updateNavigationList(true);
        }
    };

    /**
     * When no JGAudioPlayer is active, stops and releases any MediaPlayer; a JGAudioPlayer is left
     * alone.
     */
    private void ensureAudioPlayer() {
        if( audioPlayer == null )
            stopAudio();
    }

    /**
     * Returns true once asynchronous preparation has started, not when sound begins; a missing
     * file or an IOException gives false.
     */
    private boolean playAudioFile(File audioFile) {
        stopAudio();
        if( audioFile != null && audioFile.exists() ) {
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fis.getFD());
                // MediaPlayer.setDataSource(FileDescriptor) keeps its own reference, so the stream
                // is closed as soon as the call returns.
                fis.close();
                audioPosition = 0;
                // Playback starts only when preparation finishes; the check skips starting a
                // player that stopAudio already released.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            if( mediaPlayer != null ) {
                                mediaPlayer.seekTo(audioPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                // Completion releases the player through stopAudio, which also sets audioPosition
                // back to -1.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAudio();
                    }
                });
                mediaPlayer.prepareAsync();
                return true;
            } catch( IOException e ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Without a JGAudioPlayer this falls back to the MediaPlayer path; with one, the file is
     * loaded into it and the audioEnabled flag is passed along.
     */
    private boolean playAudio(File audioFile, JGAudioPlayer newAudioPlayer) {
        if( newAudioPlayer == null )
            return playAudioFile(audioFile);
        stopAudio();
        if( audioFile != null && audioFile.exists() ) {
            audioPlayer = newAudioPlayer;
            audioPlayer.loadAudioFile(audioFile, audioEnabled);
            return true;
        } else
            return false;
    }

    private final View.OnClickListener audioToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAudioEnabled(!audioEnabled);
            // Reads the flag after the toggle, so the level reported matches the new state.
            SessionManager.getInstance().notifyLevel(audioEnabled ? 30 : 31);
        }
    };

    /**
     * Offsets of at most 0.001 on both axes count as zero: (0.0005, 0) returns the same Poi, while
     * (0.01, 0) returns a new Poi built with those offsets.
     */
    private Poi applyOffset(Poi poi, ARItemOptions elemOpt) {
        if (elemOpt != null && (Math.abs(elemOpt.getOffsetX()) > 0.001 || Math.abs(elemOpt.getOffsetY()) > 0.001))
            return new Poi(poi, elemOpt.getOffsetX(), elemOpt.getOffsetY());
        else
            return poi;
    }

    /**
     * Compares by reference and moves the distance listener from the old text item to the new one;
     * the return value tells callers whether the selection really changed.
     */
    private boolean setSelectedItem(ARItem item) {
        if( this.selectedItem != item ) {
            if( this.selectedItem != null && this.selectedItem.isText() )
                this.selectedItem.removeListener(itemListener);
            if( item != null && item.isText() )
                item.addListener(itemListener);
            this.selectedItem = item;
            return true;
        }
        return false;
    }

    /**
     * Stops a MediaPlayer (when no JGAudioPlayer is active) before the base class runs the card
     * script with the entry's package and program names.
     */
    private void playPoi(String script, int cardAlpha) {
        if( poiSource != null ) {
            ensureAudioPlayer();
            MainActivity.NavEntry navEntry = poiSource;
            super.dispatchAction(script, cardAlpha, navEntry, navEntry.getPackageName(), navEntry.getProgramName(), false);
        }
    }

    /**
     * Plays only when the POI is set to show its card.
     */
    private void playPoiIfAudio(Poi poi) {
        if( poi != null && poi.isShowCard() )
            playPoi(poi.getCard(), poi.getCardAlpha());
    }

    public boolean isFullScreen() {
        return true;
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Playback stops and the adapter is detached before the AR view pauses; the guide is handed
     * back to the host and nulled so refreshPanorama stops.
     */
    @Override
    public void onDestroyView() {
        stopAudio();
        if( listView != null )
            listView.setAdapter(null);
        listAdapter.release();
        if( arView != null )
            arView.pause();
        activeMinicard = null;
        activeListFrame = null;
        if( panoLoader != null ) {
            listener.releaseGuide(panoLoader);
            panoLoader = null;
        }
        super.onDestroyView();
    }

    /**
     * Keys match those read in initViews and showPanorama; "selected" is empty when nothing is
     * selected, and location is written only when known.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("pano", currentPano);
        if( arView != null ) {
            outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
            outState.putString("selected", selectedItem != null ? ((Poi) selectedItem.getData()).getPoiId() : "");
            outState.putFloat("zoom", arView.getZoom());
            if( userLocation != null ) {
                outState.putDouble("location_x", userLocation.x);
                outState.putDouble("location_y", userLocation.y);
            }
            // Only a JGAudioPlayer's state is saved; MediaPlayer playback is not restored.
            if( audioPlayer != null )
                outState.putBundle("audioguide", audioPlayer.getState());
        }
    }

    /**
     * The AR view resumes, and a JGAudioPlayer kept across onStop reloads its saved state and
     * plays again.
     */
    @Override
    public void onStart() {
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if( arView != null ) {
            arView.onResume();

        }
        if( audioPlayer != null ) {
            audioPlayer.reloadAndPlay();
        }
        super.onStart();
    }

    /**
     * A MediaPlayer is released here, while a JGAudioPlayer saves its state and stays referenced
     * so onStart can reload it.
     */
    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logoView);
        if( arView != null ) {
            arView.onPause();
        }
        ensureAudioPlayer();
        if( audioPlayer != null ) {
            audioPlayer.saveStateAndRelease();
        }
        super.onStop();
    }

    /**
     * When a JGAudioPlayer is active it is stopped and dropped, and the MediaPlayer branch is not
     * reached in that call; otherwise the MediaPlayer is stopped, reset and released.
     */
    private void stopAudio() {
        if( audioPlayer != null ) {
            synchronized (this) {
                audioPlayer.stop();
                audioPlayer = null;
            }
        } else if( mediaPlayer != null )
            synchronized (this) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                audioPosition = -1;
            }
    }

    @Override
    protected String getItemKey() { return "PanoFragment"; }

    /**
     * The card's audio player starts hidden and is shown again by updateMinicard only for
     * audioguides; non-text items get distance -1.
     */
    private void bindMinicard(ARItem item) {
        ViewUtils.setVisibility(activeMinicard.getAudioPlayer(), View.INVISIBLE);
        activeMinicard.setPoi((Poi) item.getData());
        activeMinicard.setDistance(item.isText() ? item.getDistance() : -1f);
        updateNavigationList(listRefreshPending);
    }

    /**
     * A refresh asked for while no minicard is active stays pending; a call with refresh false
     * clears the pending flag.
     */
    private void updateNavigationList(boolean refresh) {
        if( refresh && activeMinicard != null ) {
            if( titlesNeedSetup ) {
                activeMinicard.setNavigationListTitle(TextManager.getInstance().getString("view_05_poi_list_nav"));
                activeMinicard.setNavigationCatFormat(TextManager.getInstance().getString("view_05_poi_list_cat"));
                titlesNeedSetup = false;
            }
            activeMinicard.setNavigationList(listAdapter.getItems());
            listRefreshPending = false;
        } else
            listRefreshPending = refresh;
    }

    /**
     * Ficha items slide the card in, waiting 500 ms when the list is up so its 500 ms slide-down
     * finishes first; other items slide the card out.
     */
    private void updateMinicard(ARItem item) {
        if( item != null ) {
            JGAudioPlayer audioPlayer = null;
            if( item.isFicha() ) {
                if( activeMinicard == null )
                    showMinicard();
                if( activeMinicard != null ) {
                    audioPlayer = activeMinicard.getAudioPlayer();
                    View parent = (View) activeMinicard.getParent();
                    bindMinicard(item);
                    activeMinicard.animate().setListener(null);
                    activeMinicard.animate().cancel();
                    activeMinicard.animate()
                            .y(parent.getHeight() - activeMinicard.getHeight())
                            .setStartDelay(listShown ? 500 : 0)
                            .setDuration(400)
                            .setInterpolator(ACCELERATE_INTERPOLATOR)
                            .setListener(minicardShownListener).start();
                }
            } else
                hideMinicard();
            Poi poi = (Poi) item.getData();
            if( poi != null ) {
                // Non-Ficha items leave audioPlayer null, so their audioguide plays through a
                // MediaPlayer only when audio is on; the card's player is used even when audio is
                // off and is given the flag.
                if( poi.hasAudioguide() && (audioPlayer != null || audioEnabled) ) {
                    ViewUtils.setVisibility(audioPlayer, View.VISIBLE);
                    playAudio(poi.getAudioguideFile(), audioPlayer);
                } else
                    ViewUtils.setVisibility(audioPlayer, View.INVISIBLE);
            }
        }
    }

    /**
     * Runs only once both map callbacks have arrived, a panorama is current and the guide is still
     * held; hotspots are built once per Panorama object and cached on it.
     */
    private void refreshPanorama() {
        if( this.hasPanoData && this.hasImages && currentPano != -1 && panoLoader != null ) {
            Panorama panorama = panoramas.get(currentPano);
            // Build the hotspots the first time the panorama is shown
            if( !panorama.hasHotspots() ) {
                GLTextureCache panoMap = panoLoader.getPanoMap();
                ArrayList<ARItem> hotspots;
                final int type = panorama.getType();
                // Type 1 takes every POI of the guide except those for which hasPoi is true; other
                // types take only the listed ids, skipping ids the guide does not know.
                if( type == 1 ) {
                    hotspots = new ArrayList<>();
                    for( Poi poi : panoLoader.getPois(null) )
                        if( !panorama.hasPoi(poi.getPoiId()) ) {
                            ARItemOptions elemOpt = panorama.getPoi(poi.getPoiId());
                            ARItem item = new ARItem(poi.getPosition(), poi.getZPosition(), panoMap.getEntry(poi.getIconLabel(6)), panoMap.getEntry(poi.getIconLabel(7)), elemOpt, applyOffset(poi, elemOpt));
                            hotspots.add(item);
                        }
                } else {
                    List<String> hotspotList = panorama.getPois();
                    hotspots = new ArrayList<ARItem>(hotspotList.size());
                    for( String poiId : hotspotList ) {
                        Poi poi = panoLoader.getPoi(poiId);
                        if( poi != null ) {
                            ARItemOptions elemOpt = panorama.getPoi(poi.getPoiId());
                            ARItem item = new ARItem(poi.getPosition(), poi.getZPosition(), panoMap.getEntry(poi.getIconLabel(6)), panoMap.getEntry(poi.getIconLabel(7)), elemOpt, applyOffset(poi, elemOpt));
                            hotspots.add(item);
                        }
                    }
                }
                panorama.setHotspots(hotspots);
            }

            ARItem toSelect = null;
            // Looks for the restored selection among this panorama's hotspots; the first item
            // whose POI id matches wins.
            if( pendingSelectionId != null )
                for( ARItem item : panorama.getHotspots() ) {
                    Poi poi = (Poi) item.getData();
                    if( poi != null && pendingSelectionId.equals(poi.getPoiId()) ) {
                        toSelect = item;
                        break;
                    }
                }

            boolean hasItems = panorama.getHotspots().size() > 0;
            // The list button is hidden when the panorama has no hotspots, and an open list frame
            // is made invisible but stays in place.
            ViewUtils.setVisibility(showListButton, hasItems ? View.VISIBLE : View.GONE);
            if( listShown && activeListFrame != null )
                ViewUtils.setVisibility(activeListFrame, hasItems ? View.VISIBLE : View.INVISIBLE);
            if( arView != null ) {
                arView.setItems(panorama.getHotspots());
                if( toSelect != null ) {
                    // Set before selectItem so the resulting onSelectionChanged does not animate;
                    // showMinicardFor shows the card directly instead.
                    skipNextSelection = true;
                    arView.selectItem(toSelect);
                    showMinicardFor(selectedItem);
                    // Restored audioguide state goes to the minicard's player, which also becomes
                    // the active audioPlayer so stopAudio and onSaveInstanceState reach it.
                    if( pendingAudioState != null ) {
                        ViewUtils.setVisibility(activeMinicard.getAudioPlayer(), View.VISIBLE);
                        audioPlayer = activeMinicard.getAudioPlayer();
                        activeMinicard.getAudioPlayer().setState(pendingAudioState);
                        pendingAudioState = null;
                    }
                }
            }
            pendingSelectionId = null;

        }
    }

    /**
     * Clearing the listener keeps an earlier hideLoading end callback from setting the frame GONE
     * after this fade-in to full opacity over 500 ms.
     */
    private void showLoading() {
        if( loadingFrame != null ) {
            loadingFrame.setAlpha(0);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(loadingBar, View.VISIBLE);
            loadingFrame.animate().alpha(1).setDuration(500).setListener(null).start();
        }
    }

    /**
     * Replaces placeholders in the view's current text with the given lines; a null view is
     * ignored.
     */
    private void setTitleText(TextView titleTextView, List<String> args) {
        if( titleTextView != null )
            titleTextView.setText(TextManager.replacePlaceholders(titleTextView.getText().toString(), args));
    }
}
