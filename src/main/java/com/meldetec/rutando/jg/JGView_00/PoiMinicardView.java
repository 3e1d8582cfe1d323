/*
 * Shows a point of interest as a card: its title, image, icon, info text, GPS coordinates,
 * reference count, distance to a target point with a direction arrow, and previous/next controls
 * over a list of POI ids. setPoi fills the labels, then recomputes the geo and navigation state. A
 * ViewportController passed to setGeoDevice drives a single lazily built listener; its fix,
 * rotation and view-center callbacks update geoTarget, the distance text and the arrow's rotation.
 * Without a device, setGeoTarget and setCompassOrientation feed the same paths directly. The flags
 * showingDistance and orientationVisible are shared by all these paths and decide what the
 * distance label and the arrow show.
 */
package com.meldetec.rutando.jg.JGView_00;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.geo.GeoPoint;
import app.geometry.DistanceInfo;
import app.graphics.ViewportController;
import app.graphics.ViewportListener;
import app.guide.Poi;
import app.ui.PoiCardListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.archiSevilla.R;

import java.util.List;
import java.util.Locale;

/**
 * View de minicard de un POI
 */
public class PoiMinicardView extends ConstraintLayout
{
    private JGAudioPlayer audioPlayer;
    /**
     * Format strings come from TextManager or the layout, and init falls back to "%s" or "%d / %d"
     * when they are missing; navigationCatFormat has no fallback and stays null until it is set.
     */
    private String distanceFormat, gpsFormat, navigationProgressFormat, navigationCatFormat;
    private GeoPoint geoPoint;
    /**
     * Holds the card's own POI position in DistanceInfo form; updateBearing uses it in mercator
     * mode, and geoPoint is refreshed from it.
     */
    private DistanceInfo mercatorPoint;
    private GeoPoint geoTarget;
    private DistanceInfo mercatorTarget;
    private Poi poi;
    private TextView descripTitleLabel, geoLabel, infoLabel, distanceLabel, navigationTitleLabel, navigationProgressLabel;
    private View navigationView;
    private ImageView imgMinicard, icnPoi;
    private ImageView icnOrientation;
    /**
     * Compass heading in radians; updateCompassRotation converts it to degrees.
     */
    private float compassOrientation;
    private boolean showingDistance, orientationVisible, geoFixed, compassAvailable, noGeoDevice, compassHidden, mercatorMode, forcedShowDistance;
    /**
     * Angle in radians from atan2 of the POI position minus the target position, so it points from
     * the target toward the POI.
     */
    private float bearing;
    private ImageView imgAction, imgInfo;
    private PoiCardListener listener;
    private int geoMode;
    private ViewportController geoDevice;
    private ViewportListener geoDeviceListener;
    private ScrollView infoScroll;

    /**
     * Ids of the POIs that can be stepped through; navigationIndex is the position of the current
     * POI's id in it, or -1 when there is no list or the id is not found.
     */
    private List<String> navigationList;
    private int navigationIndex, navigationGroupType;
    private boolean clearNavigationListOnFail;
    private String navigationListTitle;


    private boolean isDistanceShown()
    {
        // Distance is shown only once a fix exists (geoFixed), and then only when it is forced or
        // the POI is GPS-flagged.
        return (forcedShowDistance || (poi != null && poi.isGpsFlagged()))
                && geoFixed;
    }

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void refreshNavigation()
    {
        if (getNavigationList() == null || navigationList.size() <= 0)
        {   //No hay navegación
            navigationIndex = -1;
        }
        else
        {
            // indexOf compares the POI id against the list entries, so a POI missing from the list
            // yields -1.
            navigationIndex = (poi != null) ? navigationList.indexOf(poi.getPoiId()) : -1;

            // With clear-on-fail set, a POI outside the list drops the whole list. The index is
            // already -1 at that point, so updateNavigationProgress does not read the null list.
            if( navigationIndex == -1 && isClearNavigationListOnFail() )
               navigationList = null;
        }

        updateNavigationProgress();
    }

    private TextView referencesLabel;
    private String referencesFormat;


