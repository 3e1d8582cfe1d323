/*
 * Loads one guide icon, identified by the icon name held as the loader's item, through the
 * two-level retain and release scheme inherited from AsyncLoader. Mask bit 1 (level index 0)
 * covers resolving the icon row and its image resource. Mask bit 2 (level index 1) covers getting
 * the bitmap into memory. retainWith opens the guide database itself and queries the iconos table,
 * while applyListener and applyAction reuse a row or an open database supplied by the caller.
 * getLevelMask and getLevelCount declare these two levels.
 */
package app.guide;

import android.graphics.drawable.BitmapDrawable;

import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.level.AsyncLoader;
import app.level.LoadListener;

public class IconLoader extends AsyncLoader<String> {
	private int iconId;
	private BitmapResource icon;

	public IconLoader(String res, int id_guia, DatabaseManager database) {
		super(res, database);
		iconId = id_guia;
	}

	private void requestHighIcon() {
		releaseOther(icon, 2);
	}

	private void requestLowIcon() {
		releaseOther(icon, 1);
	}

	private void releaseIcon() {
		// The bitmap is retained with mask 2 only when it cannot be taken straight from cache.
		if (icon != null && !icon.tryLoadFromCache()) {
			icon.retainFor(2);
		}
	}

	private void reloadFromDb() {
		// createItemWith may give null, and then nothing is queried and icon keeps its previous
		// value.
		JgDatabase db = createItemWith(7, iconId);
		if (db != null) {
			if (db.open()) {
				queryIconRow(db);
				db.close();
			}
		}
	}

	private void queryIconRow(JgDatabase db) {
		// Only the first matching row is read; with no row the icon is left unchanged.
		CursorReader rs = db.queryArgs("SELECT * FROM iconos WHERE id = ?", new String[] { item });
		if (rs.advance()) {
			readIconImage(rs);
		}
		rs.close();
	}

	private void readIconImage(CursorReader rs) {
		long iconNum = rs.getLong("image_res");
		icon = (BitmapResource) CachedResource.get(iconNum, iconId, 0, factory, true);
	}

	/**
	 * Obtiene el drawable del icono
	 */
	public BitmapDrawable getDrawable() {
		return icon != null ? icon.getCurrentDrawable() : null;
	}
	
	/**
	 * The icon image's resource id; zero while no icon has been resolved.
	 */
	protected long getByteSize() {
		long res = 0;
		if (icon != null) {
			res = icon.getItem().getId();
		}
		return res;
	}

	@Override
	public synchronized void applyListener(CursorReader rs, int escuchas) {
		if (rs == null) {
			throw new NullPointerException("rs == null");
		}
		//registramos los cambios pendientes
		if ((escuchas & 1) != 0) {
			if (acquireLevel(0)) {
				readIconImage(rs);
			}
		}
		if ((escuchas & 2) != 0) {
			if (acquireLevel(1)) {
				releaseIcon();
			}
		}
	}

	@Override
	public synchronized void releaseWith(int prioridades, LoadListener oyente) {
		prioridades = computeMask(prioridades);
		//atendemos primero la prioridad alta y después la baja
		if ((prioridades & 2) != 0) {
			if (releaseLevelInternal(1)) {
				requestHighIcon();
			}
			notifyAttached(oyente, 1);
		}
		if ((prioridades & 1) != 0) {
			if (releaseLevelInternal(0)) {
				requestLowIcon();
			}
			notifyAttached(oyente, 0);
		}
	}

	@Override
	public synchronized void retainWith(int prioridades, LoadListener oyente) {
		//registramos los cambios pendientes
		if ((prioridades & 1) != 0) {
			if (acquireLevel(0)) {
				reloadFromDb();
			}
			notifyDetached(oyente, 0);
		}
		if ((prioridades & 2) != 0) {
			if (acquireLevel(1)) {
				releaseIcon();
			}
			notifyDetached(oyente, 1);
		}
	}

	@Override
	public synchronized void applyAction(JgDatabase db, int prioridades) {
		if (db == null) {
			throw new NullPointerException("db == null");
		}
		//registramos los cambios pendientes
		if ((prioridades & 1) != 0) {
			if (acquireLevel(0)) {
				queryIconRow(db);
			}
		}
		if ((prioridades & 2) != 0) {
			if (acquireLevel(1)) {
				releaseIcon();
			}
		}
	}

	@Override
	public int getLevelMask() {
		return 3;
	}

	@Override
	public int getLevelCount() {
		return 2;
	}
}
