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
    public List<String> addedRows = null;
    public List<String> changedRows = null;

    public final TableInfo tableInfo;
    public final Class<? extends Table> tableClass;

    public Constructor parserConstructor = null;
    public String lastSync = null;

    public int pendingCount = 0;
    public int updateCount = 0;
    public int deleteCount = 0;

    public TableSync(Class<? extends Table> tableClass) {
        this.tableClass = tableClass;
        this.tableInfo = tableClass.getAnnotation(TableInfo.class);
        if (this.tableInfo == null) {
            throw new IllegalStateException("Table info not defined");
        }

        lastSync = loadLastSync();
        try {
            parserConstructor = tableClass.getDeclaredConstructor(Version.VERSION.class);
            parserConstructor.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException(String.format("Missing constructor for parsing JSON, %1$s", tableClass.getCanonicalName()));
        }
    }

    @Override
    public String toString() {
        return String.format(
                "%1$s: %2$s in %3$s - Last sync: %4$s",
                tableClass.getSimpleName(), tableInfo.tablename(), tableInfo.database(),
                lastSync
        );
    }

    public void reset() {
        if (addedRows != null) {
            addedRows.clear();
        } else {
            addedRows = new ArrayList<>();
        }

        if (changedRows != null) {
            changedRows.clear();
        } else {
            changedRows = new ArrayList<>();
        }
    }

    public void clear() {
        if (addedRows != null) {
            addedRows.clear();
        }

        if (changedRows != null) {
            changedRows.clear();
        }
    }

    private String loadLastSync() {
        Realm realm = Realm.getDefaultInstance();
        SyncToken token = realm.b(SyncToken.class)
                .a("tableName", tableInfo.tablename())
                .c();

        String timestamp;
        if (token == null) {
            Log.d(this, "Null sync token for %1$s", tableInfo.tablename());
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
        realm.a(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                SyncToken token = realm.b(SyncToken.class)
                        .a("tableName", tableInfo.tablename())
                        .c();
                if (token == null) {
                    token = realm.a(SyncToken.class, tableInfo.tablename());
                }
                token.setTimestampFromMillis(System.currentTimeMillis());
            }
        });
        realm.close();
    }
}
