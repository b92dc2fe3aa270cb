package fi.dalrenor.casiovektoriclient.internals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Arrays;
import java.util.UUID;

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

    private TaskType type;
    private String[] argsArray;

    private String realmType;
    private String realmAttributes;
    private long timestamp;
    private String id;
    private int errorCount;
    private boolean sent;
    private boolean acknowledged;

    public Task() {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        b(0);
        d(false);
    }

    Task(Parcel in) {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        b(0);
        d(false);

        type = TaskType.valueOf(in.readString());
        e(type.name());
        b(in.readLong());
        c((in.readByte() == 1));
        b(in.readInt());
        argsArray = in.createStringArray();
        f(org.apache.commons.lang3.StringUtils.join(argsArray, ';'));
        d(in.readString());

        if (n() == null || n().length() < 1) {
            d(UUID.randomUUID().toString());
        }
    }

    Task(TaskType type, String... args) {
        if (this instanceof RealmObjectProxy) ((RealmObjectProxy)this).realm$injectObjectContext();
        b(0);
        d(false);
        this.type = type;
        e(type.name());
        b(System.currentTimeMillis());
        argsArray = args;
        f(org.apache.commons.lang3.StringUtils.join(args, ';'));
        d(UUID.randomUUID().toString());
    }

    public TaskType getType() {
        return (r() != null ? TaskType.valueOf(r()) : type);
    }

    public String getTypeName() {
        return r();
    }

    public void setTypeName(String typeName) {
        this.e(typeName);
    }

    public long getTime() {
        return o();
    }

    public void setTime(long time) {
        this.b(time);
    }

    public int getAttempts() {
        return q();
    }

    public void setAttempts(int attempts) {
        this.b(attempts);
    }

    public void incrementAttempts() {
        b(q()+1);
    }

    public String getArgs() {
        return s();
    }

    public void setArgs(String args) {
        f(args);
    }

    public String[] getArgsArray() {
        return org.apache.commons.lang3.StringUtils.split(s(), ';');
    }

    public void setSent(boolean sent) {
        c(sent);
    }

    public boolean isSent() {
        return p();
    }

    public boolean isAcknowledged() {
        return t();
    }

    public void setAcknowledged(boolean acknowledged) {
        this.d(acknowledged);
    }

    public String getId() {
        return n();
    }

    public void setId(String id) {
        d(id);
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        String[] args = getArgsArray();
        if (args == null || args.length == 0) return "NO ATTRIBUTES";

        switch (getType()) {
            case RECEIPT:       return (args.length == 4 ? String.format("%1$s", args[1]) : String.format("%1$s", args[2]));
            case ZREPORT:       return String.format("%1$s", args[0]);
            case JOURNAL:       return String.format("%1$s", args[0]);
            case JOURNAL_CHECK: switch (args.length) {
                case 1: return String.format("%1$s", args[0]);
                case 2: return String.format("%1$s - %2$s", args[0], args[1]);
                default:
                    return "latest";
            }
            case SYNC:          return String.format("%1$s", args[0]);
            case DELETE:        return String.format("%1$s", Arrays.toString(args));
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
        dest.writeString(n());
    }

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

    public void b(int attempts) {
        this.errorCount = attempts;
    }

    public void b(long time) {
        this.timestamp = time;
    }

    public void c(boolean sent) {
        this.sent = sent;
    }

    public void d(String taskId) {
        this.id = taskId;
    }

    public void d(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void e(String typeName) {
        this.realmType = typeName;
    }

    public void f(String args) {
        this.realmAttributes = args;
    }

    public String n() {
        return this.id;
    }

    public long o() {
        return this.timestamp;
    }

    public boolean p() {
        return this.sent;
    }

    public int q() {
        return this.errorCount;
    }

    public String r() {
        return this.realmType;
    }

    public String s() {
        return this.realmAttributes;
    }

    public boolean t() {
        return this.acknowledged;
    }
}
