/*
 * Runs a persistent, Realm-backed queue of background tasks as an Android service, one task at a
 * time, each passed to the SyncListener registered for its type. Tasks arrive through
 * permission-guarded broadcasts, are filtered for duplicates by canAddTask and written inside
 * Realm transactions; refreshQueue orders them by errorCount, then timestamp. On the main-thread
 * Handler, queueRunnable picks the task at index skipCount and dispatchTask starts its handler.
 * taskCallback then either removes the task and runs the queue again, or routes the failure
 * through errorReporter, which marks the task and advances skipCount. When nothing is left to run,
 * a 30-second CountDownTimer waits, resets skipCount to 0 and starts a fresh pass, while
 * completion broadcasts are forwarded to the matching handler together with currentTaskId.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.actions.BackupDownloadHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.ErrorCheckHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.JournalCheckHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.JournalUploadTask;
import fi.dalrenor.casiovektoriclient.internals.actions.LogCleanupTask;
import fi.dalrenor.casiovektoriclient.internals.actions.ReceiptUploadTask;
import fi.dalrenor.casiovektoriclient.internals.actions.StatusHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.SynchronizationTask;
import fi.dalrenor.casiovektoriclient.internals.actions.TableClearHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.UnsentReceiptCheckTask;
import fi.dalrenor.casiovektoriclient.internals.actions.UploadHandler;
import fi.dalrenor.casiovektoriclient.internals.actions.ZReportSender;
import fi.dalrenor.casiovektoriclient.realm.StoredTask;
import fi.dalrenor.casiovektoriclient.services.LocalBinder;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.RequestException;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service that owns the queue state; every SyncListener in handlers is built with this instance as
 * its SyncState, so handlers can call back into reportError, removeTask, setPaused and
 * addErrorCount.
 */
public class TaskManagerImpl extends Service implements SyncState {
    /**
     * Realm opened in onCreate on the main thread and closed in onDestroy; the synchronous
     * transactions in removeTask, retryTaskAt, completeTask and errorReporter use it, so they must
     * run on that thread.
     */
    private Realm realm;
    /**
     * Mirrors the persisted pref_taskqueueenabled flag, which defaults to false, so no task is
     * processed until setRunning(true) has been called.
     */
    private boolean queueEnabled;

    /**
     * Notified by notifyListeners only when setRunning actually flips the running state.
     */
    private final List<StateListener> listeners = new ArrayList<>(1);
    /**
     * Failure of the task being processed; written by taskCallback or reportError and cleared by
     * errorReporter once it has been handled.
     */
    private Throwable lastError;
    private Handler handler;
    /**
     * Index into taskQueue of the next task to try. Each failed or too-soon task bumps it so the
     * tasks behind it get a turn, while a success removes the task and the next one moves into
     * that index. Example: three tasks, the first fails, skipCount becomes 1 and the second runs;
     * once skipCount reaches the queue size the pass ends until the countdown resets it to 0.
     */
    private int skipCount = 0;
    /**
     * Id of the task whose failure errorReporter records; set together with lastError by
     * reportError.
     */
    private String errorTaskId;
    private LocalBinder<TaskManagerImpl> binder;
    /**
     * Set through setPaused while a handler runs long work; while true, shouldProcessQueue refuses
     * to start another task, and a successful callback leaves the current task in Realm.
     */
    private boolean longTaskRunning = false;
    /**
     * One handler per task type, filled by initHandlers; dispatchTask, the broadcast receiver and
     * startCountdown look handlers up here, and the receiver casts some to their concrete classes.
     */
    private Map<Task.TaskType, SyncListener> handlers;
    /**
     * Type and id of the task most recently picked by queueRunnable; they stay set after the task
     * finishes and are what completion broadcasts and callbacks are matched against.
     */
    private Task.TaskType currentType = null;
    private String currentTaskId = null;

    /**
     * Counts idle queue passes that followed at least one addErrorCount call; pendingErrorCount
     * collects the reported numbers between passes. Example: addErrorCount(2) and addErrorCount(1)
     * before an idle pass raise failureCount by 1, not 3, and reset pendingErrorCount to 0.
     */
    private int failureCount = 0;
    private int pendingErrorCount = 0;

