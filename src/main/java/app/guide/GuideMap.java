/*
 * Loads one guide's map content from its guide database and reports each finished part to
 * registered listeners. The constructor reads the guide's row from database 0 (zoom limits,
 * origin, areas), opens the guide database to pick a language and service flags, then closes it.
 * startLoad() runs LoadTask off the main thread, which reopens the guide database and fills the
 * POI, group, combo, access, trail and carto structures in a fixed order. Each finished stage
 * publishes one bit that is ORed into loadedFlags, and notifyListener maps each bit to a listener
 * callback. release() frees everything, deferring to onCancelled while a load is still running.
 */
package app.guide;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.maparea.MapArea;
import app.graphics.BitmapCache;
import app.guide2.PoiCard;
import app.imageviewer.AppSettings;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.geometry.DistanceInfo;
import app.marker.MapOverlay;
import app.tiles.TrailLayer;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap2.ResourceKey;
import app.bitmap2.XmlMapResource;
import app.settings.PlistSettings;
import app.texture.AtlasPacker;
import app.texture.GLTextureCache;
import app.texture.TextureEntry;
import app.route.RoutePath;
import app.tiles.TileCache;
import app.bitmap.FileNames;
import app.bitmap.ParamMap;
import app.bitmap.StringCache;
import app.bitmap.TextManager;
import app.marker.ZoomRange;

public class GuideMap {

	/**
	 * Each stage needs data from the one before: loadPois needs poiMap, trails and accesses link
	 * against pois, and assignGroups needs pois. Every stage is followed by a cancellation check.
	 */
	private static class LoadTask extends AsyncTask<GuideMap, Integer, Boolean> {

		private GuideMap guideMap;
		
		/**
		 * Each stage's result stays assigned to the map; only the database is closed here. The
		 * false result leaves the map unloaded, whether onCancelled() or onPostExecute() runs.
		 */
		private boolean cancelAndClose()
		{
			if (guideMap != null)
			{
				guideMap.guideDb.close();
			}
			return false;
		}
		
		@Override
		protected Boolean doInBackground(GuideMap... guideMaps) {
			
			// Kept in a field so the main-thread callbacks can reach the map.
			guideMap = guideMaps[0];
			// Returns false without closing, since the database was never opened.
			if (guideMap.guideDb == null || !guideMap.guideDb.open()) {
				return false;
			}
			
			guideMap.resources = guideMap.guideDb.readMetadata();
			
			if (isCancelled()) {
				return cancelAndClose();
			}
			// Bit 0x80 lets listeners receive the metadata ParamMap through onMarkerTapped.
			publishProgress(128);
						
			// Reuses the packed POI atlas file when it can be read; otherwise it packs one from
			// the icons that the pois use.
			guideMap.poiMap = guideMap.buildMap(guideMap.guideDb.resourceFileNamed("poimap"), "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id");
			if ((guideMap.poiMap == null) || isCancelled()) {
				return cancelAndClose();
			}
			
			// Builds the POI overlay over poiMap and fills the icons map that loadIconRows reads
			// next.
			guideMap.loadPois(guideMap.guideDb.query(queryPois()));
			if (isCancelled()) {
				return cancelAndClose();				
			}
			
			guideMap.loadIconRows(guideMap.guideDb.query("SELECT id, image_res FROM iconos"));
			if (isCancelled()) {
				return cancelAndClose();				
			}
			
			guideMap.loadFichas();
			if (isCancelled()) {
				return cancelAndClose();			
			}
			
			if (guideMap.guideDb.tableExists("pois_grupos")) {
				guideMap.loadGroups(guideMap.guideDb.query("SELECT * FROM pois_grupos ORDER BY id"));
				// Group assignment is repeated for group indexes 0, 1 and 2, each with its own
				// sort of the pois.
				guideMap.assignGroups(0);
				guideMap.assignGroups(1);
				guideMap.assignGroups(2);			
				if (isCancelled()) {
					return cancelAndClose();				
				}			
			}
			
			if (guideMap.guideDb.tableExists("pois_combos")) {
				guideMap.loadCombos(guideMap.guideDb.query("SELECT * FROM pois_combos ORDER BY combo_id, orden"));
				guideMap.attachCombos();
				if (isCancelled()) {
					return cancelAndClose();				
				}
			}
			
			// Bit 0x02 sends the finished poiLayer through onTouchDown.
			publishProgress(2);
			if (guideMap.guideDb.hasColumn("mapRef", "default")) {
				CursorReader cursor = guideMap.guideDb.query("SELECT * FROM mapRef");
				// With several mapRef rows only the row flagged as default is wanted; loadMapRef
				// keeps just the first row it reads.
				if (cursor.getCount() > 1) {
					cursor.close();
					cursor = guideMap.guideDb.query("SELECT * FROM mapRef where [default] = 1");				
				}
				guideMap.loadMapRef(cursor);
			}
						
			if (isCancelled()) {
				return cancelAndClose();			
			}
					
			// Bit 0x40 delivers mapRef, which stays null when the table lacks the default column.
			publishProgress(64);
			if (guideMap.guideDb.tableExists("accesos")) {
				guideMap.loadAccesses(guideMap.guideDb.query("SELECT * FROM accesos ORDER BY id"));
				if (isCancelled()) {
					return cancelAndClose();				
				}
			}

			// Bit 0x10 triggers onCameraStart.
			publishProgress(16);
			if (guideMap.guideDb.tableExists("sendas")) {
				guideMap.loadTrails(guideMap.guideDb.query("SELECT * FROM sendas ORDER BY id"));
				if (isCancelled()) {
					return cancelAndClose();				
				}
			}
			else {
				guideMap.clearTrails();
			}						
			
			// Bit 0x08 delivers trailLayer, which is an empty layer when there is no sendas table.
			publishProgress(8);
			if (!guideMap.guideDb.tableExists("obj_carto")) {
				guideMap.cartoLayer = null;
				// Bit 0x04 is still published, so listeners receive a null carto layer instead of
				// waiting for one.
				publishProgress(4);
				
				guideMap.guideDb.close();
				return !isCancelled();
			}
			
			guideMap.cartoMap = guideMap.buildMap(guideMap.guideDb.resourceFileNamed("cartomap"), "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id");
			if ((guideMap.cartoMap == null) || isCancelled()) {
				return cancelAndClose();				
			}
						
			guideMap.loadCartoObjects(guideMap.guideDb.query("SELECT * FROM obj_carto ORDER BY icono"));
			if (isCancelled()) {
				return cancelAndClose();			
			}						
			publishProgress(4);
			
			guideMap.guideDb.close();
			
			return !isCancelled();						
		}
		
