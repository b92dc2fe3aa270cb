/*
 * Wraps a ContentResolver in a lazily created singleton and runs inserts, updates, deletes and
 * queries for Table subclasses, with the URI coming from Table.getUri. typedQuery turns rows into
 * objects by calling each class's (VERSION, Cursor) constructor through reflection. Tables that
 * Table.isArchived marks as archived are read by opening, read-only, each SQLite file that
 * System.findDatabase returns; all other tables go through the resolver. parseCursor takes the
 * version from the static instance, so init must run before any typed query. findLatestBizDate
 * scans the same files for a Z report's highest BIZDATE.
 */
package fi.dalrenor.casio.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version.VERSION;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All database operations should be performed via this class.
 */
public class DataAccess {

	private final ContentResolver mContentResolver;
	public final VERSION version;
	/**
	 * Read by parseCursor to supply the version handed to every row constructor.
	 */
	public static DataAccess instance;

	private DataAccess(final Context context, final VERSION version) {
		this.mContentResolver = context.getContentResolver();
		this.version = version;
	}

	/**
	 * Only the first call builds the instance; later calls return that same object whatever
	 * context and version they pass.
	 */
	public static DataAccess init(final Context context, final VERSION version) {
		if (instance == null) {
			instance = new DataAccess(context, version);
		}
		return instance;
	}

	public void insert( final Table table ) {
		mContentResolver.insert(Table.getUri(table), table.getContentValues());
	}

	public void delete( final Table table ) {
		mContentResolver.delete(Table.getUri(table), table.getSelection(), table.buildSelectionArgs());
	}

	public void delete( final Class<? extends Table> tableClass, final String selection, final String[] selectionArgs) {
		mContentResolver.delete(Table.getUri(tableClass), selection, selectionArgs);
	}

	/**
	 * If there is no corresponding entry for the table, it will be created.
	 */
	public int update( final Table table )  {
		// Matches rows with the table's own selection and arguments. When nothing matches, the
		// same values are inserted and 1 is returned, so a fresh row reports 1 rather than 0.
		int rows = mContentResolver.update(Table.getUri(table), table.getContentValues(), table.getSelection(), table.buildSelectionArgs());
		if (rows == 0) {
			mContentResolver.insert(Table.getUri(table), table.getContentValues());
			return 1;
		} else {
			return rows;
		}
	}

	public Cursor query (final Class<? extends Table> tableClass,
			final String[] projection, final String selection, final String[] selectionArgs) throws CasioException  {
		return query(tableClass, projection, selection, selectionArgs, null);
	}

	public Cursor query ( final Class<? extends Table> tableClass, final String[] selectionArgs) throws CasioException {
		// Uses the selection Table.getSelection builds for the class, so selectionArgs must fill
		// its placeholders in that order.
		return query(tableClass, null, Table.getSelection(tableClass), selectionArgs, null);
	}

	public Cursor query ( final Class<? extends Table> tableClass, final String selection, final String[] selectionArgs) throws CasioException {
		return query(tableClass, null, selection, selectionArgs, null);
	}

	public Cursor query ( final Class<? extends Table> tableClass,
			final String selection, final String[] selectionArgs, final String sortOrder) throws CasioException {
		return query(tableClass, null, selection, selectionArgs, sortOrder);
	}

