package fi.dalrenor.casiovektoriclient.realm;

import io.realm.RealmObject;

/**
 * A task of the older task table; TaskManagerImpl turns these into Tasks when it starts.
 */
public class StoredTask extends RealmObject {

    private String name;
    private long timestamp;
    private boolean failed;
    private int errorCount;
    private String realmType;

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getRealmType() {
        return realmType;
    }
}
