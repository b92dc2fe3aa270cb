/*
 * Fetches the newest cloud backup inside an IntentService. The start intent's type selects the POS
 * backup or the shop's backup, and the API is asked for the name of the latest available one. A
 * download into the backup directory starts only if no local backup with that name exists. Each
 * callback outcome ends in one ACTION_DOWNLOAD_COMPLETE broadcast. That broadcast carries a
 * success flag and the file path, plus an optional message and an optional exception.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.vektoriapi.RequestException;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.io.File;

import org.apache.commons.io.FileExistsException;

public class BackupDownloadService extends IntentService {

    /**
     * Defaults to true and is reassigned from the type extra on every handled intent.
     * backupListCallback reads it later, so the download uses the same type as the lookup.
     */
    private boolean posBackup = true;

    public BackupDownloadService() {
        super("UploadService");
    }

    private final VektoriRequester.VektoriAPICallback<String> backupListCallback = new VektoriRequester.VektoriAPICallback<String>() {
        @Override
        public void success(String value) {
            handleBackupFound(value);
        }

        public void handleBackupFound(String value) {
            // A backup whose name already exists locally counts as success. The broadcast carries
            // the name and a FileExistsException whose message becomes EXTRA_MESSAGE, and nothing
            // is downloaded.
            if (fi.dalrenor.casio.System.backupExists(value)) {
                broadcastResult(true,value, new FileExistsException("Backup already exists."));
            } else {
                LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO, "New backup found, downloading. Filename %1$s", value);
                VektoriAPI.request.downloadBackup(posBackup, fi.dalrenor.casio.System.findBackupDirectory(), downloadCallback);
            }
        }

        @Override
        public void failure(Exception e) {
            // A 404 is reported as success with a null path. broadcastResult turns that pair into
            // the "Backup not available in cloud" message.
            if (e instanceof RequestException && ((RequestException) e).getResponseCode() == 404) {
                //if 404, not available on vektori
                broadcastResult(true, null);
                return;
            }
            broadcastResult(false, null, e);
        }
    };

    private final VektoriRequester.VektoriAPICallback<File> downloadCallback = new VektoriRequester.VektoriAPICallback<File>() {
        @Override
        public void success(File value) {
            handleDownloaded(value);
        }

        public void handleDownloaded(File value) {
            broadcastResult(true, value.getAbsolutePath());
        }

        @Override
        public void failure(Exception e) {
            // Same 404 handling as the lookup, so a backup that disappears between listing and
            // download still ends as success with a null path.
            if (e instanceof RequestException && ((RequestException) e).getResponseCode() == 404) {
                //if 404, not available on vektori
                broadcastResult(true, null);
                return;
            }
            broadcastResult(false, null, e);
        }
    };

    /**
     * Only the exact string "POS_BACKUP" selects the POS backup; any other non-null type selects
     * the shop's backup.
     */
    public static void startBackupDownload(Context context, String type) {
        Intent intent = new Intent(context, BackupDownloadService.class);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.TYPE", type);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String type = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.TYPE");
            posBackup = type.equals("POS_BACKUP");

            LogEntry.send(this,
                    LogEntry.LogLevel.INFO,
                    posBackup ? "Checking latest local cloud backup" : "Checking latest shop's cloud backup");

            VektoriAPI.request.latestAvailableBackup(posBackup, backupListCallback);
        } else {
            broadcastResult(false, null, new Exception("No parameters passed to DownloadService"));
        }
    }

    private void broadcastResult(boolean success, String path) {
        broadcastResult(success, path, null);
    }

    /**
     * Message precedence: success with a null path writes the not-available text first. A
     * FileExistsException on success then overwrites it with the exception's message. Example: the
     * already-exists case passes the backup name as path, so only the second rule applies. The
     * path extra is always written, possibly as null, and the exception is attached whenever one
     * is given, even on success.
     */
    private void broadcastResult(boolean success, String path, Throwable throwable) {

        Intent completed = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_DOWNLOAD_COMPLETE");
        Bundle extras = new Bundle();
        extras.putBoolean("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", success);
        if (success && path == null) {
            extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE", "Backup not available in cloud");
        }
        if (success && throwable != null && throwable instanceof FileExistsException) {
            extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE", throwable.getMessage());
        }

        extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_FILENAME", path);
        if (throwable != null) {
            extras.putSerializable("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION", throwable);
        }

        completed.putExtras(extras);

        sendBroadcast(completed);
    }
}
