/*
 * Keeps one record per route in a shared LRU cache and turns its saved status, subscription
 * restrictions, tags and any attached guide download into one display state. The record reads its
 * own fields from the Senda tables and its card settings from the Guias table. Resources load in
 * three levels: 0 for the core fields, 1 for the thumbnail, and 2 for the preview links, images,
 * audio, profile and description. retainWith and releaseWith acquire and release these levels, and
 * applyAction and applyListener do the same from an open database or cursor. Static methods hold
 * the cache lock while they look items up, create them or apply bulk updates such as restrictions,
 * tags, selection and downloads to every cached item. State changes are posted to the main thread
 * for registered TileListeners, and download callbacks forward progress and results to the same
 * listeners.
 */
package app.guide;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import app.bitmap.TextManager;
import app.bitmap2.AudioResource;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap2.PathResource;
import app.bitmap2.TextResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.download.GuideDownloadListener;
import app.guide2.PoiCard;
import app.imageviewer.AppSettings;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;
import app.server.ServerManager;
import app.user.SubscriptionList;
import app.user.SubscriptionList.Subscription;
import data.content.ItemContentLoader;
import data.content.PurchasePackageLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class RouteItem extends AsyncLoader<Integer> implements GuideDownloadListener
{
	/**
	 * Posts listener notifications from setState to the main thread, whichever thread changed the
	 * state.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Version read from the Guias row by readCardFields. It is -1 until a row is read or after
	 * reset, and -1 stops updateState from choosing state 5.
	 */
	private int cachedVersion = -1;
	private boolean removable;
	private boolean active, selected, hidden;
	private int cardType;
	private int openType;
	/**
	 * Every add, remove and notification loop holds this list's own lock.
	 */
	private final ArrayList<TileListener> listeners = new ArrayList<>(1);
	private int dataVersion;
	/**
	 * Static cache of up to 40 items keyed by route id. Every static lookup and bulk update holds
	 * its lock.
	 */
	private static final AsyncLoader.LruCache<Integer, RouteItem> cache = new AsyncLoader.LruCache<>(40);
	/**
	 * Column 0 must stay id_guia, because refreshAll reads the cache key with getIntAt(0).
	 */
	private static String baseQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";
	private String text;
	private String title;
	private int areaId;
	private String areaText;
	private int defaultProgram;
	private long flags;
	private float rating;
	/**
	 * The value saved in Senda.status. loadState below is the state that updateState derives from
	 * it and reports to listeners.
	 */
	private int status;
	private int loadState;
	private int difficulty;
	private float distanceKm;
	private int durationMin;
	private String timeText;
	private float minElevation;
	private float maxElevation;
	private float slope;
	private int poiCount;
	private int textCount;
	private int audioCount;
	private int panoCount;
	private int imageCount;
	private int compatibleVersion;
	private boolean hasPreview;
	private ZoomableImage[] images;
	private boolean hideIfExpired;
	private BitmapResource thumbLoader;
	private Spannable previewText;
	private TextResource descripLoader;
	private AudioResource audioLoader;
	private PathResource perfilLoader;
	private boolean loaded = false;
	private LoadTask previewTask;
	private boolean loadedFlag;
	private int headerOrder;
	private String card;
	private String base = "";
	private GuideDownload guide = null;
	private int previewLevel;
	private int previewType;
	private boolean hasExtraData;
	private int extraDataType;
	private String previewTitle;
	private boolean showInfo;
	private String info;
	private HashSet<String> tags;
	/**
	 * Bit 1 is set when the thumbnail was run or queued, so flushThumb knows to release it.
	 */
	private int pendingFlags;
	/**
	 * Bits are 1 audio, 2 description and 4 profile. applyImages records them and flushImages
	 * consumes them.
	 */
	private int pendingUpdate;
	/**
	 * Shared by all items. It is set by the first constructor that gets a positive font size;
	 * while it stays null, each new item asks again.
	 */
	private static Integer smallDescripSize;

	public RouteItem(Integer routeId, DatabaseManager databaseManager)
	{
		super(routeId, databaseManager);
		if(smallDescripSize == null)
		{
			int size = TextManager.getInstance().getFontSize("guide_descrip_small", 0);
			if(size > 0) smallDescripSize = size;
		}
	}

	private void loadPreview()
	{
		// Does nothing when the database from createItem(1) is null or fails to open. The database
		// is closed right after the read.
		JgDatabase db = createItem(1);
		if(db != null && db.open())
		{
			loadCore(db);
			db.close();
		}
	}

	private void loadCore(JgDatabase db)
	{
		CursorReader rs = db.query(buildSendaQuery(item));
		// Only the first row is read. When no route matches, the fields keep their previous
		// values.
		if(rs.advance()) readFields(rs);
		rs.close();
	}

	private void readFields(CursorReader rs)
	{
		TextManager tm = TextManager.getInstance();
		text = rs.getString(tm.withResourceLanguage("text"));
		title = rs.getString(tm.withResourceLanguage("title"));
		areaText = rs.getString(tm.withResourceLanguage("areaText"));
		// An empty localised title falls back to the name held in text.
		if(title.length() == 0) title = text;
		areaId = rs.getInt("id_areaText");
		defaultProgram = rs.getInt("defaultProgram");
		flags = rs.getLong("flags");
		// Stored as a fraction of 5, so a valoracion of 4 gives 0.8.
		rating = rs.getFloat("valoracion") / 5.0f;
		difficulty = rs.getInt("dificultad");
		distanceKm = rs.getFloat("recorridoKm");
		durationMin = rs.getInt("recorridoMin");
		slope = rs.getFloat("pendiente");
		minElevation = rs.getFloat("cotaMinima");
		maxElevation = rs.getFloat("cotaMaxima");
		headerOrder = rs.getInt("headerOrder", 9999);
		poiCount = rs.getInt("pois_count");
		textCount = rs.getInt("text_count");
		audioCount = rs.getInt("audio_count");
		imageCount = rs.getInt("image_count");
		panoCount = rs.getInt("pano_count");
		status = rs.getInt("status");
		hasExtraData = rs.getBoolean("extraData");
		extraDataType = rs.getInt("extraDataType");
		hideIfExpired = rs.getBoolean("esconderSiCaduca");
		dataVersion = rs.getInt("dataVersion");
		compatibleVersion = rs.getInt("compatibleVersion");
		hasPreview = rs.getBoolean("hasPreview");
		// Reset here because checkPreviewLevel only sets 0, and only for an accepted preview name.
		previewLevel = -1;
		if(hasPreview) checkPreviewLevel(rs.getString("preview"));
		initPreview(rs.getString("classThumb").toLowerCase(), rs.getLong("imagen_res"), rs.getString(tm.withResourceLanguage("descrip")));
		// These flags are cleared before updateState, so the state is computed as if no
		// restriction were active until setRestriction runs again.
		active = selected = loadedFlag = false;
		updateState();
		timeText = tm.formatTrackInfo(distanceKm, durationMin);
	}

	private void loadCardPreview()
	{
		JgDatabase db = createItem(1);
		if(db != null && db.open())
		{
			loadThumb(db);
			db.close();
		}
	}

	private void loadThumb(JgDatabase db)
	{
		// Loads the thumbnail now and keeps the returned bit so flushThumb releases it later.
		pendingFlags = runIfNotDone(thumbLoader, db, 1);
	}

	private boolean startLoad(LoadListener listener)
	{
		ArrayDeque<CachedResource> rs = new ArrayDeque<>();
		pendingFlags = queueIfNotDone(thumbLoader, rs, 1);
		// A task is created only when something was queued. A true result tells retainWith to wait
		// for onTaskFinished instead of notifying now.
		if(rs.size() > 0)
		{
			previewTask = new LoadTask(this, listener);
			previewTask.executeLevels(rs);
		}
		return rs.size() > 0;
	}

	private void loadImages()
	{
		JgDatabase db = createItem(1);
		if(db != null && db.open())
		{
			readImages(db);
			db.close();
		}
	}

	private void readImages(JgDatabase db)
	{
		// The preview row is read only on the first load. Later calls only rerun the audio,
		// profile and description resources.
		if(!loaded)
		{
			CursorReader rs = db.query(buildPreviewQuery(item));
			if(rs.advance()) readLinks(rs);
			rs.close();
		}
		else applyImages(db);
	}

	private void readLinks(CursorReader rs)
	{
		// Without a preview nothing is read and loaded stays false, so each later call runs the
		// query again.
		if(!hasPreview) return;
		if(!loaded)
		{
			TextManager tm = TextManager.getInstance();
			// The localised relevant column is a bit mask that defaults to 255 (all parts): 1
			// profile, 2 info, 4 description, 8 audio, 0x10 images. For example, 5 selects the
			// profile (when showPerfil is set) and the description only.
			int loadFlags = rs.getInt(tm.withResourceLanguage("relevant"), 255);
			perfilLoader = (loadFlags & 1) != 0 && rs.getBoolean("showPerfil") ? (PathResource) CachedResource.getByType(rs.getLong("perfil_res"), 0, 7, factory, true) : null;
			audioLoader = (loadFlags & 8) != 0 ? (AudioResource) CachedResource.getByType(rs.getLong(tm.withResourceLanguageRes("audio")), 0, 1, factory, false) : null;
			descripLoader = (loadFlags & 4) != 0 ? (TextResource) CachedResource.getByType(rs.getLong(tm.withResourceLanguageRes("descrip")), 0, 2, factory, true) : null;
			if(descripLoader != null)
			{
				descripLoader.setTextMode(2);
				// The preview title is kept only when a description is shown.
				previewTitle = rs.getString(tm.withResourceLanguage("title"));
			}
			images = (loadFlags & 0x10) != 0 ? readImageList(rs.getDatabase()) : null;
			showInfo = (loadFlags & 2) != 0 && rs.getBoolean("showInfo");
			// An empty localised info text is replaced by the preview_info_title string.
			if(showInfo) if((info = rs.getString(tm.withResourceLanguage("info"))).length() == 0) info = tm.getString("preview_info_title");
			// Cleared again in unloadAll, so the links are built once per core load.
			loaded = true;
		}
		applyImages(rs.getDatabase());
	}

	private ZoomableImage[] readImageList(JgDatabase db)
	{
		CursorReader rs = db.query(buildImagesQuery(item));
		ZoomableImage[] images = null;
		// The array is sized from the row count and filled in orden order. It stays null when the
		// route has no images.
		int count = rs.getCount();
		if(count > 0)
		{
			images = new ZoomableImage[count];
			for(int index = 0; rs.advance(); index++) images[index] = new ZoomableImage(rs, factory);
		}
		rs.close();
		return images;
	}

	public static synchronized void trimCache(boolean aggressive)
	{
		cache.cleanUp(aggressive);
	}

	private void applyImages(JgDatabase db)
	{
		// All three calls run because | does not short-circuit, and each adds its own bit: audio
		// 1, profile 4, description 2.
		pendingUpdate = runIfNotDone(audioLoader, db, 1) | runIfNotDone(perfilLoader, db, 4) | runIfNotDone(descripLoader, db, 2);
	}

	private void addTag(String productId)
	{
		// Created on first use and dropped in unloadAll, so hasTags is false until a tag arrives.
		if(tags == null) tags = new HashSet<>(1);
		tags.add(productId);
	}

	private static RouteItem touch(RouteItem item)
	{
		// Takes a synchronous core-level hold on a cached item before handing it out. null passes
		// through unchanged.
		if(item != null) item.acquireLevelSync(0);
		return item;
	}

	private void updateState()
	{
		// A running guide download overrides the saved status. Otherwise a saved status below 4
		// with playable extra data becomes 3 when active, 2 when tagged, and stays the same
		// otherwise. A saved 4 becomes 5 when the Guias version is known and differs: dataVersion
		// 7 with cachedVersion 6 gives 5, but cachedVersion -1 keeps 4.
		int newStatus = status;
		if(guide != null) newStatus = mapState(guide.getResult());
		else if(newStatus < 4 && hasPlayableExtra()) newStatus = active ? 3 : hasTags() ? 2 : status;
		else if(newStatus == 4 && cachedVersion != dataVersion && cachedVersion != -1) newStatus = 5;
		setState(newStatus);
	}

	// Maps a download result to the tile state shown while the download runs
	private int mapState(int dlResult)
	{
		switch(dlResult)
		{
			case 0:
			{
				return 6;
			}
			case 6:
			{
				return 9;
			}
			// Every other result, including -1, maps to 7.
			default:
			{
				return 7;
			}
		}
	}

	private static String buildSendaQuery(int senda)
	{
		// The subqueries add the route's area ids joined with ';' and its header's order, which
		// readFields reads as headerOrder.
		return "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda WHERE id_senda = " + senda;
	}

	private static String buildPreviewQuery(int senda)
	{
		return "SELECT * FROM Senda_Preview WHERE id_senda = " + senda;
	}

	private void setRestriction(int level)
	{
		// Level 2 marks a locked subscription, 1 an active one and 0 none. The state is recomputed
		// only when active flips.
		hideIfExpired = level == 2;
		boolean active = level == 1;
		if(this.active != active)
		{
			this.active = active;
			updateState();
		}
	}

	private static String buildImagesQuery(int senda)
	{
		// Locale.ENGLISH keeps the id formatted with ASCII digits.
		return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", senda);
	}

	private static String buildGuideQuery(int senda)
	{
		return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", baseQuery, senda);
	}

	private void setState(final int state)
	{
		final int oldState = loadState;
		// An equal state posts nothing. Otherwise listeners get the new and old state on the main
		// thread through onItemRemoved.
		if(state != oldState)
		{
			loadState = state;
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Holding the list's lock keeps registrations from other threads from changing
					// it during the loop.
					synchronized(listeners)
					{
						for(TileListener listener : listeners) listener.onItemRemoved(RouteItem.this, state, oldState);
					}
				}
			});
		}
	}

	private void unloadAll()
	{
		// Detaching the guide also recomputes the state through updateState.
		setGuide(null);
		loaded = false;
		previewText = null;
		if(tags != null)
		{
			tags.clear();
			tags = null;
		}
		releaseOther(thumbLoader, 1);
		releaseOther(audioLoader, 1);
		releaseOther(perfilLoader, 1);
		releaseOther(descripLoader, 1);
		if(images != null)
		{
			for(ZoomableImage entry : images) entry.releaseBase();
			images = null;
		}
	}

	private void flushThumb()
	{
		// Releases the thumbnail only when bit 1 was recorded, then clears the bits.
		releaseIfMasked(thumbLoader, 2, pendingFlags, 1);
		pendingFlags = 0;
	}

	private void flushImages()
	{
		releaseIfMasked(audioLoader, 2, pendingUpdate, 1);
		releaseIfMasked(perfilLoader, 2, pendingUpdate, 4);
		releaseIfMasked(descripLoader, 2, pendingUpdate, 2);
		pendingUpdate = 0;
	}

	private void initPreview(String type, long res_id, String descrip)
	{
		// Without a class name, the type is 1 for an image with a description, 2 for an image
		// without one, and 0 without an image. The caller lowercases the name, and names ending in
		// info2 reach their own branch because they do not end in info.
		if(type.length() == 0) previewType = res_id != 0 ? descrip.length() != 0 ? 1 : 2 : 0;
		else if(type.endsWith("text")) previewType = 1;
		else if(type.endsWith("info")) previewType = 2;
		else if(type.endsWith("info2")) previewType = 3;
		else previewType = 0;
		thumbLoader = (BitmapResource) CachedResource.getByType(res_id, 0, 0, factory, true);
		// Only text previews build previewText. With smallDescripSize 12, each size='16' in the
		// HTML becomes size='12'.
		if(previewType != 0 && previewType == 1) previewText = TextManager.fromHtml(smallDescripSize != null ? descrip.replace("size='16'", "size='" + smallDescripSize.toString() + "'") : descrip);
	}

	private void checkPreviewLevel(String levelName)
	{
		// An empty name or one starting with preview_level is accepted. Any other name turns the
		// preview off and sets both status and loadState to 0 directly, without notifying
		// listeners.
		if(levelName.length() == 0 || levelName.toLowerCase().startsWith("preview_level")) previewLevel = 0;
		else
		{
			hasPreview = false;
			status = 0;
			loadState = 0;
		}
	}

	public static void refreshAll(JgDatabase db)
	{
		// Returns early when the database is null or will not open. Only rows whose id is already
		// cached are applied.
		if(db == null || !db.open()) return;
		CursorReader rs = db.query(baseQuery);
		synchronized(cache)
		{
			while(rs.advance())
			{
				// Column 0 of baseQuery is id_guia, the cache key.
				RouteItem item = cache.get(rs.getIntAt(0));
				if(item != null) item.readCardFields(rs);
			}
		}
		rs.close();
		db.close();
	}

	public static ArrayList<RouteItem> bindGuides(GuideDownload[] guides)
	{
		ArrayList<RouteItem> items = new ArrayList<>(guides.length);
		synchronized(cache)
		{
			// Matched guides get consecutive states from 1 in array order. With three guides where
			// the second has no cached item, the first gets 1, the third gets 2, and the second is
			// cancelled.
			int state = 1;
			for(GuideDownload guide : guides)
			{
				RouteItem item = cache.get(guide.getItemId());
				if(item != null)
				{
					guide.setState(state++);
					item.setGuide(guide);
					items.add(item);
				}
				else guide.cancel();
			}
		}
		return items;
	}

	public static void markSelected(int selection[])
	{
		synchronized(cache)
		{
			// Every cached item is cleared first, so ids missing from selection end up unselected.
			// Selected ids that are not cached are skipped.
			for(RouteItem route : cache.values()) route.selected = false;
			for(int routeId : selection)
			{
				RouteItem route = cache.get(routeId);
				if(route != null) route.selected = true;
			}
		}
	}

	private void readCardFields(CursorReader rs)
	{
		cachedVersion = rs.getInt("dataVersion");
		removable = rs.getBoolean("removable");
		base = rs.getString("base");
		card = rs.getString("card");
		// A URL card forces cardType 255, which hasCustomCard and getShareUrl rely on.
		cardType = PoiCard.isUrl(card) ? 255 : rs.getInt("cardType");
		int openType = rs.getInt("openType");
		// Only -1, 0 and 1 are accepted. Any other value, such as 5, is stored as -2.
		if(isValidOpenType(openType))
		{
			// -1 picks the mode from whether a card is set
			if(openType == -1) openType = card.isEmpty() ? 0 : 1;
		}
		else openType = -2;
		this.openType = openType;
		updateState();
	}

	public static void addTagToAll(PurchasePackageLoader ppl, JgDatabase db)
	{
		String productId = ppl.getItem();
		SubscriptionList filters = ppl.getSubscriptions();
		ArrayList<Subscription> subscriptions = filters != null ? filters.getSubscriptions() : null;
		if(subscriptions != null) for(Subscription subscription : subscriptions)
		{
			// An unfiltered subscription tags every cached item and moves on to the next
			// subscription without running a query.
			if(subscription.hasNoFilter())
			{
				synchronized(cache)
				{
					for(RouteItem item : cache.values()) item.addTag(productId);
					continue;
				}
			}
			// The first column of each filter query is read as the route id.
			CursorReader rs = db.query(subscription.getFilter());
			synchronized(cache)
			{
				while(rs.advance())
				{
					RouteItem item = cache.get(rs.getIntAt(0));
					if(item != null) item.addTag(productId);
				}
			}
			rs.close();
		}
	}

	public static int getStateFor(int senda)
	{
		synchronized(cache)
		{
			RouteItem body = cache.get(senda);
			// Returns 0 when the route is not cached, 2 when it is downloaded (state 4, or 5 when
			// deferred use is allowed), and 1 otherwise.
			if(body == null) return 0;
			int loadState = body.loadState;
			if(loadState == 4 || (AppSettings.allowDeferredUse && loadState == 5)) return 2;
		}
		return 1;
	}

	private void saveStatus()
	{
		JgDatabase db = createItem(1);
		if(db != null && db.open())
		{
			// Writes only the status column of this route's Senda row.
			db.execSql("UPDATE Senda SET status = " + status + " WHERE id_senda = " + item);
			db.close();
		}
	}

	public static void refreshTimeRestriction(SubscriptionList filters, JgDatabase db)
	{
		List<Subscription> subscriptions = filters != null ? filters.getSubscriptions() : null;
		int blockType = 0;
		long curTime = new Date().getTime();
		if(!AppSettings.ignoreSubscriptions && subscriptions != null)
		{
			// Scans from the end for the last unfiltered subscription active now. Its lock sets
			// the base restriction (2 when locked, 1 otherwise), and only the subscriptions after
			// it are kept. When none is found, the base is 0 and the whole list stays.
			int index = subscriptions.size() - 1;
			for(; index >= 0; index--)
			{
				Subscription subscription = subscriptions.get(index);
				if(subscription.hasNoFilter() && subscription.isActiveAt(curTime))
				{
					subscriptions = subscriptions.subList(index + 1, subscriptions.size());
					blockType = subscription.isLocked() ? 2 : 1;
					break;
				}
			}
		}
		synchronized(cache)
		{
			// Every cached item gets the base level first, which is 0 when subscriptions are
			// ignored or absent.
			for(RouteItem item : cache.values()) item.setRestriction(blockType);
		}
		if(!AppSettings.ignoreSubscriptions && subscriptions != null && subscriptions.size() > 0 && db != null && db.exists() && db.open())
		{
			// Each active subscription overrides earlier ones for the routes its filter selects.
			// For example, an unfiltered base of 1 followed by a later locked filter gives 2 for
			// the routes that filter matches.
			for(Subscription subscription : subscriptions) if(subscription.isActiveAt(curTime))
			{
				int minorBlockType = subscription.isLocked() ? 2 : 1;
				CursorReader rs = db.query(subscription.getFilter());
				synchronized(cache)
				{
					while(rs.advance())
					{
						RouteItem item = cache.get(rs.getIntAt(0));
						if(item != null) item.setRestriction(minorBlockType);
					}
				}
				rs.close();
			}
			db.close();
		}
	}

	public static RouteItem getCached(Integer routeId)
	{
		synchronized(cache)
		{
			return touch(cache.get(routeId));
		}
	}

	public static RouteItem openCached(Integer routeId, DatabaseManager databaseManager, JgDatabase db)
	{
		synchronized(cache)
		{
			RouteItem item = touch(cache.get(routeId));
			if(item == null)
			{
				// Creating a missing item needs an open database, and the new item is filled
				// through runOnTarget before it is cached.
				if(db == null) throw new NullPointerException("openedDb == null");
				item = new RouteItem(routeId, databaseManager);
				item.runOnTarget(db);
				cache.put(routeId, item);
			}
			return item;
		}
	}

	public static RouteItem openCachedRs(Integer routeId, DatabaseManager databaseManager, CursorReader rs)
	{
		synchronized(cache)
		{
			RouteItem item = touch(cache.get(routeId));
			if(item == null)
			{
				// Creating a missing item needs a cursor, and the new item is filled from it
				// through notifyListener before it is cached.
				if(rs == null) throw new NullPointerException("backedRs == null");
				item = new RouteItem(routeId, databaseManager);
				item.notifyListener(rs);
				cache.put(routeId, item);
			}
			return item;
		}
	}

	public static boolean isValidOpenType(int openType)
	{
		// -1 means the mode is chosen from the card in readCardFields. -2 falls outside this range
		// and marks an unset or invalid type.
		return openType >= -1 && openType <= 1;
	}

	public void reset()
	{
		// Restores the card fields to their values before any Guias row was read. The state is not
		// recomputed here.
		cachedVersion = -1;
		removable = false;
		base = "";
		card = "";
		cardType = 0;
		openType = -2;
	}

	public void addListener(TileListener listener)
	{
		synchronized(listeners)
		{
			// Duplicate registrations are ignored.
			if(!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public void removeListener(TileListener listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public boolean belongsTo(ServerManager sm)
	{
		// Compares the database reference by identity.
		return factory == sm.getDatabase();
	}

	public String getShareUrl()
	{
		// Only custom cards produce a URL. A card of c?a=1 with id 12 gives c?a=1&guide=12; a card
		// without ? gets ?guide=12 instead.
		return hasCustomCard() ? card + (card.contains("?") ? "&guide=" : "?guide=") + item : null;
	}

	public void resetStatus()
	{
		// Status 1 means a preview exists and 0 means none. The value is saved before the state is
		// recomputed.
		status = hasPreview ? 1 : 0;
		saveStatus();
		updateState();
	}

	public void setGuide(GuideDownload newGuide)
	{
		// The old guide stops reporting to this item before the new one is attached.
		if(guide != null) guide.setListener(null);
		guide = newGuide;
		if(guide != null) guide.setListener(this);
		updateState();
	}

	public void setSelected(boolean newState)
	{
		selected = newState;
	}

	public void applyGuideVersion()
	{
		if(guide != null)
		{
			// Status is 4 when the download reached dataVersion and 5 otherwise, so dataVersion 8
			// with toVersion 7 gives 5. The Guias row is then read again so cachedVersion and the
			// card fields match, and the guide is detached.
			status = dataVersion <= guide.getToVersion() ? 4 : 5;
			saveStatus();
			JgDatabase dbOpened = createItem(0);
			if(dbOpened != null && dbOpened.open())
			{
				CursorReader rs = dbOpened.query(buildGuideQuery(item));
				if(rs.advance()) readCardFields(rs);
				rs.close();
				dbOpened.close();
			}
			setGuide(null);
		}
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public int getCachedVersion()
	{
		return cachedVersion;
	}

	public int getDataVersion()
	{
		return dataVersion;
	}

	public void showLoading()
	{
		setState(8);
	}

	@Override
	public void applyListener(CursorReader rs, int flags)
	{
		// Mirrors applyAction but reads from a cursor already on the route's row. Each part runs
		// only if acquireLevel grants its level.
		if((flags & 1) != 0 && acquireLevel(0)) readFields(rs);
		if((flags & 4) != 0 && acquireLevel(2)) readLinks(rs);
	}

	public String getBase()
	{
		return base;
	}

	@Override
	public void releaseWith(int level, LoadListener listener)
	{
		// Releases in the reverse of the loading order: images, then thumbnail, then core.
		int c_level = computeMask(level);
		if((c_level & 4) != 0)
		{
			if(releaseLevelInternal(2)) flushImages();
			notifyAttached(listener, 2);
		}
		if((c_level & 2) != 0)
		{
			if(releaseLevelInternal(1))
			{
				if(previewTask != null)
				{
					// Cancels an unfinished thumbnail load when the thumbnail level is fully
					// released. Otherwise only this listener stops waiting on that load.
					previewTask.cancelIfRunning();
					previewTask = null;
				}
				flushThumb();
			}
			else if(previewTask != null && listener != null) previewTask.getListeners().remove(listener);
			notifyAttached(listener, 1);
		}
		if((c_level & 1) != 0)
		{
			// Releasing the core level clears everything through unloadAll.
			if(releaseLevelInternal(0)) unloadAll();
			notifyAttached(listener, 0);
		}
	}

	public String getCard()
	{
		return card;
	}

	public int getCardType()
	{
		return cardType;
	}

	@Override
	public synchronized void onTaskFinished(LoadTask task)
	{
		// Only the current task counts. It sets the thumbnail bit so flushThumb will release the
		// thumbnail, tells each waiting listener that level 1 is ready, and drops the task.
		if(task == previewTask)
		{
			pendingFlags |= 1;
			for(LoadListener listener : task.getListeners()) listener.onRelease(this, 1);
			previewTask = null;
		}
	}

	@Override
	public void onFinished(GuideDownload guide, int result)
	{
		updateState();
		synchronized(listeners)
		{
			for(TileListener listener : listeners) listener.onItemChanged(this, guide, result);
		}
		// A result of -1 detaches the guide after listeners have seen it.
		if(result == -1) setGuide(null);
	}

	public int getDefaultProgram()
	{
		return defaultProgram;
	}

	public GuideDownload getGuide()
	{
		return guide;
	}

	@Override
	public int getLevelCount()
	{
		// Three levels: 0 core fields, 1 thumbnail, 2 preview links and images. The mask 7 covers
		// all three bits.
		return 3;
	}

	@Override
	public int getLevelMask()
	{
		return 7;
	}

	@Override
	public void retainWith(int level, LoadListener listener)
	{
		// Levels load in order core, thumbnail, images. An asynchronous thumbnail load returns
		// early, skipping registration and the images level, and the caller waits for onRelease.
		if((level & 1) != 0)
		{
			if(acquireLevel(0)) loadPreview();
			notifyDetached(listener, 0);
		}
		if((level & 2) != 0)
		{
			if(acquireLevel(1))
			{
				// Without a listener the caller cannot wait, so the thumbnail loads synchronously.
				if(listener == null) loadCardPreview();
				else if(startLoad(listener)) return;
			}
			else if(previewTask != null)
			{
				// A second caller with a listener joins the pending load. Without a listener it
				// cannot join, so an error is logged and the level is reported as done.
				if(listener != null)
				{
					previewTask.getListeners().add(listener);
					return;
				}
				Log.e("RouteGuide", getClass().getSimpleName() + " - " + item + " - Try to load level while miniCard load pending");
			}
			notifyDetached(listener, 1);
		}
		if((level & 4) != 0)
		{
			if(acquireLevel(2)) loadImages();
			notifyDetached(listener, 2);
		}
	}

	@Override
	public void onStateChanged(GuideDownload guide, int state)
	{
		synchronized(listeners)
		{
			// Forwards download state changes to listeners through onItemAdded.
			for(TileListener listener : listeners) listener.onItemAdded(this, guide, state);
		}
	}

	@Override
	public void applyAction(JgDatabase db, int flags)
	{
		// Bit 1 loads the core fields and bit 4 the preview links. The thumbnail bit 2 is not
		// handled here.
		if((flags & 1) != 0 && acquireLevel(0)) loadCore(db);
		if((flags & 4) != 0 && acquireLevel(2)) readImages(db);
	}

	public BitmapDrawable getThumbnail()
	{
		return thumbLoader != null ? thumbLoader.getCurrentDrawable() : null;
	}

	@Override
	public void onProgress(GuideDownload guide)
	{
		synchronized(listeners)
		{
			for(TileListener listener : listeners) listener.onItemMoved(this, guide, guide.getProgress(), guide.getTotalSize());
		}
	}

	public int getPreviewType()
	{
		return previewType;
	}

	public int getOpenType()
	{
		return openType;
	}

	public int getPoiCount()
	{
		return poiCount;
	}

	public int getPanoCount()
	{
		return panoCount;
	}

	public int getState()
	{
		return loadState;
	}

	public String getText()
	{
		return text;
	}

	public String getAreaText()
	{
		// When the area name is empty and areaId is positive, fills it from the area's content
		// loader and releases that loader right away.
		if(areaText.length() == 0 && areaId > 0)
		{
			ItemContentLoader icl = ItemContentLoader.getCached(areaId);
			if(icl != null)
			{
				areaText = icl.getText();
				icl.releaseBase();
			}
		}
		return areaText;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean hasCustomCard()
	{
		// Needs both the URL card type 255 and a non-empty card.
		return cardType == 255 && !TextManager.isEmpty(card);
	}

	@Override
	public String toString()
	{
		return areaText.length() > 0 ? areaText + " - " + text : text;
	}

	public boolean hasPlayableExtra()
	{
		// Extra data counts as playable only for types up to 1.
		return hasExtraData && extraDataType <= 1;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public boolean hasTags()
	{
		return tags != null && tags.size() > 0;
	}

	public boolean isDownloadable()
	{
		return removable && !hidden;
	}

	public boolean hasVersionChange()
	{
		// The same test that turns state 4 into 5 in updateState.
		return cachedVersion != -1 && cachedVersion != dataVersion;
	}
}
