/*
 * Checks a file path sent in a start intent and, for a backup upload, sends that file to the
 * Vektori API, then reports the outcome as an ACTION_UPLOAD_COMPLETE broadcast. startUpload packs
 * the upload type and path into the intent, and onHandleIntent reads them back and checks the file
 * first. Each early failure and the API callback end in broadcastUploadResult, which adds the
 * success flag, the path and any exception.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.io.File;

/**
 * Service for uploading
 */
public class UploadService extends IntentService {

    private static final String EXTRA_FILETYPE = "fi.dalrenor.casiovektoriclient.services.extra.FILETYPE";
    private static final String EXTRA_FILEPATH = "fi.dalrenor.casiovektoriclient.services.extra.FILEPATH";

    public UploadService() {
        super("UploadService");
    }

    /**
     * The type travels as its enum name so onHandleIntent can rebuild it with UploadType.valueOf,
     * which needs the exact constant name written here.
     */
    public static void startUpload(Context context, UploadType type, String filePath) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(EXTRA_FILETYPE, type.name());
        intent.putExtra(EXTRA_FILEPATH, filePath);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            broadcastUploadResult(false, null, new Exception("No parameters passed to UploadService"));
            return;
        }

        UploadType type = UploadType.valueOf(intent.getStringExtra(EXTRA_FILETYPE));
        final String filePath = intent.getStringExtra(EXTRA_FILEPATH);
        // The missing-path failure carries a null file name, since there is no path to report.
        if(filePath == null){
            broadcastUploadResult(false, null, new Exception("No path to backup provided"));
            return;
        }
        File file = new File(filePath);
        // The file is checked before any request is made, so a file that is missing, is a
        // directory or cannot be read fails at once and the broadcast still names the path.
        if(!file.exists() || !file.isFile() || !file.canRead()){
            broadcastUploadResult(false, filePath, new Exception(String.format("File doesn't exist or is not readable. %1$s", filePath)));
            return;
        }

        switch(type){
            case BACKUP:
                sendBroadcast(LogEntry.createIntent(LogEntry.LogLevel.INFO, String.format("Uploading backup, %1$s ", file.getAbsolutePath())));
                // For a backup, the outcome is broadcast only from this callback: success passes
                // on the API's boolean, and failure passes on its exception.
                VektoriAPI.request.uploadBackup(file, new VektoriRequester.VektoriAPICallback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean) {
                        handleUploadResult(aBoolean);
                    }

                    @Override
                    public void failure(Exception reason) {
                        broadcastUploadResult(false, filePath, reason);
                    }

                    // A false result is broadcast as a failure with no exception extra.
                    public void handleUploadResult(Boolean result){
                        broadcastResult(result, filePath);
                    }

                });
                break;
            case JOURNAL:
                break;
        }

    }

    private void broadcastResult(boolean success, String filePath) {
        broadcastUploadResult(success, filePath, null);
    }

    /**
     * The exception extra is added only when one is given, so receivers must check that it is
     * there before reading it.
     */
    private void broadcastUploadResult(boolean success, String filePath, Throwable e){
        Intent finished = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UPLOAD_COMPLETE");

        Bundle extras = new Bundle();
        extras.putBoolean("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", success);
        extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_FILENAME", filePath);

        if (e != null) extras.putSerializable("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION", e);

        finished.putExtras(extras);
        sendBroadcast(finished);
    }

    public enum UploadType{
        BACKUP,
        JOURNAL
    }

}
