/*
 * Represents a queued unit of work that is persisted by Realm and passed around as a Parcelable
 * inside intents. Its type is kept twice: as the transient enum field and as the stored realmType
 * name, which getType prefers. Arguments live as one semicolon-joined string that getArgsArray
 * splits again on each call. An argument containing ';' or an empty or null argument therefore
 * does not come back at its original index. TaskFactory builds tasks through the package-private
 * varargs constructor, and createAddIntent or createDeleteIntent wraps one for delivery.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Task extends RealmObject implements Parcelable {
    public enum TaskType {
        RECEIPT,
        ZREPORT,
        JOURNAL,
        JOURNAL_CHECK,
        SYNC,
        DELETE,
        FIND_UNSENT,
        UPLOAD_BACKUP,
        DOWNLOAD_BACKUP,
        ACCOUNT_STATUS,
        CLEAN_LOG,
        ERROR_CHECK,
    }

    /**
     * Read only as the fallback in getType when realmType is null.
     */
    private TaskType type;
    private String[] argsArray;

    private String realmType;
    private String realmAttributes;
    private long timestamp;
    private String id;
    /**
     * The counter behind getAttempts, setAttempts and incrementAttempts.
     */
    private int errorCount;
    private boolean sent;
    private boolean acknowledged;

    /**
     * Leaves type, arguments, time and id unset, so id stays null until setId is called.
     */
    public Task() {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        realmSet$errorCount(0);
        realmSet$acknowledged(false);
    }

    /**
     * Reads in exactly the order writeToParcel writes: type name, time, sent byte, attempts,
     * argument array, id. Changing one side alone shifts every later field. acknowledged is not
     * carried and comes back false, and a missing or empty id is replaced with a fresh UUID.
     */
    Task(Parcel in) {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        realmSet$errorCount(0);
        realmSet$acknowledged(false);

        type = TaskType.valueOf(in.readString());
        realmSet$realmType(type.name());
        realmSet$timestamp(in.readLong());
        realmSet$sent((in.readByte() == 1));
        realmSet$errorCount(in.readInt());
        argsArray = in.createStringArray();
        // Rebuilds the stored joined form, since only the split array crosses the parcel.
        realmSet$realmAttributes(StringUtils.join(argsArray, ';'));
        realmSet$id(in.readString());

        if (realmGet$id() == null || realmGet$id().length() < 1) {
            realmSet$id(UUID.randomUUID().toString());
        }
    }

    /**
     * Example: Task(ZREPORT, "12", null, null) stores "12;;", and getArgsArray later returns just
     * ["12"].
     */
    Task(TaskType type, String... args) {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        realmSet$errorCount(0);
        realmSet$acknowledged(false);
        this.type = type;
        realmSet$realmType(type.name());
        realmSet$timestamp(System.currentTimeMillis());
        argsArray = args;
        realmSet$realmAttributes(StringUtils.join(args, ';'));
        realmSet$id(UUID.randomUUID().toString());
    }

    public TaskType getType() {
        // valueOf throws IllegalArgumentException if the stored name, for instance one set through
        // setTypeName, matches no constant.
        return (realmGet$realmType() != null ? TaskType.valueOf(realmGet$realmType()) : type);
    }

    public String getTypeName() {
        return realmGet$realmType();
    }

    public void setTypeName(String typeName) {
        this.realmSet$realmType(typeName);
    }

    public long getTime() {
        return realmGet$timestamp();
    }

    public void setTime(long time) {
        this.realmSet$timestamp(time);
    }

    public int getAttempts() {
        return realmGet$errorCount();
    }

    public void setAttempts(int attempts) {
        this.realmSet$errorCount(attempts);
    }

    public void incrementAttempts() {
        realmSet$errorCount(realmGet$errorCount()+1);
    }

    public String getArgs() {
        return realmGet$realmAttributes();
    }

    public void setArgs(String args) {
        realmSet$realmAttributes(args);
    }

    public String[] getArgsArray() {
        // Returns null when the stored string is null. Adjacent separators collapse, so empty
        // pieces are dropped and later indices shift.
        return StringUtils.split(realmGet$realmAttributes(), ';');
    }

    public void setSent(boolean sent) {
        realmSet$sent(sent);
    }

    public boolean isSent() {
        return realmGet$sent();
    }

    public boolean isAcknowledged() {
        return realmGet$acknowledged();
    }

    public void setAcknowledged(boolean acknowledged) {
        this.realmSet$acknowledged(acknowledged);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    /**
     * Returns a random UUID string without touching any instance.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        // Builds a short label by picking argument indices according to the type and the argument
        // count.
        String[] args = getArgsArray();
        if (args == null || args.length == 0) return "NO ATTRIBUTES";

        switch (getType()) {
            // Four arguments is the layout from createReceiptTask, where index 1 holds the
            // consecutive number. The five-argument extended layout adds bizDate second, which
            // moves it to index 2.
            case RECEIPT:       return (args.length == 4 ? String.format("%1$s", args[1]) : String.format("%1$s", args[2]));
            case ZREPORT:       return String.format("%1$s", args[0]);
            case JOURNAL:       return String.format("%1$s", args[0]);
            // One argument shows as a single value and two as a range; three or more show as
            // "latest".
            case JOURNAL_CHECK: switch (args.length) {
                case 1: return String.format("%1$s", args[0]);
                case 2: return String.format("%1$s - %2$s", args[0], args[1]);
                default:
                    return "latest";
            }
            case SYNC:          return String.format("%1$s", args[0]);
            case DELETE:        return String.format("%1$s", Arrays.toString(args));
            // The first argument selects the layout written by TaskFactory. For example, DATERANGE
            // with a first and last value renders as "first - last".
            case FIND_UNSENT:
                switch (args[0]) {
                    case "ZREPORT":    return String.format("Z %1$s", args[1]);
                    case "ZREPORT_BD": return String.format("Z %1$s @ %2$s", args[1], args[2]);
                    case "DATERANGE":  return String.format("%1$s - %2$s", args[1], args[2]);
                    default:           return String.format("UNEXPECTED: %1$s", args[0]);
                }
            case ACCOUNT_STATUS: return "Check account status";
            case DOWNLOAD_BACKUP: return String.format("%1$s", args[0]);
            case UPLOAD_BACKUP: return "Upload latest backup";
            case CLEAN_LOG: return "Remove old log entries";
            case ERROR_CHECK: return "Error check task";
            default:            return "Unknown type";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getType().name());
        dest.writeLong(getTime());
        dest.writeByte((byte)((isSent() ? 1 : 0)));
        dest.writeInt(getAttempts());
        dest.writeStringArray(getArgsArray());
        dest.writeString(realmGet$id());
    }

    /**
     * Parcelable creator that delegates to the Parcel constructor and to plain array allocation.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        public Task readTask(Parcel in) {
            return new Task(in);
        }

        public Task[] newTaskArray(int len) {
            return new Task[len];
        }


        @Override
        public Task createFromParcel(Parcel source) {
            return readTask(source);
        }

        @Override
        public Task[] newArray(int size) {
            return newTaskArray(size);
        }
    };

    /**
     * Attaches this task as a Parcelable extra under the EXTRA_TASK key. The action string is the
     * only difference from createDeleteIntent.
     */
    public Intent createAddIntent() {
        Intent i = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ADD_TASK");
        i.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK", this);
        return i;
    }

    public Intent createDeleteIntent() {
        Intent i = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.DELETE_TASK");
        i.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK", this);
        return i;
    }

    // -----[ Realm implementation ]----------------------------------------------------------------

    public void realmSet$errorCount(int attempts) {
        this.errorCount = attempts;
    }

    public void realmSet$timestamp(long time) {
        this.timestamp = time;
    }

    public void realmSet$sent(boolean sent) {
        this.sent = sent;
    }

    public void realmSet$id(String taskId) {
        this.id = taskId;
    }

    public void realmSet$acknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void realmSet$realmType(String typeName) {
        this.realmType = typeName;
    }

    public void realmSet$realmAttributes(String args) {
        this.realmAttributes = args;
    }

    public String realmGet$id() {
        return this.id;
    }

    public long realmGet$timestamp() {
        return this.timestamp;
    }

    public boolean realmGet$sent() {
        return this.sent;
    }

    public int realmGet$errorCount() {
        return this.errorCount;
    }

    public String realmGet$realmType() {
        return this.realmType;
    }

    public String realmGet$realmAttributes() {
        return this.realmAttributes;
    }

    public boolean realmGet$acknowledged() {
        return this.acknowledged;
    }
}
