/*
 * Records events in a log table of database 3, creating the table on construction if needed. If
 * the database cannot be opened or the table cannot be created, database stays null and every
 * public method does nothing. Events are stamped with the current time in seconds and inserted on
 * a background executor. exportLogs and deleteEntries work synchronously under the same lock as
 * the inserts, so each operation opens and closes the database without overlapping another.
 */
package app.graphics;

import app.bitmap.NamedExecutor;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.Locale;

public class LogStore
{
    private final JgDatabase database;
    private NamedExecutor writer;

    public LogStore(DatabaseManager databaseManager)
    {
        // Inserts are handed to this executor, so logEvent* calls return without waiting for the
        // database.
        writer = new NamedExecutor("logManager");

        // The database is opened only to check or create the table and is closed again. Each later
        // operation opens and closes it on its own.
        JgDatabase db = databaseManager.getDatabase(3);

        boolean valid = db.open();

        if (valid)
        {
            if (!db.tableExists("log"))
            {
                valid = db.execSql("CREATE TABLE log (" +
                        "id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , " +
                        "type INTEGER NOT NULL , " +
                        "data TEXT, " +
                        "date REAL, " +
                        "error TEXT)");
            }

            db.close();
        }

        this.database = valid ? db : null;
    }

    /**
     * Synchronizing on the shared database object keeps an insert's open/insert/close from
     * interleaving with an export or delete that is running on the caller's thread.
     */
    private void insertAsync(final ContentValues values)
    {
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                JgDatabase db;

                synchronized (database)
                {
                    db = database;
                    if (db.open())
                    {
                        db.insertRow("log", values);
                        db.close();
                    }
                }
            }
        });
    }

    public void logEvent(int type)
    {
        if (database!=null)
        {
            ContentValues values = new ContentValues(2);
            values.put("type", type);
            double t = new Date().getTime();
            // Milliseconds are turned into seconds with a fraction. For example, 1500 ms is stored
            // as 1.5 in the REAL column.
            values.put("date", t*0.001);

            insertAsync(values);
        }
    }

    public void logEventWithData(int type, String data)
    {
        if (database!=null)
        {
            ContentValues values = new ContentValues(3);
            values.put("type", type);
            double t = new Date().getTime();
            values.put("date", t*0.001);
            // Null data is stored as an empty string. exportLogs treats empty and null alike and
            // leaves out the d attribute.
            values.put("data", data!=null?data:"");

            insertAsync(values);
        }
    }

    public void logEventWithError(int type, String data, String error)
    {
        if (database!=null)
        {
            ContentValues values = new ContentValues(4);
            values.put("type", type);
            double t = new Date().getTime();
            values.put("date", t*0.001);
            values.put("data", data!=null?data:"");
            values.put("error", error!=null?error:"");

            insertAsync(values);
        }
    }

    /**
     * Deletes every row with an id up to and including the given one. Passing the id returned by
     * exportLogs removes exactly the exported rows, because rows added later get higher
     * autoincrement ids.
     */
    public void deleteEntries(long startIdIncluded)
    {
        if (database!=null)
        {
            synchronized (database)
            {
                if (database.open())
                {
                    database.execSqlArgs("DELETE FROM log WHERE id <= ?", new Long[] {startIdIncluded});
                    database.close();
                }
            }
        }
    }

    /**
     * Returns the highest exported id together with the XML-escaped text, or (-1, null) when the
     * table is empty or cannot be opened. Like the other methods, it also checks the database
     * for null.
     */
    public Pair<Long, String> exportLogs()
    {
        StringBuilder logData = null;
        long lastId = -1;

        if (database == null)
        {
            return new Pair<>(lastId, null);
        }

        synchronized (database)
        {
            if (database.open())
            {
                // Ordering by id makes lastId, the last id read, the highest id exported.
                CursorReader table = database.query("SELECT id, type, data, date, error FROM log ORDER BY id");

                if (table.hasRows())
                {
                    // The markup itself is entity-escaped, so the result is escaped text, not raw
                    // XML.
                    logData = new StringBuilder("&lt;data&gt;");

                    while (table.advance())
                    {
                        lastId = table.getLongAt(0);
                        // A row with id 5, type 2 and date 1.5 gives "&lt;log id=&quot;5&quot;
                        // t=&quot;2&quot; tm=&quot;1.500000&quot; ". Locale.ENGLISH keeps the
                        // decimal point a dot.
                        logData.append(String.format(Locale.ENGLISH, "&lt;log id=&quot;%d&quot; t=&quot;%d&quot; tm=&quot;%f&quot; ", lastId, table.getIntAt(1), table.getDoubleAt(3)));

                        if (!table.isNullOrEmptyAt(2))
                        {
                            // Data and error are escaped for the attribute, then once more as the
                            // whole text is, so a quote in the stored text stays inside the value.
                            logData.append(String.format("d=&quot;%s&quot; ", TextUtils.htmlEncode(TextUtils.htmlEncode(table.getStringAt(2)))));
                        }
                        if (!table.isNullOrEmptyAt(4))
                        {
                            logData.append(String.format("e=&quot;%s&quot; ", TextUtils.htmlEncode(TextUtils.htmlEncode(table.getStringAt(4)))));
                        }

                        logData.append("/&gt;");
                    }

                    logData.append("&lt;/data&gt;");
                }

                // The cursor is closed before the database, under the same lock, on both the empty
                // and the filled path.
                table.close();
                database.close();
            }
        }

        return new Pair<>(lastId, logData != null ? logData.toString() : null);
    }

}
