package fi.dalrenor.casiovektoriclient.ui;

import android.widget.ListView;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RegisterApplication;

import static org.junit.Assert.*;

/**
 * The task list orders tasks by errors, then time, deletes from its rows, and changes when the
 * main thread hears of a commit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class TaskListTest {

    private AppRun run;
    private ListView list;

    @Before
    public void openTheMainScreen() throws Exception {
        run = new AppRun();
        run.logIn(run.server.newAccount(VektoriAPI.getSerialNumber()));
        ControlActivity control = run.openControl();
        list = (ListView) control.getSupportFragmentManager().findFragmentById(R.id.fragmentTasks).getView();
    }

    @After
    public void stopTheWebService() {
        run.stop();
    }

    /** Runs the app until the list shows this many rows: the main thread has heard of the commits. */
    private void listShows(final int rows) throws Exception {
        run.runUntil("the list to show " + rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    @Test
    public void failedTasksGoLastAndTheDeleteButtonRemovesATask() throws Exception {
        run.taskManager.setRunning(true);
        run.add(TaskFactory.createReceiptTask("01", "999999", "20240101120000", true));
        run.runUntil("the missing receipt failed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.tasks().get(0).getAttempts() > 0;
            }
        });
        run.taskManager.setRunning(false);
        run.add(TaskFactory.createJournalCheckTask("20240101"));

        listShows(2);
        assertEquals(Task.TaskType.JOURNAL_CHECK, ((Task) list.getAdapter().getItem(0)).getType());
        assertEquals(Task.TaskType.RECEIPT, ((Task) list.getAdapter().getItem(1)).getType());

        list.layout(0, 0, 1000, 1000);
        list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        run.runUntil("the receipt task deleted", run.noTask(Task.TaskType.RECEIPT));
        assertEquals(1, run.tasks().size());
        listShows(1);
    }

    @Test
    public void aTaskCommittedOnTheQueueThreadShowsWhenTheScreenHearsOfIt() throws Exception {
        run.add(TaskFactory.createJournalCheckTask("20240101"));
        listShows(1);
        list.layout(0, 0, 1000, 1000);

        // a sale's task, added on the queue's writer thread as the add broadcast does
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                run.taskManager.addTask(TaskFactory.createReceiptTask("01", "000001", "20240101120000", true), realm);
            }
        });
        realm.close();
        while (run.tasks().size() < 2) {
            Thread.sleep(10);
        }
        // a frame laid out before the main thread hears of the commit still sees the old list
        list.layout(0, 0, 1000, 900);
        assertEquals(1, list.getAdapter().getCount());

        listShows(2);
        list.layout(0, 0, 1000, 1000);
    }
}