		@Override
		protected void onCancelled(Boolean result)
		{
			// A stale task (loadTask already replaced or cleared) does nothing. Clearing loadTask
			// first makes release() skip its cancel branch and free the resources.
			if (guideMap != null && guideMap.loadTask == this) {
				guideMap.loadTask = null;
				guideMap.release();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{			
			if (guideMap == null || guideMap.loadTask != this) {
				return;
			}
			
			guideMap.loadTask = null;
			// A false or null result leaves bit 0x01 unset, so a later startLoad() may start a new
			// task.
			if (result == null || !result) {
				return;
			}
			guideMap.loadedFlags |= 1;
			guideMap.dispatchAllLayers(1);			
		}
				
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Each value is a single bit; a bit already loaded is not reported twice.
			if ((guideMap == null) || (guideMap.loadedFlags & values[0]) != 0) {
				return;
			}
			
			guideMap.loadedFlags |= values[0];			
			guideMap.dispatchAllLayers(values[0]);
		}
		
	}
	
	/**
	 * Set elsewhere; baseWidth / baseHeight is the aspect ratio given to overlays, and baseWidth
	 * caps icon density when atlases are packed.
	 */
	public static float baseWidth;
	public static float baseHeight;
	private MapOverlay poiLayer;
	private MapOverlay cartoLayer;
	private TrailLayer trailLayer;		// contiene varias MarkerLayer
	/**
	 * Keyed by trail id; getDefaultTrail() reads the entry at defaultTrailId, which is -1 when no
	 * trail was loaded.
	 */
	private SparseArray<LevelGroup> trails;
	private RouteArea mapRef;
	private HashMap<String, String> localizedStrings;
	private HashMap<String, IconLoader> icons;
	private HashMap<String, Poi> pois;
	private SparseArray<PoiEntry> accesses;
	private HashMap<String, PoiGroup> combos;
	private HashMap<String, Category> comboItems;
	private ArrayList<RouteStep> poiGroups;		// todos los grupos
	private GLTextureCache cartoMap;
	private GLTextureCache poiMap;
	private GLTextureCache panoMap;
	private ArrayList<MapArea> areas;
	private ArrayList<MapArea> visibleAreas;
	private DistanceInfo origin;
	private double originZoom;
	private float minZoom;
	private float maxZoom;
	private int type;
	private ParamMap resources;
	private PackageRegistry filter;
	private boolean defaultProfile;
	private boolean showProfile;
	private JgDatabase mapDb;
	private JgDatabase guideDb;
	private LoadTask loadTask;
	
	private int mapId;
	private boolean loaded;
	private final int guideId;
	private String baseName;
	private DatabaseManager db;
	private ArrayList<MapListener> listeners;
	
	// bits de las partes ya cargadas
	private int loadedFlags;
	/**
	 * Starts from the services_mode_map setting and is replaced by the modes table when that table
	 * has a row with id 1.
	 */
	private int servicesFlags;
	private int defaultTrailId;
	
	/**
	 * Sending 0xff, masked by loadedFlags inside notifyListener, replays every part already loaded
	 * to a listener that joins late.
	 */
	public void addListener(MapListener listener)
	{			
		if (listener != null)
		{
			this.listeners.add(listener);
			notifyListener(listener, 0xff);
		}
	}
	