	public Cursor query ( final Class<? extends Table> tableClass,
			final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) throws CasioException {
		// Provider SQLite failures are rewrapped so callers only handle CasioException.
		try {
			return mContentResolver.query(Table.getUri(tableClass), projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			throw new CasioException(e);
		}
	}

	public <T> List<T> typedQuery ( final Class<? extends Table> tableClass) throws CasioException {
		return typedQuery(tableClass, null, null, null, null);
	}

	public <T> List<T> typedQuery ( final Class<? extends Table> tableClass, final String[] selectionArgs) throws CasioException {
		return typedQuery(tableClass, null, Table.getSelection(tableClass), selectionArgs, null);
	}

	public <T> List<T> typedQuery ( final Class<? extends Table> tableClass, final String selection, final String[] selectionArgs) throws CasioException {
		return typedQuery(tableClass, null, selection, selectionArgs, null);
	}

	public <T> List<T> typedQuery ( final Class<? extends Table> clazz,
			final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) throws CasioException {
		// groupBy and having are passed as null; they only take effect on the archived path
		// anyway.
		return typedQuery(clazz, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public <T> List<T> typedQuery(final Class<? extends Table> clazz,
			final String[] projection, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String sortOrder) throws CasioException {
		List<T> result = new ArrayList<T>();

		Constructor<T> constructor = null;

		// A class without TableInfo fails with an unchecked IllegalStateException, not a
		// CasioException.
		TableInfo tableInfo = clazz.getAnnotation(TableInfo.class);
		if (tableInfo == null) {
			throw new IllegalStateException("Table info not defined");
		}

		try {
			// Looked up before any database is touched, so a class lacking a (VERSION, Cursor)
			// constructor fails early; setAccessible allows a private constructor to be used.
			constructor = (Constructor<T>) clazz.getDeclaredConstructor(VERSION.class, Cursor.class);
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new CasioException(e);
		}

		Log.d(this, "typedQuery() : %1$s (%2$s) %3$s %4$s %5$s %6$s",
				clazz.getSimpleName(), tableInfo.tablename(), Arrays.toString(projection), selection, Arrays.toString(selectionArgs), sortOrder);

		try {
			if (Table.isArchived(tableInfo)) {
				SQLiteDatabase db = null;
				try {
					// For SUMMARY this is the single SUMMARY.db when found. For ARCHIVE it is
					// every SALES_nnnnnn.DB file under the first root that holds any of them.
					List<String> allPaths = fi.dalrenor.casio.System.findDatabase(tableInfo);
					for (String path : allPaths) {
						Log.d(this, "Querying from %1$s", path);
						// A file that cannot be opened or queried is skipped, and rows from the
						// other files still accumulate into result.
						try {
							db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
							if (db != null) {
								Cursor cursor = db.query(tableInfo.tablename(), projection, selection, selectionArgs, groupBy, having, sortOrder);
								Log.d(this, "typedQuery() found %1$d rows", cursor.getCount());
								// parseCursor reads the cursor to the end and closes it before the
								// finally block closes db.
								parseCursor(clazz, cursor, constructor, result);
							}
						} catch (SQLiteException e) {
							// Database cannot be opened or queried, skip it
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
				} catch (SQLiteException e) {
					throw new CasioException(e);
				}
			} else {
				// The resolver call takes no groupBy or having, so those arguments are ignored
				// here.
				Cursor cursor = mContentResolver.query(Table.getUri(clazz), projection, selection, selectionArgs, sortOrder);
				if (cursor == null) {
					// A null cursor is only logged; parseCursor treats it as no rows, giving an
					// empty list.
					Log.d(this, "typedQuery() from %1$s found nada", Table.getUri(clazz));
				} else {
					Log.d(this, "typedQuery() from %1$s found %2$d rows", Table.getUri(clazz), cursor.getCount());
				}
				parseCursor(clazz, cursor, constructor, result);
			}
		} catch (SQLiteException e) {
			throw new CasioException(e);
		}

		return result;
	}

	/**
	 * Finds the latest bizDate for a Z report with a given {@code zCounter} and {@code terminalNumber} from precreated Casio databases.
	 * @param zCounter
	 * @param terminalNumber
	 * @param tableClasses the tables to check.
	 * @return latest {@code bizDate}, {@code NULL} otherwise.
	 * @throws CasioException
	 */
	public String findLatestBizDate(final String zCounter, final String terminalNumber, final Class<? extends Table>[] tableClasses) throws CasioException {
		String bizDate = null;
		SQLiteDatabase db = null;

		for (Class<? extends Table> clazz : tableClasses) {
			TableInfo tableInfo = clazz.getAnnotation(TableInfo.class);

			if (tableInfo == null) {
				throw new IllegalStateException("Table info not defined");
			}

			try {
				// Same constructor check as typedQuery, applied to each class before its files are
				// scanned.
				Constructor<?> constructor = clazz.getDeclaredConstructor(VERSION.class, Cursor.class);
				constructor.setAccessible(true);
			} catch (NoSuchMethodException e) {
				throw new CasioException(e);
			}

			String projection[] = { "BIZDATE"};
			String selection = "TERMINALNUMBER=? AND ZCOUNTER=?";
			String selectionArgs[] = { terminalNumber, zCounter };

			List<String> allPaths = fi.dalrenor.casio.System.findDatabase(tableInfo);
			if (allPaths == null) {
				// findDatabase gives null when database() is neither SUMMARY nor ARCHIVE.
				throw new CasioException(CasioException.ErrorMessages.ZREPORT_BIZDATE_ERROR);
			}

			for (String path : allPaths) {
				Log.d(this, "Querying from %1$s", path);
				try {
					db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
					if (db != null) {
						// Grouping by BIZDATE returns each matching date once per file.
						Cursor cursor = db.query(tableInfo.tablename(), projection, selection, selectionArgs, "BIZDATE", null, null);

						if (cursor == null) {
							continue;
						}

						int column = cursor.getColumnIndex("BIZDATE");

						while (cursor.moveToNext()) {
							String currentBizDate = cursor.getString(column);
							// Keeps the lexicographically largest value across all classes and
							// files; for equal-width digit strings this is also the numerically
							// largest.
							if (bizDate == null || bizDate.compareTo(currentBizDate) < 0) {
								bizDate = currentBizDate;
							}
						}
						cursor.close();
					}
				} catch (SQLiteException e) {
					// Database cannot be opened or queried, skip it
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		}

		// Stays null when no file of any class had a matching row.
		return bizDate;
	}

	/**
	 * Builds one object per row in cursor order and appends it to result. The cursor is closed in
	 * finally even when a constructor throws.
	 */
	private <T> void parseCursor(final Class<? extends Table> clazz, final Cursor cursor, final Constructor<T> constructor, final List<T> result) throws CasioException {
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				// Uses the static instance's version, not this object's, which is the same object
				// once init has run.
				result.add(constructor.newInstance(DataAccess.instance.version, cursor));
			}
		} catch (IllegalAccessException e) {
			throw new CasioException(e);
		} catch (InstantiationException e) {
			throw new CasioException(e);
		} catch (InvocationTargetException e) {
			throw new CasioException(e);
		} finally {
			cursor.close();
		}
	}

	// TODO validation, escape & quoting
	public static String buildSelection(final String... params) {
		// Joins the columns as "A=? AND B=?" for ("A", "B"). Names are appended unchanged. No
		// arguments yields null, which the queries treat as no WHERE clause.
		StringBuilder sb = new StringBuilder();

		if (params.length == 0) {
			return null;
		}

		for (String param : params) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(param);
			sb.append("=?");
		}

		return sb.toString();
	}
}
