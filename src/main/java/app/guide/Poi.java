/*
 * Represents one point of interest built from a pois row: localized texts and search text, display
 * flags, AR limits, position and zoom range, audio and card resources, and up to six icon loaders
 * shared through a cache keyed by icon name. After construction, linkCategories attaches
 * categories so that searches can also match category keywords, and setStep and the count setters
 * fill per-sequence data. The card image is reference counted through acquire and unlock, and
 * releaseAll drops the audio, card and link data. The nested PoiFilter subclasses select points by
 * flag, name or card state, and each also applies the hidden rule.
 */
package app.guide;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.bitmap.StringCache;
import app.bitmap.TextManager;
import app.bitmap2.AudioResource;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.geometry.DistanceInfo;
import app.guide2.PoiCard;
import app.marker.SelectableItem;
import app.settings.PlistSettings;
import app.texture.GLTextureCache;
import app.marker.ZoomRange;

public class Poi {
	/**
	 * Indica si se usa el audio de autoguía como audioguía cuando ésta no está definida.
	 */
	public static boolean autoguideByDefault = PlistSettings.getInstance().getBoolean("useAutoguideAsDefault", false);

	/**
	 * Indice del icono de la columna «icono_desp»
	 * @see #getIcon(int)
	 */
	public static final int ICON_MAIN = 0;

	/**
	 * Indice del icono de la columna «icono_ref»
	 * @see #getIcon(int)
	 */
	public static final int ICON_UNSELECTED = 1;

	/**
	 * Indice del icono de la columna «icono_ar»
	 * @see #getIcon(int)
	 */
	public static final int ICON_UNSELECTED_AR = 2;

	/**
	 * Indice del icono de la columna «icono_ar_selec»
	 * @see #getIcon(int)
	 */
	public static final int ICON_SELECTED_AR = 3;

	/**
	 * Indice del icono de la columna «icono_ficha»
	 * @see #getIcon(int)
	 */
	public static final int ICON_CARD = 4;

	/**
	 * Indice del icono de la columna «icono_brujula»
	 * @see #getIcon(int)
	 */
	public static final int ICON_COMPASS = 5;

	/**
	 * Número de iconos distintos que tienen los puntos de interes.
	 */
	private static final int ICON_COUNT = 6;

	/**
	 * Indice del nombre del icono gl de la columna «icono_gl»
	 * @see #getIconLabel(int)
	 */
	public static final int ICON_GL_NORMAL = ICON_COUNT;

	/**
	 * Indice del nombre del icono gl de la columna «icono_gl_selec»
	 * @see #getIconLabel(int)
	 */
	public static final int ICON_GL_LOCKED  = ICON_GL_NORMAL + 1;

	/**
	 * Número total de iconos que tienen los puntos de interes.
	 */
	public static final int ICON_TOTAL = ICON_GL_LOCKED + 1;

	/**
	 * Group values for three sort keys, read by compareGroup and getGroup. A missing column gives
	 * Integer.MAX_VALUE, which compares greater than any set group.
	 */
	private int[] groups = new int[3];
	/**
	 * One route step per sequence, indexed by RouteStep.SEQ_ROUTE, SEQ_MOVE and SEQ_PATH; each
	 * stays null until setStep fills it.
	 */
	private RouteStep[] steps = new RouteStep[3];
	private int routeId;
	private String card;
	/**
	 * Starts at -1, is 255 when the card is a URL, and can be changed by setCardAlpha.
	 * LevelOneFilter tests it for the value 1, and PoiEntry uses it as a sort index.
	 */
	private int cardAlpha;
	/**
	 * Bit flags read by hasFlag16 (0x10), hasFlag32 (0x20), hasFlag128 (0x80), isGpsFlagged (0x1)
	 * and hasCardFlag2 (0x2).
	 */
	private int miniFlags;
	private int countFirst, countSecond, countThird;
	private String poiId;
	private Spannable info;
	private String icon;
	/**
	 * Texture names for ICON_GL_NORMAL and ICON_GL_LOCKED, read by getIconLabel at index which
	 * minus ICON_GL_NORMAL.
	 */
	private String[] glIcons;
	/**
	 * Loaders indexed ICON_MAIN to ICON_COMPASS. An entry is null for a blank column, and a loader
	 * may be shared with other points through the icon cache.
	 */
	private IconLoader[] icons;

