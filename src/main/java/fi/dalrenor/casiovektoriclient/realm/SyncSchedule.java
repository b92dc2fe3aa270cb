package fi.dalrenor.casiovektoriclient.realm;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Calendar;

/**
 * A time of day at which the items are synchronised.
 */
public class SyncSchedule extends RealmObject {

    private int hour;
    private int minute;

    public SyncSchedule() {
    }

    public SyncSchedule(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * The first scheduled time after the current minute, wrapping to the first one of the next
     * day; null when nothing is scheduled.
     */
    public static SyncSchedule findNext() {
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        SyncSchedule next = null;
        SyncSchedule first = null;
        Realm realm = Realm.getDefaultInstance();
        for (SyncSchedule schedule : realm.where(SyncSchedule.class).findAll()) {
            int minutes = schedule.hour * 60 + schedule.minute;
            if (first == null || minutes < first.hour * 60 + first.minute) {
                first = schedule;
            }
            if (minutes > nowMinutes && (next == null || minutes < next.hour * 60 + next.minute)) {
                next = schedule;
            }
        }
        SyncSchedule found = next != null ? next : first;
        // A copy, as the objects of a closed Realm can no longer be read
        SyncSchedule result = found == null ? null : new SyncSchedule(found.hour, found.minute);
        realm.close();
        return result;
    }

    /**
     * Wall-clock milliseconds of the next scheduled time, or -1 when nothing is scheduled.
     */
    public static long nextTriggerMillis() {
        SyncSchedule next = findNext();
        if (next == null) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        Calendar trigger = (Calendar) now.clone();
        trigger.set(Calendar.HOUR_OF_DAY, next.hour);
        trigger.set(Calendar.MINUTE, next.minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        if (!trigger.after(now)) {
            trigger.add(Calendar.DAY_OF_YEAR, 1);
        }
        return trigger.getTimeInMillis();
    }
}
