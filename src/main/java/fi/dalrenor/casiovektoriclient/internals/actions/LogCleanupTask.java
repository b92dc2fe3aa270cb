/*
 * Trims the stored log entries in one Realm transaction and then reports success. Depending on the
 * task argument, it either keeps fewer than 400 of the newest rows or deletes every row. When no
 * task matches the id, it trims old rows by default, and the callback may be null, so it can also
 * run without a queued task.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class LogCleanupTask extends BaseHandler {

    public LogCleanupTask(Context context, SyncState syncState) {
        super(context, syncState);
    }

    @Override
    public void handle(String id, SyncListener.ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        final boolean cleanOld;

        if(task != null) {
            Log.d(this, "handle() %s", task.toString());

            String taskArg = task.getArgsArray()[0];
            // Any argument other than exactly "CLEAN_OLD" deletes the whole log.
            cleanOld = "CLEAN_OLD".equals(taskArg);
        } else {
            Log.d(this, "handle() No task, just clean old logs");

            cleanOld = true;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Rows are sorted newest first, so the last index is always the oldest entry.
                // Example: with 405 rows, six deletions leave 399.
                RealmResults<LogEntry> result = realm.where(LogEntry.class).findAllSorted("timestamp", Sort.DESCENDING);
                long removeCount = 0L;

                if (cleanOld) {
                    while (result.size() >= 400) {
                        result.deleteFromRealm(result.size() - 1);
                        removeCount++;
                    }
                } else {
                    removeCount = result.size();
                    result.deleteAllFromRealm();
                }

                // Removing zero rows or a single row writes no log message.
                if (removeCount > 1L) {
                    LogEntry.sendFormatted(context, LogEntry.LogLevel.DEBUG, "Removed %1$d rows from log", removeCount);
                }
            }
        });

        realm.close();
        // The callback is optional, so a cleanup run without a task can pass null.
        if(callback != null) {
            callback.onResult(true);
        }
    }
}