	public JgDatabase getMapDb()
	{
		return this.mapDb;
	}
			
	public ArrayList<MapArea> getVisibleAreas()
	{
		return this.visibleAreas;
	}
	
	public PoiGroup getCombo(String id)
	{
		// loadCombos stores keys in lower case, so the lookup lowercases too.
		return (this.combos != null) ? this.combos.get(id.toLowerCase()) : null;
	}
	
	public RouteArea getMapRef()
	{
		return mapRef;
	}
	
	public int getGuideId()
	{
		return this.guideId;
	}
	
	public ArrayList<PoiEntry> getAccesses()
	{		
		return FileNames.toList(this.accesses);
	}
					
	public ArrayList<MapArea> getAreas()
	{
		return this.areas;
	}
		
	public ParamMap getResources()
	{
		return resources;
	}
	
	public DistanceInfo getOrigin()
	{	
		return origin;
	}
	
	public double getOriginZoom()
	{
		return originZoom;
	}		
		
	public List<Poi> getPois(Poi.PoiFilter f)
	{
		// A null filter returns a new list of all pois. pois must already be loaded.
		return (f == null) ? new ArrayList<Poi>(pois.values()) : f.filter(pois.values());
	}
	
	public GLTextureCache getPanoMap()
	{
		return this.panoMap;
	}
	
	public PackageRegistry getLanguageFilter()
	{
		return this.filter;
	}
	
	public Poi getPoi(String id)
	{
		return (this.pois != null) ? this.pois.get(id) : null;
	}
	
	public LevelGroup getDefaultTrail()
	{
		return this.trails.get(defaultTrailId);
	}
	
	public HashMap<String, String> getLocalizedStrings()
	{
		return this.localizedStrings;
	}
	
	public double getMaxZoom()
	{
		return this.maxZoom;
	}
	
	public double getMinZoom()
	{
		return this.minZoom;
	}
	
	public boolean hasService(int flag)
	{		
		// All bits of flag must be set: with servicesFlags 0x02, hasService(0x06) is false.
		return (this.servicesFlags & flag) == flag;
	}		
	
	public boolean hasAccesses()
	{
		return (this.accesses != null) && (this.accesses.size() > 0);
	}
	
	private void loadPois(CursorReader cursor)
	{
		this.icons = new HashMap<String, IconLoader>();
		StringCache<String> types = new StringCache<String>();
		
		this.pois = new HashMap<String, Poi>(cursor.getCount());
		// The overlay is sized to the full row count, including rows the filter then skips.
		this.poiLayer = new MapOverlay(poiMap, minZoom, maxZoom, cursor.getCount(), baseWidth / baseHeight);
		this.poiLayer.setSelectable(true);
				
		while (cursor.advance()) {
						
			// Availability kind 2 is checked against the POI id. A repeated id replaces the map
			// entry, but both rows add a zoom range to the layer.
			if (!this.filter.isItemAvailable(cursor.getString("id"), 2)) {
				continue;
			}
			
			Poi poi = new Poi(cursor, guideId, db, poiMap, this.icons, types, filter);
			this.pois.put(poi.getPoiId(), poi);
			
			this.poiLayer.add(poi.getZoomRange());
		}
		
		cursor.close();
	}

	private void clearTrails()
	{
		this.trailLayer = new TrailLayer(null);
		this.trails = new SparseArray<LevelGroup>(0);
		this.defaultTrailId = -1;
	}

	private void loadTrails(CursorReader cursor)
	{
		if (cursor.getCount() == 0) {
			cursor.close();
			clearTrails();
			return;
		}
		
		// The tile pool covers the screen twice over in 256-pixel tiles, with at least 16. For a
		// 1080x1920 screen: 1080/256+1 = 5, 1920/256+1 = 8, 5*8*2 = 80 tiles.
		int rows = BitmapCache.getInstance().getScreenWidth() / 256 + 1;
		int cols = BitmapCache.getInstance().getScreenHeight() / 256 + 1;
		int size = Math.max(16, rows * cols * 2);
		
		TileCache pool = new TileCache(size, 256);
		this.trailLayer = new TrailLayer(pool);
		this.trails = new SparseArray<LevelGroup>(cursor.getCount());
		this.defaultTrailId = -1;
		
		boolean hasTrail = false;
		while (cursor.advance()) {
			
			if (!this.filter.isItemAvailable(cursor.getString("id"), 10)) {
				continue;
			}
			
			LevelGroup trail = new LevelGroup(cursor, guideId, db);			
			RoutePath path = trail.getPath();
			if (path == null) {
				continue;
			}
			
			if (trail.hasSubPackages()) {
				// Needs this.pois, which is why trails load after the POIs.
				trail.linkSubPackages(this.pois);
			}						
			
			// The first accepted trail is drawn unstacked; every later one is stacked.
			path.setStacked(hasTrail);			
			path.prepare(pool, minZoom, maxZoom, baseHeight);									
						
			this.trailLayer.add(path);
			// The first trail that passes the filter and has a path becomes the default.
			if (this.defaultTrailId < 0) {
				this.defaultTrailId = trail.getId(); 
			}						
			
			this.trails.append(trail.getId(), trail);
			hasTrail = true;
		}
		
		cursor.close();
	}
	
