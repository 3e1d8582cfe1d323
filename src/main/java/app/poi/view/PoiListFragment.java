/*
 * Shows a POI list adapter in a list with a search field, one category combo per group and a
 * near-me toggle. Search text goes to the adapter's filter as its constraint, combo selections go
 * to the adapter as a comma-separated group query, and the near-me toggle starts or stops a
 * location tracker whose callbacks pass positions and near-me state to the adapter. An adapter can
 * be set before any views exist; it is stored and attached to the list and combo panel once
 * bindViews runs. Closing always goes through notifyResult, which fills the result bundle the host
 * reads through getExtraBundle and then asks the host listener to go back.
 */
package app.poi.view;

import app.bitmap.FileNames;
import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.geo.GeoPoint;
import app.graphics.ViewportController;
import app.graphics.ViewportListener;
import app.guide.Poi;
import app.guide.PoiGroup;
import app.imageviewer.MainActivity;
import app.ui.BaseFragment;
import app.ui.ComboSelectionListener;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.jg.JGView_00.JGComboView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a vertical list of points of interest from a collection.
 */
public class PoiListFragment extends BaseFragment {

    // Adapter containing the data for this fragment
    private PoiListAdapter adapter;
    // Overlay shown while the location is being obtained
    private View locatingOverlay;
    /**
     * Clears search focus when clicked; visible only while the search field has focus.
     */
    private ImageButton keyboardButton;
    // Standard search view
    private SearchView searchView;
    /**
     * Near-me toggle; its selected state follows whether gpsOption is above zero.
     */
    private View nearMeView;
    /**
     * Label whose text switches between the near-me on and off strings.
     */
    private TextView nearMeTitle;
    private ListView listView = null;
    // Category filter combos, one per group
    private ArrayList<JGComboView> comboViews;
    // Panel containing the filter combos
    private LinearLayout filterPanel = null;
    // If true, a POI has been selected and the list is waiting to close
    private boolean poiSelected = false;
    // If true, the list will close when the keyboard is closed
    private boolean closeAfterFocus = false;
    // Whether the search field received or lost focus
    private boolean searchFocused = false;
    // Groups shown as category filter combos
    private List<PoiGroup> poiItems = null;
    // Data returned when the list closes
    private Bundle resultArgs;
    // Selected near-me option (0 means off)
    private int gpsOption;
    // Near-me option used when near-me is switched on
    private int defaultGpsOption;
    // Current user location manager
    private ViewportController locationManager;

