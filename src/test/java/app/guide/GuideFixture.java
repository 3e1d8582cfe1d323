package app.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.bitmap.ParamMap;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A downloaded guide for the tests: the content server stand-in's sample guide (stubs/data/guide_ID.sql)
 * built into a file, then imported and recorded in guias as ServerManager does after a download.
 */
public final class GuideFixture {

    private GuideFixture() {
    }

    /** Builds the guide's SQLite file from its sample SQL text. */
    public static File build(Context context, int id) throws IOException {
        // The sample SQL is read from the working directory, so the tests must run from the
        // project root.
        String sql = new String(Files.readAllBytes(new File("stubs/data/guide_" + id + ".sql").toPath()), StandardCharsets.UTF_8);
        File file = new File(context.getCacheDir(), "guide_" + id + ".download");
        // Clear a file left by an earlier run so openOrCreateDatabase starts empty and the CREATE
        // statements run against no old tables.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A statement ends at a semicolon that closes its line; a semicolon inside a line stays in
        // the statement.
        for (String statement : sql.split(";\\s*\\n")) {
            // Chunks holding only -- comment lines or whitespace, such as the one after the last
            // semicolon, are not run.
            if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        db.close();
        return file;
    }

    /** Imports guide {@code id} into the databases and records it in guias with its map view settings; returns the imported database. */
    public static JgDatabase install(Context context, DatabaseManager databases, int id) throws IOException {
        String base = id + ".db";
        // Same sub path the tests pass to acquire, so they open this very file.
        File target = new File(context.getExternalFilesDir(null), databases.buildSubPath(7, base));
        target.getParentFile().mkdirs();
        JgDatabase imported = JgDatabase.openImported(build(context, id), target, true, null);
        ParamMap meta = imported.readMetadata();
        JgDatabase db = databases.getDatabase(0);
        db.open();
        ContentValues row = new ContentValues();
        row.put("id_guia", id);
        row.put("base", base);
        // Defaults when the metadata lacks a key: map -1, area empty, dataVersion 0.
        row.put("map", meta.getInt("map", -1));
        row.put("area", meta.getString("area", ""));
        row.put("dataVersion", meta.getInt("dataVersion", 0));
        row.put("removable", 1);
        // Only keys the metadata holds are written, each as a string.
        for (String key : new String[]{"tipo", "zMin", "zMax", "xOrig", "yOrig", "zOrig", "defaultPerfil", "showPerfil"}) {
            if (meta.hasValue(key)) {
                row.put(key, meta.getString(key));
            }
        }
        db.replaceRow("guias", row);
        db.close();
        return imported;
    }
}
