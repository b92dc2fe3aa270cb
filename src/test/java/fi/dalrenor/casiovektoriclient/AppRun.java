package fi.dalrenor.casiovektoriclient;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskManagerImpl;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.services.CasioVektoriService;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;
import standin.Register;
import standin.VektoriServer;

import static org.junit.Assert.assertTrue;

/**
 * The app running on the register and web service stand-ins, for tests that go through its jobs.
 */
public final class AppRun {

    public final Application application = RuntimeEnvironment.getApplication();
    public final AndroidHost host = new AndroidHost(application);
    public final VektoriServer server;
    public final Register register = new Register(application);
    public TaskManagerImpl taskManager;

    public AppRun() {
        server = VektoriServer.start(Uri.parse(application.getString(R.string.url_apibase_development)).getPort());
        // as the installer saved it
        preferences().edit().putString(application.getString(R.string.pref_terminalnumber), "01").commit();
    }

    public void stop() {
        server.stop();
    }

    public SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    /** Logs in as the log-in screens do, with the token that the server issues. */
    public String logIn(String token) {
        preferences().edit()
                .putString(application.getString(R.string.pref_token), token)
                .putString(application.getString(R.string.pref_selected_environment), VektoriAPI.Environment.DEVELOPMENT.name())
                .commit();
        VektoriAPI.setEnvironment(VektoriAPI.Environment.DEVELOPMENT);
        VektoriAPI.setToken(token);
        return token;
    }

    /** Starts the services as ControlActivity does and enables the queue. */
    public void startQueue() throws Exception {
        application.startService(new Intent(application, CasioVektoriService.class));
        application.startService(new Intent(application, TaskManagerImpl.class));
        awaitQueue();
        taskManager.setRunning(true);
    }

    /** Opens the main screen as the register's start button does, and waits for its queue. */
    public ControlActivity openControl() throws Exception {
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        awaitQueue();
        return control;
    }

    private void awaitQueue() throws Exception {
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(TaskManagerImpl.class) != null;
            }
        }, 30000));
        taskManager = host.service(TaskManagerImpl.class);
    }

    /** Stores a sync time the given minutes away from now, wrapping round the day. */
    public static SyncSchedule scheduleAt(int minutesFromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesFromNow);
        final SyncSchedule schedule = new SyncSchedule(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(schedule);
            }
        });
        realm.close();
        return schedule;
    }

    /** Adds a task as the app's own parts do, and waits until the queue holds it. */
    public void add(Task task) throws Exception {
        final String id = task.getId();
        application.sendBroadcast(task.createAddIntent());
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Realm realm = Realm.getDefaultInstance();
                boolean stored = realm.where(Task.class).equalTo("id", id).findFirst() != null;
                realm.close();
                return stored;
            }
        }, 30000));
    }

    /** Rings up a sale on the register and waits until the queue has sent it; returns its id. */
    public String sellAndSend(String itemCode, String itemName, long price) throws Exception {
        final String id = register.sell(itemCode, itemName, price, false);
        runUntil("the receipt sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.receipt(id) != null && task(Task.TaskType.RECEIPT) == null;
            }
        });
        return id;
    }

    /** Drops the queued tasks of these types, as if they were lost. */
    public void drop(final Task.TaskType... types) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (Task.TaskType type : types) {
                    realm.where(Task.class).equalTo("realmType", type.name()).findAll().deleteAllFromRealm();
                }
            }
        });
        realm.close();
    }

    /** Runs the app until the condition holds; the queue's waits between rounds pass at once. */
    public void runUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < deadline) {
            host.step();
            if (condition.call()) {
                return;
            }
            if (taskManager != null && taskManager.isCountdownRunning()) {
                host.fastForward(30000);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting for " + what + "; tasks " + tasks() + ", log " + log());
    }

    /** The task list as the app shows it. */
    public List<Task> tasks() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Task> tasks = realm.where(Task.class)
                .findAllSorted(new String[]{"errorCount", "timestamp"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        List<Task> list = new ArrayList<>(tasks);
        realm.close();
        return list;
    }

    public Task task(Task.TaskType type) {
        for (Task task : tasks()) {
            if (task.getType() == type) {
                return task;
            }
        }
        return null;
    }

    public Callable<Boolean> noTask(final Task.TaskType type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task(type) == null;
            }
        };
    }

    /** Whether each thread pool's thread ("pool-...") started since the snapshot has ended. */
    public static Callable<Boolean> poolThreadsEndedSince(final Set<Thread> before) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("pool-") && !before.contains(thread)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public Callable<Boolean> logged(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log().contains(message);
            }
        };
    }

    /** Log messages, newest first. */
    public List<String> log() {
        Realm realm = Realm.getDefaultInstance();
        List<String> messages = new ArrayList<>();
        for (LogEntry entry : realm.where(LogEntry.class).findAllSorted("timestamp", Sort.DESCENDING)) {
            messages.add(entry.getMessage());
        }
        realm.close();
        return messages;
    }
}