	/**
	 * Posición del punto; en los duplicados está desplazada respecto a la del original.
	 */
	private DistanceInfo position;

	/**
	 * Coordenada z del punto.
	 */
	private float zPosition;

	/**
	 * Zoom original del punto, negativo si no lo tiene.
	 */
	private double origZ;

	/**
	 * Posición original del punto; coincide con la posición si no hay zoom original.
	 */
	private DistanceInfo origin;

	/**
	 * Names parsed from the comma-separated filterGroups column. When parsing gives null this
	 * stays null, hasGroup returns false and no categories are linked.
	 */
	private HashSet<String> filterGroups;
	private ArrayList<Category> categories;
	private ZoomRange zoomRange;
	private AudioResource nameFile, autoguideFile, audioguideFile;
	private String description, title, searchText;

	private BitmapResource fichaImage;
	private boolean hidden;
	private boolean showGps;
	private boolean showAr;
	private boolean showRef;
	private boolean showCard;
	private boolean insideAr;
	private boolean outsideAr;
	private float arMin, arMax;

	/**
	 * Number of outstanding acquire calls on the card image; calls are counted only while
	 * fichaImage is non-null.
	 */
	private int refCount;
	private DatabaseManager database;

	Poi(CursorReader poiRs, int guideId, DatabaseManager database, GLTextureCache textureCache, HashMap<String, IconLoader> iconCache, StringCache<String> textCache, PackageRegistry pkg) {
		this.database = database;
		TextManager tm = TextManager.getInstance();
		description = poiRs.getString(tm.withLanguageSuffix("descrip"));
		title = TextManager.joinLines(description);
		// The leading space lets a query that begins with a space also match at the very start of
		// the text. The title is the fallback value for keys.
		searchText = " " + TextManager.removeAccents(poiRs.getString("keys", title));
		poiId = poiRs.getString("id");
		refCount = 0;

		groups[0] = poiRs.getInt("grupo", Integer.MAX_VALUE);
		groups[1] = poiRs.getInt("grupoFilterList", Integer.MAX_VALUE);
		groups[2] = poiRs.getInt("grupoZendaNo", Integer.MAX_VALUE);

		// Eliminamos el anterior resultado de la consulta, si lo hubiese
		steps[RouteStep.SEQ_ROUTE] = steps[RouteStep.SEQ_MOVE] = steps[RouteStep.SEQ_PATH] = null;

		routeId = poiRs.getInt("routeId", -1);

		card = null;
		showCard = poiRs.getBoolean("showFicha");
		cardAlpha = -1;
		// A card is shown only when showFicha is set and the ficha text is non-empty. A URL card
		// gets alpha 255 and any other card keeps -1.
		if (showCard) {
			card = poiRs.getString("ficha");
			showCard = !card.isEmpty();
			if (PoiCard.isUrl(card)) {
				cardAlpha = 255;
			}
		}

		hidden = poiRs.getBoolean("hidden");
		showGps = poiRs.getBoolean("showGPS");
		showAr = poiRs.getBoolean("showAR");
		showRef = poiRs.getBoolean("showRef");
		miniFlags = poiRs.getInt("miniFlags");

		countFirst = countSecond = countThird = 0;
		info = TextManager.fromHtml(poiRs.getString(tm.withLanguageSuffix("info")));
		glIcons = new String[2];
		// Names are lowercased and passed through textCache, so equal names reuse one cached
		// string; a blank name becomes null.
		glIcons[0] = resolveIconName(poiRs.getString("icono_gl").toLowerCase(), textCache);
		glIcons[1] = resolveIconName(poiRs.getString("icono_gl_selec").toLowerCase(), textCache);
		icon = poiRs.getString("icono").toLowerCase();
		// Every icon column goes through getOrCreateIcon, so equal names across points reuse one
		// IconLoader from iconCache. new loaders receive this.database, which is why database is
		// assigned first in the constructor.
		icons = new IconLoader[ICON_COUNT];
		icons[ICON_MAIN] = getOrCreateIcon(poiRs.getString("icono_desp").toLowerCase(), iconCache, textCache, guideId);
		icons[ICON_UNSELECTED] = getOrCreateIcon(poiRs.getString("icono_ref").toLowerCase(), iconCache, textCache, guideId);
		icons[ICON_UNSELECTED_AR] = getOrCreateIcon(poiRs.getString("icono_ar").toLowerCase(), iconCache, textCache, guideId);
		icons[ICON_SELECTED_AR] = getOrCreateIcon(poiRs.getString("icono_ar_selec").toLowerCase(), iconCache, textCache, guideId);
		icons[ICON_CARD] = getOrCreateIcon(poiRs.getString("icono_ficha").toLowerCase(), iconCache, textCache, guideId);
		icons[ICON_COMPASS] = getOrCreateIcon(poiRs.getString("icono_brujula").toLowerCase(), iconCache, textCache, guideId);

		// When the row has no outsideAR column, both AR flags are off, arMin is 0 and arMax is -1.
		if (poiRs.hasColumn("outsideAR")) {
			// Cargamos los valores de AR
			insideAr = poiRs.getBoolean("insideAR");
			outsideAr = poiRs.getBoolean("outsideAR");
			arMin = poiRs.getFloat("ar_min", 0);
			arMax = poiRs.getFloat("ar_max", -1);
		} else {
			insideAr = outsideAr = false;
			arMin = 0;
			arMax = -1;
		}
		position = new DistanceInfo(poiRs.getDouble("xp"), poiRs.getDouble("yp"));
		zPosition = poiRs.getFloat("zp");
		// An origZ below zero means there is no original zoom, and then origin is the same object
		// as position. The duplicating constructor relies on that identity.
		origZ = poiRs.getDouble("origZ", -1);
		origin = origZ < 0 ? position : new DistanceInfo(poiRs.getDouble("origX"), poiRs.getDouble("origY"));
		String zoomLimits = poiRs.getString("intervalos");
		// A non-empty intervalos string builds the zoom range from those limits; otherwise the
		// range is built around the position. Negative zoom bounds fall back to 0 and 28.
		if (zoomLimits.length() > 0) {
			zoomRange = new ZoomRange(zoomLimits, readZoom(poiRs, "zoom_min", 0), readZoom(poiRs, "zoom_max", 28.0F));
		} else {
			zoomRange = new ZoomRange(position, readZoom(poiRs, "zoom_min", 0), readZoom(poiRs, "zoom_max", 28.0F));
		}
		zoomRange.setIcon(textureCache.getEntry(poiRs.getString("icono")));
		zoomRange.setOwner(this);
		zoomRange.setHidden(hidden);
		nameFile = (AudioResource) PackageRegistry.createImage(pkg, poiRs.getLong(tm.withLanguageSuffixRes("name")), guideId, 1, this.database,
				true);
		autoguideFile = (AudioResource) PackageRegistry.createImage(pkg, poiRs.getLong(tm.withLanguageSuffixRes("autoguide")), guideId, 1, this.database,
				true);
		audioguideFile = (AudioResource) PackageRegistry.createImage(pkg, poiRs.getLong(tm.withLanguageSuffixRes("audioguide")), guideId, 1,
				this.database, true);
		fichaImage = (BitmapResource) CachedResource.get(poiRs.getLong("image_ficha_res"), guideId, 0, this.database, true);
		// A missing audioguide takes the autoguide only when autoguideByDefault is set. This check
		// runs before the autoguide itself falls back to the name audio, so a null autoguide
		// leaves the audioguide null.
		if (audioguideFile == null && autoguideByDefault) {
			audioguideFile = autoguideFile;
		}
		if (autoguideFile == null) {
			autoguideFile = nameFile;
		}

		ArrayList<String> tempFilters = TextManager.parseStringList(poiRs.getString("filterGroups"), ",");
		if (tempFilters != null) {
			filterGroups = new HashSet<>(tempFilters);
		}
	}

