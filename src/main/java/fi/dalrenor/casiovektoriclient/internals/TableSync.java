/*
 * Holds the synchronization bookkeeping for one Table subclass. This covers its TableInfo
 * annotation, a reflective constructor taking Version.VERSION used for parsing JSON, and the
 * last-sync timestamp read from a SyncToken in Realm. It also holds working lists and counters
 * that callers read and write directly through public fields. Construction throws
 * IllegalStateException when the annotation or that constructor is missing. reset leaves both
 * lists empty and non-null, while clear only empties existing ones. markSynced writes the current
 * time to the token, so a TableSync built later for the same table reads it. It does not update
 * this instance's lastSync.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casiovektoriclient.realm.SyncToken;

import io.realm.Realm;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class TableSync {
    public List<String> serverItems = null;
    public List<String> localChanges = null;

    public final TableInfo tableModel;
    public final Class<? extends Table> tableClass;

    public Constructor parserConstructor = null;
    public String lastSync = null;

    public int downloadCount = 0;
    public int uploadCount = 0;
    public int deleteCount = 0;

    public TableSync(Class<? extends Table> tableClass) {
        this.tableClass = tableClass;
        this.tableModel = tableClass.getAnnotation(TableInfo.class);
        if (this.tableModel == null) {
            throw new IllegalStateException("Table info not defined");
        }

        // Must run after tableModel is assigned, because the token lookup keys on tablename().
        lastSync = loadLastSync();
        try {
            parserConstructor = tableClass.getDeclaredConstructor(Version.VERSION.class);
            // Lets the constructor be invoked even when it is not public.
            parserConstructor.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException(String.format("Missing constructor for parsing JSON, %1$s", tableClass.getCanonicalName()));
        }
    }

    @Override
    public String toString() {
        return String.format(
                "%1$s: %2$s in %3$s - Last sync: %4$s",
                tableClass.getSimpleName(), tableModel.tablename(), tableModel.database(),
                lastSync
        );
    }

    /**
     * Reuses existing lists where present, so both end up non-null and empty.
     */
    public void reset() {
        if (serverItems != null) {
            serverItems.clear();
        } else {
            serverItems = new ArrayList<>();
        }

        if (localChanges != null) {
            localChanges.clear();
        } else {
            localChanges = new ArrayList<>();
        }
    }

    /**
     * Unlike reset, leaves null lists null.
     */
    public void clear() {
        if (serverItems != null) {
            serverItems.clear();
        }

        if (localChanges != null) {
            localChanges.clear();
        }
    }

    /**
     * The token's timestamp is copied into a local before realm.close(), since Realm-managed
     * objects cannot be read once their Realm is closed.
     */
    private String loadLastSync() {
        Realm realm = Realm.getDefaultInstance();
        SyncToken token = realm.where(SyncToken.class)
                .equalTo("tableName", tableModel.tablename())
                .findFirst();

        String timestamp;
        if (token == null) {
            Log.d(this, "Null sync token for %1$s", tableModel.tablename());
            // No token stored yet, start from the epoch
            timestamp = "19700101000000";
        } else {
            timestamp = token.getTimestamp();
        }

        realm.close();
        return timestamp;
    }

    public void markSynced() {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                SyncToken token = realm.where(SyncToken.class)
                        .equalTo("tableName", tableModel.tablename())
                        .findFirst();
                if (token == null) {
                    // When no token exists yet, creates one with the table name as its primary key
                    // value.
                    token = realm.createObject(SyncToken.class, tableModel.tablename());
                }
                token.setTimestampFromMillis(System.currentTimeMillis());
            }
        });
        realm.close();
    }
}
