/*
 * Runs a journal check for a queued task and, when the check service broadcasts its result, adds
 * its error count, queues one follow-up journal task per returned business date and completes or
 * fails the task. handle() takes the task's arguments from Realm (one business date, or start and
 * end timestamps) plus the saved terminal number, last uploaded journal and POS creation time. A
 * timestamp pair starts a date-range check; otherwise a business-date check starts if a local
 * journal exists. Both starts pause the queue until handleJournalBroadcast() runs; with no journal
 * the task fails and is removed at once.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.LogEntry.LogLevel;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.casiovektoriclient.services.JournalCheckService;

import io.realm.Realm;

import java.util.List;

/**
 * Handles journal file check task.
 */
public class JournalCheckHandler extends BaseHandler {

    public JournalCheckHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(String id, ResultCallback callback) {
        // Log task execution
        Realm realm = Realm.getDefaultInstance();
        // The task must exist; its arguments are copied into local strings before realm.close()
        // because managed objects can't be read afterwards.
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());
        // Fetch saved journal parameter values
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String latestJournal = fi.dalrenor.casio.System.findLatestJournal();
        String latestUploadedJournal =
                sp.getString(context.getString(R.string.pref_latestuploadedjournal), null);
        String terminalNo = sp.getString(context.getString(R.string.pref_terminalnumber), null);
        // Falls back to the fixed value shown, in the same 14-digit form StatusHandler saves,
        // until a status response has stored a creation time.
        String clientCreatedAt = sp.getString(context.getString(R.string.pref_pos_createdat), "19700101000000");
        String bizDate = null;
        String startTimestamp = null;
        String endTimestamp = null;
        // Zero, three or more arguments, or a null array, leave all three values null, so the
        // business-date branch below runs with a null date.
        if (task.getArgsArray() != null && task.getArgsArray().length == 1) {
            // One given business date
            bizDate = task.getArgsArray()[0];
        } else if (task.getArgsArray() != null && task.getArgsArray().length == 2) {
            // Both start and end timestamps given, use these specified values
            startTimestamp = task.getArgsArray()[0];
            endTimestamp = task.getArgsArray()[1];
        }
        realm.close();
        Log.d(this, "Latest journal: %1$s, latest uploaded: %2$s",
                latestJournal, latestUploadedJournal);
        // Process resulting journal
        if (startTimestamp != null && endTimestamp != null) {
            // Start actual task and wait for broadcast
            listener.setPaused(true);
            // This branch doesn't need a local journal: it runs even when findLatestJournal()
            // returned null.
            JournalCheckService.startForDateRange(context,
                    terminalNo,
                    latestUploadedJournal, clientCreatedAt,
                    startTimestamp, endTimestamp);
            callback.onResult(true);
        } else if (latestJournal != null) {
            // Start actual task and wait for broadcast
            listener.setPaused(true);
            JournalCheckService.startForBizDate(context,
                    terminalNo,
                    latestUploadedJournal, clientCreatedAt, bizDate);
            callback.onResult(true);
        } else {
            LogEntry.send(context, LogLevel.ERROR,
                    "No journal found.");
            // The queue isn't paused on this path, so no broadcast is awaited and the task is
            // removed here.
            callback.onResult(false, new Exception("No journal found."));
            // This is not passed as error but message
            listener.removeTask(id);
        }
    }

    public void handleJournalBroadcast(Intent intent, String id) {
        boolean success = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", false);
        String message = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE");
        List<String> bizDates =
                intent.getStringArrayListExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_BIZDATES");
        // An absent count adds 0.
        int errorCount = intent.getIntExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_ERROR_COUNT", 0);
        // Increase failed tasks count if some of the pending journals failed
        listener.addErrorCount(errorCount);
        if (message != null) {
            LogEntry.send(context, LogLevel.INFO, message);
        }
        if (success) {
            // Post child tasks
            for (String bizDate : bizDates) {
                // Each returned business date becomes a new journal task, added through its add
                // broadcast rather than written here.
                Task t = TaskFactory.createJournalTask(bizDate);
                context.sendBroadcast(t.createAddIntent());
            }
            // This broadcast means completion
            listener.removeTask(id);
        } else {
            // Null when the exception extra is absent.
            Throwable error =
                    (Throwable) intent.getSerializableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION");
            listener.reportError(id, error);
        }
        // The queue is always unpaused here, pairing with the pause in handle().
        listener.setPaused(false);
    }

}