	/**
	 * Crea un duplicado del punto desplazado (vx, vy).
	 */
	public Poi(Poi p, double vx, double vy) {
		// The duplicate shares the source's loaders, resources, zoom range and categories by
		// reference, and its own refCount starts at zero.
		copyFrom(p);

		// Calculamos la nueva posición desplazada del punto
		position = new DistanceInfo(p.position.x + vx, p.position.y + vy);
		// The identity check finds a source with no original zoom, whose origin was its position
		// object; the duplicate's origin then follows the shifted position. For example, a source
		// at (10, 20) shifted by (1, 2) gets position and origin (11, 22).
		if (p.origin == p.position) {
			origin = position;
		}
	}

	/**
	 * Returns the ids of the given points in list order, or null for a null list.
	 */
	public static List<String> namesOf(List<Poi> pois) {
		List<String> labels = null;
		if (pois != null) {
			labels = new ArrayList<>(pois.size());
			for (Poi p : pois) {
				labels.add(p.getPoiId());
			}
		}
		return labels;
	}

	/**
	 * A negative stored zoom counts as unset: -1 with default 28 gives 28.
	 */
	private float readZoom(CursorReader rs, String field, float defaultVal) {
		return defaultIfNegative(rs.getFloat(field, defaultVal), defaultVal);
	}