    /** Listens for text changes to the search field. */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Each text change becomes the filter constraint, which the adapter keeps and splits
            // on spaces into terms that a POI must all match.
            if (adapter != null)
                adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering already happened on each change, so submitting only drops focus.
            searchView.clearFocus();
            return true;
        }
    };

    /** Listens when the button to hide the keyboard is clicked. */
    View.OnClickListener hideKeyboardClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (searchView != null)
                searchView.clearFocus();
        }
    };

    /** Listens for clicks on the button that hides the POI list. */
    View.OnClickListener hideListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cases: search not focused closes now; focused with a POI chosen clears focus first
            // and closes after focus is lost; focused without a POI does nothing.
            boolean closeList = !searchFocused || poiSelected;
            closeAfterFocus = searchFocused && poiSelected;
            if (closeAfterFocus)
                hideKeyboardClick.onClick(view);
            else if (closeList)
                notifyResult();
        }
    };

    View.OnClickListener nearMeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles between off and the default mode, e.g. 0 becomes 2 when the default is 2,
            // and a second click sets it back to 0.
            gpsOption = gpsOption == 0 ? defaultGpsOption : 0;
            updateNearMe();
        }
    };

    /** Listens for combo selection updates. */
    private ComboSelectionListener comboListener = new ComboSelectionListener() {
        @Override
        public void onSelect(JGComboView view, String selectedGroups) {
            // Only one combo keeps a selection, so the query always comes from a single group
            // combo.
            for (JGComboView combo : comboViews) {
                if (combo != view)
                    combo.clearSelection();
            }
            // The adapter's filter splits this on commas and keeps POIs in any listed group plus
            // their non-empty headers; a query equal to the current one, ignoring case, triggers
            // no new pass.
            if (adapter != null)
                adapter.setQuery(selectedGroups);
        }
    };

    /**
     * Closes the list, returning the result to the host.
     */
    private void notifyResult() {
        // A null bundle here means no POI was selected, so only the near-me option is returned.
        if (resultArgs == null) {
            // Closed without selecting a POI
            resultArgs = new Bundle();
            resultArgs.putInt("gpsOptionId", gpsOption);
        }
        if (listener != null)
            listener.goBack();
    }

    /** Removes the existing list of filter view elements. */
    private void removeComboViews() {
        // Both the panel children and the list are emptied, so a rebuild starts from nothing.
        if (filterPanel != null && comboViews != null) {
            for (JGComboView combo : comboViews) {
                filterPanel.removeView(combo);
            }
            comboViews.clear();
        }
    }

    /** Frees previous connection between list and adapter. */
    private void detachAdapter() {
        // Removes the selection callback and releases every item view the adapter created before
        // it is replaced.
        if (adapter != null) {
            adapter.setListener(null);
            adapter.reset();
        }
    }

    /** Appends a new combo view to the filter panel for a group. */
    private void addComboView(PoiGroup group) {
        LayoutInflater inflater = LayoutInflater.from(filterPanel.getContext());
        inflater.inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        // Inflating with attachToRoot true returns the panel rather than the new view, so the
        // combo is taken as the panel's last child.
        JGComboView combo = (JGComboView)filterPanel.getChildAt(filterPanel.getChildCount() - 1);
        combo.setListener(comboListener);
        combo.setItem(group);
        comboViews.add(combo);
    }

    /** Removes all previous combos and recreates new ones, if needed. */
    private void rebuildCombos() {
        if (poiItems != null) {
            comboViews = FileNames.reuseList(comboViews, poiItems.size());
            // Old combos are removed before new ones are added, so repeated rebuilds do not
            // duplicate them.
            removeComboViews();
            for (PoiGroup group : poiItems) {
                addComboView(group);
            }
        }
    }

    /**
     * Creates a new fragment showing the given adapter and filter groups.
     */
    public static PoiListFragment newInstance(PoiListAdapter adapter, List<PoiGroup> groups) {
        PoiListFragment ret = new PoiListFragment();
        // Views do not exist yet, so the adapter and groups are only stored until bindViews
        // attaches them.
        ret.setPoiAdapter(adapter, groups);
        return ret;
    }

    /** Starts the location manager to track user's location and trigger updates in near-me mode. */
    private void startLocationTracking() {
        // Created once and reused until near-me is switched off.
        if (locationManager == null)
            locationManager = new ViewportController(getContext());

        // The overlay stays up until the tracker reports the user as near.
        ViewUtils.setVisibility(locatingOverlay, View.VISIBLE);
        locationManager.setMoveThreshold(0.5f);
        locationManager.addListener(new ViewportListener() {
            @Override
            public void onViewChanged(ViewportController manager, GeoPoint location, float accuracy) {
                // The adapter ignores positions unless near-me is on; then it stores the point and
                // re-filters by distance, hiding section headers.
                if (adapter != null)
                    adapter.updateLocation(location);
            }

            @Override
            public void onActiveChanged(ViewportController manager, boolean active, boolean userNear) {
                // When this turns false, the adapter clears the filter location, so distances
                // reset and rows return to their original order.
                if (adapter != null)
                    adapter.setNearMeEnabled(userNear);
                ViewUtils.setVisibility(locatingOverlay, !userNear ? View.VISIBLE : View.INVISIBLE);
            }
        }, 2);
    }

    private void openAppSettings() {
        final String packageName = getActivity().getPackageName();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        // Request code 2 brings control back to onActivityResult, which checks the permission
        // again.
        startActivityForResult(intent, 2);
    }

    /** Sets the near-me option to enabled or disabled. */
    private void updateNearMe() {
        boolean isOn = gpsOption > 0;
        if (isOn) {
            // Tracking starts only with the fine location permission; otherwise, on API 23 and
            // later, a runtime request with code 1 is made.
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                startLocationTracking();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // The tracker stops feeding the adapter before the reference is dropped.
            if (locationManager != null) {
                locationManager.clearListeners();
                locationManager.suspend();
            }
            // Dropping the reference makes the next switch-on build a new tracker.
            locationManager = null;
            if (adapter != null)
                adapter.setNearMeEnabled(false);
            ViewUtils.setVisibility(locatingOverlay, View.INVISIBLE);
        }
        // Button state and title follow the option even while a permission request is still
        // pending.
        nearMeView.setSelected(isOn);
        ViewUtils.setText(nearMeTitle, TextManager.getInstance().getString(isOn ? "guide_nearme_on" : "guide_nearme_off"));
    }

    protected View bindViews(View v, MainActivity.NavEntry node) {
        // Reset on each bind so every showing of the list starts with no selection and no result.
        resultArgs = null;
        poiSelected = false;

        if (v != null) {
            // Near-me is turned off in the adapter before updateNearMe decides whether tracking
            // starts again.
            if (adapter != null)
                adapter.setNearMeEnabled(false);

            keyboardButton = (ImageButton)v.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibility(keyboardButton, View.INVISIBLE);
            searchView = v.findViewById(R.id.searchView);
            if (searchView != null) {
                // The search view's own icons are tinted through framework ids resolved at
                // runtime.
                ViewUtils.tintIcon(searchView, getResources().getIdentifier("android:id/search_button", null, null), R.color.deselectable_icon);
                ViewUtils.tintIcon(searchView, getResources().getIdentifier("android:id/search_close_btn", null, null), R.color.deselectable_icon_over);
                ViewUtils.tintIcon(searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null), R.color.deselectable_icon);
                // The search view's inner text field, also found by its framework id.
                EditText queryTextView = (EditText) ViewUtils.findSubview(searchView, getResources().getIdentifier("android:id/search_src_text", null, null));

                if (queryTextView != null) {
                    queryTextView.setTextColor(ViewUtils.getColor(getActivity(), R.color.poi_search_selected));
                    queryTextView.setHintTextColor(ViewUtils.getColor(getActivity(), R.color.poi_search));
                    queryTextView.setTypeface(TextManager.getInstance().getTypeface(getString(R.string.fntDINCondBold)));
                    queryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
                    ViewGroup.LayoutParams params = queryTextView.getLayoutParams();
                    // The text field takes the layout height of its parent.
                    params.height = ((View)queryTextView.getParent()).getLayoutParams().height;
                    queryTextView.setLayoutParams(params);
                }
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQuery("", false);
                if (keyboardButton != null)
                    keyboardButton.setOnClickListener(hideKeyboardClick);
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Kept for hideListClick, which behaves differently while the search field
                        // is focused.
                        searchFocused = hasFocus;
                        ViewUtils.setVisibility(keyboardButton, hasFocus ? View.VISIBLE : View.INVISIBLE);
                        // Close the list once the search field loses focus, if a POI was selected meanwhile
                        if (closeAfterFocus && !searchFocused) {
                            // notifyResult runs 400 ms later on the view's handler, not inside the
                            // focus callback.
                            searchView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyResult();
                                }
                            }, 400);
                        }
                    }
                });
            }
            ViewUtils.setClickListener(v.findViewById(R.id.btnHidePOIList), hideListClick);
            gpsOption = node.getLocationMode();
            // The toggle's on value falls back to 2 when the entry's mode is 0; a mode of 3 stays
            // 3.
            defaultGpsOption = gpsOption == 0 ? 2 : gpsOption;
            locatingOverlay = v.findViewById(R.id.locatingView);
            nearMeView = ViewUtils.setClickListener(v.findViewById(R.id.viewNearMe), nearMeClick);
            nearMeTitle = v.findViewById(R.id.NearMeTitle);
            // Applies the entry's initial mode, starting tracking at once if it is nonzero.
            updateNearMe();
            listView = v.findViewById(R.id.listView);
            filterPanel = v.findViewById(R.id.filterPanel);
            // Attaches the stored adapter and groups now that the list and panel exist; the same
            // adapter is detached and reset first.
            setPoiAdapter(adapter, poiItems);
        }
        return v;
    }

    /** Sets the adapter and the groups used as category filters. */
    public void setPoiAdapter(PoiListAdapter adapter, List<PoiGroup> poiLists) {
        // Runs even when the same adapter is passed again, releasing its item views.
        detachAdapter();
        this.adapter = adapter;
        if (listView != null)
            listView.setAdapter(adapter);
        this.poiItems = poiLists;
        if (filterPanel != null)
            rebuildCombos();
        if (this.adapter != null) {
            adapter.setListener(new PoiListAdapter.ItemSelectListener() {
                @Override
                public void onPoiSelected(PoiListAdapter adapter, Poi poi) {
                    // poiSelected is reset when the view is bound, so only the first selection per
                    // showing is recorded.
                    if (poi != null && !poiSelected) {
                        poiSelected = true;
                        resultArgs = new Bundle();
                        resultArgs.putString("poiId", poi.getPoiId());
                        resultArgs.putInt("gpsOptionId", gpsOption);
                        // poiSelected is now true, so this closes at once or, if the search field
                        // is focused, after it loses focus.
                        hideListClick.onClick(null);
                    }
                }
            });
            // Without a tracker, the category query is cleared; the filter skips the pass if no
            // query was set.
            if (locationManager != null)
                locationManager.refreshListeners();
            else
                adapter.setQuery(null);
        }
    }

    @Override
    public Bundle getExtraBundle() {
        // Null until a POI is selected or the list is closed.
        return resultArgs;
    }


    @Override
    protected String getItemKey() { return "POIListFragment"; }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 2:
                // Coming back from the app settings screen, tracking restarts only if the
                // permission is now granted.
                if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                    startLocationTracking();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poilist, container, false);
        // Needs the host listener to be set already, since it supplies the entry that holds the
        // location mode.
        return bindViews(v, listener.findEntry("POIListFragment"));
    }

    @Override
    public void onDestroyView() {
        // Stops callbacks into the adapter; the tracker itself is kept, so onStart and onStop can
        // still resume and suspend it.
        if (locationManager != null)
            locationManager.clearListeners();
        if (listView != null)
            listView.setAdapter(null);
        // The list drops the adapter before the adapter releases its views and combos are removed.
        detachAdapter();
        removeComboViews();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The permission request is only made on API 23 and later, so results are ignored below
        // that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        switch (requestCode) {
            case 1:
                // An empty result means the request was interrupted; nothing is done then.
                if (grantResults.length == 0)
                    break;
                // On denial, a yes/no dialog is shown and "yes" opens this app's settings screen.
                if(grantResults[0]==PackageManager.PERMISSION_DENIED) {
                    TextManager.getInstance().showYesNoDialog("view_04_alert_gps_permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openAppSettings();
                        }
                    }, null, getActivity());
                } else {
                    startLocationTracking();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onStart() {
        // Tracking is suspended while the fragment is stopped and resumed when it starts again.
        if (locationManager != null)
            locationManager.resume();
        super.onStart();
    }

    @Override
    public void onStop() {
        if (locationManager != null)
            locationManager.suspend();
        super.onStop();
    }
}
