/*
 * Uploads the newest local backup file for a queued task unless it was already uploaded, and
 * completes the task when the upload-complete broadcast arrives. handle() pauses the queue, then
 * compares the latest backup's name with the one saved after the last upload: a match sends the
 * completion broadcast itself, otherwise UploadService is started. handleUploadBroadcast() saves
 * the uploaded file name on success, removes the task or reports its error, and unpauses the
 * queue. When no backup exists, handle() removes the task and reports false.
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
import fi.dalrenor.casiovektoriclient.services.UploadService;

import io.realm.Realm;

/**
 * Handles backup file upload task.
 */
public class UploadHandler extends BaseHandler {

    public UploadHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(String id, ResultCallback callback) {
        // Log task execution
        Realm realm = Realm.getDefaultInstance();
        // The task is only logged, so Realm is closed straight away.
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());
        realm.close();
        // Start the actual task and wait for broadcast
        listener.setPaused(true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String latestBackup = fi.dalrenor.casio.System.findLatestBackup();
        String latestUploaded = sp.getString(context.getString(R.string.pref_latestuploadedbackup), null);
        Log.d(this, "Latest backup: %1$s", latestBackup);
        if (latestBackup != null) {
            // Same file name as the last recorded upload: skip the upload and send the completion
            // broadcast directly.
            if (latestUploaded != null && latestUploaded.equals(latestBackup)) {
                // Already uploaded
                Intent uploadIntent = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UPLOAD_COMPLETE");
                uploadIntent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", true);
                context.sendBroadcast(uploadIntent);
            } else {
                // Start a service to upload the file
                UploadService.startUpload(context, UploadService.UploadType.BACKUP, latestBackup);
            }
            // True means the upload was started or skipped; the task is completed by the
            // broadcast.
            callback.onResult(true);
        } else {
            // No backup!
            LogEntry.send(context, LogLevel.ERROR,
                    "No backup found");
            // This is not passed as error but message
            listener.removeTask(id);
            callback.onResult(false, new Exception("No backup found"));
        }
    }

    /**
     * A null filename on success means the skip path of handle(). Only a real upload records a name.
     */
    public void handleUploadBroadcast(Intent intent, String id) {
        // A missing success extra counts as failure, and a missing exception extra gives
        // reportError null.
        boolean success = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", false);
        String fileName = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_FILENAME");
        if (success) {
            if (fileName != null) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Recording the name makes the next handle() skip this same backup.
                e.putString(context.getString(R.string.pref_latestuploadedbackup), fileName);
                e.apply();
                LogEntry.send(context, LogLevel.INFO,
                        "Upload completed");
            } else {
                LogEntry.send(context, LogLevel.INFO,
                        "Already uploaded");
            }
            // This broadcast means completion
            listener.removeTask(id);
        } else {
            Throwable error = (Throwable) intent.getSerializableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION");
            listener.reportError(id, error);
        }
        // Unpauses on both branches, pairing with the pause in handle().
        listener.setPaused(false);
    }

}