	private void loadMapRef(CursorReader cursor)
	{
		if (cursor.advance()) {
			mapRef = new RouteArea(cursor, guideId, this.db);
		}
		cursor.close();
	}
	
	private void loadCartoObjects(CursorReader cursor)
	{
		// The layer is not selectable, so carto objects do not respond to taps the way POIs do.
		this.cartoLayer = new MapOverlay(this.cartoMap, this.minZoom, this.maxZoom, cursor.getCount(), baseWidth / baseHeight);
		this.cartoLayer.setSelectable(false);
					
		while (cursor.advance()) {
			
			// Rows whose icon is not in the carto atlas are skipped.
			TextureEntry icon = this.cartoMap.getEntry(cursor.getString("icono"));
			if (icon == null) {
				continue;
			}
			
			float zmin = cursor.getFloat("zoom_min", -1);
			float zmax = cursor.getFloat("zoom_max", -1);
						
			// Negative or missing zoom limits widen to 0..28; for example zoom_min -1 and zoom_max
			// 15 give the range 0..15.
			float min = (zmin < 0) ? 0 : zmin;
			float max = (zmax < 0) ? 28 : zmax;
			
			ZoomRange layer;
			String zoomRanges = cursor.getString("intervalos");
			// With interval text, tipo 0 builds a range with no position and any other tipo adds
			// xp/yp. Without interval text, only the position is used.
			if (zoomRanges.length() > 0) {
				if (cursor.getInt("tipo") == 0) {
					layer = new ZoomRange(zoomRanges, min, max);
				}
				else {
					layer = new ZoomRange(zoomRanges, new DistanceInfo(cursor.getDouble("xp"), cursor.getDouble("yp")), min, max);
				}
			}
			else {
				layer = new ZoomRange(new DistanceInfo(cursor.getDouble("xp"), cursor.getDouble("yp")), min, max);
			}

			// The stored angle is in degrees; 90 becomes about 1.5708 radians.
			layer.setAngle((float)(cursor.getFloat("ag") * (Math.PI / 180.0D)));
			layer.setIcon(icon);
			
			this.cartoLayer.add(layer);			
		}
		
		cursor.close();
	}
	
	private void loadFichas()
	{
		// Newer databases with an imageCount column also supply media counts; older ones give only
		// the card type.
		if (this.guideDb.hasColumn("pois_fichas", "imageCount")) {
			updatePoiStates(this.guideDb.query(queryFichasSql()));
		}
		else {
			updatePoiFichas(this.guideDb.query("SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id"));
		}		
	}
	
	private void updatePoiFichas(CursorReader cursor)
	{
		while (cursor.advance()) {
			Poi poi = this.pois.get(cursor.getStringAt(0));
			if (poi == null) {
				continue;
			}
			
			// Column 1 is the card id, checked with availability kind 3; unavailable cards leave
			// the POI untouched here.
			if (this.filter.isItemAvailable(cursor.getStringAt(1), 3)) {						
				poi.setCardAlpha(PoiCard.screenTypeOf(cursor.getStringAt(2)));
			}
		}
		
		cursor.close();
	}	
	
	private void updatePoiStates(CursorReader cursor)
	{
		while (cursor.advance()) {
			Poi poi = this.pois.get(cursor.getStringAt(0));
			if (poi == null) {
				continue;
			}
			
			if (!this.filter.isItemAvailable(cursor.getStringAt(1), 3)) {
				// -1 marks the POI's card as unavailable.
				poi.setCardAlpha(-1);
				continue;
			}
						
			// A card alpha of 0xff already set on the POI is kept.
			if (poi.getCardAlpha() != 0xff) {
				poi.setCardAlpha(PoiCard.screenTypeOf(cursor.getStringAt(2)));
			}
						
			// Columns 3..5 follow queryFichasSql: imageCount, panoCount, then the localized audio
			// column, reduced to 1 when nonzero.
			poi.setCountSecond(cursor.getIntAt(3));
			poi.setCountThird(cursor.getIntAt(4));
			poi.setCountFirst((cursor.getLongAt(5) != 0) ? 1 : 0);
		}
		
		cursor.close();
	}
		
	private void loadAccesses(CursorReader cursor)
	{		
		this.accesses = new SparseArray<PoiEntry>(cursor.getCount());
		
		while (cursor.advance()) {
			
			if (!this.filter.isItemAvailable(cursor.getString("id"), 12)) {
				continue;
			}
			
			PoiEntry entry = new PoiEntry(cursor, this.pois, guideId, db);			
			// Keyed by POI id; a repeated id overwrites the earlier entry.
			this.accesses.put(entry.getPoiId(), entry);
		}
		
		cursor.close();
	}
	
