package fi.dalrenor.casiovektoriclient.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * When a table was last synchronised without errors.
 */
public class SyncToken extends RealmObject {

    @PrimaryKey
    private String tableName;
    /** Local time as yyyyMMddHHmmss, the register's own timestamp form. */
    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestampFromMillis(long millis) {
        timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }
}
