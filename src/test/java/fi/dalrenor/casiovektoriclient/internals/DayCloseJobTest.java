/*
 * Follows the register's day close through the queue. First a sale is sent, then the Z run queues
 * a Z report that waits until it is a minute old, and after it comes the journal check and the
 * search for unsent receipts. The helpers share the default Realm with the app. aMinutePasses
 * rewrites task times there, so the age rule is passed without waiting. closeDay pauses the task
 * manager so the Z run's tasks can be seen before any of them runs. Each test then resumes the
 * queue and waits on log lines or on tasks leaving it.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

import standin.Register;

import static org.junit.Assert.*;

/**
 * What follows the register's Z run: the Z report, its journal and the search for unsent receipts.
 */
public class DayCloseJobTest extends LoggedInQueue {

    /** A Z report waits until it is a minute old: this makes the waiting one that old. */
    private void aMinutePasses(final Task.TaskType type) {
        // Opens its own Realm instance and closes it once the transaction is committed.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (Task task : realm.where(Task.class).equalTo("realmType", type.name()).findAll()) {
                    // A task queued at time t now reads as queued at t minus 61000 ms, just past
                    // the one-minute wait.
                    task.setTime(task.getTime() - 61000);
                }
            }
        });
        realm.close();
    }

    /** Sells, closes the day, and lets the Z report go once it is old enough; returns its id. */
    private String closeDay(String... unsentItems) throws Exception {
        // This sale is sent while the queue runs, so the day already holds one receipt the service
        // has.
        run.sellAndSend("000042", "Coffee", 250);
        // Paused from here on, so the Z run's tasks stay queued and can be seen before they run.
        run.taskManager.setRunning(false);
        for (String item : unsentItems) {
            // The false flag makes these non-training sales, so they count among the day's
            // receipts.
            run.register.sell(item, "Unsent", 100, false);
        }
        // Read before the close because the report id is built from them: a business date D and
        // counter N give 01-D-N.
        String bizDate = run.register.getBizDate();
        String zCounter = run.register.getZCounter();
        run.register.closeDay();
        run.runUntil("the Z report's tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.ZREPORT) != null && run.task(Task.TaskType.ERROR_CHECK) != null;
            }
        });
        // the unsent sales' tasks are lost
        run.drop(Task.TaskType.RECEIPT);
        // The queue resumes only after the drop, so the dropped sales remain for the unsent search
        // to find.
        run.taskManager.setRunning(true);
        return "01-" + bizDate + "-" + zCounter;
    }

    @Test
    public void theZReportIsSentWhenAMinuteOldThenUpdated() throws Exception {
        String id = closeDay();
        // One round passes without the error check and the countdown to the next round starts, yet
        // the young Z report is not sent.
        run.runUntil("a round that skips the new Z report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.ERROR_CHECK) == null && run.taskManager.isCountdownRunning();
            }
        });
        assertNull(run.server.zreport(id));
        Task waiting = run.task(Task.TaskType.ZREPORT);
        // The report is held rather than failed: no attempt is counted and it is not marked sent.
        assertEquals(0, waiting.getAttempts());
        assertFalse(waiting.isSent());

        aMinutePasses(Task.TaskType.ZREPORT);
        run.runUntil("the Z report sent", run.noTask(Task.TaskType.ZREPORT));
        JSONObject report = run.server.zreport(id);
        // The 250 sale made in closeDay shows up as the gross amount of the first CSS011 row.
        assertEquals(250, report.getJSONObject("data").getJSONArray("CSS011").getJSONObject(0).getInt("GROSSAMT"));
        // The id's middle part is the business date that the follow-up tasks carry.
        String bizDate = id.split("-")[1];
        run.runUntil("the journal check queued", run.logged("Task added, type: JOURNAL_CHECK - [" + bizDate + "]"));
        run.runUntil("the unsent search queued", run.logged("Task added, type: FIND_UNSENT - [ZREPORT_BD, 000001, " + bizDate + "]"));

        // the same Z report again, without its business date: it is held, so it is updated
        run.add(TaskFactory.createZReportTask("000001"));
        // The re-added task is new, so it too must be aged before it is taken up.
        aMinutePasses(Task.TaskType.ZREPORT);
        run.runUntil("the Z report updated", run.logged("Reuploading Z report #000001"));
        run.runUntil("the update done", run.noTask(Task.TaskType.ZREPORT));
    }

    @Test
    public void theDaysJournalIsCheckedAndSent() throws Exception {
        String id = closeDay();
        String bizDate = id.split("-")[1];
        aMinutePasses(Task.TaskType.ZREPORT);
        // A journal is keyed by 01 and the business date only, without the Z counter.
        final String journalId = "01-" + bizDate;
        run.runUntil("the journal sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.journal(journalId) != null && run.task(Task.TaskType.JOURNAL) == null
                        && run.task(Task.TaskType.JOURNAL_CHECK) == null;
            }
        });
        File journal = new File(Register.journalDirectory(), "log_" + bizDate + ".txt");
        assertArrayEquals(FileUtils.readFileToByteArray(journal), run.server.journal(journalId));
        // The first check found exactly one journal to send.
        assertTrue(run.log().contains("Found 1 journals to be sent"));

        // checked again: the service holds it at the same size, so nothing is sent
        run.add(TaskFactory.createJournalCheckTask(bizDate));
        run.runUntil("the second check", run.logged("Found 0 journals to be sent"));
        run.runUntil("the check done", run.noTask(Task.TaskType.JOURNAL_CHECK));
        // The second check queued no JOURNAL task.
        assertNull(run.task(Task.TaskType.JOURNAL));
    }

    @Test
    public void unsentReceiptsOfTheDayAreFoundAndSent() throws Exception {
        // A single unsent sale follows the sent one, so it becomes receipt 000002.
        closeDay("000007");
        aMinutePasses(Task.TaskType.ZREPORT);
        run.runUntil("the unsent receipt sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.FIND_UNSENT) == null && run.log().contains("Sent receipt #000002");
            }
        });
        boolean found = false;
        for (String message : run.log()) {
            // The register holds two receipts and the service one. The flag is set if any log
            // message starts with this tally.
            found |= message.startsWith("Unsent check tally,\nreceipts found locally: 2,\ncloud received already: 1,");
        }
        assertTrue(run.log().toString(), found);
    }
}