	private float defaultIfNegative(float v, float defaultVal) {
		return v < 0 ? defaultVal : v;
	}

	/**
	 * Gives the loader's resource id through getByteSize, or 0 when there is no loader.
	 */
	private long iconSize(IconLoader src) {
		long res = 0;
		if (src != null) {
			res = src.getByteSize();
		}
		return res;
	}

	/**
	 * Only these fields are shared; groups, steps, info, counts and flags keep their initial
	 * values in a duplicate.
	 */
	private void copyFrom(Poi src) {
		poiId = src.poiId;
		database = src.database;
		description = src.description;
		icons = src.icons;
		refCount = 0;
		routeId = src.routeId;
		card = src.card;
		showCard = src.showCard;
		hidden = src.hidden;
		showGps = src.showGps;
		showAr = src.showAr;
		showRef = src.showRef;
		insideAr = src.insideAr;
		outsideAr = src.outsideAr;
		arMin = src.arMin;
		arMax = src.arMax;
		zPosition = src.zPosition;
		zoomRange = src.zoomRange;
		nameFile = src.nameFile;
		autoguideFile = src.autoguideFile;
		audioguideFile = src.audioguideFile;
		fichaImage = src.fichaImage;
		categories = src.categories;
		searchText = src.searchText;
		title = src.title;
		filterGroups = src.filterGroups;
		icon = src.icon;
		glIcons = src.glIcons;
		origZ = src.origZ;
		origin = src.origin;
	}

	/**
	 * Reuses a guide database already returned by peek when there is one; otherwise it opens the
	 * guide here and releases it afterwards. The id is lowercased before the lookup, and true
	 * means at least one row exists.
	 */
	public static boolean existsInDb(String poiId, int guiaId, DatabaseManager database) {
		JgDatabase db = database.peek(7, guiaId); // Si abrimos la base de datos la cerramos
		boolean ret = false;
		boolean noDb = db == null;
		if (noDb) {
			db = GuideMap.openGuide(guiaId, database);
		}
		if (db != null) {
			if (db.open()) {
				CursorReader rs = db.queryArgs("SELECT id FROM pois WHERE id = ?", new String[] { poiId.toLowerCase() });
				ret = rs.advance();
				rs.close();
				db.close(); // Cerramos la base de datos porque no vamos a seguir usándola
			}
		}
		// Only a database that this call opened itself is released.
		if (noDb && db != null) {
			GuideMap.releaseDb(guiaId, database); // No vamos a usar más la base de datos, la liberamos
		}
		return ret;
	}

