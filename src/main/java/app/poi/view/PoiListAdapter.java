package app.poi.view;

import app.bitmap.FileNames;
import app.bitmap.TextManager;
import app.geo.GeoPoint;
import app.geometry.DistanceInfo;
import app.guide.Poi;
import app.guide.RouteStep;
import app.settings.PlistSettings;
import poi.PoiFilteredItemView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the POI list representing a sequence of guide points, organized in sections.
 * <p>
 * It supports dynamic filtering by search query, POI category or distance to the current location.
 * Supports two types of view: items and headers.
 */
public class PoiListAdapter extends BaseAdapter implements Filterable {
    /** Represents an item in the list. */
    interface Row {
        /** Row type of a POI item. */
        int TYPE_POI = 0;
        /** Row type of a section header. */
        int TYPE_SECTION = 1;

        /** @return The type of this row: {@link Row#TYPE_POI} or {@link Row#TYPE_SECTION}. */
        int getRowType();

        /** @return An object indicating the current location of this row, or null if not available. */
        DistanceInfo getLocationInfo();

        /** @return True if this row has a location that can be used to sort by distance. */
        boolean isActive();

        /**
         * Whether the search text matches this instance.
         * @param text The text argument to match.
         * @return True if the item matches the text, false otherwise.
         **/
        boolean matchesTerm(String text);

        /**
         * Whether the POI matches any of a collection of categories.
         * @param groupIds A collection of group identifiers.
         * @return True if the item matches any of the group, false otherwise.
         * @see PoiGroup
         **/
        boolean matchesCategories(List<String> groupIds);

        /**
         * Sets the index and POI count of this section in the category-filtered list.
         * @param ignored The index of the section.
         * @param sectionSize The total number of POIs for this section.
         */
        void setSectionSize(int ignored, int sectionSize);

        /**
         * Sets the index and POI count of this section in the list filtered by search terms.
         *
         * @param ignored The index of the section.
         * @param sectionSize The total number of POIs for this section.
         */
        void updateSection(int ignored, int sectionSize);
    }

    /** Represents an item in the list with a POI. */
    public class PoiRow implements Row {
        private final Poi poi;

        PoiRow(Poi poi) {
            this.poi = poi;
        }

        public Poi getPoi() {
            return poi;
        }

        @Override
        public int getRowType() {
            return PoiRow.TYPE_POI;
        }

        @Override
        public DistanceInfo getLocationInfo() {
            return poi.getPosition();
        }

        @Override
        public boolean isActive() {
            return poi.isShowGps();
        }

        @Override
        public boolean matchesTerm(String text) {
            return poi.matchesSearch(text);
        }

        @Override
        public boolean matchesCategories(List<String> groupIds) {
            for (String gid : groupIds) {
                if (poi.hasGroup(gid))
                    return true;
            }
            return false;
        }

        @Override
        public void setSectionSize(int ignored, int sectionSize) {
        }

        @Override
        public void updateSection(int ignored, int sectionSize) {
        }
    }

    /** Represents an item in the list with a section header (a group of POIs). */

    public class SectionRow implements Row {
        private final RouteStep group;

        SectionRow(RouteStep group) {
            this.group = group;
        }

        @Override
        public int getRowType() {
            return SectionRow.TYPE_SECTION;
        }

        public RouteStep getGroup() {
            return group;
        }

        @Override
        public DistanceInfo getLocationInfo() {
            return null;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean matchesTerm(String text) {
            return false;
        }

        @Override
        public boolean matchesCategories(List<String> groupIds) {
            return true;
        }

        @Override
        public void setSectionSize(int index, int size) {
            group.setPending(index, size);
        }

        @Override
        public void updateSection(int index, int size) {
            group.setCurrent(index, size);
        }
    }

