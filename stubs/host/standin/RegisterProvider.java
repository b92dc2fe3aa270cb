package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the CASIO register's database framework: the content provider of
 * content://jp.co.casio.caios.framework.database/DATABASE/TABLE, served from real SQLite files in
 * Register.databaseDirectory(). SUMMARY is SUMMARY.db and ARCHIVE is SALES_000001.DB, the files
 * that fi.dalrenor.casio.System reads directly; every other database is DATABASE.db. A table takes
 * the columns that are written to it; a table never written to reads as empty.
 */
public class RegisterProvider extends ContentProvider {

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    static String fileName(String database) {
        switch (database) {
            case "SUMMARY": return "SUMMARY.db";
            case "ARCHIVE": return "SALES_000001.DB";
            default: return database + ".db";
        }
    }

    private synchronized SQLiteDatabase open(Uri uri) {
        String database = uri.getPathSegments().get(0);
        SQLiteDatabase db = databases.get(database);
        if (db == null || !db.isOpen()) {
            File directory = Register.databaseDirectory();
            directory.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(new File(directory, fileName(database)), null);
            databases.put(database, db);
        }
        return db;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2) {
            throw new IllegalArgumentException("Expected DATABASE/TABLE: " + uri);
        }
        return segments.get(1);
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + DatabaseUtils.sqlEscapeString(table) + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /** Creates the table, or adds the columns it lacks, typed after the values written. */
    private static synchronized void fit(SQLiteDatabase db, String table, ContentValues values) {
        Set<String> existing = columns(db, table);
        StringBuilder create = new StringBuilder();
        for (String column : values.keySet()) {
            if (existing.contains(column)) {
                continue;
            }
            String definition = "\"" + column + "\" " + type(values.get(column));
            if (existing.isEmpty()) {
                create.append(create.length() == 0 ? "" : ", ").append(definition);
            } else {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN " + definition);
            }
        }
        if (existing.isEmpty() && create.length() > 0) {
            db.execSQL("CREATE TABLE \"" + table + "\" (" + create + ")");
        }
    }

    private static String type(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return "INTEGER";
        } else if (value instanceof Float || value instanceof Double) {
            return "REAL";
        } else if (value instanceof byte[]) {
            return "BLOB";
        } else if (value instanceof String) {
            return "TEXT";
        }
        return "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = open(uri);
        String table = table(uri);
        if (columns(db, table).isEmpty()) {
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
        // A table exists only once something has been inserted into it, and it has only the
        // columns of the rows written so far, so a query that names or filters on a column never
        // written fails in SQLite rather than matching a fixed schema.
        return db.query("\"" + table + "\"", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = open(uri);
        String table = table(uri);
        fit(db, table, values);
        long row = db.insertOrThrow("\"" + table + "\"", null, values);
        return ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = open(uri);
        String table = table(uri);
        if (columns(db, table).isEmpty()) {
            return 0;
        }
        fit(db, table, values);
        return db.update("\"" + table + "\"", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = open(uri);
        String table = table(uri);
        if (columns(db, table).isEmpty()) {
            return 0;
        }
        return db.delete("\"" + table + "\"", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