	private void loadCombos(CursorReader cursor)
	{
		this.combos = new HashMap<String, PoiGroup>();
		this.comboItems = new HashMap<String, Category>(cursor.getCount());
		
		String comboId = null;
		ArrayList<Category> groupCategories = null;
		
		while (cursor.advance()) {
			String id = cursor.getString("combo_id").toLowerCase();
			
			// Depends on the ORDER BY combo_id so that all rows of one combo are consecutive; a
			// new group is started whenever the id changes.
			if ((comboId == null) || (!comboId.equals(id))) {
				groupCategories = new ArrayList<Category>();
				this.combos.put(id, new PoiGroup(id, groupCategories));
				comboId = id;
			}
		
			Category category = new Category(cursor, guideId, db);
			groupCategories.add(category);
			// Key is the combo id followed by the category id, e.g. "a" and "12" give "a12".
			this.comboItems.put(id + category.getCategoryId(), category);
		}
		
		cursor.close();		
	}
	
	private void attachCombos()
	{
		if (this.comboItems.size() > 0) {
			for (Poi poi : this.pois.values()) {
				poi.linkCategories(this.comboItems);
			}
		}
	}
	
	private void loadGroups(CursorReader cursor)
	{				
		this.poiGroups = new ArrayList<RouteStep>(cursor.getCount());
		
		RouteStep entry;
		boolean hasOpen = false;			
		while (cursor.advance()) {
			entry = new RouteStep(cursor, guideId, db);
			// A group read with range 0 is open and is closed with the id of the following group.
			// For ids 10 (range 0), 20 (range 25), 30 (range 0): group 10 gets 20, and 30 gets
			// Integer.MAX_VALUE after the loop.
			if (hasOpen) {
				this.poiGroups.get(this.poiGroups.size() - 1).setRange(entry.getId());
			}
			
			hasOpen = (entry.getRange() == 0);
			this.poiGroups.add(entry);
		}		
						 
		if (hasOpen) {
			this.poiGroups.get(this.poiGroups.size() - 1).setRange(Integer.MAX_VALUE);
		}
						 
		cursor.close();
	}	
	
	private void assignGroups(final int idx)
	{
		if ((this.poiGroups == null) || (this.poiGroups.size() <= 0)) {
			return;
		}

		// The single forward pass below requires the POIs sorted in the same rising group order as
		// poiGroups, which loadGroups reads ORDER BY id.
		ArrayList<Poi> sortedPois = new ArrayList<Poi>(this.pois.values());
		Collections.sort(sortedPois, new Comparator<Poi>() {
				
			@Override
			public int compare(Poi left, Poi right) {
				return left.compareGroup(right, idx);
			}
		
		});
		
		int last = 0;
		int next = 0;
		RouteStep group = this.poiGroups.get(0);
		for (Poi poi : sortedPois) {
			
			int groupId = poi.getGroup(idx);
						
			// The walk advances only when the POI's group id reaches the current group. It skips
			// groups whose last id is not above that id and never goes back.
			if (group.getId() <= groupId) {
				// el grupo actual termina antes de que empiece el punto
				// o el actual sigue siendo menor y hay punto OK					
				last = group.getLastId();
				while (last <= groupId) {
					if (++next >= this.poiGroups.size()) {
						group = null;
						break;
					}					
					group = this.poiGroups.get(next);										
					last = group.getLastId();
				}				
			}						
			// Once the groups run out, no later POI can match, so the loop ends.
			if (group == null) {
				break;
			}
						
			// A POI falling in a gap between groups is left without a step for this index.
			if (group.covers(groupId)) {				
				poi.setStep(group, idx);
			}
		}
	}
	
	private void loadIconRows(CursorReader cursor)
	{
		while (cursor.advance()) {
			// Column 0 is the icon id and column 1 its image_res; only icons used by loaded POIs
			// have loaders.
			IconLoader loader = this.icons.get(cursor.getStringAt(0));
			if (loader != null) {
				loader.applyListener(cursor, 1);
			}
		}
		cursor.close();
	}
	
