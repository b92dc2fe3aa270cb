/*
 * Builds log broadcasts and turns received ones back into persisted Realm records. The static
 * helpers pack a level ordinal, the current time and a message into an intent with the LOG action,
 * then broadcast it. LogReceiver rebuilds a LogEntry from such an intent through the Intent
 * constructor. The level is stored only as its enum ordinal, so reordering LogLevel changes how
 * stored rows read back.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.content.Context;
import android.content.Intent;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Locale;
import java.util.UUID;

public class LogEntry extends RealmObject {
    public enum LogLevel {
        INFO, WARNING, DEBUG, ERROR
    }

    private String id;
    private long timestamp;
    private int type;
    private String message;

    /**
     * The intent never carries an id extra, so an entry built from it on receipt gets a fresh
     * UUID.
     */
    public static Intent createIntent(LogLevel type, String message) {
        Intent intent = new Intent();
        intent.setAction("fi.dalrenor.casiovektoriclient.LOG");
        intent.putExtra("type",       type.ordinal());
        intent.putExtra("timestamp",  System.currentTimeMillis());
        intent.putExtra("message",    message);
        return intent;
    }

    public static void send(Context context, LogLevel type, String message) {
        context.sendBroadcast(createIntent(type, message));
    }

    /**
     * Formats with Locale.US so numbers render the same whatever the device locale. A format that
     * does not fit the parameters throws before anything is broadcast.
     */
    public static void sendFormatted(Context context, LogLevel type, String format, Object... parameters) {
        context.sendBroadcast(createIntent(type, String.format(Locale.US, format, parameters)));
    }

    public LogEntry() {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        setId(UUID.randomUUID().toString());
    }

    public LogEntry(Intent intent) {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        if (intent.hasExtra("id")) {
            setId(intent.getStringExtra("id"));
        } else {
            setId(UUID.randomUUID().toString());
        }

        // Missing extras fall back: timestamp to 0 and type to the ordinal of INFO, while the
        // message may come back null.
        realmSet$timestamp(intent.getLongExtra("timestamp", 0));
        realmSet$type(intent.getIntExtra("type", LogLevel.INFO.ordinal()));
        realmSet$message(intent.getStringExtra("message"));
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public int getType() {
        return realmGet$type();
    }

    public String getMessage() {
        return realmGet$message();
    }

    // -----[ Realm implementation ]----------------------------------------------------------------

    public void realmSet$type(int type) {
        this.type = type;
    }

    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$message(String message) {
        this.message = message;
    }

    public String realmGet$id() {
        return this.id;
    }

    public long realmGet$timestamp() {
        return this.timestamp;
    }

    public int realmGet$type() {
        return this.type;
    }

    public String realmGet$message() {
        return this.message;
    }
}
