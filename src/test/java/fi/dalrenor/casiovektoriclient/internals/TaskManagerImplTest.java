/*
 * Robolectric tests of the task queue service. The first test seeds one StoredTask row in the
 * default Realm, creates the service, and polls until the stored rows are gone. It then checks
 * that exactly one Task carries the stored fields. The second test creates and destroys the
 * service, then advances the main looper 31 seconds; it has no assertion and passes when nothing
 * throws.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.realm.StoredTask;

import io.realm.Realm;
import io.realm.RealmResults;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerImplTest {

    /**
     * getDeclaredField searches only the runtime class of the object, so the named field must be
     * declared on that class itself. setAccessible lets private fields be written.
     */
    private static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    @Test
    public void startMigratesStoredTasksIntoTasks() throws Exception {
        // This one instance is used for the seeding, for the polling callable and for the final
        // query, so it is closed only at the end of the test.
        final Realm realm = Realm.getDefaultInstance();
        // Realm only allows createObject and field writes inside a write transaction, so the
        // seeding sits between begin and commit.
        realm.beginTransaction();
        StoredTask stored = realm.createObject(StoredTask.class);
        set(stored, "name", "ZREPORT");
        set(stored, "timestamp", 1234L);
        set(stored, "failed", true);
        set(stored, "errorCount", 3);
        set(stored, "realmType", "000042");
        realm.commitTransaction();

        // Only onCreate runs here. The migration finishes later, which is why the next step polls
        // for up to 60000 ms instead of asserting at once.
        Robolectric.buildService(TaskManagerImpl.class).create();
        assertTrue(new AndroidHost(RuntimeEnvironment.getApplication()).runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return realm.where(StoredTask.class).findAll().isEmpty();
            }
        }, 60000));

        // Expected mapping: name becomes the type, timestamp the time, failed the sent flag,
        // errorCount the attempts, and realmType the first argument; the service also gives the
        // new task an id.
        RealmResults<Task> tasks = realm.where(Task.class).findAll();
        assertEquals(1, tasks.size());
        Task task = tasks.get(0);
        assertEquals(Task.TaskType.ZREPORT, task.getType());
        assertEquals(1234L, task.getTime());
        assertTrue(task.isSent());
        assertEquals(3, task.getAttempts());
        assertEquals("000042", task.getArgsArray()[0]);
        assertNotNull(task.getId());
        realm.close();
    }

    @Test
    public void aDestroyedQueueRunsNoMore() {
        // idleFor moves the main looper's clock 31 seconds past the service's destroy, so any
        // delayed callback scheduled within that span is run.
        Robolectric.buildService(TaskManagerImpl.class).create().destroy();
        // the countdown's end would run the queue on the closed Realm
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
    }
}