    // Text format to display the distance
    protected String distanceFormat = TextManager.getInstance().getStringOrDefault("gps_list_distance", "%s");
    // Whether near-me mode is enabled
    protected boolean nearMeMode;
    // Views created by the adapter, released on reset
    protected ArrayDeque<Recyclable> boundViews;
    // The context used to create the item views
    protected Context context;
    // Location used as reference for the near-me mode
    protected GeoPoint location = new GeoPoint(0.0, 0.0);
    // The complete source data
    private List<Poi> sourcePois;
    // The complete data (with section headers interspersed) from which to filter
    private List<Row> rows;
    // The subset of the data that is currently visible based on filtering and other criteria
    private List<Row> visibleRows;
    // The callback listener for item selection events.
    protected ItemSelectListener listener;
    // Filter used to query the data
    private final PoiFilter filter;

    /** Creates an adapter for a collection of POIs. */
    public PoiListAdapter(List<Poi> pois, int locationMode, Context context) {
        this.context = context;
        rows = buildRows(pois, locationMode);
        sourcePois = pois;
        nearMeMode = false;
        // The full list is shown until the first filtering pass publishes its result.
        visibleRows = rows;
        filter = new PoiFilter(rows, PlistSettings.getInstance().getBoolean("startWithSearch", false));
        boundViews = new ArrayDeque<>();
    }

    /**
     * Creates the list of rows, inserting a section header before each run of POIs that share
     * the same step for the given mode.
     *
     * @param pois The full list of POIs
     * @param locationMode The location mode used to get the step of each POI.
     * @return The rows to display, or null if no POIs were given.
     **/
    private List<Row> buildRows(List<Poi> pois, int locationMode) {
        RouteStep section = null;
        if (pois != null) {
            ArrayList<Row> items = new ArrayList<>(pois.size());
            int count = 0;
            int globalIdx = 0;
            for (Poi poi : pois) {
                RouteStep ss = poi.getStep(locationMode);
                // A new header starts only when the step changes from the previous POI; POIs with
                // no step stay in the current section and count toward it.
                if (ss != null && ss != section) {
                    if (section != null)
                        section.setPending(globalIdx, count);
                    items.add(new SectionRow(ss));
                    section = ss;
                    // globalIdx counts sections, not rows.
                    globalIdx++;
                    count = 0;
                }
                items.add(new PoiRow(poi));
                count++;
            }
            // Closes the last open section, which never meets a following header.
            if (section != null)
                section.setPending(globalIdx, count);
            return items;
        }
        return null;
    }

    /** Frees all resources used by the adapter. */
    public void reset() {
        releaseViews();
        boundViews.clear();
    }

    /** @return The list of POIs that are currently displayed after filtering or null if nothing
     * is displayed. */
    public List<Poi> getVisiblePois() {
        if (visibleRows != null) {
            // rows is read without a null check; visibleRows is non-null only when rows were
            // built, either initially or from filter results.
            ArrayList<Poi> visible = new ArrayList<>(rows.size());
            // In near-me mode the shown rows are already in distance order, so the returned
            // order follows distance.
            for (Row data : visibleRows) {
                if (data.getRowType() == Row.TYPE_POI)
                    visible.add(((PoiRow)data).getPoi());
            }
            return visible;
        }
        return null;
    }

    /**
     * Find the index in the POIs array of a given POI.
     * @param poi The instance to look for.
     * @return The index in data array, or -1 if not found.
     */
    protected int indexOfPoi(Poi poi) {
        return (sourcePois != null) ? sourcePois.indexOf(poi) : -1;
    }

    /** Releases all resources held by items. */
    public void releaseViews() {
        for (Recyclable view : boundViews) {
            ((View)view).setOnClickListener(null);
            view.recycle();
        }
    }