	private static boolean buildMarkerMap(File file, CursorReader cursor, int guideId, DatabaseManager databases)
	{
		JgDatabase guideDb = cursor.getDatabase();		
		AtlasPacker packer = new AtlasPacker(file, AppSettings.atlasWidth, AppSettings.atlasHeight);
		packer.setPool(BitmapCache.getInstance());
					
		while (cursor.advance()) {
			
			BitmapResource png = new BitmapResource(new ResourceKey(cursor.getLong("image_res"), guideId, 0), databases, false);
			png.applyAction(guideDb, 2);
			if (png.getDrawable() != null) {
				// Icons no denser than baseWidth are packed as they are. Denser ones are scaled
				// down: density 3 with baseWidth 2 packs at 2/3 size and records density 2.
				if (png.getDensity() <= baseWidth) {
					packer.add(new TextureEntry(cursor.getString("id"), cursor.getFloat("offsetX"), cursor.getFloat("offsetY"), cursor.getInt("rotate"), png.getDensity()), png.getDrawable().getBitmap());
				}
				else {
					packer.addScaled(new TextureEntry(cursor.getString("id"), cursor.getFloat("offsetX"), cursor.getFloat("offsetY"), cursor.getInt("rotate"), baseWidth), png.getDrawable().getBitmap(), baseWidth / png.getDensity());				
				}
			}
			// Frees each bitmap right after packing so only one icon image is held at a time.
			png.releaseMask(3);
		}
		cursor.close();
	
		return packer.finish();		
	}
	
