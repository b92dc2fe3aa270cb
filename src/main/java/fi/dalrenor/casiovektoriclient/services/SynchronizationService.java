/*
 * Synchronizes local tables with the Vektori server in PUSH, PULL or TWOWAY mode, one table at a
 * time, as a chain of runnables on a single-thread executor. For each intent, buildTaskList makes
 * one task list: prepareTable, the method's SyncTask steps, then finishTable. That list is reused
 * for every syncable table, with runNextTask injecting the current TableSync before each step. The
 * chain moves forward only through calls to runNextTask; prepareTable and finishTable make that
 * call at their end. The error counters, restart flag and cancelled flag are shared with the tasks
 * through public methods. When the tables run out, or cancellation is seen between tables,
 * reportStatus sends the status to the server. signalComplete then broadcasts ACTION_SYNC_COMPLETE
 * and sets done, which releases the handler thread polling in onHandleIntent.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.TableSync;
import fi.dalrenor.casiovektoriclient.services.sync.ConflictResolveTask;
import fi.dalrenor.casiovektoriclient.services.sync.DownloadItemsTask;
import fi.dalrenor.casiovektoriclient.services.sync.LocalChangesTask;
import fi.dalrenor.casiovektoriclient.services.sync.ServerListingTask;
import fi.dalrenor.casiovektoriclient.services.sync.StaleItemRemovalTask;
import fi.dalrenor.casiovektoriclient.services.sync.UploadItemsTask;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SynchronizationService extends IntentService {

    /**
     * Each value maps to an action string in start and is mapped back in onHandleIntent.
     */
    public enum SyncMethod { PUSH, PULL, TWOWAY }
    private SyncMethod syncMethod;

    /**
     * Filled from Table.listSyncableTables for each intent and consumed from the front by
     * nextTable.
     */
    private List<Class<? extends Table>> pendingTables = null;
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * The same Runnable instances run for every table. Only the TableSync injected into each
     * SyncTask changes.
     */
    private List<Runnable> tasks = null;
    /**
     * Null between tables. reportStatus uses a non-null value to tell that a table is still in
     * progress.
     */
    private TableSync currentTable = null;
    /**
     * Index of the next task to queue for the current table. startTable resets it for each table.
     */
    private int taskIndex = 0;
    /**
     * Keeps track of the number of errors that occurred during the sync, whether fatal or not.
     */
    private int errorCount = 0;
    /**
     * Separate counter for the current table; the table is only marked as synced when it stays at zero.
     */
    private int tableErrorCount = 0;
    /**
     * Set by signalComplete to end the polling loop in onHandleIntent.
     */
    private boolean done = false;
    /**
     * Set when any table downloaded or deleted items, and sent to receivers as
     * EXTRA_REQUEST_RESTART.
     */
    private boolean restartRequested = false;
    private final Object lock = new Object();
    /**
     * Set by the cancel receiver on the main thread and read on the executor thread.
     */
    private volatile boolean cancelled = false;

    public SynchronizationService() {
        super(SynchronizationService.class.getSimpleName());
    }

    public static void start(Context context, SyncMethod method) {
        Intent intent = new Intent(context, SynchronizationService.class);
        switch (method) {
            case PUSH: intent.setAction("fi.dalrenor.casiovektoriclient.services.action.PUSH"); break;
            case PULL: intent.setAction("fi.dalrenor.casiovektoriclient.services.action.PULL"); break;
            case TWOWAY: intent.setAction("fi.dalrenor.casiovektoriclient.services.action.TWOWAY"); break;
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.action.CANCEL");
        // Registered for the service's lifetime so that cancel broadcasts reach a running sync.
        // nextTable checks the flag before each table.
        registerReceiver(cancelReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        unregisterReceiver(cancelReceiver);
        executor.shutdown();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String action = intent.getAction();
        switch (action) {
            case "fi.dalrenor.casiovektoriclient.services.action.PULL": syncMethod = SyncMethod.PULL; break;
            case "fi.dalrenor.casiovektoriclient.services.action.PUSH": syncMethod = SyncMethod.PUSH; break;
            case "fi.dalrenor.casiovektoriclient.services.action.TWOWAY": syncMethod = SyncMethod.TWOWAY; break;
            default:
                LogEntry.send(this, LogEntry.LogLevel.ERROR, "Unknown synchronization method");
                return;
        }
        LogEntry.sendFormatted(this, LogEntry.LogLevel.INFO, "Starting synchronization (%1$s)", syncMethod.name());
        // These flags and the error count may still be set from an earlier intent handled by this
        // same instance.
        setDone(false);
        setCancelled(false);
        setRestartRequested(false);
        errorCount = 0;

        pendingTables = Table.listSyncableTables();
        // The task list is built once per intent. nextTable then only queues the first task on the
        // executor, so this thread goes straight to waiting.
        buildTaskList();
        nextTable();
        // signalComplete's notify wakes the wait early. Otherwise done is rechecked every 400 ms.
        while (!isDone()) {
            // keep running until the service has determined it's done
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (lock) {
                try {
                    lock.wait(400);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Any running instance receives this through cancelReceiver.
     */
    public static void cancel(Context context) {
        context.sendBroadcast(new Intent("fi.dalrenor.casiovektoriclient.services.action.CANCEL"));
    }

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(this, "\ncontrolListener received %1$s\n", action);
            if("fi.dalrenor.casiovektoriclient.services.action.CANCEL".equals(action)) {
                // The warning is logged only on the first cancel request of a run.
                if(!isCancelled()) {
                    LogEntry.send(context, LogEntry.LogLevel.WARNING, "Cancelling synchronization.");
                    setCancelled(true);
                }
            }
        }
    };

    public synchronized boolean isDone() { return done; }

    public synchronized void setDone(boolean d) { done = d; }

    public synchronized boolean isCancelled() { return cancelled; }

    public synchronized void setCancelled(boolean b) { cancelled = b; }


    public boolean isRestartRequested() {
        return restartRequested;
    }

    public void setRestartRequested(boolean requestRestart) {
        this.restartRequested = requestRestart;
    }

    /**
     * errorCount spans the whole run and decides the final success. tableErrorCount only decides
     * whether the current table is marked synced.
     */
    public void incrementErrorCount() { errorCount += 1; }

    public void incrementTableErrors() { tableErrorCount += 1; }

    public void decrementErrorCount() { errorCount -=1; }

    public void decrementTableErrors() { tableErrorCount -= 1; }

    /**
     * Builds the list of tasks run for each table, depending on the sync method.
     */
    private void buildTaskList() {
        // prepareTable always comes first and finishTable last, so under every method each table
        // gets reset, marked, logged and cleared.
        tasks = new ArrayList<>();
        tasks.add(prepareTable);
        switch (syncMethod) {
            case PULL:
                /* Pick up any changes on server. */
                tasks.add(new ServerListingTask(this, true));
                tasks.add(new StaleItemRemovalTask(this));
                /* Then download new & updated items. */
                tasks.add(new ServerListingTask(this, false));
                tasks.add(new LocalChangesTask(this));
                tasks.add(new ConflictResolveTask(this));
                tasks.add(new DownloadItemsTask(this));
                break;
            case PUSH:
                /* Push any locally made changes. */
                tasks.add(new LocalChangesTask(this));
                tasks.add(new UploadItemsTask(this));
                break;
            // TWOWAY downloads and uploads first, and handles stale items after the transfers.
            case TWOWAY:
                /* Pick up any changes on server. */
                tasks.add(new ServerListingTask(this, false));
                // Update list of modified items.
                tasks.add(new LocalChangesTask(this));
                tasks.add(new ConflictResolveTask(this));
                /* Then download and upload those items. */
                tasks.add(new DownloadItemsTask(this));
                tasks.add(new UploadItemsTask(this));
                /* Then handle stale items. */
                tasks.add(new ServerListingTask(this, true));
                tasks.add(new StaleItemRemovalTask(this));
                break;
            default:
                // Reached only by a SyncMethod value that this switch does not handle.
                throw new UnsupportedOperationException();
        }

        tasks.add(finishTable);
    }

    private void nextTable() {
        // Cancellation is seen here only between tables. The table that was running has already
        // been finished and cleared by then.
        if (isCancelled()) {
            LogEntry.send(this, LogEntry.LogLevel.WARNING, "Sync cancelled.");
            reportStatus(false, new Exception("Cancelled"));
        } else if(pendingTables.size() > 0) {
            // remove(0) ensures each table is synced once per run, in listing order.
            currentTable = new TableSync(pendingTables.remove(0));
            Log.d(this, "Synchronizing %1$s (%2$s): last successful sync: %3$s",
                    currentTable.tableClass.getSimpleName(), currentTable.tableModel.tablename(), currentTable.lastSync);
            LogEntry.send(this, LogEntry.LogLevel.DEBUG,
                    String.format("Synchronizing %1$s (%2$s): last successful sync: %3$s",
                    currentTable.tableClass.getSimpleName(), currentTable.tableModel.tablename(), currentTable.lastSync));
            startTable();
        } else {
            Log.d(this, "Sync completed");
            reportStatus(true, null);
        }
    }

    private void startTable() {
        taskIndex = 0;
        runNextTask();
    }

    /**
     * Because the method is synchronized, a task that calls back quickly waits until taskIndex has
     * been incremented. Example: a PUSH list has four tasks. Once finishTable is queued the index
     * is 4, so finishTable's own call takes the nextTable branch.
     */
    public synchronized void runNextTask() {
        // Runs the next task of the current table, or moves on to the next table when all are done.
        Log.d(this, "taskIndex: %1$d", taskIndex);
        if(taskIndex < tasks.size()) {
            // Inject the TableSync object if needed.
            if (tasks.get(taskIndex) instanceof SyncTask) {
                ((SyncTask)tasks.get(taskIndex)).setTable(currentTable);
            }
            executor.execute(tasks.get(taskIndex));
            taskIndex++;
        } else {
            nextTable();
        }
    }

    private final Runnable prepareTable = new Runnable() {
        @Override
        public void run() {
            // Clears the per-table state and error counter before the method-specific steps run.
            currentTable.reset();
            tableErrorCount = 0;
            runNextTask();
        }
    };

    private final Runnable finishTable = new Runnable() {
        @Override
        public void run() {
            finishCurrentTable();
            runNextTask();
        }
    };

    private synchronized void finishCurrentTable() {
        // A table with any table-level error is not marked synced.
        if(tableErrorCount == 0) {
            currentTable.markSynced();
        }
        LogEntry.sendFormatted(this, LogEntry.LogLevel.DEBUG,
                "%1$s (%2$s) - received: %3$d, sent: %4$d, deleted: %5$d, errors: %6$d",
                currentTable.tableClass.getSimpleName(),
                currentTable.tableModel.tablename(),
                currentTable.downloadCount,
                currentTable.uploadCount,
                currentTable.deleteCount,
                tableErrorCount);
        // Downloads or deletions may affect other data, so the caller is asked to run another sync
        // afterwards.
        if (currentTable.deleteCount > 0 || currentTable.downloadCount > 0) {
            // Request another sync once this one is done.
            setRestartRequested(true);
        }
        currentTable.clear();
        // Cleared so that reportStatus does not finish the same table a second time.
        currentTable = null;
    }

    public void reportStatus(final boolean success, final Exception exception) {
        if(currentTable != null) {
            // Finish the table in progress before reporting status.
            finishCurrentTable();
        }
        // Any counted error overrides success. For example, success true with errorCount 2 reports
        // false.
        final boolean ok = errorCount == 0 && success;
        // Both callbacks end in signalComplete, so the handler thread is released even if the
        // status request fails.
        VektoriAPI.request.sendSyncStatus(ok, exception != null ? exception.getMessage() : null, new VektoriRequester.VektoriAPICallback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                onResult(data);
            }

            public void onResult(JSONObject data) {
                signalComplete(ok, exception);
            }

            @Override
            public void failure(Exception error) {
                // Even if error sending status, signal done.
                signalComplete(ok, exception);
            }
        });
    }

    private void signalComplete(boolean success, Throwable e) {
        // The broadcast goes out before done is set, so the handler thread cannot exit first.
        broadcastResult(success, e);
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (lock) {
            setDone(true);
            // Wake the waiting handler thread so that it may exit.
            lock.notify();
        }
    }

    private void broadcastResult(boolean success, Throwable e) {
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_SYNC_COMPLETE");
        // Non-fatal errors force a failure result and supply a generic exception when none was
        // given.
        if(errorCount > 0) {
            // flag success as false in case some non-fatal exceptions occurred
            success = false;
            if(e == null) {
                e = new Exception("Non-fatal errors occurred.");
            }
        }
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", success);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_REQUEST_RESTART", isRestartRequested());
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_ERROR_COUNT", errorCount);
        if(e != null) {
            // The Throwable is put as a Serializable extra.
            intent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION", e);
        }
        sendBroadcast(intent);
    }

    /**
     * Base class for the per-table steps. The service is held weakly, so a task does not keep it
     * from being collected. table is replaced by runNextTask before each run.
     */
    public static abstract class SyncTask implements Runnable {
        protected TableSync table;
        protected final WeakReference<SynchronizationService> serviceRef;

        protected SyncTask(SynchronizationService service) {
            serviceRef = new WeakReference<>(service);
        }

        public void setTable(TableSync table) {
            this.table = table;
        }

        protected String[] splitDashed(String str) {
            // String.split treats "-" as a literal hyphen and drops trailing empty parts: "a-b-"
            // yields two parts, "a" and "b".
            return str.split("-");
        }
    }
}
