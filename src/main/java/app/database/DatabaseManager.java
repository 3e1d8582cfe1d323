/*
 * Holds the app's SQLite database handles. It keeps seven fixed slots for types 0–6, created once
 * in the constructor, and two reference-counted per-id collections for types 7 and 8. The type
 * number also chooses storage: types below 5 live under the app's data directory, while 5 and
 * above use the external files directory and need mounted media. acquire and release must be
 * paired per type and id. The first acquire creates the handle, later ones share it, and the last
 * release drops it. Every access to the collections is synchronized on the collections array.
 */
package app.database;

import app.bitmap.TextManager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

public class DatabaseManager {

	/**
	 * When dbPath is given, it is appended to both directories, so every relative database path
	 * resolves beneath it.
	 */
	private final File internalDir;
	private final File externalDir;
	/**
	 * Indexed directly by type 0–6. getDatabase rejects anything outside that range.
	 */
	private final JgDatabase[] databases;
	// Types 7 and 8 are reference-counted collections keyed by id
	private final SparseArray<JgDatabase>[] collections;
	/**
	 * Runs parallel to collections: index 0 serves type 7 and index 1 serves type 8. Each array
	 * maps an id to its count of outstanding acquires.
	 */
	private final SparseIntArray[] refCounts;

	public DatabaseManager(Context context, String dbPath) {
		// Stays "" when no dbPath is given, so the paths below start at "/data/". Otherwise they
		// are prefixed, e.g. dbPath "p" gives "p//data/datosAplicacion.db".
		String filePath = "";
		if (TextManager.isEmpty(dbPath)) {
			internalDir = new File(context.getApplicationInfo().dataDir);
			externalDir = context.getExternalFilesDir(null);
		} else {
			filePath = dbPath + "/";
			internalDir = new File(context.getApplicationInfo().dataDir, dbPath);
			externalDir = new File(context.getExternalFilesDir(null), dbPath);
		}

		databases = new JgDatabase[7];
		// Java forbids creating a generic array, so a raw SparseArray array is created and
		// assigned unchecked.
		collections = new SparseArray[2];
		for (int i=0; i<collections.length; i++) {
			collections[i] = new SparseArray<>();
		}
		refCounts = new SparseIntArray[2];
		for (int i=0; i<refCounts.length; i++) {
			refCounts[i] = new SparseIntArray();
		}
		// Slots 0, 1 and 4 use the context-based constructor with a relative path and a separate
		// file name. Slots 2 and 3 are rooted in internalDir, and slots 5 and 6 in externalDir.
		databases[0] = new JgDatabase(context, filePath + "/data/datosAplicacion.db", false, "datosAplicacion.db", false);
		databases[1] = new JgDatabase(context, filePath + "/data/datosProyectos.db", false, "datosProyectos.db", false);
		databases[2] = new JgDatabase("/data/updateDatosProyectos.db", internalDir, false);
		databases[3] = new JgDatabase("/data/datosLog.db", internalDir, false);
		databases[4] = new JgDatabase(context, filePath + "/data/datosActualidad.db", false, "initDatosActualidad.db", true);
		databases[5] = new JgDatabase("/data/datosActualidad.db", externalDir, true);
		databases[6] = new JgDatabase("/data/updateDatosActualidad.db", externalDir, true);
	}


	public JgDatabase acquire(int dbType, int id, String filePath) {
		// Only types 7 and 8 have collections. Every other type is refused here and null is
		// returned.
		if (dbType >= 9 || dbType < 7) {
			Log.e(getClass().getSimpleName(), "Try to add new database to collection with invalid type: " + dbType);
			return null;
		}

		synchronized (collections) {
			int idx = dbType - 7;
			int refCount = refCounts[idx].get(id, 0);
			// The count is raised before the handle is looked up. For example, the first
			// acquire(7, 3, null) takes the count from 0 to 1 and builds "/guide/3". A second call
			// takes it to 2 and returns the same handle, ignoring its filePath.
			refCounts[idx].append(id, refCount+1);
			if (refCount > 0) {
				return collections[idx].get(id);
			}
			// A null filePath falls back to the default per-type path from buildCollectionPath.
			if (filePath == null) {
				filePath = buildCollectionPath(dbType, id);
			}
			JgDatabase db = new JgDatabase(filePath, externalDir, true);
			collections[idx].append(id, db);
			return db;
		}
	}