	/**
	 * Holds the loader at mask 2 just long enough to read its current drawable.
	 */
	private BitmapDrawable loadDrawable(IconLoader src) {
		if (src == null) {
			return null;
		}
		src.retainFor(2);
		BitmapDrawable res = src.getDrawable();
		src.releaseMask(2);
		return res;
	}

	/**
	 * Gives null for a blank name; otherwise one loader per resolved name, created on first use
	 * and stored in the shared cache.
	 */
	private IconLoader getOrCreateIcon(String origName, HashMap<String, IconLoader> cache, StringCache<String> textCache, int guideId) {
		String name = resolveIconName(origName, textCache);
		if (name == null) {
			return null;
		}
		IconLoader res = cache.get(name);
		if (res == null) {
			res = new IconLoader(name, guideId, database);
			cache.put(name, res);
		}
		return res;
	}

	/**
	 * Null or empty names give null; otherwise the name as held by textCache, which is added to
	 * the cache the first time it is seen.
	 */
	private String resolveIconName(String origName, StringCache<String> textCache) {
		if (origName == null || origName.length() == 0) {
			return null;
		}
		String name = textCache.get(origName);
		if (name == null) {
			name = origName;
			// La cadena no está en caché: la añadimos para reutilizarla después.
			textCache.add(name);
		}
		return name;
	}

	public String getPoiId() {
		return poiId;
	}

	public Spannable getInfo() {
		return info;
	}

	public DistanceInfo getOrigin() {
		return origin;
	}

	public ZoomRange getZoomRange() {
		return zoomRange;
	}

	/**
	 * Obtiene el drawable con la imagen para mostrar como tarjeta
	 */
	public BitmapDrawable getFichaDrawable() {
		return fichaImage != null ? fichaImage.getCurrentDrawable() : null;
	}

	/**
	 * Sum of the values set by setCountFirst, setCountSecond and setCountThird; 0 until they are
	 * set.
	 */
	public int getTotalCount() {
		return countFirst + countSecond + countThird;
	}

	public File getAudioguideFile() {
		return audioguideFile != null ? AudioResource.getPlaybackFile(audioguideFile) : null;
	}

	/**
	 * Falls back to the name audio when autoguideFile is null, for example after releaseAll.
	 */
	public File getAutoguideFile() {
		return autoguideFile != null ? AudioResource.getPlaybackFile(autoguideFile) : getNameFile();
	}

	public File getNameFile() {
		return nameFile != null ? AudioResource.getPlaybackFile(nameFile) : null;
	}

	/**
	 * origZ is used when it is set; otherwise the zoom range's maximum, and 28 when there is no
	 * range.
	 */
	public double maxZoom() {
		double res = origZ;
		if (res < 0) {
			SelectableItem cursor = zoomRange;
			if (cursor != null) {
				res = cursor.getMaxZoom();
			} else {
				res = 28.0;
			}
		}
		return res;
	}

	public boolean hasGroup(String group) {
		return filterGroups != null && filterGroups.contains(group);
	}

