/*
 * Wraps an Android Cursor so that reads return defaults instead of failing when a column is
 * missing or holds SQL NULL. Getters that take a column name resolve it through a case-insensitive
 * name-to-index map, which is built on the first lookup. The "At" getters take a position and
 * check it against the column count read at construction. Callers step through rows with advance
 * until it returns false, then call close. Dates are stored as numeric seconds and converted to
 * Date milliseconds.
 */
package app.database;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

public class CursorReader {
	/**
	 * Null is accepted. In that case columnCount is 0, and advance, getCount and hasRows all
	 * report no rows. close also sets it back to null.
	 */
	private Cursor cursor;
	private JgDatabase database;
	private int columnCount;
	/**
	 * Stays null until the first name lookup. After that it is keyed by the lower-cased column
	 * name.
	 */
	private HashMap<String, Integer> columnIndexes;

	public static final Date MIN_DATE = new Date(0l);
	public static final Date MAX_DATE = new Date(253370764800000l);

	public CursorReader(Cursor cursor, JgDatabase database) {
		this.database = database;
		this.cursor = cursor;
		// Read once here. Every index-based getter bounds-checks against this value rather than
		// asking the cursor again.
		this.columnCount = cursor!=null ? cursor.getColumnCount() : 0;
		this.columnIndexes = null;
	}

	private void buildColumnIndex() {
		// Capacity equals the column count with load factor 1.0, so the map holds every column
		// without resizing.
		columnIndexes = new HashMap<>(columnCount, 1.0f);
		for (int i=0; i < columnCount; i++) {
			// Lower-casing makes lookups case-insensitive. If two columns differ only in case, the
			// later index overwrites the earlier one.
			columnIndexes.put(cursor.getColumnName(i).toLowerCase(), i);
		}
	}

	public boolean isNullOrEmptyAt(int column) {
		// An out-of-range index counts as empty. Bounds are checked before the cursor is touched,
		// and isNull is checked before getString, so a NULL value never reaches length().
		return column >= columnCount || column <= -1 || cursor.isNull(column) || cursor.getString(column).length() == 0;
	}

	public boolean advance() {
		// The first call moves from before the first row to row 0, so a loop of the form while
		// (advance()) visits each row once.
		return cursor != null && cursor.moveToNext();
	}

	public void close() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			// Clearing the field makes a second close a no-op, and afterwards advance, getCount
			// and hasRows report nothing.
			cursor = null;
		}
	}

	public boolean hasColumn(String column) {
		return getColumnIndex(column) != -1;
	}

	public byte[] getBlob(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getBlob(column) : null;
	}

	public boolean getBoolean(String column) {
		int idx = getColumnIndex(column);
		// Any non-zero integer reads as true. A missing column or NULL gives false.
		return idx >= 0 && !cursor.isNull(idx) && cursor.getInt(idx) != 0;
	}

	public boolean getBoolean(String column, boolean defValue) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return defValue;
		}
		// defValue survives only when the column is NULL. For example, a stored 0 returns false
		// even if defValue is true.
		if (!cursor.isNull(idx)) {
			defValue = cursor.getInt(idx) != 0;
		}
		return defValue;
	}

	public boolean getBooleanAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) && cursor.getInt(column) != 0;
	}

	public int getCount() {
		return cursor!=null ? cursor.getCount() : 0;
	}

	public Date getDate(String column) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return null;
		}
		// The column holds seconds, possibly fractional. For example, 1.5 becomes new Date(1500).
		// The long cast drops any sub-millisecond part.
		return !cursor.isNull(idx) ? new Date((long) (cursor.getDouble(idx) * 1000.0)) : null;
	}

	public Date getDateAt(int column, Date defValue) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? new Date((long) (cursor.getDouble(column) * 1000.0)) : defValue;
	}

	public double getDouble(String column) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return 0.0;
		}
		return !cursor.isNull(idx) ? cursor.getDouble(idx) : 0.0;
	}

	public double getDouble(String column, double defValue) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return defValue;
		}
		return !cursor.isNull(idx) ? cursor.getDouble(idx) : defValue;
	}

	public double getDoubleAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getDouble(column) : 0.0;
	}

	/**
	 * The first call builds the map, so later lookups cost one hash lookup. Returns -1 for an
	 * unknown name. column must be non-null because it is lower-cased.
	 */
	public int getColumnIndex(String column) {
		if (columnIndexes == null) {
			buildColumnIndex();
		}
		Integer index = columnIndexes.get(column.toLowerCase());
		if (index != null) {
			return index;
		} else {
			return -1;
		}
	}

	public float getFloat(String column) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return 0.0f;
		}
		return !cursor.isNull(idx) ? cursor.getFloat(idx) : 0.0f;
	}

	public float getFloat(String column, float defValue) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return defValue;
		}
		return !cursor.isNull(idx) ? cursor.getFloat(idx) : defValue;
	}

	public float getFloatAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getFloat(column) : 0.0f;
	}

	public int getInt(String column) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return 0;
		}
		return !cursor.isNull(idx) ? cursor.getInt(idx) : 0;
	}

	public int getInt(String column, int defValue) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return defValue;
		}
		return !cursor.isNull(idx) ? cursor.getInt(idx) : defValue;
	}

	public int getIntAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getInt(column) : 0;
	}

	public long getLong(String column) {
		int idx = getColumnIndex(column);
		if (idx < 0) {
			return 0l;
		}
		return !cursor.isNull(idx) ? cursor.getLong(idx) : 0l;
	}

	public long getLongAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getLong(column) : 0l;
	}

	public JgDatabase getDatabase() {
		return database;
	}

	public String getString(String column) {
		int idx = getColumnIndex(column);
		// A missing column, a NULL value and an empty string all end up as "".
		if (idx < 0 || cursor.isNull(idx)) {
			return "";
		}
		String value = cursor.getString(idx);
		return value.length() != 0 ? value : "";
	}

	public String getString(String column, String defValue) {
		int idx = getColumnIndex(column);
		if (idx < 0 || cursor.isNull(idx)) {
			return defValue;
		}
		String value = cursor.getString(idx);
		return value.length() != 0 ? value : "";
	}

	public String getStringAt(int column) {
		return column < columnCount && column > -1 && !cursor.isNull(column) ? cursor.getString(column) : "";
	}

	public boolean hasRows() {
		// Only checks the row count and does not move the cursor, so a following advance still
		// starts at the first row.
		return cursor!=null && cursor.getCount() > 0;
	}
}