    @Override
    public int getCount() {
        return visibleRows != null ? visibleRows.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleRows != null ? visibleRows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Row type values 0 and 1 are used directly as view types, which matches getViewTypeCount
        // returning 2.
        return ((Row) getItem(position)).getRowType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        switch (getItemViewType(position)) {
            case Row.TYPE_POI:
                // Only newly created views are tracked for release; reused convertViews were
                // already added.
                if (ret == null) {
                    PoiFilteredItemView pv = new PoiFilteredItemView(context);
                    ret = pv;
                    pv.setOnClickListener(clickListener);
                    boundViews.add(pv);
                }
                Poi poi = ((PoiRow) getItem(position)).getPoi();
                ((PoiFilteredItemView)ret).setItem(poi);
                ((PoiFilteredItemView)ret).updateDistance(nearMeMode ? location : null, distanceFormat);
                break;
            case Row.TYPE_SECTION:
                if (ret == null) {
                    ret = new SectionItemView(context);
                    boundViews.add((Recyclable) ret);
                }
                ((SectionItemView)ret).setItem(((SectionRow) getItem(position)).getGroup());
                break;
        }
        return ret;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Sets the search expression used to filter items in the list.
     * @param text The text to search for. If null, all items are displayed.
     */
    public void setQuery(String text) {
        filter.setQuery(text);
    }

    /**
     * Enables or disables distance-based filtering of POIs.
     * @param nearMeOn True to enable near-me mode; false to disable filtering by proximity.
     */
    public void setNearMeEnabled(boolean nearMeOn) {
        if (nearMeOn != nearMeMode) {
            nearMeMode = nearMeOn;
            // On switching off, a null location is queued so the next pass clears distances and
            // restores step order.
            if (!nearMeMode)
                filter.setLocation(null);
        }
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /** Implements the {@link View.OnClickListener} callback to be set into views as needed.
     * It relays the callback to the parent listener */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && listener != null) {
                listener.onPoiSelected(PoiListAdapter.this, ((PoiItemView)v).getItem());
            }
        }
    };

    /**
     * Assigns a new location to be used by this adapter, when near-me mode is enabled.
     *
     * @param location The new location to set.
     */
    public void updateLocation(GeoPoint location) {
        // Location updates are ignored while near-me mode is off, so neither the distance order
        // nor the shown distance changes.
        if (nearMeMode) {
            // The shared location field is updated in place because it is the instance handed to
            // the row views.
            this.location.set(location.x, location.y);
            filter.setLocation(location);
        }
    }

    /** Interface providing a callback for different item selection events. */
    public interface ItemSelectListener {
        void onPoiSelected(PoiListAdapter adapter, Poi poi);
    }

    /** Interface for view elements that can be recycled. */
    interface Recyclable {
        /** Notifies the element the it will not be used any more in order to release references. */
        void recycle();
    }

    /** Interface for view elements that represent POIs. */
    public interface PoiItemView extends Recyclable {
        Poi getItem();
    }

    private static class SortKey implements Comparable<SortKey> {
        private GeoPoint location;
        private float distance;
        private int index;
        private Row row;

        private SortKey(Row row, int index) {
            this.index = index;
            this.row = row;
            // Only active rows keep a position, so inactive POIs and sections never get a distance
            // and always sort after located POIs.
            this.location = row.isActive() ? row.getLocationInfo().toGeoPoint() : null;
            this.distance = -1;
        }

        private boolean matchesTerm(String text) {
            return row.matchesTerm(text);
        }

        private boolean matchesCategories(List<String> groupIds) {
            return row.matchesCategories(groupIds);
        }

        private void computeDistance(GeoPoint location) {
            distance = (this.location != null && location != null) ? (float)this.location.distanceTo(location) : -1;
        }

        private boolean matchesAllTerms(List<String> terms) {
            for (String term : terms) {
                if (!matchesTerm(term))
                    return false;
            }
            return true;
        }

        private boolean isVisibleFor(GeoPoint location) {
            // With a location set, section headers are hidden because the list is ordered by
            // distance rather than by step; without one, everything is eligible.
            return location == null || !isSection();
        }

        @Override
        public int compareTo(SortKey another) {
            // Entries without a distance (-1) tie with each other and keep their original order;
            // equal distances also fall back to the original index.
            if (distance < 0 && another.distance < 0 || distance == another.distance)
                return index - another.index;
            // Entries with a distance come before those without, nearer first, so the sorted list
            // puts every located POI ahead of every unlocated one and of every section header.
            return distance < 0 ? 1 : (another.distance < 0 || distance < another.distance ? -1
                    : (distance > another.distance ? 1 : index - another.index));
        }

        boolean isSection() {
            return row.getRowType() == Row.TYPE_SECTION;
        }