    /**
     * timerRunning and remainingMillis back isCountdownRunning and getRemainingMillis;
     * remainingMillis is -1 before the first tick and after each finish.
     */
    private boolean timerRunning = false;
    private long remainingMillis = -1;
    /**
     * Tasks ordered by errorCount, then timestamp, both ascending, re-queried on every queue pass;
     * DELETE_TASK positions, deleteTaskAt and retryTaskAt resolve indexes against this same
     * ordering.
     */
    private RealmResults<Task> taskQueue;
    /**
     * Idle queue passes left before maybeCleanLog runs the log cleanup handler directly; set back
     * to 40 each time it fires.
     */
    private int cleanLogCountdown = 40;
    /**
     * Monitor used only by pause() to wait for a fixed time.
     */
    private final Object lock = new Object();

    /**
     * Receives the nine actions registered in onCreate, on the main thread. Completion actions are
     * forwarded to the handler of their task type; add actions write tasks in asynchronous Realm
     * transactions through addTask, where duplicates are rejected; DELETE_TASK removes or
     * acknowledges a task by its queue position.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            Log.d(this, String.format("Broadcast received: %1$s", action));
            switch (action) {
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_SYNC_COMPLETE":
                    ((SynchronizationTask) handlers.get(Task.TaskType.SYNC)).onSyncBroadcast(intent, currentTaskId);
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UPLOAD_COMPLETE":
                    ((UploadHandler) handlers.get(Task.TaskType.UPLOAD_BACKUP)).handleUploadBroadcast(intent, currentTaskId);
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_DOWNLOAD_COMPLETE":
                    ((BackupDownloadHandler) handlers.get(Task.TaskType.DOWNLOAD_BACKUP)).handleBackupBroadcast(intent, currentTaskId);
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UNSENT_CHECK_COMPLETE":
                    ((UnsentReceiptCheckTask) handlers.get(Task.TaskType.FIND_UNSENT)).onCheckBroadcast(intent, currentTaskId);
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_JOURNAL_CHECK_COMPLETE":
                    ((JournalCheckHandler) handlers.get(Task.TaskType.JOURNAL_CHECK)).handleJournalBroadcast(intent, currentTaskId);
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC":
                    // Until first-run setup sets pref_firstrun to false (it defaults to true),
                    // this action adds nothing.
                    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
                    boolean firstRun = prefs.getBoolean(context.getString(R.string.pref_firstrun), true);
                    if (!firstRun) {
                        // Four tasks are offered in one background transaction; any whose type
                        // canAddTask treats as single-instance and that is already queued is
                        // skipped with an INFO log instead of being duplicated.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                addTask(TaskFactory.createAccountStatusTask(), realm);
                                addTask(TaskFactory.createSyncTaskFromPreferences(getApplicationContext()), realm);
                                addTask(TaskFactory.createUploadBackupTask(), realm);
                                addTask(TaskFactory.createCleanLogTask(false), realm);
                            }
                        });
                    } else {
                        Log.d(this, "ACTION_ADD_SYNC_TASK: First run, not adding another sync");
                    }
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.ADD_TASK":
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The task travels as a Parcelable extra and is copied into Realm by
                            // addTask only if canAddTask allows it.
                            Task task = intent.getParcelableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK");
                            addTask(task, realm);
                        }
                    });
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.BATCH_ADD_TASK":
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Each entry goes through addTask on its own, so some may be stored
                            // while others are rejected.
                            ArrayList<Task> tasks = intent.getParcelableArrayListExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK_LIST");
                            Log.d(TaskManagerImpl.this, "Batch add tasks, count %1$d", tasks.size());
                            for (Task task : tasks) {
                                addTask(task, realm);
                            }
                        }
                    });
                    break;
                case "fi.dalrenor.casiovektoriclient.services.broadcasts.DELETE_TASK":
                    // The position refers to the sorted order of taskQueue as of its last refresh;
                    // the default -1 for a missing extra fails the bounds check below.
                    int position = intent.getIntExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK_POSITION", -1);
                    if (position > -1 && position < taskQueue.size()) {
                        Task task = intent.getParcelableExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK");
                        Log.d(this, task.toString());
                        // A sync that is the current task and not yet acknowledged is not deleted:
                        // retryTaskAt acknowledges it and cancels SynchronizationService. Any
                        // other task is deleted by position.
                        if (Task.TaskType.SYNC == task.getType()
                                && !task.isAcknowledged()
                                && task.getId().equals(currentTaskId)) {
                            retryTaskAt(position);
                        } else {
                            deleteTaskAt(position);
                        }
                    } else {
                        LogEntry.sendFormatted(context, LogEntry.LogLevel.ERROR,
                                "Can't delete without proper index (%1$s)", position);
                    }
                    break;
                default:
                    LogEntry.sendFormatted(context, LogEntry.LogLevel.ERROR, "Unknown action: %1$s", action);
                    break;
            }
        }
    };

    /**
     * One queue pass, run on the handler's thread. If processing is allowed it selects the task at
     * skipCount and dispatches it, and the next pass is posted later by taskCallback or
     * errorReporter. Otherwise the pass is idle: pending error counts are folded into
     * failureCount, the log-clean countdown advances and the 30-second timer is restarted.
     */
    private final Runnable queueRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-query first so tasks added or deleted since the last pass are seen and skipCount
            // is compared with the current size.
            refreshQueue();
            if (shouldProcessQueue()) {
                // Blocks this thread for 200 ms before each dispatch, spacing consecutive tasks
                // apart.
                pause(200);
                // shouldProcessQueue has just checked skipCount against the size, so this index is
                // within range.
                Task task = taskQueue.get(skipCount);
                currentTaskId = task.getId();
                currentType = task.getType();
                dispatchTask();
            } else {
                // Errors reported since the last idle pass count once as a single failure.
                if (0 < pendingErrorCount) {
                    failureCount += 1;
                    pendingErrorCount = 0;
                }
                maybeCleanLog();
                // Also asks the SYNC handler to schedule its next sync; 30 seconds later onFinish
                // resets skipCount and runs the queue again.
                startCountdown();
            }
        }
    };

    /**
     * Receives each dispatched task's outcome, possibly from another thread, and posts the
     * handling to the handler's thread so queue state is changed only there. On failure arg[0]
     * must hold the Throwable.
     */
    private final SyncListener.ResultCallback taskCallback = new SyncListener.ResultCallback() {
        @Override
        public void onResult(final boolean success, final Object... arg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(success){
                        // A successful account status check may queue the first sync, PUSH or PULL
                        // depending on preferences, through requestInitialSync.
                        if(currentType == Task.TaskType.ACCOUNT_STATUS){
                            requestInitialSync();
                        }
                        // A task whose handler has paused the queue is kept in Realm rather than
                        // removed here.
                        if(!isPaused()) {
                            removeTask(currentTaskId);
                        }
                        postQueueRun();
                    } else {
                        lastError = (Throwable) arg[0];
                        // TooSoonException is not logged or marked: the task is only skipped for
                        // this pass and is tried again after the countdown resets skipCount.
                        if(!(lastError instanceof ZReportSender.TooSoonException)) {
                            reportError(currentTaskId, lastError);
                        } else {
                            skipCount++;
                            postQueueRun();
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles a reported task failure on the handler's thread: logs a message, marks the failed
     * task in Realm, clears any pause and moves to the next index. The order matters: the
     * transaction reads errorTaskId before it is cleared, and skipCount is bumped before the next
     * pass is posted so that pass starts at the following index.
     */
    private final Runnable errorReporter = new Runnable() {
        @Override
        public void run() {
            if (lastError != null) {
                Log.e(this, "Task error stack trace", lastError);
                String errorMessage;
                if(lastError instanceof RequestException){
                    RequestException re = (RequestException) lastError;
                    // HTTP 401 means the stored token was rejected: it is removed from preferences
                    // and from VektoriAPI, and the whole queue is disabled through
                    // setRunning(false) until it is turned on again.
                    if(re.getResponseCode() == 401) {
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove(TaskManagerImpl.this.getString(R.string.pref_token));
                        editor.apply();
                        VektoriAPI.setToken(null);
                        setRunning(false);
                        errorMessage = "Not authorized. Please, relogin";
                    } else {
                        // Other status codes are logged as, for example, "HTTP 500"; Locale.US
                        // keeps the digits ASCII.
                        errorMessage = String.format(Locale.US, "HTTP %1$d", re.getResponseCode());
                    }
                } else {
                    errorMessage = lastError.getMessage();
                }
                LogEntry.send(getApplicationContext(), LogEntry.LogLevel.ERROR,
                        String.format("Task error: %1$s", errorMessage));
            } else {
                LogEntry.send(getApplicationContext(), LogEntry.LogLevel.ERROR, "Task error");
            }
            // Synchronous transaction on the service Realm; a task already deleted is passed over
            // by the null check.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Task task = realm.where(Task.class)
                            .equalTo("id", errorTaskId).findFirst();
                    if(task != null) {
                        // The failed task stays queued with sent set to true and one more attempt
                        // counted.
                        task.setSent(true);
                        task.incrementAttempts();
                    }
                }
            });
            // Clears a pause left by the failing handler; without this, shouldProcessQueue would
            // keep the queue stopped until something else called setPaused(false).
            if(isPaused()) {
                setPaused(false);
            }
            errorTaskId = null;
            lastError = null;
            skipCount++;
            postQueueRun();
        }
    };

    /**
     * Restarts queue processing when the countdown ends
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(30000L, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Stored for getRemainingMillis; updated about every 500 ms.
            remainingMillis = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            // Starts a new pass over the whole queue, so tasks skipped after failures or
            // TooSoonException are tried again.
            timerRunning = false;
            remainingMillis = -1;
            skipCount = 0;
            postQueueRun();
        }
    };

    /**
     * Sets up the binder, the main-thread Handler, the guarded broadcast receiver and the Realm,
     * migrates StoredTask rows in the background, reads the enabled flag and starts the countdown.
     * No task runs directly from here: the first queue pass happens when the 30-second countdown
     * finishes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder<>(this);
        handler = new Handler();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_SYNC_COMPLETE");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UPLOAD_COMPLETE");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_DOWNLOAD_COMPLETE");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UNSENT_CHECK_COMPLETE");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_JOURNAL_CHECK_COMPLETE");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.ADD_TASK");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.BATCH_ADD_TASK");
        intentFilter.addAction("fi.dalrenor.casiovektoriclient.services.broadcasts.DELETE_TASK");
        // Only senders that hold the app's own signature permission reach the queue
        registerReceiver(intentReceiver, intentFilter, "fi.dalrenor.casiovektoriclient.permission.TASKS", null);

        // Default Realm for the main thread; the queue and every synchronous transaction in this
        // class use it.
        realm = Realm.getDefaultInstance();

        // Background migration: each StoredTask becomes a Task with a freshly generated id, its
        // name mapped to the type name, timestamp to time, failed flag to sent, error count to
        // attempts and realm type to args. The StoredTask rows are deleted in the same
        // transaction, so a later start finds none and does nothing.
        realm.executeTransactionAsync(new Realm.Transaction(){
            @Override
            public void execute(Realm realm) {
                RealmResults<StoredTask> storedTasks = realm.where(StoredTask.class).findAll();
                if (storedTasks.size() > 0) {
                    Log.v("DataMigration", "Found StoredTasks, converting them into Tasks");
                    int iter = 0;
                    for (Iterator<StoredTask> it = storedTasks.iterator(); it.hasNext(); iter++) {
                        StoredTask stored = it.next();
                        Log.v("DataMigration", "StoredTask %1$d: %2$s %3$d %4$b %5$d %6$s",
                                iter, stored.getName(), stored.getTimestamp(), stored.isFailed(),
                                stored.getErrorCount(), stored.getRealmType());
                        Task converted = realm.createObject(Task.class);
                        converted.setTypeName(stored.getName());
                        converted.setTime(stored.getTimestamp());
                        converted.setSent(stored.isFailed());
                        converted.setAttempts(stored.getErrorCount());
                        converted.setArgs(stored.getRealmType());
                        converted.setId(Task.generateId());
                        Log.v("DataMigration", "Task %1$d: %2$s %3$d %4$b %5$d %6$s",
                                iter, converted.getType(), converted.getTime(), converted.isSent(),
                                converted.getAttempts(), converted.getArgs());
                    }
                    Log.v("DataMigration", "Converted %1$d tasks. Clearing StoredTasks but leaving the table for now.", iter);
                    realm.where(StoredTask.class).findAll().deleteAllFromRealm();
                    LogEntry.send(getApplicationContext(), LogEntry.LogLevel.INFO, "StoredTasks migrated to Tasks");
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // A failed migration is only logged; the async transaction does not commit, so the
                // StoredTask rows stay for the next start.
                LogEntry.send(getApplicationContext(), LogEntry.LogLevel.ERROR,
                        "Failed to migrate StoredTasks to Tasks");
            }
        });

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
        queueEnabled = prefs.getBoolean(getString(R.string.pref_taskqueueenabled), false);

        // Handlers must exist before startCountdown, which looks up the SYNC handler.
        initHandlers();
        refreshQueue();
        startCountdown();
    }

    /**
     * Teardown order: stop broadcasts and timers first, call onFinished on each handler, then
     * close the Realm.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(intentReceiver);
        // Nothing may run the queue against the Realm closed below
        countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        for (SyncListener handler : handlers.values()) {
            handler.onFinished();
        }
        if(realm != null) {
            realm.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public Handler getHandler() {
        // Returns the Handler created in onCreate, on whose thread all queue state changes happen.
        return handler;
    }

    @Override
    public long getRemainingMillis() {
        return remainingMillis;
    }

    @Override
    public boolean isCountdownRunning() {
        return timerRunning;
    }

    /**
     * Pausing holds the queue while a handler does long work; errorReporter clears it after a
     * failure.
     */
    @Override
    public void setPaused(boolean isPaused) {
        longTaskRunning = isPaused;
    }

    @Override
    public boolean isPaused() {
        return longTaskRunning;
    }

    @Override
    public boolean isRunning() {
        return queueEnabled;
    }

    /**
     * Persists the new state in preferences on every call, notifies listeners only on an actual
     * change, and always broadcasts a DEBUG log entry.
     */
    @Override
    public void setRunning(boolean isRunning) {
        boolean changed = (queueEnabled != isRunning);
        queueEnabled = isRunning;
        SharedPreferences.Editor editor = android.support.v7.preference.PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean(getString(R.string.pref_taskqueueenabled), queueEnabled);
        editor.apply();

        if (changed) {
            notifyListeners(queueEnabled);
        }
        sendBroadcast(LogEntry.createIntent(LogEntry.LogLevel.DEBUG,
                ((isRunning) ? "Queue processing enabled" : "Queue processing DISABLED")));
    }

    /**
     * Accumulates counts until the next idle queue pass folds them into failureCount.
     */
    @Override
    public void addErrorCount(int errorCount) {
        pendingErrorCount += errorCount;
    }

    /**
     * Builds one handler per task type, each given the application context and this service as
     * SyncState; dispatchTask expects a handler for every type it switches on.
     */
    private void initHandlers() {
        handlers = new HashMap<>();
        handlers.put(Task.TaskType.RECEIPT, new ReceiptUploadTask(getApplicationContext(), this));
        handlers.put(Task.TaskType.ZREPORT, new ZReportSender(getApplicationContext(), this));
        handlers.put(Task.TaskType.JOURNAL, new JournalUploadTask(getApplicationContext(), this));
        handlers.put(Task.TaskType.JOURNAL_CHECK, new JournalCheckHandler(getApplicationContext(), this));
        handlers.put(Task.TaskType.SYNC, new SynchronizationTask(getApplicationContext(), this));
        handlers.put(Task.TaskType.DELETE, new TableClearHandler(getApplicationContext(), this));
        handlers.put(Task.TaskType.FIND_UNSENT, new UnsentReceiptCheckTask(getApplicationContext(), this));
        handlers.put(Task.TaskType.DOWNLOAD_BACKUP, new BackupDownloadHandler(getApplicationContext(), this));
        handlers.put(Task.TaskType.UPLOAD_BACKUP, new UploadHandler(getApplicationContext(), this));
        handlers.put(Task.TaskType.ACCOUNT_STATUS, new StatusHandler(getApplicationContext(), this));
        handlers.put(Task.TaskType.CLEAN_LOG, new LogCleanupTask(getApplicationContext(), this));
        handlers.put(Task.TaskType.ERROR_CHECK, new ErrorCheckHandler(getApplicationContext(), this));
    }

    /**
     * Asks the SYNC handler to schedule its next sync, then restarts the 30-second timer from
     * full; cancelling first makes a countdown that is already running begin again from 30
     * seconds.
     */
    private void startCountdown() {
        ((SynchronizationTask)handlers.get(Task.TaskType.SYNC)).scheduleNextSync();
        countDownTimer.cancel();
        countDownTimer.start();
        timerRunning = true;
    }

    /**
     * Next pass after 100 ms on the handler's thread; postDelayed does not drop earlier posts, so
     * each call adds one pass.
     */
    private void postQueueRun() {
        handler.postDelayed(queueRunnable, 100);
    }

    /**
     * Must run inside a write transaction on the given Realm, as copyToRealm requires; a rejected
     * task is only logged at ERROR level.
     */
    public void addTask(Task task, Realm realm) {
        Log.d(this, "addTask(): %1$s", task.toString());
        if (canAddTask(task, realm)) {
            realm.copyToRealm(task);
            LogEntry.send(getApplicationContext(), LogEntry.LogLevel.DEBUG,
                    String.format("Task added, type: %1$s - %2$s",
                            task.getType().name(), Arrays.toString(task.getArgsArray())));
        } else {
            LogEntry.send(getApplicationContext(),LogEntry.LogLevel.ERROR,
                    String.format("Task NOT added, type: %1$s - %2$s",
                            task.getType().name(), Arrays.toString(task.getArgsArray())));
        }
    }

    /**
     * Deletes asynchronously: the index is resolved inside a background transaction against the
     * same errorCount, timestamp ordering that taskQueue uses.
     */
    public void deleteTaskAt(final int index) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Task task = realm.where(Task.class)
                        .findAllSorted(new String[]{"errorCount", "timestamp"},
                                new Sort[]{ Sort.ASCENDING, Sort.ASCENDING })
                        .get(index);
                task.deleteFromRealm();
            }
        });
    }

    /**
     * Synchronous delete by id; an id that is already gone is ignored.
     */
    @Override
    public void removeTask(final String taskId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Task task = realm.where(Task.class)
                    .equalTo("id", taskId)
                    .findFirst();
                if(task != null) task.deleteFromRealm();
            }
        });
    }

    /**
     * Looks up the task at the sorted position and passes it to completeTask, which acts only if
     * it is the current task.
     */
    public void retryTaskAt(final int index) {
        Task task = realm.where(Task.class)
                .findAllSorted(new String[]{"errorCount", "timestamp"},
                        new Sort[]{ Sort.ASCENDING, Sort.ASCENDING })
                .get(index);
        completeTask(task);
    }

    /**
     * Marks the current task acknowledged in its own transaction and, for a sync, cancels
     * SynchronizationService; the task itself is not removed here.
     */
    private void completeTask(final Task task) {
        if(task != null && task.getId().equals(currentTaskId)) {
            realm.beginTransaction();
            task.setAcknowledged(true);
            realm.commitTransaction();
            if(task.getType() == Task.TaskType.SYNC) {
                SynchronizationService.cancel(getApplicationContext());
            }
        }
    }

    @Override
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(boolean isRunning) {
        for (StateListener listener : listeners) {
            listener.onStateChanged(isRunning);
        }
    }

    /**
     * True when any queued task has this type, compared by its name in the realmType field.
     */
    private boolean hasTaskOfType(Task.TaskType type, Realm realm) {
        return realm.where(Task.class).equalTo("realmType",
                type.name()).findFirst() != null;
    }

    /**
     * True when a queued task has the same type name and exactly the same argument string.
     */
    private boolean taskExists(Task task, Realm realm) {
        Task saved = realm.where(Task.class)
                .equalTo("realmType", task.getTypeName())
                .equalTo("realmAttributes", task.getArgs())
                .findFirst();

        if(saved != null) {
            Log.d(this, "taskAlreadyExists() - %1$s %2$s", task.toString(), saved.toString());
        } else {
            Log.d(this, "taskAlreadyExists() - Didn't find same task %1$s", task.toString());
        }
        return saved != null;
    }

    /**
     * Decides whether addTask may store a task. When no task of the same type is queued the answer
     * is yes. Otherwise SYNC, ACCOUNT_STATUS, CLEAN_LOG, UPLOAD_BACKUP and ERROR_CHECK are refused
     * outright, the types in the second switch are refused only when an identical task exists, and
     * any other type is refused. Example: a RECEIPT task is accepted next to a RECEIPT with
     * different args and refused next to one with equal args.
     */
    private boolean canAddTask(Task task, Realm realm) {
        // task types that must be unique/singular
        if (hasTaskOfType(task.getType(), realm)) {
            switch (task.getType()) {
                case SYNC:
                    LogEntry.send(getApplicationContext(),
                            LogEntry.LogLevel.INFO, "Sync already scheduled");
                    return false;
                case ACCOUNT_STATUS:
                    LogEntry.send(getApplicationContext(),
                            LogEntry.LogLevel.INFO, "Account status check already scheduled");
                    return false;
                case CLEAN_LOG:
                    LogEntry.send(getApplicationContext(),
                            LogEntry.LogLevel.INFO, "Log cleaning task already scheduled");
                    return false;
                case UPLOAD_BACKUP:
                    LogEntry.send(getApplicationContext(),
                            LogEntry.LogLevel.INFO, "Backup upload task already scheduled");
                    return false;
                case ERROR_CHECK:
                    LogEntry.send(getApplicationContext(),
                            LogEntry.LogLevel.INFO, "Error check already scheduled");
                    return false;
                default:
                    break;
            }

            // task types that must be unique but can exist again with different arguments
            switch (task.getType()) {
                case DOWNLOAD_BACKUP:
                    if(taskExists(task, realm)) {
                        LogEntry.send(getApplicationContext(), LogEntry.LogLevel.INFO,
                                "Backup download task already scheduled");
                        return false;
                    }
                    break;
                case DELETE:
                    if(taskExists(task, realm)) {
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                                "Delete task already exists, %s", task.toString());
                        return false;
                    }
                    break;
                case FIND_UNSENT:
                    if(taskExists(task, realm)) {
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                                "Already prepared to find receipts, %s", task.toString());
                        return false;
                    }
                    break;

                case RECEIPT:
                    if(taskExists(task, realm)) {
                        // Only the log text depends on the argument count: lists shorter than five
                        // name the receipt by element 1, longer ones by element 2.
                        if(task.getArgsArray().length < 5){
                            LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                                "Sending of this receipt already scheduled, #%s", task.getArgsArray()[1]);
                            return false;
                        }
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                            "Sending of this receipt already scheduled, #%s", task.getArgsArray()[2]);
                        return false;
                    }
                    break;
                case JOURNAL_CHECK:
                    if(taskExists(task, realm)) {
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                            "Journal check already scheduled, %s", task.toString());
                        return false;
                    }
                    break;
                case JOURNAL:
                    if(taskExists(task, realm)) {
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                            "Sending of this journal already scheduled, %s", task.getArgsArray()[0]);
                        return false;
                    }
                    break;
                case ZREPORT:
                    if(taskExists(task, realm)) {
                        LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.INFO,
                            "ZUpload task already exists, #%s", task.getArgsArray()[0]);
                        return false;
                    }
                    break;
                // Reached only for a type that already has a queued task and that neither switch
                // lists, so such a type can be queued once but never a second time.
                default:
                    LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.ERROR,
                            "Not adding unknown task type! %s", task.toString());
                    return false;
            }
        }
        return true;
    }

    /**
     * Starts the handler registered for currentType with currentTaskId and taskCallback; each case
     * forwards the same way, and a type without a case throws UnsupportedOperationException on the
     * handler's thread.
     */
    private void dispatchTask() {
        switch(currentType) {
            case SYNC:
                handlers.get(Task.TaskType.SYNC).handle(currentTaskId, taskCallback);
                break;
            case ACCOUNT_STATUS:
                handlers.get(Task.TaskType.ACCOUNT_STATUS).handle(currentTaskId, taskCallback);
                break;
            case CLEAN_LOG:
                handlers.get(Task.TaskType.CLEAN_LOG).handle(currentTaskId, taskCallback);
                break;
            case UPLOAD_BACKUP:
                handlers.get(Task.TaskType.UPLOAD_BACKUP).handle(currentTaskId, taskCallback);
                break;
            case ERROR_CHECK:
                handlers.get(Task.TaskType.ERROR_CHECK).handle(currentTaskId, taskCallback);
                break;
            case RECEIPT:
                handlers.get(Task.TaskType.RECEIPT).handle(currentTaskId, taskCallback);
                break;
            case ZREPORT:
                handlers.get(Task.TaskType.ZREPORT).handle(currentTaskId, taskCallback);
                break;
            case DOWNLOAD_BACKUP:
                handlers.get(Task.TaskType.DOWNLOAD_BACKUP).handle(currentTaskId, taskCallback);
                break;
            case JOURNAL:
                handlers.get(Task.TaskType.JOURNAL).handle(currentTaskId, taskCallback);
                break;
            case JOURNAL_CHECK:
                handlers.get(Task.TaskType.JOURNAL_CHECK).handle(currentTaskId, taskCallback);
                break;
            case DELETE:
                handlers.get(Task.TaskType.DELETE).handle(currentTaskId, taskCallback);
                break;
            case FIND_UNSENT:
                handlers.get(Task.TaskType.FIND_UNSENT).handle(currentTaskId, taskCallback);
                break;
            default:
                throw new UnsupportedOperationException(currentType.name());
        }
    }

    /**
     * PUSH is chosen when pref_firstterminal_firstsync is set; otherwise PULL is requested only
     * while pref_firstrun is still true, its default. The sync task is queued by broadcasting its
     * add intent rather than written here.
     */
    private void requestInitialSync(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(prefs.getBoolean(getString(R.string.pref_firstterminal_firstsync), false)){
            sendBroadcast(TaskFactory.createSyncTask(SynchronizationService.SyncMethod.PUSH).createAddIntent());
        } else if(prefs.getBoolean(getString(R.string.pref_firstrun), true)){
            sendBroadcast(TaskFactory.createSyncTask(SynchronizationService.SyncMethod.PULL).createAddIntent());
        }
    }

    private void refreshQueue() {
        taskQueue = realm.where(Task.class)
                .findAllSorted(new String[]{"errorCount", "timestamp"},
                        new Sort[]{ Sort.ASCENDING, Sort.ASCENDING });

        Log.d(queueRunnable, "Processing queue (%1$b, longtask: %2$b) size: %3$d, skip: %4$d, ",
                queueEnabled, longTaskRunning, taskQueue.size(), skipCount);
    }

    /**
     * All four must hold: queue enabled, not paused, non-empty, and skipCount still inside the
     * queue. Example: size 2 with skipCount 2 returns false and ends the pass.
     */
    private boolean shouldProcessQueue() {
        return queueEnabled && !longTaskRunning
                && taskQueue.size() > 0
                && skipCount < taskQueue.size();
    }

    /**
     * Runs on each idle pass; every 40th pass calls the CLEAN_LOG handler directly with no task id
     * and no callback, outside the queue. While the queue stays idle the passes are about 30
     * seconds apart, so this fires roughly every 20 minutes.
     */
    private void maybeCleanLog() {
        cleanLogCountdown--;
        if (cleanLogCountdown <= 0) {
            cleanLogCountdown = 40;
            handlers.get(Task.TaskType.CLEAN_LOG).handle(null, null);
        }
    }

    /**
     * Waits on lock for up to millis; nothing in this class notifies lock, and an interrupt only
     * ends the wait early.
     */
    private void pause(long millis) {
        try {
            synchronized (lock) {
                lock.wait(millis);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Posts errorReporter, which reads errorTaskId and lastError only when it runs, so a second
     * report arriving before then overwrites the first.
     */
    @Override
    public void reportError(String taskId, Throwable error) {
        lastError = error;
        errorTaskId = taskId;
        handler.post(errorReporter);
    }

    /**
     * Matches the 30000 ms duration of countDownTimer.
     */
    @Override
    public long getCountdownMillis() { return 30000L; }
}