	public boolean isAvailable(int dbType) {
		// Types below 5 sit in internal storage and are always reported available. Higher types
		// depend on external storage being mounted.
		if (dbType < 5) {
			return true;
		}
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public JgDatabase getDatabase(int dbType) {
		if (dbType >= 7 || dbType < 0) {
			Log.e(getClass().getSimpleName(), "Try to get a database with invalid type: " + dbType);
			return null;
		}

		return databases[dbType];
	}

	public JgDatabase peek(int dbType, int id) {
		if (dbType >= 9 || dbType < 7) {
			// Types other than 7 and 8 go to getDatabase, which logs and returns null outside 0–6.
			// For collection types, peek leaves the reference count untouched and returns null for
			// an id not currently acquired.
			return getDatabase(dbType);
		}

		synchronized (collections) {
			return collections[dbType-7].get(id);
		}
	}

	public String buildCollectionPath(int dbType, int id) {
		StringBuilder retorno;
		switch (dbType) {
			case 7:
				retorno = new StringBuilder();
				retorno.append("/guide/");
				retorno.append(id);
				break;

			case 8:
				retorno = new StringBuilder();
				retorno.append("/map/datosCarto");
				// Id 0 leaves out the number, giving "/map/datosCarto.db", while id 2 gives
				// "/map/datosCarto2.db".
				retorno.append(id==0 ? "" : id);
				retorno.append(".db");
				break;

			// Any other type falls back to the guide form, e.g. "/guide/5".
			default:
				retorno = new StringBuilder();
				retorno.append("/guide/");
				retorno.append(id);
		}

		return retorno.toString();
	}


  /**
   * Returns the folder for the type, creating it if missing, or null on failure. freeSpace is a
   * byte count compared with File.getFreeSpace.
   */
  public File getDataFolder(int dbType, int freeSpace) {
    File result;
		if (dbType < 0 || dbType >= 9) {
      return null;
    }
		

		if (dbType < 5) {
			// para las bases de datos "internas" no hay problemas con la disponibilidad de soporte.
			result = new File(internalDir, "/data");
			// mkdirs runs only when the folder is missing. Failing to create it, or having fewer
			// free bytes than requested, yields null.
			if (!result.exists() && !result.mkdirs()) {
				Log.e("JGDatabaseManager", "error creating project data folder " + result.getAbsolutePath());
				result = null;
			} else if (result.getFreeSpace() < freeSpace) {
				Log.e("JGDatabaseManager", "insufficient space for project data download: " + freeSpace + " required, " + result.getFreeSpace() + " available");
				result = null;
			}
			return result;
		}

		switch (dbType) {
			case 5:
				result = new File(externalDir, "/data");
				break;
			case 7:
				result = new File(externalDir, "/guide");
				break;
			case 8:
				result = new File(externalDir, "/map");
				break;
			// Type 6 and any other unlisted type share the "/data" folder with type 5.
			default:
				result = new File(externalDir, "/data");
		}

		String estado = Environment.getExternalStorageState();
		// External folders are only created or checked while media is mounted. Otherwise null is
		// returned without touching the disk.
		if (Environment.MEDIA_MOUNTED.equals(estado)) {
			if (!result.exists() && !result.mkdirs()) {
				Log.e("JGDatabaseManager", "error creating project data folder " + result.getAbsolutePath());
				result = null;
			} else if (result.getFreeSpace() < freeSpace) {
				Log.e("JGDatabaseManager", "insufficient space for project data download: " + freeSpace + " required, " + result.getFreeSpace() + " available");
				result = null;
			}
		} else {
			Log.e("JGDatabaseManager", "error media is not mounted "+result.getAbsolutePath());
			result = null;
		}
    return result;
  }

  public String buildSubPath(int type, String filename) {
    StringBuilder result;
    // Type 8 uses "/map/" and every other type "/guide/". For example, buildSubPath(8, "a.db")
    // gives "/map/a.db".
    switch (type) {
			case 8:
				result = new StringBuilder();
				result.append("/map/");
				break;
      case 7:
        result = new StringBuilder();
        result.append("/guide/");
        break;
      default:
        result = new StringBuilder();
        result.append("/guide/");
    }

    result.append(filename);
    return result.toString();
  }

	public JgDatabase createDatabase(int dbType, String filePath) {
		if (dbType < 0 || dbType >= 9) {
			return null;
		}
		// Internal types are created under internalDir without checking the media state.
		if (dbType < 5) {
			return new JgDatabase(filePath, internalDir, false);
		}

		String estado = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(estado)) {
			return new JgDatabase(filePath, externalDir, true);
		} else {
			Log.e("JGDatabaseManager", "error media is not mounted ");
			return null;
		}
	}

	/**
	 * Undoes one acquire. When the count reaches zero, both the handle and its count are removed,
	 * so the next acquire for that id builds a new handle.
	 */
	public void release(int dbType, int id) {
		if (dbType >= 9 || dbType < 7) {
			Log.e(getClass().getSimpleName(), "Try to delete database to collection with invalid type: " + dbType);
			return;
		}

		synchronized (collections) {
			int idx = dbType - 7;
			int refCount = refCounts[idx].get(id, 0);
			// An id that was never acquired, or is already fully released, is ignored, so extra
			// calls cannot drive the count below zero.
			if (refCount <= 0) {
				return;
			}
			refCounts[idx].append(id, --refCount);
			if (refCount < 1) {
				collections[idx].delete(id);
				refCounts[idx].delete(id);
			}
		}
	}

}
