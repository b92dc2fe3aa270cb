/*
 * Uploads the journal for the business date given in a queued task's first argument, labelled with
 * the terminal number from preferences (default "01"), and reports the outcome to the result
 * callback. After the server accepts it, the local journal file for that date is looked up. Its
 * path is stored as the latest uploaded journal when no path is remembered yet, the remembered
 * file is gone, or the new file is newer. If no local file is found for that date, the upload is
 * still reported as a failure.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.Journal;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class JournalUploadTask extends BaseHandler {
    public JournalUploadTask(Context context, SyncState syncState) {
        super(context, syncState);
    }

    @Override
    public void handle(String id, final SyncListener.ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        final Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());

        // The business date and terminal number are copied into plain strings before the realm is
        // closed, because a Realm-managed object cannot be read after its instance closes.
        final String bizDate = task.getArgsArray()[0];
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String terminalNumber = sharedPreferences.getString(context.getString(R.string.pref_terminalnumber), "01");
        Journal journal = new Journal(terminalNumber, bizDate);

        // The realm is closed before the asynchronous request starts, so the callbacks below use
        // only the captured strings and preferences.
        realm.close();

        // send contents
        VektoriAPI.request.sendJournal(journal, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                LogEntry.send(context, LogEntry.LogLevel.DEBUG, String.format("Sent journal for #%1$s", bizDate));

                String latestUploadedPath = sharedPreferences.getString(context.getString(R.string.pref_latestuploadedjournal), null);
                String currentUploadedPath = fi.dalrenor.casio.System.findJournal(bizDate);

                // previous is null only when nothing is remembered, and the condition below tests
                // latestUploadedPath == null first, so previous.exists() is never reached on null.
                File previous = latestUploadedPath == null ? null : new File(latestUploadedPath);
                if(currentUploadedPath != null) {
                    File current = new File(currentUploadedPath);

                    // Example: if the remembered file was modified at time 1000 and the current
                    // one at 2000, the current path replaces it; with equal times the old path is
                    // kept.
                    if(latestUploadedPath == null || !previous.exists() || current.lastModified() > previous.lastModified()) {
                        Log.d(this, "Latest uploaded journal is now %1$s.", currentUploadedPath);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(context.getString(R.string.pref_latestuploadedjournal), currentUploadedPath);
                        editor.apply();
                    }

                    // Success is reported whether or not the remembered path changed.
                    callback.onResult(true);
                } else {
                    // The server has already accepted the journal here, but a failure is reported
                    // because no local file exists for that date.
                    callback.onResult(false, new FileNotFoundException(String.format("Just uploaded journal is missing, %1$s", bizDate)));
                }
            }

            @Override
            public void failure(Exception error) {
                // Request and server errors are passed to the callback unchanged.
                callback.onResult(false, error);
            }
        });
    }
}