        void setSectionSize(int ignored, int sectionSize) {
            row.setSectionSize(ignored, sectionSize);
        }

        void updateSection(int ignored, int sectionSize) {
            row.updateSection(ignored, sectionSize);
        }
    }

    /**
     * Provides filtering for the POI list using a combination of search text, group categories
     * and location based sorting. It computes the rows which match the current conditions set by
     * {@link #setQuery(String)}, {@link #setLocation(GeoPoint)} and the filter constraint.
     */
    private class PoiFilter extends Filter {
        private boolean prefixMatch;
        private boolean locationChanged = false;
        private boolean queryChanged = false;
        private CharSequence lastQuery = null;
        private GeoPoint pendingLocation = null;
        private String currentQuery = null;

        private final Object filterLock = new Object();
        private final Object resultLock = new Object();
        private ArrayList<SortKey> allEntries;
        private ArrayList<SortKey> visibleEntries;

        PoiFilter(List<Row> rows, boolean prefixMatch) {
            this.prefixMatch = prefixMatch;
            if (rows != null) {
                allEntries = new ArrayList<>(rows.size());
                int count = 0;
                for (Row row : rows) {
                    allEntries.add(new SortKey(row, count++));
                }
            } else {
                allEntries = new ArrayList<>(1);
            }
            visibleEntries = new ArrayList<>(allEntries);
        }

        private void applyCategories(List<String> groups) {
            visibleEntries.clear();
            // The list is emptied first, so reuseList only gets a chance to reserve capacity for
            // the full entry count.
            visibleEntries = FileNames.reuseList(visibleEntries, allEntries.size());
            if (groups != null) {
                boolean addedHeader = false;
                for (SortKey item : allEntries) {
                    // Two headers in a row mean the first one got no matching POI, so it is
                    // overwritten in place by the newer header instead of being kept empty.
                    if (addedHeader && item.isSection()) {
                        visibleEntries.set(visibleEntries.size() - 1, item);
                    } else if (item.isSection() || item.matchesCategories(groups)) {
                        visibleEntries.add(item);
                        addedHeader = item.isSection();
                    }
                }
                // A header left at the end has no POIs after it and is dropped.
                if (addedHeader)
                    visibleEntries.remove(visibleEntries.size() - 1);
            } else {
                visibleEntries.addAll(allEntries);
            }
            fixSectionMarkers();
        }

        private void fixSectionMarkers() {
            int pendingHeaderIndex = 0;
            int newHeaderIndex = 0;
            int pendingHeaderCount = 0;
            int entryIndex = 0;
            for (SortKey entry : visibleEntries) {
                if (entry.isSection()) {
                    // pendingHeaderIndex starts at 0, not -1, so the first pass reports a size for
                    // entry 0 as well, even when that entry is a POI; the check is always true
                    // here.
                    if (pendingHeaderIndex >= 0)
                        visibleEntries.get(pendingHeaderIndex).setSectionSize(newHeaderIndex++, pendingHeaderCount);
                    pendingHeaderIndex = entryIndex;
                    pendingHeaderCount = 0;
                } else {
                    pendingHeaderCount++;
                }
                entryIndex++;
            }
            // Flushes the count for the last header, whose POIs run to the end of the list.
            if (pendingHeaderIndex >= 0)
                visibleEntries.get(pendingHeaderIndex).setSectionSize(newHeaderIndex++, pendingHeaderCount);
        }

        void setQuery(String query) {
            synchronized (filterLock) {
                // The comparison ignores case, so changing only the letter case of the category
                // query triggers no refilter.
                boolean changed = query == null && currentQuery != null || query != null && !query.equalsIgnoreCase(currentQuery);
                if (!changed)
                    return;
                queryChanged = true;
                currentQuery = query;
            }
            // A null constraint keeps lastQuery unchanged, so the search text in effect stays the
            // same while the categories are reapplied.
            filter(null);
        }