    private void init(Context context)
    {
        inflate( context, R.layout.jgview_00_poi_minicard, this);
        // In the layout editor only the inflated layout is shown, and none of the state below is
        // set up.
        if (isInEditMode())
            return;

        ImageButton btnClose = findViewById(R.id.btnClose);
        if (btnClose != null)
        {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( listener != null )
                        listener.onCardClick(PoiMinicardView.this);
                }
            });
        }

        forcedShowDistance = showingDistance = false;
        geoDevice = null;
        geoDeviceListener = null;
        geoPoint = new GeoPoint(0.0, 0.0);
        mercatorPoint = geoPoint.toDistanceInfo();
        mercatorTarget = new DistanceInfo(0.0, 0.0);
        descripTitleLabel = findViewById(R.id.descripTitle);
        if(!isInEditMode())
            ViewUtils.applyFontStyle(descripTitleLabel);
        imgMinicard = findViewById(R.id.imgMinicard);
        imgInfo = findViewById(R.id.imgInfo);
        imgAction = findViewById(R.id.imgAction);
        geoLabel = findViewById(R.id.geoLabel);
        referencesLabel = findViewById(R.id.referencesLabel);
        infoLabel = findViewById(R.id.infoLabel);

        distanceLabel = findViewById(R.id.distanceLabel);
        icnPoi = findViewById(R.id.icnPoi);
        icnOrientation = findViewById(R.id.icnOrientation);
        navigationProgressLabel = findViewById(R.id.navigationProgress);
        navigationTitleLabel = findViewById(R.id.navigationTitle);
        navigationView = findViewById(R.id.navigationView);
        audioPlayer = findViewById(R.id.audioPlayer);

        geoMode = 0;
        compassHidden = true;
        noGeoDevice = true;
        mercatorMode = false;

        if (TextManager.getInstance() != null ){

            referencesFormat = TextManager.getInstance().getString("view_00_minicard_references");
            gpsFormat =  TextManager.getInstance().getString("global_gps_format_poi");
            distanceFormat = TextManager.getInstance().getString("global_distance_poi");
        }
        // The progress label's text from the layout doubles as its own format string, so the
        // layout can hold something like "%d / %d".
        if (navigationProgressLabel != null)
            navigationProgressFormat = navigationProgressLabel.getText().toString();
        if (navigationProgressFormat == null)
            navigationProgressFormat = "%d / %d";
        if (gpsFormat == null)
            gpsFormat = "%s";
        if (distanceFormat == null)
            distanceFormat = "%s";

        infoScroll = findViewById(R.id.scrollInfo);

        navigationIndex = -1;
        clearNavigationListOnFail = false;
        navigationGroupType = 0;
        // Runs refreshNavigation with no list, which sets the index to -1 and hides the navigation
        // bar from the start.
        setNavigationList(null);
        ViewUtils.setClickListener( findViewById(R.id.btnNavNext), nextClickListener);
        ViewUtils.setClickListener( findViewById(R.id.btnNavPrevious), previousClickListener);

    }

    private void updateDistance(float distance)
    {
        if( distanceLabel != null )
        {
            // A negative distance clears the label. For example, setGeoDevice(null) passes -1 to
            // blank it.
            distanceLabel.setText(
                    (distance < 0) ? "" :
                            String.format(distanceFormat, TextManager.getInstance().formatDistanceAuto(distance))
            );
        }
    }

    private String buildNavigationTitle()
    {
        // Uses the cat format with two arguments, the list title and the description of the POI's
        // step for navigationGroupType; without such a step it falls back to the bare list title.
        return (poi != null && poi.getStep(navigationGroupType) != null) ?
                String.format(getNavigationCatFormat(), getNavigationListTitle(), poi.getStep(navigationGroupType).getDescription()) :
                getNavigationListTitle();
    }

    private void updateNavigationProgress()
    {
        // The bar appears only when the POI is in a list that has more than one entry. INVISIBLE
        // keeps its space in the layout.
        boolean visible = (navigationIndex != -1 && navigationList.size() > 1);
        ViewUtils.setVisibility(navigationView, visible ? View.VISIBLE : View.INVISIBLE);

        if (visible)
        {
            // The index is shown 1-based, e.g. index 2 in a list of 5 gives "3 / 5" with the
            // default format. Locale.ENGLISH keeps the digits ASCII.
            ViewUtils.setText(navigationProgressLabel,
                String.format( Locale.ENGLISH, navigationProgressFormat, navigationIndex + 1, navigationList.size() )
            );
            updateNavigationTitle();
        }
    }


    private void updateGeoLabel()
    {
        showingDistance = isDistanceShown();
        // The arrow shows with the distance either when no compass is in use (compassHidden) or
        // when the device reports it active.
        orientationVisible = (showingDistance && (compassHidden || compassAvailable));

        ViewUtils.setVisibility(distanceLabel, showingDistance ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.setVisibility(icnOrientation, orientationVisible? View.VISIBLE : View.INVISIBLE);

        // The POI position is loaded into mercatorPoint and geoPoint is refreshed from it, so both
        // describe the card's POI before any distance or bearing is computed. A non-null poi is
        // dereferenced here.
        mercatorPoint.setFrom(poi.getPosition());

        geoPoint.updateFrom(mercatorPoint);

        // When neither distance nor GPS is wanted, the distance text is cleared. Otherwise
        // updateDistanceAndBearing still does nothing unless the distance is shown and a target
        // exists.
        if(!showingDistance && !poi.isShowGps())
            updateDistance(-1);
        else
            updateDistanceAndBearing(true);

        if(poi.isShowGps())
        {
            if( geoLabel !=null)
            {
                geoLabel.setText(String.format(gpsFormat, TextManager.getInstance().formatCoordinates( geoPoint.x, geoPoint.y)) );
                geoLabel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            ViewUtils.setVisibility(geoLabel,View.GONE);
        }
    }

    private void updateReferences()
    {
        if(poi.hasReferences())
        {
            if(referencesLabel!=null)
            {
                // referencesFormat takes the POI's total count as its only argument.
                referencesLabel.setText(String.format(referencesFormat, poi.getTotalCount()));
                referencesLabel.setVisibility(VISIBLE);
            }
        }
        else
        {
            ViewUtils.setVisibility(referencesLabel, View.GONE);
        }
    }

    /**
     * Lets a caller set the distance directly; the label's visibility follows the sign, so -1
     * hides it.
     */
    public void setDistance(float distance)
    {
        updateDistance(distance);
        ViewUtils.setVisibility(distanceLabel, (distance < 0) ? View.INVISIBLE : View.VISIBLE);
    }
    public void setForcedShowDistance(boolean forceShowDistance)
    {
        this.forcedShowDistance = forceShowDistance;
    }

    public void setGeoTarget(GeoPoint geoTarget, boolean update)
    {
        this.geoTarget = geoTarget;

        // Without a device, the first target received counts as a fix, so the distance can appear
        // as soon as a target is known.
        if (noGeoDevice && !geoFixed)
        {   //Es posible que distance label se muestre desde el principio
            geoFixed = true;
            boolean visible = showingDistance = isDistanceShown();
            ViewUtils.setVisibility(distanceLabel, visible ? View.VISIBLE : View.INVISIBLE);
        }
        // update chooses whether the distance text is rewritten; the bearing and the arrow are
        // updated either way while the distance is shown.
        updateDistanceAndBearing( update);
    }

    private void updateDistanceAndBearing(boolean updateDistance)
    {
        if (showingDistance && geoTarget != null)
        {
            if (updateDistance)
                updateDistance((float) geoPoint.distanceTo(geoTarget));
            updateBearing();
        }
    }

    private void updateCompassRotation()
    {
        if (orientationVisible && icnOrientation != null)
            icnOrientation.setRotation((float) ((-compassOrientation - bearing) * (180.0 / Math.PI)));
    }
    private void updateBearing()
    {
        if( geoTarget != null)
        {
            if (mercatorMode)
            {
                // The target is converted into the reusable mercatorTarget so that both points are
                // in the same representation before atan2.
                mercatorTarget.setFromGeoPoint( geoTarget );
                // atan2(dy, dx) of POI minus target. A POI lying only in +x from the target gives
                // bearing 0.
                bearing = (float) Math.atan2( mercatorPoint.y -mercatorTarget.y, mercatorPoint.x -mercatorTarget.x );
            }
            else
                bearing = (float) Math.atan2( geoPoint.y -geoTarget.y , geoPoint.x -geoTarget.x);
            updateCompassRotation();
        }
    }

    public JGAudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public PoiCardListener getListener() {
        return listener;
    }

    public String getNavigationCatFormat() {
        return navigationCatFormat;
    }

    public int getNavigationGroupType() {
        return navigationGroupType;
    }

    public List<String> getNavigationList() {
        return navigationList;
    }

    public String getNavigationListTitle() {
        return navigationListTitle;
    }

    public Poi getPoi() {
        return poi;
    }

    public boolean isClearNavigationListOnFail() {
        return clearNavigationListOnFail;
    }

    public void setClearNavigationListOnFail(boolean clearNavigationListOnFail) {
        this.clearNavigationListOnFail = clearNavigationListOnFail;
    }

    public void setCompassOrientation(float compassOrientation) {
        this.compassOrientation = compassOrientation;
        // Without a device, the first heading given here makes the arrow visible, whatever
        // showingDistance is.
        if (compassHidden && !orientationVisible)
        {
            ViewUtils.setVisibility( icnOrientation, View.VISIBLE );
            orientationVisible = true;
        }
        updateCompassRotation();
    }

    /**
     * Set as the whole card's click handler only for POIs with isShowCard; it asks the listener to
     * open the POI's detail.
     */
    private View.OnClickListener poiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null && poi != null)
                listener.onCardDetail(PoiMinicardView.this, poi);
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(navigationList != null)
            {
                int listSize = navigationList.size();
                // Wraps forward, e.g. size 4 and index 3 give 0. With index -1, Math.max treats it
                // as 0, so "next" jumps to index 1. An empty list gives -1.
                selectNavigationItem( (listSize > 0) ? (Math.max(navigationIndex,0) + 1) %listSize : -1 );
            }
        }
    };
    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(navigationList != null)
            {
                int listSize = navigationList.size();
                // Wraps backward by adding listSize before the modulo, e.g. index 0 of 4 gives 3.
                // An index of -1 also counts as 0, giving the last entry.
                selectNavigationItem( (listSize > 0) ? (Math.max(navigationIndex, 0) - 1 +listSize) % listSize : -1 );
            }
        }
    };

    private void selectNavigationItem(int newIndex)
    {
        // An invalid index hides the navigation bar. A valid one only notifies the listener with
        // the id, and the progress text changes on the next refreshNavigation, such as the one run
        // by setPoi.
        if (newIndex == -1 || newIndex >= navigationList.size())
        {
            navigationIndex = -1;
            updateNavigationProgress();
        }
        else
        {
            navigationIndex = newIndex;
            if (listener != null)
                listener.onCardAction( this, navigationList.get( navigationIndex));
        }

    }

    private void updateNavigationTitle()
    {
        // Sin título de lista se oculta la etiqueta de navegación
        if (TextManager.isEmpty(navigationListTitle))
        {
            ViewUtils.setVisibility(navigationTitleLabel, View.INVISIBLE);
        }
        else
        {
            // TextManager.isEmpty returns a Boolean here. Without a cat format only the list title
            // is shown, with no step description.
            ViewUtils.setText(navigationTitleLabel,
                    TextManager.isEmpty(navigationCatFormat).booleanValue() ? getNavigationListTitle() : buildNavigationTitle());
            ViewUtils.setVisibility(navigationTitleLabel, View.VISIBLE);
        }
    }

    public void setNavigationCatFormat(String navigationCatFormat)
    {
        this.navigationCatFormat = navigationCatFormat;
        updateNavigationTitle();
    }

    public void setNavigationGroupType(int navigationGroupType)
    {
        // Refreshes the title only on a real change of group type.
        if (this.navigationGroupType != navigationGroupType)
        {
            this.navigationGroupType = navigationGroupType;
            updateNavigationTitle();
        }
    }

    public void setNavigationList(List<String> navigationList)
    {
        this.navigationList = navigationList;
        refreshNavigation();
    }

    public void setNavigationListTitle(String navigationListTitle)
    {
        this.navigationListTitle = navigationListTitle;
        updateNavigationTitle();
    }

    private ViewportListener getGeoDeviceListener()
    {
        // Built once and reused, so setGeoDevice can remove the same instance from the previous
        // device.
        if (geoDeviceListener == null)
        {

            geoDeviceListener = new ViewportListener()
            {
                @Override
                public void   onActiveChanged(ViewportController geoDevice, boolean active, boolean fixed)
                {
                    // With a device, its fixed flag decides geoFixed and so whether the distance
                    // can show.
                    if (!noGeoDevice)
                    {
                        geoFixed = fixed;
                        showingDistance = isDistanceShown();
                    }
                    // While a compass is in use, the device's active state decides whether the
                    // arrow shows, and only together with the distance.
                    if( !compassHidden )
                    {
                        compassAvailable = active;
                        orientationVisible = (compassAvailable && showingDistance);
                    }
                    ViewUtils.setVisibility(distanceLabel, showingDistance ? View.VISIBLE : View.INVISIBLE);
                    ViewUtils.setVisibility(icnOrientation, orientationVisible ? View.VISIBLE : View.INVISIBLE);
                    updateDistanceAndBearing(true);
                }

                @Override
                public void onRotate(ViewportController geoDevice, float radians) {
                    if (!compassHidden)
                        setCompassOrientation(radians);
                }

                @Override
                public void onViewChanged(ViewportController geoDevice, GeoPoint geoCenter, float zoom) {
                    // The center of the device's view becomes the target, so the distance and
                    // bearing follow that point.
                    setGeoTarget(geoCenter, true);
                }
            };
        }
        return geoDeviceListener;
    }

    public void setGeoDevice(ViewportController geoDevice)
    {
        // Detaches the shared listener from the old device before switching, so that device stops
        // driving this card.
        if (this.geoDevice != null)
            this.geoDevice.removeListener( geoDeviceListener );

        if ( (this.geoDevice = geoDevice) != null)
        {
            noGeoDevice = false;
            compassHidden = false;
            // geoMode is passed as the listener flags. setGeoMode updates them later on the same
            // registration.
            this.geoDevice.addListener( getGeoDeviceListener(), geoMode);
        }
        else
        {
            // Back to no-device mode: the fix is dropped, so the distance stays hidden until
            // setGeoTarget supplies a target. The compass is hidden and the distance text is
            // cleared.
            noGeoDevice = true;
            compassHidden = true;
            geoFixed = false;
            boolean visible = showingDistance = isDistanceShown();
            compassAvailable = false;
            orientationVisible = false;

            ViewUtils.setVisibility(distanceLabel, visible ? View.VISIBLE : View.INVISIBLE);
            ViewUtils.setVisibility(icnOrientation, orientationVisible ? View.VISIBLE : View.INVISIBLE);

            updateDistance(-1);
        }
    }

    public void setGeoMode(int geoMode)
    {
        if (this.geoMode != geoMode)
        {
            this.geoMode = geoMode;

            // Only an existing registration is updated. If the listener was never built, the new
            // mode is applied when setGeoDevice registers it.
            if (this.geoDevice != null && geoDeviceListener != null)
            {
                this.geoDevice.setListenerFlags(geoDeviceListener, geoMode);
            }
        }
    }

    public void setListener(PoiCardListener listener)
    {
        this.listener = listener;
    }

    public void setPoi(Poi poi)
    {
        this.poi = poi;
        if( descripTitleLabel != null )
            descripTitleLabel.setText(poi.getDescription());

        if( imgMinicard != null )
        {
            // The drawable is read between acquire and unlock on the POI.
            poi.acquire();
            imgMinicard.setImageDrawable(poi.getFichaDrawable());
            poi.unlock();
        }

        if (icnPoi != null)
            icnPoi.setImageBitmap(poi.getIconDrawable(4).getBitmap() );

        // Must run after this.poi is assigned, because it reads the new POI's position and flags.
        updateGeoLabel();
        updateReferences();

        if( infoLabel != null )
            infoLabel.setText( poi.getInfo() );

        // Scrolls the info text back to the top, so a new POI does not keep the previous scroll
        // position.
        if (infoScroll != null)
            infoScroll.smoothScrollTo(0, 0);

        ViewUtils.setVisibility(imgAction, poi.isShowCard() ? View.VISIBLE : View.GONE);

        ViewUtils.setVisibility(imgInfo, poi.isShowCard() ? View.VISIBLE : View.GONE);

        // Cards with isShowCard off get no click handler, so tapping them does nothing.
        setOnClickListener( poi.isShowCard() ? poiClickListener : null );

        // Finds the new POI's id in the navigation list, which updates the progress bar and can
        // clear the list when clear-on-fail is set.
        refreshNavigation();
    }

    public void setUsingMercatorRepresentation(boolean mercatorMode)
    {
        // Only changes how the next bearing is computed; nothing is redrawn here.
        this.mercatorMode = mercatorMode;
    }
}
