/*
 * Starts a synchronization service run from a queued task and finishes it when the service's
 * result broadcast arrives. handle starts the service with the method named in the first task
 * argument, pauses the task listener and reports success at once. onSyncBroadcast then reads the
 * outcome extras, adds the error count, removes or reports the task, applies first-run preferences
 * on success, and unpauses the listener. startTime links the two calls, so the reported duration
 * counts from the latest handle on the same instance. scheduleNextSync separately re-arms a single
 * alarm broadcast for the next scheduled sync.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.dalrenor.casio.messaging.BroadcastConstants;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;

import io.realm.Realm;

public class SynchronizationTask extends BaseHandler {
    /**
     * Set on each handle call. Elapsed time in onSyncBroadcast counts from the most recent start on
     * this instance.
     */
    long startTime = 0L;

    public SynchronizationTask(Context context, SyncState syncState) {
        super(context, syncState);
    }

    @Override
    public void handle(String id, SyncListener.ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();

        Log.d(this, "handle() %s", task.toString());
        startTime = System.currentTimeMillis();

        String[] args = task.getArgsArray();

        realm.close();

        // valueOf throws IllegalArgumentException if the first argument is not a SyncMethod
        // constant name.
        SynchronizationService.SyncMethod method = SynchronizationService.SyncMethod.valueOf(args[0]);

        SynchronizationService.start(context.getApplicationContext(), method);
        // The listener stays paused until onSyncBroadcast runs. The success reported below only
        // means the service was started.
        listener.setPaused(true);

        callback.onResult(true);
    }

    public void onSyncBroadcast(Intent intent, String id) {
        boolean success = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", false);
        boolean restartRequested = intent.getBooleanExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_REQUEST_RESTART", false);
        Throwable exception = (Throwable) intent.getSerializableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION");

        int errorCount = intent.getIntExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_ERROR_COUNT", 0);
        listener.addErrorCount(errorCount);

        long elapsedMilliseconds = System.currentTimeMillis() - startTime;
        // Example: 125,500 ms gives minutes = 2; the remaining 5,500 ms gives seconds = 5.
        long minutes = elapsedMilliseconds / 1000 / 60;
        long seconds = (elapsedMilliseconds - (minutes * 60 * 1000)) / 1000 % 60;

        if (success) {
            // Update the preferences
            applyFirstRunSettings();
            // On success the task is removed here, because the callback in handle has already
            // reported success.
            listener.removeTask(id);
            LogEntry.sendFormatted(context, LogEntry.LogLevel.INFO, "Synchronization finished successfully in %1$02d minutes %2$02d seconds", minutes, seconds);

            // A restart is broadcast only after a successful sync that requested it.
            if (restartRequested)
                context.sendBroadcast(BroadcastConstants.getRestartBroadcastIntent());
        } else {
            Realm realm = Realm.getDefaultInstance();
            Task task = realm.where(Task.class).equalTo("id", id).findFirst();

            if(task != null) {
                // An acknowledged task, or an exception whose message is exactly "Cancelled",
                // counts as a cancellation and is removed without reporting an error.
                if(task.isAcknowledged() || (exception != null && "Cancelled".equals(exception.getMessage()))) {
                    listener.removeTask(id);
                    LogEntry.send(context, LogEntry.LogLevel.DEBUG, "Cancelled sync task removed");
                } else {
                    // The exception passed here may be null if the broadcast carried none.
                    listener.reportError(id, exception);
                    LogEntry.sendFormatted(context, LogEntry.LogLevel.ERROR, "Synchronization failed in %1$02d minutes %2$02d seconds", minutes, seconds);
                }
            } else {
                LogEntry.send(context, LogEntry.LogLevel.ERROR, "No sync task found for removal!");
            }

            realm.close();
        }

        // Every path through this method unpauses the listener.
        listener.setPaused(false);
    }

    /**
     * Reads the next trigger time from the schedule. The same action and request code 3000 produce
     * a matching PendingIntent, so cancel removes the earlier alarm. A trigger of -1 leaves no
     * alarm set. RTC alarms do not wake a sleeping device.
     */
    public void scheduleNextSync() {
        long nextTrigger = SyncSchedule.nextTriggerMillis();
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3000, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Remove existing alarm
        alarmManager.cancel(pendingIntent);

        if (nextTrigger != -1)
            alarmManager.set(AlarmManager.RTC, nextTrigger, pendingIntent);
    }

    /**
     * Clears the first-terminal-first-sync flag and the first-run flag, and each one switches the
     * sync method to TWOWAY. First run defaults to true, so a missing preference counts as a first
     * run. A single apply writes all changes together.
     */
    private void applyFirstRunSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        String prefFirstRun = context.getString(R.string.pref_firstrun);
        String prefFirstTerminal = context.getString(R.string.pref_firstterminal_firstsync);
        String prefSyncMethod = context.getString(R.string.pref_syncmethod);

        boolean firstTerminalFirstSync = sharedPref.getBoolean(prefFirstTerminal, false);
        boolean firstRun = sharedPref.getBoolean(prefFirstRun, true);

        Log.d(this, "FTFS: %1$b FR: %2$b", firstTerminalFirstSync, firstRun);

        if (firstTerminalFirstSync) {
            editor.putBoolean(prefFirstTerminal, false);
            editor.putString(prefSyncMethod, SynchronizationService.SyncMethod.TWOWAY.name());
            LogEntry.send(context, LogEntry.LogLevel.INFO, "First terminal, first sync completed");
        }

        if (firstRun) {
            editor.putBoolean(context.getString(R.string.pref_firstrun), false);
            editor.putString(prefSyncMethod, SynchronizationService.SyncMethod.TWOWAY.name());
            LogEntry.send(context, LogEntry.LogLevel.INFO, "First sync completed");
        }

        editor.apply();
    }
}
