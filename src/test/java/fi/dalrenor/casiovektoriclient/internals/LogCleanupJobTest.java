/*
 * Fills the log with 450 entries stamped 1000 to 1449 by broadcasting LogEntry intents. The log
 * cleanup task then runs twice: a trim that keeps only the newest of them, and a full clear that
 * leaves none. Counts are read from the default Realm and compared with the removal count the task
 * logs.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.content.Intent;

import io.realm.Realm;

import org.junit.Test;

import static org.junit.Assert.*;

public class LogCleanupJobTest extends LoggedInQueue {

    /** How many of the old entries, stamped 1000 to 1449, are left. */
    private long oldEntries(long from, long to) {
        Realm realm = Realm.getDefaultInstance();
        long count = 0;
        // Every row is scanned and filtered by timestamp, so only stamps inside the range count.
        for (LogEntry entry : realm.where(LogEntry.class).findAll()) {
            if (entry.getTimestamp() >= from && entry.getTimestamp() <= to) {
                count++;
            }
        }
        realm.close();
        return count;
    }

    @Test
    public void oldEntriesAreTrimmedAndAllCanBeCleared() throws Exception {
        for (int i = 0; i < 450; i++) {
            Intent entry = LogEntry.createIntent(LogEntry.LogLevel.INFO, "entry " + i);
            entry.putExtra("timestamp", 1000L + i);
            run.application.sendBroadcast(entry);
        }
        // One step lets the broadcasts be received and stored before counting.
        run.host.step();
        assertEquals(450, oldEntries(1000, 1449));

        run.add(TaskFactory.createCleanLogTask(false));
        run.runUntil("the log trimmed", run.noTask(Task.TaskType.CLEAN_LOG));
        long left = oldEntries(1000, 1449);
        // The trim leaves between 300 and 400 of the 450.
        assertTrue(String.valueOf(left), left > 300 && left < 400);
        // the newest stay
        assertEquals(left, oldEntries(1450 - left, 1449));
        // With 350 left, the kept stamps are 1100 to 1449, and the logged removal must be at least
        // 100.
        assertTrue(removed() >= 450 - left);

        run.add(TaskFactory.createCleanLogTask(true));
        run.runUntil("the log cleared", run.noTask(Task.TaskType.CLEAN_LOG));
        assertEquals(0, oldEntries(1000, 1449));
        // After the clear, the logged count must cover every entry that was still left.
        assertTrue(removed() >= left);
    }

    /** The count in the newest "Removed n rows from log" line. */
    private long removed() {
        for (String message : run.log()) {
            if (message.startsWith("Removed ") && message.endsWith(" rows from log")) {
                return Long.parseLong(message.split(" ")[1]);
            }
        }
        // Returns -1 when no such line exists, which fails both assertions that use it, since each
        // needs a positive count.
        return -1;
    }
}