	@SuppressWarnings("SimplifiableIfStatement")
	boolean matchesCategory(String usarLower) {
		if (categories != null) {
			for (Category c : categories) {
				if (c.getKeywords().contains(usarLower)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the point's own search text first and then its categories' keywords.
	 */
	public boolean matchesSearch(String query) {
		return searchText.contains(query) || matchesCategory(query);
	}

	public boolean hasAudioguide() {
		return audioguideFile != null;
	}
	
	public boolean hasFlag16() {
		return (miniFlags & 0x10) != 0;
	}
	
	public boolean hasFlag128() {
		return (miniFlags & 0x80) != 0;
	}

	boolean isHidden() {
		return hidden;
	}

	/**
	 * Only the first acquire loads the card image: from cache when possible, otherwise by
	 * retaining it with mask 2. Later calls only raise the count.
	 */
	public synchronized void acquire() {
		if (fichaImage != null) {
			if (refCount == 0) {
				if (!fichaImage.tryLoadFromCache()) {
					fichaImage.retainFor(2);
				}
			}
			refCount++;
		}
	}

	void setCountFirst(int countFirst) {
		this.countFirst = countFirst;
	}

	void setCardAlpha(int alpha) {
		this.cardAlpha = alpha;
	}

	public void setStep(RouteStep r, int seq) {
		steps[seq] = r;
	}

	void setCountSecond(int countSecond) {
		this.countSecond = countSecond;
	}

	void setCountThird(int countThird) {
		this.countThird = countThird;
	}

	public boolean isShowCard() {
		return showCard;
	}

	public boolean hasReferences() {
		return showRef;
	}

	public boolean isShowGps() {
		return showGps;
	}

	public boolean isGpsFlagged() {
		return showGps && (miniFlags & 1) != 0;
	}

	/**
	 * Each filter group is lowercased and looked up in cats. Unknown names are skipped, so
	 * categories can be shorter than filterGroups, or empty.
	 */
	public void linkCategories(HashMap<String, Category> cats) {
		if (filterGroups != null) {
			categories = new ArrayList<>(filterGroups.size());
			for (String filter : filterGroups) {
				Category cursor = cats.get(filter.toLowerCase());
				if (cursor != null) {
					categories.add(cursor);
				}
			}
		} else {
			categories = null;
		}
	}
	
	public boolean hasCardFlag2() {
		return showCard && (miniFlags & 0x2) != 0;
	}

	/**
	 * Ascending order by the group at index which. A null other point, or a larger own value,
	 * gives 1. For example, 3 against 5 gives -1, and 5 against 5 gives 0.
	 */
	public int compareGroup(Poi p2, int which) {
		if (p2 != null) {
			int a = groups[which];
			int b = p2.groups[which];
			if (a <= b) {
				return a == b ? 0 : -1;
			}
		}
		return 1;
	}
	
	/**
	 * Compares step order within sequence seq. The result is 0 when either point has no step
	 * there, so such points compare equal to any other.
	 */
	public int compareStep(Poi p2, int seq) {
		RouteStep x = steps[seq];
		int res = 0;
		if (x != null) {
			RouteStep y = p2.steps[seq];
			if (y != null) {
				res = x.getOrder() < y.getOrder() ? -1 : (steps[seq].getOrder() > p2.steps[seq].getOrder() ? 1 : 0);
			}
		}
		return res;
	}

	public boolean hasFlag32() {
		return (miniFlags & 0x20) != 0;
	}

	/**
	 * Releases the audio and card resources and clears the route and category links. When
	 * autoguideFile is the same object as nameFile, it is cleared first so that shared resource is
	 * released once.
	 */
	public synchronized void releaseAll() {
		if (nameFile != null) {
			if (autoguideFile == nameFile) {
				autoguideFile = null;
			}
			nameFile.releaseBase();
			nameFile = null;
		}
		if (autoguideFile != null) {
			autoguideFile.releaseBase();
			autoguideFile = null;
		}
		if (fichaImage != null) {
			fichaImage.releaseBase();
			fichaImage = null;
		}
		steps[RouteStep.SEQ_ROUTE] = steps[RouteStep.SEQ_MOVE] = steps[RouteStep.SEQ_PATH] = null;
		filterGroups = null;
		categories = null;
	}

	/**
	 * Balances acquire: when the count drops back to zero, the card image's mask 2 hold is
	 * released.
	 */
	public synchronized void unlock() {
		if (fichaImage != null) {
			refCount--;
			if (refCount == 0) {
				fichaImage.releaseMask(2);
			}
		}
	}

	public String getCard() {
		return card;
	}

	public int getCardAlpha() {
		return cardAlpha;
	}

	public DistanceInfo getPosition() {
		return position;
	}

	public String getDescription() {
		return description;
	}

	public float getZPosition() {
		return zPosition;
	}

	public RouteStep getStep(int seq) {
		return steps[seq];
	}

	public int getGroup(int i) {
		return groups[i];
	}

	public IconLoader getIcon(int which) {
		// Only indexes below ICON_COUNT have loaders; the GL indexes give null here and are read
		// through getIconLabel.
		return which >= 0 && which < ICON_COUNT ? icons[which] : null;
	}

	public BitmapDrawable getIconDrawable(int which) {
		return loadDrawable(getIcon(which));
	}

	/**
	 * Indexes 0 to 5 give the loader's icon name, 6 and 7 give the GL texture names, and any other
	 * index gives null. For example, ICON_GL_LOCKED (7) reads glIcons[1].
	 */
	public String getIconLabel(int which) {
		String res = null;
		if (which >= 0 && which < ICON_TOTAL) {
			if (which >= ICON_GL_NORMAL) {
				res = glIcons[which - ICON_GL_NORMAL];
			} else {
				IconLoader icon = icons[which];
				if (icon != null) {
					res = icon.getItem();
				}
			}
		}
		return res;
	}

	/**
	 * Gives the card icon's resource id through iconSize; PoiEntry uses it as an image resource
	 * number.
	 */
	long getIconSize(int which) {
		return iconSize(getIcon(which));
	}

	/**
	 * A polymorphic, base filter class for a {@link Poi} object.
	 */
	public static class PoiFilter {
		private boolean excludeHidden;

		public PoiFilter(boolean excludeHidden) {
			this.excludeHidden = excludeHidden;
		}

		public boolean accepts(Poi loader) {
			// With excludeHidden false, every point passes this base check.
			return !excludeHidden || !loader.isHidden();
		}

		final List<Poi> filter(Collection<Poi> pois) {
			ArrayList<Poi> result = new ArrayList<>(pois.size());
			for (Poi p : pois) {
				if (accepts(p)) {
					result.add(p);
				}
			}
			return result;
		}
	}

	/**
	 * Each subclass tests its own condition first and then applies the base hidden rule.
	 */
	public static class CategoryFilter extends PoiFilter {
		public CategoryFilter(boolean excludeHidden) {
			super(excludeHidden);
		}

		@Override
		public boolean accepts(Poi loader) {
			return loader.hasFlag16() && super.accepts(loader);
		}
	}

	public static class NoFlag32Filter extends PoiFilter {
		public NoFlag32Filter(boolean excludeHidden) {
			super(excludeHidden);
		}

		@Override
		public boolean accepts(Poi loader) {
			return !loader.hasFlag32() && super.accepts(loader);
		}
	}

	public static class HighlightFilter extends PoiFilter {
		public HighlightFilter(boolean excludeHidden) {
			super(excludeHidden);
		}

		@Override
		public boolean accepts(Poi loader) {
			return loader.showRef && super.accepts(loader);
		}
	}

	public static class NameFilter extends PoiFilter {
		private HashSet<String> names;

		public NameFilter(boolean excludeHidden, String names) {
			super(excludeHidden);

			// Splits on semicolons, trims and lowercases each name, and drops blanks. The result
			// is matched against the point's lowercased icono value.
			String[] temp = names.split(";");
			this.names = new HashSet<>(temp.length);
			for (String t : temp) {
				t = t.trim();
				if (t.length() > 0) {
					this.names.add(t.toLowerCase());
				}
			}
		}

		@Override
		public boolean accepts(Poi loader) {
			return names.contains(loader.icon) && super.accepts(loader);
		}
	}

	public static class LevelOneFilter extends PoiFilter {
		public LevelOneFilter(boolean excludeHidden) {
			super(excludeHidden);
		}

		@Override
		public boolean accepts(Poi loader) {
			// Accepts only a card alpha of exactly 1. The constructor sets -1 or 255, so other
			// values come only from setCardAlpha.
			return loader.cardAlpha == 1 && super.accepts(loader);
		}
	}

	public static class TypeFilter extends PoiFilter {
		public TypeFilter(boolean excludeHidden) {
			super(excludeHidden);
		}

		@Override
		public boolean accepts(Poi loader) {
			return loader.hasFlag128() && super.accepts(loader);
		}
	}
}
