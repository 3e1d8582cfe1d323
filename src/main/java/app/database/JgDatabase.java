/*
 * Wraps one SQLite database file on Android, together with a folder of resource files, adding
 * reference-counted opening, nested transaction counting and import of another database. Most
 * query and update helpers use the live connection directly, so callers bring them between an
 * open() and a matching close(). Imports attach the incoming database under the schema name db1
 * and move its resource blobs into resources_ext, writing large or flagged blobs to files named by
 * id. They then copy or merge its tables into the main schema and detach it. Instances built from
 * a Context can also recreate the file from a bundled asset or read resources from the asset tree.
 */
package app.database;

import app.bitmap.FileNames;
import app.bitmap.ParamMap;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JgDatabase {
  /**
   * Blobs above this size (524288 bytes) are never read in one piece; they are copied to files in
   * chunks and removed from the database.
   */
  private static final long MAX_RESOURCE_BLOB_BYTES = 512 * 1024;

  /**
   * Names a blob column and its id column, plus an optional format pattern that turns an id into a
   * file name inside the resource folder.
   */
  public static class ResourceSpec {
    private String table;
    private String dataColumn;
    private String idColumn;
    private String pathPattern;

    public ResourceSpec(String table, String dataColumn, String idColumn, String pathPattern) {
      this.table = table;
      this.dataColumn = dataColumn;
      this.idColumn = idColumn;
      this.pathPattern = pathPattern;
    }

    /**
     * Builds a new spec with the same substring replacement applied to all four fields; this
     * instance is left unchanged.
     */
    public ResourceSpec withReplaced(String oldValue, String newValue) {
      return new ResourceSpec(table.replace(oldValue, newValue), dataColumn.replace(oldValue, newValue),
        idColumn.replace(oldValue, newValue), pathPattern.replace(oldValue, newValue));
    }

    /**
     * With a pattern such as "img_%s.png" and key "12" this gives "img_12.png"; with no pattern
     * the key itself is the file name.
     */
    String resolvePath(String key) {
      return pathPattern != null ? String.format(pathPattern, key) : key;
    }
  }

  /**
   * Carries only the absolute database path across a Parcel.
   */
  public static class DatabaseParcel implements Parcelable {

    public static final Creator<DatabaseParcel> CREATOR = new Creator<DatabaseParcel>() {
      @Override
      public DatabaseParcel createFromParcel(Parcel in) {
        return new DatabaseParcel(in);
      }

      @Override
      public DatabaseParcel[] newArray(int size) {
        return new DatabaseParcel[size];
      }
    };
    private String path;

    /**
     * Reads back the single value written by writeToParcel.
     */
    DatabaseParcel(Parcel in) {
      ClassLoader loader = String.class.getClassLoader();
      this.path = (String) in.readValue(loader);
    }

    public DatabaseParcel(JgDatabase db) {
      this.path = db.databaseFile.getAbsolutePath();
    }

    /**
     * The rebuilt instance comes from the path-based constructor, so it has no asset source and
     * its resource folder is derived from the path.
     */
    public JgDatabase toDatabase() {
      return path != null ? new JgDatabase(new File(path)) : null;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(path);
    }
  }

  /**
   * Set from the constructors only; restore() checks it before requiring mounted external storage.
   */
  private boolean useExternal;
  /**
   * Not used by the methods here; getLock() hands it to callers that need to coordinate their own
   * work on this database.
   */
  private final Object lock = new Object();
  private final File databaseFile;
  private final File journalFile;
  private final File resourceDir;
  /**
   * Non-null only when resources are read from the asset tree; openResourceStream then prefixes
   * every resource path with it.
   */
  private String resourcePrefix;
  private String assetPath;
  private AssetManager assets;
  /**
   * Number of open() calls not yet matched by close(); the connection exists only while this is
   * above zero.
   */
  private int openCount = 0;
  /**
   * Depth of nested beginTransaction() calls; only the outermost level starts or ends a real
   * SQLite transaction.
   */
  private int transactionDepth = 0;
  private SQLiteDatabase db = null;

  /**
   * The Context passed to isInExternalDir is null, so it returns false and such instances never
   * count as external.
   */
  public JgDatabase(File file) {
    this(file, isInExternalDir(file, null));

  }

  /**
   * Journal and resource paths are derived from the database path, so a file "x.db" gets
   * "x.db-journal" beside it and a resource folder whose name ends in "_res".
   */
  private JgDatabase(File file, boolean useExternalDir) {
    String path = file.getAbsolutePath();
    assetPath = null;
    useExternal = useExternalDir;
    databaseFile = file;
    journalFile = new File(path + "-journal");
    resourceDir = new File(FileNames.removeExtension(path) + "_res");
    resourcePrefix = null;
    useExternal = useExternalDir;
  }

  public JgDatabase(String name, File parentDir, boolean useExternalDir) {
    this(new File(parentDir, name), useExternalDir);
  }

  /**
   * Puts the database in the app's external files folder or its private data folder. When
   * resourcesInAssets is set, no resource folder is created and resources are looked up in the
   * asset tree instead.
   */
  public JgDatabase(Context context, String name, boolean useExternalDir, String assetDb, boolean resourcesInAssets) {
    useExternal = useExternalDir;
    File dir = useExternalDir ? context.getExternalFilesDir(null) : new File(context.getApplicationInfo().dataDir);
    databaseFile = new File(dir, name);
    journalFile = new File(dir, name + "-journal");
    if (resourcesInAssets) {
      resourceDir = null;
      resourcePrefix = FileNames.removeExtension(assetDb).toLowerCase() + "_res/";
    } else {
      resourceDir = new File(dir, FileNames.removeExtension(name) + "_res");
      resourcePrefix = null;
    }
    assetPath = assetDb;
    // The AssetManager is kept only when something will be read from assets.
    if (assetPath != null || resourcePrefix != null)
      assets = context.getAssets();
    if (assetPath != null) {
      // Copies the bundled asset in only when no database file exists yet; for external storage it
      // also requires the storage to be mounted.
      if (!databaseFile.exists() && (!useExternalDir || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        restoreFromAssets();
    }
  }

  /**
   * Returns the destination instance on success and null when the import fails; brief is passed on
   * as the importResources flag.
   */
  public static JgDatabase openImported(File src, File dstDatabase, boolean brief, ArrayList<ResourceSpec> deletableBlobTables) {
    JgDatabase dst = new JgDatabase(dstDatabase);
    return importFile(src, dst, brief, deletableBlobTables) ? dst : null;
  }

  /**
   * Opens the result writable, which creates its file if needed, then attaches tempFile as db1. On
   * success tempFile is deleted afterwards, and the result is closed again.
   */
  public static boolean importFile(File tempFile,
                                   JgDatabase result,
                                   boolean importResources,
                                   ArrayList<ResourceSpec> deletableBlobTables) {

    if (result.openDb(true) && tempFile.exists()) {
      // The connection opened above must be released when the attach fails, because no other close
      // runs on this path.
      if (!result.attach(tempFile, "db1")) {
        result.close();
        return false;
      }
      try {
        // Blob table names are prefixed with the schema, so their blobs are externalized from the
        // attached copy before any of its tables are copied.
        ArrayList<ResourceSpec> blobTablesWithDb = deletableBlobTables != null
          ? prefixSpecs(deletableBlobTables, "db1") : null;
        CursorReader cursor;
        // Runs before the table loop, so when db1 already has resources_ext in main it is either
        // created here or filled, and the resources table in db1 is dropped.
        result.migrateResources("db1.resources", false, importResources, blobTablesWithDb);
        // Lists every table defined in the attached database, one row per table name with its
        // CREATE statement.
        cursor = result.query("SELECT tbl_name, sql FROM db1.sqlite_master where type = 'table'");
        if (result.beginTransaction()) {

          while (cursor.advance()) {
            String tableName = cursor.getStringAt(0);
            String createSql = cursor.getStringAt(1);
            // Tables already in the result are skipped, and only statements that really are CREATE
            // TABLE or CREATE VIRTUAL TABLE (case-insensitive, across lines) are replayed.
            if (tableName != null && createSql != null && !result.tableExists(tableName)
              && createSql.trim().matches("(?is)CREATE\\s+(VIRTUAL\\s+)?TABLE\\b.*")) {
              result.execSql(createSql);
              // Copies all rows positionally, which relies on the table just created with the same
              // SQL having the same column order.
              result.execSql(String.format("INSERT INTO %s SELECT * FROM db1.%s", quoteIdentifier(tableName), quoteIdentifier(tableName)));
            }
          }
          result.commitTransaction();
        }
        // Needs the connection still open, since upsertMetadata does not open one itself.
        result.setMetadataValue("exported", "1");

        result.detach("db1");
        result.close();
        // A failed delete is only logged; the import still reports success.
        if (!tempFile.delete())
          Log.e("JGDatabase", "cannot delete temp file " + tempFile.getAbsolutePath());
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Reads the ids first and closes the first cursor, so only one cursor is open at a time. Each
   * blob is then fetched on its own by id and written whole to its file. Returns false when the id
   * query has no rows, which tells callers there is nothing to clear.
   */
  private boolean writeBlobFiles(CursorReader cursor, ResourceSpec spec) {
    if (!cursor.hasRows()) {
      cursor.close();
      return false;
    }

    ArrayList<String> ids = new ArrayList<>(cursor.getCount());
    while (cursor.advance())
      ids.add(cursor.getStringAt(0));
    cursor.close();

    // One argument array is reused for every id lookup.
    String[] argHolder = new String[]{""};
    String blobQuery = String.format("SELECT [%s] FROM %s WHERE %s = ?", spec.dataColumn, spec.table, spec.idColumn);

    for (String id : ids) {
      argHolder[0] = id;
      cursor = queryArgs(blobQuery, argHolder);
      if (cursor.advance())
        writeResourceBytes(id, cursor.getBlob(0), spec);
      cursor.close();
    }
    return true;
  }

  /**
   * Like writeBlobFiles, but column 1 carries the blob size, and each blob is copied to its file
   * in chunks by streamResourceToFile.
   */
  private boolean streamLargeBlobs(CursorReader cursor, ResourceSpec spec) {
    if (!cursor.hasRows()) {
      cursor.close();
      return false;
    }
    ArrayList<Pair<String, Integer>> entries = new ArrayList<>(cursor.getCount());
    while (cursor.advance())
      entries.add(new Pair<>(cursor.getStringAt(0), cursor.getIntAt(1)));
    cursor.close();
    for (Pair<String, Integer> entry : entries) {
      streamResourceToFile(entry.first, entry.second, spec);
    }
    return true;
  }

  /**
   * For each spec whose table and id column exist, blobs longer than the limit are first streamed
   * out and set to NULL. Then every remaining non-null blob is written to a file, and the whole
   * data column is set to NULL. Specs may name a schema, as "db1.items".
   */
  private void clearLargeBlobs(ArrayList<ResourceSpec> specs) {
    if (specs == null)
      return;
    for (ResourceSpec spec : specs) {
      if (!tableExistsQualified(spec.table, true) || !hasColumnQualified(spec.table, spec.idColumn, true)) {
        continue;
      }
      // The dataSize alias from the select list is used in the WHERE clause, which SQLite accepts.
      if (streamLargeBlobs(query(String.format(Locale.ENGLISH, "SELECT [%s], length([%s]) AS dataSize FROM %s WHERE dataSize > %d",
        spec.idColumn, spec.dataColumn, spec.table, MAX_RESOURCE_BLOB_BYTES)), spec))
        execSql(String.format(Locale.ENGLISH, "UPDATE %s SET [%s] = NULL WHERE length([%s]) > %d", spec.table, spec.dataColumn,
          spec.dataColumn, MAX_RESOURCE_BLOB_BYTES));

      // Rows nulled in the step above no longer match here, so each blob is written only once.
      if (writeBlobFiles(query(String.format("SELECT [%s] FROM %s WHERE [%s] IS NOT NULL", spec.idColumn, spec.table, spec.dataColumn)), spec)) {
        execSql(String.format("UPDATE %s SET [%s] = NULL", spec.table, spec.dataColumn));
      }
    }
  }

  /**
   * "db1.items" is checked as table "items" in schema "db1"; a name with no dot, or with a leading
   * dot, is looked up in the main schema.
   */
  private boolean tableExistsQualified(String fullyQualified, boolean allowQualified) {
    if (allowQualified) {
      int dot = fullyQualified.lastIndexOf('.');
      if (dot > 0)
        return tableExistsInSchema(fullyQualified.substring(dot + 1), fullyQualified.substring(0, dot));
    }
    return tableExists(fullyQualified);
  }

  public boolean hasColumnQualified(String fullyQualified, String column, boolean allowQualified) {
    if (allowQualified) {
      int dot = fullyQualified.lastIndexOf('.');
      if (dot > 0)
        return hasColumnInSchema(fullyQualified.substring(dot + 1), column, fullyQualified.substring(0, dot));
    }
    return hasColumn(fullyQualified, column);
  }

  /**
   * Moves rows of resourceTable into resources_ext in three passes. Rows above the limit are
   * streamed to files, rows above 32768 bytes or of type 1 are written whole to files, and both
   * are stored with external = 1 and no data. The remaining rows keep their data inline with
   * external = 0. Does nothing when resources live in the asset tree.
   */
  private void migrateResources(String resourceTable,
                                boolean deleteSource,
                                boolean importResources,
                                ArrayList<ResourceSpec> blobTables) {

    if (resourceDir == null)
      return;

    // Without a usable folder no blob can be written out, so the whole migration, including
    // clearLargeBlobs, is skipped.
    if (!resourceDir.exists() && !resourceDir.mkdirs()) {
      Log.e("JGDatabase", "Can't create resource folder " + resourceDir.getAbsolutePath());
      return;
    }

    if (tableExistsQualified(resourceTable, true)) {
      ResourceSpec resourceSpec = new ResourceSpec(resourceTable, "data", "id_resource", null);
      String sql = null;
      // When resources_ext already exists and the source is kept (deleteSource false), incoming
      // rows whose id is already present are dropped first, so the existing rows stay.
      if (!tableExists("resources_ext")) {
        sql = "CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER, scale REAL, " +
          "downloadable BOOL, external BOOL, [data] BLOB)";
        execSql(sql);
      } else if (!deleteSource) {
        sql = String.format("DELETE FROM %s WHERE [%s] IN (SELECT id_resource FROM resources_ext)", resourceSpec.table, resourceSpec.idColumn);
        execSql(sql);
      }

      // When resources are not imported, only rows with downloable = 0 are exported to files in
      // this pass.
      final String where = importResources ? "" : " AND downloable = 0";
      String large = String.format(Locale.ENGLISH, "SELECT id_resource, dataSize FROM %s WHERE dataSize > %d%s", resourceSpec.table,
        MAX_RESOURCE_BLOB_BYTES, where);
      // Files are written before the rows are moved, and the move runs only when at least one
      // large row was found.
      boolean hasLargeBlobs = streamLargeBlobs(query(large), resourceSpec);
      if (hasLargeBlobs && beginTransaction()) {
        sql = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
            "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d", resourceSpec.idColumn,
          importResources ? "0 as downloable" : "downloable", resourceSpec.table, MAX_RESOURCE_BLOB_BYTES);
        execSql(sql);

        sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d", resourceSpec.table, MAX_RESOURCE_BLOB_BYTES);
        execSql(sql);
        commitTransaction();
      }

      // For example a 40000-byte type 0 resource is above 32768 and gets its own file here, while
      // a 1000-byte type 0 resource stays inline in the final insert.
      String small = String.format(Locale.ENGLISH, "SELECT [%s] FROM %s WHERE (dataSize > %d OR type = 1)%s", resourceSpec.idColumn,
        resourceSpec.table, 32 * 1024, !importResources ? " AND downloable = 0" : "");
      if (writeBlobFiles(query(small), resourceSpec)) {

        if (beginTransaction()) {
          sql = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
              "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d OR type = 1", resourceSpec.idColumn,
            importResources ? "0 as downloable" : "downloable", resourceSpec.table, 32 * 1024);
          execSql(sql);
          sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d OR type = 1", resourceSpec.table, 32 * 1024);
          execSql(sql);

          commitTransaction();
        }
      }
      // The rows left at this point are the small ones; their blob goes into the data column of
      // resources_ext.
      sql = String.format("INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
          "SELECT [%s], type, dataSize, scale, %s, 0 as external, [%s] FROM %s", resourceSpec.idColumn,
        importResources ? "0 as downloable" : "downloable", resourceSpec.dataColumn, resourceSpec.table);
      // With deleteSource set the rows are only copied and the source table remains. Otherwise the
      // copy and the drop of the source table run in one transaction.
      if (deleteSource)
        execSql(sql);
      else {
        if (beginTransaction()) {
          execSql(sql);
          execSql("DROP TABLE IF EXISTS " + resourceSpec.table);
          commitTransaction();
        }
      }
    }
    // Runs whether or not a resource table was found.
    clearLargeBlobs(blobTables);
  }

  /**
   * Doubles any embedded double quote, so a"b becomes "a""b", and wraps the result in double
   * quotes.
   */
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /**
   * Only the table name gets the schema prefix; columns and path pattern are carried over
   * unchanged.
   */
  private static ArrayList<ResourceSpec> prefixSpecs(ArrayList<ResourceSpec> specs, String schema) {
    ArrayList<ResourceSpec> result = new ArrayList<>(specs.size());
    for (ResourceSpec spec : specs) {
      result.add(new ResourceSpec(schema + "." + spec.table, spec.dataColumn, spec.idColumn, spec.pathPattern));
    }
    return result;
  }

  public boolean hasColumn(String table, String column) {
    return hasColumnInSchema(table, column, null);
  }

  /**
   * Compares the paths case-insensitively, as prefixes.
   */
  private static boolean isInExternalDir(File file, Context ctx) {
    if (ctx == null)
      return false;
    File externalDir = ctx.getExternalFilesDir(null);
    return externalDir != null && file.getAbsolutePath().toLowerCase().startsWith(externalDir.getAbsolutePath().toLowerCase());
  }

  /**
   * The real connection is opened only on the first call; later calls just raise openCount. Each
   * successful call must be balanced by close().
   */
  private synchronized boolean openDb(boolean writable) {
    if (openCount == 0) {
      boolean retry;
      final int renewalLimit = 5;
      // Up to six attempts are made: each lock error uses one of the five retries and sleeps 100
      // ms, and the sixth failure returns false.
      int retryCount = renewalLimit;
      // retry a few times while another connection holds the lock
      do {
        retry = false;
        try {
          // A read open of an asset-backed database does not create the file, so a missing file
          // fails instead of leaving an empty database.
          if (!writable && assetPath != null)
            db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
              SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
          else
            db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
              SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteDatabaseLockedException e) {
          // An interrupted sleep is logged and the loop still retries.
          if (--retryCount < 0)
            return false;
          retry = true;
          try {
            //noinspection BusyWait
            Thread.sleep(100);
          } catch (InterruptedException e1) {
            Log.e("JGDatabase", "database locked " + databaseFile.getName());
          }
        } catch (SQLiteException e) {
          return false;
        }
      } while (retry);
    }

    // Reached only when a connection exists, either from this call or an earlier one.
    openCount += 1;
    return true;
  }

  public boolean hasColumnInSchema(String table, String column, String schema) {
    Cursor cursor = db.rawQuery("PRAGMA " + (schema != null ? schema + "." : "") + "table_info('" + table + "')", null);
    if (cursor != null) {
      boolean result = false;
      column = column.toLowerCase();
      int nameIndex = cursor.getColumnIndex("name");
      while (cursor.moveToNext()) {
        if (column.equals(cursor.getString(nameIndex).toLowerCase())) {
          result = true;
          break;
        }
      }
      cursor.close();
      return result;
    } else
      return false;
  }

  /**
   * Overwrites the database file with a byte-for-byte copy of the asset, in 4096-byte blocks.
   * Returns false on any I/O error and when there is no asset.
   */
  private boolean restoreFromAssets() {
    if (assetPath != null) {
      try {
        File parent = databaseFile.getParentFile();
        if (!parent.exists() && !parent.mkdirs())
          Log.e("jgDatabase", "impossible to create path " + parent.getAbsolutePath());
        InputStream inputStream = assets.open(assetPath);
        OutputStream outputStream = new FileOutputStream(databaseFile);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
      } catch (IOException e) {
        Log.w("jgDatabase", "impossible to recreate database");
        return false;
      }
      return true;
    } else
      return false;
  }

  /**
   * Removes the destination database, its journal and its resource folder first, then imports
   * src's file into it. Because importFile deletes its source on success, src's database file is
   * gone afterwards.
   */
  public static boolean replaceAndImport(JgDatabase src, JgDatabase dst, boolean overrideExisting,
                                         ArrayList<ResourceSpec> deleteSources) {
    if (dst.exists())
      dst.deleteDatabase();
    return JgDatabase.importFile(src.databaseFile, dst, overrideExisting, deleteSources);
  }

  public static boolean replaceAndImportFile(File src, JgDatabase dst, boolean overrideExisting,
                                             ArrayList<ResourceSpec> deleteSources) {
    if (dst.exists())
      dst.deleteDatabase();
    return JgDatabase.importFile(src, dst, overrideExisting, deleteSources);
  }

  /**
   * One importable table: its name, a comma-separated primary key list and a comma-separated list
   * of fields to copy.
   */
  private class TableSpec {
    private String table;
    private String pk;
    String fields;
    private String[] fieldNames;

    TableSpec(String table, String pk, String fields) {
      this.table = table;
      this.pk = pk.trim();
      this.fields = fields.trim();
      this.fieldNames = null;
    }

    /**
     * Split lazily and cached; "id_a, id_b" becomes ["id_a", "id_b"]. A single key needs no trim,
     * since pk was trimmed in the constructor.
     */
    String[] getFieldNames() {
      if (fieldNames == null) {
        fieldNames = pk.split(",");
        if (fieldNames.length > 1) {
          for (int k = 0; k < fieldNames.length; k++) {
            fieldNames[k] = fieldNames[k].trim();
          }
        }
      }
      return fieldNames;
    }

    /**
     * "id, value" becomes "id","value", each name trimmed and quoted.
     */
    String quotedFields() {
      String[] names = fields.split(",");
      StringBuilder sb = new StringBuilder();
      for (int k = 0; k < names.length; k++) {
        if (k > 0)
          sb.append(',');
        sb.append(quoteIdentifier(names[k].trim()));
      }
      return sb.toString();
    }
  }

  /**
   * dstDb is the schema holding the incoming rows. When the table exists locally, rows with a
   * matching key are deleted and the incoming rows inserted, so incoming rows win. Otherwise the
   * table is created from the listed fields.
   */
  private boolean copyTable(TableSpec tb, String dstDb) {
    String fields = tb.quotedFields();
    // The insert runs only when the delete succeeded.
    if (tableExists(tb.table))
      return
        deleteMatching(tb.table, dstDb + "." + quoteIdentifier(tb.table), tb.getFieldNames()) &&
          execSql(String.format("INSERT INTO %s(%s) SELECT %s FROM [%s].%s",
            quoteIdentifier(tb.table), fields, fields, dstDb, quoteIdentifier(tb.table)));
    else {
      return execSql(String.format("CREATE TABLE %s AS SELECT %s FROM %s.%s",
        quoteIdentifier(tb.table), fields, dstDb, quoteIdentifier(tb.table)));
    }
  }

  /**
   * Same as tableExists, but looks in the sqlite_master of the named schema; the match ignores
   * case.
   */
  public boolean tableExistsInSchema(String table, String dst) {
    Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM " + dst + ".sqlite_master WHERE lower(tbl_name) = ?", new String[]{table.toLowerCase()});
    boolean exists = false;
    if (cursor != null) {
      exists = cursor.getCount() > 0;
      cursor.close();
    }
    return exists;
  }

  /**
   * For keys ["a","b"], table t and dst db1."t" this yields EXISTS (SELECT 1 FROM db1."t" tb WHERE
   * tb."a" = "t"."a" AND tb."b" = "t"."b").
   */
  private String buildExistsClause(String[] pk, String table, String dst) {
    final String tId = "tb";
    StringBuilder sb = new StringBuilder();
    sb.append("EXISTS (SELECT 1 FROM ").append(dst).append(" ").append(tId).append(" WHERE ").append(tId).append(".")
      .append(quoteIdentifier(pk[0])).append(" = ").append(quoteIdentifier(table)).append(".").append(quoteIdentifier(pk[0]));
    for (int k = 1; k < pk.length; k++) {
      sb.append(" AND ").append(tId).append(".").append(quoteIdentifier(pk[k])).append(" = ")
        .append(quoteIdentifier(table)).append(".").append(quoteIdentifier(pk[k]));
    }
    return sb.append(")").toString();
  }

  /**
   * A del_<table> table in the incoming schema lists keys to remove locally. Its absence counts as
   * success.
   */
  private boolean clearDeletedRows(TableSpec tableSpec, String dst) {
    String table = "del_" + tableSpec.table;

    return !tableExistsInSchema(table, dst) || deleteMatching(tableSpec.table, dst + "." + quoteIdentifier(table), tableSpec.getFieldNames());
  }

  /**
   * Any old file at the target path is removed first, so the file holds exactly this blob. Write
   * errors are only logged.
   */
  private void writeResourceBytes(String id, byte[] data, ResourceSpec spec) {
    File path = resourceFileFor(id, spec);
    deleteIfExists(path);

    try {
      OutputStream outputStream = new FileOutputStream(path);
      outputStream.write(data);
      outputStream.flush();
      outputStream.close();
    } catch (IOException e) {
      Log.e("JGDatabase", "Can't write to resource file " + path.getAbsolutePath());
    }
  }

  /**
   * A single key uses an IN subquery, and a composite key uses a correlated EXISTS.
   */
  private boolean deleteMatching(String table, String dst, String[] pkFields) {
    String sql;
    if (pkFields.length > 1)
      sql = "DELETE FROM " + quoteIdentifier(table) + " WHERE " + buildExistsClause(pkFields, table, dst);
    else
      sql = String.format("DELETE FROM %s WHERE %s IN (SELECT %s FROM %s)", quoteIdentifier(table),
        quoteIdentifier(pkFields[0]), quoteIdentifier(pkFields[0]), dst);
    return execSql(sql);
  }

  private static final long BLOB_CHUNK_SIZE = 512 * 1024;

  /**
   * SubStr on a blob returns bytes, so each query reads at most 524288 bytes. A 700000-byte blob
   * takes two reads, of 524288 and 175712 bytes, at positions 1 and 524289.
   */
  private void streamResourceToFile(String id, long totalSize, ResourceSpec spec) {
    File path = resourceFileFor(id, spec);
    String sqlTemplate = "SELECT SubStr([" + spec.dataColumn + "], %d, %d) FROM " + spec.table +
      " WHERE " + spec.idColumn + " = ?";
    deleteIfExists(path);
    try {
      OutputStream outputStream = new FileOutputStream(path);
      CursorReader cursor;
      // SubStr positions are 1-based; read the blob chunk by chunk
      for (long position = 1; position <= totalSize; ) {
        // Shortens the last chunk so the read never runs past totalSize.
        long chunkSize = position + BLOB_CHUNK_SIZE - 1 > totalSize
          ? totalSize - position + 1 : BLOB_CHUNK_SIZE;
        String sql = String.format(sqlTemplate, position, chunkSize);
        cursor = queryArgs(sql, new String[]{id});
        if (cursor.advance())
          outputStream.write(cursor.getBlob(0));
        cursor.close();
        position += BLOB_CHUNK_SIZE;
      }
      outputStream.flush();
      outputStream.close();
    } catch (FileNotFoundException e) {
      Log.e("JGDatabase", "Can't create resource file " + path.getAbsolutePath());
    } catch (IOException e) {
      Log.e("JGDatabase", "Can't write to resource file " + path.getAbsolutePath());
    }
  }

  /**
   * Uses the raw id as file name, matching resources_ext entries whose spec has no path pattern.
   */
  private void deleteResourceFile(Long id) {
    File path = new File(resourceDir, String.valueOf(id));
    deleteIfExists(path);
  }

  /**
   * Returns false only when a file existed and could not be deleted.
   */
  private boolean deleteIfExists(File path) {
    if (path.exists() && !path.delete()) {
      Log.e("JGDatabase", "Can't delete old resource file " + path.getAbsolutePath());
      return false;
    }
    return true;
  }

  /**
   * The path is embedded in a single-quoted SQL literal, and the schema name is used as given.
   */
  private boolean attach(File dbToAttach, String as) {
    return dbToAttach != null &&
      execSql("ATTACH DATABASE '" + dbToAttach.getAbsolutePath() + "' AS " + as);

  }

  public boolean exists() {
    return databaseFile.exists();
  }

  /**
   * Moves one resource's blob out of resources_ext into its file and marks the row external; it
   * opens and closes its own connection.
   */
  public void externalizeResource(long idResource) {
    if (open()) {
      String id = String.valueOf(idResource);
      CursorReader cursor = query("SELECT data FROM resources_ext WHERE id_resource = " + id);
      if (cursor.advance()) {
        writeResourceBytes(id, cursor.getBlob(0), new ResourceSpec("resources_ext", "data", "id_resource", null));
        // The cursor is closed before the update so no read stays open during the write.
        cursor.close();
        execSql("UPDATE resources_ext SET data = NULL, external = 1 WHERE id_resource = " + id);
      } else
        cursor.close();
      close();
    }
  }

  /**
   * Returns null when resources come from the asset tree, since there is no folder then; the same
   * holds for the two methods below.
   */
  public File resourceFileById(long idResource) {
    return resourceDir != null ? new File(resourceDir, String.valueOf(idResource)) : null;
  }

  public File resourceFileNamed(String name) {
    return resourceDir != null ? new File(resourceDir, name) : null;
  }

  public File resourceFileFor(String id, ResourceSpec spec) {
    return resourceDir != null ? new File(resourceDir, spec.resolvePath(id)) : null;
  }

  public File getParentDir() {
    return databaseFile.getParentFile();
  }

  public ParamMap readMetadata() {
    return readKeyValues("metadata");
  }

  /**
   * Loads every id/value pair of the table into a map. Returns null when the database cannot be
   * opened.
   */
  public ParamMap readKeyValues(String table) {
    ParamMap metadata = null;
    if (open()) {
      CursorReader cursor = query(String.format("SELECT id,value FROM [%s]", table));
      metadata = new ParamMap(cursor.getCount(), 1.0f);
      while (cursor.advance()) {
        metadata.put(cursor.getStringAt(0), cursor.getStringAt(1));
      }
      cursor.close();
      close();
    }
    return metadata;
  }

  public Object getLock() {
    return lock;
  }

  /**
   * Opens without write intent, so an asset-backed database is not created when its file is
   * missing.
   */
  public synchronized boolean open() {
    return openDb(false);
  }

  /**
   * Asset paths are lowercased after the prefix is added, while folder paths keep their case.
   * Returns null when the stream cannot be opened.
   */
  public InputStream openResourceStream(String id, ResourceSpec spec) {
    if (spec == null)
      return null;
    try {
      return resourcePrefix != null ? assets.open(resourcePrefix + spec.resolvePath(id).toLowerCase())
        : new FileInputStream(new File(resourceDir, spec.resolvePath(id)));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Deletes the current file and copies the asset back in. Returns false when there is no asset,
   * when the delete fails, or when external storage is required but not mounted.
   */
  public boolean restore() {
    if (assetPath != null) {
      if (databaseFile.exists() && !databaseFile.delete())
        return false;
      if (!useExternal || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        return restoreFromAssets();
      }
    }
    return false;
  }

  public boolean attachDatabase(JgDatabase db, String asName) {
    return attach(db.databaseFile, asName);
  }

  /**
   * The database is deleted even if the rename then fails.
   */
  public boolean replaceWith(File temp) {
    if (exists())
      deleteDatabase();
    return temp.renameTo(databaseFile);
  }

  /**
   * Ends a level without marking success. At the outermost level the SQLite transaction ends and
   * rolls back; at an inner level pendingRollback is set, so the later outer commit will not mark
   * success either.
   */
  public synchronized boolean endTransaction() {
    if (openCount > 0) {
      transactionDepth -= 1;
      if (transactionDepth == 0) {
        db.endTransaction();
        pendingRollback = false;
      } else
        pendingRollback = true;
      return true;
    }
    return false;
  }

  /**
   * Only the first level starts a real transaction; nested calls just raise the depth. Returns
   * false when the database is not open.
   */
  public synchronized boolean beginTransaction() {
    if (openCount > 0) {
      if (transactionDepth == 0)
        db.beginTransaction();
      transactionDepth += 1;
      return true;
    } else
      return false;
  }


  public void setMetadata(ParamMap metadata) {
    writeMetadataTable(metadata, "metadata");
  }

  /**
   * Updates each key's row, matching the id case-insensitively, and inserts a new row when none
   * was updated.
   */
  public void writeMetadataTable(ParamMap metadata, String name) {
    if (metadata.size() > 0 && open()) {
      String where = "lower(id) = ?";
      String[] args = new String[1];
      ContentValues values = new ContentValues(1);
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
        args[0] = entry.getKey();
        values.put("value", entry.getValue());
        if (updateRowsArgs(name, values, where, args) < 1) {
          values.put("id", args[0]);
          insertRow(name, values);
          // The values object is reused for every key, so the id must be removed again, or the
          // next update would also overwrite that row's id.
          values.remove("id");
        }
      }
      close();
    }
  }

  /**
   * Set when an inner level ended without commit; cleared once the outermost level finishes.
   */
  private boolean pendingRollback;

  /**
   * Only the call that brings openCount to zero closes the connection; extra calls on a closed
   * instance do nothing.
   */
  public synchronized void close() {
    if (openCount > 0) {
      openCount -= 1;
      if (openCount == 0) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * Only the outermost level marks success and ends the transaction. The end always runs, in the
   * finally block. Returns false when the database is not open or marking success throws.
   */
  public synchronized boolean commitTransaction() {
    if (openCount > 0) {
      boolean result = true;
      transactionDepth -= 1;
      if (transactionDepth == 0) {
        try {
          if (!pendingRollback)
            db.setTransactionSuccessful();
        } catch (Exception e) {
          result = false;
        } finally {
          // Runs even when marking success failed, so the transaction is never left open.
          db.endTransaction();
        }
        pendingRollback = false;
      }
      return result;
    }
    return false;
  }

  public void setMetadataValue(String name, String value) {
    upsertMetadata(name, value, "metadata");
  }

  /**
   * Requires an open connection. The key is stored lowercased, and the row is inserted when the
   * update finds none.
   */
  public void upsertMetadata(String name, String value, String table) {
    String where = "lower(id) = ?";
    name = name.toLowerCase();
    ContentValues cv = new ContentValues(1);
    cv.put("value", value);
    if (updateRowsArgs(table, cv, where, new String[]{name}) < 1) {
      cv.put("id", name);
      insertRow(table, cv);
    }
  }

  /**
   * Deletes each entry of the resource folder and then the folder, then the journal. Failures
   * there are only logged, so the result reflects only the database file.
   */
  public boolean deleteDatabase() {
    if (resourceDir != null && resourceDir.exists()) {
      for (String resFile : resourceDir.list()) {
        File file = new File(resourceDir, resFile);
        if (!file.delete())
          Log.w("JGDatabase", "Can't delete resource file " + resFile);
      }
      if (!resourceDir.delete())
        Log.w("JGDatabase", "Can't delete resource folder " + resourceDir.getAbsolutePath());
    }
    if (journalFile.exists() && !journalFile.delete())
      Log.w("JGDatabase", "Can't delete journal file " + journalFile.getName());
    return databaseFile.delete();
  }

  /**
   * Merges src into this database inside one transaction. It externalizes blobs of src's blob
   * tables, applies src's deletion lists, copies each table listed in src's import_data,
   * optionally rebuilds the package links, and merges resources and metadata. On any failure the
   * transaction is rolled back and affectedTables is cleared. Files already written to the
   * resource folder are not undone by the rollback.
   */
  public boolean importData(JgDatabase src,
                            boolean overrideExisting,
                            ArrayList<ResourceSpec> blobTables,
                            Set<Object> affectedTables,
                            boolean collectField,
                            boolean markPackages) {
    boolean noErrors = false;
    if (open()) {
      final String dst = "db1";
      if (attachDatabase(src, dst)) {
        noErrors = true;
        // A type column in import_data marks the newer format, and only then can tables be tracked
        // by type.
        boolean isCurrent = hasColumnInSchema("import_data", "type", dst);
        // Package links are rebuilt only when the caller asks and the incoming database has a
        // paquetes table.
        boolean manageIdx = isCurrent && markPackages && tableExistsInSchema("paquetes", dst);
        if (beginTransaction()) {
          // Works on the attached copy, so its blob columns are emptied into files before the
          // tables are copied.
          if (blobTables != null && resourceDir != null) {
            ArrayList<ResourceSpec> specs = prefixSpecs(blobTables, dst);
            clearLargeBlobs(specs);
          }

          // Table names are lowercased here, and the resources entry is excluded because resources
          // go through migrateResources.
          CursorReader cursor = query(String.format("SELECT lower([table]) as [tableName], [pk], [fields] %s " +
              "FROM db1.import_data WHERE tableName <> 'resources'",
            isCurrent ? ", [type]" : ""));
          if (cursor.getCount() > 0) {
            ArrayList<TableSpec> delTables = new ArrayList<>(cursor.getCount());
            ArrayList<TableSpec> tables = new ArrayList<>(cursor.getCount());
            SparseArray<TableSpec> idxTables = manageIdx ? new SparseArray<TableSpec>(cursor.getCount()) : null;
            while (cursor.advance()) {
              TableSpec tb = new TableSpec(cursor.getStringAt(0), cursor.getStringAt(1), cursor.getStringAt(2));
              boolean tracked;
              // Tables absent in src are not copied, but they can still be listed for deletion
              // below.
              if (tableExistsInSchema(tb.table, dst)) {
                tables.add(tb);
                tracked = isCurrent;
              } else
                tracked = false;
              if (tableExistsInSchema("del_" + tb.table, dst)) {
                tracked = isCurrent;
                delTables.add(tb);
              }
              // Tracking needs the type column (index 3), which exists only in the newer format.
              // With collectField the type number is recorded, otherwise the table name. A later
              // table with the same type replaces an earlier one in idxTables.
              if (tracked) {
                if (affectedTables != null)
                  affectedTables.add(collectField ? cursor.getIntAt(3) : tb.table);
                if (idxTables != null)
                  idxTables.put(cursor.getIntAt(3), tb);
              }
            }
            cursor.close();
            // Deletions run before copies, and each loop stops at its first failure.
            for (TableSpec table : delTables) {
              noErrors = clearDeletedRows(table, dst);
              if (!noErrors)
                break;
            }
            for (TableSpec table : tables) {
              if (!copyTable(table, dst)) {
                noErrors = false;
                break;
              }
            }
            final String table = "paquetes";
            // rebuild the package links of every imported item type
            if (idxTables != null) {
              // Only single-key tables are handled. Links of deleted items and of imported items
              // of that type are removed, then all incoming links of that type are inserted.
              for (int k = 0; k < idxTables.size(); k++) {
                TableSpec idxTable = idxTables.valueAt(k);
                if (idxTable.getFieldNames().length == 1 &&
                  tableExistsInSchema("del_" + idxTable.table, dst)) {
                  execSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.%s)",
                    idxTables.keyAt(k), quoteIdentifier(idxTable.pk), quoteIdentifier("del_" + idxTable.table)));
                }
                if (idxTable.getFieldNames().length == 1) {
                  execSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.%s)",
                    idxTables.keyAt(k), quoteIdentifier(idxTable.pk), quoteIdentifier(idxTable.table)));
                  execSql(String.format(Locale.ENGLISH, "INSERT INTO paquetes (id_item, id_paquete, activo, type) " +
                      "SELECT id_item, id_paquete, activo, type FROM db1.paquetes WHERE type = %d",
                    idxTables.keyAt(k)));
                }
              }
              // INSERT OR IGNORE keeps the existing paquetes_idx rows when an incoming row would
              // conflict with them.
              if (tableExists(table + "_idx") && tableExistsInSchema(table + "_idx", dst))
                execSql("INSERT OR IGNORE INTO " + table + "_idx(id_paquete, cod_paquete) SELECT id_paquete, cod_paquete FROM db1." + table + "_idx");
            }
          } else
            cursor.close();

          // When import_data has no rows, noErrors is still true and this branch runs.
          if (noErrors) {
            if (resourceDir != null) {
              // nDel_resources lists the resources to keep; the files and rows of every other
              // resource are removed before the incoming resources are merged.
              if (tableExistsInSchema("nDel_resources", dst)) {
                cursor = query("SELECT id_resource FROM resources_ext WHERE NOT EXISTS (SELECT 1 FROM db1.nDel_resources " +
                  "where db1.nDel_resources.id_resource = resources_ext.id_resource )");
                while (cursor.advance())
                  deleteResourceFile(cursor.getLongAt(0));
                cursor.close();
                // the rows go with their files, so a resource sent again replaces the old one
                execSql("DELETE FROM resources_ext WHERE NOT EXISTS (SELECT 1 FROM db1.nDel_resources " +
                  "WHERE db1.nDel_resources.id_resource = resources_ext.id_resource)");
              }

              // Inside the outer transaction, the begin and commit calls in migrateResources only
              // change the depth, so its steps commit or roll back with the whole import.
              if (tableExistsInSchema("resources", dst))
                migrateResources(dst + ".resources", false, overrideExisting, null);
            }
            // Incoming metadata rows replace local rows with the same id.
            copyTable(new TableSpec("metadata", "id", "id,value"), dst);
            commitTransaction();
          } else {
            if (affectedTables != null)
              affectedTables.clear();
            endTransaction();
          }
        }
        // Runs after the transaction has been committed or ended.
        detach(dst);
      }
      close();
    }
    return noErrors;
  }

  /**
   * Removes the import helper tables from the main schema when they are present.
   */
  public void dropTempTables() {
    if (open()) {
      execSql("DROP TABLE IF EXISTS nDel_resources");
      execSql("DROP TABLE IF EXISTS import_data");
      close();
    }
  }

  public boolean detach(String name) {
    return execSql("DETACH DATABASE " + name);
  }

  /**
   * Any exception is logged with the statement and reported as false, never rethrown.
   */
  public boolean execSql(String query) {
    try {
      db.execSQL(query);
      return true;
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execCommand w/o args: %s \n Error:%s", query, e.getMessage()));
      return false;
    }
  }

  /**
   * Looks only in the main schema, matching the name case-insensitively.
   */
  public boolean tableExists(String tableName) {
    Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE lower(tbl_name) = ?", new String[]{tableName.toLowerCase()});
    boolean exists = false;
    if (cursor != null) {
      exists = cursor.getCount() > 0;
      cursor.close();
    }
    return exists;
  }

  public boolean execSqlArgs(String query, Object[] values) {
    try {
      db.execSQL(query, values);
      return true;
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execCommand: %s \n Error:%s", query, e.getMessage()));
      return false;
    }
  }

  public int deleteRows(String table, String whereClause, String[] whereArgs) {
    return db.delete(table, whereClause, whereArgs);
  }

  public long insertRow(String table, ContentValues values) {
    return db.insert(table, null, values);
  }

  public long replaceRow(String table, ContentValues values) {
    return db.replace(table, null, values);
  }

  /**
   * On an error the query is logged and the reader wraps a null cursor rather than throwing.
   */
  public CursorReader query(String select) {
    try {
      return new CursorReader(db.rawQuery(select, null), this);
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execSelect %s \n Error:%s", select, e.getMessage()));
      return new CursorReader(null, this);
    }
  }

  public CursorReader queryArgs(String select, String[] args) {
    try {
      return new CursorReader(db.rawQuery(select, args), this);
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execSelect with args: %s \n Error:%s", select, e.getMessage()));
      return new CursorReader(null, this);
    }
  }

  /**
   * Returns 0 when the update throws, the same as when no row matched.
   */
  public int updateRows(String table, ContentValues values, String whereClause) {
    int count = 0;
    try {
      count = db.update(table, values, whereClause, null);
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", table, whereClause, e.getMessage()));
    }
    return count;
  }

  /**
   * Same as updateRows, but the where clause has bound arguments.
   */
  public int updateRowsArgs(String table, ContentValues values, String whereClause, String[] whereArgs) {
    int count = 0;
    try {
      count = db.update(table, values, whereClause, whereArgs);
    } catch (Exception e) {
      Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", table, whereClause, e.getMessage()));
    }
    return count;
  }
}