        void setLocation(GeoPoint location) {
            synchronized (filterLock) {
                // Several updates before the next filtering pass collapse into one; only the
                // latest location is used.
                pendingLocation = location;
                locationChanged = true;
            }
            filter(null);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query;
            GeoPoint location;
            boolean locationChanged;
            boolean categoryChanged;

            // Pending state is copied and cleared under filterLock, so a change made during
            // filtering is picked up by the next pass instead of being lost.
            synchronized (filterLock) {
                query = currentQuery;
                // The location stays set until the next one (null when near-me is switched off),
                // so a later pass keeps the sections hidden while allEntries keeps the distance
                // order.
                location = pendingLocation;
                locationChanged = this.locationChanged;
                // A location change also rebuilds the category list, because sorting allEntries
                // changes the order that visibleEntries is derived from.
                categoryChanged = queryChanged || locationChanged;
                this.locationChanged = false;
                queryChanged = false;
            }
            FilterResults res = new FilterResults();
            ArrayList<SortKey> items;

            synchronized (resultLock) {
                if (locationChanged) {
                    for (SortKey item : allEntries) {
                        item.computeDistance(location);
                    }
                    // allEntries is sorted in place; SortKey.index still points at the original
                    // row, which is how results map back to rows.
                    Collections.sort(allEntries);
                }
                if (categoryChanged) {
                    applyCategories(TextManager.parseStringList(query, ","));
                }
                items = visibleEntries;
                if (constraint != null) {
                    // Constraint is the raw query
                    lastQuery = constraint;
                }
                if (lastQuery != null || location != null) {
                    // Accents are stripped and the text is split on single spaces; empty pieces
                    // from repeated spaces are skipped. For "  café bar" the terms are "cafe" and
                    // "bar".
                    String[] strTerms = TextManager.removeAccents(lastQuery != null ? lastQuery.toString() : "").trim().split(" ");
                    ArrayList<String> terms = new ArrayList<>(strTerms.length);
                    for (String val : strTerms) {
                        if (val.trim().length() > 0) {
                            // With prefix matching on, a leading space is added so a term such as
                            // "bar" becomes " bar" and, assuming the searched text is
                            // space-separated, matches only at the start of a word.
                            if (prefixMatch)
                                val = " " + val;
                            terms.add(val);
                        }
                    }
                    items = new ArrayList<>();
                    int pendingHeaderIndex = -1;
                    // Section numbering starts at 1 here, while fixSectionMarkers starts at 0.
                    int newHeaderIndex = 1;
                    int pendingHeaderCount = 0;
                    for (SortKey entry : visibleEntries) {
                        // Sections are only rebuilt when no location is set; in near-me mode they
                        // fall to isVisibleFor and are excluded.
                        if (entry.isSection() && location == null) {
                            // A new section was found; store the previous one and try to start new one
                            if (pendingHeaderIndex >= 0) {
                                // A header whose section got no matching POI is removed rather
                                // than shown empty.
                                if (pendingHeaderCount == 0) {
                                    items.remove(pendingHeaderIndex);
                                } else {
                                    items.get(pendingHeaderIndex).updateSection(newHeaderIndex++, pendingHeaderCount);
                                }
                            }
                            // Sections left without matching items are removed
                            pendingHeaderIndex = items.size();
                            pendingHeaderCount = 0;
                            items.add(entry);
                        } else if (entry.isVisibleFor(location) && entry.matchesAllTerms(terms)) {
                            pendingHeaderCount++;
                            items.add(entry);
                        }
                    }
                    if (pendingHeaderIndex >= 0) {
                        if (pendingHeaderCount == 0) {
                            items.remove(pendingHeaderIndex);
                        } else {
                            items.get(pendingHeaderIndex).updateSection(newHeaderIndex++, pendingHeaderCount);
                        }
                    }
                }
            }
            // An empty result leaves values null, and publishResults then sets visibleRows to
            // null, so getCount returns 0.
            res.count = items.size();
            if (res.count > 0) {
                ArrayList<Row> rows = new ArrayList<>(items.size());
                for (SortKey val : items) {
                    rows.add(PoiListAdapter.this.rows.get(val.index));
                }
                res.values = rows;
            }
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the adapter only ever reads visibleRows there.
            visibleRows = results != null && results.count > 0 ? (List<Row>) results.values : null;
            notifyDataSetChanged();
        }


    }

}
