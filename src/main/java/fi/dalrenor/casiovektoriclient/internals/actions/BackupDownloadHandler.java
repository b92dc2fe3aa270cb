/*
 * Starts a POS backup download for a queued task and finishes that task when the download service
 * broadcasts its result. handle() loads the Task from Realm, pauses the shared SyncState queue,
 * starts BackupDownloadService with the task's first argument and reports true at once.
 * handleBackupBroadcast() comes later for the same id: it logs the service's message and file
 * name, then removes the task or reports its error, and in both cases unpauses the queue.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.Intent;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.LogEntry.LogLevel;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.services.BackupDownloadService;

import io.realm.Realm;

/**
 * Handles POS backup download task.
 */
public class BackupDownloadHandler extends BaseHandler {

    public BackupDownloadHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(String id, ResultCallback callback) {
        // Log task execution
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());
        // Start the actual task and wait for broadcast
        listener.setPaused(true);
        // The argument is read before realm.close(), since a managed Realm object can't be used
        // once its instance is closed; the task needs at least one argument.
        BackupDownloadService.startBackupDownload(context, task.getArgsArray()[0]);
        realm.close();
        // True only means the download was started; the task stays queued until the broadcast
        // arrives.
        callback.onResult(true);
    }

    public void handleBackupBroadcast(Intent intent, String id) {
        // A broadcast without the success extra counts as a failure.
        boolean success = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", false);
        String filename = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_FILENAME");
        String message = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE");
        if (message != null) {
            LogEntry.send(context, LogLevel.INFO, message);
        }
        if (success) {
            if (filename != null) {
                LogEntry.sendFormatted(context, LogLevel.INFO,
                        "Latest backup, %1$s", filename);
            }
            // This broadcast means completion
            listener.removeTask(id);
        } else {
            // If the exception extra is absent this is null, and reportError receives null.
            Throwable error =
                    (Throwable) intent.getSerializableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION");
            listener.reportError(id, error);
        }
        listener.setPaused(false);
    }

}