	/**
	 * Builds the POI, carto and panorama atlas files ahead of time with the same queries the
	 * instance methods use.
	 */
	public static void buildMaps(JgDatabase guideDb, int guideId, DatabaseManager databases)
	{
		if (!guideDb.tableExists("iconos")) {
			return;
		}
		
		buildMarkerMap(guideDb.resourceFileNamed("poimap"), guideDb.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id"), guideId, databases);

		if (guideDb.tableExists("obj_carto")) {
			buildMarkerMap(guideDb.resourceFileNamed("cartomap"), guideDb.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id"), guideId, databases);
		}
		
		buildMarkerMap(guideDb.resourceFileNamed("panomap"), guideDb.query("SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id"), guideId, databases);
	}

	public static String queryBaseName(int guideId, JgDatabase guides)
	{
		String base = null;
		// Returns null if the guides database is missing, cannot open, or has no row for the id.
		if ((guides != null) && guides.open()) {
			CursorReader cursor = guides.query(queryBase(guideId));		
			if (cursor.advance()) {
				base = cursor.getStringAt(0);
			}
			cursor.close();
			guides.close();
		}
		return base;
	}
	
	private void loadLocalizedStrings(CursorReader cursor)
	{
		if (cursor.advance()) {
			// The first column holds the resource id of the localizable strings file; a cached
			// copy is tried before reading from the guide database.
			XmlMapResource xml = (XmlMapResource) CachedResource.get(cursor.getLongAt(0), guideId, 6, this.db, true);
			if (xml != null) {
				if (!xml.tryLoadFromCache()) {
					xml.applyAction(cursor.getDatabase(), 2);
				}
				this.localizedStrings = xml.getMap(); 
				// The map returned by getMap() is stored before the resource's data is released.
				xml.releaseMask(2);
			}
		}
		cursor.close();
	}
	
	private GLTextureCache buildMap(File path, String sql)
	{
		GLTextureCache cache = new GLTextureCache(path);
		// loadInfo() succeeds when the atlas file already exists; otherwise the atlas is packed
		// and the file read again.
		if (!cache.loadInfo()) {										
			if (!buildMarkerMap(path, guideDb.query(sql), guideId, db)) {
				// On a packing failure the guide database is closed here, and the null return
				// makes LoadTask stop.
				guideDb.close();
				return null;
			}
			
			cache.loadInfo();			
		}

		cache.setPool(BitmapCache.getInstance());
		return cache;
	}
	
	public static void releaseDb(int id, DatabaseManager databases)
	{
		databases.release(7, id);
	}
		
	private GLTextureCache releaseMap(GLTextureCache cache)
	{
		if (cache != null) {
			cache.cancel();
		}
		// Always null, so callers can cancel and clear a field in one assignment.
		return null;
	}

	public void release()
	{
		// While a load is running, a successful cancel returns at once; LoadTask.onCancelled
		// clears loadTask and calls release() again to free everything.
		if ((this.loadTask != null) && this.loadTask.cancel(false)) {
			return;
		}
		
		if (this.icons != null) {
			for (IconLoader icon : this.icons.values()) {
				icon.releaseLevel(0);
			}
			
			this.icons = null;
		}
		
		if (this.pois != null) {
			for (Poi poi : this.pois.values()) {
				poi.releaseAll();
			}
			
			this.pois = null;
		}				
		
		if (this.accesses != null) {
			for (int i = 0, size = this.accesses.size(); i < size; ++i) {
				this.accesses.valueAt(i).recycle();
			}
			this.accesses = null;
		}
		
		if (this.poiGroups != null) {
			for (RouteStep group : this.poiGroups) {
				group.releaseImage();
			}
			
			this.poiGroups = null;
		}
		
		if (this.comboItems != null) {
			for (Category category : this.comboItems.values()) {
				category.releaseImage();
			}
			
			this.comboItems = null;
			this.combos = null;
		}
		
		this.localizedStrings = null;
		
		this.cartoMap = this.releaseMap(this.cartoMap);
		this.poiMap = this.releaseMap(this.poiMap);
		this.panoMap = this.releaseMap(this.panoMap);
		
		this.db.release(7, this.guideId);
				
		// Only guides of type 1 hold a separate map database, acquired in the constructor when
		// mapId >= 0.
		if (type == 1) {
			if (this.mapId >= 0) {
				this.db.release(8, this.mapId);
			}			
		}

		this.filter = null;
		this.guideDb = null;		
		this.mapDb = null;
		
		CachedResource.invalidateResources(this.guideId);
	}
	
	public void loadPanoMap()
	{
		// Loads at most once. The flag is set only when the atlas was built, so a failed attempt
		// can be retried.
		if ((this.loadedFlags & 0x20) != 0) {
			return;
		}
		
		// Runs on the calling thread, unlike the other parts, and opens and closes the guide
		// database itself.
		if ((this.guideDb != null) && this.guideDb.open()) {
			this.panoMap = this.buildMap(this.guideDb.resourceFileNamed("panomap"), "SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id");
			this.guideDb.close();

			if (this.panoMap != null) {
				// Two entries are offset with op 1 and two with -1, moving opposite bound pairs by
				// one unit.
				offsetIcon(this.panoMap.getEntry("ra_final_selec"), 1);
				offsetIcon(this.panoMap.getEntry("ra_final"), 1);
				offsetIcon(this.panoMap.getEntry("ra_base_textos"), -1);
				offsetIcon(this.panoMap.getEntry("ra_base_textos_selec"), -1);
					
				this.loadedFlags |= 0x20;
				dispatchAllLayers(0x20);
			}
		}
	}

	private void offsetIcon(TextureEntry icon, int op)
	{
		if (icon != null) {
			icon.offsetBounds(0, op, 0, -op);
		}
	}
	
	public void refreshLayers()
	{
		// Visibility follows each POI's hidden state, whereas setLayersVisible forces one value on
		// all of them.
		for (Poi poi : this.pois.values()) {
			poi.getZoomRange().setVisible(!poi.isHidden());
		}
	}

	public void setLayersVisible(boolean shown)
	{
		for (Poi poi : this.pois.values()) {
			poi.getZoomRange().setVisible(shown);
		}		
	}
	
	public static JgDatabase openGuide(int id, DatabaseManager databases)
	{
		String baseName = queryBaseName(id, databases.getDatabase(0));
		// Returns null when database 0 has no base name for the id.
		return (baseName != null) ? databases.acquire(7, id, databases.buildSubPath(7, baseName)) : null;		
	}
	
	private static String queryBase(int id)
	{
		// Locale.ENGLISH keeps %d as plain ASCII digits in the SQL.
		return String.format(Locale.ENGLISH, "SELECT base FROM Guias WHERE id_guia = %d", id);
	}
	
	private static String queryGuide(int id)
	{
		return String.format(Locale.ENGLISH, "SELECT * FROM Guias WHERE id_guia = %d", id);
	}
	
	private static String queryFichasSql()
	{
		// updatePoiStates reads these columns by position (0..5), so their order must stay the
		// same. The audio column name carries the current language suffix.
		return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount," +
			"pois_fichas.panoCount, pois_fichas." + TextManager.getInstance().withLanguageSuffixRes("audio")+
			" FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";		
	}
	
	private static String queryPois()
	{
		// Unless panorama POIs are shown, POIs whose card type is 'vistaficha360' (compared in
		// lower case) are left out.
		return AppSettings.showPanoramaPois ? "SELECT * FROM pois ORDER BY id DESC" :
			"SELECT * FROM pois " +
			"WHERE NOT id IN " + 
			"(SELECT pois.id FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id " + 
			"WHERE lower(pois_fichas.ficha) = 'vistaficha360') " +
			"ORDER BY pois.id DESC";
	}
		
	private void dispatchAllLayers(int mask)
	{
		for (MapListener listener : this.listeners) {
			notifyListener(listener, mask);
		}
	}
	
	private void notifyListener(MapListener listener, int flags)
	{
		// Only parts already loaded are reported. Bit 0x01 is handled last, so completion arrives
		// after every part callback in the same call.
		flags &= this.loadedFlags;
		
		if ((flags & 0x02) != 0) {
			listener.onTouchDown(this, this.poiLayer);
		}
		if ((flags & 0x10) != 0) {
			listener.onCameraStart(this);
		}						
		if ((flags & 0x08) != 0) {
			listener.onTouchMove(this, this.trailLayer);
		}
		if ((flags & 0x04) != 0) {
			listener.onTouchUp(this, this.cartoLayer);
		}
		if ((flags & 0x20) != 0) {
			listener.onLayerChange(this, this.panoMap);
		}						
		if ((flags & 0x40) != 0) {
			listener.onRouteAreaChange(this, this.mapRef);
		}
		if ((flags & 0x80) != 0) {
			listener.onMarkerTapped(this, this.resources);
		}
		if ((flags & 0x01) != 0) {
			listener.onCameraEnd(this);
		}						
	}
	
	public GuideMap(int id, DatabaseManager databases)
	{		
		this.db = databases;
		this.listeners = new ArrayList<MapListener>();
		this.loaded = false;
		this.guideId = id;
		this.cartoLayer = null;
		this.poiLayer = null;
		this.poiMap = null;
		this.cartoMap = null;
		this.pois = null;
		this.accesses = null;
		this.comboItems = null;
		this.combos = null;
		this.poiGroups = null;
		this.mapRef = null;
		this.loadedFlags = 0;
		this.servicesFlags = 0;
		
		// If the guides database cannot open, the constructor stops here and guideDb stays null,
		// so a later load returns false.
		JgDatabase guides = this.db.getDatabase(0);
		if (!guides.open()) {
			return;
		}
		
		CursorReader cursor = guides.query(queryGuide(id));
		
		if (cursor.advance()) {
			this.type = cursor.getInt("tipo");			
			this.mapId = cursor.getInt("map");
			this.baseName = cursor.getString("base");
			this.defaultProfile = cursor.getBoolean("defaultPerfil");
			this.showProfile = cursor.getBoolean("showPerfil");
			this.minZoom = cursor.getFloat("zMin");
			this.maxZoom = cursor.getFloat("zMax");
			this.origin = new DistanceInfo(cursor.getDouble("xOrig"), cursor.getDouble("yOrig"));			
			this.originZoom = cursor.getFloat("zOrig");
						
			// Areas are parsed only for guides with a map id; visibleAreas keeps only the areas
			// whose isClip() is true.
			this.areas = (this.mapId >= 0) ? MapArea.parse(cursor.getString("area"), baseWidth) : null;
			if ((this.areas != null) && (this.areas.size() > 0)) {
				this.visibleAreas = new ArrayList<MapArea>(this.areas.size());
				for (MapArea a : this.areas) {
					if (a.isClip()) {
						this.visibleAreas.add(a);
					}					
				}
				
				// An origin of (-1, -1), matched within 0.0001, is replaced by the corner of the
				// first visible area.
				if ((this.visibleAreas.size() > 0) && (Math.abs(origin.x + 1d) < 0.0001d) && (Math.abs(origin.y + 1d) < 0.0001d)) {
					this.origin = this.visibleAreas.get(0).getCorner();
				}				
			}
			else
			{				
				this.visibleAreas = null;
			}
			
			ContentValues values = new ContentValues(1);
			// Stored as seconds: 1,500,000 ms becomes 1500.0.
			values.put("lastAccess", Double.valueOf(new Date().getTime() * 0.001d));
			guides.updateRows("Guias", values, "id_guia = " + this.guideId);
		}
		
		guides.close();	
		
		if (this.type == 1) {
			this.mapDb = (this.mapId >= 0) ? db.acquire(8, this.mapId, null) : null;
		}
		
		this.servicesFlags = PlistSettings.getInstance().getInt("services_mode_map", 0);
		
		this.guideDb = db.acquire(7, this.guideId, db.buildSubPath(7, this.baseName));
		if (this.guideDb.open()) {
	        this.filter = new PackageRegistry(this.guideDb, null);
		    
	        cursor = this.guideDb.query("SELECT code, id_lang FROM languages order by id_lang");
	        if (cursor.hasRows()) {	        	
	        	ArrayList<String> available = new ArrayList<String>(cursor.getCount());
	        	while (cursor.advance()) {
	        		// Availability kind 0 is checked against each language id; the codes of
	        		// languages that pass are offered to selectLanguage.
	        		if (this.filter.isItemAvailable(cursor.getStringAt(1), 0)) {
	        			available.add(cursor.getStringAt(0));
	        		}
	        	}
	        	   	
	        	String lang = TextManager.getInstance().selectLanguage(TextManager.getInstance().toLowerCaseList(available));
	        	if (lang != null)
	        	{	        		
	        		CursorReader texts = this.guideDb.queryArgs("SELECT localizable_res FROM languages WHERE suffix = ?", new String[] { lang.toLowerCase() });
	        		this.loadLocalizedStrings(texts);
	        	}
	        }
	        
	        cursor.close();
	        	        				
			if (this.guideDb.tableExists("modes")) {
				cursor = this.guideDb.query("SELECT services FROM modes WHERE id = 1");
				if (cursor.advance()) {
					// The stored flags become the default, so a null services column keeps the
					// settings value.
					this.servicesFlags = cursor.getInt("services", this.servicesFlags);
				}
				cursor.close();
			}
			
			this.guideDb.close();
		}
				
	}
	
	public void startLoad()
	{
		// Does nothing while a load is running or after bit 0x01 marks a finished load.
		if ((this.loadTask != null) || ((this.loadedFlags & 0x01) != 0)) {
			return;
		}
		
		this.loadTask = new LoadTask();
		this.loadTask.execute(this);
	}
	
}
