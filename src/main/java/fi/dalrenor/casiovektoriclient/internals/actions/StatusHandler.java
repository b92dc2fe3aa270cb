/*
 * Fetches the POS status from the Vektori API and applies the answer to shared preferences, the
 * API token and the task queue. handle() sends the installed POS and client version names in an
 * asynchronous getStatus request; on success processStatus() runs the save steps in order on one
 * preferences editor, applies it and reports true, while JSON or date errors report false. The
 * steps record the POS creation time, choose a sync method, flag a newer client release, queue Z
 * report tasks for missing counters and update the token. An inactive subscription or a null token
 * clears the token and calls setRunning(false) on the queue.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.VektoriClientApplication;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.LogEntry.LogLevel;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriException;
import fi.dalrenor.vektoriapi.VektoriRequester;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles pos status synchronization task.
 */
public class StatusHandler extends BaseHandler {

    public StatusHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(final String id, final ResultCallback callback) {
        // Log task execution
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());
        // The task is only logged, so Realm can be closed before the request starts.
        realm.close();
        // Execute status request against the API asynchronously
        try {
            JSONObject payload = new JSONObject();
            payload.put("casio_version", casioVersion());
            payload.put("client_version", clientVersion());
            // The request runs asynchronously: handle() returns before either callback, and the
            // result is reported from success() or failure().
            VektoriAPI.request.getStatus(payload, new VektoriRequester.VektoriAPICallback() {
                @Override
                public void success(Object response) {
                    // The cast relies on getStatus delivering a JSONObject on success.
                    handleStatus((JSONObject) response);
                }

                @Override
                public void failure(Exception error) {
                    callback.onResult(false, error);
                }

                public void handleStatus(JSONObject response) {
                    processStatus(response, callback);
                }
            });
        } catch (JSONException e) {
            // Thrown by payload.put; no request is sent.
            callback.onResult(false, e);
        } catch (VektoriException e) {
            // Raised by the version lookups when a package is not installed, before the request is
            // made.
            callback.onResult(false, e);
        }
    }

    /**
     * Steps run in this order on one editor; a JSONException or ParseException in any step skips
     * the rest, including the apply below, and reports false.
     */
    private void processStatus(JSONObject response, ResultCallback callback) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            // Save the POS creation time
            saveCreatedAt(response, e);
            // Check account status
            saveSyncMethod(response, sp, e);
            // Check for new version
            saveLatestRelease(response, e);
            // Check missing counters
            broadcastMissingCounters(response);
            // Check token (if needs updating or reset)
            saveToken(response, e);
            e.apply();
            callback.onResult(true);
        } catch (JSONException e) {
            callback.onResult(false, e);
        } catch (ParseException e) {
            callback.onResult(false, e);
        }
    }

    private void saveCreatedAt(JSONObject response, SharedPreferences.Editor e)
            throws JSONException, ParseException {
        // A missing "pos" object throws and aborts processStatus.
        JSONObject pos = response.getJSONObject("pos");
        if (pos.has("created_at")) {
            SimpleDateFormat inputFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat =
                    new SimpleDateFormat("yyyyMMddHHmmss");
            // Turns the dash- and colon-separated timestamp into the compact yyyyMMddHHmmss form
            // that JournalCheckHandler reads as the creation time.
            String outputDate = outputFormat.format(inputFormat.parse(pos.getString("created_at")));
            // Save created_at into preferences
            e.putString(context.getString(R.string.pref_pos_createdat), outputDate);
            // Applying here commits the edits made so far, so the creation time is saved even if a
            // later step throws.
            e.apply();
        }
    }

    private void saveSyncMethod(JSONObject response, SharedPreferences sp, SharedPreferences.Editor e)
            throws JSONException {
        // Both objects are required; a missing one throws and stops processStatus.
        JSONObject subscription = response.getJSONObject("subscription");
        JSONObject syncing = response.getJSONObject("syncing");
        if (subscription.getBoolean("is_active")) {
            if (syncing.getBoolean("is_first_terminal")) {
                // The first terminal is set to push and marked for its first sync.
                e.putString(context.getString(R.string.pref_syncmethod), SynchronizationService.SyncMethod.PUSH.name());
                e.putBoolean(context.getString(R.string.pref_firstterminal_firstsync), true);
                LogEntry.send(context, LogLevel.INFO,
                        "First terminal, first sync");
            } else {
                // pref_firstrun counts as true when unset; this method never changes it, so a
                // non-first terminal is set to TWOWAY on every status call while it stays true.
                if (sp.getBoolean(context.getString(R.string.pref_firstrun), true)) {
                    LogEntry.send(context, LogLevel.INFO,
                            "First sync as pull");
                    e.putString(context.getString(R.string.pref_syncmethod), SynchronizationService.SyncMethod.TWOWAY.name());
                } else {
                    LogEntry.send(context, LogLevel.INFO,
                            "Status verified, account active");
                }
            }
        } else {
            // An inactive subscription clears the saved token and the API token and stops the
            // queue; the sync method is left unchanged.
            LogEntry.send(context, LogLevel.ERROR,
                    "Subscription not active");
            // Reset saved token
            e.remove(context.getString(R.string.pref_token));
            VektoriAPI.setToken(null);
            // Stop the task queue listener
            listener.setRunning(false);
        }
    }

    private void saveLatestRelease(JSONObject response, SharedPreferences.Editor e)
            throws JSONException {
        try {
            // A missing "client" object or release field throws here and is caught below, so it is
            // only logged and the remaining steps still run.
            String latestVersionCode = response.getJSONObject("client").getString("latest_release");
            if (latestVersionCode != null) {
                // Compare to installed version
                int newVersionCode = Integer.parseInt(latestVersionCode.replaceFirst("^0+(?!$)", ""));
                // Only a strictly higher code is recorded; an equal or lower one leaves both
                // preferences as they were, including an earlier true flag.
                if (newVersionCode > VektoriClientApplication.getVersionCode(context)) {
                    e.putBoolean(context.getString(R.string.pref_newversionavailable), true);
                    e.putInt(context.getString(R.string.pref_availableversion), newVersionCode);
                    LogEntry.sendFormatted(context, LogEntry.LogLevel.INFO,
                            "New client version available, v%1$s", latestVersionCode);
                } // Else: already up to date
            }
        } catch (JSONException ex) {
            LogEntry.send(context, LogLevel.ERROR, ex.getMessage());
        }
    }

    private void broadcastMissingCounters(JSONObject response) throws JSONException {
        // An absent key or a JSON null queues nothing.
        if (response.has("missing_z_counters")
                && !response.isNull("missing_z_counters")) {
            JSONArray missing = response.getJSONArray("missing_z_counters");
            for (int i = 0; i < missing.length(); i++) {
                // Each array element becomes one Z report task from its toString() text, queued
                // through the add broadcast.
                Task task = TaskFactory.createZReportTask(missing.get(i).toString());
                context.sendBroadcast(task.createAddIntent());
            }
        }
    }

    private void saveToken(JSONObject response, SharedPreferences.Editor e)
            throws JSONException {
        // No token key leaves the saved token as it is; a string replaces it in preferences and in
        // the API; an explicit null clears both and stops the queue.
        if (response.has("token")) {
            if (!response.isNull("token")) {
                e.putString(context.getString(R.string.pref_token), response.getString("token"));
                VektoriAPI.setToken(response.getString("token"));
            } else {
                // Reset token
                e.remove(context.getString(R.string.pref_token));
                VektoriAPI.setToken(null);
                // Stop the task queue listener
                listener.setRunning(false);
            }
        }
    }

    /**
     * Gets Casio POS SW version.
     * @return              Casio version
     * @throws              VektoriException
     */
    private String casioVersion() throws VektoriException {
        return getPackageVersion("jp.co.casio.caios.component.common.resource");
    }

    private String clientVersion() throws VektoriException {
        return getPackageVersion(context.getPackageName());
    }

    /**
     * Returns the package's versionName; a missing package becomes a VektoriException so handle()
     * can report it through the callback.
     */
    private String getPackageVersion(String packageName) throws VektoriException {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new VektoriException("Failed to find package", e);
        }
    }

}
