/*
 * Starts a check for unsent receipts from a queued task and handles the check's result broadcast.
 * handle pauses the listener and starts the check chosen by the first argument: DATERANGE and
 * ZREPORT_BD take two more arguments, and ZREPORT takes one. onCheckBroadcast logs any status
 * message and adds the error count. On success it removes the task and unpauses the listener;
 * otherwise it reports the error.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.Intent;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.services.UnsentReceiptCheckService;

import io.realm.Realm;

public class UnsentReceiptCheckTask extends BaseHandler {
    public UnsentReceiptCheckTask(Context context, SyncState syncState) {
        super(context, syncState);
    }

    @Override
    public void handle(String id, final SyncListener.ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        final Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());

        // The listener is paused before the method is checked, so it stays paused when the
        // unknown-method branch below returns.
        listener.setPaused(true);
        String[] args = task.getArgsArray();
        String checkMethod = args[0];

        realm.close();

        if ("DATERANGE".equals(checkMethod)) {
            UnsentReceiptCheckService.startForDateRange(context, args[1], args[2]);
        } else if ("ZREPORT".equals(checkMethod)) {
            UnsentReceiptCheckService.startForZCounter(context, args[1]);
        } else if ("ZREPORT_BD".equals(checkMethod)) {
            UnsentReceiptCheckService.startForZCounterAndBizDate(context, args[1], args[2]);
        } else {
            // An unrecognised method fails the task without starting any service.
            callback.onResult(false, new Exception(String.format("Unknown type passed, %1$s", checkMethod)));
            return;
        }

        // Success here only means the check service was started; its result arrives through
        // onCheckBroadcast.
        callback.onResult(true);
    }

    public void onCheckBroadcast(Intent intent, String id) {
        boolean success = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", false);
        String statusMessage = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE");

        int errorCount = intent.getIntExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_ERROR_COUNT", 0);
        listener.addErrorCount(errorCount);

        if (statusMessage != null)
            LogEntry.send(context, LogEntry.LogLevel.INFO, statusMessage);

        // Only a successful check unpauses the listener. A failure reports the error and leaves
        // the listener paused.
        if (success) {
            listener.removeTask(id);
            listener.setPaused(false);
        } else {
            listener.reportError(id, (Throwable) intent.getSerializableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION"));
        }
    }
}
